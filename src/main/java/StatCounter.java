/**
 * The player counter of base property 18 (reply 624), kept as Game.statsCounter.
 */
public final class StatCounter {
    public int value;

    public void setCounter(int newValue) {
        value = newValue;
        Game.drawState = 3;
    }
}
