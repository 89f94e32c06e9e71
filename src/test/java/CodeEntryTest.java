/*
 * Plays a whole game in the emulator: each of five won levels reveals one digit of the canvas
 * code, lowest digit first, and entering the code on the last screen leads on to the end of the
 * game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CodeEntryTest {
    @Test
    public void fiveLevelsRevealTheCodeAWrongCodeStaysTheRightOneEndsTheGame() {
        Phone phone = new Phone();
        phone.newGame();
        int code = phone.canvas.code;
        for (int level = 0; level < 5; level++) {
            // The digit of level n is (code / 10^n) % 10; for code 12345, level 1 gives 4.
            int digit = code;
            for (int i = 0; i < level; i++) {
                digit /= 10;
            }
            String message = phone.winLevel();
            assertEquals(": " + digit % 10, message.substring(message.lastIndexOf(':')));
            // After the fifth level no next level starts; the game waits on state 8 with lastLevel
            // 5.
            if (level < 4) {
                phone.press(Phone.LEFT_SOFT);
                Phone.waitFor("the next level", () -> phone.state() == 10 && phone.player() != null);
            }
        }
        assertEquals(8, phone.state());
        assertEquals(5, phone.canvas.lastLevel);
        // Adding 100000 and dropping the first character pads to five digits, so 42 becomes
        // "00042"; the wrong code is code + 1 wrapped under 100000.
        String right = String.valueOf(100000 + code).substring(1);
        String wrong = String.valueOf(100000 + (code + 1) % 100000).substring(1);
        // The extra '7' is a sixth digit, which the five-character limit of the code line drops.
        for (char key : (wrong + "7").toCharArray()) {
            phone.press(key);
        }
        assertEquals(wrong, phone.menu().getInput());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(8, phone.state());
        assertTrue(phone.menuText().contains("|Wrong code|"));
        // A wrong code clears the input and keeps the code screen.
        assertEquals("", phone.menu().getInput());
        for (char key : right.toCharArray()) {
            phone.press(key);
        }
        phone.press(Phone.LEFT_SOFT);
        // the score makes the table: name entry, then the game is over
        assertEquals(5, phone.state());
        phone.press(Phone.LEFT_SOFT);
        // After the name entry, level and score are expected back at 0.
        assertEquals((byte) 0, Phone.get(phone.canvas, "level"));
        assertEquals(0, Phone.get(phone.canvas, "score"));
    }
}
