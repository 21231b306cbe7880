/**
 * Labels the register request (5000) sends; entry 3 goes out as its second text. Nothing fills
 * them, so an empty entry is sent as a zero length.
 */
public final class TextTable {
    public static String[] labels = new String[4];
}
