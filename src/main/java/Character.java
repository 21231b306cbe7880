import java.util.Vector;

/**
 * A quest, and the lists around quests: the quest log (list: the quests PacketHandler reads,
 * entries and the selected one), the map markers, waypoints and the travel members.
 * Record read by read(DataReader) (615/616):
 * i16 id, i32 npcId, i8 type, i16 level, i16 stage, i32 n + n UTF-8 name, i32 n + n UTF-8 text,
 * u8 steps, then per step: i32 mapId (Item.itemId), i32 zoneId, i16 x, i16 y, i32 n + n UTF-8 name.
 */
public class Character {
    /** The quest log: the quests read from 615/616. */
    public static Vector list = new Vector();
    public static Vector questEntries = new Vector();
    public static Vector saves = new Vector();
    public static Vector members = new Vector();
    public static Vector queue = new Vector();
    /** Map markers and travel points (Item). */
    public static Vector markers = new Vector();
    public static Vector waypoints = new Vector();
    public static Character selected;
    public static Character detail = new Character();

    public int id;
    public int npcId;
    public String name = "";
    public String text = "";
    public String description = "";
    public String goal = "";
    public String npcName = "";
    public String areaName = "";
    public int type;
    public int typeFlags;
    public byte typeIndex;
    public int level;
    public int stage;
    /** The offer's mode (608) and the entry's shown flag. */
    public byte status;
    public int state;
    public int classId;
    public int rank;
    public int sortKey;
    public int count;
    public int mapId;
    public int posX;
    public int posY;
    public int minLevel;
    public int maxLevel;
    public int bonus;
    /** The six reward values, in the order the quest replies carry them. */
    public int attack;
    public int defense;
    public int speed;
    public int magic;
    public int resist;
    public int luck;
    public int cur;
    public int max;
    boolean autoShow;
    /** Steps and travel points (Item), reward lines (String), goals (QuestGoal). */
    public Vector steps = new Vector();
    public Vector notes = new Vector();
    public Vector conditions = new Vector();
    public Vector tasks = new Vector();

    public final void read(DataReader reader) {
        id = reader.readShort();
        npcId = reader.readInt();
        type = reader.readByte();
        level = reader.readShort();
        stage = reader.readShort();
        name = reader.readString();
        text = reader.readString();
        int stepCount = reader.readUnsignedByte();
        steps.removeAllElements();
        for (int i = 0; i < stepCount; i++) {
            Item step = new Item();
            step.itemId = reader.readInt();
            step.zoneId = reader.readInt();
            step.posX = reader.readShort();
            step.posY = reader.readShort();
            step.name = reader.readString();
            steps.addElement(step);
        }
    }

    /** A quest whose steps are not done yet. */
    public final boolean isActive() {
        return stage != -1;
    }

    public final boolean isAlive() {
        return status != 2;
    }

    public final boolean isUsable() {
        return status == 0 || status == 1;
    }

    public final void setAutoShow(boolean value) {
        autoShow = value;
    }

    public final void refresh() {
        Game.drawState = 3;
    }

    /** Fills a log entry: its kind, level and rank. */
    public final void updateEntry(byte kind, int newLevel, int newRank, boolean shown) {
        type = kind;
        level = newLevel;
        rank = newRank;
        status = (byte) (shown ? 1 : 0);
    }

    public static void addMarker(int mapId, String name, int x, int y) {
        Item marker = new Item();
        marker.itemId = mapId;
        marker.name = name;
        marker.posX = x;
        marker.posY = y;
        markers.addElement(marker);
    }

    /** The quest log entry with this id, or null. */
    public static Character find(int id) {
        for (int i = 0; i < list.size(); i++) {
            Character quest = (Character) list.elementAt(i);
            if (quest != null && quest.id == id) {
                return quest;
            }
        }
        return null;
    }

    public static Character findCharacter(int id) {
        return find(id);
    }

    public static void addCharacter(Character quest) {
        if (!list.contains(quest)) {
            list.addElement(quest);
        }
    }

    /** Drops the entry with this id from the list. */
    public static void removeCharacter(int id) {
        Character quest;
        if ((quest = findCharacter(id)) != null) {
            list.removeElement(quest);
        }
    }

    /** Sorts the entries of the quest log by sortKey. */
    public static void sortEntries() {
        int size = questEntries.size();
        for (int i = 1; i < size; i++) {
            for (int j = i; j > 0; j--) {
                Character a = (Character) questEntries.elementAt(j - 1);
                Character b = (Character) questEntries.elementAt(j);
                if (a.sortKey <= b.sortKey) {
                    break;
                }
                questEntries.setElementAt(b, j - 1);
                questEntries.setElementAt(a, j);
            }
        }
    }

    /** Sorts the members by level, highest first. */
    public static void sortMembers() {
        int size = members.size();
        for (int i = 1; i < size; i++) {
            for (int j = i; j > 0; j--) {
                Character a = (Character) members.elementAt(j - 1);
                Character b = (Character) members.elementAt(j);
                if (a.level >= b.level) {
                    break;
                }
                members.setElementAt(b, j - 1);
                members.setElementAt(a, j);
            }
        }
    }

    /** Name of a job type, from StatsTable.typeNames. */
    public static String typeName(int type, boolean full) {
        if (type >= 0 && type < StatsTable.typeNames.length) {
            return StatsTable.typeNames[type];
        }
        return "";
    }

    /** Name of member index owner, else its type name. */
    public static String getName(int owner, boolean full) {
        if (owner >= 0 && owner < members.size()) {
            Character member = (Character) members.elementAt(owner);
            if (member != null) {
                return member.name;
            }
        }
        return typeName(owner, full);
    }
}
