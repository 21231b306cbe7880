import java.util.Vector;

/**
 * String, byte-array and sort helpers, and the debug log. Numbers in byte arrays are
 * little-endian, as the protocol writes them.
 */
public class StringUtil
{
    public static void log(final String message) {
        System.out.println(message);
    }

    public static short readShort(final byte[] data, final int offset) {
        return (short)((data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8);
    }

    public static int readInt(final byte[] data, final int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }

    /**
     * UTF-8 (or the named encoding) bytes of text; null when the encoding is not supported.
     */
    public static byte[] getBytes(final String text, final String encoding) {
        try {
            return text.getBytes(encoding);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static String decode(final byte[] data, final String encoding) {
        try {
            return new String(data, encoding);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Every part between separators; "a,,b" split at "," gives "a", "" and "b".
     */
    public static String[] split(final String text, final String separator) {
        final Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Always count slots; the last slot keeps the rest of the text, separators included. Fewer
     * parts fill the last slots and leave the first ones null, as LoginScreen reads the host list
     * (the entries after the last empty slot).
     */
    public static String[] split(final String text, final String separator, final int count) {
        final String[] result = new String[count];
        int start = 0;
        int filled = 0;
        for (int i = 0; i < count && text != null; ++i) {
            final int index = text.indexOf(separator, start);
            filled = i + 1;
            if (index == -1 || i == count - 1) {
                result[i] = text.substring(start);
                break;
            }
            result[i] = text.substring(start, index);
            start = index + separator.length();
        }
        System.arraycopy(result, 0, result, count - filled, filled);
        for (int i = 0; i < count - filled; ++i) {
            result[i] = null;
        }
        return result;
    }

    /**
     * The fields joined with '^', the separator the split entries use.
     */
    public static String join(final String[] fields) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fields.length; ++i) {
            if (i > 0) {
                sb.append('^');
            }
            sb.append(fields[i]);
        }
        return sb.toString();
    }

    public static String replace(final String text, final String target, final String replacement) {
        final StringBuffer sb = new StringBuffer();
        int start = 0;
        int index;
        while ((index = text.indexOf(target, start)) != -1) {
            sb.append(text.substring(start, index)).append(replacement);
            start = index + target.length();
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    public static String removeAll(final String text, final String target) {
        return replace(text, target, "");
    }

    /**
     * Cuts text at the first marker; fixed-length strings are padded with it.
     */
    public static String trimSuffix(final String text, final String marker) {
        final int index = text.indexOf(marker);
        if (index == -1) {
            return text;
        }
        return text.substring(0, index);
    }

    /**
     * Each "%s" or "%d" in pattern takes the next argument, in order.
     */
    public static String format(final String pattern, final String a) {
        return fill(pattern, new String[] { a });
    }

    public static String format(final String pattern, final long a) {
        return fill(pattern, new String[] { String.valueOf(a) });
    }

    public static String format(final String pattern, final String a, final String b) {
        return fill(pattern, new String[] { a, b });
    }

    public static String format(final String pattern, final long a, final long b) {
        return fill(pattern, new String[] { String.valueOf(a), String.valueOf(b) });
    }

    public static String format(final String pattern, final String a, final long b) {
        return fill(pattern, new String[] { a, String.valueOf(b) });
    }

    public static String format(final String pattern, final String a, final long b, final String c) {
        return fill(pattern, new String[] { a, String.valueOf(b), c });
    }

    private static String fill(final String pattern, final String[] args) {
        final StringBuffer sb = new StringBuffer();
        int next = 0;
        for (int i = 0; i < pattern.length(); ++i) {
            final char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length() && next < args.length && (pattern.charAt(i + 1) == 's' || pattern.charAt(i + 1) == 'd')) {
                sb.append(args[next++]);
                ++i;
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String formatTime(final long millis) {
        return formatTime(millis, true);
    }

    /**
     * "hh:mm:ss", or "mm:ss" with all the minutes when withHours is false; each part has two
     * digits at least.
     */
    public static String formatTime(final long millis, final boolean withHours) {
        final long seconds = millis / 1000L;
        String text;
        if (withHours) {
            text = twoDigits(seconds / 3600L) + ":" + twoDigits(seconds / 60L % 60L);
        }
        else {
            text = twoDigits(seconds / 60L);
        }
        return text + ":" + twoDigits(seconds % 60L);
    }

    private static String twoDigits(final long value) {
        if (value < 10L) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Lines of text no wider than width (MenuRenderer.wrapText), breaking at '\n' too; a line
     * broken inside the text gets the suffix.
     */
    public static String[] wrap(final String text, final int width, final String suffix) {
        final int[] lines = MenuRenderer.wrapText(text, width);
        final String[] result = new String[lines[0]];
        int start = 0;
        for (int i = 0; i < result.length; ++i) {
            final int end = start + lines[(i << 1) + 1];
            String line = text.substring(start, end);
            if (line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            else if (i < result.length - 1) {
                line = line + suffix;
            }
            result[i] = line;
            start = end;
        }
        return result;
    }

    /**
     * Stable sort of elements lo..hi by the key of mode: for String entries the number in field
     * mode of the '^'-joined fields; otherwise 2 actors by y (paint order), 3 actors by distance
     * to the player, 6 quest entries by sortKey, highest first, 7 skills by shortcut slot.
     */
    public static void sort(final Vector items, final int lo, final int hi, final int mode) {
        for (int i = lo + 1; i <= hi; ++i) {
            final Object item = items.elementAt(i);
            final int key = sortKey(item, mode);
            int j = i - 1;
            while (j >= lo && sortKey(items.elementAt(j), mode) > key) {
                items.setElementAt(items.elementAt(j), j + 1);
                --j;
            }
            items.setElementAt(item, j + 1);
        }
    }

    private static int sortKey(final Object item, final int mode) {
        if (item instanceof String) {
            return Integer.parseInt(split((String)item, "^", mode + 1)[mode]);
        }
        switch (mode) {
            case 2: {
                return ((Actor)item).originY;
            }
            case 3: {
                final Actor player = Game.player;
                final int dx = ((Actor)item).originX - player.originX;
                final int dy = ((Actor)item).originY - player.originY;
                return dx * dx + dy * dy;
            }
            case 6: {
                return -((Character)item).sortKey;
            }
            case 7: {
                return ((Skill)item).flags & 0x7F;
            }
        }
        return 0;
    }
}
