/*
 * Draws one element of a data-driven HUD or menu screen. The constructor reads a small table of
 * labeled integers from a resource chosen by type. draw then switches on type to render a bar,
 * icon, number, text block, grid or highlight, combining those integers with global state held on
 * GameCanvas2, GameLoop.scene and GameResources. The private helpers drawIcon, drawProgress,
 * drawSlot and drawCompare paint relative to the element's offsets, and findUnit and computeStat
 * resolve the equip under the current menu cursor. Several branches advance shared counters such
 * as subMenuIndex or listCursor while drawing, so for those types a call to draw also steps an
 * animation or a queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import base.GameCanvas2;
import base.GameLoop;
import base.Monster;
import base.Monster2;

public final class HudElement {
    /**
     * The box position is added to the drawX and drawY passed to draw, and width and height bound
     * the clip. None of the four is set by the constructors shown, so the caller fills them in
     * before drawing.
     */
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    /**
     * Selects both the resource read at construction and the branch taken in draw.
     */
    private int type;
    /**
     * Entry count, read as a signed byte from the resource, that sizes labels and values. At most
     * 127 entries fit, and a negative byte makes the array allocation throw
     * NegativeArraySizeException.
     */
    private byte count;
    /**
     * Per-entry integers whose meaning depends on type: image and frame ids taken in pairs by
     * drawIcon, text colors, cell sizes and spacing, or animation ids.
     */
    public int[] values;
    /**
     * Entry names read alongside values, index for index.
     */
    public String[] labels;
    /**
     * Two animations filled in by drawSlot, slot 0 for type 11 and slot 1 for type 12. The array
     * is allocated on first use.
     */
    private Animation[] widgets;
    /**
     * Animation created once on first use by types 28 and 42 from an id in values, then replayed
     * on each draw.
     */
    private Animation cachedWidget;

    /**
     * Creates an empty element for copy to fill; values and labels stay null until set.
     */
    public HudElement() {
    }

    /**
     * Loads the entry table from the classpath resource /ui/<type>.mp, so type 27 reads /ui/27.mp.
     */
    public HudElement(int type) {
        this.type = type;
        StringBuffer path;
        (path = new StringBuffer()).append("/ui/");
        path.append(this.type);
        path.append(".mp");
        // The stream holds a count byte, then for each entry a UTF-8 label, a tag byte and a value
        // whose width the tag picks.
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path.toString()));

        try {
            // If a read fails partway, the IOException is only printed. Entries not yet read keep
            // 0 in values and null in labels, and the stream is left open because close is
            // skipped.
            this.count = in.readByte();
            this.labels = new String[this.count];
            this.values = new int[this.count];

            // Each entry is a label followed by a tagged value (byte, short, int or string)
            for (int k = 0; k < this.count; ++k) {
                this.labels[k] = GameUtil.readUtf8String(in);
                // Tag 3 reads and discards a string, leaving that value at 0. An unknown tag reads
                // nothing more, so the next label is read from the following byte.
                switch (in.readByte()) {
                    case 0:
                        // Byte and short values are sign-extended into the int.
                        this.values[k] = in.readByte();
                        break;
                    case 1:
                        this.values[k] = in.readShort();
                        break;
                    case 2:
                        this.values[k] = in.readInt();
                        break;
                    case 3:
                        GameUtil.readUtf8String(in);
                        break;
                    default:
                        break;
                }
            }

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Duplicates type, count and values into a new element with its own values array, so later
     * edits to the copy's values leave this one untouched. Offsets, size, labels and the cached
     * animations are not carried over and start at their defaults.
     */
    public final HudElement copy() {
        HudElement result;
        (result = new HudElement()).type = this.type;
        result.count = this.count;
        result.values = new int[this.count];

        for (int k = 0; k < this.count; ++k) {
            result.values[k] = this.values[k];
        }

        return result;
    }

    /**
     * Draws frame pair frame as a bar whose width is the share current/total of the element width,
     * using integer division. For example, width 60, current 30 and total 120 give 15 pixels. A
     * zero total makes the division throw, and several callers check the denominator first. A zero
     * or negative share draws nothing, and a share wider than the frame is cut back to the frame
     * width by drawIcon.
     */
    private void drawProgress(Graphics g, int x, int y, int current, int total, int frame) {
        int filled;
        if ((filled = this.width * current / total) > 0) {
            this.drawIcon(g, x, y, frame, filled);
        }

    }

    /**
     * Reads the image id at values[frame] and the frame id at values[frame + 1], so callers pass
     * even indices such as role << 1. The source rectangle comes from UiElement.findFrame as x, y,
     * width and height. Nothing is drawn when the pair is out of range or clipWidth is zero or
     * less. The element offsets are added here, so callers that work in absolute cell positions
     * subtract them first.
     */
    private void drawIcon(Graphics g, int x, int y, int frame, int clipWidth) {
        if (this.values.length > frame + 1) {
            UiElement atlas;
            int[] rect = (atlas = new UiElement()).findFrame(this.values[frame], this.values[frame + 1]);
            if (clipWidth > 0) {
                // clipWidth trims the drawn width but never widens it past the frame, so callers
                // that want the whole frame pass width + 100. For example, clipWidth 15 on a 40
                // pixel frame draws 15 columns, and clipWidth 140 draws all 40.
                int drawWidth = clipWidth <= rect[2] ? clipWidth : rect[2];
                GameUtil.drawRegion(g, UiElement.loadImage(new Integer(this.values[frame])), x + this.offsetX, y + this.offsetY, rect[0], rect[1], drawWidth, rect[3], 0);
            }

        }
    }

    /**
     * Fetches the animation for the id in values[0] on each call, stores it in widgets[idx],
     * starts it with play(-1) and draws it at the box origin. The idx argument only picks which of
     * the two fields holds it.
     */
    private void drawSlot(Graphics g, int x, int y, int idx) {
        if (this.widgets == null) {
            this.widgets = new Animation[2];
        }
        this.widgets[idx] = GameResources.getEntry((short) this.values[0], false);
        this.widgets[idx].play(-1);
        this.widgets[idx].draw(g, x + this.offsetX, y + this.offsetY);
    }

    /**
     * Returns the equip under the menu cursor of the current page, or null. Page 1 looks in the
     * active role's equipped units. Page 2 looks up an entry of the hero's equipment list when n
     * is 0 or of allEquipment when n is 1; each element there is a short array with the lookup id
     * at index 1. Any other page or n yields null.
     */
    private static Equip findUnit(int n) {
        Equip result = null;
        int cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage];
        switch (GameCanvas2.menuPage) {
            case 1:
                // The slot bound comes from activeTaskIds, so units must be at least that long.
                if (cursor >= 0 && cursor < GameResources.activeTaskIds.length) {
                    result = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].units[cursor];
                }
                break;
            case 2:
                switch (n) {
                    case 0:
                        if (cursor >= 0 && cursor < GameCanvas2.hero.equipment.size()) {
                            short[] item = (short[]) GameCanvas2.hero.equipment.elementAt(cursor);
                            result = GameResources.findEquip(item[1]);
                        }
                        return result;
                    case 1:
                        if (cursor >= 0 && cursor < GameCanvas2.hero.allEquipment.size()) {
                            short[] item = (short[]) GameCanvas2.hero.allEquipment.elementAt(cursor);
                            result = GameResources.findEquip(item[1]);
                        }
                        return result;
                    default:
                        return result;
                }
            default:
                break;
        }

        return result;
    }

    /**
     * Sums statValues[ix] and bonuses[ix] of the equip that mode n selects. Mode 1 takes the
     * active role's unit at the page cursor, mode 2 the hero's equipment entry at the cursor, mode
     * 3 the entry in selectedEntry, and mode 4 the allEquipment entry at the cursor. For example,
     * stat 12 with bonus 3 gives 15. The result is 0 when no equip is found or when n is outside 1
     * to 4.
     */
    private static int computeStat(int n, int ix) {
        int result = 0;

        switch (n) {
            case 1: {
                int cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage];
                Equip unit;
                // Mode 1 uses the cursor directly as an index into units, so the cursor must be
                // within that array.
                if ((unit = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].units[cursor]) != null) {
                    result = unit.equipment.statValues[ix] + unit.bonuses[ix];
                }
                break;
            }
            case 2: {
                int size = GameCanvas2.hero.equipment.size();
                int cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage];
                short[] item;
                Equip unit;
                // The size > 0 and cursor < size tests come first, so an empty list returns 0
                // before elementAt is reached.
                if (size > 0 && cursor < size && (unit = GameResources.findEquip((item = (short[]) GameCanvas2.hero.equipment.elementAt(cursor))[1])) != null) {
                    result = unit.equipment.statValues[ix] + unit.bonuses[ix];
                }
                break;
            }
            case 3: {
                Equip unit;
                // The short-circuit null test on selectedEntry keeps mode 3 at 0 when nothing is
                // selected.
                if (GameCanvas2.selectedEntry != null && (unit = GameResources.findEquip(GameCanvas2.selectedEntry[1])) != null) {
                    result = unit.equipment.statValues[ix] + unit.bonuses[ix];
                }
                break;
            }
            case 4: {
                int size = GameCanvas2.hero.allEquipment.size();
                int cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage];
                short[] item;
                Equip unit;
                if (size > 0 && cursor < size && (unit = GameResources.findEquip((item = (short[]) GameCanvas2.hero.allEquipment.elementAt(cursor))[1])) != null) {
                    result = unit.equipment.statValues[ix] + unit.bonuses[ix];
                }
                break;
            }
            default:
                break;
        }

        return result;
    }

    /**
     * Draws, at the box origin, the value that stat idx of the active role would take if the
     * selected equip replaced the unit in its slot. The digit image is picked by comparing that
     * total with the role's current stat. It runs only while the dialog with uiId 30 is open and
     * selectedEntry is set.
     */
    private void drawCompare(Graphics g, int x, int y, int idx) {
        if (GameLoop.scene.dialogSprite != null && GameLoop.scene.dialogSprite.uiId == 30 && GameCanvas2.selectedEntry != null) {
            // The result of findEquip is read without a null test, so selectedEntry must name an
            // existing equip here.
            Equip candidate = GameResources.findEquip(GameCanvas2.selectedEntry[1]);
            Role role = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex];
            int slotCount = GameResources.activeTaskIds.length;
            // The total starts from the role's level stat and adds every filled slot. The slot
            // whose active task id equals the candidate's slot type counts the candidate's
            // values instead of its current unit.
            int total = role.levelStats[idx];

            // Sum the stat as if the selected unit took the place of the one in its slot
            for (int i = 0; i < slotCount; ++i) {
                // Example: a level stat of 10, a candidate worth 8 for slot 0 and an existing unit
                // worth 5 in slot 1 give 23, whatever unit sat in slot 0.
                if (candidate.equipment.slotType == GameResources.activeTaskIds[i]) {
                    total += candidate.equipment.statValues[idx] + candidate.bonuses[idx];
                } else if (role.units[i] != null) {
                    total += role.units[i].bonuses[idx] + role.units[i].equipment.statValues[idx];
                }
            }

            int current = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[idx];
            // A gain is drawn with num3Image, a loss with num2Image and an equal value with
            // num1Image. For example, current 20 and total 23 pick num3Image.
            if (total > current) {
                GameUtil.drawNumber(g, GameResources.num3Image, x + this.offsetX, y + this.offsetY, total);
                return;
            }
            if (total < current) {
                GameUtil.drawNumber(g, GameResources.num2Image, x + this.offsetX, y + this.offsetY, total);
                return;
            }
            GameUtil.drawNumber(g, GameResources.num1Image, x + this.offsetX, y + this.offsetY, total);
        }
    }

    /**
     * Draws this element with its box at drawX + offsetX and drawY + offsetY. The meaning of index
     * depends on type: a hotkey or tab number, a slot or list row, or a sub-kind that picks the
     * data source. The clip is limited to the box first and reset to the whole screen after the
     * switch. Each path through the switch ends at that reset unless an exception escapes.
     */
    public final void draw(Graphics g, int drawX, int drawY, int index) {
        g.setClip(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);
        // Label used by case 23, whose inner switch must leave the outer switch without running
        // the shared stat-bar code that follows it.
        outer:
        switch (this.type) {
            case 1:
                // Each role has its own image pair, so role 2 reads values[4] and values[5].
                this.drawIcon(g, drawX, drawY, GameCanvas2.hero.roleIndex << 1, this.width);
                break;
            case 2: {
                // Position of stat kind 4 within typeOneSlots, used as the index into the role's
                // current and max stat arrays. Kind 6 in case 3 works the same way.
                int slot = GameResources.indexOf(GameResources.typeOneSlots, (byte) 4);
                // maxStats at that slot is the divisor inside drawProgress, so it must be
                // non-zero.
                this.drawProgress(g, drawX, drawY, GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot], GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[slot], 0);
                break;
            }
            case 3: {
                int slot = GameResources.indexOf(GameResources.typeOneSlots, (byte) 6);
                this.drawProgress(g, drawX, drawY, GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot], GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[slot], 0);
                break;
            }
            case 4: {
                int progress = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].tierProgress;
                int threshold;
                // A threshold of 0 or less skips the bar, so drawProgress does not divide by zero
                // here.
                if ((threshold = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].nextThreshold) > 0) {
                    this.drawProgress(g, drawX, drawY, progress, threshold, 0);
                }
                break;
            }
            case 5:
                if (GameCanvas2.hero.target != null) {
                    // Draws the target name in white (0xFFFFFF). The anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.setColor(16777215);
                    String name = "";
                    // A target is treated as either a Monster2, named through template, or a
                    // Monster, named through stats; any other target class makes the cast throw. A
                    // missing template or stats leaves the name empty.
                    if (GameCanvas2.hero.target instanceof Monster2) {
                        Monster2 monster;
                        if ((monster = (Monster2) GameCanvas2.hero.target).template != null) {
                            name = monster.template.name;
                        }
                    } else {
                        Monster monster;
                        if ((monster = (Monster) GameCanvas2.hero.target).stats != null) {
                            name = monster.stats.name;
                        }
                    }

                    g.drawString(name, drawX + this.offsetX, drawY + this.offsetY, 20);
                }
                break;
            case 6:
                // Handles the target the same way as case 5, but the model text is drawn as a
                // number.
                if (GameCanvas2.hero.target != null) {
                    String text = "";
                    if (GameCanvas2.hero.target instanceof Monster2) {
                        Monster2 monster;
                        if ((monster = (Monster2) GameCanvas2.hero.target).template != null) {
                            text = monster.template.model;
                        }
                    } else {
                        Monster monster;
                        if ((monster = (Monster) GameCanvas2.hero.target).stats != null) {
                            text = monster.stats.model;
                        }
                    }

                    // model must hold a plain decimal integer, or parseInt throws
                    // NumberFormatException. An empty text draws nothing.
                    if (text.length() > 0) {
                        int value = Integer.parseInt(text);
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                    }
                }
                break;
            case 8: {
                // Draws the active role's current tier with the default digit image.
                int tier = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentTier;
                GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, tier);
                break;
            }
            case 9:
                if (GameCanvas2.hero.target != null) {
                    // Target health uses stat kind 4 looked up in typeTwoSlots rather than
                    // typeOneSlots.
                    int slot = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 4);
                    if (GameCanvas2.hero.target instanceof Monster2) {
                        Monster2 monster;
                        if ((monster = (Monster2) GameCanvas2.hero.target).template != null) {
                            // A Monster2 target gets a single bar of current against template
                            // maximum.
                            this.drawProgress(g, drawX, drawY, monster.currentStats[slot], monster.template.stats[slot], 0);
                        }
                        break;
                    }
                    Monster monster;
                    if ((monster = (Monster) GameCanvas2.hero.target).stats != null) {
                        int hp = monster.hp[slot];
                        // A Monster target splits its maximum into four equal layers, and integer
                        // division drops any remainder, so a maximum of 402 gives layers of 100.
                        int quarter = monster.stats.stats[slot] / 4;

                        // The bar is split into four layers; draw the full layer below and the partial one
                        for (int layer = 3; layer >= 0; --layer) {
                            // The loop finds the layer that holds hp. Example: maximum 400 and hp
                            // 250 land in layer 2 (200 < 250 <= 300), which draws the layer below
                            // full with frame pair 2 and then 250 % 100 = 50 of 100 with frame
                            // pair 4. An hp of 0 or less matches no layer and draws nothing.
                            if (quarter * layer < hp && quarter * (layer + 1) >= hp) {
                                if (layer > 0) {
                                    this.drawProgress(g, drawX, drawY, quarter, quarter, layer - 1 << 1);
                                }

                                this.drawProgress(g, drawX, drawY, hp % quarter, quarter, layer << 1);
                                break;
                            }
                        }
                    }
                }
                break;
            case 10:
                // Covers hotkeys 0 to 3 of the active role; each hotkey is a pair of link type and
                // id. Other indices draw nothing.
                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        short linkType = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].hotkeys[index][0];
                        short linkId = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].hotkeys[index][1];
                        switch (linkType) {
                            case 2: {
                                Goods goods;
                                // Link type 2 names goods. The icon fills the box, and when count
                                // and quality are both positive a bar of count out of quality
                                // overlays it.
                                if ((goods = GameResources.getGoods(linkId)) != null && goods.icon != null) {
                                    g.setClip(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);
                                    GameUtil.drawRegion(g, goods.icon, drawX + this.offsetX, drawY + this.offsetY, 0, 0, goods.icon.getWidth(), goods.icon.getHeight(), 0);
                                    if (goods.count > 0 && goods.quality > 0) {
                                        this.drawProgress(g, drawX, drawY, goods.count, goods.quality, 0);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                SkillData skill;
                                // Link type 3 names a skill. Its icon is drawn, plus a bar of
                                // cooldown out of duration while both are positive.
                                if ((skill = GameResources.getSkillData(linkId)) != null && skill.icon != null) {
                                    g.setClip(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);
                                    GameUtil.drawRegion(g, skill.icon, drawX + this.offsetX, drawY + this.offsetY, 0, 0, skill.icon.getWidth(), skill.icon.getHeight(), 0);
                                    if (skill.cooldown > 0 && skill.duration > 0) {
                                        this.drawProgress(g, drawX, drawY, skill.cooldown, skill.duration, 0);
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // While the dialog with uiId 33 is open, the hotkey at listCursor gets
                        // highlight frame pair 2, shifted 2 pixels up and left of the box.
                        if (GameLoop.scene.dialogSprite != null && GameLoop.scene.dialogSprite.uiId == 33 && index == GameCanvas2.listCursor) {
                            this.drawIcon(g, drawX - 2, drawY - 2, 2, this.width + 100);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 11:
                switch (index) {
                    // Index 99 always draws slot animation 0. Any other index draws it only when
                    // it equals the current menu page, and case 12 does the same with slot 1.
                    case 99:
                        this.drawSlot(g, drawX, drawY, 0);
                        break;
                    default:
                        if (index == GameCanvas2.menuPage) {
                            this.drawSlot(g, drawX, drawY, 0);
                        }
                        break;
                }
                break;
            case 12:
                switch (index) {
                    case 99:
                        this.drawSlot(g, drawX, drawY, 1);
                        break;
                    default:
                        if (index == GameCanvas2.menuPage) {
                            this.drawSlot(g, drawX, drawY, 1);
                        }
                        break;
                }
                break;
            case 20:
                // Highlights the image pair of the selected top-level menu entry, so a
                // menuCursor[0] of 3 uses values[6] and values[7].
                this.drawIcon(g, drawX, drawY, GameCanvas2.menuCursor[0] << 1, this.width);
                break;
            case 21:
                // Only the tab whose index equals menuCursor[0] draws its own pair.
                if (GameCanvas2.menuCursor[0] == index) {
                    this.drawIcon(g, drawX, drawY, index << 1, this.width);
                }
                break;
            case 22:
                switch (index) {
                    case 0:
                        // The tooltip sprite is advanced with refresh and drawn centered
                        // horizontally on the bottom edge of the box.
                        if (GameCanvas2.tooltipSprite != null) {
                            GameCanvas2.tooltipSprite.refresh();
                            GameCanvas2.tooltipSprite.draw(g, drawX + this.offsetX + (this.width >> 1), drawY + this.offsetY + this.height);
                        }
                        break;
                    case 1:
                        // Cycles through the scene's equipSlots. The sprite at listCursor is drawn
                        // each frame, and once it stops, listCursor moves on and the next sprite
                        // is started with play(1). This changes listCursor, which other branches
                        // also read, as a side effect of drawing.
                        if (GameLoop.scene.equipSlots[GameCanvas2.listCursor] != null) {
                            GameLoop.scene.equipSlots[GameCanvas2.listCursor].refresh();
                            GameLoop.scene.equipSlots[GameCanvas2.listCursor].draw(g, drawX + this.offsetX + (this.width >> 1), drawY + this.offsetY + this.height);
                            // The cursor wraps to 0 after the last sprite, so with 3 sprites a
                            // stopped sprite 2 hands over to sprite 0.
                            if (GameLoop.scene.equipSlots[GameCanvas2.listCursor].isStopped()) {
                                ++GameCanvas2.listCursor;
                                if (GameCanvas2.listCursor > GameLoop.scene.equipSlots.length - 1) {
                                    GameCanvas2.listCursor = 0;
                                }

                                GameLoop.scene.equipSlots[GameCanvas2.listCursor].play(1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 23: {
                // frame is the image pair used by the shared bar code after the inner switch: 0
                // for index 4 and 2 for index 6.
                int frame = 2;
                int compare = 0;
                // Indices of 100 and above show the comparison value instead
                if (index >= 100) {
                    index -= 100;
                    compare = 1;
                }

                switch (index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Stats 0 to 3 show a plain number, and its source is checked in this
                        // order. An open equipSprite shows the candidate's base stat. Otherwise,
                        // unless dialog 30 is open, menu tab 1 shows the equipped unit or
                        // equipment-list entry under the cursor, and tab 4 shows the selected
                        // entry or allEquipment entry, chosen by page. Any other case shows the
                        // role's current stat.
                        int slot = GameResources.indexOf(GameResources.typeOneSlots, (byte) index);
                        if (compare == 0) {
                            int value;
                            // A set equipSprite is taken to mean that equipCandidate is set too,
                            // since only equipCandidate is read.
                            if (GameLoop.scene.equipSprite != null) {
                                value = GameLoop.scene.equipCandidate.equipment.statValues[slot];
                            } else if (GameLoop.scene.dialogSprite == null || GameLoop.scene.dialogSprite.uiId != 30) {
                                switch (GameCanvas2.menuCursor[0]) {
                                    case 1:
                                        // On tabs 1 and 4, pages other than 1 and 2 show 0.
                                        value = 0;
                                        switch (GameCanvas2.menuPage) {
                                            case 1:
                                                value = computeStat(1, slot);
                                                break;
                                            case 2:
                                                value = computeStat(2, slot);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        value = 0;
                                        switch (GameCanvas2.menuPage) {
                                            case 1:
                                                value = computeStat(3, slot);
                                                break;
                                            case 2:
                                                value = computeStat(4, slot);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        value = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot];
                                        break;
                                }
                            } else {
                                value = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot];
                            }

                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                            break outer;
                        }

                        // With compare set, the projected total from drawCompare replaces the
                        // plain number.
                        this.drawCompare(g, drawX, drawY, slot);
                        break outer;
                    }
                    case 4:
                        // Indices 4 and 6 only pick the bar's frame pair here, then continue past
                        // the inner switch to the shared stat-bar code.
                        frame = 0;
                        break;
                    case 6:
                        break;
                    case 10:
                    case 11: {
                        // Stats 10 and 11 follow the same order as stats 0 to 3, except that an
                        // open dialog 30 shows the role's max stat instead of the current one.
                        int slot = GameResources.indexOf(GameResources.typeOneSlots, (byte) index);
                        if (compare == 0) {
                            int value;
                            if (GameLoop.scene.equipSprite != null) {
                                value = GameLoop.scene.equipCandidate.equipment.statValues[slot];
                            } else if (GameLoop.scene.dialogSprite != null && GameLoop.scene.dialogSprite.uiId == 30) {
                                value = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[slot];
                            } else {
                                switch (GameCanvas2.menuCursor[0]) {
                                    case 1:
                                        value = 0;
                                        switch (GameCanvas2.menuPage) {
                                            case 1:
                                                value = computeStat(1, slot);
                                                break;
                                            case 2:
                                                value = computeStat(2, slot);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 4:
                                        value = 0;
                                        switch (GameCanvas2.menuPage) {
                                            case 1:
                                                value = computeStat(3, slot);
                                                break;
                                            case 2:
                                                value = computeStat(4, slot);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        value = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot];
                                        break;
                                }
                            }

                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                            break outer;
                        }

                        this.drawCompare(g, drawX, drawY, slot);
                        break outer;
                    }
                    case 20: {
                        int tier = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentTier;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, tier);
                        break outer;
                    }
                    case 21: {
                        int progress = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].tierProgress;
                        int threshold;
                        if ((threshold = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].nextThreshold) > 0) {
                            // The tier bar uses frame pair 4, and its text is laid out from the
                            // right edge like the stat bar below.
                            this.drawProgress(g, drawX, drawY, progress, threshold, 4);
                            // Right-aligned "progress/threshold", 7 pixels per digit
                            int progressWidth = GameUtil.digitCount(progress) * 7;
                            int thresholdWidth = GameUtil.digitCount(threshold) * 7;
                            // Example: width 100 with progress 35 (14 pixels) and threshold 120
                            // (21 pixels) puts progress at 58, separator pair 6 at 72 and the
                            // threshold at 79.
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + (this.width - progressWidth - thresholdWidth - 7), drawY + this.offsetY, progress);
                            // drawIcon adds offsetX itself, so only drawX is passed here while
                            // drawNumber gets drawX + offsetX.
                            this.drawIcon(g, drawX + (this.width - thresholdWidth - 7), drawY, 6, 7);
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + (this.width - thresholdWidth), drawY + this.offsetY, threshold);
                        }
                        break outer;
                    }
                    case 22: {
                        int coins = GameCanvas2.hero.gold;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, coins);
                        break outer;
                    }
                    case 23: {
                        // Shows the inventory size over the fixed number 160, left-aligned. For
                        // example, 45 items put the separator at 14 pixels and 160 at 21.
                        int size = GameCanvas2.hero.inventory.size();
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, size);
                        int sizeWidth = GameUtil.digitCount(size) * 7;
                        this.drawIcon(g, drawX + sizeWidth, drawY, 6, 7);
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + sizeWidth + 7, drawY + this.offsetY, 160);
                        break outer;
                    }
                    case 24: {
                        int total = GameCanvas2.priceTotal;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, total);
                        break outer;
                    }
                    case 25: {
                        int purchases = GameCanvas2.purchaseCount;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, purchases);
                        break outer;
                    }
                    case 26:
                        // With a shop open, shows the price of the listed item at listCursor, read
                        // as Equipment for categories 0 and 1 and as Goods for any other category.
                        // Otherwise an open equipSprite shows the candidate's price.
                        if (GameLoop.scene.shopSprite != null && GameCanvas2.shopList.size() > 0) {
                            int price;
                            switch (GameCanvas2.shopCategory) {
                                case 0:
                                case 1: {
                                    Equipment equipment;
                                    price = (equipment = (Equipment) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).price;
                                    break;
                                }
                                default: {
                                    Goods goods;
                                    price = (goods = (Goods) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).price;
                                    break;
                                }
                            }

                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, price);
                            break outer;
                        }
                        if (GameLoop.scene.equipSprite != null) {
                            int price = GameLoop.scene.equipCandidate.equipment.price;
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, price);
                        }
                        break outer;
                    case 27: {
                        // Counts tasks in state 2 and draws them as count over total. For example,
                        // 4 of 12 tasks draws 4, a separator at 7 pixels and 12 at 14.
                        int completed = 0;
                        int length = GameResources.tasks.length;

                        for (int k = 0; k < length; ++k) {
                            if (GameResources.tasks[k].state == 2) {
                                ++completed;
                            }
                        }

                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, completed);
                        int completedWidth = GameUtil.digitCount(completed) * 7;
                        this.drawIcon(g, drawX + completedWidth, drawY, 6, 7);
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + completedWidth + 7, drawY + this.offsetY, length);
                        break outer;
                    }
                    case 28: {
                        // Shows hero points over the fixed number 6, laid out like the task count.
                        int tickets = GameCanvas2.hero.points;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, tickets);
                        int ticketsWidth = GameUtil.digitCount(tickets) * 7;
                        this.drawIcon(g, drawX + ticketsWidth, drawY, 6, 7);
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + ticketsWidth + 7, drawY + this.offsetY, 6);
                        break outer;
                    }
                    case 29: {
                        int kills = GameCanvas2.hero.killCount;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, kills);
                        break outer;
                    }
                    case 30: {
                        int maxHits = GameCanvas2.hero.maxHitCount;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, maxHits);
                        break outer;
                    }
                    case 31: {
                        int streak = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].streak;
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, streak);
                        break outer;
                    }
                    default:
                        break outer;
                }

                // Shared bar code for indices 4 and 6, whose slot is found by index the same way
                // as for stats 0 to 3.
                int slot = GameResources.indexOf(GameResources.typeOneSlots, (byte) index);
                if (compare == 0) {
                    // An open equipSprite or dialog 30 shows a plain number, as for stats 10 and
                    // 11. Of the remaining cases, only menu tab 0 draws the bar with a current/max
                    // label, tabs 1 and 4 draw the per-equip value, and other tabs draw nothing.
                    if (GameLoop.scene.equipSprite != null) {
                        int value = GameLoop.scene.equipCandidate.equipment.statValues[slot];
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                        break;
                    }
                    if (GameLoop.scene.dialogSprite != null && GameLoop.scene.dialogSprite.uiId == 30) {
                        int value = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[slot];
                        GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                        break;
                    }
                    switch (GameCanvas2.menuCursor[0]) {
                        case 0: {
                            int current = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].currentStats[slot];
                            int max = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].maxStats[slot];
                            this.drawProgress(g, drawX, drawY, current, max, frame);
                            // Right-aligned "current/max", 7 pixels per digit
                            int currentWidth = GameUtil.digitCount(current) * 7;
                            int maxWidth = GameUtil.digitCount(max) * 7;
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + (this.width - currentWidth - maxWidth - 7), drawY + this.offsetY, current);
                            this.drawIcon(g, drawX + (this.width - maxWidth - 7), drawY, 6, 7);
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + (this.width - maxWidth), drawY + this.offsetY, max);
                            break;
                        }
                        case 1: {
                            int value = 0;
                            switch (GameCanvas2.menuPage) {
                                case 1:
                                    value = computeStat(1, slot);
                                    break;
                                case 2:
                                    value = computeStat(2, slot);
                                    break;
                                default:
                                    break;
                            }
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                            break;
                        }
                        case 4: {
                            int value = 0;
                            switch (GameCanvas2.menuPage) {
                                case 1:
                                    value = computeStat(3, slot);
                                    break;
                                case 2:
                                    value = computeStat(4, slot);
                                    break;
                                default:
                                    break;
                            }
                            GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, value);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                // With compare set, the projected total is drawn instead.
                this.drawCompare(g, drawX, drawY, slot);
                break;
            }
            case 24: {
                // Text box in which index picks the source string. The string is wrapped to the
                // box width, drawn line by line, and scrolled when it is taller than the box. A
                // null text draws nothing.
                String text = null;
                switch (index) {
                    case 0: {
                        int cursor;
                        Task task;
                        // Shows the description of the task under the page cursor; page 0 shows
                        // nothing.
                        if ((cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage]) >= 0 && cursor < GameResources.tasks.length && GameCanvas2.menuPage > 0
                                && (task = GameResources.tasks[cursor]) != null) {
                            // An inactive task shows a fixed string instead of its content.
                            if (task.state == 0) {
                                text = "任务未激活";
                                break;
                            }

                            text = task.content;
                            switch (task.state) {
                                case 1: {
                                    int size = GameCanvas2.effectSprites.size();

                                    for (int k = 0; k < size; ++k) {
                                        int[] entry;
                                        // A task in state 1 appends a progress count taken from
                                        // the first effect entry whose id matches and whose kind
                                        // is 3. For example, an entry with field index 2 and
                                        // target 10 appends (fieldLevels[2]/10).
                                        if ((entry = (int[]) GameCanvas2.effectSprites.elementAt(k))[0] == task.id && entry[1] == 3) {
                                            text = text + "(" + GameCanvas2.fieldLevels[entry[4]] + "/" + entry[3] + ")";
                                            break;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        int cursor;
                        // Shows the skill name at the cursor of the active role's skill list. An
                        // empty skill slot falls back to the skill whose id is the first column of
                        // row cursor in the role's class table.
                        if (GameCanvas2.menuPage > 0 && (cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage]) >= 0
                                && cursor < GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].skills.length) {
                            SkillData skill;
                            if ((skill = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].skills[cursor]) != null) {
                                text = skill.name;
                                break;
                            }

                            Group group;
                            SkillData fallback;
                            // The fallback reads the group, its table row and the skill data
                            // without null tests, so the class table must hold a row for each
                            // cursor position.
                            text = (fallback = GameResources.getSkillData((group = GameResources.findEffectEntry(GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].classId)).table[cursor][0])).name;
                        }
                        break;
                    }
                    case 2: {
                        int cursor;
                        // Shows the description of the inventory item under the cursor on page 1.
                        // Kind 1 items are looked up as equips and kind 2 items as goods, both by
                        // the id at index 1.
                        if (GameCanvas2.menuPage == 1 && (cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage]) >= 0 && cursor < GameCanvas2.hero.inventory.size()) {
                            short[] item;
                            switch ((item = (short[]) GameCanvas2.hero.inventory.elementAt(cursor))[0]) {
                                case 1: {
                                    Equip unit;
                                    if ((unit = GameResources.findEquip(item[1])) != null) {
                                        text = unit.equipment.description;
                                    }
                                    break;
                                }
                                case 2: {
                                    Goods goods;
                                    if ((goods = GameResources.getGoods(item[1])) != null) {
                                        text = goods.description;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 3:
                        // Shows the shop item description at listCursor, read as Equipment for
                        // categories 0 and 1 and as Goods otherwise.
                        if (GameLoop.scene.shopSprite != null && GameCanvas2.shopList.size() > 0) {
                            switch (GameCanvas2.shopCategory) {
                                case 0:
                                case 1: {
                                    Equipment equipment;
                                    text = (equipment = (Equipment) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).description;
                                    break;
                                }
                                default: {
                                    Goods goods;
                                    text = (goods = (Goods) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).description;
                                    break;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (GameLoop.scene.equipCandidate != null) {
                            text = GameLoop.scene.equipCandidate.equipment.description;
                        }
                        break;
                    case 9:
                        if (GameLoop.scene.textLines != null && GameLoop.scene.textLines.length > 0) {
                            text = GameLoop.scene.textLines[0];
                        }
                        break;
                    default:
                        break;
                }

                if (text != null) {
                    // GameUtil.wrapText breaks the text for the box width, and the total height is
                    // one lineHeight per line.
                    String[] lines = GameUtil.wrapText(Screen.font, text, this.width);
                    int totalHeight = 0;
                    int lineCount = lines.length;

                    for (int k = 0; k < lineCount; ++k) {
                        totalHeight += Screen.lineHeight;
                    }

                    // Text taller than the box scrolls upwards
                    int scroll = 0;
                    if (totalHeight > this.height) {
                        // scroll starts negative, so the text begins below the box and rises one
                        // pixel per frame. Example: a box 40 high holding four 16 pixel lines (64
                        // pixels) starts at scroll -40, reaches 0 at subMenuIndex 40, and at 104
                        // scroll reaches 64 and subMenuIndex resets to 0.
                        scroll = GameCanvas2.subMenuIndex - this.height;
                    }

                    g.setClip(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);

                    for (int k = 0; k < lineCount; ++k) {
                        // values[0] is the color argument passed for each line.
                        GameUtil.drawOutlinedString(g, lines[k], drawX + this.offsetX, drawY + this.offsetY + Screen.lineHeight * k - scroll, 20, -1, this.values[0]);
                    }

                    if (totalHeight > this.height) {
                        if (scroll >= totalHeight) {
                            GameCanvas2.subMenuIndex = 0;
                            break;
                        }

                        ++GameCanvas2.subMenuIndex;
                    }
                }
                break;
            }
            case 25:
                switch (index) {
                    case 0: {
                        int size;
                        if ((size = GameCanvas2.hero.inventory.size()) > 0) {
                            // values holds the horizontal gap, vertical gap, cell width and cell
                            // height in that order, so this element needs at least four entries.
                            int spacingX = this.values[0];
                            int spacingY = this.values[1];
                            int cellWidth = this.values[2];
                            int cellHeight = this.values[3];

                            // 8 columns by 3 rows starting at the scroll offset
                            for (int k = GameCanvas2.scrollTop; k < size && k < GameCanvas2.scrollTop + 8 * 3; ++k) {
                                // The column uses the absolute index while the row is relative to
                                // scrollTop. scrollTop is expected to be a multiple of 8; for
                                // example, an offset of 8 puts item 13 at column 5, row 0.
                                int cellX = drawX + this.offsetX + k % 8 * (spacingX + cellWidth);
                                int cellY = drawY + this.offsetY + (k - GameCanvas2.scrollTop) / 8 * (spacingY + cellHeight);
                                // Inventory entries are short arrays holding kind and id, with the
                                // number at index 2 drawn on goods cells.
                                short[] item = (short[]) GameCanvas2.hero.inventory.elementAt(k);
                                // Each cell gets its own clip, so an oversized icon stays inside
                                // it.
                                g.setClip(cellX, cellY, cellWidth, cellHeight);
                                switch (item[0]) {
                                    case 1: {
                                        Equip unit;
                                        if ((unit = GameResources.findEquip(item[1])) != null) {
                                            GameUtil.drawRegion(g, unit.equipment.image, cellX, cellY, 0, 0, unit.equipment.image.getWidth(), unit.equipment.image.getHeight(), 0);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Goods goods;
                                        if ((goods = GameResources.getGoods(item[1])) != null) {
                                            GameUtil.drawRegion(g, goods.icon, cellX, cellY, 0, 0, goods.icon.getWidth(), goods.icon.getHeight(), 0);
                                            GameUtil.drawNumber(g, GameResources.num1Image, cellX, cellY, item[2]);
                                            // The hero's two quick slots hold goods ids; a
                                            // matching goods cell gets the marker image.
                                            short firstEquipped = GameCanvas2.hero.quickSlots[0];
                                            short secondEquipped = GameCanvas2.hero.quickSlots[1];
                                            // Mark equipped goods in the bottom-right corner
                                            if (goods.id == firstEquipped || goods.id == secondEquipped) {
                                                GameUtil.drawRegion(g, GameResources.eImage, cellX + goods.icon.getWidth() - GameResources.eImage.getWidth(), cellY + goods.icon.getHeight() - GameResources.eImage.getHeight(), 0, 0, GameResources.eImage.getWidth(), GameResources.eImage.getHeight(), 0);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                // The cell under menuCursor[1] gets frame pair 4. The offsets are
                                // subtracted because drawIcon adds them back, and the 2 pixel
                                // shift frames the cell.
                                if (k == GameCanvas2.menuCursor[1]) {
                                    this.drawIcon(g, cellX - this.offsetX - 2, cellY - this.offsetY - 2, 4, cellWidth + 100);
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        int size;
                        if ((size = GameCanvas2.shopList.size()) > 0) {
                            int spacingX = this.values[0];
                            int spacingY = this.values[1];
                            int cellWidth = this.values[2];
                            int cellHeight = this.values[3];

                            // Shop grid with the same layout as the inventory grid. Items are
                            // Equipment for categories 0 and 1, Goods for category 2, and nothing
                            // for other categories. The highlight follows listCursor.
                            for (int k = GameCanvas2.scrollTop; k < size && k < GameCanvas2.scrollTop + 8 * 3; ++k) {
                                int cellX = drawX + this.offsetX + k % 8 * (spacingX + cellWidth);
                                int cellY = drawY + this.offsetY + (k - GameCanvas2.scrollTop) / 8 * (spacingY + cellHeight);
                                g.setClip(cellX, cellY, cellWidth, cellHeight);
                                switch (GameCanvas2.shopCategory) {
                                    case 0:
                                    case 1: {
                                        Equipment equipment;
                                        if ((equipment = (Equipment) GameCanvas2.shopList.elementAt(k)) != null && equipment.image != null) {
                                            GameUtil.drawRegion(g, equipment.image, cellX, cellY, 0, 0, equipment.image.getWidth(), equipment.image.getHeight(), 0);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        Goods goods;
                                        if ((goods = (Goods) GameCanvas2.shopList.elementAt(k)) != null && goods.icon != null) {
                                            GameUtil.drawRegion(g, goods.icon, cellX, cellY, 0, 0, goods.icon.getWidth(), goods.icon.getHeight(), 0);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }

                                if (k == GameCanvas2.listCursor) {
                                    this.drawIcon(g, cellX - this.offsetX - 2, cellY - this.offsetY - 2, 4, cellWidth + 100);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 26: {
                Equip unit;
                // index selects the role's unit slot and must be within units.
                if ((unit = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].units[index]) != null) {
                    // Centers the unit's image because the shift binds after the subtraction. For
                    // example, width 40 and an image 24 wide give (40 - 24) >> 1 = 8.
                    int centerX = this.width - unit.equipment.image.getWidth() >> 1;
                    int centerY = this.height - unit.equipment.image.getHeight() >> 1;
                    GameUtil.drawRegion(g, unit.equipment.image, drawX + this.offsetX + centerX, drawY + this.offsetY + centerY, 0, 0, unit.equipment.image.getWidth(), unit.equipment.image.getHeight(), 0);
                }

                // On page 1, the slot under menuCursor[1] gets frame pair 0.
                if (GameCanvas2.menuPage == 1 && index == GameCanvas2.menuCursor[1]) {
                    this.drawIcon(g, drawX - 2, drawY - 2, 0, this.width + 100);
                }
                break;
            }
            case 27: {
                // Single-line name label in which index picks the source. The text stays empty
                // when nothing is found, and centered requests horizontal centering.
                String text = "";
                int centered = 0;
                switch (index) {
                    case 0: {
                        Equip unit;
                        // Uses the equip under the page cursor from findUnit, which reads the
                        // equipment list on page 2.
                        if ((unit = findUnit(0)) != null) {
                            text = unit.equipment.name;
                        }
                        break;
                    }
                    case 1:
                        if (GameLoop.scene.shopSprite != null) {
                            // With a shop open, selectedObject must be a Goods.
                            text = ((Goods) GameLoop.scene.selectedObject).name;
                            break;
                        }
                        // Without a shop, selectedEntry must be non-null here, since it is read
                        // without a check.
                        switch (GameCanvas2.selectedEntry[0]) {
                            case 1: {
                                Equip unit;
                                if ((unit = GameResources.findEquip(GameCanvas2.selectedEntry[1])) != null) {
                                    text = unit.equipment.name;
                                }
                                break;
                            }
                            case 2: {
                                Goods goods;
                                if ((goods = GameResources.getGoods(GameCanvas2.selectedEntry[1])) != null) {
                                    text = goods.name;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Shows the shop item name at listCursor, with the same category rule as
                        // the price.
                        if (GameLoop.scene.shopSprite != null && GameCanvas2.shopList.size() > 0) {
                            switch (GameCanvas2.shopCategory) {
                                case 0:
                                case 1: {
                                    Equipment equipment;
                                    text = (equipment = (Equipment) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).name;
                                    break;
                                }
                                default: {
                                    Goods goods;
                                    text = (goods = (Goods) GameCanvas2.shopList.elementAt(GameCanvas2.listCursor)).name;
                                    break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (GameLoop.scene.equipCandidate != null) {
                            text = GameLoop.scene.equipCandidate.equipment.name;
                        }
                        break;
                    case 4: {
                        int cursor;
                        // Shows the name of the inventory item under the cursor on page 1, with
                        // kind 1 as equips and kind 2 as goods.
                        if (GameCanvas2.menuPage == 1 && (cursor = GameCanvas2.menuCursor[GameCanvas2.menuPage]) >= 0 && GameCanvas2.hero.inventory.size() > cursor) {
                            short[] item;
                            switch ((item = (short[]) GameCanvas2.hero.inventory.elementAt(cursor))[0]) {
                                case 1: {
                                    Equip unit;
                                    if ((unit = GameResources.findEquip(item[1])) != null) {
                                        text = unit.equipment.name;
                                    }
                                    break;
                                }
                                case 2: {
                                    Goods goods;
                                    if ((goods = GameResources.getGoods(item[1])) != null) {
                                        text = goods.name;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 5:
                        // Shows the speaker name of the current scene.
                        text = GameLoop.scene.speakerName;
                        break;
                    case 6:
                        switch (GameCanvas2.menuPage) {
                            case 1: {
                                Equip unit;
                                if (GameCanvas2.selectedEntry != null && (unit = GameResources.findEquip(GameCanvas2.selectedEntry[1])) != null) {
                                    text = unit.equipment.name;
                                }
                                break;
                            }
                            case 2: {
                                Equip unit;
                                if ((unit = findUnit(1)) != null) {
                                    text = unit.equipment.name;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 7:
                        if (GameLoop.levelNames != null) {
                            // Shows the name of the current level when the name table is loaded.
                            text = GameLoop.levelNames[GameLoop.level];
                        }
                        break;
                    case 8:
                        text = GameCanvas2.gameMap.name;
                        centered = 1;
                        break;
                    case 9: {
                        int length = GameResources.mapNodes.length;

                        for (int k = 0; k < length; ++k) {
                            // Finds the map node whose id matches the grid cell at selectedY and
                            // selectedX. With no match the text stays empty.
                            if (GameResources.mapNodes[k].id == Screen.mapGrid[GameCanvas2.selectedY][GameCanvas2.selectedX]) {
                                text = GameResources.mapNodes[k].name;
                                break;
                            }
                        }

                        centered = 1;
                        break;
                    }
                    default:
                        break;
                }

                if (centered == 1) {
                    // Centering assumes a fixed width per character. For example, width 120 and 5
                    // characters at 12 pixels give (120 - 60) >> 1 = 30.
                    int centerX = this.width - text.length() * Screen.charWidth >> 1;
                    GameUtil.drawOutlinedString(g, text, drawX + this.offsetX + centerX, drawY + this.offsetY, 20, 0, this.values[0]);
                    break;
                }
                GameUtil.drawOutlinedString(g, text, drawX + this.offsetX, drawY + this.offsetY, 20, 0, this.values[0]);
                break;
            }
            case 28: {
                // Takes the level of the chosen equip and draws it as a row of up to 9 animated
                // icons spaced values[1] apart. The animation id comes from values[0].
                byte level = 0;
                switch (index) {
                    case 0: {
                        Equip unit;
                        if ((unit = findUnit(0)) != null) {
                            level = unit.level;
                        }
                        break;
                    }
                    case 1:
                        if (GameLoop.scene.equipCandidate != null) {
                            level = GameLoop.scene.equipCandidate.level;
                        }
                        break;
                    case 2:
                        switch (GameCanvas2.menuPage) {
                            case 1: {
                                Equip unit;
                                if (GameCanvas2.selectedEntry != null && (unit = GameResources.findEquip(GameCanvas2.selectedEntry[1])) != null) {
                                    level = unit.level;
                                }
                                break;
                            }
                            case 2: {
                                Equip unit;
                                if ((unit = findUnit(1)) != null) {
                                    level = unit.level;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                int spacing = this.values[1];

                for (int k = 0; k < 9; ++k) {
                    // Only the first level icons are drawn, so level 0 draws nothing and levels
                    // above 9 still show 9.
                    if (k < level) {
                        if (this.cachedWidget == null) {
                            this.cachedWidget = GameResources.getEntry((short) this.values[0], true);
                        }

                        this.cachedWidget.play(-1);
                        this.cachedWidget.draw(g, drawX + this.offsetX + k * spacing, drawY + this.offsetY);
                    }
                }
                break;
            }
            case 29: {
                Vector list;
                switch (index) {
                    case 1:
                        // Index 1 shows allEquipment, and any other index shows the equipment
                        // list.
                        list = GameCanvas2.hero.allEquipment;
                        break;
                    default:
                        list = GameCanvas2.hero.equipment;
                        break;
                }

                int size;
                if ((size = list.size()) > 0) {
                    int cellWidth = this.values[0];
                    int spacing = this.values[1];
                    // The highlight follows menuCursor[2] and appears only on page 2.
                    int cursor = GameCanvas2.menuCursor[2];
                    int column = 0;
                    int k = GameCanvas2.scrollTop;

                    // One row of 8 cells; longer lists wrap around to the start
                    while (column < 8) {
                        int cellX = drawX + this.offsetX + column % 8 * (cellWidth + spacing);
                        // Lists of 8 or fewer stop at their end. Longer lists wrap to index 0, so
                        // the strip is always full. Example: size 10 at scrollTop 6 shows 6, 7,
                        // 8, 9, 0, 1, 2, 3.
                        if (k >= size) {
                            if (size <= 8) {
                                break;
                            }
                            k = 0;
                        }

                        short[] item;
                        Equip unit;
                        // An entry whose id finds no equip, or whose equip has no image, leaves
                        // its cell empty but still uses a column.
                        if ((unit = GameResources.findEquip((item = (short[]) list.elementAt(k))[1])) != null && unit.equipment.image != null) {
                            GameUtil.drawRegion(g, unit.equipment.image, cellX, drawY + this.offsetY, 0, 0, unit.equipment.image.getWidth(), unit.equipment.image.getHeight(), 0);
                        }

                        if (GameCanvas2.menuPage == 2 && k == cursor) {
                            this.drawIcon(g, cellX - this.offsetX - 2, drawY - 2, 2, this.width + 100);
                        }

                        ++column;
                        ++k;
                    }
                }
                break;
            }
            case 30:
                // On page 1, the entry matching menuCursor[1] draws its own image pair.
                if (GameCanvas2.menuPage == 1 && GameCanvas2.menuCursor[1] == index) {
                    this.drawIcon(g, drawX, drawY, GameCanvas2.menuCursor[1] << 1, this.width);
                }
                break;
            case 31: {
                int position;
                int total;
                // Draws a scrollbar thumb; index picks the position and the list length, with the
                // task list as the default.
                switch (index) {
                    case 0:
                        position = GameCanvas2.menuCursor[1];
                        total = GameCanvas2.hero.inventory.size();
                        break;
                    case 2:
                        position = GameCanvas2.listCursor;
                        total = GameCanvas2.shopList.size();
                        break;
                    case 3:
                        position = GameCanvas2.listCursor;
                        total = GameLoop.scene.mapEntries.size();
                        break;
                    case 4:
                        position = GameResources.helpPageIndex;
                        total = GameResources.helpPageCount;
                        break;
                    default:
                        position = GameCanvas2.menuCursor[1];
                        total = GameResources.tasks.length;
                        break;
                }

                int thumbY;
                if (total == 0) {
                    thumbY = 0;
                } else {
                    // The thumb offset is proportional, so position 5 of 20 in a 60 pixel box puts
                    // it 15 pixels down. An empty list pins the thumb to the top instead of
                    // dividing by zero.
                    thumbY = position * this.height / total;
                }

                this.drawIcon(g, drawX, drawY + thumbY, 0, this.width);
                break;
            }
            case 32: {
                SkillData skill;
                int skillCount;
                // index is the skill slot of the active role. An empty slot gets level 0 and a
                // placeholder image.
                if ((skill = GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].skills[index]) == null) {
                    skillCount = 0;
                } else {
                    skillCount = skill.level;
                }

                int iconY = 0;
                int iconX;
                if (skill != null && skill.icon != null) {
                    // A skill icon is centered in the box the same way as in case 26.
                    iconX = this.width - skill.icon.getWidth() >> 1;
                    iconY = this.height - skill.icon.getHeight() >> 1;
                    GameUtil.drawRegion(g, skill.icon, drawX + this.offsetX + iconX, drawY + this.offsetY + iconY, 0, 0, skill.icon.getWidth(), skill.icon.getHeight(), 0);
                } else {
                    // The placeholder pair index is (index + 1 + roleIndex * 8) * 2, so slot 2 of
                    // role 1 reads values[22] and values[23].
                    iconX = index + 1 + (GameCanvas2.hero.roleIndex << 3) << 1;
                    this.drawIcon(g, drawX + 1, drawY + 1, iconX, this.width + 100);
                }

                // A positive skill level is drawn over the icon.
                if (skillCount > 0) {
                    GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX + iconX, drawY + this.offsetY + iconY, skillCount);
                }

                // On page 1, the slot under menuCursor[1] gets frame pair 0.
                if (GameCanvas2.menuPage == 1 && index == GameCanvas2.menuCursor[1]) {
                    this.drawIcon(g, drawX - 1, drawY - 1, 0, this.width + 100);
                }
                break;
            }
            case 33:
            case 34:
            case 43:
                // Highlights the row equal to listCursor with that row's own image pair.
                if (GameCanvas2.listCursor == index) {
                    this.drawIcon(g, drawX, drawY, GameCanvas2.listCursor << 1, this.width);
                }
                break;
            case 35:
                // Draws frame pair 0 only on menu page 1.
                if (GameCanvas2.menuPage == 1) {
                    this.drawIcon(g, drawX, drawY, 0, this.width);
                }
                break;
            case 36: {
                // Draws the number returned by hero.countItem for the arguments 2 and index.
                int itemCount = GameCanvas2.hero.countItem(2, index);
                GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, itemCount);
                break;
            }
            case 37: {
                Equip unit;
                if (GameCanvas2.selectedEntry != null && (unit = GameResources.findEquip(GameCanvas2.selectedEntry[1])) != null) {
                    // Uses the equip named by selectedEntry. Index 0 draws its image, and index 1
                    // draws its first required material's icon and amount.
                    switch (index) {
                        case 0:
                            if (unit.equipment.image != null) {
                                GameUtil.drawRegion(g, unit.equipment.image, drawX + this.offsetX, drawY + this.offsetY, 0, 0, unit.equipment.image.getWidth(), unit.equipment.image.getHeight(), 0);
                            }
                            break;
                        case 1:
                            if (unit.equipment.itemIds != null && unit.equipment.itemIds.length > 0) {
                                Goods material = GameResources.getGoods(unit.equipment.itemIds[0]);
                                // The amount adds a base value chosen by level, clamped so level 0
                                // reads the first entry; level 3 adds baseValues[2]. getGoods must
                                // find the material, since its icon is read directly.
                                int levelIndex = unit.level > 0 ? unit.level - 1 : 0;
                                int amount = unit.equipment.itemCounts[0] + GameResources.baseValues[levelIndex];
                                if (material.icon != null) {
                                    GameUtil.drawRegion(g, material.icon, drawX + this.offsetX, drawY + this.offsetY, 0, 0, material.icon.getWidth(), material.icon.getHeight(), 0);
                                }

                                GameUtil.drawNumber(g, GameResources.num1Image, drawX + this.offsetX, drawY + this.offsetY, amount);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 38:
                if (GameResources.tasks.length > 0) {
                    // The only guard is against an empty task list; scrollTop + index must still
                    // be below its length.
                    int taskIndex = GameCanvas2.scrollTop + index;
                    // The task state picks the image pair, so state 2 reads values[4] and
                    // values[5].
                    this.drawIcon(g, drawX, drawY, GameResources.tasks[taskIndex].state << 1, this.width);
                }
                break;
            case 39: {
                if (index >= 100) {
                    int size;
                    int entryIndex;
                    // Indices of 100 and above address scene entries. For example, index 102 at
                    // scrollTop 5 is entry 7.
                    if ((size = GameLoop.scene.mapEntries.size()) > 0 && (entryIndex = GameCanvas2.scrollTop + index - 100) >= 0 && entryIndex < size) {
                        // The entry at listCursor uses the second color, values[1].
                        int colorIndex = 0;
                        if (GameCanvas2.listCursor == entryIndex) {
                            colorIndex = 1;
                        }

                        ItemEntry entry = (ItemEntry) GameLoop.scene.mapEntries.elementAt(entryIndex);
                        String text = "[激活]" + entry.name;
                        // The prefix checks run in order and the last match wins, so the entry of
                        // the current map shows its own prefix whatever its state.
                        if (entry.state == 0) {
                            text = "[未激活]" + entry.name;
                        }

                        if (entry.id == GameCanvas2.gameMap.mapId) {
                            text = "[当前]" + entry.name;
                        }

                        // The selected entry scrolls horizontally when it is wider than the box
                        int textWidth;
                        // The width estimate assumes a fixed width per character. Only the
                        // selected entry scrolls; others are drawn from the left edge and clipped.
                        if ((textWidth = text.length() * Screen.charWidth) > this.width && GameCanvas2.listCursor == entryIndex) {
                            GameUtil.drawOutlinedString(g, text, drawX + this.offsetX - GameCanvas2.subMenuIndex, drawY + this.offsetY, 20, -1, this.values[colorIndex]);
                            // The offset grows one pixel per frame until it passes the overflow,
                            // then restarts. For example, 15 characters at 12 pixels (180) in a
                            // 120 pixel box reset once subMenuIndex exceeds 60.
                            if (GameCanvas2.subMenuIndex > textWidth - this.width) {
                                GameCanvas2.subMenuIndex = 0;
                                break;
                            }

                            ++GameCanvas2.subMenuIndex;
                            break;
                        }

                        GameUtil.drawOutlinedString(g, text, drawX + this.offsetX, drawY + this.offsetY, 20, -1, this.values[colorIndex]);
                    }
                    break;
                }

                // Below 100, index is a row of the task list offset by scrollTop, and the row
                // under the page's cursor uses values[1].
                if (GameResources.tasks.length > 0) {
                    int taskIndex = GameCanvas2.scrollTop + index;
                    int colorIndex = 0;
                    if (GameCanvas2.menuCursor[GameCanvas2.menuPage] == taskIndex) {
                        colorIndex = 1;
                    }

                    GameUtil.drawOutlinedString(g, GameResources.tasks[taskIndex].title, drawX + this.offsetX, drawY + this.offsetY, 20, -1, this.values[colorIndex]);
                }
                break;
            }
            case 40:
                if (GameCanvas2.inventoryList.size() > 0) {
                    String message = (String) GameCanvas2.inventoryList.elementAt(0);
                    int shift;
                    // The first queued message slides up into place. shift is subMenuIndex -
                    // height capped at lineHeight, so the text starts below the box and settles on
                    // its top line. Example: height 20 and lineHeight 16 start the text 36 pixels
                    // down and settle it once subMenuIndex reaches 36.
                    if ((shift = GameCanvas2.subMenuIndex - this.height) > Screen.lineHeight) {
                        shift = Screen.lineHeight;
                    }

                    g.setClip(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);
                    GameUtil.drawOutlinedString(g, message, drawX + this.offsetX, drawY + this.offsetY + Screen.lineHeight - shift, 20, 16777215, 0);
                    // subMenuIndex rises by 2 per frame, so each message stays 50 frames before it
                    // is dequeued and the next one starts again from 0.
                    if (GameCanvas2.subMenuIndex >= 100) {
                        GameCanvas2.subMenuIndex = 0;
                        GameCanvas2.inventoryList.removeElementAt(0);
                        break;
                    }

                    GameCanvas2.subMenuIndex += 2;
                }
                break;
            case 41:
                if (GameLoop.scene.head != null) {
                    int overlayX;
                    int overlayY;
                    // Index 0 puts the portrait at the bottom-left of the box, and any other index
                    // at the bottom-right.
                    switch (index) {
                        case 0:
                            overlayX = drawX + this.offsetX;
                            overlayY = drawY + this.offsetY + this.height - GameLoop.scene.head.height;
                            break;
                        default:
                            overlayX = drawX + this.offsetX + this.width - GameLoop.scene.head.width;
                            overlayY = drawY + this.offsetY + this.height - GameLoop.scene.head.height;
                            break;
                    }

                    // The clip is narrowed to the portrait's own bounds before it is drawn.
                    g.setClip(overlayX, overlayY, GameLoop.scene.head.width, GameLoop.scene.head.height);
                    GameLoop.scene.head.draw(g, overlayX, overlayY);
                }
                break;
            case 42:
                if (GameLoop.scene.messageLines != null) {
                    // Shows two message lines starting at scrollTop, spaced lineHeight + values[1]
                    // apart. values[0] is the color and values[2] names the indicator animation.
                    for (int k = GameCanvas2.scrollTop; k < GameCanvas2.scrollTop + 2; ++k) {
                        // Lines before lineIndex are fully shown, the one at lineIndex only partly
                        int clipWidth;
                        if (k < GameLoop.scene.lineIndex) {
                            clipWidth = this.width;
                        } else {
                            if (k != GameLoop.scene.lineIndex) {
                                break;
                            }
                            // Only the line at lineIndex is being revealed, clipped to
                            // charIndex characters. For example, 5 characters of 12 px show 60
                            // px. Later lines are not drawn.
                            clipWidth = GameLoop.scene.charIndex * Screen.charWidth;
                        }

                        // Each line gets its own clip: full width for lines already shown, and the
                        // revealed width for the line being typed.
                        g.setClip(drawX + this.offsetX, drawY + this.offsetY + (Screen.lineHeight + this.values[1]) * (k - GameCanvas2.scrollTop), clipWidth, Screen.lineHeight);
                        GameUtil.drawOutlinedString(g, GameLoop.scene.messageLines[k], drawX + this.offsetX, drawY + this.offsetY + (Screen.lineHeight + this.values[1]) * (k - GameCanvas2.scrollTop), 20, 0, this.values[0]);
                        // Once the text is finished, the indicator animation is drawn past the
                        // box's right edge at its bottom.
                        if (GameLoop.scene.textFinished) {
                            if (this.cachedWidget == null) {
                                this.cachedWidget = GameResources.getEntry((short) this.values[2], true);
                            }

                            this.cachedWidget.play(-1);
                            this.cachedWidget.draw(g, drawX + this.offsetX + this.width + 2, drawY + this.offsetY + this.height);
                        }
                    }
                }
                break;
            case 44: {
                int color = this.values[0];
                // GameLoop.slot counts from 1, so slot 1 highlights index 0 with values[1].
                if (index == GameLoop.slot - 1) {
                    color = this.values[1];
                }

                // A slot with a positive level shows its title; otherwise it shows a fixed
                // placeholder string.
                if (GameResources.slotLevels[index] > 0) {
                    GameUtil.drawOutlinedString(g, GameResources.slotTitles[index], drawX + this.offsetX, drawY + this.offsetY, 20, 0, color);
                    break;
                }
                GameUtil.drawOutlinedString(g, "未使用", drawX + this.offsetX, drawY + this.offsetY, 20, 0, color);
                break;
            }
            case 45:
                // A slot with a positive time shows its label, highlighted as in case 44; a slot
                // without one draws nothing.
                if (GameResources.slotTimes[index] > 0L) {
                    int color = this.values[0];
                    if (index == GameLoop.slot - 1) {
                        color = this.values[1];
                    }

                    GameUtil.drawOutlinedString(g, GameResources.slotLabels[index], drawX + this.offsetX, drawY + this.offsetY, 20, 0, color);
                }
                break;
            case 46: {
                int first = GameResources.helpPageIndex * GameResources.helpPageSize;

                for (int k = 0; k < GameResources.helpPageSize && first + k < GameResources.helpPages.length; ++k) {
                    GameUtil.drawOutlinedString(g, GameResources.helpPages[k + first], drawX + this.offsetX, drawY + this.offsetY + Screen.lineHeight * k, 20, 0, this.values[0]);
                }
                break;
            }
            case 47: {
                int color = this.values[0];
                // Boxes up to and including the current level are filled with values[1], later
                // ones with values[0].
                if (index <= GameLoop.level) {
                    color = this.values[1];
                }

                g.setColor(color);
                g.fillRect(drawX + this.offsetX, drawY + this.offsetY, this.width, this.height);
                break;
            }
            case 48: {
                int length = GameResources.mapNodes.length;

                for (int k = 0; k < length; ++k) {
                    // Draws map cell markers, each cut to 20 pixels. An open node (state 1) with
                    // this id gets frame pair 0 one pixel in, the current map gets pair 2, and the
                    // selected grid cell gets pair 4.
                    if (GameResources.mapNodes[k].id == index && GameResources.mapNodes[k].state == 1) {
                        this.drawIcon(g, drawX + 1, drawY + 1, 0, 20);
                        break;
                    }
                }

                if (GameCanvas2.gameMap.mapId == index) {
                    this.drawIcon(g, drawX, drawY, 2, 20);
                }

                if (Screen.mapGrid[GameCanvas2.selectedY][GameCanvas2.selectedX] == index) {
                    this.drawIcon(g, drawX, drawY, 4, 20);
                }
                break;
            }
            case 49: {
                int size = GameCanvas2.bannerSprites.size();

                // Draws one row per banner, 18 pixels apart: frame pair 0 as background, then at
                // 24 pixels the pair for the banner's value, so value 3 reads values[8] and
                // values[9].
                for (int k = 0; k < size; ++k) {
                    this.drawIcon(g, drawX, drawY + k * 18, 0, 100);
                    this.drawIcon(g, drawX + 24, drawY + k * 18, ((Integer) GameCanvas2.bannerSprites.elementAt(k)).intValue() + 1 << 1, 100);
                }
                break;
            }
            default:
                break;
        }
        // Restores the full-screen clip so drawing after this element is not confined to its box.
        g.setClip(0, 0, Screen.width, Screen.height);
    }
}
