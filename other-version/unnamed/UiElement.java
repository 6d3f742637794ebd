/*
 * Draws one widget of a data-driven screen layout. The kind given at construction picks both the
 * resource "/ui/<kind>.mp", whose entries become texts and integer parameters, and the branch
 * paint takes on every frame. Most branches read live game state from GameState, Game.scene and
 * RandomUtil at paint time, so the widget itself holds only its rectangle and parameters, and
 * graphics go through drawValue, which treats parameters[i] and parameters[i + 1] as an atlas id
 * and a frame id. paint first clips to the element's rectangle, dispatches on kind with param
 * choosing a row, slot or sub-mode, and ends by resetting the clip to the full screen. Some
 * branches also write shared state while drawing: the scroll counter, pickIndex and the message
 * queue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import base.EnemyActor;
import base.Game;
import base.GameState;
import base.PlayerActor;

/**
 * Each instance is one widget with a rectangle (offsetX, offsetY, width, height) placed relative
 * to a base point that the caller passes into paint. The rectangle is public and is filled in from
 * outside, since the constructor only reads the resource file. In paint, parameters are indexed
 * per branch. Because drawValue reads a pair starting at the index it is given, graphic n of an
 * element normally lives at parameters[2n] and parameters[2n + 1], and pair 0 often serves as the
 * selection cursor.
 */
public final class UiElement {

    /**
     * UI元素在窗口中的起始X坐标偏移量。
     * 用于确定UI元素在屏幕上的水平位置（左上角）。
     */
    public short offsetX;

    /**
     * UI元素在窗口中的起始Y坐标偏移量。
     * 用于确定UI元素在屏幕上的垂直位置（左上角）。
     */
    public short offsetY;

    /**
     * UI元素的宽度（以像素为单位）。
     * 定义了UI元素占据的水平空间。
     */
    public short width;

    /**
     * UI元素的高度（以像素为单位）。
     * 定义了UI元素占据的垂直空间。
     */
    public short height;

    /**
     * UI元素的类型标识符。
     * 决定资源文件名以及paint()中的绘制方式。
     */
    private int kind;

    /**
     * 从资源文件中读取的条目数量。
     */
    private byte count;

    /**
     * 每个条目的文本。
     */
    public String[] texts;

    /**
     * 每个条目的数值参数。
     */
    public int[] parameters;

    // 己方与敌方角色动画精灵
    private Sprite[] sprites;

    /**
     * A sprite created on first need by the star row (kind 28, from parameters[0]) and by the
     * end-of-text marker (kind 42, from parameters[2]), then kept for every later paint. Unlike
     * the sprites array, it is not rebuilt per call. kind never changes on an instance, so at most
     * one of those two branches ever uses it.
     */
    private Sprite buddyTeamSprite;

    /**
     * UIElement的无参构造函数。
     * 仅用于通过copy()方法创建副本。
     */
    public UiElement() {
    }

    /**
     * 根据指定的UI类型构造UiElement对象。
     * 从资源文件中读取相应类型的UI元素数据。
     * 
     * @param type UI元素的类型标识符
     */
    public UiElement(int type) {
        // The kind is stored because paint switches on it on every call. It also names the
        // resource file: kind 23 reads "/ui/23.mp".
        this.kind = type;

        StringBuffer sb;
        (sb = new StringBuffer()).append("/ui/");
        sb.append(kind);
        sb.append(".mp");

        // getResourceAsStream gives null for a missing resource. The DataInputStream built over it
        // then fails on its first read with a NullPointerException, which the IOException handler
        // below does not catch, so a missing file propagates out of the constructor.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
        try {
            // The entry count is a signed byte, so a file holds at most 127 entries, and a
            // negative count would throw NegativeArraySizeException. Both arrays are sized from it
            // and stay parallel: texts[i] and parameters[i] describe the same entry.
            this.count = dis.readByte();
            this.texts = new String[this.count];
            this.parameters = new int[this.count];

            for (int i = 0; i < this.count; i++) {
                // Each entry is its text followed by a one-byte tag saying how its value is
                // stored. The tag and value must be consumed even when only the text is wanted, or
                // the stream would fall out of step for the next entry.
                this.texts[i] = ImageUtil.readString(dis);

                // Tags 0, 1 and 2 read a signed byte, short or int and widen it into
                // parameters[i], so a stored byte of -1 stays -1 rather than 255. Tag 3's string
                // is read only to keep the stream aligned, and its parameter stays 0. Any other
                // tag reads nothing more, also leaving 0, and the next entry's text is then read
                // from wherever the stream stands.
                switch (dis.readByte()) {
                    case 0:
                        this.parameters[i] = dis.readByte();
                        break;
                    case 1:
                        this.parameters[i] = dis.readShort();
                        break;
                    case 2:
                        this.parameters[i] = dis.readInt();
                        break;
                    case 3:
                        // 字符串类型的值被跳过
                        ImageUtil.readString(dis);
                        break;
                }
            }
            // Closing is reached only when every entry was read. After an IOException the arrays
            // keep the entries read so far, and the rest stay as null texts and 0 parameters.
            dis.close();
        } catch (IOException e) {
            // A read error is only printed, so construction still completes. Later paint branches
            // that index parameters past what was read then see zeros.
            e.printStackTrace();
        }
    }

    /**
     * 创建并返回当前UiElement对象的副本。
     * 注意：该方法返回的UiElement对象仅包含部分必要信息(类型和参数)。
     * 
     * @return 当前UiElement的副本
     */
    public final UiElement copy() {
        // Only kind, count and a new parameters array carry over. texts stays null, offsetX,
        // offsetY, width and height start at 0, and neither sprite field is shared, so the caller
        // must set the rectangle before painting the copy.
        UiElement copy;
        (copy = new UiElement()).kind = this.kind;
        copy.count = this.count;
        // A fresh array, filled element by element below, lets the copy's parameters change
        // without touching the original's.
        copy.parameters = new int[this.count];

        for (int i = 0; i < this.count; i++) {
            copy.parameters[i] = this.parameters[i];
        }
        return copy;
    }

    // ==================== UI显示元素管理 ====================

    /**
     * 以进度条形式绘制属性比例图
     * 
     * <p><b>比例计算：</b> 进度 = (当前值 ÷ 最大值) × this.width</p>
     * 
     * @param g 绘图上下文
     * @param mx UI元素在窗口中的基准X坐标
     * @param my UI元素在窗口中的基准Y坐标
     * @param cur 当前属性值
     * @param max 最大属性值
     * @param paramIndex 参数索引，用于从参数中获取图块数据
     */
    private void drawProportional(Graphics g, int mx, int my, int cur, int max, int paramIndex) {
        // 计算进度条宽度
        int barWidth = this.width * cur / max;
        // The multiplication comes before the division so small ratios survive: width 60, cur 30
        // and max 120 give 60 * 30 / 120 = 15 pixels, where 30 / 120 first would be 0. max must be
        // nonzero or the division throws ArithmeticException. A cur of 0 or below, or a share
        // under one pixel, draws nothing. A cur above max asks for more than the element's width,
        // and drawValue then limits it to the frame's width.
        if (barWidth > 0) {
            // The computed width acts only as a clip: drawValue draws the frame graphic from its
            // left edge and cuts it at barWidth. The bar therefore reaches the full element width
            // only if the frame is at least that wide.
            drawValue(g, mx, my, paramIndex, barWidth);
        }
    }

    /**
     * 按参数对(图块号、帧号)绘制一个图块，宽度不超过clipWidth。
     */
    private void drawValue(Graphics g, int mx, int my, int index, int clipWidth) {
        // Both entries of the pair must exist. With five parameters, index 4 is skipped because 5
        // > 5 is false, so a pair that runs off the end draws nothing instead of throwing.
        if (this.parameters.length > index + 1) {
            UiAtlas atlas;
            // A new UiAtlas is built on each call and asked for frame parameters[index + 1] of
            // atlas parameters[index]. The first four entries of the returned array are passed
            // below as the source x, source y, width and height of the region, and entry 2 also
            // caps the drawn width.
            int[] frame = (atlas = new UiAtlas()).frameOf(this.parameters[index], this.parameters[index + 1]);
            if (clipWidth > 0) {
                // The drawn width is the smaller of the requested clip width and the frame's own
                // width. Callers passing width + 100 therefore get the whole frame, while progress
                // bars pass a smaller value to cut it.
                int w = clipWidth <= frame[2] ? clipWidth : frame[2];
                // The position is the base plus the element's offset. Callers that already hold an
                // absolute position, such as the grid cursors, subtract offsetX and offsetY before
                // calling so that this addition cancels out.
                ImageUtil.drawRegion(g, UiAtlas.imageOf(new Integer(this.parameters[index])),
                        mx + this.offsetX, my + this.offsetY,
                        frame[0], frame[1], w, frame[3], 0);
            }
        }
    }

    /**
     * 重新创建并绘制角色动画精灵。
     */
    private void drawSprite(Graphics g, int mx, int my, int index) {
        // The two-slot array is created lazily. Slot 0 is used by kind 11 and slot 1 by kind 12.
        if (this.sprites == null) {
            this.sprites = new Sprite[2];
        }
        // A new sprite is created from parameters[0] on every call, whichever slot is used. No
        // animation progress carries from one paint to the next, and the slot only holds the
        // sprite drawn most recently.
        this.sprites[index] = RandomUtil.createSprite((short) this.parameters[0], false);
        this.sprites[index].setLoops(-1);
        this.sprites[index].paint(g, mx + this.offsetX, my + this.offsetY);
    }

