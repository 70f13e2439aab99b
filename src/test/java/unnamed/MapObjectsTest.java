/*
 * Runs a Battle made by Emu.game with no loop running, all on the test thread. Time moves only by
 * tick(), and keys go straight to keyPressed and keyReleased. Each test starts from newGame(),
 * finds level 2's objects in Battle.traps by trapType and type, and places the hero by writing
 * actor 0's position. It then checks chests, switch and gate, spikes and plate, the platform,
 * doors with their kept states, and a one-shot dialog trigger.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The map objects of level 2, through the game's tick and keys (a game of this test's own). */
class MapObjectsTest {
    /**
     * Created once for the class and reset by newGame() before each test.
     */
    static Battle battle;

    @BeforeAll
    static void game() {
        battle = Emu.game();
    }

    @BeforeEach
    void newGame() {
        battle.newGame();
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            battle.tick();
        }
    }

    /**
     * Presses and then releases the key in the same call, so no key stays held into the following
     * ticks.
     */
    static void key(int action) {
        battle.keyPressed(battle.getKeyCode(action));
        battle.keyReleased(battle.getKeyCode(action));
    }

    /**
     * Writes actor 0's coordinates directly, so the hero does not walk there and touches nothing
     * on the way.
     */
    static void standAt(int x, int y) {
        Battle.actors[0].posX = x;
        Battle.actors[0].posY = y;
    }

    /**
     * Returns the first trap of that trapType and type. If none exists, the test fails with both
     * numbers in the message.
     */
    static Trap trap(int trapType, int type) {
        for (Trap t : Battle.traps) {
            if (t.trapType == trapType && t.type == type) {
                return t;
            }
        }
        throw new AssertionError("no trap " + trapType + "/" + type);
    }

    /**
     * As read here, column 0 of an item row is the item id and column 4 its count. Returns 0 when
     * no row holds the id.
     */
    static int bagCount(int id) {
        for (int[] row : Actor.itemSlots) {
            if (row[0] == id) {
                return row[4];
            }
        }
        return 0;
    }

    @Test
    void aChestFillsTheBagShowsItsPanelAndStaysOpen() {
        Trap chest = trap(2, 5);
        standAt(chest.x, chest.y);
        ticks(1);
        key(Canvas.FIRE);
        ticks(1);
        assertEquals(1, bagCount(6), "the snow lotus is in the bag");
        assertEquals(13, Battle.mode);
        assertTrue(Trap.showGoldPanel);
        key(Canvas.FIRE);
        assertFalse(Trap.showGoldPanel, "a key closes the panel");
        // A second FIRE at the same opened chest. The count of 1 and state 1 below show that it
        // gives nothing more.
        key(Canvas.FIRE);
        ticks(2);
        assertEquals(1, bagCount(6), "an opened chest stays open");
        assertEquals(1, chest.state);

        // The gold chest works the same way. Its 200 goes to Actor.scrollOffset, which GoldTest
        // adds to GameData.gold as the shown gold.
        Trap gold = trap(2, 0);
        standAt(gold.x, gold.y);
        ticks(1);
        key(Canvas.FIRE);
        ticks(1);
        assertEquals(200, Actor.scrollOffset, "its gold");
    }

    @Test
    void theSwitchOpensItsGate() {
        Trap gate = trap(5, 3);
        // The hero starts 10 px right of the gate's x. After one tick it must be past the gate's
        // middle, so the closed gate has pushed it right.
        standAt(gate.x + 10, gate.y);
        Battle.actors[0].facing = 2;
        ticks(1);
        assertTrue(Battle.actors[0].posX > gate.x + gate.width / 2, "the closed gate pushes the hero out");
        // (160, 440) is where the switch is pulled; the door test below uses the same spot.
        // Afterwards trap 2/17 must report state 1.
        standAt(160, 440);
        ticks(1);
        key(Canvas.FIRE);
        ticks(1);
        assertFalse(gate.alive, "the gate is open");
        assertEquals(1, trap(2, 17).state);
    }

    @Test
    void spikesSlideWhileThePlateIsHeld() throws Exception {
        // offset is private in Trap, so it is read by reflection as a short.
        Field offset = Trap.class.getDeclaredField("offset");
        offset.setAccessible(true);
        Trap spikes = trap(0, 8);
        Trap plate = trap(0, 4);
        standAt(plate.x, plate.y);
        ticks(12);
        assertEquals(33, offset.getShort(spikes), "held: drawn in");
        standAt(56, 120);
        ticks(10);
        // 33 after 12 ticks on the plate, 24 after 10 ticks off it at (56, 120). The spikes move
        // back step by step, not at once.
        assertEquals(24, offset.getShort(spikes), "let go: sliding back out");
    }

    @Test
    void thePlatformCarriesTheHero() {
        standAt(360, 200);
        ticks(1);
        key(Canvas.FIRE);
        ticks(1);
        Trap platform = Battle.traps[0];
        assertEquals(1, platform.state, "the lever starts the platform");
        ticks(120);
        // Ticks until the platform stands at x 390 with waitTicks at 20 or more, so the hero
        // boards a stopped platform. The loop has no bound.
        while (platform.x != 390 || platform.waitTicks < 20) {
            battle.tick();
        }
        standAt(388, 282);
        battle.keyPressed(battle.getKeyCode(Canvas.DOWN));
        ticks(3);
        battle.keyReleased(battle.getKeyCode(Canvas.DOWN));
        assertTrue(Battle.actors[0].posY > 288, "on the platform over the water");
        // At most 200 ticks. The hero ends at 548, 2 px left of the platform's 550, the same gap
        // as 388 to 390 when boarding. So it moved with the platform.
        for (int t = 0; t < 200 && platform.x < 550; t++) {
            battle.tick();
        }
        assertEquals(550, platform.x);
        assertEquals(548, Battle.actors[0].posX, "carried across");
    }

    @Test
    void aDoorLoadsTheOtherLevelAndTheStatesComeBackWithTheFirst() {
        int[][] pulls = {{160, 440}, {360, 200}}; // the switch and the platform's lever
        for (int[] at : pulls) {
            standAt(at[0], at[1]);
            ticks(1);
            key(Canvas.FIRE);
            ticks(1);
        }
        // (600, 440) is level 2's door: two ticks load level 29 and place the hero at (160, 340).
        // From level 29, (160, 400) leads back to level 2 at x 600.
        standAt(600, 440);
        ticks(2);
        assertEquals(29, GameState.getLevel());
        assertEquals(160, Battle.actors[0].posX);
        assertEquals(340, Battle.actors[0].posY);
        standAt(160, 400);
        ticks(2);
        assertEquals(2, GameState.getLevel());
        assertEquals(600, Battle.actors[0].posX);
        assertEquals(1, trap(2, 17).state, "the switch is still pulled");
        assertFalse(trap(5, 3).alive, "the gate is still open");
        assertEquals(1, Battle.traps[0].state, "the platform still runs");
    }

    @Test
    void aTriggerShowsItsDialogOnce() {
        // Standing at (264, 200) opens dialog 2 and sets Dialog.states[0] to 1. After the dialog
        // is closed, stepping back onto the spot opens nothing.
        standAt(264, 200);
        ticks(1);
        assertEquals(2, Dialog.current);
        assertEquals(1, Dialog.states[0]);
        key(Canvas.FIRE);
        assertEquals(-1, Dialog.current, "a key closes it");
        ticks(2);
        standAt(264, 200);
        ticks(2);
        assertEquals(-1, Dialog.current, "not again");
    }
}
