/*
 * Walks the main menu in the emulator to the help, about and high-score screens and back with the
 * right soft key, checking each screen's state number and text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InfoScreensTest {
    @Test
    public void helpAboutAndHighScoresOpenAndGoBack() {
        Phone phone = new Phone();
        // Help: its lines scroll down and back up, and stop at the top
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, phone.state());
        assertTrue(phone.menuText().startsWith("Drive your tank"));
        assertTrue(phone.menu().canScrollDown());
        assertFalse(phone.menu().canScrollUp());
        // Help has no item of the menu's style, so DOWN scrolls one line; of the two UPs the
        // second is stopped at the top.
        phone.press(Phone.DOWN);
        assertTrue(phone.menu().canScrollUp());
        phone.press(Phone.UP, Phone.UP);
        assertFalse(phone.menu().canScrollUp());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
        // About
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(phone.menuText().startsWith("Tank|"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
        // High scores: empty on a new record store
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.state());
        // An empty text means no visible items and no typed input.
        assertEquals("", phone.menuText());
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }
}
