/*
 * Checks screen and map rules on small hand-made objects: the menu cursor and input line, the
 * score table's order and saving, the result rating, drawing of an entity out of view, and a tile
 * map's scripts, hidden region, blocking quarters, rays and dropped items. One Phone, started once
 * before all tests, supplies the canvas for the rating test.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
        // In a style-0 menu only visible style-0 items take the cursor; the hidden item and the
        // style-1 label are passed over.
        Menu menu = new Menu(156, 130, 0);
        MenuItem first = menu.addItem(0, "first");
        MenuItem hidden = menu.addItem(0, "hidden");
        menu.addItem(1, "label");
        MenuItem last = menu.addItem(0, "last");
        hidden.setVisible(false);
        menu.reset();
        // UP on the first item finds nothing above, and with an item selected it does not scroll,
        // so FIRE still returns first.
        menu.handleKey(0, Canvas.UP);
        assertSame(first, menu.handleKey(0, Canvas.FIRE));
        // DOWN skips hidden and label to reach last; a second DOWN finds nothing and leaves the
        // cursor there.
        menu.handleKey(0, Canvas.DOWN);
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        menu.handleKey(0, Canvas.DOWN);
        assertSame(last, menu.handleKey(0, Canvas.FIRE));
        // LEFT on an action without choices returns null.
        assertNull(menu.handleKey(0, Canvas.LEFT));
    }

    @Test
    public void theInputLineTakesDigitsOnlyForTheCodeAndStopsAtItsLength() {
        // In a style-3 menu reset puts the cursor on the input line; mode 2 keeps digits only and
        // at most 5, so "12a34#5678" keeps 12345 and drops a, # and 678.
        Menu code = new Menu(156, 130, 3);
        code.mode = 2;
        code.addItem(1, "prompt");
        code.addItem(3, null);
        code.reset();
        for (char key : "12a34#5678".toCharArray()) {
            code.handleKey(key, 0);
        }
        assertEquals("12345", code.getInput());
        // A null input becomes an empty one.
        code.setInput(null);
        assertEquals("", code.getInput());
        // Mode 0 takes printable characters up to 10, so "Tank driver 1" stops at "Tank drive".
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
        // Records built from no bytes start empty; width and height are set before any menu is
        // built.
        SaveRecords records = new SaveRecords(null, 0);
        records.width = 156;
        records.height = 130;
        int[] scores = {300, 500, 100, 200};
        // Each newEntryMenu followed by addEntry files one named score; after four the table reads
        // 500, 300, 200, 100.
        for (int score : scores) {
            records.newEntryMenu(score);
            records.addEntry("P" + score);
        }
        // 400 ranks second, so its empty entry row is index 1, between 500 and 300.
        Menu entry = records.newEntryMenu(400);
        assertEquals(1, entry.selectedIndex);
        assertEquals("500 : P500|400 : |300 : P300|200 : P200|100 : P100|", Phone.text(entry));
        records.addEntry("NEW");
        // With five entries held and 100 the lowest, a score of 100 gets no entry.
        assertNull(records.newEntryMenu(100));

        // Writes at offset 7 into a buffer sized 7 plus dataSize, and loads from the same offset,
        // so the offset is honoured both ways.
        byte[] saved = new byte[7 + SaveRecords.dataSize()];
        records.write(saved, 7);
        SaveRecords loaded = new SaveRecords(saved, 7);
        loaded.width = 156;
        loaded.height = 130;
        assertEquals("500 : P500|400 : NEW|300 : P300|200 : P200|100 : P100|", Phone.text(loaded.buildTable()));
    }

    @Test
    public void theRatingStepsThroughTheBonusRange() {
        // Against 400, the points 50, 250 and 400 rate Poor, Good and Excellent.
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
        // With the clip at 152 by 176 the entity at (50, 50) draws at offset 0, not when shifted
        // by -160, and not once inactive.
        Entity.clipRight = 152;
        Entity.clipBottom = 176;
        Graphics g = Image.createImage(176, 176).getGraphics();
        enemy.posX = enemy.posY = 50;
        assertTrue(enemy.draw(g, 0, 0));
        assertFalse(enemy.draw(g, -160, 0));
        enemy.setActive(false);
        assertFalse(enemy.draw(g, 0, 0));
    }

    @Test
    public void aWriteBesideAHiddenRegionEdgesAndRaysHoldInTheSecondMapRepeat() throws IOException {
        // The positions below match 8-pixel tiles: 28 / 8 = 3, 41 / 8 = 5 and 9 / 8 = 1.
        TileMap map = map();
        byte[] tiles = (byte[]) Phone.get(map, "tiles");
        Entity sprite = new Entity();
        // the script under (3, 3) writes tile 5 at (2, 2), just right of the hidden region
        sprite.posX = sprite.posY = 28;
        map.checkSpriteArea(sprite);
        // Cell (2, 2) is index 2 + 2 * 4 in the row-major 4-wide tiles.
        assertEquals(5, tiles[2 + 2 * 4]);
        // The region's own tiles stay floor 3, so the write beside it does not reach the hidden
        // region.
        assertArrayEquals(new byte[]{3, 3, 3, 3}, ((byte[][]) Phone.get(map, "regionTiles"))[0]);
        // the top left quarter of tile 6 at (1, 1) blocks, also at (5, 1)
        sprite.posX = 41;
        sprite.posY = 9;
        // Column 5 is column 1 of the second repeat; 41 and 9 both lie 1 into their tiles, inside
        // the blocking top left quarter.
        assertEquals(1, map.checkSpriteArea(sprite));
        // a ray from (3, 0) to (6, 0) crosses the seam and meets the wall at (1, 0)
        assertEquals(1, map.raycast(28, 4, 52, 4, true));
    }

    @Test
    public void onlyTheLastDroppedItemStaysAndItKeepsTheTileBelow() throws IOException {
        // Tile 8 is what this map writes for a dropped item; x 20 is column 2 and x 28 column 3 of
        // row 0.
        TileMap map = map();
        byte[] tiles = (byte[]) Phone.get(map, "tiles");
        int scratch = 8;
        map.setTile(20, 4, 1);
        // A second drop on the same cell keeps the marker there.
        map.setTile(20, 4, 1);
        assertEquals(scratch, tiles[2]);
        map.setTile(28, 4, 0);
        // A drop elsewhere restores the first cell's floor tile 3 before marking the new one.
        assertEquals(3, tiles[2]);
        assertEquals(scratch, tiles[3]);
        map.setTile(20, 4, 1);
        assertEquals(3, tiles[3]);
    }

    /**
     * A 4 by 4 level, two repeats wide: floor 3, a wall 7 at (1, 0), tile 6 with one blocking
     * quarter at (1, 1), a script tile 4 at (3, 3), and a hidden region over columns 0 and 1 of
     * rows 2 and 3.
     */
    static TileMap map() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Width and height, then the 16 tiles row by row; the groups after them follow the layout
        // readLevel reads.
        out.writeShort(4);
        out.writeShort(4);
        out.write(new byte[]{3, 7, 3, 3, 3, 6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4});
        // no frame offsets, 6 frames, default flags 0, tile 7 blocks actors, tile 6 one quarter
        out.write(new byte[]{0, 5, 0, 0, 1, 7, 4, 0, 1, 6, 1});
        // the script of tile 4
        out.write(new byte[]{0, 1, 7, 4, 3, 0, 2, 0, 2, 5});
        // items 0 and 1 are tiles 5 and 7, the blank tile 3, and the one region
        out.write(new byte[]{0, 2, 5, 7, 3, 0, 1, 0, 0, 0, 2, 0, 2, 0, 2, 0});
        TileMap map = new TileMap(null, 32, 32);
        map.readLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The second-repeat positions used by the tests rely on these bounds.
        map.setBounds(0, 0, 2, 1);
        return map;
    }
}
