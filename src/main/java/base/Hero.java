/*
 * Runs the player's character: one Hero owns the Role objects read from /role/index.bin, tracks
 * the active one through roleIndex, and keeps a shared inventory of [type, id, quantity] short
 * arrays together with gold, quick slots and combat counters. Each frame, update() reads one key
 * and dispatches on actionState to movement, the melee combo, the role 1 attack, skill casting,
 * flight, dash or a scripted walk, then advances buffs, markers, automatic item use and the hit
 * streak, while paint() draws the same animations relative to the camera. Outgoing damage goes
 * through applyAreaAttack, which asks computeDamage for each monster an effect overlaps, and
 * incoming damage arrives through receiveDamage. save() and load() write and read one record in a
 * fixed field order that also covers shared tables in GameResources and GameCanvas2, so the two
 * must change together. The constructor builds the roles and the effect arrays before it calls
 * load(), which writes into them.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.Equip;
import unnamed.Role;
import unnamed.Slot;
import unnamed.Event;
import unnamed.SkillData;
import unnamed.Group;
import unnamed.Equipment;
import unnamed.GameResources;
import unnamed.Goods;
import unnamed.Task;
import unnamed.GameUtil;

public final class Hero extends Unit
{
    /**
     * One Role per entry in /role/index.bin, in file order. switchRole only ever activates indexes
     * 0 and 1, and resetRoles(1) writes to both of them, so the file must list at least two roles.
     */
    public Role[] roles;
    /**
     * Index into roles of the role the player controls. update() routes attacks by it: 1 goes to
     * handleFrontInput with markers and distance-sorted targeting, and any other value goes to the
     * melee combo in handleComboInput.
     */
    public int roleIndex = 0;
    /**
     * Type 1 entries carry an Equip instance id from GameResources.equipList with quantity 1, and
     * type 2 entries are stacks that addStack caps at 99. canAddItem keeps the list at 160
     * entries, and removeItem drops any entry whose count reaches 0.
     */
    public Vector inventory = new Vector();   // elements are short arrays: [type, id, quantity]
    /**
     * Item ids that update() uses on its own: slot 0 when life falls below half its maximum, slot
     * 1 for inner force. 0 means empty, and useItem puts a slot back to 0 when its last item is
     * used.
     */
    public short[] quickSlots = new short[2];
    /**
     * Type 1 entries of inventory, rebuilt by rebuildEquipmentList. It holds the same short arrays
     * as inventory, so changing one of its elements changes the inventory entry as well.
     */
    public Vector equipment;
    /**
     * Same entries as equipment, plus one new [1, id, 1] array for every item worn by any role;
     * those added arrays are not in inventory.
     */
    public Vector allEquipment;
    /**
     * Starting gold for a new game; load() replaces it with the saved amount.
     */
    public int gold = 500;
    /**
     * Frame counter, put back to 0 once it passes 10000; role 1 refreshes its target whenever it
     * is a multiple of 20.
     */
    private int tick;
    private int dashTapState;      // Double-tap state: 0 = waiting for first press, 1 = waiting for second press
    private int attackCombo;      // Current combo step (0-4)
    private boolean comboFresh;         // Whether the combo animation has just been refreshed
    /**
     * Set when a combo step's animation ends while a non-attack key is pressed, and 0 otherwise;
     * handleComboInput restarts at step 0 if more than 1000 ms pass before the next attack press.
     */
    private long comboTime;  // Combo activation time
    private long lastHitTime;  // Last hit time, used for hit-count tracking
    private int lastKey;          // Last pressed directional key
    private long lastKeyTime; // last direction key press time
    private Animation[] skillEffects;  // skillEffects[0] = buff
    /**
     * Level-up animation started by gainExperience when the active role levels; update() advances
     * it and drops it once it stops.
     */
    private Animation levelUpEffect;
    /**
     * Pool of five effect slots used by role 1. Each Slot keeps the target's map x in row and map
     * y in column, the animation in item and, in index, the last frame on which applyAreaAttack
     * dealt damage; a null slot is free.
     */
    private Slot[] markers;
    /**
     * Chosen by refreshTargets; handleFrontInput turns the hero toward it and spawnMarker places
     * effects at its position. load() and switchRole clear it.
     */
    public Unit target;
    /**
     * Skill currently playing out. A hotkey cast is only accepted while it is null; cancelSkill
     * clears it when the skill animation ends, and support skills (type 7) clear it as soon as a
     * buff is picked. While it is set, computeStat also applies its target modifiers.
     */
    public SkillData skill;
    /**
     * Frame index on which hitShape last dealt damage, or -1 before its first hit; it is fed back
     * into applyAreaAttack so each animation frame hits at most once.
     */
    private int effectIndexMain = -1;
    /**
     * Same as effectIndexMain, for altHitShape, the skill animation drawn at startX and startY.
     */
    private int effectIndexAlt = -1;
    /**
     * Per-slot frame memory for skillEffects, like effectIndexMain; set back to -1 when a buff
     * ends or the role changes.
     */
    private int[] effectIndices;
    /**
     * Scratch list filled and emptied inside each refreshTargets call; it holds nothing between
     * calls.
     */
    private Vector targets = new Vector();
    /**
     * Direction toward the nearest target found by refreshTargets for role 1, used by
     * handleFrontInput to turn the hero; -1 when unset.
     */
    private int focusIndex = -1;
    /**
     * Set by computeDamage when a hit is critical and cleared by applyAreaAttack right after that
     * target has taken the hit.
     */
    public boolean critical;
    /**
     * Factor by which gainExperience multiplies every award before sharing it between the roles.
     */
    public int expMultiplier = 1;
    /**
     * When false, switchRole only posts a message and leaves the active role unchanged.
     */
    public boolean canSwitchRole = true;
    /**
     * Scripted objective read by checkModeExit: 1 waits for the hero to enter a tile rectangle, 2
     * and 9 wait for a number of kills, 3 to 8 end on the next check, and 0 means none.
     */
    public int mode;
    /**
     * True while airborne; it selects flight movement in setAction and in update(), and it is
     * saved.
     */
    public boolean flying;
    /**
     * Blocks take-off through key 20 while set; saved with the hero.
     */
    public boolean noFly;
    private boolean locked = false;
    /**
     * When false, hotkey skills skip their cost and cooldown checks; resetRoles(1) clears it and
     * resetRoles(0) sets it again.
     */
    private boolean skillsEnabled = true;
    /**
     * Hits landed in the current streak, counted once per monster hit by applyAreaAttack; update()
     * folds it into maxHitCount and zeroes it 3000 ms after the last hit.
     */
    public int hitCount;
    /**
     * Best streak so far, saved and loaded; update() caps the streak at 9999 before comparing.
     */
    public int maxHitCount;
    public int killCount;
    public int points;
    /**
     * Chooses the message useItem posts: 0 after a hotkey use, 1 after update() used a quick-slot
     * item on its own.
     */
    private int autoUse;


    /**
     * Builds the animation for the current actionState and facing at the given frame; unlike
     * setState(int), it does not change actionState.
     */
    protected final void setState(int state, boolean force)
    {
        setState(state, force, actionState, facing);
    }

    /**
     * Only records the new action state; the animation is built separately through setState(int,
     * boolean). Entering state 0 or 1, the standing and moving states, also puts the combo back at
     * its first step and marks it fresh, so an attack started from there begins with the first
     * swing.
     */
    protected final void setState(int state)
    {
        switch (state)
        {
            case 0:
            case 1:
            {
                attackCombo = 0;
                comboFresh = true;
                comboTime = 0L;
                break;
            }
        }

        actionState = state;
    }

    /**
     * Starts a one-off animation for state, facing direction. offsetY keeps the start frame, or -1
     * when frame is 0 or less, so the default branch of update() can keep replaying it; nextState
     * goes into phase, which that branch enters once the animation stops.
     */
    protected final void playAction(int state, int direction, int frame, int nextState)
    {
        facing = direction;
        offsetY = frame > 0 ? frame : -1;
        setAction(state, 0, offsetY, true);
        phase = nextState;
    }

    /**
     * Must run after any change to type 1 entries of inventory so that both equipment lists match
     * it; an existing Vector is emptied and reused rather than replaced.
     */
    protected final void rebuildEquipmentList()
    {
        if (equipment == null)
        {
            equipment = new Vector();
        }
        else
        {
            equipment.removeAllElements();
        }

        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = (short[]) inventory.elementAt(i);

            if (item[0] == 1)  // equipment
            {
                equipment.addElement(item);
            }
        }

        rebuildAllEquipment();
    }

    /**
     * Example: with two equipment entries in inventory and three worn items across the roles, the
     * list ends with five entries, the last three being new arrays built from the worn Equip ids.
     */
    private void rebuildAllEquipment()
    {
        if (allEquipment == null)
        {
            allEquipment = new Vector();
        }
        else
        {
            allEquipment.removeAllElements();
        }

        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = (short[]) inventory.elementAt(i);

            if (item[0] == 1)  // equipment
            {
                allEquipment.addElement(item);
            }
        }

        for (int i = 0; i < roles.length; i++)
        {
            // Empty unit slots hold null and are skipped.
            int len2 = roles[i].units.length;

            for (int j = 0; j < len2; j++)
            {
                if (roles[i].units[j] != null)
                {
                    short[] t = new short[3];
                    t[0] = 1;
                    t[1] = roles[i].units[j].id;
                    t[2] = 1;
                    allEquipment.addElement(t);
                }
            }
        }
    }

    /**
     * Writes the whole game state to record "hero" under key. The field order is the record
     * format: load() reads the same fields in the same order and widths, so any field added here
     * needs the matching read there. An exception is printed, and when it happens before
     * saveRecord, this call stores no record.
     */
    protected final void save(int key)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeInt(roleIndex);
            output.writeInt(gold);
            output.writeInt(mapX);
            output.writeInt(mapY);
            output.writeInt(facing);
            output.writeShort(quickSlots[0]);
            output.writeShort(quickSlots[1]);
            output.writeInt(maxHitCount);
            output.writeInt(killCount);
            output.writeInt(points);

            // Each flag takes one byte, 1 for true and 0 for false; load() treats any value other
            // than 1 as false.
            if (flying)
            {
                output.writeByte(1);
            }
            else
            {
                output.writeByte(0);
            }

            if (noFly)
            {
                output.writeByte(1);
            }
            else
            {
                output.writeByte(0);
            }

            // Inventory: a count, then every short of each entry. load() reads exactly three
            // shorts per entry, so entries must stay [type, id, quantity].
            int len1 = inventory.size();
            output.writeInt(len1);

            for (int i = 0; i < len1; i++)
            {
                short[] item = (short[]) inventory.elementAt(i);

                for (int j = 0; j < item.length; j++)
                {
                    output.writeShort(item[j]);
                }
            }

            // Equip instances: id, template id, level as one byte, then one bonus short for each
            // typeOneSlots entry.
            len1 = GameResources.equipList.size();
            output.writeInt(len1);

            for (int i = 0; i < len1; i++)
            {
                Equip equip = (Equip) GameResources.equipList.elementAt(i);
                output.writeShort(equip.id);
                output.writeShort(equip.equipment.id);
                // Level is stored as a single byte, so it must stay within -128 to 127 to read
                // back unchanged.
                output.writeByte(equip.level);

                // The bonus count is GameResources.typeOneSlots.length, both when saving and when
                // loading. Changing the attribute table size makes older records unreadable.
                for (int j = 0; j < GameResources.typeOneSlots.length; j++)
                {
                    output.writeShort(equip.bonuses[j]);
                }
            }

            // Finished tasks (state 2) and then accepted tasks (state 1); each block is a count
            // followed by that many ids, so countTasksWithState must agree with the loop that
            // follows it.
            output.writeInt(GameResources.countTasksWithState((byte) 2));

            for (int i = 0; i < GameResources.tasks.length; i++)
            {
                if (GameResources.tasks[i].state == 2)
                {
                    output.writeShort(GameResources.tasks[i].id);
                }
            }

            output.writeInt(GameResources.countTasksWithState((byte) 1));

            for (int i = 0; i < GameResources.tasks.length; i++)
            {
                if (GameResources.tasks[i].state == 1)
                {
                    output.writeShort(GameResources.tasks[i].id);
                }
            }

            // Effect sprites: a one-byte count and five shorts per entry. load() reads the count
            // with the signed readByte, so the list must stay at 127 entries or fewer to come back
            // intact.
            len1 = GameCanvas2.effectSprites.size();
            output.writeByte(len1);

            for (int i = 0; i < len1; i++)
            {
                int[] condition = (int[]) GameCanvas2.effectSprites.elementAt(i);
                output.writeShort(condition[0]);
                output.writeShort(condition[1]);
                output.writeShort(condition[2]);
                output.writeShort(condition[3]);
                output.writeShort(condition[4]);
            }

            // Killed monster ids for the session; after loading, removeClearedEntities uses them
            // to take those monsters out of the scene.
            len1 = GameResources.sessionObjects.size();
            output.writeInt(len1);

            for (int i = 0; i < len1; i++)
            {
                short monsterId = ((Integer) GameResources.sessionObjects.elementAt(i)).shortValue();
                output.writeShort(monsterId);
            }

            // Each session extra is a "map,spawn" string; it is split and stored as two shorts,
            // and load() rebuilds the same comma-joined string.
            len1 = GameResources.sessionExtras.size();
            output.writeInt(len1);

            for (int i = 0; i < len1; i++)
            {
                String[] s = GameUtil.split((String) GameResources.sessionExtras.elementAt(i), ",");
                int s0 = Integer.parseInt(s[0]);
                int s1 = Integer.parseInt(s[1]);
                output.writeShort(s0);
                output.writeShort(s1);
            }

            // Banner sprite values, one byte each after a one-byte count, so each stored Integer
            // must fit in a byte.
            len1 = GameCanvas2.bannerSprites.size();
            output.writeByte(len1);

            for (int i = 0; i < len1; i++)
            {
                int s0 = ((Integer) GameCanvas2.bannerSprites.elementAt(i)).byteValue();
                output.writeByte(s0);
            }

            // Per role: tier byte, progress, next threshold, four hotkey pairs, two buff slots,
            // every current stat, one id per unit slot (0 for empty) and eight skill ids (0 for
            // none). load() assumes currentStats and units have the same lengths as when the
            // record was written.
            len1 = roles.length;
            output.writeInt(len1);

            for (int i = 0; i < len1; i++)
            {
                output.writeByte(roles[i].currentTier);
                output.writeInt(roles[i].tierProgress);
                output.writeInt(roles[i].nextThreshold);

                for (int j = 0; j < 4; j++)
                {
                    output.writeShort(roles[i].hotkeys[j][0]);
                    output.writeShort(roles[i].hotkeys[j][1]);
                }

                for (int j = 0; j < 2; j++)
                {
                    if (roles[i].buffs[j] != null)
                    {
                        // Seconds left: the duration minus the whole seconds elapsed; for example,
                        // 30 after 12,500 ms gives 18. An expired buff is saved as absent. Load
                        // stores this value into buffDurations and restarts the clock at load time.
                        int s2 = roles[i].buffDurations[j] - (int) (System.currentTimeMillis() - roles[i].buffStartTimes[j]) / 1000;

                        if (s2 > 0)
                        {
                            output.writeByte(1);
                            output.writeShort(roles[i].buffs[j].stateId);
                            output.writeInt(s2);
                        }
                        else
                        {
                            output.writeByte(0);
                        }
                    }
                    else
                    {
                        output.writeByte(0);
                    }
                }

                for (int j = 0; j < roles[i].currentStats.length; j++)
                {
                    output.writeInt(roles[i].currentStats[j]);
                }

                for (int j = 0; j < roles[i].units.length; j++)
                {
                    if (roles[i].units[j] != null)
                    {
                        output.writeShort(roles[i].units[j].id);
                    }
                    else
                    {
                        output.writeShort(0);
                    }
                }

                // Exactly eight skill slots are written, matching the eight that load() reads.
                for (int j = 0; j < 8; j++)
                {
                    if (roles[i].skills[j] != null)
                    {
                        output.writeShort(roles[i].skills[j].id);
                    }
                    else
                    {
                        output.writeShort(0);
                    }
                }
            }

            // The record is stored before the streams close; closing them does not alter the bytes
            // already taken by toByteArray.
            GameUtil.saveRecord(buffer.toByteArray(), "hero", key);
            output.close();
            buffer.close();
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Reads the record written by save(key) field by field, in the same order. A missing record
     * throws at once and leaves an emptied inventory with the default fields; a read failure
     * part-way keeps whatever was read before it. The equip block comes before the role block,
     * which matters because each role's worn units are looked up in GameResources.equipList by id.
     */
    private final void load(int key)
    {
        try
        {
            // Cleared before the record is fetched, so a failed load still starts from an empty
            // inventory.
            inventory.removeAllElements();
            byte[] data = GameUtil.loadRecord("hero", key);

            if (data == null)
            {
                throw new Exception();
            }

            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buffer);
            roleIndex = input.readInt();
            gold = input.readInt();
            mapX = input.readInt();
            mapY = input.readInt();
            facing = input.readInt();
            quickSlots[0] = input.readShort();
            quickSlots[1] = input.readShort();
            maxHitCount = input.readInt();
            killCount = input.readInt();
            points = input.readInt();
            flying = false;

            // Only the byte value 1 sets a flag.
            if (input.readByte() == 1)
            {
                flying = true;
            }

            noFly = false;

            if (input.readByte() == 1)
            {
                noFly = true;
            }

            inventory.removeAllElements();
            int size = input.readInt();

            // Each entry is rebuilt as a new [type, id, quantity] array of three shorts.
            for (int i = 0; i < size; i++)
            {
                short[] t = new short[3];

                for (int j = 0; j < t.length; j++)
                {
                    t[j] = input.readShort();
                }

                inventory.addElement(t);
            }

            size = input.readInt();

            for (int i = 0; i < size; i++)
            {
                short id = input.readShort();
                short templateId = input.readShort();
                // The saved instance id is kept, so the inventory entries and the worn units that
                // store this id find the same Equip again through findEquip.
                Equip equip = new Equip(id, templateId);
                equip.level = input.readByte();

                for (int j = 0; j < GameResources.typeOneSlots.length; j++)
                {
                    equip.bonuses[j] = input.readShort();
                }

                // Loaded equips are appended to GameResources.equipList; existing entries are kept.
                GameResources.equipList.addElement(equip);
            }

            size = input.readInt();

            // Each saved id is expected to resolve through findTask; the task's state is set
            // before task.load() runs.
            for (int i = 0; i < size; i++)
            {
                short s2 = input.readShort();
                Task task = GameResources.findTask(s2);
                task.state = 2;
                task.load();
            }

            size = input.readInt();

            for (int i = 0; i < size; i++)
            {
                short s2 = input.readShort();
                Task task = GameResources.findTask(s2);
                task.state = 1;
                task.load();
            }

            // The count was written as a byte; the list is cleared so that it holds only the saved
            // entries.
            byte len = input.readByte();
            GameCanvas2.effectSprites.removeAllElements();

            for (int i = 0; i < len; i++)
            {
                int[] t = new int[5];
                t[0] = input.readShort();
                t[1] = input.readShort();
                t[2] = input.readShort();
                t[3] = input.readShort();
                t[4] = input.readShort();
                GameCanvas2.effectSprites.addElement(t);
            }

            size = input.readInt();
            // Replaces the session kill list rather than merging into it.
            GameResources.sessionObjects.removeAllElements();

            for (int i = 0; i < size; i++)
            {
                short id = input.readShort();
                GameResources.sessionObjects.addElement(new Integer(id));
            }

            size = input.readInt();
            GameResources.sessionExtras.removeAllElements();

            for (int i = 0; i < size; i++)
            {
                short _id = input.readShort();
                short _npcId = input.readShort();
                // Rebuilds the "map,spawn" string form that save() and removeClearedEntities
                // split.
                GameResources.sessionExtras.addElement(new StringBuffer(String.valueOf(_id)).append(",").append(_npcId).toString());
            }

            len = input.readByte();
            GameCanvas2.bannerSprites.removeAllElements();

            for (int i = 0; i < len; i++)
            {
                byte result = input.readByte();
                GameCanvas2.bannerSprites.addElement(new Integer(result));
            }

            // roles[i] is indexed directly, so the stored role count must not exceed roles.length,
            // which comes from /role/index.bin.
            int roleCount = input.readInt();

            for (int i = 0; i < roleCount; i++)
            {
                roles[i].currentTier = input.readByte();
                roles[i].tierProgress = input.readInt();
                roles[i].nextThreshold = input.readInt();

                for (int j = 0; j < 4; j++)
                {
                    roles[i].hotkeys[j][0] = input.readShort();
                    roles[i].hotkeys[j][1] = input.readShort();
                }

                for (int j = 0; j < 2; j++)
                {
                    // Flag 1 is followed by a state id and the seconds left; flag 0 carries no
                    // further bytes.
                    byte flag = input.readByte();

                    if (flag == 1)
                    {
                        short id = input.readShort();
                        roles[i].buffs[j] = GameResources.getStateData(id);
                        roles[i].buffDurations[j] = input.readInt();
                        // The start time is taken as now, so the remaining seconds read from the
                        // record count from the moment of loading.
                        roles[i].buffStartTimes[j] = System.currentTimeMillis();

                        // update() expires a buff only while its aura runs: the active member's
                        // aura is rebuilt as switchRole does for the incoming member.
                        if (i == roleIndex)
                        {
                            skillEffects[j] = GameResources.applyAction(roles[i].buffs[j].frames, skillEffects[j], -1, true, 15, facing);
                        }
                    }
                }

                // applyLevel runs after the buffs are restored and before the saved attributes are
                // read. The attributes read next overwrite whatever applyLevel set.
                roles[i].applyLevel(false);

                for (int j = 0; j < roles[i].currentStats.length; j++)
                {
                    roles[i].currentStats[j] = input.readInt();
                }

                for (int j = 0; j < roles[i].units.length; j++)
                {
                    // An id above 0 is an equip that the equip block above has put back into
                    // equipList, and its template's load() runs; 0 or less leaves the slot empty.
                    short id = input.readShort();

                    if (id > 0)
                    {
                        roles[i].units[j] = GameResources.findEquip(id);
                        roles[i].units[j].equipment.load();
                    }
                    else
                    {
                        roles[i].units[j] = null;
                    }
                }

                // The maxima add the worn equipment, which applyLevel above could not see yet;
                // the saved life and inner force are kept.
                roles[i].computeStats(false);

                for (int j = 0; j < 8; j++)
                {
                    // Skill ids above 0 are resolved through getSkillData; the rest leave the slot
                    // null.
                    short skillId = input.readShort();

                    if (skillId > 0)
                    {
                        roles[i].skills[j] = GameResources.getSkillData(skillId);
                    }
                    else
                    {
                        roles[i].skills[j] = null;
                    }
                }
            }

            input.close();
            buffer.close();
            // Runs after the session lists are restored, so monsters and NPCs cleared in the saved
            // game leave the current scene; target is dropped because it may point at one of them.
            removeClearedEntities();
            target = null;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Applies the session lists to the scene loaded now: killed monsters come out of
     * GameCanvas2.monsters and recorded NPCs out of GameCanvas2.spriteBuffer. Each list entry
     * removes at most one scene object, stopping at the first match.
     */
    protected static void removeClearedEntities()
    {
        int len1 = GameResources.sessionObjects.size();

        // Each killed monster on the list removes its first match in the scene.
        for (int i = 0; i < len1; i++)
        {
            short s2 = ((Integer) GameResources.sessionObjects.elementAt(i)).shortValue();
            int len2 = GameCanvas2.monsters.size();

            for (int j = 0; j < len2; j++)
            {
                MapEntity npc = (MapEntity) GameCanvas2.monsters.elementAt(j);

                if (npc instanceof Monster && ((Monster) npc).stats.enemyId == s2)
                {
                    npc.removeFromScene();
                    npc.releaseFrames();
                    break;
                }
            }
        }

        // Only entries whose map part equals the current map id apply, and each removes the first
        // Npc whose spawnIndex matches the second part. Example: with map 3 loaded, "3,7" removes
        // spawn 7 and "4,7" is skipped.
        len1 = GameResources.sessionExtras.size();

        for (int i = 0; i < len1; i++)
        {
            String[] s = GameUtil.split((String) GameResources.sessionExtras.elementAt(i), ",");
            int s0 = Integer.parseInt(s[0]);

            if (s0 == GameCanvas2.gameMap.mapId)
            {
                int s1 = Integer.parseInt(s[1]);
                int len2 = GameCanvas2.spriteBuffer.size();

                for (int j = 0; j < len2; j++)
                {
                    MapEntity npc = (MapEntity) GameCanvas2.spriteBuffer.elementAt(j);

                    if (npc instanceof Npc && ((Npc) npc).spawnIndex == s1)
                    {
                        npc.removeFromScene();
                        npc.releaseFrames();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Does nothing for the hero.
     */
    protected final void removeFromScene()
    {
    }

    /**
     * Releases every role and drops the roles array and the queued effect events. Afterwards roles
     * is null, so update, paint and save must not run on this hero again.
     */
    protected final void releaseFrames()
    {
        int len = roles.length;

        for (int i = 0; i < len; i++)
        {
            roles[i].release();
            roles[i] = null;
        }

        roles = null;

        if (effects != null)
        {
            effects.removeAllElements();
            effects = null;
        }
    }

    // ----------------------------------------------------------------
    // Item management
    // ----------------------------------------------------------------
    protected final boolean canAddItem(int type, int itemId, int count)
    {
        // Checks for room without changing anything; the inventory holds at most 160 entries.
        // Equipment needs one entry per piece, so adding 3 pieces to 158 entries fails. Types
        // other than 1 and 2 return true without any check.
        switch (type)
        {
            case 1: // equipment
            {
                if (inventory.size() + count > 160) // if has no space
                {
                    return false;
                }

                break;
            }
            case 2: // stackable
            {
                // total starts with the amount to add and gains every matching stack; found counts
                // those stacks, because they are merged into the new total.
                int total = count;
                int found = 0;

                for (int i = 0; i < inventory.size(); i++)
                {
                    short[] item = ((short[])inventory.elementAt(i));

                    if (item[0] == type && item[1] == itemId)
                    {
                        total += item[2];
                        found++;
                    }
                }

                int inc = 0;

                // Entries needed for the combined total at 99 per entry (as addStack stacks),
                // rounded up. Example: 95 already held plus 12 added is 107, which needs 2 entries.
                // The found entries are freed first, so the net growth is 2 - found.
                if (total % 99 > 0)
                {
                    inc = total / 99 + 1;
                }
                else
                {
                    inc = total / 99;
                }

                if (inventory.size() + inc - found > 160) // if has no space
                {
                    return false;
                }

                break;
            }
        }

        return true;
    }

    /**
     * Adds only after canAddItem approves. Types 0 and 1 both create count new Equip instances at
     * refine level 1 through addItems, although canAddItem applies no capacity limit to type 0;
     * type 2 merges into stacks. Any other type adds nothing but still returns true.
     */
    protected final boolean tryAddItem(int type, int itemId, int count)
    {
        if (!canAddItem(type, itemId, count)) // if has no space
        {
            return false;
        }

        switch (type)
        {
            case 0:
            case 1:
            {
                addItems(itemId, (byte) 1, count);
                break;
            }
            case 2:
            {
                addStack(itemId, count);
                break;
            }
        }

        return true;
    }

    /**
     * Adds an existing Equip instance by id as one [1, itemId, 1] entry after checking room for
     * one piece. Unlike addItems it creates no Equip, so itemId must already be in
     * GameResources.equipList for equipItem's findEquip to resolve it later.
     */
    protected final boolean tryAddEquipment(int type, int itemId, int count)
    {
        if (!canAddItem(1, itemId, 1)) // if has no space
        {
            return false;
        }

        short[] t = new short[3];
        t[0] = 1;
        t[1] = (short) itemId;
        t[2] = 1;
        inventory.addElement(t);
        rebuildEquipmentList();
        return true;
    }

    /**
     * Creates quantity new Equip instances from template itemId. The level is the template's
     * baseGrade or refineLevel, whichever is higher: baseGrade 3 with refineLevel 1 gives 3. The
     * inventory stores the new instance id, not the template id, and the equipment lists are
     * rebuilt once at the end.
     */
    protected final void addItems(int itemId, byte refineLevel, int quantity)
    {
        for (int n = 0; n < quantity; n++)
        {
            Equip equip = new Equip((short) itemId);

            if (equip.equipment.baseGrade > refineLevel)
            {
                equip.level = equip.equipment.baseGrade;
            }
            else
            {
                equip.level = refineLevel;
            }

            short[] q = new short[] {1, equip.id, 1};
            inventory.addElement(q);
            GameResources.equipList.addElement(equip);
        }

        rebuildEquipmentList();
    }

    /**
     * Adds to the first stack below 99 and spills any excess into more stacks by recursion.
     * Example: a stack of 95 plus 12 becomes 107; the recursive call for 8 skips that entry
     * because 107 is not below 99, and the entry is then cut to 99.
     */
    protected final void addStack(int itemId, int quantity)
    {
        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = ((short[]) inventory.elementAt(i));

            if (item[0] == 2 && item[1] == itemId && item[2] < 99)
            {
                item[2] += quantity;

                if (item[2] > 99)
                {
                    addStack(itemId, item[2] - 99);
                    item[2] = 99;
                }

                inventory.setElementAt(item, i);
                quantity = 0;
                break;
            }
        }

        if (quantity > 0)
        {
            // With no partial stack to fill, a large amount is split from the top: 250 recurses to
            // 151 and then to 52, so entries of 52, 99 and 99 are appended in that order.
            if (quantity > 99)
            {
                addStack(itemId, quantity - 99);
                quantity = 99;
            }

            short[] t = new short[3];
            t[0] = 2;
            t[1] = (short) itemId;
            t[2] = (short) quantity;
            inventory.addElement(t);
        }
    }

    /**
     * Takes quantity from the matching entries in inventory order, zeroing each entry it empties
     * and stopping at the first entry that covers the rest. Example: stacks of 99 and 20 with 110
     * to remove: the first goes to 0 leaving 11, the second drops to 9, and compaction then
     * deletes the first. Asking for more than is held empties every matching entry without error.
     */
    protected final void removeItem(int type, int itemId, int quantity)
    {
        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = ((short[])inventory.elementAt(i));

            if (item[0] == type && item[1] == itemId)
            {
                if (quantity <= item[2])  // if the stack covers the remaining quantity
                {
                    if (quantity < item[2])
                    {
                        item[2] -= quantity;
                        inventory.setElementAt(item, i);
                        break;
                    }
                    else
                    {
                        item[2] = 0;
                        inventory.setElementAt(item, i);
                        break;
                    }
                }
                else
                {
                    quantity -= item[2];
                    item[2] = 0;
                    inventory.setElementAt(item, i);
                }
            }
        }

        // removes empty items
        int i = 0;

        // Compaction drops every entry with a count of 0 or less, whatever its type.
        while (i < inventory.size())
        {
            short[] item = ((short[]) inventory.elementAt(i));

            if (item[2] <= 0)
            {
                inventory.removeElementAt(i);
            }
            else
            {
                i++;
            }
        }
    }

    protected final void removeEquip(int type, int equipId, int level, int quantity)
    {
        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = ((short[]) inventory.elementAt(i));

            // Matches on template id and grade (part); type is not consulted. Matching entries
            // are reduced in inventory order until the quantity is covered.
            if (item[0] == 1)
            {
                Equip t = GameResources.findEquip(item[1]);

                if (t.equipment.id == equipId && t.level == level)
                {
                    // held keeps the count from before the subtraction, so the remaining quantity
                    // shrinks by what this entry had. Equipment entries hold 1, so removing 2
                    // pieces uses up two matching entries.
                    int held = item[2];
                    item[2] -= quantity;
                    quantity -= held;

                    if (item[2] < 0)
                    {
                        item[2] = 0;
                    }

                    if (item[2] == 0)
                    {
                        inventory.removeElementAt(i);
                        // Stepping back keeps the loop on the entry that slid into this index
                        // after the removal.
                        i--;
                    }
                    else
                    {
                        inventory.setElementAt(item, i);
                    }

                    if (quantity <= 0)
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sums the stack counts of itemId; only type 2 entries are counted, whatever type is passed.
     */
    public final int countItem(int type, int itemId)
    {
        int total = 0;

        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = ((short[]) inventory.elementAt(i));

            if (item[0] == 2 && item[1] == itemId)
            {
                total += item[2];
            }
        }

        return total;
    }

    // ----------------------------------------------------------------
    // Equipment system
    // ----------------------------------------------------------------
    protected final short equipItem(short itemId)
    {
        // Equips instance itemId on the active role. Returns the id of the Equip it replaced, 0
        // when the slot was empty or nothing happened (the item is not held, or no slot matches
        // its slotType), and -1 when the role's class list lacks the template or its requiredLevel
        // is above the role's currentTier. The replaced piece is not put back into inventory by
        // this method; the returned id is all the caller receives about it.
        short id = 0;
        boolean h = false;

        for (int i = 0; i < inventory.size(); i++)
        {
            short[] item = ((short[]) inventory.elementAt(i));

            if (item[0] == 1 && item[1] == itemId && item[2] >= 1)
            {
                h = true;
                break;
            }
        }

        if (h)
        {
            Equip equip = GameResources.findEquip(itemId);
            h = false;
            // The class rule lists the template ids that the active role's class may wear.
            Group classRule = GameResources.findEffectEntry(roles[roleIndex].classId);

            for (int i = 0; i < classRule.ids.length; i++)
            {
                if (classRule.ids[i] == equip.equipment.id)
                {
                    h = true;
                    break;
                }
            }

            if (h && equip.equipment.requiredLevel <= roles[roleIndex].currentTier)
            {
                // A role's equip slot index matches the position of the template's slotType in
                // GameResources.activeTaskIds.
                for (int i = 0; i < GameResources.activeTaskIds.length; i++)
                {
                    if (equip.equipment.slotType == GameResources.activeTaskIds[i])
                    {
                        // Swap path: the old instance leaves the slot and its id is returned, and
                        // the new piece's inventory entry is deleted outright.
                        if (roles[roleIndex].units[i] != null)
                        {
                            id = roles[roleIndex].units[i].id;
                            roles[roleIndex].units[i] = equip;

                            for (int j = 0; j < inventory.size(); j++)
                            {
                                short[] item = ((short[]) inventory.elementAt(j));

                                if (item[0] == 1 && item[1] == itemId)
                                {
                                    inventory.removeElement(item);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Empty slot: the entry is removed through removeItem, whose
                            // compaction deletes it once its count is 0.
                            roles[roleIndex].units[i] = equip;
                            removeItem(1, itemId, 1);
                        }

                        // Once the slot has changed, the template loads, the role's stats are
                        // recomputed with the new gear, and both equipment lists are rebuilt from
                        // inventory.
                        equip.equipment.load();
                        roles[roleIndex].computeStats(false);
                        rebuildEquipmentList();
                        break;
                    }
                }
            }
            else
            {
                id = -1; // Current character cannot wear it.
            }
        }

        return id;
    }

    /**
     * Sets a slot of the active role directly: action 0 empties it and deletes that Equip from
     * GameResources.equipList, and action 1 puts a new Equip of template equipId at its base grade
     * there. Neither action touches inventory. Any other action returns before the stand reset and
     * the stat refresh.
     */
    protected final void setEquipSlot(int action, int slot, int equipId)
    {
        switch (action)
        {
            case 0: // remove
            {
                if (roles[roleIndex].units[slot] != null)
                {
                    // Removing also drops the equip from GameResources.equipList.
                    GameResources.removeEquip(roles[roleIndex].units[slot].id);
                    roles[roleIndex].units[slot] = null;
                }

                break;
            }
            case 1: // add
            {
                Equip equip = new Equip((short) equipId);
                equip.level = equip.equipment.baseGrade;
                GameResources.equipList.addElement(equip);
                roles[roleIndex].units[slot] = equip;
                break;
            }
            default:
            {
                return;
            }
        }

        setAction(0, 0, -1, true);
        roles[roleIndex].computeStats(false);
    }

    protected final void gainExperience(int exp)
    {
        // Example: 25 exp with multiplier 2 gives 50 to the active role and (50 << 3) / 10 = 40 to
        // every other role.
        exp = exp * expMultiplier;
        int len = roles.length;

        for (int i = 0; i < len; i++)
        {
            if (i == roleIndex)
            {
                if (roles[i].addExperience(exp))
                {
                    // Only the active role's level-up plays the animation; the other roles level
                    // without one.
                    levelUpEffect = GameResources.applyAction(roles[roleIndex].effects, null, 1, true, 18, -1);
                }
            }
            else
            {
                // other roles receive 80 percent
                int t = (exp << 3) / 10;
                roles[i].addExperience(t);
            }
        }
    }

    // ----------------------------------------------------------------
    // Mode handling
    // ----------------------------------------------------------------
    protected final void playAnimation(int targetPixelX, int targetPixelY, int direction,
                                       ScriptRunner script,
                                       boolean actorRef)
    {
        // Starts a scripted walk to a pixel target. The start tile goes into lastX and lastY, and
        // the target tile into targetX and targetY; state 90 makes update() step toward it each
        // frame until hasReachedTarget. script is kept in pendingMove and actorRef in
        // ownsPendingMove.
        pendingMove = script;
        lastX = tileX();
        lastY = tileY();
        targetX = targetPixelX / GameCanvas2.gameMap.tileSize;
        targetY = targetPixelY / GameCanvas2.gameMap.tileSize;
        this.facing = direction;
        setState(90);
        ownsPendingMove = actorRef;
    }

    /**
     * Sets the objective that checkModeExit tests and drops the hero to the standing state. For
     * mode 1 the area takes two calls: param1 0 gives the top-left pixel corner and 1 the
     * bottom-right, and both are stored as tiles.
     */
    protected final void setMapTarget(int mode, int param1, int param2,
                                      int param3, ScriptRunner script,
                                      boolean actorRef)
    {
        pendingMove = script;
        this.mode = mode;
        setState(0);

        switch (mode)
        {
            case 1:
                switch (param1)
                {
                    case 0:
                        lastX = param2 / GameCanvas2.gameMap.tileSize;
                        lastY = param3 / GameCanvas2.gameMap.tileSize;
                        break;
                    case 1:
                        targetX = param2 / GameCanvas2.gameMap.tileSize;
                        targetY = param3 / GameCanvas2.gameMap.tileSize;
                        break;
                }

                // When ownsPendingMove is already set, the earlier value is kept, so a second
                // corner call does not overwrite it.
                if (ownsPendingMove)
                {
                    return;
                }

                break;
            case 2:
            case 9:
                // For modes 2 and 9, param1 is the monster template id and param2 the count checked
                // in checkModeExit.
                lastX = param1;
                lastY = param2;
                break;
        }

        ownsPendingMove = actorRef;
    }

    /**
     * Type 0 clears every role's skills, releasing them, empties all hotkeys and puts item ids 1
     * and 4 (type 2) on hotkeys 2 and 3, the two items a new game starts with; it also turns skill
     * checks back on. Type 1 gives roles 0 and 1 four fixed skills each, binds them to hotkeys 0
     * to 3 as type 3 entries, and turns the cost and cooldown checks off. Other types do nothing.
     */
    protected final void resetRoles(int type)
    {
        switch (type)
        {
            case 0:
                for (int i = 0; i < roles.length; i++)
                {
                    for (int j = 0; j < roles[i].skills.length; j++)
                    {
                        if (roles[i].skills[j] != null)
                        {
                            roles[i].skills[j].release();
                            roles[i].skills[j] = null;
                        }
                    }

                    for (int j = 0; j < roles[i].hotkeys.length; j++)
                    {
                        roles[i].hotkeys[j][0] = 0;
                        roles[i].hotkeys[j][1] = 0;

                        switch (j)
                        {
                            case 2:
                            {
                                roles[i].hotkeys[j][0] = 2;
                                roles[i].hotkeys[j][1] = 1;
                                break;
                            }
                            case 3:
                            {
                                roles[i].hotkeys[j][0] = 2;
                                roles[i].hotkeys[j][1] = 4;
                                break;
                            }
                        }
                    }
                }

                skillsEnabled = true;
                break;
            case 1:
                skillsEnabled = false;

                roles[0].skills[0] = GameResources.getSkillData((short) 40);
                roles[0].hotkeys[0][0] = 3;
                roles[0].hotkeys[0][1] = 40;
                roles[0].skills[1] = GameResources.getSkillData((short) 35);
                roles[0].hotkeys[1][0] = 3;
                roles[0].hotkeys[1][1] = 35;
                roles[0].skills[2] = GameResources.getSkillData((short) 15);
                roles[0].hotkeys[2][0] = 3;
                roles[0].hotkeys[2][1] = 15;
                roles[0].skills[3] = GameResources.getSkillData((short) 25);
                roles[0].hotkeys[3][0] = 3;
                roles[0].hotkeys[3][1] = 25;

                roles[1].skills[0] = GameResources.getSkillData((short) 70);
                roles[1].hotkeys[0][0] = 3;
                roles[1].hotkeys[0][1] = 70;
                roles[1].skills[1] = GameResources.getSkillData((short) 75);
                roles[1].hotkeys[1][0] = 3;
                roles[1].hotkeys[1][1] = 75;
                roles[1].skills[2] = GameResources.getSkillData((short) 50);
                roles[1].hotkeys[2][0] = 3;
                roles[1].hotkeys[2][1] = 50;
                roles[1].skills[3] = GameResources.getSkillData((short) 65);
                roles[1].hotkeys[3][0] = 3;
                roles[1].hotkeys[3][1] = 65;
                break;
        }
    }

    private boolean isWalkable(int offsetX, int offsetY)
    {
        // Converts a pixel offset from the hero's position into a collision cell, where value 0 is
        // walkable. The grid is indexed by row first, so y comes first, and the point must lie
        // inside the map.
        int x = (mapX + offsetX) / GameCanvas2.gameMap.cellSize;
        int y = (mapY + offsetY) / GameCanvas2.gameMap.cellSize;
        byte id = GameCanvas2.gameMap.collision[y][x];

        if (id == 0) // if current tile is walkable
        {
            return true;
        }

        return false;
    }

    private int computeDamage(Unit target)
    {
        int rawDamage = 0;
        // Positions of target stat ids 1 and 3 in typeTwoSlots; the target's stat arrays are laid
        // out in that order.
        int phy = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 1);
        int speAtt = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 3);

        if (target != null)
        {
            int att = computeStat((byte) 0);
            int def = computeStat((byte) 2);
            int att2;
            int att3;

            if (target instanceof Monster)
            {
                Monster mon = (Monster) target;
                att2 = mon.stats.stats[phy];
                att3 = mon.stats.stats[speAtt];
            }
            else
            {
                Monster2 mon = (Monster2) target;
                att2 = mon.template.stats[phy];
                att3 = mon.template.stats[speAtt];
            }

            // A zero target stat is raised to 1 so the divisions below never divide by zero.
            if (att2 == 0)
            {
                att2++;
            }

            if (att3 == 0)
            {
                att3++;
            }

            // Example: att 50 against 10 gives 50 * 100 / 10 / 5 = 100, def 20 against 40 gives 20
            // * 100 / 40 / 5 = 10, and tier 5 makes 115. Integer division truncates at each step,
            // and the result is raised to at least 1.
            rawDamage = att * 100 / att2 / 5 + def * 100 / att3 / 5 + roles[roleIndex].currentTier;

            if (rawDamage < 1)
            {
                rawDamage = 1;
            }
        }

        // Critical hit calculation
        int rand = GameUtil.randomInt(0, 100);
        // A critical doubles the damage when the roll does not exceed the role's stat for
        // typeOneSlots id 10. With no target the damage stays 0 even when doubled, but critical is
        // still set and the screen still shakes.
        int luc = GameResources.indexOf(GameResources.typeOneSlots, (byte) 10);

        if (rand <= roles[roleIndex].currentStats[luc])
        {
            critical = true;
            rawDamage <<= 1;
            GameLoop.scene.startShake(6);
        }

        return rawDamage;
    }

    /**
     * Deals damage from one effect animation, placed at dx, dy, to every live monster it overlaps.
     * Damage is applied only on the first call (lastHitFrame -1) or when the animation's frame
     * index differs from the value passed back in, so calling it several times within one frame
     * does not hit twice. Returns the frame to pass back next time, or -1 for a null effect.
     */
    private int applyAreaAttack(int hitState, int knockbackSpeed, Animation effect, int lastHitFrame, int dx, int dy, int hitDirection)
    {
        boolean update = false;

        if (effect == null)
        {
            return -1;
        }

        if (lastHitFrame == -1)
        {
            update = true;
            // A first call records 0 rather than the current frame; if the effect is already past
            // frame 0, the next call counts as a change and hits again.
            lastHitFrame = 0;
        }
        else if (lastHitFrame != effect.frameIndex) // frame changed
        {
            update = true;
            lastHitFrame = effect.frameIndex;
        }

        if (update)
        {
            Equip weapon = roles[roleIndex].units[0];
            int hitEffectIndex = 0;

            if (weapon != null)
            {
                // The hit effect index follows the weapon in unit slot 0: its level minus 1, or 0
                // with no weapon.
                hitEffectIndex = weapon.level - 1;
            }

            int len = GameCanvas2.monsters.size();
            Unit next;

            for (int i = 0; i < len; i++)
            {
                next = (Unit) GameCanvas2.monsters.elementAt(i);

                if (next instanceof Monster)
                {
                    Monster mon = (Monster) next;

                    if (mon.active && !mon.inactive)
                    {
                        if (Unit.overlaps(mon, effect, dx, dy, true)) // if is hittable
                        {
                            // Monster targets only take damage; the status effects below apply to
                            // Monster2 targets.
                            mon.applyHit(computeDamage(next), hitEffectIndex);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
                else
                {
                    Monster2 mon2 = (Monster2) next;

                    // A Monster2 must also be in state 0 to be hit, the same test refreshTargets
                    // uses when choosing a target.
                    if (mon2.active && mon2.state == 0 && !next.inactive)
                    {
                        if (Unit.overlaps(next, effect, dx, dy, true)) // if is hittable
                        {
                            mon2.takeHit(computeDamage(next), hitState, knockbackSpeed, hitDirection, hitEffectIndex);

                            // Add abnormal status effect
                            if (skill != null && skill.states != null && skill.states.length > 0)
                            {
                                int len2 = skill.states.length;

                                for (int j = 0; j < len2; j++)
                                {
                                    // Only states of effectType 0 are rolled, in order; the first
                                    // that succeeds is applied and the rest are skipped.
                                    if (skill.states[j].effectType == 0)
                                    {
                                        // Example: a chance of 30 applies the state when the roll
                                        // is below 30.
                                        int odds = GameUtil.randomInt(0, 100);

                                        if (odds < skill.stateChances[j])
                                        {
                                            mon2.stateData = skill.states[j];
                                            mon2.stateTimeout = skill.stateDurations[j];
                                            mon2.stateStart = System.currentTimeMillis();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }

                // Reached only after a successful hit, so each monster hit raises the streak and
                // restarts its 3000 ms window.
                hitCount++;
                lastHitTime = System.currentTimeMillis();
                GameLoop.scene.flashFlag = true;
                critical = false; // reset
            }

            return lastHitFrame;
        }
        else
        {
            return lastHitFrame;
        }
    }

    /**
     * Places an effect animation at the target's current position in the first free marker slot;
     * with all five in use, nothing is added. A Monster that is not active or a Monster2 outside
     * state 0 gets none. index is the action passed to applyAction.
     */
    private void spawnMarker(int index)
    {
        if (target != null)
        {
            if (target instanceof Monster)
            {
                Monster mon = (Monster) target;

                if (!mon.active)
                {
                    return;
                }
            }
            else
            {
                Monster2 mon2 = (Monster2) target;

                if (mon2.state != 0)
                {
                    return;
                }
            }

            for (int m = 0; m < 5; m++)
            {
                if (markers[m] == null)
                {
                    markers[m] = new Slot();
                    markers[m].row = target.mapX;
                    markers[m].column = target.mapY;
                    markers[m].item = GameResources.applyAction(roles[roleIndex].effects, null, 1, true, index, facing);
                    break;
                }
            }
        }
    }

    /**
     * Main way to change action: optionally replaces actionState, moves speed steps when speed is
     * above 0 (flight movement while flying, ground movement otherwise), then builds the animation
     * at frame. With reset false, actionState is kept and the animation builder is called without
     * forcing.
     */
    private void setAction(int state, int speed, int frame, boolean reset)
    {
        if (reset)
        {
            // Resetting first updates actionState, since setState(int) also clears the combo for
            // states 0 and 1. The last call then builds the animation for the new actionState.
            setState(state);
        }

        if (speed > 0)
        {
            if (flying)
            {
                tryMove(true, 2, true, speed);
            }
            else
            {
                tryMove(true, 1, false, speed);
            }
        }

        setState(frame, reset);
    }

    /**
     * Attack handling for role 1. index is the attack stage: 0 from standing, and 1 to 4 for
     * states 2 to 5. Each stage waits for hitShape to stop before moving on, and until then the
     * state 2 animation advances without reset. Nothing happens while flying or while
     * GameResources.reversed is false.
     */
    private void handleFrontInput(int key, int index)
    {
        if (GameResources.reversed && !flying)
        {
            switch (key)
            {
                // No key: when the attack animation ends, the hero stands again and a marker of
                // kind 3 is placed on the target.
                case -1:
                    if (hitShape != null && hitShape.isStopped())
                    {
                        setAction(0, 0, -1, true);
                        spawnMarker(3);
                    }
                    else
                    {
                        setAction(2, 0, 1, false);
                    }

                    break;
                case 4:
                case 9:
                {
                    switch (index)
                    {
                        case 0:
                        {
                            // Stage 0 turns the hero first toward focusIndex and then, for Monster
                            // targets, straight at the target.
                            if (target != null)
                            {
                                if (focusIndex >= 0 && focusIndex <= 3)
                                {
                                    facing = focusIndex;
                                }

                                if (target != null && target instanceof Monster)
                                {
                                    int[] dir = directionTo(target.mapX, target.mapY);
                                    facing = dir[0];
                                }
                            }

                            setAction(2, 0, 1, true);
                            break;
                        }
                        case 1:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                // setAction builds the state 2 animation and setState then only
                                // moves actionState to 3, so update() picks the next stage while
                                // the same animation plays. Stages cycle 3, 4, 5, 3, with markers
                                // of kinds 3, 4, 5, 3.
                                setAction(2, 0, 1, true);
                                setState(3);
                                spawnMarker(3);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 2:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(2, 0, 1, true);
                                setState(4);
                                spawnMarker(4);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 3:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(2, 0, 1, true);
                                setState(5);
                                spawnMarker(5);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 4:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(2, 0, 1, true);
                                setState(3);
                                spawnMarker(3);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                    }

                    break;
                }
                default:
                {
                    switch (index)
                    {
                        case 0:
                        {
                            if (target != null)
                            {
                                if (focusIndex >= 0 && focusIndex <= 3)
                                {
                                    facing = focusIndex;
                                }

                                if (target != null && target instanceof Monster)
                                {
                                    int[] dir = directionTo(target.mapX, target.mapY);
                                    facing = dir[0];
                                }
                            }

                            setAction(2, 0, 1, true);
                            break;
                        }
                        case 1:
                        {
                            // Any other key ends the attack once the animation stops: the hero
                            // stands and a marker is placed.
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                spawnMarker(3);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 2:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                spawnMarker(4);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 3:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                spawnMarker(5);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                        case 4:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                spawnMarker(3);
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * Melee combo for role 0. combo is the step to act on: update() passes attackCombo from
     * standing, and 1 to 4 from states 2 to 5. Steps play states 2, 3, 4 and 5 with forward
     * movement of 6, 6, 0 and 10, and after step 4 the chain wraps back to step 1. Each call ends
     * with checkModeExit.
     */
    private void handleComboInput(int key, int combo)
    {
        if (GameResources.reversed && !flying)
        {
            switch (key)
            {
                case -1:
                    // With no key held, the combo ends once the animation stops; while it runs, it
                    // keeps advancing and dealing damage.
                    if (hitShape != null && hitShape.isStopped())
                    {
                        setAction(0, 0, -1, true);
                        attackCombo = 0;
                        comboFresh = true;
                        comboTime = 0L;
                    }
                    else
                    {
                        hitShape.refresh(); // updates frame
                        updateEffectPositions(9, -1, -1);
                    }

                    break;
                case 4:
                {
                    // If it's been more than one second since the last hit, reset the combo
                    if (comboTime > 0L && System.currentTimeMillis() - comboTime > 1000L)
                    {
                        combo = 0;
                        comboTime = 0L;
                    }

                    // A fresh combo first builds the animation for its pending step; execution
                    // then falls through to the key 9 handling, which continues that step or
                    // advances it.
                    if (comboFresh)
                    {
                        switch (combo)
                        {
                            case 1:
							{
								setAction(2, 6, 1, true);
								break;
							}
							case 2:
							{
								setAction(3, 6, 1, true);
								break;
							}
							case 3:
							{
								setAction(4, 0, 1, true);
								break;
							}
							case 4:
							{
								setAction(5, 10, 1, true);
								break;
							}
                        }

                        // comboFresh is cleared so later presses in the same run only advance the
                        // step instead of rebuilding it.
                        comboFresh = false;
                    }
                }
                // falls through
                case 9:
                {
                    int pos = 0;

                    switch (combo)
                    {
                        // Step 0 picks a target, starts the first swing and moves attackCombo to
                        // 1.
                        case 0:
                        {
                            refreshTargets();
                            setAction(2, 6, 1, true);
                            // pos is passed to updateEffectPositions as its direction argument,
                            // which applyAreaAttack receives as knockbackSpeed for Monster2 hits.
                            pos = -2;
                            attackCombo = 1;
                            break;
                        }
                        case 1:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(3, 6, 1, true);
                                attackCombo = 2;
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                            }

                            pos = -2;
                            break;
                        }
                        case 2:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(4, 0, 1, true);
                                attackCombo = 3;
                            }
                            else
                            {
                                setAction(3, 0, 1, false);
                            }

                            pos = -2;
                            break;
                        }
                        case 3:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(5, 10, 1, true);
                                attackCombo = 4;
                            }
                            else
                            {
                                setAction(4, 0, 1, false);
                            }

                            pos = -1;
                            break;
                        }
                        case 4:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(2, 6, 1, true);
                                attackCombo = 1;
                            }
                            else
                            {
                                setAction(5, 0, 1, false);
                            }

                            pos = -1;
                            break;
                        }
                    }

                    updateEffectPositions(9, pos, -1);
                    break;
                }
                default:
                {
                    // Any other key lets the current step finish, then stands the hero while
                    // keeping the next step and stamping comboTime, so an attack press within 1000
                    // ms resumes the chain.
                    switch (combo)
                    {
                        case 1:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                // The step fields are written after setAction because entering
                                // state 0 through setState zeroes attackCombo, clears comboTime
                                // and marks the combo fresh.
                                setAction(0, 0, -1, true);
                                attackCombo = 2;
                                comboFresh = true;
                                comboTime = System.currentTimeMillis();
                            }
                            else
                            {
                                setAction(2, 0, 1, false);
                                updateEffectPositions(9, -1, -1);
                            }

                            break;
                        }
                        case 2:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                attackCombo = 3;
                                comboFresh = true;
                                comboTime = System.currentTimeMillis();
                            }
                            else
                            {
                                setAction(3, 0, 1, false);
                                updateEffectPositions(9, -1, -1);
                            }

                            break;
                        }
                        case 3:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                attackCombo = 4;
                                comboFresh = true;
                                comboTime = System.currentTimeMillis();
                            }
                            else
                            {
                                setAction(4, 0, 1, false);
                                updateEffectPositions(9, -1, -1);
                            }

                            break;
                        }
                        case 4:
                        {
                            if (hitShape != null && hitShape.isStopped())
                            {
                                setAction(0, 0, -1, true);
                                attackCombo = 0;
                                comboFresh = true;
                                comboTime = System.currentTimeMillis();
                            }
                            else
                            {
                                setAction(5, 0, 1, false);
                                updateEffectPositions(9, -1, -1);
                            }

                            break;
                        }
                    }

                    break;
                }
            }

            checkModeExit();
        }
    }

    /**
     * Direction key handling. On the ground, a second press of the same direction within 500 ms
     * dashes, but only while GameResources.reversed is true. Otherwise a press in a new direction
     * only turns the hero and a press in the facing direction moves at speed 6. In the air the
     * same turn-then-move rule applies to states 6 and 7, with flight movement at speed 2.
     */
    private void handleMove(int key)
    {
        if (!flying)
        {
            boolean h = false;

            // Double tap of the same direction triggers a dash
            if (GameResources.reversed)
            {
                if (dashTapState == 0)
                {
                    // First key press: record direction and time, enter waiting state
                    dashTapState = 1;
                    lastKey = key;
                    lastKeyTime = System.currentTimeMillis();
                }
                else if (dashTapState == 1)
                {
                    if (lastKey == key && System.currentTimeMillis() - lastKeyTime <= 500L)
                    {
                        // Dash: actionState becomes 14, its animation starts and a first step of 6
                        // is taken; update()'s case 14 keeps moving 5 per frame until the
                        // animation stops.
                        setState(14);
                        setState(1, true);
                        tryMove(true, 1, true, 6);
                        lastKeyTime = System.currentTimeMillis();
                        dashTapState = 0;
                        h = true;
                    }
                    else
                    {
                        // Different key or too late: restart the sequence
                        lastKey = key;
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
            }

            if (!h)
            {
                // Turning never moves: the animation is rebuilt for the new facing and the method
                // returns.
                if (facing != key)
                {
                    facing = key;

                    switch (actionState)
                    {
                        case 0:
                            setAction(actionState, 0, -1, true);
                            break;
                        case 1:
                            setAction(1, 6, -1, true);
                            break;
                    }

                    return;
                }
                else
                {
                    switch (actionState)
                    {
                        case 0:
                            setAction(1, 6, -1, true);
                            break;
                        case 1:
                            setAction(1, 6, -1, false);
                            break;
                    }

                    return;
                }
            }
        }
        else
        {
            if (facing != key)
            {
                facing = key;

                switch (actionState)
                {
                    case 6:
                    {
                        setAction(actionState, 0, -1, true);
                        break;
                    }
                    case 7:
                    {
                        tryMove(true, 2, true, 2);
                        setState(-1, true);
                        break;
                    }
                }

                return;
            }
            else
            {
                switch (actionState)
                {
                    case 6:
                    {
                        tryMove(true, 2, true, 2);
                        setState(-1, true);
                        break;
                    }
                    case 7:
                    {
                        tryMove(true, 2, true, 2);
                        setState(-1, false);
                        break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Ends the scripted objective once it is met: the hero stands, the pending script is released
     * and mode goes back to 0.
     */
    private void checkModeExit()
    {
        switch (mode)
        {
            case 1:
            {
                int pixelX = tileX();
                int pixelY = tileY();

                // Mode 1 bounds are inclusive tiles: with corners (2, 3) and (5, 6), a hero on
                // tile (4, 6) is inside.
                if (pixelX >= lastX && pixelX <= targetX && pixelY >= lastY && pixelY <= targetY) // if inside target area
                {
                    setAction(0, 0, -1, true);
                    lastX = 0;
                    lastY = 0;
                    targetX = 0;
                    targetY = 0;
                    releasePendingMove();
                    mode = 0;
                }

                break;
            }
            case 2:
            case 9:
            {
                // Here lastX holds the monster template id and lastY the required kill count; a
                // Monster2 counts in state 2 and a Monster once it is not active. playAnimation
                // writes the same two fields, so a scripted walk started during this mode replaces
                // the objective. An empty monster list never completes it.
                int len = GameCanvas2.monsters.size();

                if (len > 0)
                {
                    int count = 0;

                    for (int i = 0; i < len; i++)
                    {
                        if (GameCanvas2.monsters.elementAt(i) instanceof Monster2)
                        {
                            Monster2 mon2 = (Monster2) GameCanvas2.monsters.elementAt(i);

                            if (mon2.template.enemyId == lastX && mon2.state == 2)
                            {
                                count++;
                            }
                        }
                        else
                        {
                            Monster mon2 = (Monster) GameCanvas2.monsters.elementAt(i);

                            if (mon2.stats.enemyId == lastX && !mon2.active)
                            {
                                count++;
                            }
                        }
                    }

                    if (count >= lastY) // if has reached monster number
                    {
                        setAction(0, 0, -1, true);
                        lastX = 0;
                        releasePendingMove();
                        mode = 0;
                    }
                }

                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            {
                // These modes complete on the first check after they are set.
                setAction(0, 0, -1, true);
                releasePendingMove();
                mode = 0;
                break;
            }
        }
    }

    // ----------------------------------------------------------------
    // System hook points
    // ----------------------------------------------------------------
    public final void update()
    {
        // Per-frame hero logic. Input for the current actionState is handled first, then role 1
        // targeting, the icon and level-up animations, skill processing, buff expiry, markers,
        // cooldowns, automatic item use, the hit streak and finally the camera.
        if (tick > 10000)
        {
            tick = 0;
        }
        else
        {
            tick++;
        }

        // Key codes as handled below: -1 none, 0 to 3 directions, 4 and 9 attack, 5 to 8 run
        // toward direction key - 5, 10 to 13 hotkeys, 20 take off or land, 21 minimap, 99 switch
        // role.
        int key = GameCanvas.getKey();

        // ignore input while a dialog is shown
        if (GameCanvas2.dialogBox != null)
        {
            key = -1;
        }

        switch (actionState)
        {
            case 0:
            case 1:
            {
                switch (key)
                {
                    case -1: // reset action to stop if no key detected
                    {
                        setAction(0, 0, -1, true);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        handleMove(key);
                        checkModeExit();
                        break;
                    }
                    case 4:
                    case 9:
                    {
                        if (GameResources.reversed)
                        {
                            // Role 1 always starts at stage 0, while role 0 continues from its
                            // pending combo step.
                            if (roleIndex == 1)
                            {
                                new StringBuffer("frameLAttack=").append(key).toString();
                                handleFrontInput(key, 0);
                            }
                            else
                            {
                                new StringBuffer("frameAttack=").append(key).toString();
                                handleComboInput(key, attackCombo);
                            }
                        }

                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        // Unlike a plain direction key, these turn and move in the same frame.
                        if (facing != key - 5)
                        {
                            facing = key - 5;
                        }

                        setAction(1, 6, -1, true);
                        checkModeExit();
                        break;
                    }
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    {
                        if (GameResources.reversed)
                        {
                            // Each hotkey pair is [type, id]: type 2 uses an item, type 3 casts a
                            // skill, and anything else does nothing.
                            short itemType = 0;
                            short itemId = 0;

                            switch (key)
                            {
                                case 10:
                                {
                                    itemType = roles[roleIndex].hotkeys[0][0];
                                    itemId = roles[roleIndex].hotkeys[0][1];
                                    break;
                                }
                                case 11:
                                {
                                    itemType = roles[roleIndex].hotkeys[1][0];
                                    itemId = roles[roleIndex].hotkeys[1][1];
                                    break;
                                }
                                case 12:
                                {
                                    itemType = roles[roleIndex].hotkeys[2][0];
                                    itemId = roles[roleIndex].hotkeys[2][1];
                                    break;
                                }
                                case 13:
                                {
                                    itemType = roles[roleIndex].hotkeys[3][0];
                                    itemId = roles[roleIndex].hotkeys[3][1];
                                    break;
                                }
                            }

                            switch (itemType)
                            {
                                case 2: // is an item
                                {
                                    // autoUse 0 selects the manual-use message in useItem.
                                    autoUse = 0;
                                    useItem(itemId);
                                    break;
                                }
                                case 3: // is a skill
                                {
                                    SkillData s = GameResources.getSkillData(itemId);

                                    // Only one skill can run at a time, and an unknown id yields
                                    // null and is ignored.
                                    if (skill == null && s != null)
                                    {
                                        if (skillsEnabled)
                                        {
                                            int len = s.effectTypes.length;

                                            // Effect entries are checked in order, and the first
                                            // failure nulls s and stops the loop. Costs are
                                            // deducted as entries pass, so a failure in a later
                                            // entry keeps the earlier deductions.
                                            for (int i = 0; i < len; i++)
                                            {
                                                switch (s.effectTypes[i])
                                                {
                                                    case 2: // attribute cost
                                                    {
                                                        int p = GameResources.indexOf(GameResources.typeOneSlots, s.effectParams[i]);

                                                        switch (s.effectFlags[i]) // formula
                                                        {
                                                            case 0: // fixed value
                                                            {
                                                                // Fixed cost: too little of the stat fails the cast,
                                                                // with a message when the stat is inner force (id
                                                                // 6). The cost is paid only while the skill's
                                                                // cooldown is not running.
                                                                if (roles[roleIndex].currentStats[p] < s.effectValues[i])
                                                                {
                                                                    if (s.effectParams[i] == 6)
                                                                    {
                                                                        GameCanvas2.inventoryList.insertElementAt("内力不足", 0);
                                                                    }

                                                                    s = null;
                                                                }
                                                                else if (s.cooldown <= 0)
                                                                {
                                                                    roles[roleIndex].currentStats[p] -= s.effectValues[i];
                                                                }

                                                                break;
                                                            }
                                                            case 1: // percent value
                                                            {
                                                                if (roles[roleIndex].currentStats[p] <= 0)
                                                                {
                                                                    if (s.effectParams[i] == 6)
                                                                    {
                                                                        GameCanvas2.inventoryList.insertElementAt("内力不足", 0);
                                                                    }

                                                                    s = null;
                                                                }
                                                                else
                                                                {
                                                                    // A percent cost takes a share of the current value:
                                                                    // 200 at 10 percent costs 20. It fails only when the
                                                                    // stat is already 0 or less.
                                                                    int q = roles[roleIndex].currentStats[p] * s.effectValues[i] / 100;
                                                                    roles[roleIndex].currentStats[p] -= q;
                                                                }

                                                                break;
                                                            }
                                                        }

                                                        break;
                                                    }
                                                    case 3: // cooling time
                                                    {
                                                        // A running cooldown refuses the cast with a
                                                        // message; otherwise the cooldown restarts at this
                                                        // entry's value.
                                                        if (s.cooldown > 0)
                                                        {
                                                            s = null;
                                                            GameCanvas2.inventoryList.insertElementAt("冷却时间没有到", 0);
                                                        }
                                                        else
                                                        {
                                                            s.cooldown = s.effectValues[i];
                                                        }

                                                        break;
                                                    }
                                                }

                                                if (s == null) // if resource required is not satisfied
                                                {
                                                    break;
                                                }
                                            }
                                        }

                                        if (s != null) // if skill is usable
                                        {
                                            skill = s;
                                            // With a cast animation the hero enters state 8 and
                                            // the skill plays out there; without one it takes
                                            // effect now. Support skills empty buff slot 0 first,
                                            // because processSkill's type 7 branch picks nothing
                                            // while a buff is active.
                                            Animation t = GameResources.applyAction(skill.frames, null, 1, true, 8, facing);

                                            if (t != null) // has cast animation
                                            {
                                                setState(8);
                                                hitShape = t;
                                            }
                                            else // no cast animation
                                            {
                                                if (skill.type == 7) // if is a support skill
                                                {
                                                    skillEffects[0] = null; // clear previous buff
                                                    roles[roleIndex].buffs[0] = null;
                                                }

                                                processSkill();
                                            }

                                            GameLoop.scene.setFlashMode(6);
                                        }
                                    }

                                    break;
                                }
                            }

                            GameCanvas.clearKeys();
                        }

                        break;
                    }
                    case 20:
                    {
                        // When the check on GameLoop.save.cheatData and GameCanvas2.skillLevels
                        // holds, a dialog is shown and the hero stays on the ground.
                        if (GameLoop.save.cheatData[0] != 1 && GameCanvas2.skillLevels[4] > 171)
                        {
                            GameLoop.scene.showDialog("飞行器已损坏，右键商城处可购买修复", 2, 2, null);
                        }
                        else
                        {
                            if (GameResources.reversed)
                            {
                                if (noFly)
                                {
                                    GameCanvas2.inventoryList.addElement("不能飞行");
                                }
                                else
                                {
                                    // Take-off plays state 10; flying is set at once, so case 10
                                    // switches to hovering in state 6 when the animation ends.
                                    setAction(10, 0, 1, true);
                                    flying = true;
                                    GameCanvas.clearKeys();
                                }
                            }
                            else
                            {
                                GameCanvas2.inventoryList.addElement("不能飞行");
                            }
                        }

                        break;
                    }
                    case 21:
                    {
                        GameCanvas2.gameMap.toggleMinimap();
                        GameCanvas.clearKeys();
                        break;
                    }
                    case 99:
                    {
                        switchRole(true);
                        GameCanvas.clearKeys();
                        break;
                    }
                }

                break;
            }
            case 2:
            {
                // States 2 to 5 are attack stages 1 to 4, and every key, including none, goes to
                // the role's attack handler.
                if (roleIndex == 1)
                {
                    handleFrontInput(key, 1);
                }
                else
                {
                    handleComboInput(key, 1);
                }

                break;
            }
            case 3:
            {
                if (roleIndex == 1)
                {
                    handleFrontInput(key, 2);
                }
                else
                {
                    handleComboInput(key, 2);
                }

                break;
            }
            case 4:
            {
                if (roleIndex == 1)
                {
                    handleFrontInput(key, 3);
                }
                else
                {
                    handleComboInput(key, 3);
                }

                break;
            }
            case 5:
            {
                if (roleIndex == 1)
                {
                    handleFrontInput(key, 4);
                }
                else
                {
                    handleComboInput(key, 4);
                }

                break;
            }
            // States 6 and 7 are the airborne states; flight keys move at speed 2 with flight
            // movement.
            case 6:
            case 7:
            {
                switch (key)
                {
                    case -1:
                    {
                        setAction(6, 0, -1, true);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        handleMove(key);
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    {
                        if (facing != key - 5)
                        {
                            facing = key - 5;
                        }

                        tryMove(true, 2, true, 2);
                        setState(-1, true);
                        break;
                    }
                    case 20: // land
                    {
                        // Landing needs all four corners of hitShape's first box, offset from the
                        // hero, to be walkable. Example: offsets (-8, -16) with size 16 by 16 test
                        // (-8, -16), (-8, 0), (8, -16) and (8, 0).
                        short mx1 = hitShape.getOffsetX(0);
                        short my1 = hitShape.getOffsetY(0);
                        short mx2 = hitShape.getSize(0);
                        short my2 = hitShape.getExtra(0);

                        if (isWalkable(mx1, my1) && isWalkable(mx1, my1 + my2) && isWalkable(mx1 + mx2, my1) && isWalkable(mx1 + mx2, my1 + my2))
                        {
                            setAction(10, 0, 1, true);
                            flying = false;
                        }
                        else
                        {
                            GameCanvas2.inventoryList.insertElementAt("不能降落", 0);
                        }

                        break;
                    }
                    case 21:
                    {
                        GameCanvas2.gameMap.toggleMinimap();
                        GameCanvas.clearKeys();
                        break;
                    }
                }

                break;
            }
            case 8: // skill casting
            {
                // While casting, the cast animation plays out and the hero stands once it stops;
                // processSkill applies the skill each frame until it clears skill.
                if (GameResources.reversed && skill != null)
                {
                    if (hitShape != null)
                    {
                        if (hitShape.isStopped())
                        {
                            setAction(0, 0, -1, true);
                        }
                        else
                        {
                            hitShape.refresh(); // updates frame
                        }
                    }

                    if (skill.type == 7) // if is a support skill
                    {
                        skillEffects[0] = null; // clear previous buff
                        roles[roleIndex].buffs[0] = null;
                    }

                    processSkill();
                }

                break;
            }
            case 10: // take off or land
            {
                if (hitShape != null && hitShape.isStopped())
                {
                    // Take-off and landing share state 10; flying, already changed by the key
                    // handler, decides whether the hero hovers or stands afterwards.
                    if (flying)
                    {
                        setAction(6, 0, -1, true);
                    }
                    else
                    {
                        setAction(0, 0, -1, true);
                    }
                }
                else
                {
                    setAction(actionState, 0, 1, false);
                }

                break;
            }
            case 14: // dash
            {
                if (hitShape != null)
                {
                    if (hitShape.isStopped())
                    {
                        // The dash ends by standing and resetting the double-tap tracker, so the
                        // next press starts a new sequence.
                        setAction(0, 0, -1, true);
                        lastKey = -1;
                        lastKeyTime = 0L;
                        dashTapState = 0;
                        checkModeExit();
                    }
                    else
                    {
                        hitShape.refresh();
                        tryMove(true, 1, true, 5);
                    }
                }

                break;
            }
            case 16: // role switch
            {
                if (hitShape != null && hitShape.isStopped())
                {
                    setAction(0, 0, -1, true);
                    checkModeExit();
                }
                else
                {
                    setAction(actionState, 0, 1, false);
                }

                break;
            }
            case 90: // scripted move
            {
                // Each frame the move animation is rebuilt (action 7 in the air, 1 on the ground)
                // and a step of 2 in the air or 3 on the ground is taken through tryMove with its
                // first argument false.
                if (flying)
                {
                    setState(-1, true, 7, facing);
                    tryMove(false, 2, true, 2);
                }
                else
                {
                    setState(-1, true, 1, facing);
                    tryMove(false, 1, false, 3);
                }

                if (hasReachedTarget())
                {
                    if (flying)
                    {
                        setAction(6, 0, -1, true);
                    }
                    else
                    {
                        setAction(0, 0, -1, true);
                    }
                }

                break;
            }
            default:
            {
                if (hitShape != null && hitShape.isStopped())
                {
                    // phase holds the state to enter when a one-off animation ends, as set by
                    // playAction. Values outside 0..1000 hide the hero instead.
                    if (phase >= 0 && phase <= 1000)
                    {
                        setAction(phase, 0, -1, true);
                    }
                    else
                    {
                        inactive = true;
                    }
                }
                else
                {
                    setAction(actionState, 0, offsetY, false);
                }

                break;
            }
        }

        if (roleIndex == 1)
        {
            // Example: tick values 20, 40 and 60 trigger a refresh, so role 1 retargets every 20
            // frames even while standing.
            if (tick % 20 == 0)
            {
                refreshTargets();
            }
        }

        if (iconShape != null)
        {
            iconShape.play(-1);
        }

        if (levelUpEffect != null)
        {
            if (levelUpEffect.isStopped())
            {
                levelUpEffect = null;
            }
            else
            {
                levelUpEffect.refresh(); // updates frame
            }
        }

        // processSkill runs every frame and not only in state 8, so skill animations started
        // earlier keep playing and hitting after the hero stands.
        processSkill();

        if (skillEffects[0] != null && roles[roleIndex].buffs[0] != null) // buff skills
        {
            // Example: a 30-second buff started 30,400 ms ago gives 30 elapsed seconds and
            // expires. Only buff slot 0 is expired here, and cancelSkill also ends whatever skill
            // is running.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - roles[roleIndex].buffStartTimes[0]) / 1000L);

            if (elapsedSeconds >= roles[roleIndex].buffDurations[0]) // if buff has expired
            {
                cancelSkill();
                roles[roleIndex].buffs[0] = null;
                roles[roleIndex].buffDurations[0] = 0;
                roles[roleIndex].buffStartTimes[0] = 0L;
                skillEffects[0] = null;
                effectIndices[0] = -1;
            }
            else
            {
                skillEffects[0].refresh(); // updates frame

                // Buffs of effectType 2 also run a damage pass every frame through their aura
                // animation.
                switch (roles[roleIndex].buffs[0].effectType)
                {
                    case 2:
                        updateEffectPositions(9, -1, -1);
                        break;
                }
            }
        }

        updateMarkers();
        GameCanvas2.updateCooldowns();

        // Auto-use quick slot items when below half
        autoPotion:
        {
            // Both checks run every frame, and useItem itself refuses while the goods' count is
            // above 0. Example: maximum life 300 gives a threshold of 150, so life 149 uses slot
            // 0. Life at 0 or less leaves the whole block, which also skips the inner force check.
            if (quickSlots[0] > 0)
            {
                int hpIndex = GameResources.indexOf(GameResources.typeOneSlots, (byte) 4);
                int hpThreshold = roles[roleIndex].maxStats[hpIndex] * 50 / 100;

                if (roles[roleIndex].currentStats[hpIndex] <= 0)
                {
                    break autoPotion;
                }

                if (roles[roleIndex].currentStats[hpIndex] < hpThreshold)
                {
                    autoUse = 1;
                    useItem(quickSlots[0]);
                }
            }

            if (quickSlots[1] > 0)
            {
                int innerForceIndex = GameResources.indexOf(GameResources.typeOneSlots, (byte) 6);
                int innerForceThreshold = roles[roleIndex].maxStats[innerForceIndex] * 50 / 100;

                if (roles[roleIndex].currentStats[innerForceIndex] < innerForceThreshold)
                {
                    autoUse = 1;
                    useItem(quickSlots[1]);
                }
            }
        }

        // Track hit count
        if (lastHitTime > 0L && System.currentTimeMillis() - lastHitTime > 3000L)
        {
            // A streak ends after 3000 ms without hits: it is capped at 9999, kept when it beats
            // maxHitCount, then cleared.
            if (hitCount > 9999)
            {
                hitCount = 9999;
            }

            if (hitCount > maxHitCount)
            {
                maxHitCount = hitCount;
            }

            hitCount = 0;
            lastHitTime = 0L;
        }

        if (followedByCamera)
        {
            GameCanvas2.gameMap.followCamera(mapX, mapY, facing);
        }
    }

    /**
     * Builds hitShape for action and direction at frame. The first worn unit whose template has
     * slotType 1 supplies its own animation set; if that yields no animation, the active role's
     * effects are used through updateCollisionShape.
     */
    protected final void setState(int frame, boolean force, int action, int direction)
    {
        // A weapon with its own animation replaces the role animation
        int len = roles[roleIndex].units.length;
        Equipment equip = null;

        if (len > 0)
        {
            for (int i = 0; i < len; i++)
            {
                if (roles[roleIndex].units[i] != null && roles[roleIndex].units[i].equipment != null)
                {
                    if (roles[roleIndex].units[i].equipment.slotType == 1)
                    {
                        equip = roles[roleIndex].units[i].equipment;
                        break;
                    }
                }
            }
        }

        if (equip != null)
        {
            Animation t = GameResources.applyAction(equip.slots, null, frame, force, action, direction);

            if (t != null)
            {
                hitShape = t;
                return;
            }
        }

        updateCollisionShape(roles[roleIndex].effects, frame, force, action, direction);
    }

    /**
     * Swaps the active role between 0 and 1 and clears state tied to the outgoing one: targeting,
     * dash tracking, skill, hit frame memories, markers, the alternate skill animation and queued
     * effect events. The incoming role's buffs are rebuilt as animations, or dropped when their
     * time has run out.
     */
    protected final void switchRole(boolean transition)
    {
        if (canSwitchRole)
        {
            if (transition)
            {
                // The transition animation is built before roleIndex flips, so it comes from the
                // outgoing role; update()'s case 16 stands the hero when it ends.
                setAction(16, 0, 1, true);
            }

            roleIndex = roleIndex == 0 ? 1 : 0;
            dashTapState = 0;
            lastKey = -1;
            lastKeyTime = 0L;
            target = null;
            skill = null;
            effectIndexMain = -1;
            effectIndexAlt = -1;
            focusIndex = -1;

            for (int i = 0; i < 2; i++)
            {
                if (roles[roleIndex].buffs[i] != null)
                {
                    int elapsedSeconds = (int) ((System.currentTimeMillis() - roles[roleIndex].buffStartTimes[i]) / 1000L);

                    if (elapsedSeconds >= roles[roleIndex].buffDurations[i]) // if buff has expired
                    {
                        roles[roleIndex].buffs[i] = null;
                        roles[roleIndex].buffDurations[i] = 0;
                        roles[roleIndex].buffStartTimes[i] = 0L;
                        skillEffects[i] = null;
                    }
                    else
                    {
                        // A buff still running gets its aura rebuilt with action 15, the same call
                        // processSkill makes when a buff is picked.
                        skillEffects[i] = GameResources.applyAction(roles[roleIndex].buffs[i].frames, skillEffects[i], -1, true, 15, facing);
                    }
                }
                else
                {
                    skillEffects[i] = null;
                }
                effectIndices[i] = -1;
            }

            altHitShape = null;

            for (int i = 0; i < 5; i++)
            {
                markers[i] = null;
            }

            if (targets != null)
            {
                targets.removeAllElements();
            }

            if (effects != null)
            {
                effects.removeAllElements();
            }

            // Without a transition, the new role's animation is built now: hovering when the hero
            // was in state 6, standing otherwise.
            if (!transition)
            {
                if (actionState == 6)
                {
                    setAction(6, 0, -1, true);
                    return;
                }
                else
                {
                    setAction(0, 0, -1, true);
                    return;
                }
            }
        }
        else
        {
            GameCanvas2.inventoryList.addElement("暂时不能切换人物");
        }
    }

    /**
     * Applies incoming damage to the active role's life unless it is dodged; the dodge succeeds
     * when the roll is at most the role's stat for typeOneSlots id 11. A hit loses the damage
     * scaled by 100 plus a random bonus percent: damage 40 with a bonus of 3 loses 103 * 40 / 100
     * = 41. Damage of 0 or less is ignored entirely.
     */
    public final void receiveDamage(int damage)
    {
        if (damage > 0)
        {
            int rand = GameUtil.randomInt(0, 100);
            int dodge = GameResources.indexOf(GameResources.typeOneSlots, (byte) 11);

            if (rand > roles[roleIndex].currentStats[dodge])
            {
                int lost = (GameUtil.randomInt(0, 5) + 100) * damage / 100;
                int hp = GameResources.indexOf(GameResources.typeOneSlots, (byte) 4);
                roles[roleIndex].currentStats[hp] -= lost;

                // Life is clamped at 0 and GameLoop.save.use(5, 20) runs; no damage number is
                // queued in that case.
                if (roles[roleIndex].currentStats[hp] <= 0)
                {
                    roles[roleIndex].currentStats[hp] = 0;
                    GameLoop.save.use(5, 20);
                    return;
                }

                // The event's id carries the signed amount: negative for damage, 0 for a dodge.
                Event event = new Event();
                event.timestamp = System.currentTimeMillis();
                event.count = 0;
                event.id = -lost;
                effects.addElement(event);
                return;
            }

            // dodged
            Event event = new Event();
            event.timestamp = System.currentTimeMillis();
            event.count = 0;
            event.id = 0;
            effects.addElement(event);
        }
    }

    /**
     * Ends the running skill, drops its alternate animation and resets its anchor; checkModeExit
     * then runs, so objectives of modes 3 to 8 end along with the skill.
     */
    private void cancelSkill()
    {
        skill = null;
        startX = 0;
        startY = 0;
        altHitShape = null;
        checkModeExit();
    }

    /**
     * Advances the active skill each frame by type, and only while GameResources.reversed is true.
     * Type 1 applies its stat changes once as its animation starts and plays that animation on the
     * hero; type 3 plays its animation where it was cast and deals damage each frame; type 7 picks
     * a buff and clears skill at once. Other types do nothing here.
     */
    private void processSkill()
    {
        if (GameResources.reversed && skill != null)
        {
            switch (skill.type) // type
            {
                case 1:
                    if (altHitShape != null)
                    {
                        if (altHitShape.isStopped())
                        {
                            cancelSkill();
                        }
                        else
                        {
                            altHitShape.refresh(); // updates frame
                        }
                    }
                    else
                    {
                        altHitShape = GameResources.applyAction(skill.frames, altHitShape, 2, true, 15, facing);
                        // Negative start coordinates make paint() draw this animation at the
                        // hero's current position.
                        startX = -1;
                        startY = -1;
                        int len = skill.targets.length;

                        for (int i = 0; i < len; i++)
                        {
                            int baseIndex = GameResources.indexOf(GameResources.typeOneSlots, skill.targets[i].type);
                            int statIndex = GameResources.indexOf(GameResources.typeOneSlots, skill.targets[i].attribute);
                            int max = roles[roleIndex].maxStats[baseIndex];

                            switch (skill.targets[i].formula) // formula
                            {
                                case 0: // add
                                {
                                    roles[roleIndex].currentStats[statIndex] += skill.targets[i].amount;
                                    break;
                                }
                                case 1: // percent value
                                {
                                    // Percent changes use the maximum of the type stat: amount 20
                                    // with maximum 500 adds 100. The result is capped at that same
                                    // maximum.
                                    roles[roleIndex].currentStats[statIndex] += skill.targets[i].amount * max / 100;
                                    break;
                                }
                            }

                            if (roles[roleIndex].currentStats[statIndex] > max)
                            {
                                roles[roleIndex].currentStats[statIndex] = max;
                            }
                        }
                    }

                    break;
                case 3:
                    if (altHitShape != null)
                    {
                        if (altHitShape.isStopped())
                        {
                            cancelSkill();
                        }
                        else
                        {
                            altHitShape.refresh(); // updates frame
                            updateEffectPositions(9, -1, -1);
                        }
                    }
                    else
                    {
                        // Plays animation at the hero's current position
                        altHitShape = GameResources.applyAction(skill.frames, altHitShape, 2, true, 15, facing);
                        // The start position is fixed at cast time, so the effect stays put while
                        // the hero moves, and updateEffectPositions hits from this point.
                        startX = mapX;
                        startY = mapY;
                    }

                    break;
                case 7: // support
                    // The break leaves skill set, because it skips the skill = null below.
                    if (skillEffects[0] != null && roles[roleIndex].buffs[0] != null)
                    {
                        break; // there is a buff already in action
                    }

                    // Weighted random pick of the buff
                    int total = 0;
                    int len = skill.stateChances.length;

                    for (int i = 0; i < len; i++)
                    {
                        total += skill.stateChances[i];
                    }

                    // Example: chances 30, 50 and 20 total 100; a draw of 60 passes the first (60
                    // > 30, leaving 30) and picks the second (30 <= 50). If no entry is picked, no
                    // buff is set, but skill is still cleared.
                    int p = GameUtil.randomInt(0, total);

                    for (int n = 0; n < len; n++)
                    {
                        new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=1").toString();

                        if (p > skill.stateChances[n])
                        {
                            p -= skill.stateChances[n];
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=7").toString();
                            continue;
                        }
                        else
                        {
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill.states).append(";flag=2").toString();
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(roles[roleIndex].buffs[0]).append(";flag=21").toString();
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill.states.length).append(";flag=22").toString();
                            // Set as currently active buff
                            roles[roleIndex].buffs[0] = skill.states[n];
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=3").toString();
                            roles[roleIndex].buffDurations[0] = skill.stateDurations[n];
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=4").toString();
                            roles[roleIndex].buffStartTimes[0] = System.currentTimeMillis();
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=5").toString();

                            // Create buff animation
                            skillEffects[0] = GameResources.applyAction(roles[roleIndex].buffs[0].frames, skillEffects[0], -1, true, 15, facing);
                            new StringBuffer("i=").append(n).append(";ran=").append(p).append(";skill=").append(skill).append(";flag=6").toString();
                            break;
                        }
                    }

                    skill = null; // support skill itself does not play action
                    break;
            }
        }
    }

    /**
     * Runs the damage pass for every active effect: applyAreaAttack is called for the main hit
     * animation at the hero, the skill animation at startX and startY, each buff aura at the hero
     * and, for role 1, every marker at its own position. Each call's returned frame is stored so
     * the same frame is not counted twice. direction is passed on as applyAreaAttack's
     * knockbackSpeed.
     */
    private void updateEffectPositions(int index, int direction, int attr)
    {
        if (!GameResources.reversed)
        {
            return;
        }

        if (hitShape != null)
        {
            effectIndexMain = applyAreaAttack(9, direction, hitShape, effectIndexMain, mapX, mapY, -1); // main attack animation
        }

        if (altHitShape != null)
        {
            effectIndexAlt = applyAreaAttack(9, direction, altHitShape, effectIndexAlt, startX, startY, -1); // alternate attack animation
        }

        for (int i = 0; i < 2; i++)
        {
            if (skillEffects[i] != null) // if buff animation exists
            {
                effectIndices[i] = applyAreaAttack(9, direction, skillEffects[i], effectIndices[i], mapX, mapY, -1);
            }
        }

        if (roleIndex == 1)
        {
            for (int i = 0; i < 5; i++)
            {
                if (markers[i] != null)
                {
                    markers[i].index = applyAreaAttack(9, direction, markers[i].item, markers[i].index, markers[i].row, markers[i].column, -1);
                }
            }
        }
    }

    /**
     * Advances each marker and frees its slot when the animation stops. Every advanced marker
     * triggers a full damage pass, and the per-effect frame memories keep these repeated passes
     * from hitting twice within one frame.
     */
    private void updateMarkers()
    {
        if (!GameResources.reversed)
        {
            return;
        }

        for (int m = 0; m < 5; m++)
        {
            if (markers[m] != null)
            {
                if (markers[m].item.isStopped())
                {
                    markers[m] = null;
                }
                else
                {
                    markers[m].item.refresh();
                    updateEffectPositions(9, -1, -1);
                }
            }
        }
    }

    /**
     * Returns the active role's value for stat id category after buff and skill modifiers. Both
     * buff slots apply in order, each to the running value, and then every skill target of the
     * same type.
     */
    public final int computeStat(byte category)
    {
        // Find corresponding attribute type
        int index = GameResources.indexOf(GameResources.typeOneSlots, category);

        // Role base attribute
        int k = roles[roleIndex].currentStats[index];

        // Buff modifiers (StateData.data is ordered by typeZeroSlots)
        int stateIndex = GameResources.indexOf(GameResources.typeZeroSlots, category);
        for (int i = 0; i < 2; i++)
        {
            if (roles[roleIndex].buffs[i] != null && roles[roleIndex].buffs[i].data != null)
            {
                switch (roles[roleIndex].buffs[i].effectType)
                {
                    case 0: // subtract
                        switch (roles[roleIndex].buffs[i].valueMode)
                        {
                            case 0: // fixed value
                            {
                                k -= roles[roleIndex].buffs[i].data[stateIndex];
                                break;
                            }
                            case 1: // percent value
                            {
                                // Percent buffs scale the running value. Example: k = 200 with
                                // modifier 25 gives 200 - 50 = 150 for subtract, or 250 for add.
                                // Buff modifiers are indexed by position in typeZeroSlots, not id.
                                k -= k * roles[roleIndex].buffs[i].data[stateIndex] / 100;
                                break;
                            }
                        }

                        break;
                    case 1: // add
                        switch (roles[roleIndex].buffs[i].valueMode)
                        {
                            case 0: // fixed value
                            {
                                k += roles[roleIndex].buffs[i].data[stateIndex];
                                break;
                            }
                            case 1: // percent value
                            {
                                k += k * roles[roleIndex].buffs[i].data[stateIndex] / 100;
                                break;
                            }
                        }

                        break;
                }
            }
        }

        // Active skill modifiers
        if (skill != null)
        {
            int len = skill.targets.length;

            for (int i = 0; i < len; i++)
            {
                if (category == skill.targets[i].type)
                {
                    switch (skill.targets[i].formula) // add type
                    {
                        case 0: // add
                        {
                            k += skill.targets[i].amount;
                            break;
                        }
                        case 1: // percent value
                        {
                            // A skill percent sets the value to that percent rather than adding
                            // it: 150 at 120 gives 180.
                            k = k * skill.targets[i].amount / 100;
                            break;
                        }
                    }
                }
            }
        }

        return k;
    }

    /**
     * Chooses target among active monsters near the hero. Role 0 searches within 48 and takes the
     * first match in GameCanvas2.monsters order; role 1 searches within 110, sorts by distance,
     * takes the nearest, marks it with an animation and records its direction in focusIndex. The
     * previous role 1 target loses its marker animation first.
     */
    private void refreshTargets()
    {
        int dis = 48;  // targetable distance
        boolean f = true;

        if (roleIndex == 1)
        {
            dis = 110;
            f = false;

            if (target != null)
            {
                if (target instanceof Monster2)
                {
                    Monster2 t = (Monster2) target;
                    t.altShape = null;
                }

                if (target instanceof Monster)
                {
                    Monster t = (Monster) target;
                    t.altShape = null;
                }
            }
        }

        // The previous target is dropped even when no monster is found, which leaves target null.
        target = null;
        targets.removeAllElements();

        int t = 0;
        Unit u;

        for (int i = 0, len = GameCanvas2.monsters.size(); i < len; i++)
        {
            if (GameCanvas2.monsters.elementAt(i) instanceof Monster)
            {
                Monster mon = (Monster) GameCanvas2.monsters.elementAt(i);

                if (mon.active && !mon.inactive && isNear(mon, dis, f)) // hittable monster
                {
                    targets.addElement(mon);
                }
            }
            else
            {
                Monster2 mon = (Monster2) GameCanvas2.monsters.elementAt(i);

                if (mon.active && mon.state == 0 && !mon.inactive && isNear(mon, dis, f)) // hittable monster
                {
                    targets.addElement(mon);
                }
            }
        }

        if ((t = targets.size()) > 0)
        {
            if (roleIndex == 1)
            {
                // Sort by distance
                for (int i = 0; i < t; i++)
                {
                    // Each pass moves the closest remaining unit to position i, so index 0 ends up
                    // nearest.
                    for (int j = i + 1; j < t; j++)
                    {
                        Unit p1 = (Unit) targets.elementAt(j);
                        Unit p2 = (Unit) targets.elementAt(i);
                        int d1 = GameUtil.distance(p1.mapX, p1.mapY, mapX, mapY);
                        int d2 = GameUtil.distance(p2.mapX, p2.mapY, mapX, mapY);

                        if (d1 < d2)
                        {
                            targets.setElementAt(p2, j);
                            targets.setElementAt(p1, i);
                        }
                    }
                }
            }

            u = (Unit) targets.elementAt(0);

            if (roleIndex == 1)
            {
                int[] dirs = directionTo(u.mapX, u.mapY);
                focusIndex = dirs[0];
                u.altShape = GameResources.applyAction(roles[roleIndex].effects, u.altShape, -1, true, 17, facing);
            }

            target = u;
        }

        targets.removeAllElements();
    }

    /**
     * Uses one of itemId from the inventory stacks and returns true when it did. Nothing happens
     * when none are held or when the goods' count is above 0. Each slot adds to a current stat,
     * either a flat bonus or a percent of its maximum, capped at that maximum: maximum 400 at 25
     * percent adds 100. One item is removed afterwards.
     */
    protected final boolean useItem(short itemId)
    {
        boolean h = false;
        int count = 0;

        for (int i = 0; i < inventory.size(); i++)
        {
            short[] dd = (short[]) inventory.elementAt(i);

            if (dd[0] == 2 && dd[1] == itemId)
            {
                count += dd[2];
                h = true;
            }
        }

        if (count > 0)
        {
            Goods item = GameResources.getGoods(itemId);

            if (item.count <= 0)
            {
                int len = item.slotTypes.length;

                if (len > 0)
                {
                    byte attr = 0;
                    int value = 0;

                    for (int i = 0; i < len; i++)
                    {
                        attr = item.slotTypes[i];
                        int index = GameResources.indexOf(GameResources.typeOneSlots, item.slotTypes[i]);

                        switch (item.slotValues[i]) // formula
                        {
                            case 0: // add
                                value = item.slotBonuses[i];
                                roles[roleIndex].currentStats[index] += value;
                                break;
                            case 1: // percent value
                                value = roles[roleIndex].maxStats[index] * item.slotBonuses[i] / 100;
                                roles[roleIndex].currentStats[index] += value;
                                break;
                        }

                        if (roles[roleIndex].currentStats[index] > roles[roleIndex].maxStats[index])
                        {
                            roles[roleIndex].currentStats[index] = roles[roleIndex].maxStats[index];
                        }
                    }

                    switch (autoUse)
                    {
                        case 0:
                            GameCanvas2.inventoryList.addElement(new StringBuffer("使用").append(item.name).append("成功！").toString());
                            break;
                        case 1:
                            GameCanvas2.inventoryList.addElement(new StringBuffer("自动使用").append(item.name).append("成功！").toString());
                            break;
                    }

                    // The floating number follows the last slot type only: 4 queues phase 0 and 6
                    // queues phase 1, each carrying the amount added.
                    switch (attr)
                    {
                        case 4:
                        {
                            Event event = new Event();
                            event.timestamp = System.currentTimeMillis();
                            event.count = 0;
                            event.phase = 0;
                            event.id = value;
                            effects.addElement(event);
                            break;
                        }
                        case 6:
                        {
                            Event event = new Event();
                            event.timestamp = System.currentTimeMillis();
                            event.count = 0;
                            event.phase = 1;
                            event.id = value;
                            effects.addElement(event);
                            break;
                        }
                    }
                }

                removeItem(2, itemId, 1);

                // When this was the last one, every quick slot and every hotkey of any role
                // pointing at it is cleared, the goods are released if they have no effects, and
                // the method returns before count is set.
                if (count <= 1) // last one used: clear shortcuts
                {
                    for (int i = 0; i < 2; i++)
                    {
                        if (quickSlots[i] == item.id)
                        {
                            quickSlots[i] = 0;
                        }
                    }

                    int roleCount = roles.length;

                    for (int i = 0; i < roleCount; i++)
                    {
                        for (int j = 0; j < 4; j++)
                        {
                            if (roles[i].hotkeys[j][0] == 2 && roles[i].hotkeys[j][1] == item.id)
                            {
                                roles[i].hotkeys[j][0] = 0;
                                roles[i].hotkeys[j][1] = 0;
                            }
                        }
                    }

                    if (item.effects.length <= 0)
                    {
                        item.release();
                    }

                    return h;
                }

                // Otherwise count is set to the goods' quality, and useItem refuses this item
                // until count is back at 0 or below.
                item.count = item.quality;
            }
            else
            {
                h = false;
            }
        }

        return h;
    }

    /**
     * Builds the hero from /role/index.bin. The effect, buff and marker arrays are created before
     * load() because load() writes buff animations into skillEffects. A loaded hero starts in
     * state 6 if it was flying and standing otherwise, and a new game receives 9 each of items 1
     * and 4. Exceptions are printed and leave a partly built hero.
     */
    public Hero(boolean loadSave)
    {
        StringBuffer file = new StringBuffer();
        file.append("/role/");
        file.append("index.bin");

        // The resource holds a short role count, then per role a short id followed by data that
        // GameUtil.readUtf8String passes over.
        DataInputStream input = new DataInputStream("".getClass().getResourceAsStream(file.toString()));

        try
        {
            short total = input.readShort();
            roles = new Role[total];

            for (int i = 0; i < total; i++)
            {
                short roleId = input.readShort();
                // Each Role is constructed with loadSave and levelled with applyLevel(true);
                // loadProgress rises once per role and twice more below.
                roles[i] = new Role(roleId, loadSave);
                GameUtil.readUtf8String(input);
                roles[i].applyLevel(true);
                GameLoop.scene.loadProgress++;
            }

            input.close();
            quickSlots[0] = 0;
            quickSlots[1] = 0;
            effects = new Vector();
            skillEffects = new Animation[2];
            effectIndices = new int[2];

            for (int i = 0; i < 2; i++)
            {
                effectIndices[i] = -1;
            }

            markers = new Slot[5];

            if (loadSave)
            {
                load(GameLoop.slot);
            }

            GameLoop.scene.loadProgress++;

            // setState(6) does not touch the combo, which is why the three combo fields are reset
            // explicitly right after.
            if (flying)
            {
                setState(6);
            }
            else
            {
                setState(0);
            }

            attackCombo = 0;
            comboFresh = true;
            comboTime = 0L;
            GameLoop.scene.loadProgress++;

            if (!loadSave)
            {
                tryAddItem(2, 1, 9);
                tryAddItem(2, 4, 9);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Draws in layers from the bottom: queued effect events, the hero's action animation, buff
     * auras, the icon 35 pixels above, the skill animation at its anchor, the level-up animation
     * and the markers. Screen positions are map positions minus the camera, and a hidden hero
     * draws nothing.
     */
    public final void paint(Graphics g)
    {
        if (inactive)
        {
            return;
        }

        int px = mapX - GameCanvas2.gameMap.cameraX;
        int py = mapY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
        drawEffects(g, px, py, 1);

        if (hitShape != null)
        {
            hitShape.draw(g, px, py);
        }

        if (GameResources.reversed)
        {
            for (int i = 0; i < 2; i++)
            {
                if (skillEffects[i] != null)
                {
                    skillEffects[i].draw(g, px, py);
                }
            }
        }

        if (iconShape != null)
        {
            iconShape.draw(g, px, py - 35);
        }

        if (altHitShape != null)
        {
            int px2 = startX - GameCanvas2.gameMap.cameraX;
            int py2 = startY - GameCanvas2.gameMap.cameraY;

            // A negative anchor, as set by type 1 skills, makes the animation follow the hero.
            if (startX < 0)
            {
                px2 = mapX - GameCanvas2.gameMap.cameraX;
            }

            if (startY < 0)
            {
                py2 = mapY - GameCanvas2.gameMap.cameraY;
            }

            altHitShape.draw(g, px2, py2);
        }

        if (levelUpEffect != null)
        {
            levelUpEffect.draw(g, px, py);
        }

        if (GameResources.reversed)
        {
            for (int m = 0; m < 5; m++)
            {
                if (markers[m] != null && markers[m].item != null)
                {
                    int px2 = markers[m].row - GameCanvas2.gameMap.cameraX;
                    int py2 = markers[m].column - GameCanvas2.gameMap.cameraY;
                    markers[m].item.draw(g, px2, py2);
                }
            }
        }
    }
}
