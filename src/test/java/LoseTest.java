/*
 * After winning level 1 for a score, backs the tank into ground that destroys it in level 2, types
 * a name for the high-score table and finds it there.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LoseTest {
    @Test
    public void aLostLevelWithAScoreLeadsToTheNameEntryAndTheTable() {
        Phone phone = new Phone();
        phone.newGame();
        phone.winLevel();
        int score = (Integer) Phone.get(phone.canvas, "score");
        assertTrue(score > 0);
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("level 2", () -> phone.state() == 10 && phone.player() != null);
        // back up into the burning ground below the start until the tank is lost
        while (phone.state() == 10) {
            phone.press(Phone.DOWN);
            // The pause lets the tank move between presses.
            Phone.sleep(200);
        }
        assertEquals(5, phone.state());
        // The entry's label is the score and " : "; the empty input follows, and "ABC" typed later
        // shows there.
        assertEquals(score + " : |", phone.menuText());
        phone.press('A', 'B', 'C', Phone.LEFT_SOFT);
        assertEquals(4, phone.state());
        assertTrue(phone.menuText().contains("|Level failed|"));
        assertEquals("Retry level", Phone.get(phone.canvas, "leftStatus"));
        // Leaves the result screen and opens the high-score screen, state 6.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(6, phone.state());
        assertEquals(score + " : ABC|", phone.menuText());
    }
}