    /**
     * 取得当前光标所指的装备槽。
     */
    private static Slot selectedItem(int list) {
        // Returns null unless a slot is found. At cursor depth 1 the cursor indexes the current
        // pet's own slots, bounded by the number of slot types. At depth 2 it indexes primarySlots
        // for list 0 or secondarySlots for list 1, whose entries are short arrays with the slot id
        // at position 1, resolved through RandomUtil.findSlot. Any other depth or list, or a
        // cursor out of range, gives null.
        Slot slot = null;
        // The cursor for the current depth is read before the depth is checked, so cursors must
        // have an entry for whatever depth is active.
        int index = GameState.cursors[GameState.cursorDepth];
        switch (GameState.cursorDepth) {
            case 1:
                if (index >= 0 && index < RandomUtil.slotTypes.length) {
                    // The bound here is slotTypes.length, so the pet's slots array is indexed one
                    // entry per slot type. An empty slot yields null.
                    slot = GameState.player.pets[GameState.player.current].slots[index];
                }
                break;
            case 2:
                switch (list) {
                    case 0:
                        if (index >= 0 && index < GameState.player.primarySlots.size()) {
                            short[] entry = (short[]) GameState.player.primarySlots.elementAt(index);
                            slot = RandomUtil.findSlot(entry[1]);
                        }
                        return slot;
                    case 1:
                        if (index >= 0 && index < GameState.player.secondarySlots.size()) {
                            short[] entry = (short[]) GameState.player.secondarySlots.elementAt(index);
                            slot = RandomUtil.findSlot(entry[1]);
                        }
                        return slot;
                    default:
                        return slot;
                }
            default:
                break;
        }
        return slot;
    }

    /**
     * 计算指定来源中装备槽的某项属性值。
     */
    private static int statOf(int source, int stat) {
        // Sums a slot's base stat and bonus for one stat position and returns 0 when no slot
        // applies; for example, info.stats[stat] 12 and bonus[stat] 3 give 15. Source 1 is the
        // current pet's slot under the cursor, 2 the primarySlots entry under the cursor, 3
        // GameState.pickedEntry, and 4 the secondarySlots entry under the cursor. Any other source
        // gives 0. paint chooses the source from cursors[0] and the cursor depth.
        int total = 0;
        switch (source) {
            case 1:
            {
                int index = GameState.cursors[GameState.cursorDepth];
                Slot slot;
                // Source 1 indexes the pet's slots with the raw cursor and tests only for an empty
                // slot, so the cursor must already lie inside the slots array.
                if ((slot = GameState.player.pets[GameState.player.current].slots[index]) != null) {
                    total = slot.info.stats[stat] + slot.bonus[stat];
                }
                break;
            }
            case 2:
            {
                int size = GameState.player.primarySlots.size();
                int index = GameState.cursors[GameState.cursorDepth];
                short[] entry;
                Slot slot;
                // The size tests come before elementAt, so an empty or shorter list yields 0
                // instead of an ArrayIndexOutOfBoundsException.
                if (size > 0 && index < size
                        && (slot = RandomUtil.findSlot((entry = (short[]) GameState.player.primarySlots.elementAt(index))[1])) != null) {
                    total = slot.info.stats[stat] + slot.bonus[stat];
                }
                break;
            }
            case 3:
            {
                Slot slot;
                // Only the id at position 1 of pickedEntry is looked up. A null entry, or an id
                // findSlot does not resolve, gives 0.
                if (GameState.pickedEntry != null && (slot = RandomUtil.findSlot(GameState.pickedEntry[1])) != null) {
                    total = slot.info.stats[stat] + slot.bonus[stat];
                }
                break;
            }
            case 4:
            {
                int size = GameState.player.secondarySlots.size();
                int index = GameState.cursors[GameState.cursorDepth];
                short[] entry;
                Slot slot;
                if (size > 0 && index < size
                        && (slot = RandomUtil.findSlot((entry = (short[]) GameState.player.secondarySlots.elementAt(index))[1])) != null) {
                    total = slot.info.stats[stat] + slot.bonus[stat];
                }
                break;
            }
            default:
                break;
        }
        return total;
    }

    /**
     * 绘制换上所选装备后的属性值，按升高、降低、不变使用不同的数字图。
     */
    private void drawComparison(Graphics g, int mx, int my, int stat) {
        // Draws nothing unless the active menu has id 30 and an entry is picked. The predicted
        // total is the pet's base stat plus, for each slot type index i, the picked slot's stat
        // and bonus when its type equals slotTypes[i], or otherwise the values of the slot
        // equipped at i. With base 10, a picked slot of type slotTypes[0] giving 8 and slot 1
        // giving 2, the total is 20 whatever slot 0 held.
        if (Game.scene.activeMenu != null && Game.scene.activeMenu.id == 30 && GameState.pickedEntry != null) {
            Slot picked = RandomUtil.findSlot(GameState.pickedEntry[1]);
            Pet pet = GameState.player.pets[GameState.player.current];
            int kinds = RandomUtil.slotTypes.length;
            int total = pet.baseStats[stat];
            for (int i = 0; i < kinds; i++) {
                // When the picked slot's type matches slotTypes[i], its values stand in for
                // whatever pet.slots[i] holds. This is how the total shows the effect of swapping
                // it in.
                if (picked.info.type == RandomUtil.slotTypes[i]) {
                    total += picked.info.stats[stat] + picked.bonus[stat];
                } else if (pet.slots[i] != null) {
                    total += pet.slots[i].bonus[stat] + pet.slots[i].info.stats[stat];
                }
            }
            // The prediction is compared with the pet's live stat. With a current value of 17, a
            // total of 20 is drawn with numberImageUp, 15 with numberImageDown, and 17 with the
            // plain numberImage.
            int current = GameState.player.pets[GameState.player.current].stats[stat];
            if (total > current) {
                ImageUtil.drawNumber(g, RandomUtil.numberImageUp, mx + this.offsetX, my + this.offsetY, total);
                return;
            }
            if (total < current) {
                ImageUtil.drawNumber(g, RandomUtil.numberImageDown, mx + this.offsetX, my + this.offsetY, total);
                return;
            }
            ImageUtil.drawNumber(g, RandomUtil.numberImage, mx + this.offsetX, my + this.offsetY, total);
        }
    }

