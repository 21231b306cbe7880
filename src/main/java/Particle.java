/**
 * One particle of an EffectLayer: it moves by its velocity while its life lasts and wraps around
 * the view rectangle EffectLayer.viewMin..viewMax, so a weather effect keeps filling the screen.
 */
final class Particle
{
    // indexes of the horizontal and the vertical axis in position and velocity
    static int[] axes = new int[2];
    byte life;
    short[] position = new short[2];
    short[] velocity = new short[2];
    int color;
    byte size;

    /**
     * One frame. A sprite particle (spriteMode) also steps color through the four frames of its
     * size. An expired particle stays where it is; persist only keeps it drawn.
     */
    void update(boolean spriteMode, boolean persist) {
        if (life <= 0) {
            return;
        }
        life--;
        for (int i = 0; i < 2; i++) {
            int axis = axes[i];
            int value = position[axis] + velocity[axis];
            int span = EffectLayer.viewMax[axis] - EffectLayer.viewMin[axis];
            if (span > 0) {
                if (value < EffectLayer.viewMin[axis]) {
                    value += span;
                } else if (value >= EffectLayer.viewMax[axis]) {
                    value -= span;
                }
            }
            position[axis] = (short) value;
        }
        if (spriteMode) {
            color = (color + 1) & 3;
        }
    }

    boolean isExpired() {
        return life <= 0;
    }

    /** World positions are moved by the camera unless screenSpace. */
    int screenX(boolean screenSpace) {
        return screenSpace ? position[axes[0]] : position[axes[0]] - Game.cameraX;
    }

    int screenY(boolean screenSpace) {
        return screenSpace ? position[axes[1]] : position[axes[1]] - Game.cameraY;
    }
}
