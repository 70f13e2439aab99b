package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** A skill in battle, through the game as MyMIDlet starts it. */
class SkillTest {

    static void key(int action) {
        Emu.press(action);
        Emu.release(action);
    }

    @Test
    void aHeroUsesASkillOnAnEnemy() {
        Emu.start();
        assertTrue(Emu.zoneBattle(), "the battle starts");
        for (int i = 0; i < 3; i++) {
            Emu.set("Battle.enemies." + i + ".frameIndex", -50); // no dodging, for a sure hit
            Emu.set("Battle.enemies." + i + ".hp", 500);
        }
        // the others attack until the third hero (index 2) may act
        assertTrue(Emu.until(() -> {
            int h = Emu.i("Battle.menuHero");
            if (h >= 0 && h != 2) {
                key(Canvas.FIRE);
                key(Canvas.FIRE);
            }
            return h == 2;
        }, 20000), "the third hero's turn");
        int mana = Emu.i("Battle.units.2.mana");
        key(Canvas.DOWN);
        key(Canvas.DOWN); // the second skill: spawns effect 7 that strikes the target
        key(Canvas.FIRE);
        assertEquals(0, Emu.i("Battle.menuTarget"));
        key(Canvas.FIRE);
        assertEquals(11, Emu.i("Battle.units.2.action"));
        assertTrue(Emu.until(() -> {
            for (int i = 0; i < 12; i++) {
                if (Emu.i("Battle.effectPool." + i + ".active") == 1 && Emu.i("Battle.effectPool." + i + ".mapIndex") == 7) {
                    return true;
                }
            }
            return false;
        }, 3000), "the skill's effect runs");
        assertTrue(Emu.until(() -> Emu.i("Battle.enemies.0.hp") < 500, 3000), "the enemy takes damage");
        assertEquals(mana - Emu.i("Battle.skillCosts.11"), Emu.i("Battle.units.2.mana"), "mana drops by the cost");
    }
}
