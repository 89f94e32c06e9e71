import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of MenuItems drawn in an area of width by height. The items of the menu's own style are
 * the ones the cursor moves over; a menu without any of them scrolls its lines instead.
 */
public class Menu {
    /**
     * Shared by every menu: one change moves the lines of all of them.
     */
    public static int spacing, padding;
    // Colours of the item styles 0 to 3, and of the bar that marks the item under the cursor
    private static final int[] colors = {0xffffff, 0x99ccff, 0xcccccc, 0xffff00};
    private static final int markColor = 0x334477;
    /**
     * -1 means no item under the cursor; moveCursor starts at selectedIndex + dir, so from -1
     * going down it checks item 0 first.
     */
    public int selectedIndex = -1;
    public int mode;
    public int indent, textStyle;
    private int width, height, style;
    private Vector items = new Vector();
    private int top; // first line shown
    private StringBuffer input = new StringBuffer();

    public Menu(int width, int height, int style) {
        this.width = width;
        this.height = height;
        this.style = style;
    }

    public MenuItem addItem(int style, String text) {
        MenuItem item = new MenuItem(style, text, null);
        items.addElement(item);
        return item;
    }

    public MenuItem addChoice(int style, String[] choices) {
        MenuItem item = new MenuItem(style, null, choices);
        items.addElement(item);
        return item;
    }

    /**
     * Puts the cursor on the first visible item of the menu's style and scrolls the view to it.
     */
    public void reset() {
        top = 0;
        selectedIndex = -1;
        // Scans from item 0 downwards. Without an item of the menu's style, selectedIndex stays -1
        // and the view stays at the top.
        moveCursor(1);
    }

    public String getInput() {
        return input.toString();
    }

    public void setInput(String text) {
        // A null text becomes an empty input, so getInput never returns null.
        input = new StringBuffer(text == null ? "" : text);
    }

    public boolean isChoiceSelected() {
        MenuItem item = selected();
        return item != null && item.choices != null;
    }

    public boolean isActionSelected() {
        MenuItem item = selected();
        return item != null && item.style == 0 && item.choices == null;
    }

    public boolean canScrollUp() {
        return top > 0;
    }

    public boolean canScrollDown() {
        return top + visibleLines() < lineCount(items.size());
    }

    /**
     * Up and down move the cursor, or scroll; fire returns the action under the cursor; left,
     * right and fire change a choice and return it; keys on the input line type into it.
     */
    public MenuItem handleKey(int keyCode, int gameAction) {
        MenuItem item = selected();
        // Only while the cursor is on the input line do typed keys go into it. Keys that are
        // refused there fall through to the game actions below.
        if (item != null && item.style == 3) {
            // Digits only for the code (mode 2), else any printable character of a name
            if (mode == 2 ? keyCode >= '0' && keyCode <= '9' : keyCode >= ' ' && keyCode < 127) {
                // Keys past the limit are still taken and dropped, so they never move the cursor:
                // 5 digits for a code, 10 characters for a name.
                if (input.length() < (mode == 2 ? 5 : 10)) {
                    input.append((char) keyCode);
                }
                return null;
            }
        }
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN:
                int dir = gameAction == Canvas.UP ? -1 : 1;
                // Without an item to select, the view scrolls one line, stopping at both ends
                if (!moveCursor(dir) && item == null && (dir < 0 ? canScrollUp() : canScrollDown())) {
                    top += dir;
                }
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                if (item != null && item.choices != null) {
                    // LEFT steps by length - 1, which is -1 modulo the length and keeps the index
                    // non-negative. With 3 choices, index 0 goes to (0 + 2) % 3 = 2.
                    int step = gameAction == Canvas.LEFT ? item.choices.length - 1 : 1;
                    // An empty choices array would divide by zero here, so a choice item needs at
                    // least one string.
                    item.setSelected((item.getSelected() + step) % item.choices.length);
                    return item;
                }
                // LEFT or RIGHT on a plain action does nothing; only FIRE returns it.
                if (gameAction == Canvas.FIRE && isActionSelected()) {
                    return item;
                }
                break;
        }
        return null;
    }

    public void paint(Graphics g) {
        Font font = font();
        int lineHeight = font.getHeight() + spacing;
        g.setFont(font);
        int line = 0;
        int y = padding;
        int end = top + visibleLines();
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            String[] lines = linesOf(item);
            for (int l = 0; l < lines.length; l++, line++) {
                // line counts every line of every item, including those above top. Only the lines
                // from top to end are drawn, and only they move y.
                if (line < top || line >= end) {
                    continue;
                }
                if (i == selectedIndex) {
                    g.setColor(markColor);
                    // The bar starts one pixel above the text and spans the whole menu width.
                    g.fillRect(0, y - 1, width, lineHeight);
                }
                // The style indexes colors, so only styles 0 to 3 can be painted.
                g.setColor(colors[item.style]);
                g.drawString(lines[l], indent, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
    }

    /**
     * The text broken at spaces into lines no wider than width; a longer word stands alone.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Empty text skips the loop and gives one empty line. A trailing space ends the loop
        // without adding a word.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            // The check on line.length() puts a word wider than width on a line of its own, and
            // never leaves an empty line before it.
            if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
        }
        // The last line is always added, so the result never has fewer than one line.
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private Font font() {
        return textStyle == 1 ? Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    private MenuItem selected() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? (MenuItem) items.elementAt(selectedIndex) : null;
    }

    // The lines an item shows; a hidden item has none
    private String[] linesOf(MenuItem item) {
        if (!item.visible) {
            return new String[0];
        }
        String text = item.text == null ? "" : item.text;
        if (item.choices != null) {
            // The selected index must lie inside choices.
            text = "< " + item.choices[item.getSelected()] + " >";
        } else if (item.style == 3) {
            // The input line shows its text, then the typed input and a "_" as cursor. For
            // example, "10 : " with input "AB" shows "10 : AB_".
            text += input + "_";
        } else if (item.style == 2) {
            // Only style 2 wraps, to the width left of the indent. Every other item takes exactly
            // one line.
            return wrap(text, width - indent, font());
        }
        return new String[]{text};
    }

    // Lines taken by the items before index
    private int lineCount(int index) {
        int count = 0;
        for (int i = 0; i < index; i++) {
            count += linesOf((MenuItem) items.elementAt(i)).length;
        }
        return count;
    }

    private int visibleLines() {
        // Whole lines only. With height 130, padding 4 and lines of 14, (130 - 4) / 14 = 9 lines.
        return (height - padding) / (font().getHeight() + spacing);
    }

    /**
     * Moves the cursor to the next visible item of the menu's style in direction dir and scrolls
     * to it; returns false when there is none.
     */
    private boolean moveCursor(int dir) {
        // Stops at the first and last item without wrapping round. When it finds nothing,
        // selectedIndex and top stay as they were.
        for (int i = selectedIndex + dir; i >= 0 && i < items.size(); i += dir) {
            MenuItem item = (MenuItem) items.elementAt(i);
            // Hidden items and items of other styles, such as labels, are passed over.
            if (item.visible && item.style == style) {
                selectedIndex = i;
                int first = lineCount(i);
                if (first < top) {
                    top = first;
                }
                int last = lineCount(i + 1);
                // Scrolling so the item's last line is visible comes second. An item taller than
                // the view therefore shows its bottom, with its top cut off.
                if (last > top + visibleLines()) {
                    top = last - visibleLines();
                }
                return true;
            }
        }
        return false;
    }
}
