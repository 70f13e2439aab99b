package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The enemies take turns, through the game as MyMIDlet starts it: no hero is pushed off its place. */
class BattleTurnsTest {

    @Test
    void anIdleHeroStandsAtItsPlaceWhileTheEnemiesAttack() {
        Canvas game = Emu.start();
        assertTrue(Emu.zoneBattle(), "the battle starts");
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Emu.i("Battle.scene") == 1) {
            synchronized (game) { // between two ticks
                for (int i = 0; i < 3; i++) {
                    String u = "Battle.units." + i;
                    if (Emu.i(u + ".action") == 0 && Emu.i(u + ".hp") > 0) {
                        assertTrue(Emu.i(u + ".posX") == Emu.i(u + ".spawnX"), "hero " + i + " idle at " + Emu.i(u + ".posX"));
                    }
                }
            }
            Emu.sleep(20);
        }
    }
}
