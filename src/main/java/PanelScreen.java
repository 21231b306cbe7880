import javax.microedition.lcdui.Graphics;

/**
 * A panel-type screen (type 1) whose middle and front layers are hidden during phase 4, except
 * while sprite 159 is current.
 */
public final class PanelScreen extends BaseScreen implements Tables {
    byte frameType;
    int frameCount;

    public PanelScreen() {
        this.type = 1;
    }

    @Override
    public final void checkFinished() {
        // Reaching sprite 159 moves the phase to 2 and then immediately to 3 through setPhase.
        if (this.currentId == SpriteCache.getSprite(159)) {
            this.phase = 2;
            setPhase(3);
        }
    }

    @Override
    final void paintContent(Graphics g, int x, int y) {
        int x1 = x;
        int y1 = y;
        paintBack(g, x1, y1);
        if (this.phase != 4 || this.currentId == SpriteCache.getSprite(159)) {
            Game.drawHud(g, 34, x1, y1);
            paintMid(g, x1, y1);
            paintFront(g, x1, y1);
        }
        paintOverlay(g, x1, y1);
        paintTop(g, x1, y1);
    }
}
