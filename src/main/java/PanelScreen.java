import javax.microedition.lcdui.Graphics;

/**
 * A monster (type 1) whose middle and front layers are hidden during state 4, except
 * while sprite 159 is current.
 */
public final class PanelScreen extends BaseScreen implements Tables {
    byte frameType;
    int frameCount;
    public short templateId;
    public int blood;
    public int actionOffset;
    public int effect;
    public int moveSpeed;
    public int ownerId;
    /** Set once the monster has run out and only waits to be dropped. */
    public boolean done;

    public PanelScreen() {
        this.actorType = 1;
    }

    @Override
    public final void checkFinished() {
        // Reaching sprite 159 moves the state to 2 and then immediately to 3 through setState.
        if (this.sprite == SpriteCache.getSprite(159)) {
            this.state = 2;
            setState(3, action);
        }
    }

    /** Name, id and blood of a monster just seen. */
    public void initMonster(String newName, int newId, int newBlood) {
        name = newName;
        id = newId;
        blood = newBlood;
        removed = false;
        done = false;
    }

    @Override
    final void paintContent(Graphics g, int x, int y) {
        paintBack(g, x, y);
        if (this.state != 4 || this.sprite == SpriteCache.getSprite(159)) {
            Game.drawCachedIcon(g, 34, x, y);
            paintMid(g, x, y);
            paintFront(g, x, y);
        }
        paintOverlay(g, x, y);
        paintTop(g, x, y);
    }
}
