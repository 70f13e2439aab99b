/*
 * Starts the game through Emu as MyMIDlet does, drives it with key presses and reads its state by
 * dotted field paths while the game loop runs. A held RIGHT walks the hero and scrolls the view,
 * and the followers trail along the walked path. A held UP ends against the top wall, and the NUM0
 * key returns the hero to its starting spot.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** Walking, through the game as MyMIDlet starts it in the emulator. */
class WalkTest {

    @Test
    void heldDirectionWalksScrollsAndStopsAtWallsWhileFollowersTrail() {
        Canvas canvas = Emu.start();
        assertEquals("Battle", canvas.getClass().getSimpleName());
        assertEquals(2, Emu.i("GameState.level"));
        int x0 = Emu.i("Battle.actors.0.posX");
        int y0 = Emu.i("Battle.actors.0.posY");

        Emu.press(Canvas.RIGHT);
        assertTrue(Emu.until(() -> Emu.i("GameState.cameraX") > 0, 5000), "the view scrolls right");
        Emu.release(Canvas.RIGHT);
        int x1 = Emu.i("Battle.actors.0.posX");
        assertTrue(x1 > x0 + 60, "the hero walked right");
        assertEquals(y0, Emu.i("Battle.actors.0.posY"));
        // Gives the loop time to process the release before the velocity is read.
        Emu.sleep(300);
        assertEquals(0, Emu.i("Battle.actors.0.velX"), "releasing the key stops the hero");
        // the followers stand on the leader's trail, behind it
        for (int f = 1; f <= 2; f++) {
            int fx = Emu.i("Battle.actors." + f + ".posX");
            assertTrue(fx >= x0 && fx < x1, "follower " + f + " at " + fx);
            assertEquals(y0, Emu.i("Battle.actors." + f + ".posY"));
        }

        // the top wall (row 0, y 0..15) stops the hero
        Emu.press(Canvas.UP);
        Emu.sleep(2500);
        Emu.release(Canvas.UP);
        int top = Emu.i("Battle.actors.0.posY");
        // After UP is held for 2.5 s, the hero must stand below row 0, which covers y 0 to 15.
        assertTrue(top >= 16 && top < 40, "stopped below the wall at " + top);

        Emu.pressKey(Canvas.KEY_NUM0);
        Emu.releaseKey(Canvas.KEY_NUM0);
        assertTrue(Emu.until(() -> Emu.i("Battle.actors.0.posX") == x0 && Emu.i("Battle.actors.0.posY") == y0, 2000),
                "the restart key puts the hero back at the start");
    }
}
