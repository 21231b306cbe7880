/**
 * Who attacked the local player last.
 */
public final class CombatLog {
    public static Battle lastAttacker;
    public static long lastTime;

    public static void recordAttacker(Battle attacker) {
        lastAttacker = attacker;
        lastTime = Game.now();
    }
}
