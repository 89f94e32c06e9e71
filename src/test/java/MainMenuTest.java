/*
 * Checks in the emulator that the cursor passes over the label above the difficulty choice, that
 * fire and the keys 8 and 6 move to and change the choice, and that the left soft-key label
 * follows the kind of item under it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorMovesAndTheDifficultyChoiceFlipsFlag16() {
        Phone phone = new Phone();
        assertEquals("Select", Phone.get(phone.canvas, "leftStatus"));
        phone.press(Phone.DOWN, '8');
        // the label over the choice is passed over
        assertTrue(phone.menu().isChoiceSelected());
        assertEquals("Change", Phone.get(phone.canvas, "leftStatus"));
        // The choice starts at index 0 with flag 16 set; fire steps it to 1 and clears the flag,
        // and '6' sets it again.
        assertTrue(phone.canvas.sound.isFlagSet(16));
        phone.press(Phone.FIRE);
        assertFalse(phone.canvas.sound.isFlagSet(16));
        assertEquals(1, ((MenuItem) Phone.get(phone.canvas, "difficultyItem")).getSelected());
        phone.press('6');
        assertTrue(phone.canvas.sound.isFlagSet(16));
        phone.press(Phone.UP);
        assertEquals("Select", Phone.get(phone.canvas, "leftStatus"));
        assertTrue(phone.menu().isActionSelected());
    }
}
