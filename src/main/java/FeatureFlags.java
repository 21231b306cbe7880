/*
 * Always reports the feature as unsupported to every caller.
 */
import java.util.Hashtable;

public final class FeatureFlags {

    static {
        new Hashtable();
    }

    public static boolean isSupported() {
        return false;
    }
}
