package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test support: boots MicroEmulator headless in this JVM and starts legend.MyMIDlet on the 240x320
 * device of emulator/legend/device.xml (as `mvn exec:exec` does). Emulator state is global, so each
 * test class runs in its own JVM. Keys go through the emulator's event queue like real keys;
 * press/release return once the Canvas has handled them.
 */
public final class Emu {
    public static final String MIDLET = "legend.MyMIDlet";
    private static final File DEVICE_DIR = new File("emulator");
    private static final long TIMEOUT_MS = 20000;
    private static Canvas canvas; // set by start()

    /** Starts the MIDlet (once) and returns its Canvas as soon as it is the current Displayable. */
    public static synchronized Canvas start() {
        if (canvas == null) {
            if (!new File(DEVICE_DIR, "legend/device.xml").isFile()) {
                throw new IllegalStateException("no emulator/legend/device.xml: run from the project root");
            }
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory",
                    "--classpath", DEVICE_DIR.getAbsoluteFile().toURI().toString(),
                    "--device", "legend/device.xml", MIDLET});
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            if (midlet() != null && !MIDLET.equals(midlet().getClass().getName())) {
                throw new IllegalStateException(MIDLET + " did not start (the emulator's log above"
                        + " says why); running instead: " + midlet().getClass().getName());
            }
            Displayable d = display() == null ? null : display().getCurrent();
            if (d instanceof Canvas) {
                return canvas = (Canvas) d;
            }
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("no Canvas shown within " + TIMEOUT_MS + " ms: " + d);
            }
            sleep(20);
        }
    }

    /** A game of the test's own, in the test's classes, with no loop running (keys and ticks by hand). */
    public static Battle game() {
        start();
        return new Battle();
    }

    /** Walks the running game's hero up into level 2's encounter zone; true once the battle is on. */
    public static boolean zoneBattle() {
        set("Battle.actors.0.posX", 200);
        set("Battle.actors.0.posY", 128);
        press(Canvas.UP);
        boolean on = until(() -> i("Battle.scene") == 1, 3000);
        release(Canvas.UP);
        return on;
    }

    /** The running MIDlet, or null before start(). */
    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        MIDletAccess access = midlet() == null ? null : MIDletBridge.getMIDletAccess(midlet());
        return access == null ? null : access.getDisplayAccess();
    }

    /** Presses the key of a Canvas game action (Canvas.UP, Canvas.RIGHT, Canvas.FIRE, ...). */
    public static void press(int gameAction) {
        pressKey(start().getKeyCode(gameAction));
    }

    /** Releases the key of a Canvas game action. */
    public static void release(int gameAction) {
        releaseKey(start().getKeyCode(gameAction));
    }

    /** Presses a raw key code: Canvas.KEY_NUM0..KEY_NUM9 (48..57), soft keys -6 (left), -7 (right). */
    public static void pressKey(int keyCode) {
        display().keyPressed(keyCode);
        flush();
    }

    /** Releases a raw key code. */
    public static void releaseKey(int keyCode) {
        display().keyReleased(keyCode);
        flush();
    }

    /** Waits until the event queue (keys, callSerially) has run everything put in before. */
    public static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(done::countDown);
        try {
            if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("event queue blocked for " + TIMEOUT_MS + " ms");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the emulated 240x320 screen, after pending key events and repaints are served. */
    public static BufferedImage screen() {
        flush();
        display().serviceRepaints();
        BufferedImage live = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                .getDeviceDisplay().getDisplayImage()).getImage();
        return new BufferedImage(live.getColorModel(), live.copyData(null), false, null);
    }

    /** The game class unnamed.name as the MIDlet's own class loader holds it. */
    public static Class<?> cls(String name) {
        try {
            return Class.forName("unnamed." + name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows fields and array indexes from a game class of the running MIDlet: "Battle.actors.0.posX". */
    public static Object get(String path) {
        String[] p = path.split("\\.");
        Object o = cls(p[0]);
        for (int i = 1; i < p.length; i++) {
            o = Character.isDigit(p[i].charAt(0)) ? Array.get(o, Integer.parseInt(p[i])) : read(o, p[i]);
        }
        return o;
    }

    public static int i(String path) {
        Object v = get(path);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets the field at the end of a path. */
    public static void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object o = get(path.substring(0, dot));
        try {
            field(o, path.substring(dot + 1)).set(o instanceof Class ? null : o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the method of that name and argument count on the object at a path (a class: static). */
    public static Object call(String path, String method, Object... args) {
        Object o = get(path);
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(o instanceof Class ? null : o, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** Polls until the condition holds or the time runs out; returns the last answer. */
    public static boolean until(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    private static Object read(Object o, String name) {
        try {
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
