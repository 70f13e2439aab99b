/*
 * Drives the game through the emulator's real event queue. The hero is placed just above a door
 * and DOWN is held for three seconds, while GameState.level is sampled every 10 ms. Each change of
 * level is counted. The test then checks that holding the key crosses exactly one door and leaves
 * the hero at the arrival point.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** Doors, through the game as MyMIDlet starts it: passing one ends the walk. */
class DoorTest {

    @Test
    void aHeldKeyPassesOneDoorAndTheHeroStandsAtTheArrivalPoint() {
        Emu.start();
        // just above level 2's door to the snowfield (600, 440)
        Emu.set("Battle.actors.0.posX", 600);
        Emu.set("Battle.actors.0.posY", 400);
        Emu.press(Canvas.DOWN);
        int level = 2;
        int loads = 0;
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            int now = Emu.i("GameState.level");
            // Counting every change catches a walk back through a door at once. Only reading the
            // final level would miss that, since it would end on level 2 after two loads.
            if (now != level) {
                loads++;
                level = now;
            }
            Emu.sleep(10);
        }
        Emu.release(Canvas.DOWN);
        assertEquals(1, loads, "the level changed once");
        assertEquals(29, level);
        assertEquals(160, Emu.i("Battle.actors.0.posX"));
        assertEquals(340, Emu.i("Battle.actors.0.posY"), "the hero stands at the arrival point");
    }
}
