/**
 * One goal of a quest: kill (type 0) or collect (type 1) name, current of required.
 */
public final class QuestGoal {
    public boolean visible = true;
    public int type;
    public String name = "";
    public int current;
    public int required;
}
