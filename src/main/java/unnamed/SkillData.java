/*
 * Holds one skill definition loaded from "/skill/<id>.bin" in a fixed field order. That data
 * covers the name, level, type, icon, effect ids, effect records, bonus targets and the states the
 * skill applies. The icon comes from GameResources.skillImageCache and the states from
 * GameResources.getStateData. load() reads the animation slots from "/skill/<id>.a" and asks each
 * state to load its own frames. release() drops the data, releases the slots and removes the skill
 * from GameResources.skillDataCache under its id string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SkillData {
    public short id;
    public String name;
    private int frameCount;
    public byte type;
    public Image icon;
    private int iconId;
    public short[] effectIds;
    public byte[] effectTypes;
    public byte[] effectParams;
    public byte[] effectFlags;
    public short[] effectValues;
    public Bonus[] targets;
    public StateData[] states;
    public byte[] stateChances;
    public byte[] stateDurations;
    public AnimSlot[] frames;
    public int level = 0;
    public int cooldown;
    public int duration;

    /**
     * Read errors are printed, not thrown. Fields read before the failure keep their values, and
     * the rest keep their defaults, with frameCount at 0, so no frames get loaded.
     */
    public SkillData(short id, boolean loadNow) {
        this.id = id;
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/skill/").append(this.id).append(".bin").toString()));

        try {
            this.name = GameUtil.readUtf8String(stream);
            this.level = stream.readByte();
            stream.readByte();
            this.type = stream.readByte();
            stream.readByte();
            this.iconId = stream.readShort();
            // Hashtable.get yields null for a missing key, so the icon stays null unless the cache
            // already holds an image under this icon id string.
            this.icon = (Image)GameResources.skillImageCache.get((new StringBuffer()).append(this.iconId).toString());
            byte effectIdCount = stream.readByte();
            this.effectIds = new short[effectIdCount];

            // Counts are read as signed bytes, so each list holds at most 127 entries. Each effect
            // id is preceded by one unused byte.
            for(int index = 0; index < effectIdCount; ++index) {
                stream.readByte();
                this.effectIds[index] = stream.readShort();
            }

            byte effectCount = stream.readByte();
            this.effectTypes = new byte[effectCount];
            this.effectParams = new byte[effectCount];
            this.effectFlags = new byte[effectCount];
            this.effectValues = new short[effectCount];

            for(int index = 0; index < effectCount; ++index) {
                this.effectTypes[index] = stream.readByte();
                this.effectParams[index] = stream.readByte();
                this.effectFlags[index] = stream.readByte();
                this.effectValues[index] = stream.readShort();
                // An effect of type 3 supplies the duration. With several, the last one wins, and
                // with none the duration stays 0.
                if (this.effectTypes[index] == 3) {
                    this.duration = this.effectValues[index];
                }
            }

            byte targetCount = stream.readByte();
            this.targets = new Bonus[targetCount];

            // Each record is type, unused byte, attribute, unused byte, formula, then a short
            // amount. An IOException here is printed and the loop goes on to the next record
            // instead of leaving the constructor.
            for(int index = 0; index < targetCount; ++index) {
                this.targets[index] = new Bonus();
                Bonus bonus = this.targets[index];
                try {
                    bonus.type = stream.readByte();
                    stream.readByte();
                    bonus.attribute = stream.readByte();
                    stream.readByte();
                    bonus.formula = stream.readByte();
                    bonus.amount = stream.readShort();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            byte stateCount = stream.readByte();
            this.states = new StateData[stateCount];
            this.stateChances = new byte[stateCount];
            this.stateDurations = new byte[stateCount];

            // Each state entry is a short state id, a chance byte and a duration byte, kept in
            // parallel arrays.
            for(int index = 0; index < stateCount; ++index) {
                this.states[index] = GameResources.getStateData(stream.readShort());
                this.stateChances[index] = stream.readByte();
                this.stateDurations[index] = stream.readByte();
            }

            this.frameCount = stream.readByte();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With loadNow false, the caller must call load() before the frames are used.
        if (loadNow && this.frameCount > 0) {
            this.load();
        }

    }

    /**
     * Any earlier slots are released before reading, so calling load() again does not keep the old
     * slots alive. The states load their frames even when the skill itself has no frames.
     */
    public final void load() {
        if (this.frameCount > 0) {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/skill/").append(this.id).append(".a").toString()));

            try {
                this.releaseFrames();
                this.frames = GameResources.readActionSlots(stream, true);
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (this.states != null) {
            int length = this.states.length;

            for(int index = 0; index < length; ++index) {
                this.states[index].loadFrames();
            }

        }
    }

    /**
     * The states are only dropped, not cleared: stateDataCache shares them with other skills,
     * goods and buffs (the next level of a skill is loaded before this one is released). The icon
     * reference is dropped but left in skillImageCache.
     */
    public final void release() {
        // The cache key is the skill id as a string, the same form used to remove the entry at the
        // end.
        String key = (new StringBuffer()).append(this.id).toString();
        this.effectIds = null;
        this.effectTypes = null;
        this.effectParams = null;
        this.effectFlags = null;
        this.effectValues = null;
        this.targets = null;
        this.stateChances = null;
        this.stateDurations = null;
        this.icon = null;
        if (this.states != null) {
            int length = this.states.length;

            for(int index = 0; index < length; ++index) {
                if (this.states[index] != null) {
                    this.states[index] = null;
                }
            }
        }

        this.states = null;
        this.releaseFrames();
        GameResources.skillDataCache.remove(key);
    }

    /**
     * Releases each slot, then drops the array, so a second call does nothing.
     */
    public final void releaseFrames() {
        if (this.frames != null) {
            int length = this.frames.length;

            for(int index = 0; index < length; ++index) {
                if (this.frames[index] != null) {
                    this.frames[index].release();
                    this.frames[index] = null;
                }
            }

            this.frames = null;
        }
    }
}
