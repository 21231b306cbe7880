/*
 * Runs up to five particle or sprite-animation effects held in a static slot table, with slot 0
 * kept for one global effect and slots 1 to 4 for the rest. spawnEffect builds an instance, loads
 * its sprite when the flags need one, and calls init to place particles or create the animation.
 * renderEffects is then called each frame to advance, draw, restart and finally clear every live
 * slot. Bits in flags choose the start edge, horizontal spread, screen-relative coordinates and
 * drawing style. The origin and extent arrays are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
   /**
    * Six colours from which flag 1 particles pick at random.
    */
   private static int[] palette;
   private Particle[] particles;
   private int delay;
   private int flags;
   private int lifetime;
   /**
    * Holds count, delay, flags, spreadX and spreadY so renderEffects can rebuild the same effect
    * each cycle; it is only set when lifetime is above zero.
    */
   private int[] savedArgs;
   private SpriteData image;
   private EffectAnimation animation;
   /**
    * Top-left corner of the 240 by 320 area used by the most recent init call: zero under flag 64,
    * otherwise the camera position. It is shared by every instance, so each init overwrites it.
    */
   public static short[] origin;
   public static short[] extent;
   private static ParticleEffect[] instances;

   private boolean hasFlag(int flag) {
      if((this.flags & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Drops the particles, animation, image and saved arguments and zeroes delay and flags, leaving
    * an instance that renderEffects neither draws nor restarts, so it falls through to the expiry
    * check on later passes.
    */
   private void reset() {
      this.particles = null;
      this.delay = 0;
      this.flags = 0;
      this.animation = null;
      this.image = null;
      this.savedArgs = null;
      ResourceLoader.releaseUnused();
   }

   /**
    * Sets up one cycle from the flags. Under flag 256 it builds an animation from the already
    * loaded image; otherwise it creates count particles whose life is a random value between
    * delay/6 and delay*3/4, e.g. delay 24 gives a life from 4 to 18.
    */
   private void init(int count, int delay, int flags, int spreadX, int spreadY, int clipX, int clipY, int clipW, int clipH) {
      this.flags = flags;
      this.delay = delay;
      if(this.hasFlag(64)) {
         origin[0] = 0;
         origin[1] = 0;
         extent[0] = 240;
         extent[1] = 320;
      } else {
         origin[0] = (short) Game.cameraX;
         origin[1] = (short) Game.cameraY;
         extent[0] = (short) (Game.cameraX + 240);
         extent[1] = (short) (Game.cameraY + 320);
      }

      if(this.hasFlag(256)) {
         this.animation = new EffectAnimation(this.image, count);
         this.animation.looping = false;
      } else {
         this.particles = new Particle[count];
         Particle.order[0] = 0;
         Particle.order[1] = 1;
         // flag 8: particles start at the bottom edge and rise
         int startY = this.hasFlag(8) ? 320 : 0;
         // Under flag 64 positions are screen-relative, so the camera offset is left out.
         int baseX = this.hasFlag(64) ? 0 : Game.cameraX;
         int baseY = this.hasFlag(64) ? 0 : Game.cameraY;

         for(int i = 0; i < count; ++i) {
            this.particles[i] = new Particle();
            this.particles[i].life = (byte) Game.randomRange(delay / 6, delay * 3 / 4);
            // Flag 32 scatters the starting x across the 240-wide area; otherwise every particle
            // starts at its centre, 120 to the right of baseX.
            if(this.hasFlag(32)) {
               this.particles[i].pos[0] = (short) (baseX + Game.randomRange(0, 240));
            } else {
               this.particles[i].pos[0] = (short) (baseX + 120);
            }

            this.particles[i].pos[1] = (short) (baseY + startY);
            this.particles[i].vel[0] = (short) Game.randomRange(-spreadX, spreadX);
            // Rising particles get an upward speed of up to twice spreadY, while falling ones get
            // a downward speed of up to spreadY.
            if(this.hasFlag(8)) {
               this.particles[i].vel[1] = (short) Game.randomRange(spreadY * -2, 0);
            } else {
               this.particles[i].vel[1] = (short) Game.randomRange(0, spreadY);
            }

            int colorIndex;
            // Flag 1 picks a palette colour and a rectangle size; flags 2 and 512 only set the
            // size, which is later used to choose a sprite frame.
            if(this.hasFlag(1)) {
               colorIndex = Game.randomRange(0, 5);
               this.particles[i].color = palette[colorIndex];
               this.particles[i].size = (byte) Game.randomRange(1, 3);
            } else if(this.hasFlag(2)) {
               this.particles[i].size = (byte) Game.randomRange(0, 2);
            } else if(this.hasFlag(512)) {
               this.particles[i].size = 3;
            }
         }

      }
   }

   public static boolean spawnEffect(boolean isGlobal, int count, int delay, int flags, int spreadX, int spreadY, int lifetime) {
      // Only one global effect may run, so a second global request fails while slot 0 is taken.
      if(isGlobal && instances[0] != null) {
         return false;
      } else {
         int freeSlot = -1;

         // slot 0 is reserved for the global effect
         for(int slot = 1; slot < 5; ++slot) {
            if(instances[slot] == null) {
               freeSlot = slot;
               break;
            }
         }

         // A global effect goes to slot 0 even when slots 1 to 4 are full, so only non-global
         // requests fail here.
         if(freeSlot == -1 && !isGlobal) {
            return false;
         } else {
            ParticleEffect effect = new ParticleEffect();
            // The image must be loaded before init, because flag 256 builds the animation from it
            // and flags 2 and 512 draw its frames.
            if((flags & 256) != 0 || (flags & 2) != 0 || (flags & 512) != 0) {
               effect.image = SpriteCache.getSprite(48);
            }

            if(lifetime > 0) {
               effect.savedArgs = new int[5];
               effect.savedArgs[0] = count;
               effect.savedArgs[1] = delay;
               effect.savedArgs[2] = flags;
               effect.savedArgs[3] = spreadX;
               effect.savedArgs[4] = spreadY;
            }

            effect.lifetime = lifetime;
            effect.init(count, delay, flags, spreadX, spreadY, 0, 240, 0, 320);
            if(isGlobal) {
               instances[0] = effect;
            } else {
               instances[freeSlot] = effect;
            }

            return true;
         }
      }
   }

   /**
    * Called once per frame. Each instance draws for delay+1 calls; then, once delay has gone
    * negative, a lifetime step restarts it from savedArgs while the old lifetime is at least 0.
    * For example, lifetime 2 restarts at 2, 1 and 0, and the last step leaves -1, so the slot is
    * cleared in that same call after three drawn cycles.
    */
   public static void renderEffects(Graphics g, boolean clipToViewport) {
      for(int i = 0; i < 5; ++i) {
         if(instances[i] != null) {
            // The post-decrement means the drawing branches run while the value before
            // decrementing is still 0 or more.
            if(instances[i].delay-- < 0) {
               if(instances[i].lifetime-- >= 0 && instances[i].savedArgs != null) {
                  instances[i].init(instances[i].savedArgs[0], instances[i].savedArgs[1], instances[i].savedArgs[2], instances[i].savedArgs[3], instances[i].savedArgs[4], 0, 240, 0, 320);
               }
            } else if(instances[i].hasFlag(256) && instances[i].animation != null) {
               instances[i].animation.update();
               instances[i].animation.draw(g, 120, 160, 0);
               // Once a non-looping animation ends and no lifetime remains, reset stops further
               // drawing so the slot can expire.
               if(instances[i].animation.isFinished() && instances[i].lifetime <= 0) {
                  instances[i].reset();
               }
            } else if(instances[i].particles != null && instances[i].lifetime >= 0) {
               for(int p = 0; p < instances[i].particles.length; ++p) {
                  // 514 is bits 2 and 512 together, so hasFlag(514) is true when either sprite
                  // style is set.
                  instances[i].particles[p].update(instances[i].hasFlag(514), instances[i].hasFlag(4));
                  if((!instances[i].particles[p].isActive() || instances[i].hasFlag(4)) && (!clipToViewport || instances[i].hasFlag(128))) {
                     int x = instances[i].particles[p].getX(instances[i].hasFlag(64));
                     int y = instances[i].particles[p].getY(instances[i].hasFlag(64));
                     // The clip is reset before each particle so a clip left by earlier drawing
                     // does not cut it off.
                     g.setClip(0, 0, 240, 320);
                     if(instances[i].hasFlag(1)) {
                        g.setColor(instances[i].particles[p].color);
                        g.fillRect(x, y, instances[i].particles[p].size, instances[i].particles[p].size);
                     } else if((instances[i].hasFlag(2) || instances[i].hasFlag(512)) && instances[i].image != null) {
                        // The frame index is size times four plus colour, e.g. size 2 with colour
                        // 1 draws frame 9.
                        instances[i].image.drawFrame((instances[i].particles[p].size << 2) + instances[i].particles[p].color, x, y, 0);
                     }
                  }
               }
            }

            // This check runs after drawing, so a slot whose lifetime went negative in this call
            // is reset and emptied before the next frame.
            if(instances[i].lifetime < 0) {
               instances[i].reset();
               instances[i] = null;
            }
         }
      }

   }

   static {
      palette = new int[]{16711680, 65280, 255, 16776960, 16711935, 65535};
      origin = new short[2];
      extent = new short[2];
      instances = new ParticleEffect[5];
   }
}
