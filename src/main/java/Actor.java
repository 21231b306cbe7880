/*
 * Keeps one sprite's animation and draw state, built from a stats record that picks the sprite,
 * animation, flags and origin. stepFrame and stepFrameOrRestart count ticks per frame against
 * sprite.frameDuration, and refresh bounds on each call. Bit 64 of flags makes an animation hold
 * on its last frame, and setAnim clears it whenever the animation changes. paint can clip to
 * clipRect narrowed by bounds, then draws with this actor's variant. bounds also drives the
 * on-screen and overlap tests, and type-zero actors are cast to Battle for their animation base.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A drawable sprite instance. Actors with more than one frame, or a positive extraFlag, go to
 * Game.effectList; the rest go to Game.overlayList and get a clip rectangle.
 */
public class Actor implements Tables {
    /**
     * setAnim casts this to Battle when actorType is 0, so only Battle instances can hold 0;
     * isTypeZero, isTypeOne and isTypeTwo test for 0, 1 and 2.
     */
    public int actorType = 3;
    public short sprId;
    public Sprite sprite;
    public int flags;
    public int animId = -1;
    public int frame;
    /**
     * Ticks spent on the current frame; setAnim resets it and each frame advance resets it, and
     * paintSprite draws only while it is non-negative.
     */
    private int frameTick;
    /**
     * Left, top, right, bottom in world coordinates, filled by updateBounds; isOnScreen subtracts
     * the camera from these, and rectsOverlap compares indexes 0 and 2 as x and 1 and 3 as y.
     */
    public int[] bounds = new int[4];
    /**
     * Same layout as bounds; stays null until updateClip runs, or until the constructor allocates
     * it for a single-frame actor with no positive extraFlag.
     */
    public int[] clipRect;
    /**
     * paint applies clipRect only when this is true, and only updateClip sets it.
     */
    public boolean clipSet;
    public int originX;
    public int originY;
    /**
     * Added to every id passed to playAnim before setAnim sees it.
     */
    public int animOffset = 0;
    /**
     * Passed to sprite.setPalette before drawing: always for a type-zero actor, otherwise only
     * when it is at least 1.
     */
    public int pendingAnim = -1;
    public int extraFlag;
    public int variant = 0;

    /**
     * The first call copies rect into clipRect; later calls widen it via Backdrop.mergeRect.
     */
    public final void updateClip(int[] rect) {
        // Allocated lazily, so an actor whose constructor never made a clip array still works
        // here.
        if (clipRect == null) {
            clipRect = new int[4];
        }
        if (!clipSet) {
            clipRect[0] = rect[0];
            clipRect[1] = rect[1];
            clipRect[2] = rect[2];
            clipRect[3] = rect[3];
            clipSet = true;
        } else {
            clipRect = Backdrop.mergeRect(clipRect, rect);
        }
    }

    public Actor() {
    }

	/**
	 * stats layout as read here: [0] sprite id, [2] and [3] origin, [4] animation, [5] flags, [7]
	 * extraFlag, and [8] variant only when ver is 9 or more.
	 */
	public Actor(short[] stats, int ver) {
        actorType = 3;
        originX = stats[2];
        originY = stats[3];
        sprId = stats[0];
        flags = stats[5];
        extraFlag = stats[7];
        // With ver 8, variant is 0 and stats[8] is never read.
        variant = (ver >= 9) ? stats[8] : 0;

        if (sprId != -1) {
            // A sprId of -1 skips the lookup and leaves sprite null, which the next check logs.
            sprite = SpriteCache.getSprite(Game.levelSpriteSlot(sprId));
        }
        if (sprite == null) {
            StringUtil.log(new StringBuffer().append("SPR ID:").append(sprId).append(" NULL!").toString());
        }

        // An out-of-range or missing animation falls back to 0. For example, with 5 animations a
        // stats[4] of 5 fails the check and plays animation 0 with a log line; a null sprite also
        // plays 0.
        if (sprite != null && stats[4] >= 0 && stats[4] < sprite.animCount()) {
            playAnim(stats[4]);
        } else {
            playAnim(0);
            StringUtil.log(new StringBuffer().append("set to actorType:").append(sprId).append(" anim:").append(stats[4]).append(" is invlaid! please check!").toString());
        }

        // With a null sprite, updateBounds throws, the catch logs it, and the actor joins neither
        // list.
        try {
            updateBounds();
            if (sprite.frameCount(animId) > 1 || extraFlag > 0) {
                Game.effectList.addElement(this);
            } else {
                clipRect = new int[4];
                Game.overlayList.addElement(this);
            }
        } catch (Exception ex) {
            StringUtil.log(new StringBuffer().append("CreateActorError SPR = ").append(sprId).append(" Ani=").append(animId).append(" Frame=").append(frame).toString());
        }
    }

	final void updateBounds() {
        sprite.computeBounds(bounds, animId, frame, originX, originY, flags);
    }

