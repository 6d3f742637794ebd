/*
 * Loads the game's static data tables and shared images at startup, and then serves as a keyed
 * store of game objects that are built on first use. loadAll must run before anything else here:
 * it reads the packed resource files in a fixed order, because the slot and task tables read from
 * base.bin feed buildSlotIndex and buildActiveTaskIds. The later lookups, readValues and
 * readActionSlots depend on those tables. The getX methods key each Hashtable by the decimal text
 * of an id, and the matching releaseX methods drop one entry. reset clears the per-game state and
 * caches, but keeps the loaded indices and the image caches.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import base.GameLoop;

public final class GameResources {
    public static int mode = 1;
    /**
     * When true, readActionSlots skips side 0 instead of side 1 and marks each animation as
     * reversed; getSkillData and getStateData pass this flag to new objects.
     */
    public static boolean reversed = false;
    public static boolean paused = false;
    /**
     * Wrapped lines of the help text; helpPageSize lines make one page, and helpPageCount holds
     * the zero-based index of the last page.
     */
    public static String[] helpPages;
    public static int helpPageSize;
    public static int helpPageCount;
    public static int helpPageIndex;
    /**
     * The slot tables below have 12 entries each, filled from base.bin. An entry with slotEnabled
     * > 0 is in use; its slotCategories value decides which typed index lists it (0 lists it
     * everywhere), slotTypes gives its stored width, and slotFlags suppresses reading for type 1.
     */
    private static byte[] slotEnabled;
    private static byte[] slotTypes;
    private static byte[] slotCategories;
    private static byte[] slotFlags;
    /**
     * Slot numbers in ascending order, one array per record type, built by buildSlotIndex;
     * readValues maps its i-th value to the i-th entry here.
     */
    public static byte[] typeZeroSlots;
    public static byte[] typeOneSlots;
    public static byte[] typeTwoSlots;
    /**
     * One int for each record in base.bin; the tag byte and name stored with each value are read
     * and discarded.
     */
    public static int[] baseValues;
    private static byte[] taskIds;
    private static byte[] taskFlags;
    /**
     * Ids from taskIds whose taskFlags entry is positive, kept in table order.
     */
    public static byte[] activeTaskIds;
    public static short[] equipIds;
    public static short[] goodsIds;
    private static short[] skillIds;
    private static String[] equipNames;
    public static String[] goodsNames;
    private static String[] skillNames;
    /**
     * Images from the equip, goods and skill index files, keyed by the decimal image id, so
     * entries that share an image id load it only once.
     */
    public static Hashtable equipImageCache = new Hashtable();
    public static Hashtable goodsImageCache = new Hashtable();
    public static Hashtable skillImageCache = new Hashtable();
    /**
     * Map entries read from /map/index.bin; their state starts at 0 and is changed through
     * setMapState.
     */
    public static ItemEntry[] mapNodes;
    private static Group[] ceEntries;
    public static String[] wordList;
    public static String[] hsNames;
    public static int[] slotLevels = new int[3];
    public static String[] slotTitles = new String[]{"", "", ""};
    public static long[] slotTimes = new long[3];
    public static String[] slotLabels = new String[]{"", "", ""};
    public static Hashtable statusCache = new Hashtable();
    /**
     * Animations by decimal id; getEntry adds to an entry's refCount on a cache hit when asked to.
     */
    public static Hashtable entryCache = new Hashtable();
    public static Hashtable enemyTemplateCache = new Hashtable();
    public static Hashtable skillDataCache = new Hashtable();
    public static Hashtable equipmentCache = new Hashtable();
    public static Vector equipList = new Vector();
    public static Hashtable goodsCache = new Hashtable();
    public static Hashtable stateDataCache = new Hashtable();
    public static Hashtable headCache = new Hashtable();
    private static Hashtable hudElementCache = new Hashtable();
    public static Task[] tasks;
    public static Vector sessionObjects = new Vector();
    public static Vector sessionExtras = new Vector();
    public static Image n1Image;
    public static Image n1tImage;
    public static Image n1bImage;
    public static Image n2Image;
    public static Image n2tImage;
    public static Image n3Image;
    public static Image n3tImage;
    public static Image n4Image;
    public static Image n4tImage;
    public static Image missImage;
    public static Image misstImage;
    public static Image critImage;
    public static Image crittImage;
    public static Image num1Image;
    public static Image num3Image;
    public static Image num2Image;
    public static Image batterImage;
    public static Image batterbImage;
    public static Image eImage;
    public static Animation specialEffect;
    public static Animation[] effects;

    /**
     * Each resource file starts with a count, and its entries follow back to back. A read failure
     * is printed, and the rest of that try block is skipped, including its progress steps; the
     * following loaders still run. When every read succeeds, GameLoop.scene.loadProgress advances
     * sixteen times.
     */
    public static final void loadAll() {
        DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/hs.bin"));

        try {
            // The count is a signed byte, so this file can hold at most 127 names.
            hsNames = new String[dataInputStream.readByte()];

            for(int i = 0; i < hsNames.length; ++i) {
                hsNames[i] = GameUtil.readUtf8String(dataInputStream);
            }

            dataInputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/base.bin"));

        try {
            baseValues = new int[dataInputStream.readByte()];

            for(int i = 0; i < baseValues.length; ++i) {
                // A tag byte and a name come before each int; both are consumed only to move the
                // stream forward.
                dataInputStream.readByte();
                GameUtil.readUtf8String(dataInputStream);
                baseValues[i] = dataInputStream.readInt();
            }

            ++GameLoop.scene.loadProgress;
            // The slot block that follows always has 12 records of six fields each; the name and
            // the byte after it are read and dropped.
            slotEnabled = new byte[12];
            slotTypes = new byte[12];
            slotCategories = new byte[12];
            slotFlags = new byte[12];

            for(int i = 0; i < 12; ++i) {
                slotEnabled[i] = dataInputStream.readByte();
                GameUtil.readUtf8String(dataInputStream);
                dataInputStream.readByte();
                slotTypes[i] = dataInputStream.readByte();
                slotCategories[i] = dataInputStream.readByte();
                slotFlags[i] = dataInputStream.readByte();
            }

            ++GameLoop.scene.loadProgress;
            // The task block holds 9 pairs of id and flag; buildActiveTaskIds later keeps the ids
            // whose flag is positive.
            taskIds = new byte[9];
            taskFlags = new byte[9];

            for(int i = 0; i < 9; ++i) {
                taskIds[i] = dataInputStream.readByte();
                taskFlags[i] = dataInputStream.readByte();
            }

            dataInputStream.close();
            ++GameLoop.scene.loadProgress;
            n1Image = GameUtil.loadImage("/other/n1");
            n1tImage = GameUtil.loadImage("/other/n1t");
            n1bImage = GameUtil.loadImage("/other/n1b");
            n2Image = GameUtil.loadImage("/other/n2");
            n2tImage = GameUtil.loadImage("/other/n2t");
            n3Image = GameUtil.loadImage("/other/n3");
            n3tImage = GameUtil.loadImage("/other/n3t");
            n4Image = GameUtil.loadImage("/other/n4");
            n4tImage = GameUtil.loadImage("/other/n4t");
            num1Image = GameUtil.loadImage("/other/num1");
            num3Image = GameUtil.loadImage("/other/num3");
            num2Image = GameUtil.loadImage("/other/num2");
            ++GameLoop.scene.loadProgress;
            missImage = GameUtil.loadImage("/other/miss");
            misstImage = GameUtil.loadImage("/other/misst");
            critImage = GameUtil.loadImage("/other/crit");
            crittImage = GameUtil.loadImage("/other/critt");
            batterImage = GameUtil.loadImage("/other/batter");
            batterbImage = GameUtil.loadImage("/other/batterb");
            eImage = GameUtil.loadImage("/other/e.png");
            specialEffect = getEntry((short)225, true);
            ++GameLoop.scene.loadProgress;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // The calls below need the tables read above: buildSlotIndex reads slotEnabled and
        // slotCategories, and buildActiveTaskIds reads taskFlags.
        buildSlotIndex(0);
        ++GameLoop.scene.loadProgress;
        buildSlotIndex(1);
        ++GameLoop.scene.loadProgress;
        buildSlotIndex(2);
        ++GameLoop.scene.loadProgress;
        loadMapIndex();
        ++GameLoop.scene.loadProgress;
        buildActiveTaskIds();
        ++GameLoop.scene.loadProgress;
        loadEffectTable();
        ++GameLoop.scene.loadProgress;
        loadEquipIndex();
        ++GameLoop.scene.loadProgress;
        loadGoodsIndex();
        ++GameLoop.scene.loadProgress;
        loadSkillIndex();
        ++GameLoop.scene.loadProgress;
        loadTaskIndex();
        ++GameLoop.scene.loadProgress;
        loadWords();
        ++GameLoop.scene.loadProgress;
    }

    /**
     * Reads the word list from /word.bin: a byte count, then that many UTF-8 strings.
     */
    private static final void loadWords() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/word.bin"));

        try {
            wordList = new String[stream.readByte()];

            for(int i = 0; i < wordList.length; ++i) {
                wordList[i] = GameUtil.readUtf8String(stream);
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Makes two passes over the 12 slots, the first to count the matches and the second to fill an
     * array of exactly that size. Type 0 takes every enabled slot, type 1 takes enabled slots with
     * category 0 or 1, and any other type takes category 0 or 2. For example, if slots 0, 3 and 5
     * are the only enabled ones, with categories 0, 1 and 2, the results are [0,3,5], [0,3] and
     * [0,5].
     */
    private static final void buildSlotIndex(int type) {
        byte count = 0;

        for(int slot = 0; slot < 12; ++slot) {
            if (type == 0) {
                if (slotEnabled[slot] <= 0) {
                    continue;
                }
            } else if (type == 1) {
                if (slotEnabled[slot] <= 0 || slotCategories[slot] != 0 && slotCategories[slot] != 1) {
                    continue;
                }
            } else if (slotEnabled[slot] <= 0 || slotCategories[slot] != 0 && slotCategories[slot] != 2) {
                continue;
            }

            ++count;
        }

        // The test in this fill pass must match the counting pass above, or the array is sized
        // wrongly for the slots written into it.
        if (type == 0) {
            typeZeroSlots = new byte[count];
            int pos = 0;

            for(byte slot = 0; slot < 12; ++slot) {
                if (slotEnabled[slot] > 0) {
                    typeZeroSlots[pos++] = slot;
                }
            }
        } else if (type == 1) {
            typeOneSlots = new byte[count];
            int pos = 0;

            for(byte slot = 0; slot < 12; ++slot) {
                if (slotEnabled[slot] > 0 && (slotCategories[slot] == 0 || slotCategories[slot] == 1)) {
                    typeOneSlots[pos++] = slot;
                }
            }
        } else {
            typeTwoSlots = new byte[count];
            int pos = 0;

            for(byte slot = 0; slot < 12; ++slot) {
                if (slotEnabled[slot] > 0 && (slotCategories[slot] == 0 || slotCategories[slot] == 2)) {
                    typeTwoSlots[pos++] = slot;
                }
            }
        }

    }

    /**
     * Linear scan that returns the position of the first element equal to value, or -1 when there
     * is none or the array is empty.
     */
    public static final int indexOf(byte[] values, byte value) {
        int index = -1;
        int length = values.length;

        for(int i = 0; i < length; ++i) {
            if (values[i] == value) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Counts the positive flags first to size the array, then walks backwards with count as a
     * falling write position. For example, with flags [0,1,0,1], count is 2; i=3 writes position
     * 1, and i=1 writes position 0.
     */
    private static final void buildActiveTaskIds() {
        int count = 0;

        for(int i = 0; i < 9; ++i) {
            if (taskFlags[i] > 0) {
                ++count;
            }
        }

        activeTaskIds = new byte[count];
        int i = 9;

        // fill from the back so the active ids keep their original order
        while(true) {
            --i;
            if (i < 0) {
                return;
            }

            if (taskFlags[i] > 0) {
                activeTaskIds[--count] = taskIds[i];
            }
        }
    }

    /**
     * Reads /map/index.bin: a short count, then for each node an id, a name and a type; every
     * node's state starts at 0.
     */
    private static final void loadMapIndex() {
        StringBuffer path;
        (path = new StringBuffer()).append("/map/");
        path.append("index.bin");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            mapNodes = new ItemEntry[stream.readShort()];

            for(int i = 0; i < mapNodes.length; ++i) {
                mapNodes[i] = new ItemEntry();
                mapNodes[i].id = stream.readShort();
                mapNodes[i].name = GameUtil.readUtf8String(stream);
                mapNodes[i].type = stream.readByte();
                mapNodes[i].state = 0;
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets the state of only the first node with a matching id; an unknown id changes nothing.
     */
    public static final void setMapState(short id, byte state) {
        int length = mapNodes.length;

        for(int i = 0; i < length; ++i) {
            if (mapNodes[i].id == id) {
                mapNodes[i].state = state;
                break;
            }
        }

    }

    /**
     * Reads /equip/index.bin: a short count, then an id, a name and an image id for each entry. A
     * negative image id means the entry has no image. Otherwise the image at /equip/<imageId> is
     * loaded unless that id is already cached. The image path buffer is reused, and it is cleared
     * after each load so that the paths do not run together.
     */
    private static final void loadEquipIndex() {
        StringBuffer path;
        (path = new StringBuffer()).append("/equip/");
        path.append("index.bin");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            equipIds = new short[stream.readShort()];
            equipNames = new String[equipIds.length];
            StringBuffer imagePath = new StringBuffer();

            short imageId;
            for(int i = 0; i < equipIds.length; ++i) {
                equipIds[i] = stream.readShort();
                equipNames[i] = GameUtil.readUtf8String(stream);
                if ((imageId = stream.readShort()) >= 0 && !equipImageCache.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/equip/");
                    imagePath.append(imageId);
                    equipImageCache.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadImage(imagePath.toString(), false));
                    imagePath.delete(0, imagePath.length());
                }
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Linear search that returns the name for the first matching id, or null if the id is not
     * listed.
     */
    public static final String findEquipName(short id) {
        int length = equipIds.length;

        for(int i = 0; i < length; ++i) {
            if (equipIds[i] == id) {
                return equipNames[i];
            }
        }

        return null;
    }

    /**
     * Reads /ce.bin. Each group holds a class id, a name that is skipped, a short-counted list of
     * member ids, and a byte-counted list of cells, each cell being a row and a short value. Each
     * group's table is 8 by 5.
     */
    private static final void loadEffectTable() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ce.bin"));

        try {
            ceEntries = new Group[stream.readByte()];

            for(int i = 0; i < ceEntries.length; ++i) {
                ceEntries[i] = new Group();
                ceEntries[i].classId = stream.readByte();
                GameUtil.readUtf8String(stream);
                short memberCount = stream.readShort();
                ceEntries[i].ids = new short[memberCount];

                for(short m = 0; m < memberCount; ++m) {
                    ceEntries[i].ids[m] = stream.readShort();
                }

                byte cellCount = stream.readByte();
                byte row = 0;
                ceEntries[i].table = new short[8][5];

                // The row comes from the stream and is 1-based, so it must lie in 1..8. The column
                // is not stored; it comes from the running cell index modulo 5. For example, the
                // cell at index 7 with row 2 lands in table[1][2].
                for(int cell = 0; cell < cellCount; ++cell) {
                    row = stream.readByte();
                    ceEntries[i].table[row - 1][cell % 5] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the first group whose class id matches, or null.
     */
    public static final Group findEffectEntry(byte id) {
        int length = ceEntries.length;

        for(int i = 0; i < length; ++i) {
            if (ceEntries[i].classId == id) {
                return ceEntries[i];
            }
        }

        return null;
    }

    /**
     * Same layout and image caching as loadEquipIndex, but reading /goods/index.bin and loading
     * images from /goods/<imageId>.
     */
    private static final void loadGoodsIndex() {
        StringBuffer path;
        (path = new StringBuffer()).append("/goods/");
        path.append("index.bin");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            goodsIds = new short[stream.readShort()];
            goodsNames = new String[goodsIds.length];
            StringBuffer imagePath = new StringBuffer();

            short imageId;
            for(int i = 0; i < goodsIds.length; ++i) {
                goodsIds[i] = stream.readShort();
                goodsNames[i] = GameUtil.readUtf8String(stream);
                if ((imageId = stream.readShort()) >= 0 && !goodsImageCache.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/goods/");
                    imagePath.append(imageId);
                    goodsImageCache.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadImage(imagePath.toString(), false));
                    imagePath.delete(0, imagePath.length());
                }
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Linear search that returns the name for the first matching id, or null if the id is not
     * listed.
     */
    public static final String findGoodsName(short id) {
        int length = goodsIds.length;

        for(int i = 0; i < length; ++i) {
            if (goodsIds[i] == id) {
                return goodsNames[i];
            }
        }

        return null;
    }

    /**
     * Same layout and image caching as loadEquipIndex, but reading /skill/index.bin and loading
     * images from /skill/<imageId>.
     */
    private static final void loadSkillIndex() {
        StringBuffer path;
        (path = new StringBuffer()).append("/skill/");
        path.append("index.bin");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            skillIds = new short[stream.readShort()];
            skillNames = new String[skillIds.length];
            StringBuffer imagePath = new StringBuffer();

            short imageId;
            for(int i = 0; i < skillIds.length; ++i) {
                skillIds[i] = stream.readShort();
                skillNames[i] = GameUtil.readUtf8String(stream);
                if ((imageId = stream.readShort()) >= 0 && !skillImageCache.containsKey((new StringBuffer()).append(imageId).toString())) {
                    imagePath.append("/skill/");
                    imagePath.append(imageId);
                    skillImageCache.put((new StringBuffer()).append(imageId).toString(), GameUtil.loadImage(imagePath.toString(), false));
                    imagePath.delete(0, imagePath.length());
                }
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Linear search that returns the name for the first matching id, or null if the id is not
     * listed.
     */
    public static final String findSkillName(short id) {
        int length = skillIds.length;

        for(int i = 0; i < length; ++i) {
            if (skillIds[i] == id) {
                return skillNames[i];
            }
        }

        return null;
    }

    /**
     * Reads /task/index.bin as a short count followed by pairs of id and title. A count of zero or
     * less leaves tasks as it was.
     */
    private static final void loadTaskIndex() {
        StringBuffer path;
        (path = new StringBuffer()).append("/task/");
        path.append("index.bin");
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            short count;
            if ((count = stream.readShort()) > 0) {
                tasks = new Task[count];

                for(int i = 0; i < tasks.length; ++i) {
                    tasks[i] = new Task();
                    tasks[i].id = stream.readShort();
                    tasks[i].title = GameUtil.readUtf8String(stream);
                }
            }

            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the first task with a matching id, or null.
     */
    public static final Task findTask(short id) {
        int length = tasks.length;

        for(int i = 0; i < length; ++i) {
            if (tasks[i].id == id) {
                return tasks[i];
            }
        }

        return null;
    }

    /**
     * Counts the tasks whose state equals the given value; reset sets every state back to 0.
     */
    public static final int countTasksWithState(byte state) {
        int count = 0;

        for(int i = 0; i < tasks.length; ++i) {
            if (tasks[i].state == state) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Reads count values for one record into values[0..count). Value i belongs to the i-th slot in
     * the index array chosen by type, and that slot's slotTypes entry picks the width: 0 reads a
     * byte, 1 a short, 2 an int. Any other width writes -1 without consuming input. count must not
     * exceed the chosen index array. Any exception is printed, and later values are left as they
     * were.
     */
    public static final void readValues(DataInputStream stream, int[] values, int count, int type) {
        try {
            for(int i = 0; i < count; ++i) {
                byte slot = 0;
                switch(type) {
                    case 1:
                        slot = typeOneSlots[i];
                        break;
                    case 2:
                        slot = typeTwoSlots[i];
                        break;
                    default:
                        slot = typeZeroSlots[i];
                }

                byte valueType = slotTypes[slot];
                // flagged slots carry no stored value for type 1
                if (type != 1 || slotFlags[slot] <= 0) {
                    // The stream layout must match the slot tables exactly; if one width is wrong,
                    // every later value is misread.
                    switch(valueType) {
                        case 0:
                            values[i] = stream.readByte();
                            break;
                        case 1:
                            values[i] = stream.readShort();
                            break;
                        case 2:
                            values[i] = stream.readInt();
                            break;
                        default:
                            values[i] = -1;
                    }
                }
            }

            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final AnimSlot[] readActionSlots(DataInputStream stream, boolean filter) throws IOException {
        return readActionSlots(stream, 0, filter);
    }

    /**
     * Reads a byte count, then for each slot an animation id, an action, a direction and a side.
     * When filter is set, slots on the skipped side stay null in the array, so the array keeps one
     * position for each record. Every other slot gets a shared Animation from getEntry, adding to
     * its refCount, along with the current reversed flag and the given time offset.
     */
    public static final AnimSlot[] readActionSlots(DataInputStream stream, int timeOffset, boolean filter) throws IOException {
        AnimSlot[] slots = new AnimSlot[stream.readByte()];

        for(int i = 0; i < slots.length; ++i) {
            int skipSide = 1;
            if (reversed) {
                skipSide = 0;
            }

            short animationId = stream.readShort();
            byte action = stream.readByte();
            byte direction = stream.readByte();
            byte side = stream.readByte();
            if (filter) {
                // The record is always read in full before it is discarded, which keeps the stream
                // aligned for the next slot.
                if (side == skipSide) {
                    slots[i] = null;
                } else {
                    (slots[i] = new AnimSlot()).animation = getEntry(animationId, true);
                    slots[i].action = action;
                    slots[i].direction = direction;
                    slots[i].animation.reversed = reversed;
                    slots[i].animation.timeOffset = timeOffset;
                }
            } else {
                (slots[i] = new AnimSlot()).animation = getEntry(animationId, true);
                slots[i].action = action;
                slots[i].direction = direction;
                slots[i].animation.reversed = reversed;
                slots[i].animation.timeOffset = timeOffset;
            }
        }

        return slots;
    }

    /**
     * Returns the first non-null slot with the given action; a direction of -1 matches any
     * direction, and otherwise the direction must match too. The found animation's flip is reset
     * to -1, and takeOrFindSlot may then replace that value. Returns null for a null array or when
     * nothing matches.
     */
    private static final AnimSlot takeSlot(AnimSlot[] slots, byte action, byte direction) {
        AnimSlot found = null;
        if (slots != null) {
            int length = slots.length;

            for(int i = 0; i < length; ++i) {
                if (direction == -1) {
                    if (slots[i] != null && slots[i].action == action) {
                        (found = slots[i]).animation.flip = -1;
                        break;
                    }
                } else if (slots[i] != null && slots[i].action == action && slots[i].direction == direction) {
                    (found = slots[i]).animation.flip = -1;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * The exact match is tried first. If it fails, direction 0 falls back to 3 and direction 1 to
     * 2, both with flip -1, while direction 2 falls back to 3 and direction 3 to 2, both with flip
     * 0. Any other direction leaves the fallback at -1, so any slot with the action is accepted;
     * for example, direction 5 with no exact match takes the first slot of that action, with flip
     * -1.
     */
    public static final AnimSlot takeOrFindSlot(AnimSlot[] slots, byte action, byte direction) {
        AnimSlot found;
        if ((found = takeSlot(slots, action, direction)) == null) {
            // fall back to a related direction, possibly with a transform applied
            byte transform = -1;
            byte fallback = -1;
            switch(direction) {
                case 0:
                    fallback = 3;
                    break;
                case 1:
                    fallback = 2;
                    break;
                case 2:
                    fallback = 3;
                    transform = 0;
                    break;
                case 3:
                    fallback = 2;
                    transform = 0;
            }

            if ((found = takeSlot(slots, action, fallback)) != null) {
                found.animation.flip = transform;
            }
        }

        return found;
    }

    /**
     * Chooses a new animation only when force is set or there is no current one. If no slot
     * matches, the old current one is kept, even if it is null. A repeat of 99 stops the
     * animation; any other value is passed to update together with the flip chosen by
     * takeOrFindSlot. A null or empty slot array returns current unchanged.
     */
    public static final Animation applyAction(AnimSlot[] slots, Animation current, int repeat, boolean force, int action, int direction) {
        if (slots != null && slots.length > 0) {
            if (force || current == null) {
                AnimSlot slot;
                if ((slot = takeOrFindSlot(slots, (byte)action, (byte)direction)) != null) {
                    current = slot.animation;
                }
            }

            if (current != null) {
                if (repeat == 99) {
                    current.stop();
                } else {
                    current.update(repeat, current.flip);
                }
            }
        }

        return current;
    }

    /**
     * Creates an Animation on the first request for an id. Later requests return the same object,
     * and its refCount is raised only when addRef is true; the first creation does not raise it
     * here.
     */
    public static final Animation getEntry(short id, boolean addRef) {
        String key = (new StringBuffer()).append(id).toString();
        Animation animation = null;
        if (entryCache.containsKey(key)) {
            animation = (Animation)entryCache.get(key);
            if (addRef) {
                ++animation.refCount;
                entryCache.put(key, animation);
            }
        } else {
            animation = new Animation(id);
            entryCache.put(key, animation);
        }

        return animation;
    }

    /**
     * Cached per id; a new SkillData takes the reversed flag current at the time it is created,
     * and later changes to reversed do not affect cached entries.
     */
    public static final SkillData getSkillData(short id) {
        String key = (new StringBuffer()).append(id).toString();
        SkillData data = null;
        if (skillDataCache.containsKey(key)) {
            data = (SkillData)skillDataCache.get(key);
        } else {
            data = new SkillData(id, reversed);
            skillDataCache.put(key, data);
        }

        return data;
    }

    /**
     * Releases and then removes the cached entry; an id that is not cached does nothing.
     */
    public static final void releaseSkillData(int id) {
        String key = (new StringBuffer()).append(id).toString();
        SkillData data = null;
        if (skillDataCache.containsKey(key)) {
            data = (SkillData)skillDataCache.get(key);
        }

        if (data != null) {
            data.release();
            skillDataCache.remove(key);
        }

    }

    /**
     * Cached per id like getSkillData, also taking the reversed flag current at the time it is
     * created.
     */
    public static final StateData getStateData(short id) {
        String key = (new StringBuffer()).append(id).toString();
        StateData data = null;
        if (stateDataCache.containsKey(key)) {
            data = (StateData)stateDataCache.get(key);
        } else {
            data = new StateData(id, reversed);
            stateDataCache.put(key, data);
        }

        return data;
    }

    /**
     * Cached per id; the second parameter is not read.
     */
    public static final Head getHead(int id, boolean unused) {
        String key = (new StringBuffer()).append(id).toString();
        Head head = null;
        if (headCache.containsKey(key)) {
            head = (Head)headCache.get(key);
        } else {
            head = new Head((short)id);
            headCache.put(key, head);
        }

        return head;
    }

    public static final void releaseHead(int id) {
        // an id of 0 drops every cached head
        if (id == 0) {
            // Cleared entries are not released one by one, unlike the single-id path below.
            headCache.clear();
        } else {
            String key = (new StringBuffer()).append(id).toString();
            Head head = null;
            if (headCache.containsKey(key)) {
                head = (Head)headCache.get(key);
            }

            if (head != null) {
                head.release();
                headCache.remove(key);
            }

        }
    }

    /**
     * Cached per id; flag is used only when the entry is first constructed, and later calls return
     * the existing object whatever flag they pass.
     */
    public static final Equipment getEquipment(short id, boolean flag) {
        String key = (new StringBuffer()).append(id).toString();
        Equipment equipment = null;
        if (equipmentCache.containsKey(key)) {
            equipment = (Equipment)equipmentCache.get(key);
        } else {
            equipment = new Equipment(id, flag);
            equipmentCache.put(key, equipment);
        }

        return equipment;
    }

    /**
     * Works like getEntry: a cache hit raises refCount when addRef is set, and a miss constructs
     * and stores a new template.
     */
    public static final EnemyTemplate getEnemyTemplate(short id, boolean addRef) {
        String key = (new StringBuffer()).append(id).toString();
        EnemyTemplate template = null;
        if (enemyTemplateCache.containsKey(key)) {
            template = (EnemyTemplate)enemyTemplateCache.get(key);
            if (addRef) {
                ++template.refCount;
                enemyTemplateCache.put(key, template);
            }
        } else {
            template = new EnemyTemplate(id);
            enemyTemplateCache.put(key, template);
        }

        return template;
    }

    /**
     * Linear scan of equipList that returns the first Equip with a matching id, or null.
     */
    public static final Equip findEquip(short id) {
        Equip found = null;
        int size = equipList.size();

        for(int i = 0; i < size; ++i) {
            Equip equip;
            if ((equip = (Equip)equipList.elementAt(i)).id == id) {
                found = equip;
                break;
            }
        }

        return found;
    }

    /**
     * Removes only the first matching Equip from equipList and then releases it.
     */
    public static final void removeEquip(short id) {
        int size = equipList.size();

        for(int i = 0; i < size; ++i) {
            Equip equip;
            if ((equip = (Equip)equipList.elementAt(i)).id == id) {
                equipList.removeElementAt(i);
                equip.release();
                break;
            }
        }

    }

    /**
     * Releases and then removes the cached Equipment; an id that is not cached does nothing.
     */
    public static final void releaseEquipment(int id) {
        String key = (new StringBuffer()).append(id).toString();
        Equipment equipment = null;
        if (equipmentCache.containsKey(key)) {
            (equipment = (Equipment)equipmentCache.get(key)).release();
            equipmentCache.remove(key);
        }

    }

    /**
     * Cached per id; a miss constructs the Goods and stores it.
     */
    public static final Goods getGoods(short id) {
        String key = (new StringBuffer()).append(id).toString();
        Goods goods = null;
        if (goodsCache.containsKey(key)) {
            goods = (Goods)goodsCache.get(key);
        } else {
            goods = new Goods(id);
            goodsCache.put(key, goods);
        }

        return goods;
    }

    /**
     * Releases and then removes the cached Goods; an id that is not cached does nothing.
     */
    public static final void releaseGoods(int id) {
        String key = (new StringBuffer()).append(id).toString();
        Goods goods = null;
        if (goodsCache.containsKey(key)) {
            goods = (Goods)goodsCache.get(key);
        }

        if (goods != null) {
            goods.release();
            goodsCache.remove(key);
        }

    }

    /**
     * The cached element serves only as a source: each call returns a fresh copy, so changes made
     * by a caller never reach the cache or other callers.
     */
    public static final HudElement getHudElement(short id) {
        String key = (new StringBuffer()).append(id).toString();
        HudElement element = null;
        if (hudElementCache.containsKey(key)) {
            element = (HudElement)hudElementCache.get(key);
        } else {
            element = new HudElement(id);
            hudElementCache.put(key, element);
        }

        if (element != null) {
            element = element.copy();
        }

        return element;
    }

    /**
     * A cache hit runs layout() again on the stored object before returning it; a miss only
     * constructs and stores a new layout.
     */
    public static final UiLayout getUiLayout(int id) {
        String key = (new StringBuffer()).append(id).toString();
        UiLayout layout = null;
        if (statusCache.containsKey(key)) {
            (layout = (UiLayout)statusCache.get(key)).layout();
        } else {
            layout = new UiLayout(id);
            statusCache.put(key, layout);
        }

        return layout;
    }

    /**
     * Releases and then removes the cached layout; an id that is not cached does nothing.
     */
    public static final void releaseUiLayout(int id) {
        String key = (new StringBuffer()).append(id).toString();
        UiLayout layout = null;
        if (statusCache.containsKey(key)) {
            layout = (UiLayout)statusCache.get(key);
        }

        if (layout != null) {
            layout.release();
            statusCache.remove(key);
        }

    }

    /**
     * Goes through getUiLayout, so it may create the layout or run layout() again before setting
     * hidden.
     */
    public static final void setUiLayoutFlag(int id, boolean hidden) {
        String key = (new StringBuffer()).append(id).toString();
        UiLayout layout;
        if ((layout = getUiLayout(id)) != null) {
            layout.hidden = hidden;
            statusCache.put(key, layout);
        }

    }

    /**
     * Writes all three save slots as one record (record 1 of store "index"), each slot being a
     * short level, a UTF title and a long time. loadSlots reads the same layout, so the two must
     * change together. A level outside the short range is cut to 16 bits.
     */
    public static void saveSlots() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int i = 0; i < 3; ++i) {
                out.writeShort(slotLevels[i]);
                out.writeUTF(slotTitles[i]);
                out.writeLong(slotTimes[i]);
            }

            GameUtil.saveRecord(bytes.toByteArray(), "index", 1);
            out.close();
            bytes.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Does nothing when the store or record is missing, so the slot arrays keep their defaults.
     * Otherwise it reads the layout written by saveSlots and rebuilds each display label from its
     * time.
     */
    public static void loadSlots() {
        try {
            if (GameUtil.hasRecordStore("index")) {
                byte[] data;
                if ((data = GameUtil.loadRecord("index", 1)) == null) {
                    return;
                }

                ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bytes);

                for(int i = 0; i < 3; ++i) {
                    slotLevels[i] = in.readShort();
                    slotTitles[i] = in.readUTF();
                    slotTimes[i] = in.readLong();
                    slotLabels[i] = GameUtil.formatTime(slotTimes[i]);
                }

                in.close();
                bytes.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Wraps the help text to the panel width, then works out how many lines fit in the panel
     * height. helpPageCount is the index of the last page: with 5 lines per page, 10 lines give
     * 10/5-1 = 1, and 11 lines give 11/5 = 2.
     */
    public static void loadHelp() {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/help.bin"));

        try {
            helpPages = GameUtil.wrapText(Screen.font, stream.readUTF(), GameLoop.panelEffect.findWidth(46));
            stream.close();
            helpPageSize = GameLoop.panelEffect.findHeight(46) / Screen.lineHeight;
            if (helpPages.length % helpPageSize == 0) {
                helpPageCount = helpPages.length / helpPageSize - 1;
            } else {
                helpPageCount = helpPages.length / helpPageSize;
            }

            helpPageIndex = 0;
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Restores the starting state for a new game: map and task states go back to 0, and the object
     * caches and session lists are emptied without calling release on their entries. The loaded
     * indices, the image caches and hudElementCache are kept. mapNodes and tasks must already be
     * loaded.
     */
    public static final void reset() {
        int length = mapNodes.length;

        for(int i = 0; i < length; ++i) {
            mapNodes[i].state = 0;
        }

        length = tasks.length;

        for(int i = 0; i < length; ++i) {
            if (tasks[i] != null) {
                tasks[i].state = 0;
            }
        }

        entryCache.clear();
        statusCache.clear();
        enemyTemplateCache.clear();
        skillDataCache.clear();
        equipmentCache.clear();
        goodsCache.clear();
        stateDataCache.clear();
        headCache.clear();
        equipList.removeAllElements();
        sessionObjects.removeAllElements();
        sessionExtras.removeAllElements();
    }
}
