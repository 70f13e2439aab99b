/*
 * Checks single map rules by calling Actor, Trap and GameState directly on their static tables,
 * with no ticks or keys. It covers bag rows, platform paths and which saved row a new Trap takes
 * its state from. Emu.start and one new Battle prepare the game's classes beforehand.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the map objects rest on. */
class MapRulesTest {

    @BeforeAll
    static void game() {
        Emu.start();
        // The instance is not kept; the tests use only static state.
        new Battle();
    }

    @Test
    void theBagStacksFillsUpAndCountsDown() {
        Actor.resetTables();
        // After resetTables, item 0 already has a row holding 3, since one more makes 4.
        assertTrue(Actor.acquireSlot(0, 1, 0, 145, -1));
        assertEquals(4, Actor.itemSlots[0][4], "a held item stacks");
        // Ids 10 to 27 add 18 rows. Together with the rows already in use, this fills all 20, so a
        // new id 99 is refused while the held id 12 still stacks.
        for (int id = 10; id < 28; id++) {
            assertTrue(Actor.acquireSlot(id, 1, 0, 145, -1));
        }
        assertFalse(Actor.acquireSlot(99, 1, 0, 145, -1), "the bag of 20 rows is full");
        assertTrue(Actor.acquireSlot(12, 1, 0, 145, -1), "but a held item still stacks");
        assertTrue(Actor.releaseSlot(0, 1));
        assertEquals(3, Actor.itemSlots[0][4], "releasing counts down");
        Actor.itemSlots[0][4] = 1;
        assertTrue(Actor.releaseSlot(0, 1));
        assertEquals(-1, Actor.itemSlots[0][0], "the last one frees the row");
        assertFalse(Actor.releaseSlot(0, 1));
    }

    @Test
    void aPlatformPathWrapsToItsFirstPoint() throws Exception {
        // One path of three x, y points: (0,0), (20,0), (20,20). pathIndex moves by 2 per point
        // and reaches 6, the table's length, before it goes back to 0.
        Trap.pathTable = new short[][] {{0, 0, 20, 0, 20, 20}};
        Trap platform = new Trap(new short[] {1, 6, 1, 0, 0, 2, 0});
        platform.state = 1;
        Field index = Trap.class.getDeclaredField("pathIndex");
        index.setAccessible(true);
        StringBuilder seen = new StringBuilder();
        int last = -1;
        // Records each new pathIndex until five are seen: "0 2 4 6 0 " is 10 chars, past the bound
        // of 9. 200 updates stop the loop if the path never wraps.
        for (int t = 0; t < 200 && seen.length() < 9; t++) {
            platform.update();
            if (index.getInt(platform) != last) {
                last = index.getInt(platform);
                seen.append(last).append(' ');
            }
        }
        assertEquals("0 2 4 6 0 ", seen.substring(0, 10), "after the last point it heads back to the first");
        assertEquals(0, platform.x);
    }

    @Test
    void theLastSavedRowOfALevelWins() {
        // As read here, column 0 of a saved row is its level and column 1 its state. Level 5 has
        // rows at index 0 and 2, and the later one decides.
        GameState.level = 5;
        Trap.savedStates[0] = new short[] {5, 1, 0, 0, 0, 0};
        Trap.savedStates[1] = new short[] {6, 0, 0, 0, 0, 0};
        Trap.savedStates[2] = new short[] {5, 0, 0, 0, 0, 0};
        Trap.savedCount = 3;
        assertEquals(0, new Trap(new short[] {0, 0, 1, 0, 0, 0, -1}).state);
        Trap.savedStates[2][1] = 1;
        assertEquals(1, new Trap(new short[] {0, 0, 1, 0, 0, 0, -1}).state);
        GameState.level = 7;
        assertEquals(0, new Trap(new short[] {0, 0, 1, 0, 0, 0, -1}).state, "no row for the level");
    }
}
