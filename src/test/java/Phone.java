import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real GMIDlet headless in MicroEmulator, as the device file of the
 * README maps its keys, presses keys and reads what the game holds.
 */
class Phone {
    /**
     * Key codes as the device file maps them: negative for soft keys and directions, character
     * codes for the keypad.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    final GMIDlet midlet;
    final MainCanvas canvas;

    /** Starts the MIDlet and waits for the main menu. */
    Phone(String... options) {
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        // The options go before the device and the MIDlet class, so they must not take the last
        // four places.
        System.arraycopy(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/default/siemens.xml", "GMIDlet"}, 0, args, options.length, 4);
        // A new MIDlet is awaited, not one left by an earlier test in the same JVM.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        for (long end = System.currentTimeMillis() + 20000; MIDletBridge.getCurrentMIDlet() == before || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null; ) {
            if (System.currentTimeMillis() > end) {
                fail("the MIDlet did not start");
            }
            sleep(20);
        }
        midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the main menu", () -> state() == 0);
    }

    int state() {
        return (Integer) get(canvas, "screenState");
    }

    /** Presses and releases keys through the emulator's event queue, and waits until it took them. */
    void press(int... keys) {
        for (int key : keys) {
            hold(key);
            release(key);
        }
    }

    void hold(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        handled();
    }

    void release(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        handled();
    }

    private void handled() {
        final boolean[] done = {false};
        // callSerially runs after the events queued before it, so done becomes true only once the
        // key has been handled.
        Display.getDisplay(midlet).callSerially(() -> done[0] = true);
        waitFor("the key to be handled", () -> done[0]);
    }

    /** Presses keys in a level, each once the game has taken the one before. */
    void play(int... keys) {
        for (int key : keys) {
            press(key);
            // The game takes a queued key in its own loop. Waiting until hasQueuedKey is false
            // keeps keys from overwriting one another.
            waitFor("the game to take a key", () -> get(game(), "hasQueuedKey").equals(false));
        }
    }

    /**
     * Drives the tank right along its row to the exit, closing the digit message on the way, and
     * returns that message.
     */
    String winLevel() {
        play(RIGHT, RIGHT, UP, UP, UP);
        waitFor("the digit message", () -> get(game(), "popupLines") != null);
        // Joined with spaces, so the digit can be read after the last ':'.
        String message = String.join(" ", (String[]) get(game(), "popupLines"));
        while (get(game(), "popupLines") != null) {
            sleep(200);
            // The message closes on FIRE released; this retries every 200 ms until it is gone.
            release(FIRE);
        }
        play(UP, UP, UP);
        waitFor("the end of the level", () -> state() != 10);
        return message;
    }

    Menu menu() {
        return (Menu) get(canvas, "currentMenu");
    }

    String menuText() {
        return text(menu());
    }

    /** The texts of a menu's visible lines, one string, with the typed input. */
    static String text(Menu menu) {
        StringBuffer text = new StringBuffer();
        for (Object item : (Vector) get(menu, "items")) {
            if (((MenuItem) item).visible) {
                // An item with null text appends "null".
                text.append(((MenuItem) item).text).append('|');
            }
        }
        return text + menu.getInput();
    }

    GameLoop game() {
        return (GameLoop) get(canvas, "gameScreen");
    }

    Actor player() {
        return (Actor) get(game(), "player");
    }

    /** Starts the level from the main menu (first item) and waits until play runs. */
    void newGame() {
        press(FIRE);
        waitFor("the level", () -> state() == 10 && player() != null && get(game(), "paused").equals(false));
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // Polls every 20 ms and fails after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.holds(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
        }
    }

    static Object get(Object object, String name) {
        try {
            // Walks up the superclasses, so inherited fields are found. A name found in no class
            // fails the test as an AssertionError.
            for (Class c = object.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(object);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
