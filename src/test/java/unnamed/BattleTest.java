/*
 * Plays a whole battle through Emu as the started game would run it. The hero walks into level 2's
 * zone. Whenever a hero's menu is open (menuHero ≥ 0), FIRE is pressed twice to attack the first
 * standing enemy. Fields are read by dotted paths through Emu.i.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** A battle, through the game as MyMIDlet starts it: attack commands until victory. */
class BattleTest {

    @Test
    void attackingEveryEnemyWinsRaisesTheHeroesAndReturnsToTheMap() {
        Emu.start();
        // into the encounter zone of level 2 (three slimes)
        assertTrue(Emu.zoneBattle(), "the battle starts");
        int mapX = Emu.i("Battle.actors.0.posX");
        int[] hp = new int[3];
        for (int i = 0; i < 3; i++) {
            hp[i] = Emu.i("Battle.enemies." + i + ".hp");
        }
        // The 60 second cap stops a stuck battle from hanging. If it is hit, the scene check below
        // fails instead.
        long end = System.currentTimeMillis() + 60000;
        while (Emu.i("Battle.scene") == 1 && System.currentTimeMillis() < end) {
            if (Emu.i("Battle.menuHero") >= 0) {
                Emu.press(Canvas.FIRE); // attack
                Emu.release(Canvas.FIRE);
                Emu.press(Canvas.FIRE); // the first enemy standing
                Emu.release(Canvas.FIRE);
            }
            Emu.sleep(50);
        }
        // Scene 0 and the saved posX show the map came back with the hero where it stood.
        // Experience back at 0 shows the pool was given out to the heroes.
        assertEquals(0, Emu.i("Battle.scene"), "the map is back");
        assertEquals(mapX, Emu.i("Battle.actors.0.posX"), "where the hero stood");
        for (int i = 0; i < 3; i++) {
            assertTrue(Emu.i("Battle.enemies." + i + ".hp") < hp[i], "enemy " + i + " took damage");
        }
        assertEquals(0, Emu.i("GameData.experience"), "the experience went to the heroes");
        boolean rose = false;
        for (int i = 0; i < 3; i++) {
            rose |= Emu.i("Battle.units." + i + ".power") > 1 || Emu.i("Battle.units." + i + ".experience") > 0;
        }
        assertTrue(rose, "the heroes' experience has risen");
        assertTrue(Emu.i("GameData.gold") >= 45, "three slimes' gold is kept");
    }
}
