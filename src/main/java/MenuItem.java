/**
 * One line of a Menu: an action (style 0), a line of text (1), text wrapped to the menu's width
 * (2) or the input line (3). A choice item is an action item with several strings to choose from.
 */
public class MenuItem {
    public String text;
    int style;
    String[] choices;
    /**
     * Index into choices. setSelected does not check the range, and Menu reads choices[selected]
     * directly.
     */
    private int selected;
    /**
     * A hidden item takes no lines, and the cursor passes over it.
     */
    boolean visible = true;

    MenuItem(int style, String text, String[] choices) {
        this.style = style;
        this.text = text;
        this.choices = choices;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSelected(int index) {
        selected = index;
    }

    public int getSelected() {
        return selected;
    }
}
