/**
 * The encoding of the passwords sent in the login requests (Game.charset): UTF-8 bytes.
 */
public final class TextCodec {
    public byte[] encode(String text) {
        return StringUtil.getBytes(text, "UTF-8");
    }
}
