import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The in-world effect painter that Game makes on entering a map (new EffectRenderer(0)), resets
 * after each input pass and paints over the HUD while option 1 is on. TYPE_NAME and TYPE_TITLE
 * are the effect type names and their heading, set from the string tables at start-up; cache
 * holds what is kept between maps and is emptied on shutdown.
 */
public class EffectRenderer
{
    public static Hashtable cache = new Hashtable();
    public static String[] TYPE_NAME;
    public static String TYPE_TITLE;

    public EffectRenderer(int kind) {
    }

    /**
     * The code draws nothing of its own here: the frame under it (UI frame 124) is drawn by the
     * caller, and no content for it is named anywhere.
     */
    public void paint(Graphics g) {
    }

    public void reset() {
    }
}
