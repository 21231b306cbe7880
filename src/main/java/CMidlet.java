/*
 * MIDlet entry point that keeps itself, the Display and a single Game in static fields. startApp
 * creates and initializes the Game only when none exists and resumes it on every start, pauseApp
 * pauses through Backdrop, and destroyApp drops the Game before signalling the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

    public static CMidlet s_midlet = null;
    public static Game s_game = null;
    public static Display s_display;

    public CMidlet() {
        CMidlet.s_midlet = this;
    }
    
    public void pauseApp() {
        if (CMidlet.s_game != null) {
            Backdrop.pause();
        }
    }
    
    public void startApp() {
        CMidlet.s_display = Display.getDisplay(this);
        if (CMidlet.s_game == null) {
            (CMidlet.s_game = new Game(this, CMidlet.s_display)).init();
        }
        CMidlet.s_game.resume();
    }
    
    public void destroyApp(final boolean unconditional) {
        CMidlet.s_game = null;
        notifyDestroyed();
    }
    
    public static void exitApp() {
        // destroyApp calls notifyDestroyed.
        CMidlet.s_midlet.destroyApp(true);
    }
}