    /**
     * 绘制指定的UI元素
     * 
     * <p><b>渲染逻辑：</b></p>
     * <ul>
     *     <li>设置裁剪区域为元素的宽高</li>
     *     <li>根据kind值确定要渲染的UI元素类型</li>
     *     <li>根据参数确定渲染的具体内容</li>
     * </ul>
     * 
     * @param g 绘图上下文
     * @param mx UI元素在窗口中的基准X坐标
     * @param my UI元素在窗口中的基准Y坐标
     * @param param 渲染参数，用于确定具体渲染内容
     */
    public final void paint(Graphics g, int mx, int my, int param) {
        // Every branch draws inside the element's rectangle unless it sets its own clip. The clip
        // is reset to the full screen at the end, so drawing done after this call is not confined
        // to the last clip set here. A branch that throws skips that reset.
        g.setClip(mx + this.offsetX, my + this.offsetY, this.width, this.height);

        // kind fixes the branch for the element's lifetime, while param chooses within it, for
        // example an equipment position, a list row or a sub-mode. A kind with no case, such as 7,
        // draws nothing but still resets the clip.
        switch (this.kind) {
            case 1:
                // 按当前魔宠序号绘制图块
                drawValue(g, mx, my, GameState.player.current << 1, this.width);
                break;

            case 2:
                // 绘制体力进度条 (魔宠)
                int attr = RandomUtil.indexOf(RandomUtil.petStatKeys, (byte) 4);
                int CurAttr = GameState.player.pets[GameState.player.current].stats[attr];
                int maxAttr = GameState.player.pets[GameState.player.current].maxStats[attr];
                // The maximum is not checked here, so maxStats at that position must be nonzero
                // for drawProportional's division. The bar uses parameter pair 0.
                drawProportional(g, mx, my, CurAttr, maxAttr, 0);
                break;

            case 3:
                // 绘制魔力进度条 (魔宠)
                attr = RandomUtil.indexOf(RandomUtil.petStatKeys, (byte) 6);
                CurAttr = GameState.player.pets[GameState.player.current].stats[attr];
                maxAttr = GameState.player.pets[GameState.player.current].maxStats[attr];
                drawProportional(g, mx, my, CurAttr, maxAttr, 0);
                break;

            case 4:
                // 绘制经验进度条 (当前魔宠)
                CurAttr = GameState.player.pets[GameState.player.current].exp;
                // Unlike kinds 2 and 3, the maximum is checked first, so a pet whose expMax is 0
                // or below gets no bar rather than a division by zero.
                if ((maxAttr = GameState.player.pets[GameState.player.current].expMax) > 0) {
                    drawProportional(g, mx, my, CurAttr, maxAttr, 0);
                }
                break;

            case 5:

                // 绘制当前角色名称
                if (GameState.player.actor != null) {
                    // The colour is set only when an actor exists, and drawString uses whatever
                    // colour is current.
                    g.setColor(0xffffff);

                    // The name falls back to an empty string when the actor has no profile.
                    String name = "";
                    if (GameState.player.actor instanceof PlayerActor) {
                        PlayerActor persona = (PlayerActor)GameState.player.actor;
                        if (persona.profile != null) {
                            name = persona.profile.name;
                        }
                    } else {
                        // Any actor that is not a PlayerActor is cast to EnemyActor, so
                        // player.actor must be one of the two types or a ClassCastException
                        // follows.
                        EnemyActor enemy = (EnemyActor)GameState.player.actor;
                        if (enemy.profile != null) {
                            name = enemy.profile.name;
                        }
                    }

                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the name's top-left corner
                    // sits at the element's origin.
                    g.drawString(name, 
                            mx + this.offsetX, 
                            my + this.offsetY,
                            20);
                }
                break;

            case 6: // 当前角色等级
                if (GameState.player.actor != null) {
                    String desc = "";
                    if (GameState.player.actor instanceof PlayerActor) {
                        PlayerActor persona = (PlayerActor)GameState.player.actor;
                        if (persona.profile != null) {
                            desc = persona.profile.levelText;
                        }
                    } else {
                        EnemyActor enemy = (EnemyActor)GameState.player.actor;
                        if (enemy.profile != null) {
                            desc = enemy.profile.levelText;
                        }
                    }

                    // levelText is parsed as a decimal integer, so "12" draws 12 with numberImage.
                    // An empty text draws nothing, while a non-numeric one throws
                    // NumberFormatException.
                    if (desc.length() > 0) {
                        int number = Integer.parseInt(desc);
                        ImageUtil.drawNumber(g, RandomUtil.numberImage,
                                mx + this.offsetX,
                                my + this.offsetY, number);
                    }
                }
                break;

            case 8:
                // 绘制魔宠等级
                byte lv = GameState.player.pets[GameState.player.current].level;
                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                        mx + this.offsetX,
                        my + this.offsetY, lv);
                break;

            case 9:
                // 绘制角色能力状态
                if (GameState.player.actor != null) {
                    // The actor stat position comes from actorStatKeys, a table separate from
                    // petStatKeys. It indexes both the actor's stats and its profile's maxStats.
                    attr = RandomUtil.indexOf(RandomUtil.actorStatKeys, (byte) 4); // 战斗属性索引
                    if (GameState.player.actor instanceof PlayerActor) {
                        PlayerActor persona = (PlayerActor)GameState.player.actor;
                        if (persona.profile != null) {
                            CurAttr = persona.stats[attr];
                            maxAttr = persona.profile.maxStats[attr];
                            // A player actor gets a single bar drawn with parameter pair 0.
                            drawProportional(g, mx, my, CurAttr, maxAttr, 0);
                        }
                    } else {
                        EnemyActor enemy = (EnemyActor)GameState.player.actor;
                        if (enemy.profile != null) {
                            CurAttr = enemy.stats[attr];
                            maxAttr = enemy.profile.maxStats[attr];
                            // 分四段绘制，每段使用不同的图块
                            int part, count = 4;
                            // The enemy's maximum is split into four integer parts. maxAttr must
                            // be at least 4, or part is 0 and the modulo below throws. When
                            // maxAttr is not a multiple of 4, a value above 4 * part falls in no
                            // segment: with max 402, part is 100 and a value of 401 matches none.
                            part = maxAttr / count;
                            // The loop searches from the top segment down for the one holding the
                            // value, in the range (part * i, part * (i + 1)]. With maxAttr 400 and
                            // CurAttr 250, part is 100 and i = 2 matches. The segment just below
                            // is drawn full with pair (i - 1) << 1 = 2, then 250 % 100 = 50 of 100
                            // is drawn with pair i << 1 = 4. A value of 0 or below matches no
                            // segment and draws nothing.
                            for (int i = count - 1; i >= 0; i--) {
                                if (part * i < CurAttr 
                                    && part * (i + 1) >= CurAttr) {

                                    if (i > 0) {
                                        drawProportional(g, mx, my, part, part, 
                                                (i - 1) << 1);
                                    }
                                    // At an exact boundary such as 300, the remainder is 0, so
                                    // only the full lower segment at pair 2 shows. Each segment
                                    // has its own graphic, and all are drawn over the same
                                    // rectangle from its left edge.
                                    drawProportional(g, mx, my, 
                                                     CurAttr % part, part, i << 1);

                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            case 10:
                // 绘制装备
                switch (param) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Each equipment entry is a pair of shorts: a type at 0 and an id at 1.
                        // Type 2 is looked up as a Unit and type 3 as an Item. Any other type
                        // draws no icon but can still get the cursor below.
                        short type = GameState.player.pets[GameState.player.current].equipment[param][0];
                        short id = GameState.player.pets[GameState.player.current].equipment[param][1];
                        switch (type) {
                            case 2:
                                Unit unit;
                                if ((unit = RandomUtil.findUnit((short) id)) != null &&
                                    unit.icon != null) {
                                    // 绘制缩略图
                                    g.setClip(mx + this.offsetX, my + this.offsetY, this.width, this.height);

                                    ImageUtil.drawRegion(g, unit.icon, mx + this.offsetX,
                                            my + this.offsetY, 0,
                                            0, unit.icon.getWidth(), unit.icon.getHeight(),
                                            0
                                            );

                                    // The bar appears only when both value and valueMax are
                                    // positive, which also keeps drawProportional from dividing by
                                    // zero. It overlays the icon using pair 0.
                                    if (unit.value > 0 && unit.valueMax > 0) {
                                        drawProportional(g, mx, my, unit.value,
                                                unit.valueMax, 0);
                                    }
                                }
                                break;
                            case 3: // 道具
                                Item item;
                                if ((item = RandomUtil.findItem((short) id)) != null && 
                                    item.icon != null) {
                                    // 绘制物品缩略图
                                    g.setClip(mx + this.offsetX, my + this.offsetY, this.width, this.height);

                                    ImageUtil.drawRegion(g, item.icon,
                                            mx + this.offsetX,
                                            my + this.offsetY, 0, 0, item.icon.getWidth(),
                                            item.icon.getHeight(), 0
                                    );

                                    if (item.value > 0 && item.valueMax > 0) {
                                        drawProportional(g, mx, my, item.value, item.valueMax, 0);
                                    }
                                }
                                break;
                        }

                        // While menu 33 is active, the cursor marks the equipment position equal
                        // to GameState.pickIndex. Passing base - 2 shifts it two pixels up and
                        // left, pair 2 supplies the graphic, and width + 100 lets the whole frame
                        // show. The element's clip still cuts whatever falls outside the
                        // rectangle.
                        if (Game.scene.activeMenu != null && 
                            Game.scene.activeMenu.id == 33 &&
                            param == GameState.pickIndex) {
                            // 选择指示光标
                            drawValue(g, mx - 2, my - 2, 2, this.width + 100);
                        }
                        break;
                }
                break;

            // 己方角色动画
            case 11:
                // param 99 always draws the sprite. Any other param draws it only when that param
                // equals the current cursor depth.
                switch (param) {
                    case 99:
                        drawSprite(g, mx, my, 0);
                        break;

                    default:
                        if (param == GameState.cursorDepth) {
                            drawSprite(g, mx, my, 0);
                        }
                        break;
                }
                break;

            // 敌方角色动画
            case 12:
                switch (param) {
                    case 99:
                        drawSprite(g, mx, my, 1);
                        break;

                    default:
                        if (param == GameState.cursorDepth) {
                            drawSprite(g, mx, my, 1);
                        }
                        break;
                }
                break;

            case 20: // 绘制指示光标
                // The pair follows the top-level cursor: cursors[0] = 3 draws with parameters[6]
                // and [7], so each top-level choice has its own graphic.
                drawValue(g, mx, my, GameState.cursors[0] << 1, this.width);
                break;

            case 21: // 绘制指示光标
                // Only the element whose param matches cursors[0] draws, using that param's pair,
                // so a row of these elements highlights exactly one entry.
                if (GameState.cursors[0] == param) {
                    drawValue(g, mx, my, param << 1, this.width);
                }
                break;

            case 22: // 绘制动画特效
                switch (param) {
                    case 0:
                        // The shared effect sprite is advanced one step on every paint. It is
                        // anchored at the horizontal centre of the element's bottom edge: a width
                        // of 40 puts it 20 pixels from the left. Each paint is also an animation
                        // step, so painting it twice in a frame runs it twice as fast.
                        if (GameState.effectSprite != null) {
                            GameState.effectSprite.update();
                            GameState.effectSprite.paint(g, mx + this.offsetX + (this.width >> 1),
                                        my + this.offsetY + this.height);
                        }
                        break;
                    case 1:
                        // param 1 plays Game.scene.effectSprites one after another, using
                        // GameState.pickIndex as the position. Other kinds read the same pickIndex
                        // as their selected row, so this branch changes a value they depend on.
                        if (Game.scene.effectSprites[GameState.pickIndex] != null) {
                            Game.scene.effectSprites[GameState.pickIndex].update();
                            Game.scene.effectSprites[GameState.pickIndex].paint(g, mx + this.offsetX + (this.width >> 1),
                                        my + this.offsetY + this.height);
                            // When the current effect finishes, the index moves on and wraps: with
                            // three effects, index 2 becomes 3, which is past the last, so it
                            // returns to 0. The next effect is set to play once and is drawn from
                            // the following paint on.
                            if (Game.scene.effectSprites[GameState.pickIndex].isFinished()) {
                                GameState.pickIndex++;
                                if (GameState.pickIndex > Game.scene.effectSprites.length - 1) {
                                    // 回到第一个动画特效
                                    GameState.pickIndex = 0;
                                }

                                // 播放动画
                                Game.scene.effectSprites[GameState.pickIndex].setLoops(1);
                            }
                        }
                        break;
                }
                break;

            case 23:
                // 魔宠属性
                int sign = 2;
                boolean compare = false;
                // A param of 100 or more asks for the predicted value after equipping, so 103
                // becomes stat key 3 drawn through drawComparison, while a plain 3 draws the
                // stored value.
                if (param >= 100) {
                    param -= 100;
                    compare = true;
                }

                switch (param) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    {
                        // The param itself is the stat key, located to an array position. The
                        // value then comes from the first source that applies: an inspected
                        // target, then menu 30, then the cursor context.
                        int idx = RandomUtil.indexOf(RandomUtil.petStatKeys, (byte)param);
                        if (!compare) {
                            // The test is on inspectTarget but the value is read from
                            // inspectedSlot, so whenever inspectTarget is set, inspectedSlot must
                            // be set too. Only the slot's base stat is shown, without its bonus.
                            if (Game.scene.inspectTarget != null) {
                                int total = Game.scene.inspectedSlot.info.stats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);

                            } else if (Game.scene.activeMenu != null &&
                                       Game.scene.activeMenu.id == 30) {
                                attr = GameState.player.pets[GameState.player.current].stats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, attr);
                            } else {
                                int total = 0;
                                // With cursors[0] 1, the value is a slot's stat: the pet's own
                                // slot at depth 1 or the primarySlots entry at depth 2. With
                                // cursors[0] 4, it is the picked entry at depth 1 or the
                                // secondarySlots entry at depth 2. Other depths leave 0, and any
                                // other cursors[0] shows the pet's current stat.
                                switch (GameState.cursors[0]) {
                                    case 1:
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(1, idx);
                                                break;

                                            case 2:
                                                total = statOf(2, idx);
                                                break;
                                        }
                                        break;

                                    case 4:
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(3, idx);
                                                break;

                                            case 2:
                                                total = statOf(4, idx);
                                                break;
                                        }
                                        break;

                                    default:
                                        total = GameState.player.pets[GameState.player.current].stats[idx];
                                        break;
                                }
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            }
                        } else {
                            drawComparison(g, mx, my, idx);
                        }
                    }
                        break;

                    case 4:
                        sign = 0;
                        // fall through
                    case 6:
                    {
                        int idx = RandomUtil.indexOf(RandomUtil.petStatKeys, (byte)param);
                        if (!compare) {
                            if (Game.scene.inspectTarget != null) {
                                int total = Game.scene.inspectedSlot.info.stats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);

                            } else if (Game.scene.activeMenu != null &&
                                       Game.scene.activeMenu.id == 30) {
                                // Under menu 30 these keys show the maximum, where keys 0 to 3
                                // show the current value.
                                int total = GameState.player.pets[GameState.player.current].maxStats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            } else {
                                // Top-level cursors other than 0, 1 and 4 draw nothing for these
                                // keys outside menu 30 and inspection.
                                switch (GameState.cursors[0]) {
                                    case 0:
                                    {
                                        // 进度条加“当前值/最大值”
                                        CurAttr = GameState.player.pets[GameState.player.current].stats[idx];
                                        maxAttr = GameState.player.pets[GameState.player.current].maxStats[idx];
                                        // maxStats must be nonzero for the division inside
                                        // drawProportional. The bar uses pair sign, so keys 4 and
                                        // 6 get different bar graphics.
                                        drawProportional(g, mx, my, CurAttr, maxAttr, sign);

                                        // The text "current/max" is right-aligned, counting each
                                        // digit as 7 pixels plus 7 for the separator. With width
                                        // 80, current 45 and max 120, len is 14 and length 21. The
                                        // current value starts at 80 - 14 - 21 - 7 = 38, the
                                        // separator at 80 - 21 - 7 = 52 and the maximum at 80 - 21
                                        // = 59, ending at the right edge.
                                        int len = ImageUtil.digitCount(CurAttr) * 7;
                                        int length = ImageUtil.digitCount(maxAttr) * 7;
                                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                                mx + this.offsetX + (this.width - len - length - 7),
                                                my + this.offsetY, 
                                                CurAttr);

                                        // The separator is pair 6 cut to 7 pixels. It is placed
                                        // without offsetX because drawValue adds it, while the
                                        // drawNumber calls add offsetX themselves.
                                        drawValue(g, mx + (this.width - length - 7),
                                                my, 6, 7);

                                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                                mx + this.offsetX + (this.width - length),
                                                my + this.offsetY, 
                                                maxAttr);
                                    }
                                        break;

                                    case 1:
                                    {
                                        int total = 0;
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(1, idx);
                                                break;

                                            case 2:
                                                total = statOf(2, idx);
                                                break;
                                        }
                                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                                mx + this.offsetX,
                                                my + this.offsetY, total);
                                    }
                                        break;

