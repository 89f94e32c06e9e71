/*
 * Checks in the emulator that the left soft key pauses a running level and opens the pause menu,
 * also while a message is up, that the right soft key resumes, and that End game returns to the
 * main menu with no game left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void leftSoftKeyPausesAlsoOverAMessageRightSoftKeyResumesEndGameLeaves() {
        Phone phone = new Phone();
        phone.newGame();
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        assertEquals("Retry level|Settings|Help|End game|", phone.menuText());
        assertEquals(true, Phone.get(phone.game(), "paused"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, phone.state());
        assertEquals(false, Phone.get(phone.game(), "paused"));
        // The first moves of Phone.winLevel, which bring up the digit message.
        phone.play(Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP);
        Phone.waitFor("the digit message", () -> Phone.get(phone.game(), "popupLines") != null);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        // The message stays while paused and goes once play resumes.
        Phone.waitFor("the message to go", () -> Phone.get(phone.game(), "popupLines") == null);
        // End game is the fourth item, three DOWNs below Retry level.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, phone.state());
        assertNull(phone.game());
        assertTrue(phone.menuText().startsWith("New game|"));
    }
}
