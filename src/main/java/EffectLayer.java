/*
 * Runs up to five screen effects at once, each either a cloud of moving particles or a single
 * non-looping sprite animation. create picks a slot, loads the shared sprite when the flags need
 * it, keeps the settings for replays and calls setup to build the particles. renderAll is called
 * once per frame. It counts each layer's delay down, draws the layer while the delay lasts,
 * rebuilds it from the saved settings when the delay runs out, and frees the slot once no repeats
 * are left. The flags bits choose the coordinate space, start edge, spread, look and which frames
 * draw the layer.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectLayer
{
    /**
     * Six RGB colors; setup picks one per particle with randomRange(0, 5), and only for layers
     * with flag 1.
     */
    private static int[] palette = { 16711680, 65280, 255, 16776960, 16711935, 65535 };
    private Particle[] particles;
    private int delay;
    private int flags;
    private int repeats;
    private int[] params;
    private Sprite image;
    private Animation animation;
    public static short[] viewMin = new short[2];
    public static short[] viewMax = new short[2];
    /**
     * Slot 0 belongs to the primary layer from create and slots 1 to 4 to the others; a slot is
     * emptied only by renderAll, once its layer's repeats count drops below zero.
     */
    private static EffectLayer[] instances = new EffectLayer[5];

    private boolean hasFlag(int f)
    {
        return (this.flags & f) != 0;
    }

    /**
     * Clears content and flags so renderAll draws nothing more for this layer; repeats is kept, so
     * the slot stays taken until renderAll pushes repeats below zero.
     */
    private void reset()
    {
        this.particles = null;
        this.delay = 0;
        this.flags = 0;
        this.animation = null;
        this.image = null;
        this.params = null;
        Backdrop.releaseResources();
    }

    private void setup(int particleCount, int delay, int flags, int speedX, int speedY, int x1, int x2, int y1, int y2)
    {
        this.flags = flags;
        this.delay = delay;
        // Flag 64 fixes the view window to the 320x240 screen; otherwise the window follows the
        // camera, so particles are placed in world coordinates.
        if (this.hasFlag(64))
        {
            viewMin[0] = 0;
            viewMin[1] = 0;
            viewMax[0] = 320;
            viewMax[1] = 240;
        }
        else
        {
            viewMin[0] = (short)(Game.cameraX);
            viewMin[1] = (short)(Game.cameraY);
            viewMax[0] = (short)(Game.cameraX + 320);
            viewMax[1] = (short)(Game.cameraY + 240);
        }

        if (this.hasFlag(256))
        {
            this.animation = new Animation(this.image, particleCount);
            this.animation.looping = false;
        }
        else
        {
            this.particles = new Particle[particleCount];
            Particle.axes[0] = 0;
            Particle.axes[1] = 1;
            // Flag 8 starts particles at the bottom edge (240 down) with upward speeds in
            // [-2*speedY, 0]; otherwise they start at the top with downward speeds in [0, speedY].
            int yOffset = this.hasFlag(8) ? 240 : 0;
            int startX = this.hasFlag(64) ? 0 : Game.cameraX;
            int startY = this.hasFlag(64) ? 0 : Game.cameraY;

            for (int i = 0; i < particleCount; ++i)
            {
                this.particles[i] = new Particle();
                // Lifetime is drawn between delay/6 and three quarters of delay; for example,
                // delay 60 gives 10 to 45.
                this.particles[i].life = (byte)Game.randomRange(delay / 6, delay * 3 / 4);
                if (this.hasFlag(32))
                {
                    this.particles[i].position[0] = (short)(startX + Game.randomRange(0, 320));
                }
                else
                {
                    this.particles[i].position[0] = (short)(160 + startX);
                }

                this.particles[i].position[1] = (short)(yOffset + startY);
                this.particles[i].velocity[0] = (short)Game.randomRange(-speedX, speedX);
                if (this.hasFlag(8))
                {
                    this.particles[i].velocity[1] = (short)Game.randomRange(speedY * -2, 0);
                }
                else
                {
                    this.particles[i].velocity[1] = (short)Game.randomRange(0, speedY);
                }

                // Only one look applies, in this order: flag 1 gives colored squares of size 1 to
                // 3, flag 2 gives sprite sizes 0 to 2, and flag 512 gives a fixed size of 3.
                if (this.hasFlag(1))
                {
                    int colorIdx = Game.randomRange(0, 5);
                    this.particles[i].color = palette[colorIdx];
                    this.particles[i].size = (byte)Game.randomRange(1, 3);
                }
                else if (this.hasFlag(2))
                {
                    this.particles[i].size = (byte)Game.randomRange(0, 2);
                }
                else if (this.hasFlag(512))
                {
                    this.particles[i].size = 3;
                }
            }
        }
    }

    public static boolean create(boolean primary, int particleCount, int delay, int flags, int speedX, int speedY, int loop)
    {
        // Only one primary layer may exist at a time. A primary request still scans slots 1 to 4,
        // but it ignores the result and goes to slot 0.
        if (primary && instances[0] != null)
        {
            return false;
        }
        else
        {
            int idx = -1;

            for (int i = 1; i < 5; ++i)
            {
                if (instances[i] == null)
                {
                    idx = i;
                    break;
                }
            }

            // A non-primary request fails when slots 1 to 4 are all taken.
            if (idx == -1 && !primary)
            {
                return false;
            }
            else
            {
                EffectLayer layer = new EffectLayer();
                // Only the animation and sprite-particle looks need sprite 48; layers with flag 1
                // draw plain rectangles.
                if ((flags & 256) != 0 || (flags & 2) != 0 || (flags & 512) != 0)
                {
                    layer.image = SpriteCache.getSprite(48);
                }

                // The settings are saved only when loop is above 0, so that renderAll can rebuild
                // the layer with setup when its delay runs out.
                if (loop > 0)
                {
                    layer.params = new int[5];
                    layer.params[0] = particleCount;
                    layer.params[1] = delay;
                    layer.params[2] = flags;
                    layer.params[3] = speedX;
                    layer.params[4] = speedY;
                }

                layer.repeats = loop;
                layer.setup(particleCount, delay, flags, speedX, speedY, 0, 320, 0, 240);
                if (primary)
                {
                    instances[0] = layer;
                }
                else
                {
                    instances[idx] = layer;
                }

                return true;
            }
        }
    }

    public static void renderAll(Graphics g, boolean filter)
    {
        for (int i = 0; i < 5; ++i)
        {
            if (instances[i] != null)
            {
                EffectLayer l = instances[i];
                // The old delay is tested before the decrement, so a layer set up with delay 2
                // draws on three calls (2, 1, 0) and is rebuilt or ended on the fourth.
                if (l.delay-- < 0)
                {
                    // loop N gives N+1 drawn runs. With loop 1, repeats goes 1→0 (rebuild, run 2),
                    // then 0→-1 (rebuilt but removed below). With loop 0, params is null and
                    // repeats goes straight to -1.
                    if (l.repeats-- >= 0 && l.params != null)
                    {
                        l.setup(l.params[0], l.params[1], l.params[2], l.params[3], l.params[4], 0, 320, 0, 240);
                    }
                }
                else if (l.hasFlag(256) && l.animation != null)
                {
                    l.animation.update();
                    l.animation.draw(g, 160, 120, 0);
                    // An animation layer is cleared when it ends with no repeats left; the slot is
                    // freed later, after its delay also runs out.
                    if (l.animation.isFinished() && l.repeats <= 0)
                    {
                        l.reset();
                    }
                }
                else if (l.particles != null && l.repeats >= 0)
                {
                    for (int pIdx = 0; pIdx < l.particles.length; ++pIdx)
                    {
                        // The first argument is true when flag 2 or flag 512 is set, because 514
                        // combines both bits.
                        l.particles[pIdx].update(l.hasFlag(514), l.hasFlag(4));
                        // Flag 4 keeps drawing expired particles; when filter is set, only layers
                        // with flag 128 draw.
                        if ((!l.particles[pIdx].isExpired() || l.hasFlag(4)) && (!filter || l.hasFlag(128)))
                        {
                            int drawX = l.particles[pIdx].screenX(l.hasFlag(64));
                            int drawY = l.particles[pIdx].screenY(l.hasFlag(64));
                            g.setClip(0, 0, 320, 240);
                            if (l.hasFlag(1))
                            {
                                g.setColor(l.particles[pIdx].color);
                                g.fillRect(drawX, drawY, l.particles[pIdx].size, l.particles[pIdx].size);
                            }
                            else if ((l.hasFlag(2) || l.hasFlag(512)) && l.image != null)
                            {
                                // Frames are laid out four per size, so size 2 with color 1 draws
                                // frame 9.
                                l.image.drawFrame((l.particles[pIdx].size << 2) + l.particles[pIdx].color, drawX, drawY, 0);
                            }
                        }
                    }
                }

                // Frees the slot in the same call that pushes repeats below zero, so a layer
                // rebuilt on its final pass is never drawn.
                if (instances[i].repeats < 0)
                {
                    instances[i].reset();
                    instances[i] = null;
                }
            }
        }
    }
}
