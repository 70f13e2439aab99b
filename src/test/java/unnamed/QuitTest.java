/*
 * Ends the MIDlet through its own command. The Canvas's command list is read from Displayable and
 * must hold one command, of type EXIT. Sending it through the display makes the emulator drop this
 * MIDlet, and the MIDlet class's static instance field must then be null.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;

/** The quit command on the game screen ends the MIDlet. */
class QuitTest {

    @Test
    void theQuitCommandEndsTheMidlet() throws Exception {
        Canvas canvas = Emu.start();
        MIDlet game = Emu.midlet();
        // getCommands is reached through reflection with setAccessible, on Displayable rather than
        // Canvas.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector<?> list = (Vector<?>) commands.invoke(canvas);
        assertEquals(1, list.size());
        Command quit = (Command) list.elementAt(0);
        assertEquals(Command.EXIT, quit.getCommandType());
        Emu.display().commandAction(quit, canvas);
        assertTrue(Emu.until(() -> Emu.midlet() != game, 5000), "the host has ended the game");
        // instance is a public static field, so get(null) reads it from the class.
        assertNull(game.getClass().getField("instance").get(null));
    }
}
