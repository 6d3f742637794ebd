package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An equipment template, read from "/equip/<id>.bin" and shared through
 * GameResources.equipmentCache. Its name comes from /equip/index.bin (findEquipName), its icon from
 * equipImageCache, where /equip/index.bin loaded it. The action slots are in "/equip/<id>.a".
 *
 * "/equip/<id>.bin", big-endian; U8S = GameUtil.readUtf8String (s16 byte count, UTF-8 bytes):
 * <pre>
 *   U8S description
 *   s16 imageId        icon = equipImageCache[""+imageId]; -1 for none
 *   s8  kind           0 weapon (tooltip and action animations); shop tab 0 lists kinds 1 and 8,
 *                      tab 1 the others
 *   s8  slotType       one of GameResources.activeTaskIds: the role slot it is worn in
 *                      (1 = weapon whose own animation replaces the role's)
 *   s8  requiredLevel  lowest role level that may wear it
 *   s8  baseGrade      stars of a new piece (1..9)
 *   s8  ownerRole      index of the role that wears it
 *   s8  notInShop      0 = sold in the NPC shop, other = not sold
 *   s32 price          buy price
 *   s32 unitValue      sell price
 *   statValues         GameResources.readValues type 1: one value per typeOneSlots entry, each
 *                      s8/s16/s32 by its slot's value type, none for flagged slots (base.bin)
 *   s8  nm             refine materials; 0 = cannot be refined
 *   nm x { s16 goodsId; s16 count }   the first is used: count + baseValues[star-1] per refine
 *   s8  frameCount     > 0: "/equip/<id>.a" exists
 * </pre>
 * "/equip/<id>.a" is an action-slot table (GameResources.readActionSlots):
 * s8 n; n x { s16 animId; s8 action; s8 direction; s8 side }.
 */
public final class Equipment {
    public short id;
    public String name;
    public String description;
    public Image image;
    public int price;
    public int unitValue;
    /** stat bonus per typeOneSlots index */
    public int[] statValues;
    /** refine material goods ids, null when there are none */
    public short[] itemIds;
    public int[] itemCounts;
    public byte kind;
    public byte slotType;
    public byte requiredLevel;
    public byte baseGrade;
    public int ownerRole;
    public int notInShop;
    public AnimSlot[] slots;
    private int frameCount;

    public Equipment(short id, boolean flag) {
        this.id = id;
        this.name = GameResources.findEquipName(this.id);
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/equip/").append(this.id).append(".bin").toString()));

        try {
            this.description = GameUtil.readUtf8String(stream);
            short imageId = stream.readShort();
            this.image = (Image)GameResources.equipImageCache.get((new StringBuffer()).append(imageId).toString());
            this.kind = stream.readByte();
            this.slotType = stream.readByte();
            this.requiredLevel = stream.readByte();
            this.baseGrade = stream.readByte();
            this.ownerRole = stream.readByte();
            this.notInShop = stream.readByte();
            this.price = stream.readInt();
            this.unitValue = stream.readInt();
            int length = GameResources.typeOneSlots.length;
            this.statValues = new int[length];
            GameResources.readValues(stream, this.statValues, length, 1);
            int count = stream.readByte();
            if (count > 0) {
                this.itemIds = new short[count];
                this.itemCounts = new int[count];
                for (int i = 0; i < count; i++) {
                    this.itemIds[i] = stream.readShort();
                    this.itemCounts[i] = stream.readShort();
                }
            }
            this.frameCount = stream.readByte();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (flag) {
            this.load();
        }
    }

    /**
     * Reads the action slots. The new slots are taken before the old ones are released, so an
     * animation in use by both is kept, not cleared.
     */
    public final void load() {
        if (this.frameCount > 0) {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/equip/").append(this.id).append(".a").toString()));

            try {
                AnimSlot[] loaded = GameResources.readActionSlots(stream, true);
                stream.close();
                this.releaseSlots();
                this.slots = loaded;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Releases the action slots only; the template stays usable and load() brings them back. */
    public final void releaseSlots() {
        if (this.slots != null) {
            int length = this.slots.length;

            for (int i = 0; i < length; ++i) {
                if (this.slots[i] != null) {
                    this.slots[i].release();
                    this.slots[i] = null;
                }
            }

            this.slots = null;
        }
    }

    /**
     * Releases the slots and drops the template from equipmentCache. The data fields stay, since
     * Equip instances in the bag or worn still read them; the next getEquipment reads a new copy.
     */
    public final void release() {
        this.releaseSlots();
        GameResources.equipmentCache.remove((new StringBuffer()).append(this.id).toString());
    }
}
