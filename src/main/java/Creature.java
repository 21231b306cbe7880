import javax.microedition.lcdui.Graphics;

/**
 * An NPC or a gate (actorType 2), kept in BaseScreen.creatures. Types 11 and 12 carry a target
 * point and a mount flag; an owner is the player a creature belongs to.
 */
public class Creature extends BaseScreen {
    public byte type;
    public byte subType;
    public int kind;
    public int npcId;
    public int zoneId;
    public short spriteId;
    public boolean mounted;
    public int alpha = 100;
    public Battle owner;
    public int targetX;
    public int targetY;
    /** A gate leads to targetMap and opens from requiredLevel. */
    public int targetMap;
    public int requiredLevel;
    /** A trigger (kind 4): its id in the server's trigger replies and the effect it plays. */
    public int triggerId;
    public int effectId;

    public Creature() {
        actorType = 2;
    }

    /** Name, id and the NPC's template id (quests name NPCs by it). */
    public void setIdentity(String newName, int newId, int newNpcId) {
        name = newName;
        id = newId;
        npcId = newNpcId;
        zoneId = Game.zoneId;
    }

    public boolean isGate() {
        return targetMap != 0;
    }

    /** After the world: the quest state marker over the head. */
    public void paintCreature(Graphics g, int x, int y) {
        if (state != 0 && state != 5) {
            g.setColor(0xffff00);
            g.fillRect(x - 2, y - 60, 4, 8);
        }
    }
}
