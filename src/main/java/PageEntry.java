/**
 * One entry of a paged server list (GameScreen): its id and name.
 */
public final class PageEntry {
    public int id;
    public String name = "";
}
