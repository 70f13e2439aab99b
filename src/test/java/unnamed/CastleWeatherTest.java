/*
 * Checks castle level loading and falling snow on a game of its own. The castle test loads level
 * 31, expects a 25 × 36 grid with a blocked tile at row 11, column 17, and holds UP from the tile
 * below. The snow test reaches Weather's private arrays by reflection, places flakes, draws once
 * and checks how they fall and wrap.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Castle levels and the weather, on a game of this test's own. */
class CastleWeatherTest {
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @Test
    void aCastleLevelBuildsItsGridAndItsBlockedTilesStopTheHero() {
        GameState.level = 31;
        battle.loadLevel(true);
        assertEquals(25, GameState.tiles.length);
        assertEquals(36, GameState.tiles[0].length);
        assertEquals(2, GameState.tiles[11][17], "a blocked tile of CapitalView");
        assertNotNull(CapitalView.getTrapImage(7));
        Actor hero = Battle.actors[0];
        // Centre of row 12, column 17: 17 * 16 + 8 = 280 and 12 * 16 + 8 = 200, just under the
        // blocked tile. After 20 ticks posY must still be 200.
        hero.posX = 17 * 16 + 8;
        hero.posY = 12 * 16 + 8;
        battle.keyPressed(battle.getKeyCode(Canvas.UP));
        for (int t = 0; t < 20; t++) {
            battle.tick();
        }
        battle.keyReleased(battle.getKeyCode(Canvas.UP));
        assertEquals(12 * 16 + 8, hero.posY, "the wall above stops the hero");
    }

    /**
     * Returns the live array, so writes through it move the flakes themselves.
     */
    static int[] ints(String name) throws Exception {
        Field f = Weather.class.getDeclaredField(name);
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    static byte[] bytes(String name) throws Exception {
        Field f = Weather.class.getDeclaredField(name);
        f.setAccessible(true);
        return (byte[]) f.get(null);
    }

    @Test
    void snowFallsAndWrapsAtTheEdges() throws Exception {
        Weather.init(60);
        int[] x = ints("xPos");
        int[] y = ints("yPos");
        byte[] fall = bytes("fallSpeed");
        // Flake 0 at y 318 falling 5 passes the bottom and must return to 0. The others sit at
        // 100, so each must end at its old y plus its fallSpeed.
        x[0] = 239;
        y[0] = 318;
        fall[0] = 5;
        bytes("driftSpeed")[0] = 3;
        for (int i = 1; i < 60; i++) {
            x[i] = 100;
            y[i] = 100;
        }
        // The start values are copied because drawSnow moves the flakes in the same arrays.
        int[] y0 = y.clone();
        Weather.drawSnow(Image.createImage(240, 320).getGraphics(), 0);
        assertEquals(0, y[0], "past the bottom: back to the top");
        for (int i = 0; i < 60; i++) {
            assertTrue(x[i] >= 0 && x[i] <= 240, "flake " + i + " stays across the screen: " + x[i]);
            if (i > 0) {
                assertEquals(y0[i] + fall[i], y[i], "flake " + i + " falls");
            }
        }
        // With wind at 0, flake 1 at x 239 drifting 3 must leave the right edge and come back
        // below x 10.
        Field wind = Weather.class.getDeclaredField("wind");
        wind.setAccessible(true);
        wind.setInt(null, 0);
        x[1] = 239;
        bytes("driftSpeed")[1] = 3;
        Weather.drawSnow(Image.createImage(240, 320).getGraphics(), 0);
        assertTrue(x[1] < 10, "past the right edge: back to the left");
    }
}
