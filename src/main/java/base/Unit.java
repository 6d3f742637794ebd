/*
 * Base class for map units that move on a tile grid, with facing 0 decreasing y, 1 increasing y, 2
 * decreasing x and 3 increasing x. Movement requests (tryMove, alignTo, gradeDistance) go through
 * checkMove into findFreeDirection, which samples collision tiles with computeSlots and tests
 * nearby units with isClearOf against the hero, NPC, sprite and monster lists held in GameCanvas2.
 * Every probe reads the frame-0 box of hitShape, which updateCollisionShape sets; while it is
 * null, probes report the way clear. Each frame, updateAnimations steps the two script runners and
 * drawEffects draws and ages the floating numbers in effects. Position changes that alter y set
 * GameCanvas2.spritesDirty.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimSlot;
import unnamed.Event;
import unnamed.GameResources;
import unnamed.GameUtil;

public abstract class Unit extends MapEntity {
    public int actionState = 0;
    public int facing = 0;
    public int offsetY = 0;
    protected int phase;
    /**
     * Runner built by readAnimations for an entry of type 0; updateAnimations steps it every call
     * and drops it once it has ended.
     */
    protected ScriptRunner moveAnimation;
    /**
     * Runner built by readAnimations for an entry of any nonzero type; updateAnimations steps it
     * only while it is active.
     */
    protected ScriptRunner actionAnimation;
    protected ScriptRunner pendingMove;
    /**
     * When true, releasePendingMove also clears the waiting flag on pendingMove before dropping
     * it.
     */
    protected boolean ownsPendingMove;
    /**
     * updateAnimations moves this from 1 to 2 once the action runner has ended.
     */
    protected int playbackState;
    /**
     * Collision box: frames 0 and 1 give offset (getOffsetX, getOffsetY), width (getSize) and
     * height (getExtra) relative to mapX and mapY.
     */
    protected Animation hitShape;
    protected Animation iconShape;
    protected Animation altHitShape;
    protected Animation altShape;
    protected int startX;
    protected int startY;
    protected int lastX;
    protected int lastY;
    /**
     * Goal in tile coordinates, compared with tileX() and tileY() by hasReachedTarget.
     */
    protected int targetX;
    protected int targetY;
    public boolean followedByCamera;
    /**
     * Holds Event objects that drawEffects draws as rising numbers or a miss image, removing each
     * once its count reaches 7.
     */
    protected Vector effects;
    /**
     * Units with this set are skipped when findFreeDirection checks for other units in the way.
     */
    public boolean inactive;
    public boolean hostile;
    /**
     * Copied from hitShape.flip by updateCollisionShape; stays -1 until a shape is first applied.
     */
    protected int flip = -1;

    protected abstract void playAnimation(int param1, int param2, int param3, ScriptRunner param4, boolean param5);

    protected abstract void playAction(int param1, int param2, int param3, int param4);

    protected abstract void setState(int param1, boolean param2);

    /**
     * Drops the pending move, freeing its waiting flag only if this unit owns it, so a runner this
     * unit does not own is left waiting.
     */
    protected final void releasePendingMove() {
        if (this.pendingMove != null) {
            if (this.ownsPendingMove) {
                this.pendingMove.waiting = false;
            }
            this.pendingMove = null;
        }
    }

    /**
     * Sets spritesDirty because the position, and with it y, may change.
     */
    protected final void placeAt(int x, int y, int facing) {
        this.mapX = x;
        this.mapY = y;
        this.facing = facing;
        GameCanvas2.spritesDirty = true;
    }

    /**
     * Reads a signed count byte, then for each entry a short id and a type byte. A count of zero
     * or less reads nothing more, and ids of zero or less are skipped. A later entry of the same
     * type replaces an earlier runner, and a read failure keeps whatever was built before it.
     */
    protected final void readAnimations(DataInputStream stream) {
        try {
            byte count;
            if ((count = stream.readByte()) > 0) {
                for (int idx = 0; idx < count; idx++) {
                    short id = stream.readShort();
                    if (stream.readByte() == 0) {
                        if (id > 0) {
                            this.moveAnimation = new ScriptRunner(id);
                        }
                    } else if (id > 0) {
                        this.actionAnimation = new ScriptRunner(id);
                    }
                }
                return;
            }
            return;
        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Passes actionState and facing as the last two arguments, so the chosen shape follows the
     * current state and direction.
     */
    protected final void updateCollision(AnimSlot[] slots, int idx, boolean flag) {
        this.updateCollisionShape(slots, idx, flag, this.actionState, this.facing);
    }

    /**
     * GameResources.applyAction receives the current hitShape and returns the shape to use next.
     */
    protected final void updateCollisionShape(AnimSlot[] slots, int idx, boolean flag, int offX, int offY) {
        this.hitShape = GameResources.applyAction(slots, this.hitShape, idx, flag, offX, offY);
        // A null result leaves flip at its previous value.
        if (this.hitShape != null) {
            this.flip = this.hitShape.flip;
        }
    }

    /**
     * x and y are the anchor point; each number is centred on x and drawn 60 pixels above y plus 4
     * pixels for each count step. style chooses the glyph strip for negative ids.
     */
    protected final void drawEffects(Graphics graphics, int x, int y, int style) {
        if (this.effects == null) {
            return;
        }
        int size = this.effects.size();
        StringBuffer buffer = new StringBuffer();
        for (int idx = 0; idx < size; idx++) {
            int mode = 0;
            Event ev;
            // id above zero draws digits (mode 1), below zero draws a sign cell and digits (mode
            // 2), and exactly zero draws the miss image (mode 0).
            if ((ev = (Event) this.effects.elementAt(idx)).id > 0) {
                mode = 1;
            } else if (ev.id < 0) {
                mode = 2;
            }
            long now;
            // count advances at most once every 50 ms while it is between 0 and 6, so an event
            // stays on screen for about seven steps and rises 4 pixels each time.
            if ((now = System.currentTimeMillis()) - ev.timestamp > 50L && ev.count >= 0 && ev.count < 7) {
                ev.count++;
                ev.timestamp = now;
            }
            if (ev.count >= 0 && ev.count < 7) {
                switch (mode) {
                    case 0: {
                        Image image = GameResources.missImage;
                        // From count 4 on, every mode switches to its second image.
                        if (ev.count > 3) {
                            image = GameResources.misstImage;
                        }
                        int width = image.getWidth();
                        int height = image.getHeight();
                        GameUtil.drawRegion(graphics, image, x - (width >> 1), y - (60 + (ev.count << 2)), 0, 0, width, height,
                                0);
                        break;
                    }
                    case 1: {
                        // The buffer is reused for each event and emptied first, so its length is
                        // the digit count of this id.
                        buffer.delete(0, buffer.length());
                        buffer.append(ev.id);
                        int length = buffer.length();
                        System.out.println(new StringBuffer("item.value=").append(ev.id).toString());
                        System.out.println(new StringBuffer("item.type=").append(ev.phase).toString());
                        Image image;
                        if (ev.phase == 0) {
                            image = GameResources.n2Image;
                            if (ev.count > 3) {
                                image = GameResources.n2tImage;
                            }
                        } else {
                            image = GameResources.n3Image;
                            if (ev.count > 3) {
                                image = GameResources.n3tImage;
                            }
                        }
                        // Glyphs are 15 wide and a digit's source x is digit*15; the cell at 150,
                        // just after the ten digits 0 to 9, is drawn first. For id 25, length 2,
                        // that cell lands at x-15 and the digits at x and x+15.
                        GameUtil.drawRegion(graphics, image, x - (length * 15 >> 1), y - (60 + (ev.count << 2)), 150, 0, 15,
                                17, 0);
                        for (int d = 0; d < length; d++) {
                            int digit = buffer.charAt(d) - 48;
                            GameUtil.drawRegion(graphics, image, x - (length * 15 >> 1) + (d + 1) * 15,
                                    y - (60 + (ev.count << 2)), digit * 15, 0, 15, 17, 0);
                        }
                        break;
                    }
                    case 2: {
                        buffer.delete(0, buffer.length());
                        buffer.append(ev.id);
                        // A negative id prints with a leading minus, so length counts that
                        // character as well.
                        int length = buffer.length();
                        Image image;
                        switch (style) {
                            case 0:
                                image = GameResources.n1Image;
                                if (ev.count > 3) {
                                    image = GameResources.n1tImage;
                                }
                                break;
                            default:
                                image = GameResources.n4Image;
                                if (ev.count > 3) {
                                    image = GameResources.n4tImage;
                                }
                                break;
                        }
                        // When ev.active is set, the crit image is drawn just to the left of the
                        // sign cell.
                        if (ev.active) {
                            Image image1 = GameResources.critImage;
                            if (ev.count > 3) {
                                image1 = GameResources.crittImage;
                            }
                            GameUtil.drawRegion(graphics, image1, x - (length * 17 >> 1) - image1.getWidth(),
                                    y - (60 + (ev.count << 2)), 0, 0, image1.getWidth(), image1.getHeight(), 0);
                        }
                        // Glyphs here are 17 by 22 and the cell at source x 170 sits at index 0.
                        // For id -37, length 3, start is x-25, so the sign cell is at x-25 and the
                        // digits 3 and 7 at x-8 and x+9.
                        GameUtil.drawRegion(graphics, image, x - (length * 17 >> 1), y - (60 + (ev.count << 2)), 170, 0, 17,
                                22, 0);
                        // index 0 holds the minus sign, already drawn above
                        for (int d = 1; d < length; d++) {
                            int digit = buffer.charAt(d) - 48;
                            GameUtil.drawRegion(graphics, image, x - (length * 17 >> 1) + d * 17, y - (60 + (ev.count << 2)),
                                    digit * 17, 0, 17, 22, 0);
                        }
                        break;
                    }
                }
            }
        }
        // Removal runs after drawing, so an event is drawn for the last time at count 6.
        for (int idx = 0; idx < this.effects.size(); idx++) {
            Event ev;
            if ((ev = (Event) this.effects.elementAt(idx)).count == 7) {
                this.effects.removeElement(ev);
            }
        }
    }

    /**
     * Returns false when other's frame-0 box is beside this unit's box across the direction dir
     * and touches or lies within 12 pixels ahead of it. It returns true when other is this unit or
     * either hitShape is null.
     */
    private boolean isClearOf(Unit other, int dir) {
        if (other != this && other.hitShape != null && this.hitShape != null) {
            int oLeft = other.hitShape.getOffsetX(0) + other.mapX;
            int oTop = other.hitShape.getOffsetY(0) + other.mapY;
            int oRight = oLeft + other.hitShape.getSize(0);
            int oBottom = oTop + other.hitShape.getExtra(0);
            int mLeft = this.hitShape.getOffsetX(0) + this.mapX;
            int mTop = this.hitShape.getOffsetY(0) + this.mapY;
            int mRight = mLeft + this.hitShape.getSize(0);
            int mBottom = mTop + this.hitShape.getExtra(0);
            int bottom2 = mBottom;
            int right2 = mRight;
            int top2 = mTop;
            int right = mLeft;
            int bottom = oBottom;
            int otherRight = oRight;
            int otherTop = oTop;
            int left = oLeft;
            int overlap;
            switch (dir) {
                case 0:
                case 1:
                    int lateral;
                    // For vertical moves the horizontal spans must overlap. The test asks whether
                    // an edge of the narrower span lies inside the wider one, which also catches a
                    // narrow box lying wholly inside a wide one.
                    if ((lateral = ((right2 - right) < (otherRight - left) ? 1 : 0)) != 0) {
                        if ((left <= right && right <= otherRight) || (left <= right2 && right2 <= otherRight)) {
                            overlap = 1;
                        } else {
                            overlap = 0;
                        }
                    } else if ((right <= left && left <= right2) || (right <= otherRight && otherRight <= right2)) {
                        overlap = 1;
                    } else {
                        overlap = 0;
                    }
                    break;
                case 2:
                case 3:
                    // The same test on vertical spans, for horizontal moves.
                    if ((lateral = ((bottom2 - top2) < (bottom - otherTop) ? 1 : 0)) != 0) {
                        if ((otherTop <= top2 && top2 <= bottom) || (otherTop <= bottom2 && bottom2 <= bottom)) {
                            overlap = 1;
                        } else {
                            overlap = 0;
                        }
                    } else if ((top2 <= otherTop && otherTop <= bottom2) || (top2 <= bottom && bottom <= bottom2)) {
                        overlap = 1;
                    } else {
                        overlap = 0;
                    }
                    break;
                default:
                    overlap = 0;
                    break;
            }
            int overlapping = overlap;
            switch (dir) {
                case 0:
                    if (overlapping != 0) {
                        // Moving toward smaller y: blocked if this top is 0 to 12 pixels below
                        // other's bottom, e.g. oBottom 100 and mTop 108, or if this top already
                        // lies within other's vertical span.
                        if (mTop - oBottom <= 12 && mTop - oBottom >= 0) {
                            return false;
                        }
                        if (oTop <= mTop && mTop <= oBottom) {
                            return false;
                        }
                    }
                    break;
                case 1:
                    if (overlapping != 0) {
                        // Moving toward larger y: the same rule with this bottom against other's
                        // top.
                        if (oTop - mBottom <= 12 && oTop - mBottom >= 0) {
                            return false;
                        }
                        if (oTop <= mBottom && mBottom <= oBottom) {
                            return false;
                        }
                    }
                    break;
                case 2:
                    if (overlapping != 0) {
                        // Moving toward smaller x: blocked if this left edge is 0 to 12 pixels
                        // right of other's right edge or inside other's horizontal span.
                        if (mLeft - oRight <= 12 && mLeft - oRight >= 0) {
                            return false;
                        }
                        if (oLeft <= mLeft && mLeft <= oRight) {
                            return false;
                        }
                    }
                    break;
                case 3:
                    if (overlapping != 0) {
                        // Moving toward larger x: this right edge is measured against other's left
                        // edge.
                        if (oLeft - mRight <= 12 && oLeft - mRight >= 0) {
                            return false;
                        }
                        if (oLeft <= mRight && mRight <= oRight) {
                            return false;
                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * range is the tile value at which a cell blocks, dist is how far ahead to probe, force skips
     * the check for units, and useTiles false skips every check.
     */
    protected final int checkMove(boolean useTiles, int range, boolean force, int dir, int dist) {
        return this.findFreeDirection(this.hitShape, this.mapX, this.mapY, useTiles, range, force, dir, dist);
    }

    /**
     * Picks three tile cells, {column, row}, on the leading edge of the shape: both ends and the
     * middle, pushed out by margin in direction dir. Example with cellSize 16, x 100, offX -8,
     * sizeW 16, moving up: the columns are 92/16=5, 100/16=6 and 108/16=6. Integer division
     * truncates toward zero, so a coordinate between -cellSize and 0 still lands in cell 0.
     */
    private static int[][] computeSlots(int dir, int x, int y, int offX, int offY, int sizeW, int sizeH, int margin) {
        int[][] slots = new int[3][2];
        // Cases 0 and 1 share one row across three columns, and cases 2 and 3 one column across
        // three rows; any other dir leaves all six values at 0.
        switch (dir) {
            case 0:
                slots[0][0] = (x + offX) / GameCanvas2.gameMap.cellSize;
                slots[0][1] = (y + offY - margin) / GameCanvas2.gameMap.cellSize;
                slots[1][0] = (x + (offX + (sizeW >> 1))) / GameCanvas2.gameMap.cellSize;
                slots[1][1] = slots[0][1];
                slots[2][0] = (x + (offX + sizeW)) / GameCanvas2.gameMap.cellSize;
                slots[2][1] = slots[0][1];
                break;
            case 1:
                slots[0][0] = (x + offX) / GameCanvas2.gameMap.cellSize;
                slots[0][1] = (y + (offY + sizeH) + margin) / GameCanvas2.gameMap.cellSize;
                slots[1][0] = (x + (offX + (sizeW >> 1))) / GameCanvas2.gameMap.cellSize;
                slots[1][1] = slots[0][1];
                slots[2][0] = (x + (offX + sizeW)) / GameCanvas2.gameMap.cellSize;
                slots[2][1] = slots[0][1];
                break;
            case 2:
                slots[0][0] = (x + offX - margin) / GameCanvas2.gameMap.cellSize;
                slots[0][1] = (y + offY) / GameCanvas2.gameMap.cellSize;
                slots[1][0] = slots[0][0];
                slots[1][1] = (y + (offY + (sizeH >> 1))) / GameCanvas2.gameMap.cellSize;
                slots[2][0] = slots[0][0];
                slots[2][1] = (y + (offY + sizeH)) / GameCanvas2.gameMap.cellSize;
                break;
            case 3:
                slots[0][0] = (x + (offX + sizeW) + margin) / GameCanvas2.gameMap.cellSize;
                slots[0][1] = (y + offY) / GameCanvas2.gameMap.cellSize;
                slots[1][0] = slots[0][0];
                slots[1][1] = (y + (offY + (sizeH >> 1))) / GameCanvas2.gameMap.cellSize;
                slots[2][0] = slots[0][0];
                slots[2][1] = (y + (offY + sizeH)) / GameCanvas2.gameMap.cellSize;
                break;
        }
        return slots;
    }

    // Returns 9 when the way is clear, 10 when blocked, or 0..3 for a direction to slide around an obstacle.
    private int findFreeDirection(Animation shape, int baseX, int baseY, boolean useTiles, int threshold, boolean force,
            int dir, int extra) {
        // Returned when shape is null or useTiles is false, so both cases count as clear.
        int fallback = 9;
        if (shape != null) {
            short offX = shape.getOffsetX(0);
            short offY = shape.getOffsetY(0);
            short sizeW = shape.getSize(0);
            short sizeH = shape.getExtra(0);
            // Cells probes dist pixels ahead and cellsB the current edge; a slot is free only if
            // both of its tiles are below threshold.
            int[][] cells = computeSlots(dir, baseX, baseY, offX, offY, sizeW, sizeH, extra);
            int[][] cellsB = computeSlots(dir, baseX, baseY, offX, offY, sizeW, sizeH, 0);
            if (useTiles) {
                // Despite its name, each entry is true when that slot is free.
                boolean[] blocked = new boolean[3];
                int slot = 0;
                while (true) {
                    // All three free gives 9. Otherwise a free first slot gives a slide to the
                    // lower-coordinate side and a free third slot to the higher one. Example:
                    // moving toward smaller y with the left and middle slots free and the right
                    // one walled gives 2. Only the middle free, or none, gives 10.
                    if (slot >= 3) {
                        switch (dir) {
                            case 0:
                                if (blocked[0] && blocked[1] && blocked[2]) {
                                    return 9;
                                }
                                if (blocked[0]) {
                                    return 2;
                                }
                                if (blocked[2]) {
                                    return 3;
                                }
                                return 10;
                            case 1:
                                if (blocked[0] && blocked[1] && blocked[2]) {
                                    return 9;
                                }
                                if (blocked[0]) {
                                    return 2;
                                }
                                if (blocked[2]) {
                                    return 3;
                                }
                                return 10;
                            case 2:
                                if (blocked[0] && blocked[1] && blocked[2]) {
                                    return 9;
                                }
                                if (blocked[0]) {
                                    return 0;
                                }
                                if (blocked[2]) {
                                    return 1;
                                }
                                return 10;
                            case 3:
                                if (blocked[0] && blocked[1] && blocked[2]) {
                                    return 9;
                                }
                                if (blocked[0]) {
                                    return 0;
                                }
                                if (blocked[2]) {
                                    return 1;
                                }
                                return 10;
                        }
                        break;
                    }
                    int pad = 0;
                    byte tileA;
                    try {
                        int row = cells[slot][1];
                        int col = cells[slot][0];
                        // A cell outside the collision array throws, and the probe then reports
                        // blocked (10).
                        tileA = GameCanvas2.gameMap.collision[row][col];
                    } catch (RuntimeException ex) {
                        return 10;
                    }
                    byte tileB;
                    try {
                        int row = cellsB[slot][1];
                        int col = cellsB[slot][0];
                        tileB = GameCanvas2.gameMap.collision[row][col];
                    } catch (RuntimeException ex) {
                        return 10;
                    }
                    boolean[] target;
                    int idx2;
                    boolean free;
                    // tileA and tileB are bytes, so a threshold above 127 never blocks on tiles.
                    if (tileA >= threshold || tileB >= threshold) {
                        target = blocked;
                        idx2 = slot;
                        free = false;
                    } else {
                        target = blocked;
                        idx2 = slot;
                        int dirCopy = dir;
                        boolean force2 = force;
                        Unit self = this;
                        // The unit checks do not depend on slot, so a unit in the way clears every
                        // tile-passable slot and the result becomes 10.
                        if (force2) {
                            free = true;
                        } else if (!GameCanvas2.hero.inactive && !self.isClearOf(GameCanvas2.hero, dirCopy)) {
                            free = false;
                        } else {
                            scan: {
                                int size = GameCanvas2.npcs.size();
                                for (int k2 = 0; k2 < size; k2++) {
                                    Npc npc;
                                    if (!(npc = (Npc) GameCanvas2.npcs.elementAt(k2)).inactive && !self.isClearOf(npc, dirCopy)) {
                                        free = false;
                                        break scan;
                                    }
                                }
                                // Among the sprite-buffer entries only NPCs of kind 5 with a
                                // nonzero subType are tested; these may be absent from the npcs
                                // list.
                                int size1 = GameCanvas2.spriteBuffer.size();
                                for (int k2 = 0; k2 < size1; k2++) {
                                    MapEntity obj;
                                    Npc npc;
                                    if (((obj = (MapEntity) GameCanvas2.spriteBuffer.elementAt(k2)) instanceof Npc)
                                            && !(npc = (Npc) obj).inactive && (npc).kind == 5 && (npc).subType != 0
                                            && !self.isClearOf(npc, dirCopy)) {
                                        free = false;
                                        break scan;
                                    }
                                }
                                // Monsters take part only while active and not inactive.
                                int size2 = GameCanvas2.monsters.size();
                                for (int k2 = 0; k2 < size2; k2++) {
                                    MapEntity mon;
                                    if ((mon = (MapEntity) GameCanvas2.monsters.elementAt(k2)) instanceof Monster2) {
                                        Monster2 m2;
                                        if (!(m2 = (Monster2) mon).inactive && (m2).active && !self.isClearOf(m2, dirCopy)) {
                                            free = false;
                                            break scan;
                                        }
                                    } else {
                                        Monster mo;
                                        if (!(mo = (Monster) mon).inactive && (mo).active && !self.isClearOf(mo, dirCopy)) {
                                            free = false;
                                            break scan;
                                        }
                                    }
                                }
                                free = true;
                            }
                        }
                    }
                    target[idx2] = free;
                    slot++;
                }
            }
        }
        return fallback;
    }

    /**
     * With useTiles, true when this box's top-left corner lies within i pixels of touching other's
     * box, e.g. width 16, oLeft 100, oWidth 16 and i 6 allow left from 78 to 122. Without it,
     * compares GameUtil.distance between the two positions with i. Sharing a tile always counts as
     * near.
     */
    protected final boolean isNear(Unit other, int i, boolean useTiles) {
        if (other.hitShape == null) {
            return false;
        }
        if (useTiles && this.hitShape == null) {
            return false;
        }
        if (this.tileX() == other.tileX() && this.tileY() == other.tileY()) {
            return true;
        }
        if (useTiles) {
            int left = this.hitShape.getOffsetX(0) + this.mapX;
            int top = this.hitShape.getOffsetY(0) + this.mapY;
            short width = this.hitShape.getSize(0);
            short height = this.hitShape.getExtra(0);
            int oLeft = other.hitShape.getOffsetX(0) + other.mapX;
            int oTop = other.hitShape.getOffsetY(0) + other.mapY;
            short oWidth = other.hitShape.getSize(0);
            short oHeight = other.hitShape.getExtra(0);
            return left >= oLeft - (width + i) && left <= oLeft + oWidth + i
                    && top >= oTop - (height + i) && top <= oTop + oHeight + i;
        }
        int dist;
        return (dist = GameUtil.distance(other.mapX, other.mapY, this.mapX, this.mapY)) <= i;
    }

    /**
     * Returns the primary direction toward (x,y) on the axis with the larger difference, with ties
     * going vertical, and a secondary direction on the other axis when that difference exceeds 3,
     * otherwise the primary again. Example: at (50,50) toward (10,45) gives {2, 0}.
     */
    protected final int[] directionTo(int x, int y) {
        int dx = this.mapX - x;
        int dy = this.mapY - y;
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int[] dirs = new int[2];
        if (absX > absY) {
            if (dx > 0) {
                dirs[0] = 2;
            } else {
                dirs[0] = 3;
            }
            if (dy > 3) {
                dirs[1] = 0;
            } else if (dy < -3) {
                dirs[1] = 1;
            } else {
                dirs[1] = dirs[0];
            }
        } else {
            if (dy > 0) {
                dirs[0] = 0;
            } else {
                dirs[0] = 1;
            }
            if (dx > 3) {
                dirs[1] = 2;
            } else if (dx < -3) {
                dirs[1] = 3;
            } else {
                dirs[1] = dirs[0];
            }
        }
        return dirs;
    }

    /**
     * Grades other's distance against i: 0 beyond i, 1 beyond i/2, 3 within i/4. Between i/4 and
     * i/2 it gives 2 only if a 6-pixel probe in GameUtil.flipDirection(facing) is clear, else 3.
     * With i 80: 90 gives 0, 50 gives 1, 15 gives 3.
     */
    protected final int gradeDistance(Unit other, int i) {
        int dist;
        if ((dist = GameUtil.distance(other.mapX, other.mapY, this.mapX, this.mapY)) > i) {
            return 0;
        }
        if (dist > i >> 1) {
            return 1;
        }
        if (dist > i >> 2) {
            int blocked;
            if ((blocked = this.checkMove(true, 1, false, GameUtil.flipDirection(this.facing), 6)) == 9) {
                return 2;
            }
            return 3;
        }
        return 3;
    }

    /**
     * With useTiles, tests frame 1 of shape placed at (x,y) against other's frame-0 box; without
     * it, tests the point (x,y). Both comparisons are strict, so boxes that only touch edges do
     * not overlap.
     */
    protected static boolean overlaps(Unit other, Animation shape, int x, int y, boolean useTiles) {
        if (other.hitShape == null) {
            return false;
        }
        if (useTiles && shape == null) {
            return false;
        }
        int oLeft = other.hitShape.getOffsetX(0) + other.mapX;
        int oTop = other.hitShape.getOffsetY(0) + other.mapY;
        int oRight = oLeft + other.hitShape.getSize(0);
        int oBottom = oTop + other.hitShape.getExtra(0);
        if (useTiles) {
            int left = shape.getOffsetX(1) + x;
            int top = shape.getOffsetY(1) + y;
            int right = left + shape.getSize(1);
            int bottom = top + shape.getExtra(1);
            return left < oRight && top < oBottom && right > oLeft && bottom > oTop;
        }
        return oLeft < x && x < oRight && oTop < y && y < oBottom;
    }

    /**
     * Returns -1 for a zero amount and moves nothing; a result of 10 also leaves the unit in
     * place.
     */
    protected final int tryMove(boolean useTiles, int range, boolean force, int amount) {
        if (amount != 0) {
            int facing = this.facing;
            if (amount < 0) {
                switch (this.facing) {
                    case 0:
                        facing = 1;
                        break;
                    case 1:
                        facing = 0;
                        break;
                    case 2:
                        facing = 3;
                        break;
                    case 3:
                        facing = 2;
                        break;
                }
            }
            int result;
            int distance = Math.abs(amount);
            // The probe looks the whole distance ahead in the probed facing. A slide result moves
            // half the distance, truncated, toward the free side, so an amount of 1 slides nothing.
            // A clear result moves along the current facing by the signed amount: facing 0 with
            // amount -4 adds 4 to mapY, a step backwards.
            switch (result = this.checkMove(useTiles, range, force, facing, distance)) {
                case 0:
                    this.mapY -= distance / 2;
                    GameCanvas2.spritesDirty = true;
                    return result;
                case 1:
                    this.mapY += distance / 2;
                    GameCanvas2.spritesDirty = true;
                    return result;
                case 2:
                    // Horizontal changes leave spritesDirty untouched, here and in the clear case
                    // below.
                    this.mapX -= distance / 2;
                    return result;
                case 3:
                    this.mapX += distance / 2;
                    return result;
                case 9:
                    switch (this.facing) {
                        case 0:
                            this.mapY -= amount;
                            GameCanvas2.spritesDirty = true;
                            break;
                        case 1:
                            this.mapY += amount;
                            GameCanvas2.spritesDirty = true;
                            break;
                        case 2:
                            this.mapX -= amount;
                            break;
                        case 3:
                            this.mapX += amount;
                            break;
                    }
                    return result;
            }
            return result;
        }
        return -1;
    }

    /**
     * Prefers whichever of the two directions toward (x,y) matches the current facing, or the
     * primary one. If a 6-pixel probe that way is blocked, it keeps its facing when other is
     * within 6 pixels, otherwise turns to the other direction only if that one probes clear.
     */
    protected final void alignTo(int x, int y, Unit other) {
        int[] dirs = this.directionTo(x, y);
        int idx = 0;
        for (int k = 0; k < 2; k++) {
            if (dirs[k] == this.facing) {
                idx = k;
                break;
            }
        }
        int result;
        if ((result = this.checkMove(true, 1, false, dirs[idx], 6)) != 9) {
            if (other != null) {
                if (this.isNear(other, 6, true)) {
                    return;
                }
                int alt = idx == 0 ? 1 : 0;
                int result2;
                if ((result2 = this.checkMove(true, 1, false, dirs[alt], 6)) != 9) {
                    return;
                }
                this.facing = dirs[alt];
                return;
            }
            int alt = idx == 0 ? 1 : 0;
            int result2;
            if ((result2 = this.checkMove(true, 1, false, dirs[alt], 6)) != 9) {
                return;
            }
            this.facing = dirs[alt];
            return;
        }
        this.facing = dirs[idx];
    }

    /**
     * Ids of zero or less clear the icon; an id equal to the loaded one skips the lookup. The id
     * is cast to short before GameResources.getEntry.
     */
    protected final void setIcon(int id) {
        if (id <= 0) {
            this.iconShape = null;
            return;
        }
        if (this.iconShape != null && this.iconShape.id == id) {
            return;
        }
        this.iconShape = GameResources.getEntry((short) id, false);
    }

    protected final void updateAnimations() {
        if (this.actionAnimation != null) {
            // An ended runner is reset only while playbackState is 1, and the scene's menuState is
            // closed if it was opened by this runner's script.
            if (this.playbackState == 1 && this.actionAnimation.ended) {
                this.actionAnimation.reset();
                this.playbackState = 2;
                if (GameLoop.scene.menuState != null && this.actionAnimation.scriptId == GameLoop.scene.menuState.scriptId) {
                    GameLoop.scene.menuState = null;
                }
            } else if (this.actionAnimation.active) {
                this.actionAnimation.step();
            }
        }
        if (this.moveAnimation != null) {
            if (this.moveAnimation.ended) {
                this.moveAnimation.release();
                this.moveAnimation = null;
                return;
            }
            this.moveAnimation.step();
        }
    }

    /**
     * Steers along one axis at a time: once the row (vertical facing) or column (horizontal
     * facing) matches the target, turns toward the other coordinate, or on a full match frees the
     * pending move and returns true. Example: facing 1 at tile (3,7) with target (5,7) turns to 3
     * and returns false.
     */
    protected final boolean hasReachedTarget() {
        boolean reached = false;
        switch (this.facing) {
            case 0:
            case 1:
                if (this.targetY == this.tileY()) {
                    if (this.targetX == this.tileX()) {
                        releasePendingMove();
                        reached = true;
                        break;
                    } else if (this.targetX > this.tileX()) {
                        this.facing = 3;
                        break;
                    } else {
                        this.facing = 2;
                        break;
                    }
                }
                break;
            case 2:
            case 3:
                if (this.targetX == this.tileX()) {
                    if (this.targetY == this.tileY()) {
                        this.releasePendingMove();
                        reached = true;
                        break;
                    } else if (this.targetY > this.tileY()) {
                        this.facing = 1;
                        break;
                    } else {
                        this.facing = 0;
                        break;
                    }
                }
                break;
        }
        return reached;
    }

    /**
     * Finds the first int[] rule in effectSprites with rule[1] 3 and rule[2] equal to id, then
     * raises fieldLevels[rule[4]] by one, capped at rule[3]. Null entries are skipped, and later
     * matching rules are ignored.
     */
    protected static void countEvent(int id) {
        int size = GameCanvas2.effectSprites.size();
        int idx = 0;
        while (idx < size) {
            int[] rule;
            if ((rule = (int[]) GameCanvas2.effectSprites.elementAt(idx)) == null || rule[1] != 3 || rule[2] != id) {
                idx++;
                continue;
            }
            GameCanvas2.fieldLevels[rule[4]]++;
            if (GameCanvas2.fieldLevels[rule[4]] > rule[3]) {
                GameCanvas2.fieldLevels[rule[4]] = rule[3];
                return;
            }
            break;
        }
    }
}
