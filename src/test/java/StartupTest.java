/*
 * Checks what a freshly built Phone holds after startup: a loaded image and melodies, the main
 * menu with an action selected, and its code.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void splashLoadsResourcesAndShowsTheMainMenu() {
        Phone phone = new Phone();
        assertEquals(16, MainCanvas.getImageHeight(phone.canvas.cdImage));
        assertEquals(6, Phone.get(phone.canvas.sound, "melodyCount"));
        // Each entry is followed by a bar, and the fourth entry is null.
        assertEquals("New game|High scores|Difficulty|null|Settings|Help|About|Exit|", phone.menuText());
        assertTrue(phone.menu().isActionSelected());
        assertTrue(phone.canvas.code > 0 && phone.canvas.code < 100000);
    }
}
