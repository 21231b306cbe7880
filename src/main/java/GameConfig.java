/*
 * Static configuration whose initializer sets gameId from a text resource bundled with the class,
 * reading it in 1 KB chunks, trimming it and parsing it as an integer. Any failure, including a
 * missing resource or non-numeric text, puts a fixed fallback id in gameId instead, and the stream
 * is closed if it was opened.
 */
import java.io.InputStream;

public final class GameConfig {

    public static int gameId = 5;
    public static String websiteUrl = "http://m.game.example";
    public static String loginServerUrl= "socket://login.game.example:28000";
    public static String gameServerUrl = "socket://203.0.113.10:30000";
    public static String version = "1.11.0";
    // Option values: three option sets of 11 bytes (RMS record 3), the set in use, the set names.
    public static byte[][] optionData = new byte[3][11];
    public static byte currentSlot;
    public static String[] tabNames = new String[3];
    public static int configMode;

    static {
        InputStream inputStream = null;
        try {
            System.out.println("Before: " + GameConfig.gameId);
            // getResourceAsStream returns null for a missing resource; the read below then throws
            // and ends in the catch.
            inputStream = new GameConfig().getClass().getResourceAsStream("sangame.net");
            byte[] chunk = new byte[1024];
            int i = 0;
            StringBuffer text = new StringBuffer();
            while ((i = inputStream.read(chunk)) > 0) {
                text.append(new String(chunk, 0, i));
            }
            GameConfig.gameId = Integer.parseInt(text.toString().trim());
        } catch (Exception e) {
            GameConfig.gameId = 410099;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
            }
        }
        System.out.println("Apter: " + GameConfig.gameId);
    }
}
