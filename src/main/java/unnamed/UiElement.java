package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One placed widget of a UiLayout, read by UiLayout(int). Image id N is "/ui/N.png" and its frame table
 * "/ui/N.bin" in AnimFrame's layout (AnimFrame.readFrameTable reads both).
 */
public final class UiElement {
    public short x;
    public short y;
    public short width;
    public short height;
    /** 1 image frame, 2 HUD widget (sprite), 3 filled box of colour value */
    public byte type;
    /** read from the file, never used */
    public byte opacity;
    /** type 1: image id << 16 | frame id; type 2: the HUD kind in the low 16 bits */
    public int ref;
    /** type 2: the index passed to HudElement.draw; type 3: the colour */
    public int value;
    public HudElement sprite;

    /**
     * Registers one reference to image ref >> 16 in UiLayout.refCounts, loading the image and its
     * frame table on the first one. UiLayout.release gives the reference back.
     */
    public void load() {
        Integer key = new Integer(this.ref >> 16);
        Integer count = (Integer)UiLayout.refCounts.get(key);
        if (count != null) {
            UiLayout.refCounts.put(key, new Integer(count.intValue() + 1));
        } else {
            UiLayout.refCounts.put(key, new Integer(1));
        }
        loadImage(key);
        loadFrameTable(key);
    }

    /** px, py: the panel origin. The clip is reset to the full screen first. */
    public void draw(Graphics g, int px, int py) {
        g.setClip(0, 0, Screen.width, Screen.height);
        switch(this.type) {
            case 1: {
                int imageId = this.ref >> 16;
                int[] rect = this.findFrame(imageId, this.ref & 0xFFFF);
                Image image = loadImage(new Integer(imageId));
                if (image != null) {
                    GameUtil.drawRegion(g, image, px + this.x, py + this.y, rect[0], rect[1], rect[2], rect[3], 0);
                }
                break;
            }
            case 2:
                if (this.sprite != null) {
                    this.sprite.draw(g, px, py, this.value);
                }
                break;
            case 3:
                g.setColor(this.value);
                g.fillRect(px + this.x, py + this.y, this.width, this.height);
                break;
            default:
                break;
        }
    }

    /** Returns {srcX, srcY, w, h} of frame frameId of image imageId, or {0, 0, 0, 0} when unknown. */
    public int[] findFrame(int imageId, int frameId) {
        int[][] table = loadFrameTable(new Integer(imageId));
        for(int index = 0; index < table.length; ++index) {
            if (table[index][0] == frameId) {
                return new int[]{table[index][1], table[index][2], table[index][3], table[index][4]};
            }
        }
        return new int[4];
    }

    /** The image from UiLayout.imageCache, loaded on demand; null when the file is missing. */
    public static Image loadImage(Integer imageId) {
        Image image = (Image)UiLayout.imageCache.get(imageId);
        if (image == null) {
            image = GameUtil.loadImage((new StringBuffer()).append("/ui/").append(imageId.intValue()).toString());
            if (image != null) {
                UiLayout.imageCache.put(imageId, image);
            }
        }
        return image;
    }

    private static int[][] loadFrameTable(Integer imageId) {
        int[][] table = (int[][])UiLayout.frameTableCache.get(imageId);
        if (table == null) {
            try {
                table = AnimFrame.readFrameTable((new StringBuffer()).append("/ui/").append(imageId.intValue()).append(".bin").toString());
            } catch (Exception e) {
                // a missing or short table: every frame of this image is unknown
                e.printStackTrace();
                table = new int[0][5];
            }
            UiLayout.frameTableCache.put(imageId, table);
        }
        return table;
    }
}
