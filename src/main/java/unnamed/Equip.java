package unnamed;

/**
 * One owned piece of equipment: an instance of an Equipment template with its own id, refine
 * stars and stat bonuses. Inventory entries {1, id, 1}, role slots and saves refer to it by id.
 * The constructors do not add it to GameResources.equipList; the callers do.
 */
public final class Equip {
    /** highest id given out or restored, so new ids never clash with saved ones */
    private static short lastId;

    /** unique among GameResources.equipList, > 0 (0 means an empty slot in saves) */
    public short id;
    public Equipment equipment;
    /** refine stars, 0..9 */
    public byte level;
    /** per typeOneSlots index, added to the template's statValues */
    public short[] bonuses;

    /** A new piece with a new id, at the template's base grade. */
    public Equip(short templateId) {
        this(++lastId, templateId);
    }

    /** A piece with the given id, as restored from a save. */
    public Equip(short id, short templateId) {
        this.id = id;
        if (id > lastId) {
            lastId = id;
        }
        this.equipment = GameResources.getEquipment(templateId, false);
        this.level = this.equipment.baseGrade;
        this.bonuses = new short[GameResources.typeOneSlots.length];
    }

    /** One star more; each star adds a tenth of the template's stats to the bonuses. */
    public final void refine() {
        this.level++;
        if (this.equipment.statValues != null) {
            for (int i = 0; i < this.bonuses.length && i < this.equipment.statValues.length; i++) {
                this.bonuses[i] += (short)(this.equipment.statValues[i] / 10);
            }
        }
    }

    /** Drops the references; the shared template stays in the cache. */
    public final void release() {
        this.equipment = null;
        this.bonuses = null;
    }
}
