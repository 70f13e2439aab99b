/*
 * Checks two movement rules directly on a game built by Emu.game, with no loop running: sliding
 * around a blocked tile corner, and keeping the camera inside the map. Each test sets
 * GameState.tiles or the hero's position itself before reading the result.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the walk rests on, on a game of this test's own (no loop running). */
class WalkRulesTest {
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @Test
    void blockedCornerSlidesTheHeroTowardTheOpenSide() {
        byte[][] tiles = new byte[8][8];
        for (byte[] row : tiles) {
            java.util.Arrays.fill(row, (byte)1);
        }
        // Two tiles are set to 2 in a grid of 1s; starting from x 60, one update should move the
        // hero 4 to the right, to 64, with y unchanged.
        tiles[2][2] = tiles[2][3] = 2;
        GameState.tiles = tiles;
        Actor hero = Battle.actors[0];
        hero.resetAt(60, 56, 0, 0);
        hero.handleCommand(1);
        hero.update();
        assertEquals(64, hero.posX, "nudged 4 toward the open corner");
        assertEquals(56, hero.posY);
        hero.handleCommand(1);
        hero.update();
        assertTrue(hero.posY < 56, "then it walks up past the corner");
    }

    @Test
    void cameraStaysInsideTheMap() {
        battle.loadLevel(true);
        Actor hero = Battle.actors[0];
        hero.posX = 600;
        hero.posY = 460;
        hero.moveBy(0, 0, 3);
        hero.moveBy(0, 0, 1);
        // A zero-distance moveBy still repositions the camera; at the far corner these limits are
        // 640 minus 240 and 480 minus 320.
        assertEquals(640 - 240, GameState.cameraX);
        assertEquals(480 - 320, GameState.cameraY);
        hero.posX = 30;
        hero.posY = 20;
        hero.moveBy(0, 0, 2);
        hero.moveBy(0, 0, 0);
        assertEquals(0, GameState.cameraX);
        assertEquals(0, GameState.cameraY);
        hero.posX = 300;
        hero.moveBy(0, 0, 3);
        // 300 minus half of 240 gives 180, which lies inside the clamped range.
        assertEquals(180, GameState.cameraX, "centred when the map allows");
    }
}
