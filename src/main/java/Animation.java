import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Sprite: update() advances it one tick, draw paints its current frame.
 * A looping animation starts over after its last frame; otherwise it stays on the last frame.
 */
public class Animation {

    Sprite sprite;
    int anim = -1;
    /** Number of frames of the current animation; 0 while none is set. */
    public int frames;
    public boolean looping = true;
    public boolean visible = true;
    private int frame;
    private int tick;

    public Animation() {
    }

    public Animation(Sprite sprite) {
        this.sprite = sprite;
    }

    public Animation(Sprite sprite, int anim) {
        this.sprite = sprite;
        setAnimation(anim, true);
    }

    public void setAnimation(int anim, boolean looping) {
        this.anim = anim;
        this.looping = looping;
        frames = sprite.frameCount(anim);
        rewind();
    }

    public void rewind() {
        frame = 0;
        tick = 0;
    }

    public void update() {
        if (frames <= 0) {
            return;
        }
        int duration = sprite.frameDuration(anim, frame);
        if (duration == 0 || ++tick < duration) {
            return;
        }
        if (frame < frames - 1) {
            tick = 0;
            frame++;
        } else if (looping) {
            tick = 0;
            frame = 0;
        } else {
            tick = duration;
        }
    }

    /** True on the last frame once its last tick is reached. */
    public boolean isFinished() {
        return frames <= 0 || (frame >= frames - 1 && tick >= sprite.frameDuration(anim, frame) - 1);
    }

    public void draw(Graphics g, int x, int y) {
        draw(g, x, y, 0);
    }

    public void draw(Graphics g, int x, int y, int flags) {
        if (visible && frames > 0) {
            sprite.draw(g, anim, frame, x, y, flags, 0, 0);
        }
    }

    /** Paints the given frame of the animation at x,y, whichever frame it is playing. */
    public void drawFrame(Graphics g, int x, int y, int index) {
        if (visible && index < frames) {
            sprite.draw(g, anim, index, x, y, 0, 0, 0);
        }
    }
}
