/*
 * With progress from a won level, checks that New game asks first, that No keeps the progress, and
 * that Yes resets level and score and loads the first level.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void withProgressTheResetQuestionComesFirstThenLevelOneLoads() {
        Phone phone = new Phone();
        phone.newGame();
        phone.winLevel();
        // From the result screen to the main menu, which now starts with Continue.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.menuText().startsWith("Continue|New game|"));
        // New game asks first; No goes back with the progress kept
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(7, phone.state());
        assertTrue(phone.menuText().startsWith("A new game wipes"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.state());
        // Level byte 1 means the won first level is kept.
        assertEquals((byte) 1, Phone.get(phone.canvas, "level"));
        // Yes starts again from level 1
        phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitFor("level 1", () -> phone.state() == 10 && phone.player() != null);
        assertEquals((byte) 0, Phone.get(phone.canvas, "level"));
        assertEquals(0, Phone.get(phone.canvas, "score"));
        // The level path "/l0" shows that level index 0 was loaded.
        assertEquals("/l0", Phone.get(phone.game(), "levelPath"));
    }
}
