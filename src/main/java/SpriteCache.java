/*
 * Keeps static caches: a 300-slot image cache keyed by sprite, frame, size and part, a table of
 * loaded sprites indexed by id, and a list of sprite ids queued for loading. getImage marks each
 * slot it hits, and updateUsage(true) counts those marks to set the full flag that stops putImage
 * from adding entries. runCommand walks the queued ids by index, opening archive "/5" at index 0
 * and closing it after the last one, so callers should step through the indices in order.
 * removeSprite drops a sprite together with every cached image derived from it.
 */
import javax.microedition.lcdui.Image;

public class SpriteCache {

    private static final int CACHE_SIZE = 300;
    
    private static Image[] images = new Image[CACHE_SIZE];
    private static long[] keys = new long[CACHE_SIZE];
    private static boolean[] marked = new boolean[CACHE_SIZE];
    static int usedCount;
    private static Sprite[] sprites = new Sprite[CACHE_SIZE];
    private static byte[] states = new byte[CACHE_SIZE];
    private static int nextSlot;
    private static boolean full = false;
    private static short[] commands = new short[CACHE_SIZE];
    private static short commandCount = 0;

    
    /**
     * Resets only image keys and slots; sprites and the command list are left as they are.
     */
    SpriteCache() {
        clear();
    }

    
    /**
     * With addMode true, this counts the marked slots and treats the cache as full once 299 or
     * more are marked. With addMode false, it clears every mark so a fresh round of getImage hits
     * can be counted.
     */
    public static void updateUsage(boolean addMode) {
        if (addMode) {
            int count = 0;
            for (int i = 0; i < CACHE_SIZE; i++) {
                if (marked[i]) {
                    count++;
                }
            }
            usedCount = count;
            if (count < CACHE_SIZE - 1) {
                full = false;
            } else {
                full = true;
            }
        } else {
            for (int i = 0; i < CACHE_SIZE; i++) {
                marked[i] = false;
            }
        }
    }

    
    static void clear() {
        for (int i = 0; i < CACHE_SIZE; i++) {
            // A key of -1 marks an empty slot; makeKey never yields it.
            keys[i] = -1;
            images[i] = null;
        }
        nextSlot = 0;
    }

    
    /**
     * For example, sprite id 5, frame 2, size 1 and part 0 give the key 0x0000000500020100. The
     * top 16 bits are always zero, so a key is never negative.
     */
    private static long makeKey(Sprite sprite, int frame, int size, int part) {
        // The sprite id is masked to 16 bits and shifted into the high word; frame (16 bits),
        // size and part (8 bits each) fill the low word.
        return ((long) (sprite.id) & 0xffffL) << 32 | ((long) (frame & 0xffff) << 16) | ((size & 0xff) << 8) | (part & 0xff);
    }

    
    /**
     * Scans inward from both ends at once, checking i and 299 minus i for i from 0 to 150, which
     * reaches all 300 slots. It returns -1 on a miss, and empty slots never match because real
     * keys are never negative.
     */
    private static int findSlot(long key) {
        for (int i = 0; i <= CACHE_SIZE / 2; i++) {
            if (keys[i] == key) {
                return i;
            }
            if (keys[(CACHE_SIZE - 1) - i] == key) {
                return (CACHE_SIZE - 1) - i;
            }
        }
        return -1;
    }

    
    static Image getImage(Sprite sprite, int frame, int size, int part) {
        long key = makeKey(sprite, frame, size, part);
        int slot = findSlot(key);
        if (slot != -1) {
            marked[slot] = true;
            return images[slot];
        }
        return null;
    }

    
    /**
     * While the cache is full, this call does nothing. A new key goes into nextSlot, overwriting
     * whatever was there, and the pointer wraps from 299 back to 0. An existing key keeps its slot
     * and only has its image replaced.
     */
    static void putImage(Image img, Sprite sprite, int frame, int size, int part) {
        if (full) {
            return;
        }
        long key = makeKey(sprite, frame, size, part);
        int slot = findSlot(key);
        if (slot == -1) {
            keys[nextSlot] = key;
            images[nextSlot] = img;
            nextSlot++;
            if (nextSlot >= CACHE_SIZE)
             {
                nextSlot = 0;
            }
        } else {
            keys[slot] = key;
            images[slot] = img;
        }
    }

    
    public static int getCommandCount() {
        return commandCount;
    }

    
    /**
     * Fills every entry with -1 and resets the count, so all ids can be queued again.
     */
    public static void clearCommands() {
        for (int i = 0; i < commands.length; i++) {
            commands[i] = -1;
        }
        commandCount = 0;
    }

    
    /**
     * Negative ids and duplicates are ignored. An id is stored only while commandCount + 1 is
     * below 300, which caps the list at 299 ids; further adds just log.
     */
    public static void addCommand(int typeId) {
        if (typeId < 0) {
            return;
        }
        if (commandCount + 1 < commands.length) {
            for (int i = 0; i < commandCount; i++) {
                if (commands[i] == typeId) {
                    return;
                }
            }
            commands[commandCount++] = (short) typeId;
        } else {
            StringUtil.log("SPR CMD OutOfBounds");
        }
    }

    
    /**
     * Both ends are inclusive, so start 10 and end 12 queue 10, 11 and 12. If end is below start,
     * nothing is queued.
     */
    public static void addCommandRange(int start, int end) {
        for (int i = 0; i < end - start + 1; i++) {
            addCommand(start + i);
        }
    }

    
    public static void addCommands(int[] typeIds) {
        for (int i = 0; i < typeIds.length; i++) {
            addCommand(typeIds[i]);
        }
    }

    
    /**
     * Drops every loaded sprite with an id from 85 through 274 that is not in the command list.
     */
    public static void removeUnlistedSprites(int from, int to) {
        for (int i = 85; i < 275; i++) {
            boolean found = false;
            for (int j = 0; j < commandCount; j++) {
                if (commands[j] == i) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                removeSprite(i);
            }
        }
    }

    
    /**
     * Out-of-range indices and ids are ignored. The archive stays open between calls, from index 0
     * through the last index.
     */
    public static void runCommand(boolean synch, int commandIndex) {
        if (commandIndex < 0 || commandIndex >= commandCount) {
            return;
        }
        final short id = commands[commandIndex];
        if (id < 0 || id >= sprites.length) {
            return;
        }
        if (commandIndex == 0) {
            Backdrop.openArchive("/5");
        }
        loadSprite(id);
        if (commandIndex == commandCount - 1) {
            Backdrop.closeArchive();
        }
    }

    
    /**
     * Loads the sprite on demand inside its own archive open and close. Returns null for an id
     * outside the table.
     */
    public static Sprite getSprite(int id) {
        if (id < 0 || id >= sprites.length) {
            return null;
        }
        if (sprites[id] == null) {
            Backdrop.openArchive("/5");
            loadSprite(id);
            Backdrop.closeArchive();
        }
        return sprites[id];
    }

    
    /**
     * A key's high word holds the masked sprite id, so this clears every image cached for the
     * sprite. Empty slots shift to -1 and never match.
     */
    public static void removeSprite(int id) {
        if (id < 0 || id >= sprites.length) {
            return;
        }
        if (sprites[id] != null) {
            final Sprite sprite = sprites[id];
            for (int i = 0; i < keys.length; i++) {
                if ((keys[i] >> 32) == ((long) (sprite.id) & 0xffffL)) {
                    keys[i] = -1;
                    images[i] = null;
                }
            }
            sprites[id] = null;
            states[id] = 0;
        }
    }

    
    /**
     * Both callers open the "/5" archive before calling. States value 2 marks a loaded sprite, and
     * removeSprite resets it to 0.
     */
    private static Sprite loadSprite(int id) {
        if (id < 0 || id >= sprites.length) {
            return null;
        }
        if (sprites[id] == null) {
            final Sprite sprite = new Sprite();
            sprite.load(Backdrop.getSpriteResource(id), 0, id);
            sprites[id] = sprite;
            states[id] = 2;
        }
        return sprites[id];
    }
}
