/*
 * Plays an encounter in the running game. The test finds the standing enemy in Battle.npcs[1],
 * places the hero to its left and holds RIGHT. It then polls reflected fields from the frozen
 * encounter animation to the battle scene. Along the way it checks that the enemy leaves the map
 * and that the enemy slots match the encounter level.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** An encounter, through the game as MyMIDlet starts it. */
class EncounterTest {

    @Test
    void walkingIntoAnEnemyPlaysTheEncounterAndStartsTheBattleAgainstItsGroup() {
        Emu.start();
        // the standing enemy of level 2 (sprite id 10) waits at (300, 88); the hero comes from its left
        int enemy = -1;
        // The last active slot with sprite id 10 wins. If none matches, enemy stays -1 and the
        // next assertion fails.
        for (int i = 0; i < Npc.npcCount; i++) {
            if (Emu.i("Battle.npcs.1." + i + ".active") == 1 && Emu.i("Battle.npcs.1." + i + ".spriteId") == 10) {
                enemy = i;
            }
        }
        assertTrue(enemy >= 0, "the standing enemy is on the map");
        Emu.set("Battle.actors.0.posY", 88);
        Emu.set("Battle.actors.0.posX", 240);
        Emu.press(Canvas.RIGHT);
        assertTrue(Emu.until(() -> Emu.i("Battle.frozen") == 1, 3000), "the encounter animation plays");
        Emu.release(Canvas.RIGHT);
        assertEquals(0, Emu.i("Battle.npcs.1." + enemy + ".active"), "the enemy leaves the map");
        assertEquals(25, Emu.i("Battle.effectMonster.mapIndex"));
        assertTrue(Emu.until(() -> Emu.i("Battle.scene") == 1, 5000), "then the battle starts");
        assertEquals(10, Emu.i("Battle.encounterSprite"));
        int level = Emu.i("Battle.encounterLevel");
        short[] group = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            // Slot i must be in use exactly when i is below the encounter level. A slot counts as
            // in use when it is active or its action is 8, the action SkillRulesTest gives a unit
            // with no hp. Only the slots in use are checked against the group's unit ids.
            assertEquals(i < level, Emu.i("Battle.enemies." + i + ".active") == 1 || Emu.i("Battle.enemies." + i + ".action") == 8);
            if (i < level) {
                assertEquals(group[i], Emu.i("Battle.enemies." + i + ".unitId"));
            }
        }
        assertFalse(Emu.i("Battle.frozen") == 1);
    }
}
