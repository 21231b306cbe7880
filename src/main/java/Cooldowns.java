import java.util.Hashtable;

/**
 * The start time of each skill's cooldown by skill id (Game.cooldowns); the skill-use requests
 * (958) record it when they go out.
 */
public final class Cooldowns {
    public Hashtable startTimes = new Hashtable();
    public Hashtable endTimes = new Hashtable();

    public void start(int skillId, long time) {
        startTimes.put(new Integer(skillId), new Long(time));
    }

    /** The server's remaining cooldown of skillId (1503, 1504): it ends remain ms from now. */
    public void update(int skillId, int remain) {
        endTimes.put(new Integer(skillId), new Long(Game.now() + remain));
    }
}