	void paint(Graphics graphics, int x, int y) {
        // The clip is cut to the current bounds and stored back, then shifted by the camera; width
        // and height are right minus left and bottom minus top.
        if (clipSet) {
            clipRect = Backdrop.intersectRect(clipRect, bounds);
            graphics.setClip(clipRect[0] - Game.cameraX, clipRect[1] - Game.cameraY, clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        }
        paintSprite(graphics, x, y);
        // Resets the clip to the full 320 by 240 screen so later draws are not cut by this actor's
        // clip.
        graphics.setClip(0, 0, 320, 240);
    }

	final void paintSprite(Graphics graphics, int x, int y) {
        try {
            // Any exception while drawing is logged here and not passed to the caller.
            if (sprite != null && frameTick >= 0) {
                if (isTypeZero()) {
                    sprite.setPalette(pendingAnim);
                } else if (pendingAnim >= 1) {
                    sprite.setPalette(pendingAnim);
                }
                // draw with this actor's variant, then restore the sprite's previous one
                int savedVariant = sprite.getVariant();
                sprite.setVariant(variant);
                sprite.draw(graphics, animId, frame, x, y, flags, 0, 0);
                sprite.setVariant(savedVariant);
            }
        } catch (Exception ex) {
            StringUtil.log(new StringBuffer().append("PaintActorError TYPE = ").append(actorType).append("  SPR ID = ").append(sprId).toString());
        }
    }

	final void playAnim(int id) {
        // Offsets stack: with animOffset 2, id 3 and a Battle animBase of 10, setAnim ends on
        // animation 15.
        setAnim(id + animOffset);
    }

	final void setAnim(int id) {
        if (isTypeZero()) {
            id += ((Battle) this).animBase();
        }
        // Only the upper end is checked; an id at or past animCount becomes 0.
        if (sprite != null && id >= sprite.animCount()) {
            StringUtil.log(new StringBuffer().append("AniOutOfBounds ").append(id).append("SprId = ").append(sprId).toString());
            id = 0;
        }
        // Asking for the animation already playing does not restart it. A change resets frame and
        // tick and clears bit 64, since -65 is every bit except 64.
        if (id != animId) {
            animId = id;
            frame = 0;
            frameTick = 0;
            flags &= -65;
        }
    }

	public final boolean isAnimDone() {
        // With 3 frames of duration 4, this turns true at frame 2 once frameTick reaches 3.
        return frame >= sprite.frameCount(animId) - 1 && sprite.frameDuration(animId, frame) - 1 <= frameTick;
    }

	final void stepFrame() {
        // Any exception, such as from a null sprite, is swallowed and the step is skipped.
        try {
            // Bounds are computed for the frame current before this step; a duration of 0 holds
            // the frame for good.
            int duration = sprite.frameDuration(animId, frame);
            updateBounds();
            if (duration != 0) {
                frameTick++;
                // With duration 3, the third call moves to the next frame and resets the tick to
                // 0.
                if (duration <= frameTick) {
                    frameTick = 0;
                    frame++;
                    if (frame >= sprite.frameCount(animId)) {
                        // Past the last frame, bit 64 clear loops to frame 0 and bit 64 set steps
                        // back to hold the last frame.
                        if ((flags & 64) == 0) {
                            frame = 0;
                        } else {
                            frame--;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

	/**
	 * Like stepFrame, but when bit 64 is clear, loop chooses between looping to frame 0 and
	 * stopping on the last frame.
	 */
	final void stepFrameOrRestart(boolean loop) {
        // Unlike stepFrame, a null sprite is checked here and other exceptions reach the caller.
        if (sprite == null) {
            return;
        }
        int duration = sprite.frameDuration(animId, frame);
        updateBounds();
        if (duration != 0) {
            frameTick++;
            if (duration <= frameTick) {
                frameTick = 0;
                frame++;
                if (frame >= sprite.frameCount(animId)) {
                    if ((flags & 64) != 0) {
                        frame--;
                    } else if (loop) {
                        frame = 0;
                    } else {
                        frame = sprite.frameCount(animId) - 1;
                    }
                }
            }
        }
    }

	public final boolean isOnScreen() {
        int x0 = bounds[0] - Game.cameraX;
        int x1 = bounds[2] - Game.cameraX;
        int y0 = bounds[1] - Game.cameraY;
        int y1 = bounds[3] - Game.cameraY;
        // Visible only when the bounds strictly overlap the 320 by 240 screen; a right edge
        // exactly at 0 counts as off-screen.
        return x1 > 0 && x0 < 320 && y1 > 0 && y0 < 240;
    }

	public final boolean overlaps(int[] other) {
        return rectsOverlap(other, bounds);
    }

    public static boolean rectsOverlap(int[] a, int[] b) {
        // Comparisons are inclusive, so rectangles that only share an edge count as overlapping.
        return a[1] <= b[3] && a[3] >= b[1] && a[2] >= b[0] && a[0] <= b[2];
    }

	/**
	 * Actors with a sprite take part in the per-frame update.
	 */
	public boolean isActive() {
        return sprite != null;
    }

	void update() {
        stepFrame();
    }

	/**
	 * Remembers the action of the attack just sent.
	 */
	static void recordSkill(int actionId) {
        Battle.lastSkillId = actionId;
    }

	public final boolean isTypeTwo() {
        return actorType == 2;
    }

	public final boolean isTypeOne() {
        return actorType == 1;
    }

	public final boolean isTypeZero() {
        return actorType == 0;
    }
}
