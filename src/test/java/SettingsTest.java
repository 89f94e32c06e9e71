/*
 * Steps an emulated Phone by key presses into state 2 and checks that four toggles each clear one
 * bit of the SoundPlayer flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void theFourTogglesChangeTheSoundPlayerFlags() {
        Phone phone = new Phone();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.state());
        SoundPlayer sound = phone.canvas.sound;
        // Bits go in toggle order; each starts set, FIRE clears it and DOWN moves to the next
        // toggle.
        int[] flags = {1, 2, 4, 8};
        for (int i = 0; i < flags.length; i++) {
            assertTrue(sound.isFlagSet(flags[i]));
            phone.press(Phone.FIRE);
            assertFalse(sound.isFlagSet(flags[i]));
            phone.press(Phone.DOWN);
        }
        // the first toggle back on, from the other end
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT);
        assertTrue(sound.isFlagSet(1));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
    }
}
