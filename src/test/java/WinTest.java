/*
 * Wins the first level of a new game, checks the result screen, then continues and waits for the
 * next level to load.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WinTest {
    @Test
    public void theExitLeadsToTheResultAndContinueLoadsTheNextLevel() {
        Phone phone = new Phone();
        phone.newGame();
        phone.winLevel();
        assertEquals(4, phone.state());
        assertTrue(phone.menuText().contains("|Level completed|"));
        assertEquals("Continue", Phone.get(phone.canvas, "leftStatus"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("level 2", () -> phone.state() == 10 && phone.player() != null);
        // level counts from zero here, so the second level is 1, loaded from /l1.
        assertEquals((byte) 1, Phone.get(phone.canvas, "level"));
        assertEquals("/l1", Phone.get(phone.game(), "levelPath"));
    }
}
