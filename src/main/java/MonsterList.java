/**
 * The roster shown on screen 81 after reply 2904 (PacketHandler.readMapData): parallel arrays,
 * one index per listed entry, replaced together on every reply.
 */
public final class MonsterList {
    public static int[] ids = new int[0];
    public static int[] hpValues = new int[0];
    public static int[] mpValues = new int[0];
    public static int[] expValues = new int[0];
    public static String[] names = new String[0];
    public static short[] icons = new short[0];
    public static byte[] types = new byte[0];
    public static byte[] flagsA = new byte[0];
    public static byte[] flagsB = new byte[0];
    public static String[] statuses = new String[0];
    public static long[] times = new long[0];
}
