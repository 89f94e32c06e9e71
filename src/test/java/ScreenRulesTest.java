import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenRulesTest {
    static Phone phone;

    @BeforeClass
    public static void start() {
        phone = new Phone();
    }

    @Test
    public void hiddenItemsAreSkippedAndTheCursorStopsAtTheEnds() {
        Menu menu = new Menu(156, 130, 0);
        MenuItem first = menu.addItem(0, "first");
        MenuItem hidden = menu.addItem(0, "hidden");
        menu.addItem(1, "label");
        MenuItem last = menu.addItem(0, "last");
        hidden.setVisible(false);
        menu.reset();
        menu.handleKey(0, Canvas.UP);
        assertSame(first, menu.handleKey(0, Canvas.FIRE));
        menu.handleKey(0, Canvas.DOWN);
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        menu.handleKey(0, Canvas.DOWN);
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        assertNull(menu.handleKey(0, Canvas.LEFT));
    }

    @Test
    public void theInputLineTakesDigitsOnlyForTheCodeAndStopsAtItsLength() {
        Menu code = new Menu(156, 130, 3);
        code.mode = 2;
        code.addItem(1, "prompt");
        code.addItem(3, null);
        code.reset();
        for (char key : "12a34#5678".toCharArray()) {
            code.handleKey(key, 0);
        }
        assertEquals("12345", code.getInput());
        code.setInput(null);
        assertEquals("", code.getInput());
        Menu name = new Menu(156, 130, 3);
        name.addItem(3, "10 : ");
        name.reset();
        for (char key : "Tank driver 1".toCharArray()) {
            name.handleKey(key, 0);
        }
        assertEquals("Tank drive", name.getInput());
    }

    @Test
    public void theScoreTableKeepsOrderAndNamesThroughSavingAndMarksTheNewEntry() {
        SaveRecords records = new SaveRecords(null, 0);
        records.width = 156;
        records.height = 130;
        int[] scores = {300, 500, 100, 200};
        for (int score : scores) {
            records.newEntryMenu(score);
            records.addEntry("P" + score);
        }
        Menu entry = records.newEntryMenu(400);
        assertEquals(1, entry.selectedIndex);
        assertEquals("500 : P500|400 : |300 : P300|200 : P200|100 : P100|", Phone.text(entry));
        records.addEntry("NEW");
        assertNull(records.newEntryMenu(100));

        byte[] saved = new byte[7 + SaveRecords.dataSize()];
        records.write(saved, 7);
        SaveRecords loaded = new SaveRecords(saved, 7);
        loaded.width = 156;
        loaded.height = 130;
        assertEquals("500 : P500|400 : NEW|300 : P300|200 : P200|100 : P100|", Phone.text(loaded.buildTable()));
    }

    @Test
    public void theRatingStepsThroughTheBonusRange() {
        String[] ratings = {"Poor", "Good", "Excellent"};
        int[] points = {50, 250, 400};
        for (int i = 0; i < points.length; i++) {
            phone.canvas.showResult(true, points[i], 400, 0, 0, null);
            assertTrue(Phone.text((Menu) Phone.get(phone.canvas, "resultMenu")).contains("|" + ratings[i] + "|"));
        }
    }

    @Test
    public void anEntityOutOfTheViewIsNotDrawnSoItsPointerShows() {
        Entity enemy = new Entity();
        enemy.copyFromCache("enemy");
        enemy.setActive(true);
        enemy.activate();
        Entity.clipRight = 152;
        Entity.clipBottom = 176;
        Graphics g = Image.createImage(176, 176).getGraphics();
        enemy.posX = enemy.posY = 50;
        assertTrue(enemy.draw(g, 0, 0));
        assertFalse(enemy.draw(g, -160, 0));
        enemy.setActive(false);
        assertFalse(enemy.draw(g, 0, 0));
    }
}