                                    case 4:
                                    {
                                        int total = 0;
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(3, idx);
                                                break;

                                            case 2:
                                                total = statOf(4, idx);
                                                break;
                                        }
                                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                                mx + this.offsetX,
                                                my + this.offsetY, total);
                                    }
                                        break;
                                }
                            }
                        } else {
                            drawComparison(g, mx, my, idx);
                        }
                    }
                        break;

                    case 10:
                    case 11:
                    {
                        // Keys 10 and 11 follow the same order as keys 0 to 3, except that menu 30
                        // shows maxStats instead of stats.
                        int idx = RandomUtil.indexOf(RandomUtil.petStatKeys, (byte)param);
                        if (!compare) {
                            if (Game.scene.inspectTarget != null) {
                                int total = Game.scene.inspectedSlot.info.stats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            } else if (Game.scene.activeMenu != null &&
                                       Game.scene.activeMenu.id == 30) {
                                int total = GameState.player.pets[GameState.player.current].maxStats[idx];
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            } else {
                                int total = 0;
                                switch (GameState.cursors[0]) {
                                    case 1:
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(1, idx);
                                                break;

                                            case 2:
                                                total = statOf(2, idx);
                                                break;
                                        }
                                        break;

                                    case 4:
                                        switch (GameState.cursorDepth) {
                                            case 1:
                                                total = statOf(3, idx);
                                                break;

                                            case 2:
                                                total = statOf(4, idx);
                                                break;
                                        }
                                        break;

                                    default:
                                        total = GameState.player.pets[GameState.player.current].stats[idx];
                                        break;
                                }
                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            }
                        } else {
                            drawComparison(g, mx, my, idx);
                        }
                    }
                        break;

                    case 20: // 等级
                    {
                        lv = GameState.player.pets[GameState.player.current].level;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, lv);
                    }
                        break;

                    case 21: // 经验
                    {
                        CurAttr = GameState.player.pets[GameState.player.current].exp;
                        maxAttr = GameState.player.pets[GameState.player.current].expMax;
                        // The experience row draws only when expMax is positive. It then lays out
                        // bar pair 4 and the text exp/expMax the same way as the stat row under
                        // cursor 0.
                        if (maxAttr > 0) {
                            drawProportional(g, mx, my, CurAttr, maxAttr, 4);

                            int len = ImageUtil.digitCount(CurAttr) * 7;
                            int length = ImageUtil.digitCount(maxAttr) * 7;
                            ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                    mx + this.offsetX + (this.width - len - length - 7),
                                    my + this.offsetY, 
                                    CurAttr);

                            drawValue(g, mx + (this.width - length - 7),
                                    my, 6, 7);

                            ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                    mx + this.offsetX + (this.width - length),
                                    my + this.offsetY, 
                                    maxAttr);
                        }
                    }
                        break;

                    case 22: // 经验
                    {
                        int exp = GameState.player.experience;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, exp);
                    }
                        break;

                    case 23: // 持有数量/上限
                    {
                        int count = GameState.player.inventory.size();
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, count);

                        int len = ImageUtil.digitCount(count) * 7;
                        // Here the separator follows the count instead of being right-aligned.
                        // With 37 items, len is 14, so the separator sits at offsetX + 14 and the
                        // cap starts at offsetX + 21, counting each digit as 7 pixels.
                        drawValue(g, mx + len, my, 6, 7);

                        // The cap drawn after the separator is the constant 160, not a value read
                        // from game state.
                        int length = 160;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX + len + 7,
                                my + this.offsetY, length);
                    }
                        break;

                    case 24: // 体力
                    {
                        int stamina = GameState.stamina;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, stamina);
                    }
                        break;

                    case 25: // 魔力
                    {
                        int magic = GameState.mana;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, magic);
                    }
                        break;

                    case 26: // 所选列表项的数值
                    {
                        // The value needs an open card panel and a non-empty list, and pickIndex
                        // must lie inside listItems. List modes 0 and 1 hold Card objects and
                        // every other mode holds Unit objects, so the cast follows listMode.
                        if (Game.scene.cardPanel != null && GameState.listItems.size() > 0) {
                            int num = 0;
                            switch (GameState.listMode) {
                                case 0:
                                case 1:
                                    Card card = ((Card)GameState.listItems.elementAt(GameState.pickIndex));
                                    num = card.amount;
                                    break;

                                default:
                                    Unit unit = ((Unit)GameState.listItems.elementAt(GameState.pickIndex));
                                    num = unit.amount;
                                    break;
                            }

                            ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                    mx + this.offsetX,
                                    my + this.offsetY, num);
                        }
                    }
                        break;

                    case 27: // 已完成任务数/任务总数
                    {
                        int count = 0;
                        int length = RandomUtil.quests.length;
                        for (int i = 0; i < length; i++) {
                            // Quests in state 2 are counted as finished, and the total is every
                            // quest: 4 finished out of 10 draws 4, the separator, then 10.
                            if (RandomUtil.quests[i].state == 2) {
                                count++;
                            }
                        }

                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, count);

                        int len = ImageUtil.digitCount(count) * 7;
                        drawValue(g, mx + len, my, 6, 7);
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX + len + 7,
                                my + this.offsetY, length);
                    }
                        break;

                    case 28: // 剩余骰子
                    {
                        int dices = GameState.player.dice;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, dices);

                        int len = ImageUtil.digitCount(dices) * 7;
                        drawValue(g, mx + len, my, 6, 7);

                        // The dice count is drawn against the constant 6.
                        int length = 6;

                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX + len + 7,
                                my + this.offsetY, length);
                    }
                        break;

                    case 29: // 剩余时间
                    {
                        int time = GameState.player.timeLeft;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, time);
                    }
                        break;

                    case 30: // 剩余卡牌
                    {
                        int value = GameState.player.cardsLeft;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, value);
                    }
                        break;

                    case 31: // 星晶
                    {
                        int value = GameState.player.pets[GameState.player.current].crystals;
                        ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                mx + this.offsetX,
                                my + this.offsetY, value);

                    }
                        break;
                }
                break;

            case 24: // 任务信息、物品信息、卡牌信息、列表项说明
                // info stays null when no source applies, and then nothing is drawn.
                String info = null;
                switch (param) {
                    case 0: // 任务信息
                    {
                        int index;
                        // The quest under the current cursor is shown only below the top level
                        // (depth above 0) and only when the cursor lies inside the quest table.
                        if ((index = GameState.cursors[GameState.cursorDepth]) >= 0 && 
                            index < RandomUtil.quests.length &&
                            GameState.cursorDepth > 0) {
                            Quest quest = RandomUtil.quests[index];
                            if (quest != null) {
                                // An inactive quest (state 0) shows the fixed inactive text. The
                                // break leaves the param switch at once, skipping the progress
                                // lookup, and goes on to the drawing below.
                                if (quest.state == 0) {
                                    info = "任务未激活";
                                    break;
                                } else {
                                    info = quest.description;
                                }

                                switch (quest.state) {
                                    // For an active quest (state 1), the first task record with
                                    // this quest's id and 3 at position 1 adds progress. record[4]
                                    // selects a counter in GameState.counters and record[3] is the
                                    // target, so a counter of 2 with a target of 5 appends
                                    // "(2/5)". Other states show the description unchanged.
                                    case 1: // 已激活
                                        int length = GameState.taskRecords.size();
                                        for (int i = 0; i < length; i++) {
                                            int[] record = (int[])GameState.taskRecords.elementAt(i);
                                            if (record[0] == quest.id &&
                                                record[1] == 3) {
                                                info = new StringBuffer(String.valueOf(info)).append("(")
                                                                               .append(GameState.counters[record[4]])
                                                                               .append("/")
                                                                               .append(record[3])
                                                                               .append(")")
                                                                               .toString();
                                                break;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                        break;

                    case 1: // 物品信息
                    {
                        int index;
                        if (GameState.cursorDepth > 0) {
                            // The cursor indexes the current pet's items. An empty item slot falls
                            // back to the goods of the pet's route at the same index, whose rows
                            // hold an item id at position 0, so route.goods must reach that index
                            // whenever the slot is empty.
                            if ((index = GameState.cursors[GameState.cursorDepth]) >= 0 &&
                                index < GameState.player.pets[GameState.player.current].items.length) {
                                // 从背包中取得
                                Item item = GameState.player.pets[GameState.player.current].items[index];
                                if (item != null) {
                                    info = item.name;
                                } else { // 从商铺中取得
                                    Route route = RandomUtil.findRoute(GameState.player.pets[GameState.player.current].routeId);
                                    info = RandomUtil.findItem(route.goods[index][0]).name;
                                }
                            }
                        }
                    }
                        break;

                    case 2: // 卡牌信息
                    {
                        int index;
                        // Only depth 1 shows inventory details. Entries are short arrays with a
                        // type at 0 and an id at 1: type 1 is resolved as a slot and type 2 as a
                        // unit.
                        if (GameState.cursorDepth == 1) {
                            if ((index = GameState.cursors[GameState.cursorDepth]) >= 0 &&
                                index < GameState.player.inventory.size()) {
                                short[] card = (short[])GameState.player.inventory.elementAt(index);
                                switch (card[0]) {
                                    case 1:
                                        Slot slot;
                                        if ((slot = RandomUtil.findSlot(card[1])) != null) {
                                            info = slot.info.description;
                                        }
                                        break;

                                    case 2:
                                        Unit unit;
                                        if ((unit = RandomUtil.findUnit(card[1])) != null) {
                                            info = unit.description;
                                        }
                                        break;
                                }
                            }
                        }
                    }
                        break;

                    case 3: // 列表项说明
                        if (Game.scene.cardPanel != null) {
                            if (GameState.listItems.size() > 0) {
                                // As in the other list branches, modes 0 and 1 hold Card objects
                                // and other modes Unit objects, read at pickIndex.
                                switch (GameState.listMode) {
                                    case 0:
                                    case 1:
                                        Card card = ((Card)GameState.listItems.elementAt(GameState.pickIndex));
                                        info = card.description;
                                        break;

                                    default:
                                        Unit unit = ((Unit)GameState.listItems.elementAt(GameState.pickIndex));
                                        info = unit.description;
                                        break;
                                }
                            }
                        }
                        break;

                    case 4:
                        if (Game.scene.inspectedSlot != null) {
                            info = Game.scene.inspectedSlot.info.description;
                        }
                        break;

                    case 9: // 绘制模式说明
                        if (Game.scene.modeTexts != null && 
                            Game.scene.modeTexts.length > 0) {
                            // Only the first mode text is shown.
                            info = Game.scene.modeTexts[0];
                        }
                        break;
                }
                
                if (info != null) {
                    // 按宽度切分成多行
                    String[] lines = ImageUtil.wrapText(ResourceConstants.font, info, this.width);
                    // The block height is the line count times lineHeight: five lines at a
                    // lineHeight of 12 make 60 pixels.
                    int wrpHeight = 0;
                    int linCount = lines.length;
                    for (int i = 0; i < linCount; i++) {
                        wrpHeight += ResourceConstants.lineHeight;
                    }

                    // 超出高度时纵向滚动
                    int offy = 0;
                    // Text taller than the element scrolls upward one pixel per paint. offy =
                    // scrollTick - height starts negative, so with a height of 40 the block begins
                    // 40 pixels below the top. Once offy reaches the block height (tick 100 for a
                    // 60-pixel block), the tick resets to 0 and the cycle restarts. Text that fits
                    // is drawn without moving.
                    if (wrpHeight > this.height) {
                        offy = GameState.scrollTick - this.height;
                    }

                    // The clip is set again to the element's rectangle so scrolled lines above or
                    // below it are cut. Each line steps down by lineHeight.
                    g.setClip(mx + this.offsetX, my + this.offsetY, this.width, this.height);
                    for (int i = 0; i < linCount; i++) {
                        ImageUtil.drawText(g, lines[i],
                                mx + this.offsetX,
                                my + this.offsetY + ResourceConstants.lineHeight * i - offy, 20,
                                -1, this.parameters[0]);
                    }

                    // The counter advanced here is the same GameState.scrollTick that kinds 39 and
                    // 40 advance and reset.
                    if (wrpHeight > this.height) {
                        if (offy >= wrpHeight) {
                            GameState.scrollTick = 0;
                        } else {
                            GameState.scrollTick++;
                        }
                    }
                }
                break;

            case 25:
                switch (param) {
                    case 0: // 持有物网格
                    {
                        // In the inventory grid, cells step w + gx across and h + gy down, and
                        // each cell is clipped to gx by gy. Up to 24 entries from scrollOffset are
                        // drawn, 8 to a row in three rows.
                        Vector team = GameState.player.inventory;
                        int count = team.size();
                        if (count > 0) {
                            int w = this.parameters[0];
                            int h = this.parameters[1];
                            int gx = this.parameters[2];
                            int gy = this.parameters[3];
                            // 每行8格，最多3行
                            for (int i = GameState.scrollOffset;
                                i < count && i < GameState.scrollOffset + 24; 
                                i++) {
                                // The column comes from the absolute index and the row from the
                                // index relative to scrollOffset. With scrollOffset 8, index 10 is
                                // column 2 of row 0 and index 17 is column 1 of row 1.
                                int px = mx + this.offsetX + i % 8 * (w + gx);
                                int py = my + this.offsetY + (i - GameState.scrollOffset) / 8 * (h + gy);
                                // The entry's type at position 0 chooses the lookup: 1 a slot
                                // drawn as its icon, 2 a unit drawn with icon, count and corner
                                // image. Other types leave the cell empty except for the cursor.
                                short[] card = (short[])team.elementAt(i);
                                g.setClip(px, py, gx, gy);
                                switch (card[0]) {
                                    case 1:
                                        Slot slot;
                                        if ((slot = RandomUtil.findSlot(card[1])) != null) {
                                            ImageUtil.drawRegion(g, slot.info.icon, px, py, 0,
                                                    0, slot.info.icon.getWidth(), slot.info.icon.getHeight(),
                                                    0
                                            );
                                        }
                                        break;

                                    case 2:
                                        Unit unit;
                                        if ((unit = RandomUtil.findUnit(card[1])) != null) {
                                            ImageUtil.drawRegion(g, unit.icon, px, py, 0,
                                                    0, unit.icon.getWidth(), unit.icon.getHeight(),
                                                    0
                                            );

                                            // Unit entries also show the count stored at position
                                            // 2 of the entry, over the icon's top-left corner.
                                            ImageUtil.drawNumber(g, RandomUtil.numberImage, px, py, card[2]);

                                            // The "/other/e.png" image is drawn in the icon's
                                            // bottom-right corner for categories 1 to 3 when
                                            // equippedIds[0] is positive, and for categories 4 to
                                            // 6 when equippedIds[1] is positive. It is requested
                                            // from ImageUtil.loadImage for every such cell drawn.
                                            short mhid = GameState.player.equippedIds[0];
                                            short ohid = GameState.player.equippedIds[1];

                                            if (unit.category > 0 && unit.category < 4 && mhid > 0) {
                                                Image image = ImageUtil.loadImage("/other/e.png");
                                                ImageUtil.drawRegion(g, image, px + unit.icon.getWidth() - image.getWidth(),
                                                        py + unit.icon.getHeight() - image.getHeight(),
                                                        0, 0, image.getWidth(), image.getHeight(), 0);
                                            }

                                            if (unit.category > 3 && unit.category < 7 && ohid > 0) {
                                                Image image = ImageUtil.loadImage("/other/e.png");
                                                ImageUtil.drawRegion(g, image, px + unit.icon.getWidth() - image.getWidth(),
                                                        py + unit.icon.getHeight() - image.getHeight(),
                                                        0, 0, image.getWidth(), image.getHeight(), 0);
                                            }
                                        }
                                        break;
                                }

                                // The cursor follows cursors[1], an absolute inventory index.
                                // Subtracting offsetX and offsetY undoes the offset drawValue
                                // adds, so the pair-4 frame lands two pixels up and left of the
                                // cell.
                                if (i == GameState.cursors[1]) {
                                    // 选择指示光标
                                    drawValue(g, px - this.offsetX - 2, py - this.offsetY - 2,
                                            4, gx + 100);
                                }
                            }
                        }
                    }
                        break;

                    case 1: // 列表网格
                        // The list grid uses the same layout but takes items from
                        // GameState.listItems and marks pickIndex. Modes 0 and 1 draw Card icons,
                        // mode 2 draws Unit icons, and other modes draw only the cursor.
                        int count = GameState.listItems.size();
                        if (count > 0) {
                            int w = this.parameters[0];
                            int h = this.parameters[1];
                            int gx = this.parameters[2];
                            int gy = this.parameters[3];
                            for (int i = GameState.scrollOffset;
                                i < count && i < GameState.scrollOffset + 24; 
                                i++) {
                                int px = mx + this.offsetX + i % 8 * (w + gx);
                                int py = my + this.offsetY + (i - GameState.scrollOffset) / 8 * (h + gy);
                                g.setClip(px, py, gx, gy);
                                switch (GameState.listMode) {
                                    case 0:
                                    case 1:
                                        Card card;
                                        if ((card = (Card)GameState.listItems.elementAt(i)) != null &&
                                            card.icon != null) {
                                            ImageUtil.drawRegion(g, card.icon, px, py, 0,
                                                    0, card.icon.getWidth(), card.icon.getHeight(),
                                                    0
                                            );
                                        }
                                        break;

                                    case 2:
                                        Unit unit;
                                        if ((unit = (Unit)GameState.listItems.elementAt(i)) != null &&
                                            unit.icon != null) {
                                            ImageUtil.drawRegion(g, unit.icon, px, py, 0,
                                                    0, unit.icon.getWidth(), unit.icon.getHeight(),
                                                    0
                                            );
                                        }
                                        break;
                                }

                                if (i == GameState.pickIndex) {
                                    // 选择指示光标
                                    drawValue(g, px - this.offsetX - 2, py - this.offsetY - 2,
                                            4, gx + 100);
                                }
                            }
                        }
                        break;
                }
                break;

            case 26: // 装备槽
            {
                Slot slot;
                // param indexes the current pet's slots and must lie inside that array. The icon
                // is centred: a width of 32 and an icon 24 wide give (32 - 24) >> 1 = 4.
                if ((slot = GameState.player.pets[GameState.player.current].slots[param]) != null) {
                    int ax = (this.width - (int)slot.info.icon.getWidth()) >> 1;
                    int ay = (this.height - (int)slot.info.icon.getHeight()) >> 1;
                    ImageUtil.drawRegion(g, slot.info.icon, mx + this.offsetX + ax,
                            my + this.offsetY + ay, 0,
                            0, (int)slot.info.icon.getWidth(), (int)slot.info.icon.getHeight(),
                            0
                    );
                }

                // At depth 1, the element whose param equals cursors[1] gets the pair-0 cursor two
                // pixels up and left.
                if (GameState.cursorDepth == 1 &&
                    param == GameState.cursors[1]) {
                    // 选择指示光标
                    drawValue(g, mx - 2, my - 2, 0, this.width + 100);
                }
            }
                break;

            case 27: // 名称
            {
                // desc starts empty, so a branch that finds nothing draws an empty string. align
                // switches on centring, which the chapter and stage names use.
                String desc = "";
                boolean align = false;
                switch (param) {
                    case 0: // 装备名称
                    {
                        Slot slot;
                        // selectedItem(0) reads the pet's own slot at depth 1 or the primarySlots
                        // entry at depth 2.
                        if ((slot = selectedItem(0)) != null) {
                            desc = slot.info.name;
                        }
                    }
                        break;

                    case 1:
                        // With a card panel open, the panel target is read as a Unit. Otherwise
                        // pickedEntry must be non-null here, and its type at position 0 picks a
                        // slot or unit lookup for the id at 1.
                        if (Game.scene.cardPanel != null) {
                            Unit npc = (Unit)Game.scene.panelTarget;
                            desc = npc.name;
                        } else {
                            switch (GameState.pickedEntry[0]) {
                                case 1:
                                {
                                    Slot slot;
                                    if ((slot = RandomUtil.findSlot(GameState.pickedEntry[1])) != null) {
                                        desc = slot.info.name;
                                    }
                                }
                                    break;

                                case 2:
                                {
                                    Unit unit;
                                    if ((unit = RandomUtil.findUnit(GameState.pickedEntry[1])) != null) {
                                        desc = unit.name;
                                    }
                                }
                                    break;
                            }
                        }
                        break;

                    case 2: // 所选列表项
                        if (Game.scene.cardPanel != null) {
                            if (GameState.listItems.size() > 0) {
                                switch (GameState.listMode) {
                                    case 0:
                                    case 1:
                                        Card card = ((Card)GameState.listItems.elementAt(GameState.pickIndex));
                                        desc = card.name;
                                        break;

                                    default:
                                        Unit unit = ((Unit)GameState.listItems.elementAt(GameState.pickIndex));
                                        desc = unit.name;
                                        break;
                                }
                            }
                        }
                        break;

                    case 3:
                        if (Game.scene.inspectedSlot != null) {
                            desc = Game.scene.inspectedSlot.info.name;
                        }
                        break;

                    case 4: // 物品或卡牌名称
                    {
                        int index;
                        if (GameState.cursorDepth == 1 &&
                            (index = GameState.cursors[GameState.cursorDepth]) >= 0 &&
                            GameState.player.inventory.size() > index) {
                            short[] card = (short[])GameState.player.inventory.elementAt(index);
                            switch (card[0]) {
                                case 1:
                                {
                                    Slot slot;
                                    if ((slot = RandomUtil.findSlot(card[1])) != null) {
                                        desc = slot.info.name;
                                    }
                                }
                                    break;

                                case 2:
                                {
                                    Unit unit;
                                    if ((unit = RandomUtil.findUnit(card[1])) != null) {
                                        desc = unit.name;
                                    }
                                }
                                    break;
                            }
                        }
                    }
                        break;

                    case 5: // 剧情台词
                        desc = Game.scene.dialogueText;
                        break;

                    case 6:
                        // At depth 1 the picked entry's slot is named. At depth 2 it is the
                        // secondarySlots entry under the cursor, through selectedItem(1).
                        switch (GameState.cursorDepth) {
                            case 1:
                            {
                                Slot slot;
                                if (GameState.pickedEntry != null &&
                                    (slot = RandomUtil.findSlot(GameState.pickedEntry[1])) != null) {

                                    desc = slot.info.name;
                                }
                            }
                                break;

                            case 2:
                            {
                                Slot slot;
                                if ((slot = selectedItem(1)) != null) {
                                    desc = slot.info.name;
                                }
                            }
                                break;
                        }
                        break;

                    case 7: // 绘制模式标题
                        if (Game.modeTitles != null) {
                            // modeIndex must lie inside modeTitles.
                            desc = Game.modeTitles[Game.modeIndex];
                        }
                        break;

                    case 8: // 当前章节名称
                        desc = GameState.chapter.name;
                        align = true;
                        break;

                    case 9:
                    {
                        int length = RandomUtil.pages.length;
                        for (int i = 0; i < length; i++) {
                            // The stage id of the current grid cell is matched against the pages,
                            // and the first page with that id gives the name. If none matches, the
                            // empty string is kept.
                            if (RandomUtil.pages[i].id == 
                                ResourceConstants.stageIds[GameState.gridRow][GameState.gridColumn]) {

                                desc = RandomUtil.pages[i].name;
                                break;
                            }
                        }
                        align = true;
                    }
                        break;
                }

                // Centring assumes every character is charWidth wide: a width of 100 and six
                // characters of 12 pixels give (100 - 72) >> 1 = 14. A text wider than the element
                // gets a negative offset and is cut by the clip.
                if (align) {
                    // 居中处理
                    ImageUtil.drawText(g, desc, 
                            mx + this.offsetX + ((this.width - desc.length() * ResourceConstants.charWidth) >> 1),
                            my + this.offsetY, 20, 0, this.parameters[0]);
                } else {
                    ImageUtil.drawText(g, desc, 
                            mx + this.offsetX,
                            my + this.offsetY, 20, 0, this.parameters[0]);
                }
            }
                break;

            case 28: // 等级星标
            {
                // cost is the level shown as stars. It stays 0, drawing none, when no slot is
                // found.
                byte cost = 0;
                switch (param) {
                    case 0: // 装备等级
                    {
                        Slot slot;
                        if ((slot = selectedItem(0)) != null) {
                            cost = slot.level;
                        }
                    }
                        break;

                    case 1:
                        if (Game.scene.inspectedSlot != null) {
                            cost = Game.scene.inspectedSlot.level;
                        }
                        break;

                    case 2:
                        switch (GameState.cursorDepth) {
                            case 1:
                            {
                                Slot slot;
                                if (GameState.pickedEntry != null &&
                                    (slot = RandomUtil.findSlot(GameState.pickedEntry[1])) != null) {

                                    cost = slot.level;
                                }
                            }
                                break;

                            case 2:
                            {
                                Slot slot;
                                if ((slot = selectedItem(1)) != null) {
                                    cost = slot.level;
                                }
                            }
                                break;
                        }
                        break;
                }

                // 获取每个星星的宽度
                int cx;
                // parameters[1] is the step between stars and parameters[0] the sprite id.
                cx = this.parameters[1];
                // At most nine stars are drawn. Level 3 with a step of 10 puts stars at offsets 0,
                // 10 and 20, and any level above 9 still shows nine. The same sprite is painted at
                // each position, so all stars share one animation state.
                for (int i = 0; i < 9; i++) {
                    if (i < cost) {
                        if (this.buddyTeamSprite == null) {
                            this.buddyTeamSprite = RandomUtil.createSprite((short) this.parameters[0], true);
                        }
                        this.buddyTeamSprite.setLoops(-1);
                        this.buddyTeamSprite.paint(g,
                                mx + this.offsetX + i * cx,
                                my + this.offsetY);
                    }
                }
            }
                break;

            case 29: // 装备横列（循环滚动）
            {
                // param 1 shows secondarySlots and any other param primarySlots.
                Vector rank = null;
                switch (param) {
                    case 1:
                        rank = GameState.player.secondarySlots;
                        break;

                    default:
                        rank = GameState.player.primarySlots;
                        break;
                }

                int count = rank.size();
                if (count > 0) {
                    int w = this.parameters[0];
                    int gx = this.parameters[1];
                    int cindex = GameState.cursors[2];
                    // The row shows up to 8 entries starting at scrollOffset. A list longer than 8
                    // wraps round: with 10 entries and scrollOffset 6, the row shows 6, 7, 8, 9,
                    // 0, 1, 2, 3. A list of 8 or fewer stops at its end instead.
                    for (int i = 0, j = GameState.scrollOffset;
                        i < 8; i++) {
                        // i stays below 8 in this loop, so i % 8 is just i.
                        int px = mx + this.offsetX + i % 8 * (w + gx);
                        if (j >= count) {
                            if (count <= 8) {
                                break;
                            }
                            j = 0;
                        }
                        // Entries are short arrays with the slot id at position 1. An id that does
                        // not resolve leaves a gap but still advances j.
                        short[] card = (short[])rank.elementAt(j);
                        Slot slot;
                        if ((slot = RandomUtil.findSlot(card[1])) != null) {
                            if (slot.info.icon != null) {
                                ImageUtil.drawRegion(g, slot.info.icon, px,
                                        my + this.offsetY, 0,
                                        0, slot.info.icon.getWidth(),
                                        slot.info.icon.getHeight(),
                                        0
                                );
                            }
                        }

                        // The cursor is matched on the list index j rather than on the cell, so it
                        // follows the entry when the row wraps. It uses pair 2 and sits two pixels
                        // above the row.
                        if (GameState.cursorDepth == 2 && 
                            j == cindex) {
                            // 选择指示光标
                            drawValue(g, px - this.offsetX - 2, my - 2,
                                    2, this.width + 100);
                        }
                        j++;
                    }

                }
            }
                break;

            case 30: // 绘制位置指示光标
                // Only at depth 1, the element whose param equals cursors[1] draws that position's
                // pair: cursors[1] 2 uses parameters[4] and [5].
                if (GameState.cursorDepth == 1 &&
                    GameState.cursors[1] == param) {
                    drawValue(g, mx, my, GameState.cursors[1] << 1, this.width);
                }
                break;

            case 31: // 绘制滚动条
            {
                int idx = param;
                int org = 0, cnt = 0;
                // param picks what the bar tracks: 0 the inventory by cursors[1], 2 listItems and
                // 3 the chapter list by pickIndex, 4 the page index against the page count, and
                // any other value the quests by cursors[1].
                switch (idx) {
                    case 0:
                        org = GameState.cursors[1];
                        cnt = GameState.player.inventory.size();
                        break;

                    case 2:
                        org = GameState.pickIndex;
                        cnt = GameState.listItems.size();
                        break;

                    case 3:
                        org = GameState.pickIndex;
                        cnt = Game.scene.chapterList.size();
                        break;

                    case 4:
                        org = RandomUtil.pageIndex;
                        cnt = RandomUtil.pageCount;
                        break;

                    default:
                        org = GameState.cursors[1];
                        cnt = RandomUtil.quests.length;
                        break;
                }

                int py;
                // The thumb's offset is the position scaled to the element's height: position 5 of
                // 20 in a 60-pixel bar gives 5 * 60 / 20 = 15, drawn with pair 0. An empty list
                // puts it at the top instead of dividing by zero.
                if (cnt == 0) {
                    py = 0;
                } else {
                    py = org * this.height / cnt;
                }
                
                drawValue(g, mx, my + py, 0, this.width);
            }
                break;

            case 32: // 背包物品格
            {
                Item item;
                int quantity;
                // param indexes the current pet's items and must lie inside that array. An empty
                // cell has quantity 0.
                if ((item = GameState.player.pets[GameState.player.current].items[param]) == null) {
                    quantity = 0;
                } else {
                    quantity = item.quantity;
                }

                int ay = 0;
                int ax;
                if (item != null && item.icon != null) {
                    // Shift binds more loosely than minus, so this is (width - iconWidth) >> 1,
                    // which centres the icon.
                    ax = this.width - item.icon.getWidth() >> 1;
                    ay = this.height - item.icon.getHeight() >> 1;
                    ImageUtil.drawRegion(g, item.icon, mx + this.offsetX + ax,
                            my + this.offsetY + ay, 0,
                            0, item.icon.getWidth(), item.icon.getHeight(),
                            0
                    );
                } else {
                    // 空格子按序号绘制底图
                    ax = param + 1 + (GameState.player.current << 3) << 1;
                    // The empty-cell pair index parses as (param + 1 + current * 8) << 1. Each pet
                    // has eight cells after the cursor pair at 0, so cell 2 of pet 1 uses (2 + 1 +
                    // 8) << 1 = 22, that is parameters[22] and [23]. The +1 on both coordinates
                    // shifts the graphic one pixel in.
                    drawValue(g, mx + 1, my + 1, ax, this.width + 100);
                }

                // A quantity appears only for a present item, drawn at the centred icon's top-left
                // corner.
                if (quantity > 0) {
                    ImageUtil.drawNumber(g, RandomUtil.numberImage,
                            mx + this.offsetX + ax,
                            my + this.offsetY + ay, quantity);
                }

                if (GameState.cursorDepth == 1 &&
                    param == GameState.cursors[1]) {
                    // 选择指示光标
                    drawValue(g, mx - 1, my - 1, 0, this.width + 100);
                }
            }
                break;

            case 33:
            case 34:
            case 43: // 选择指示光标
                // Kinds 33, 34 and 43 share this branch. Only the element whose param equals
                // pickIndex draws, using that index's pair.
                if (GameState.pickIndex == param) {
                    drawValue(g, mx, my, GameState.pickIndex << 1, this.width);
                }
                break;

            case 35: // 选择指示光标
                if (GameState.cursorDepth == 1) {
                    drawValue(g, mx, my, 0, this.width);
                }
                break;

            case 36:
                // countOf(2, param) is drawn as a plain number.
                int ap = GameState.player.countOf(2, param);
                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                        mx + this.offsetX,
                        my + this.offsetY, ap);
                break;

            case 37: // 所选装备相关信息
            {
                Slot slot;
                // Both the icon and the bound value need a picked entry whose id resolves to a
                // slot.
                if (GameState.pickedEntry != null &&
                    (slot = RandomUtil.findSlot(GameState.pickedEntry[1])) != null) {

                    switch (param) {
                        case 0: // 图标
                            if (slot.info.icon != null) {
                                ImageUtil.drawRegion(g, slot.info.icon, mx + this.offsetX,
                                        my + this.offsetY, 0,
                                        0, slot.info.icon.getWidth(), slot.info.icon.getHeight(),
                                        0
                                );
                            }
                            break;

                        case 1: // 绑定对象与数值
                            if (slot.info.unitIds != null && 
                                slot.info.unitIds.length > 0) {

                                Unit unit = RandomUtil.findUnit(slot.info.unitIds[0]);
                                // The bonus table is indexed by level - 1, clamped to 0: level 3
                                // reads levelBonus[2], and levels 0 and 1 both read levelBonus[0].
                                // The value shown is baseValues[0] plus that bonus, drawn over the
                                // first bound unit's icon.
                                int level = slot.level > 0 ? slot.level - 1 : 0;

                                int total = slot.info.baseValues[0] + RandomUtil.levelBonus[level];
                                if (unit.icon != null) {
                                    ImageUtil.drawRegion(g, unit.icon, mx + this.offsetX,
                                            my + this.offsetY, 0,
                                            0, unit.icon.getWidth(), unit.icon.getHeight(),
                                            0
                                    );
                                }

                                ImageUtil.drawNumber(g, RandomUtil.numberImage, 
                                        mx + this.offsetX,
                                        my + this.offsetY, total);
                            }
                            break;
                    }
                }
            }
                break;

            case 38: // 任务状态
            {
                int mid = RandomUtil.quests.length;
                if (mid > 0) {
                    // Quest rows are offset by scrollOffset, and the quest's state picks the pair:
                    // states 0, 1 and 2 use the pairs at 0, 2 and 4. Only a non-empty table is
                    // checked, so scrollOffset + param must still lie inside it.
                    drawValue(g, mx, my, RandomUtil.quests[GameState.scrollOffset + param].state << 1, this.width);
                }
            }
                break;

            case 39: // 章节名称、任务标题
                // Params of 100 and above are chapter rows at scrollOffset + param - 100. Lower
                // params are quest title rows at scrollOffset + param.
                if (param >= 100) { // 章节名称
                    int count = Game.scene.chapterList.size();
                    if (count > 0) {
                        int index;
                        if ((index = GameState.scrollOffset + param - 100) >= 0 && index < count) {
                            int value = 0;
                            // value picks the colour entry in parameters: 1 for the row at
                            // pickIndex and 0 otherwise, so the file needs both entries.
                            if (GameState.pickIndex == index) {
                                // 选中的章节
                                value = 1;
                            }

                            SaveSlot chp = (SaveSlot)Game.scene.chapterList.elementAt(index);
                            String desc = new StringBuffer("[激活]").append(chp.name).toString();
                            // The prefix is the active tag by default and the inactive tag for
                            // state 0. The current tag, set when the chapter id matches
                            // GameState.chapter, overrides both.
                            if (chp.state == 0) {
                                desc = new StringBuffer("[未激活]").append(chp.name).toString();
                            }

                            if (chp.id == GameState.chapter.id) {
                                desc = new StringBuffer("[当前]").append(chp.name).toString();
                            }

                            // 文字总宽度
                            int progress = desc.length() * ResourceConstants.charWidth;

                            // Only the selected row scrolls, and only when too wide. It moves left
                            // one pixel per paint until scrollTick passes the overflow: ten
                            // characters of 12 pixels in an 80-pixel row overflow by 40, so the
                            // tick runs from 0 to 41 and then resets.
                            if (progress > this.width && GameState.pickIndex == index) {
                                // 选中且过长时横向滚动
                                ImageUtil.drawText(g, desc, mx + this.offsetX - GameState.scrollTick, my + this.offsetY, 
                                        20, -1, this.parameters[value]);
                                if (GameState.scrollTick > progress - this.width) {
                                    GameState.scrollTick = 0;
                                } else {
                                    GameState.scrollTick++;
                                }
                            } else {
                                ImageUtil.drawText(g, desc, mx + this.offsetX, my + this.offsetY, 
                                        20, -1, this.parameters[value]);
                            }
                        }
                    }
                } else {
                    int count;
                    if ((count = RandomUtil.quests.length) > 0) {
                        int index = GameState.scrollOffset + param;
                        int value = 0;
                        // A quest title is highlighted when the current depth's cursor equals its
                        // index.
                        if (GameState.cursors[GameState.cursorDepth] == index) {
                            value = 1;
                        }
                        ImageUtil.drawText(g, 
                                RandomUtil.quests[index].title, 
                                mx + this.offsetX,
                                my + this.offsetY, 
                                20,
                                -1, 
                                this.parameters[value]);
                    }
                }
                break;

            case 40: // 消息滚动显示
                // Only the first queued message is shown, sliding up from below. offy = scrollTick
                // - height is capped at lineHeight, so with a height of 16 and a lineHeight of 12
                // it is drawn 28 pixels down at tick 0, reaches the top at tick 28 and holds
                // there. The tick grows by 2 per paint, and at 100 the message is removed and the
                // next starts from the bottom.
                if (GameState.messages.size() > 0) {
                    String desc = (String)GameState.messages.elementAt(0);

                    int offy = GameState.scrollTick - this.height;
                    if (offy > ResourceConstants.lineHeight) {
                        offy = ResourceConstants.lineHeight;
                    }

                    g.setClip(mx + this.offsetX, my + this.offsetY, this.width, this.height);
                    ImageUtil.drawText(g, desc,
                            mx + this.offsetX,
                            my + this.offsetY + ResourceConstants.lineHeight - offy,
                            20,
                            0xffffff,
                            0);
                    if (GameState.scrollTick >= 100) {
                        GameState.scrollTick = 0;
                        GameState.messages.removeElementAt(0);
                    } else {
                        GameState.scrollTick += 2;
                    }
                }
                break;

            case 41: // 在左下角或右下角绘制
                // The portrait is anchored to the element's bottom edge, at the left for param 0
                // and at the right for any other param. The clip is narrowed to the portrait's own
                // size.
                if (Game.scene.portrait != null) {
                    int px, py;
                    switch (param) {
                        case 0:
                            px = mx + this.offsetX;
                            py = my + this.offsetY + this.height - Game.scene.portrait.height;
                            break;

                        default:
                            px = mx + this.offsetX + this.width - Game.scene.portrait.width;
                            py = my + this.offsetY + this.height - Game.scene.portrait.height;
                            break;
                    }

                    g.setClip(px, py, Game.scene.portrait.width, Game.scene.portrait.height);
                    Game.scene.portrait.paint(g, px, py);
                }
                break;

            case 42: // 逐字显示文本
                if (Game.scene.textLines != null) {
                    // Two lines from scrollOffset are shown. Lines before typedLine are fully
                    // visible, the line being typed is clipped to typedChars characters of
                    // charWidth each (5 characters of 12 pixels show 60 pixels), and any later
                    // line stops the loop. Rows are lineHeight + parameters[1] apart.
                    int count = 2;
                    for (int i = GameState.scrollOffset; i < GameState.scrollOffset + count; i++) {
                        int clipWidth;
                        if (i < Game.scene.typedLine) {
                            clipWidth = this.width;
                        } else if (i == Game.scene.typedLine) {
                            clipWidth = Game.scene.typedChars * ResourceConstants.charWidth;
                        } else {
                            break;
                        }
                        g.setClip(mx + this.offsetX,
                                  my + this.offsetY + (ResourceConstants.lineHeight + this.parameters[1]) * (i - GameState.scrollOffset),
                                  clipWidth,
                                  ResourceConstants.lineHeight);
                                  
                        ImageUtil.drawText(g, Game.scene.textLines[i],
                                mx + this.offsetX,
                                my + this.offsetY + (ResourceConstants.lineHeight + this.parameters[1]) * (i - GameState.scrollOffset),
                                20,
                                0,
                                this.parameters[0]);

                        // 是否结束
                        if (Game.scene.typingDone) {
                            // Once typing is done, a sprite from parameters[2], created once, is
                            // painted just past the element's bottom-right corner, after each line
                            // drawn.
                            if (this.buddyTeamSprite == null) {
                                this.buddyTeamSprite = RandomUtil.createSprite((short) this.parameters[2], true);
                            }
                            this.buddyTeamSprite.setLoops(-1);
                            this.buddyTeamSprite.paint(g,
                                    mx + this.offsetX + this.width + 2,
                                    my + this.offsetY + this.height);
                        }
                    }
                }
                break;

            case 44: // 记录槽名称
            {
                int clr = this.parameters[0];
                // slotCursor counts from 1 while param counts from 0, so slot 0 is highlighted
                // when slotCursor is 1, and parameters[1] then replaces parameters[0].
                if (param == Game.slotCursor - 1) {
                    clr = this.parameters[1];
                }

                // A slot with positive usage shows its stored name, and any other slot shows the
                // fixed unused text.
                if (RandomUtil.slotUsage[param] > 0) {
                    ImageUtil.drawText(g, RandomUtil.slotNames[param], 
                            mx + this.offsetX, 
                            my + this.offsetY,
                            20, 0, clr);
                } else {
                    ImageUtil.drawText(g, "未使用", 
                            mx + this.offsetX, 
                            my + this.offsetY,
                            20, 0, clr);
                }
            }
                break;

            case 45: // 记录槽附加信息
            {
                // The extra text is drawn only when the slot's stamp is positive, with the same
                // highlight rule as kind 44.
                if (RandomUtil.slotStamps[param] > 0L) {
                    int clr = this.parameters[0];
                    if (param == Game.slotCursor - 1) {
                        clr = this.parameters[1];
                    }
                    ImageUtil.drawText(g, RandomUtil.slotStampTexts[param], 
                            mx + this.offsetX, 
                            my + this.offsetY,
                            20, 0, clr);
                }
            }
                break;

            case 46: // 分页文本
            {
                int mid = 0;
                int count = RandomUtil.pageIndex * RandomUtil.linesPerPage;
                for (; mid < RandomUtil.linesPerPage && count + mid < RandomUtil.pageLines.length; mid++) {
                    ImageUtil.drawText(g, RandomUtil.pageLines[mid + count], 
                            mx + this.offsetX, my + this.offsetY + ResourceConstants.lineHeight * mid,
                            20, 0, this.parameters[0]);
                }
            }
                break;

            case 47: // 绘制进度色块
            {
                int clr = this.parameters[0];
                // Blocks whose param is at or below modeIndex take parameters[1] and the rest take
                // parameters[0]. The colour fills the whole element.
                if (param <= Game.modeIndex) {
                    clr = this.parameters[1];
                }
                g.setColor(clr);
                g.fillRect(mx + this.offsetX, my + this.offsetY, this.width, this.height);
            }
                break;

            case 48: // 绘制页面标记
            {
                int count = RandomUtil.pages.length;
                for (int i = 0; i < count; i++) {
                    // Up to three markers stack on one cell, each cut to 20 pixels: pair 0, one
                    // pixel in, when a page with this id has state 1; pair 2 when it is the
                    // current chapter; and pair 4 when it is the stage at the current grid cell.
                    if (RandomUtil.pages[i].id == param &&
                        RandomUtil.pages[i].state == 1) {
                        drawValue(g, mx + 1, my + 1, 0, 20);
                        break;
                    }
                }

                if (GameState.chapter.id == param) {
                    drawValue(g, mx, my, 2, 20);
                }

                if (ResourceConstants.stageIds[GameState.gridRow][GameState.gridColumn] == param) {
                    drawValue(g, mx, my, 4, 20);
                }
            }
                break;

            case 49: // 标记列表
            {
                int count = GameState.markedEntries.size();
                // Each marked entry draws a pair-0 background and, 24 pixels to the right, the
                // pair for its value v at (v + 1) << 1, so value 0 uses pair 2. Background rows
                // step 18 pixels and entries step 20.
                for (int i = 0; i < count; i++) {
                    drawValue(g, mx, my + i * 18, 0, 100);
                    drawValue(g, mx + 24, my + i * 20, ((Integer)GameState.markedEntries.elementAt(i)).intValue() + 1 << 1, 100);
                }
            }
                break;

            default:
                break;
        }

        // The clip is reset to the whole screen so drawing after this call is not confined to this
        // element.
        g.setClip(0, 0, ResourceConstants.screenWidth, ResourceConstants.screenHeight);
    }
}
