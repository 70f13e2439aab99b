package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

/** The gold the player sees, through the game as MyMIDlet starts it. */
class GoldTest {

    /** The pixels of the map's gold line, bottom right. */
    static int[] goldLine() {
        return Emu.screen().getRGB(170, 300, 70, 20, null, 0, 70);
    }

    static int shownGold() {
        return Emu.i("GameData.gold") + Emu.i("Actor.scrollOffset");
    }

    @Test
    void theGoldChestAddsToTheShownGoldAndANewGameStartsAtZero() {
        Emu.start();
        Emu.sleep(300);
        int[] zero = goldLine();
        // the gold chest on level 2's east bank
        Emu.set("Battle.actors.0.posX", 584);
        Emu.set("Battle.actors.0.posY", 280);
        Emu.sleep(200);
        Emu.press(Canvas.FIRE);
        Emu.release(Canvas.FIRE);
        assertTrue(Emu.until(() -> shownGold() == 200, 2000), "the chest's 200 gold is shown");
        Emu.press(Canvas.FIRE); // closes the panel
        Emu.release(Canvas.FIRE);

        assertTrue(Emu.zoneBattle(), "the battle starts");
        for (int i = 0; i < 3; i++) {
            Emu.set("Battle.units." + i + ".hp", 1);
        }
        assertTrue(Emu.until(() -> Emu.i("Battle.scene") == 7, 60000), "the heroes fall");
        Emu.press(Canvas.FIRE); // a new game
        Emu.release(Canvas.FIRE);
        assertEquals(0, Emu.i("Battle.scene"));
        assertEquals(0, shownGold());
        Emu.sleep(300);
        assertArrayEquals(zero, goldLine(), "the map shows 金币:0 again");
    }
}
