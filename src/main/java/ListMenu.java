/**
 * Tab and row chosen in the menu Game.openMenu shows (Game.menu): reset clears the choice, select
 * picks the row with the given id, close drops the menu.
 */
public final class ListMenu {
    public int selected = -1;
    public boolean open;

    public void reset() {
        selected = -1;
        open = true;
    }

    public void select(int id) {
        selected = id;
        Game.drawState = 3;
    }

    public void close() {
        open = false;
        selected = -1;
    }
}
