/*
 * Builds a UI panel from "/ui/<id>.ui": a position, a size and a list of elements. Type 1 elements
 * load their own graphics. Type 2 elements get a HudElement from GameResources placed at the
 * element's rectangle, and type 3 elements keep an extra value. layout() moves the panel by ui id,
 * using the screen size, GameCanvas.gameState, the scene's auxValue and the cursor point.
 * updateCursor() writes that cursor point into GameCanvas2.selectedX and selectedY. paint() clips
 * to the panel, draws the elements and adds labels for some ids. release() returns the shared
 * image references and removes the panel from GameResources.statusCache.
 */
package unnamed;

import base.GameCanvas;
import base.GameCanvas2;
import base.GameLoop;
import base.Monster;
import base.Monster2;
import base.ShopItem;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiLayout {
    /**
     * These caches are shared by every layout and keyed by Integer image id. release() treats the
     * upper 16 bits of a type 1 element's ref as that id.
     */
    public static Hashtable imageCache = new Hashtable();
    public static Hashtable frameTableCache = new Hashtable();
    public static Hashtable refCounts = new Hashtable();
    public int uiId;
    private int posX;
    public int posY;
    private int width;
    private int height;
    private UiElement[] elements;
    /**
     * When true, paint() draws nothing at all.
     */
    public boolean hidden;
    /**
     * Loaded on the first paint of ui 66 and kept for later paints.
     */
    public static Image optionImage;

    public UiLayout(int uiId) {
        this.uiId = uiId;
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/ui/").append(uiId).append(".ui").toString()));

        try {
            this.posX = stream.readShort();
            this.posY = stream.readShort();
            this.width = stream.readShort();
            this.height = stream.readShort();
            // Read unsigned, so a panel holds from 0 to 255 elements.
            int count = stream.readUnsignedByte();
            this.elements = new UiElement[count];

            for(int index = 0; index < count; ++index) {
                this.elements[index] = new UiElement();
                this.elements[index].x = stream.readShort();
                this.elements[index].y = stream.readShort();
                this.elements[index].width = stream.readShort();
                this.elements[index].height = stream.readShort();
                this.elements[index].type = stream.readByte();
                this.elements[index].opacity = stream.readByte();
                this.elements[index].ref = stream.readInt();
                UiElement element;
                // Types 2 and 3 carry one extra int after the common fields, so the type decides
                // how many bytes each record uses. Other types read nothing more.
                switch(this.elements[index].type) {
                    case 1:
                        this.elements[index].load();
                        break;
                    case 2:
                        this.elements[index].value = stream.readInt();
                        element = this.elements[index];
                        element.sprite = GameResources.getHudElement((short)element.ref);
                        element.sprite.offsetX = element.x;
                        element.sprite.offsetY = element.y;
                        element.sprite.width = element.width;
                        element.sprite.height = element.height;
                        break;
                    case 3:
                        this.elements[index].value = stream.readInt();
                        break;
                    default:
                        break;
                }
            }

            stream.close();
            // layout() runs only after the size is read, because it centres the panel using width
            // and height. If a read fails, layout() is skipped and the position stays as far as it
            // was read.
            this.layout();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // Positions the panel on screen according to its ui id.
    protected final void layout() {
        // Ids not listed keep the position from the .ui file. Some cases set only one axis and
        // keep the other from the file.
        switch(this.uiId) {
            case 1:
                this.posY = GameCanvas.gameState;
                return;
            case 2:
                // Right-aligns the panel and places it gameState pixels from the top.
                this.posX = Screen.width - this.width;
                this.posY = GameCanvas.gameState;
                return;
            case 3:
                // The subtraction binds before the shift, so this centres horizontally: a screen
                // 240 wide and a panel 200 wide give posX 20.
                this.posX = Screen.width - this.width >> 1;
                this.posY = Screen.height - GameCanvas.gameState - this.height;
                return;
            case 4:
                this.posX = Screen.width - this.width >> 1;
                this.posY = Screen.height - this.height >> 1;
                // Records the panel's top in the scene so that ids 20 to 28 and 40 to 42 can be
                // placed below it.
                GameLoop.scene.auxValue = this.posY;
                return;
            case 5:
                this.posX = Screen.width - this.width >> 1;
                return;
            case 6:
            case 29:
            case 30:
            case 33:
            case 35:
            case 36:
            case 37:
                this.posX = Screen.width - this.width >> 1;
                this.posY = Screen.height - this.height >> 1;
                return;
            case 7:
                this.posX = Screen.width - this.width >> 1;
                this.posY = GameCanvas.gameState;
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 40:
            case 41:
            case 42:
                this.posX = Screen.width - this.width >> 1;
                // With no scene, or an auxValue of 0, these panels centre vertically instead.
                if (GameLoop.scene != null && GameLoop.scene.auxValue > 0) {
                    // Example: an auxValue of 60 puts the panel at y 110.
                    this.posY = GameLoop.scene.auxValue + 50;
                    return;
                }

                this.posY = Screen.height - this.height >> 1;
                return;
            case 31:
            case 32:
            case 39:
                // Follows the cursor point last set by updateCursor. When either coordinate is 0
                // or less, the file position stays.
                if (GameCanvas2.selectedX > 0 && GameCanvas2.selectedY > 0) {
                    this.posX = GameCanvas2.selectedX;
                    this.posY = GameCanvas2.selectedY;
                    return;
                }
                break;
            case 64:
            case 65:
                this.posX = Screen.width - this.width >> 1;
                // Bottom-aligned and horizontally centred.
                this.posY = Screen.height - this.height;
                return;
            default:
                break;
        }
    }

    /**
     * Returns the width of the first type 2 element whose ref matches, or 0 when none does.
     */
    public final int findWidth(int ref) {
        short result = 0;

        for(int index = 0; index < this.elements.length; ++index) {
            if (this.elements[index].type == 2 && this.elements[index].ref == ref) {
                result = this.elements[index].width;
                break;
            }
        }

        return result;
    }

    /**
     * Returns the height of the first type 2 element with ref 46, whatever ref is passed, or 0
     * when there is none.
     */
    public final int findHeight(int ref) {
        short result = 0;

        for(int index = 0; index < this.elements.length; ++index) {
            if (this.elements[index].type == 2 && this.elements[index].ref == 46) {
                result = this.elements[index].height;
                break;
            }
        }

        return result;
    }

    public final void updateCursor(int ref) {
        boolean found = false;

        for(int index = 0; index < this.elements.length; ++index) {
            if (this.elements[index].type == 2 && this.elements[index].ref == ref) {
                switch(ref) {
                    case 25:
                        // The HudElement's first four values give the cell size and gaps. Example:
                        // cellWidth 20, gapX 4, cursor 19 and scrollTop 8 give column 3, so x is
                        // 72 past the element, and row (19 - 8) / 8 = 1, so y is one cellHeight
                        // plus gapY down.
                        int cellWidth = this.elements[index].sprite.values[0];
                        int cellHeight = this.elements[index].sprite.values[1];
                        int gapX = this.elements[index].sprite.values[2];
                        int gapY = this.elements[index].sprite.values[3];
                        // grid of 8 columns; the row is counted from the first shown row (scrollTop)
                        GameCanvas2.selectedX = this.posX + this.elements[index].x + GameCanvas2.menuCursor[GameCanvas2.menuPage] % 8 * (cellWidth + gapX);
                        GameCanvas2.selectedY = this.posY + this.elements[index].y + (GameCanvas2.menuCursor[GameCanvas2.menuPage] - GameCanvas2.scrollTop) / 8 * (cellHeight + gapY);
                        found = true;
                        break;
                    case 32:
                        // Centres the cursor on the button whose value equals the current cursor
                        // index.
                        if (this.elements[index].value == GameCanvas2.menuCursor[GameCanvas2.menuPage]) {
                            GameCanvas2.selectedX = this.posX + this.elements[index].x + (this.elements[index].width >> 1);
                            GameCanvas2.selectedY = this.posY + this.elements[index].y + (this.elements[index].height >> 1);
                            found = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Stops at the first element that set the point. If none does, selectedX and selectedY
            // keep their old values.
            if (found) {
                return;
            }
        }

    }

    public final void paint(Graphics graphics) {
        if (!this.hidden) {
            boolean visible = true;
            Monster2 monster2;
            Monster monster;
            // Ui 2 is hidden when the hero has no target or the target is not alive and active. Ui
            // 5 is hidden when the inventory list is empty. Hiding skips only the elements, and
            // the labels below are still drawn.
            switch(this.uiId) {
                case 2:
                    if (GameCanvas2.hero.target == null) {
                        visible = false;
                    } else if (GameCanvas2.hero.target instanceof Monster2) {
                        monster2 = (Monster2)GameCanvas2.hero.target;
                        if (monster2.state != 0 || monster2.inactive) {
                            visible = false;
                        }
                    } else {
                        monster = (Monster)GameCanvas2.hero.target;
                        if (!monster.active || monster.inactive) {
                            visible = false;
                        }
                    }
                    break;
                case 5:
                    if (GameCanvas2.inventoryList.size() <= 0) {
                        visible = false;
                    }
                    break;
                default:
                    break;
            }

            if (visible) {
                // Elements are drawn relative to the panel corner, inside a clip of the panel's
                // rectangle.
                graphics.setClip(this.posX, this.posY, this.width, this.height);

                for(int index = 0; index < this.elements.length; ++index) {
                    this.elements[index].draw(graphics, this.posX, this.posY);
                }
            }

            // The labels for ids 4, 6 and 36 sit at the screen's bottom corners and appear only
            // while gameState is 0 or less. Those for 33 and 37 sit at the panel's bottom corners.
            switch(this.uiId) {
                case 4:
                    if (GameCanvas.gameState > 0) {
                        return;
                    }

                    GameUtil.drawOutlinedString(graphics, "返回", Screen.width - (Screen.charWidth << 1), Screen.height - Screen.lineHeight, 0, 16777215, 0);
                    return;
                case 6:
                case 36:
                    if (GameCanvas.gameState > 0) {
                        return;
                    }

                    GameUtil.drawOutlinedString(graphics, "确定", 0, Screen.height - Screen.lineHeight, 0, 16777215, 0);
                    GameUtil.drawOutlinedString(graphics, "返回", Screen.width - (Screen.charWidth << 1), Screen.height - Screen.lineHeight, 0, 16777215, 0);
                    return;
                case 33:
                    GameUtil.drawOutlinedString(graphics, "设置", this.posX + 3, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    GameUtil.drawOutlinedString(graphics, "返回", this.posX + this.width - 2 * Screen.charWidth - 2, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    break;
                case 37:
                    GameUtil.drawOutlinedString(graphics, "购买", this.posX + 3, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    GameUtil.drawOutlinedString(graphics, "取消", this.posX + this.width - 3 - 2 * Screen.charWidth, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    return;
                case 66:
                    if (optionImage == null) {
                        optionImage = GameUtil.loadImage("/other/opt.png");
                    }

                    // The title is placed left of the screen's horizontal centre, shifted by two
                    // character widths plus 3.
                    GameUtil.drawOutlinedString(graphics, "短信商城", (Screen.width >> 1) - (Screen.charWidth << 1) - 3, this.posY + 6, 0, 0, 16777215);
                    if (ShopItem.itemNames != null) {
                        for(int index = 0; index < ShopItem.itemNames.length; ++index) {
                            // The entry at index pendingCount gets the option image to its left
                            // and different colours. Rows start a quarter down the screen plus one
                            // line: with height 320 and lineHeight 16, index 2 is at y 128.
                            if (ShopItem.pendingCount == index) {
                                graphics.drawImage(optionImage, (Screen.width >> 1) - (Screen.charWidth << 1) - optionImage.getWidth() - 8, (Screen.height >> 2) + Screen.lineHeight + index * Screen.lineHeight + 4, 0);
                                GameUtil.drawOutlinedString(graphics, ShopItem.itemNames[index], (Screen.width >> 1) - (Screen.charWidth << 1), (Screen.height >> 2) + Screen.lineHeight + index * Screen.lineHeight, 0, 16777215, 16711680);
                            } else {
                                GameUtil.drawOutlinedString(graphics, ShopItem.itemNames[index], (Screen.width >> 1) - (Screen.charWidth << 1), (Screen.height >> 2) + Screen.lineHeight + index * Screen.lineHeight, 0, 0, 16777215);
                            }
                        }
                    }

                    GameUtil.drawOutlinedString(graphics, "确定", 0, Screen.height - Screen.lineHeight, 0, 0, 16777215);
                    GameUtil.drawOutlinedString(graphics, "返回", Screen.width - 2 * Screen.charWidth, Screen.height - Screen.lineHeight, 0, 0, 16777215);
                    return;
                case 67:
                    // The list area starts 12 pixels right and 6 pixels down from the panel
                    // corner. It is linesPerPage lines high, so lines beyond it are clipped.
                    graphics.setClip(this.posX + 12, this.posY + 6, this.width, Screen.linesPerPage * Screen.lineHeight);
                    if (GameLoop.save.descriptions != null) {
                        for(int index = 0; index < GameLoop.save.descriptions.length; ++index) {
                            GameUtil.drawOutlinedString(graphics, GameLoop.save.descriptions[index], this.posX + 12, this.posY + 6 + index * Screen.lineHeight, 0, 0, 16777215);
                        }
                    }

                    // The page text always starts with 1 and ends with the save's level, as in
                    // "1/5".
                    String pageText = (new StringBuffer(String.valueOf(1))).append("/").append(GameLoop.save.level).toString();
                    // The clip is reset to the full screen so the footer can be drawn outside the
                    // list area.
                    graphics.setClip(0, 0, Screen.width, Screen.height);
                    // Right-aligns the page text, keeping a 4 pixel margin from the panel's right
                    // edge.
                    int pageOffset = this.width - Screen.font.stringWidth(pageText) - 4;
                    GameUtil.drawOutlinedString(graphics, "↓↑翻页", this.posX, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    GameUtil.drawOutlinedString(graphics, pageText, this.posX + pageOffset, this.posY + this.height - Screen.lineHeight, 0, 0, 16777215);
                    // The left label is drawn only once ShopItem.paid is set.
                    if (ShopItem.paid) {
                        GameUtil.drawOutlinedString(graphics, "确定", 0, Screen.height - Screen.lineHeight, 0, 0, 16777215);
                    }

                    GameUtil.drawOutlinedString(graphics, "返回", Screen.width - 2 * Screen.charWidth, Screen.height - Screen.lineHeight, 0, 0, 16777215);
                    return;
                default:
                    break;
            }

        }
    }

    /**
     * Gives back the shared resources of each element, then drops the element array.
     */
    public final void release() {
        for(int index = 0; index < this.elements.length; ++index) {
            UiElement element = this.elements[index];
            switch(element.type) {
                case 1: {
                    // drop one reference; free the shared image and frame table when none remain
                    int imageId = element.ref >> 16;
                    int count = (Integer)refCounts.get(new Integer(imageId));
                    if (--count <= 0) {
                        refCounts.remove(new Integer(imageId));
                        imageCache.remove(new Integer(imageId));
                        frameTableCache.remove(new Integer(imageId));
                        break;
                    }

                    refCounts.put(new Integer(imageId), new Integer(count));
                    break;
                }
                case 2: {
                    // Clears the HudElement's labels and values and then drops the reference to
                    // it.
                    HudElement sprite = element.sprite;
                    sprite.labels = null;
                    sprite.values = null;
                    element.sprite = null;
                    break;
                }
                default:
                    break;
            }
        }

        // elements is null from here on, so paint() or release() on this layout would fail. The
        // layout is also removed from statusCache under its ui id string.
        this.elements = null;
        GameResources.statusCache.remove((new StringBuffer()).append(this.uiId).toString());
    }
}
