/*
 * Saves progress to a file record store in a temporary home directory, exits through the menu,
 * starts a second MIDlet on the same store and checks that level, score, code and the sound
 * setting come back.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    @Test
    public void leavingStoresProgressAndTheNextStartRestoresIt() throws Exception {
        // A fresh temporary user.home gives each run an empty store, so no earlier run's records
        // are read.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone phone = new Phone("--rms", "file");
        phone.newGame();
        phone.winLevel();
        int score = (Integer) Phone.get(phone.canvas, "score");
        // a code above 16 bits, as a third of the random codes are
        int code = phone.canvas.code = 98765;
        // sound off in the settings, then the exit item
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT);
        assertFalse(phone.canvas.sound.isFlagSet(1));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertTrue(phone.menuText().endsWith("Exit|"));
        // Sent directly instead of through press, whose wait runs on the display's serial queue;
        // the wait here is on state -1.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        Phone.waitFor("the exit", () -> phone.state() == -1);

        Phone again = new Phone("--rms", "file");
        assertEquals((byte) 1, Phone.get(again.canvas, "level"));
        assertEquals(score, Phone.get(again.canvas, "score"));
        assertEquals(code, again.canvas.code);
        assertFalse(again.canvas.sound.isFlagSet(1));
        // Flag 2, left unchanged, is expected set after the restore as well.
        assertTrue(again.canvas.sound.isFlagSet(2));
        assertTrue(again.menuText().startsWith("Continue|"));
    }
}
