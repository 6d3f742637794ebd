/*
 * Describes one piece of an animation frame, a region of a shared image drawn at an offset with a
 * transform. read() takes an image id, a frame id, an offset and a transform from a stream. It
 * loads the image from "/ani/<id>" once and shares it through Animation.templates, with a
 * reference count in Animation.sprites. setFrame then takes the source rectangle from a frame
 * table read from "/ani/<id>.bin" and cached in Animation.instances. draw() blits that region,
 * optionally mirrored, and release() lowers the count, dropping all three cache entries for the id
 * when the count reaches zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimFrame {
    private int imageId;
    private byte frame;
    private short srcX;
    private short srcY;
    private short srcW;
    private short srcH;
    private short offsetX;
    private short offsetY;
    private byte transform;
    private Image image;

    /**
     * Duplicates every field one to one, so the copy draws the same Image object rather than
     * loading it again.
     */
    protected final AnimFrame copy() {
        AnimFrame copy = new AnimFrame();
        copy.imageId = this.imageId;
        copy.frame = this.frame;
        copy.srcX = this.srcX;
        copy.srcY = this.srcY;
        copy.srcW = this.srcW;
        copy.srcH = this.srcH;
        copy.offsetX = this.offsetX;
        copy.offsetY = this.offsetY;
        copy.transform = this.transform;
        copy.image = this.image;
        return copy;
    }

    // mirror 0 flips horizontally, 1 flips vertically
    protected final void draw(Graphics graphics, int x, int y, int mirror) {
        // An AnimFrame whose read() has not run has no image and draws nothing.
        if (this.image != null) {
            int drawX = x + this.offsetX;
            int drawY = y + this.offsetY;
            byte drawTransform = this.transform;
            switch(mirror) {
                case 0:
                    // For example, offsetX 5 and srcW 20 at x 100 draw at 75 instead of 105. The
                    // transform is replaced from flipTransforms (column 2 here, column 1 for the
                    // vertical flip). Any other mirror value draws the region unchanged.
                    drawX = x - (this.offsetX + this.srcW);
                    drawTransform = (byte)Screen.flipTransforms[this.transform][2];
                    break;
                case 1:
                    // The vertical flip mirrors the offset in the same way: offsetY 4 and srcH 10
                    // at y 50 draw at 36.
                    drawY = y - (this.offsetY + this.srcH);
                    drawTransform = (byte)Screen.flipTransforms[this.transform][1];
                    break;
                default:
                    break;
            }

            GameUtil.drawRegion(graphics, this.image, drawX, drawY, this.srcX, this.srcY, this.srcW, this.srcH, drawTransform);
        }

    }

    /**
     * Stream order is ubyte imageId, byte frame id, short offsetX, short offsetY, byte transform.
     * The image id must come first because setFrame looks up the frame table by it.
     */
    protected final void read(DataInputStream stream) throws IOException {
        this.imageId = stream.readUnsignedByte();
        Integer key = new Integer(this.imageId);
        Image loaded;
        int count;
        // An id seen before reuses the cached image and raises its count by one. A new id loads
        // the image and starts the count at 1.
        if (Animation.templates.containsKey(key)) {
            loaded = (Image)Animation.templates.get(key);
            count = (Integer)Animation.sprites.get(key);
            Animation.sprites.put(key, new Integer(count + 1));
        } else {
            loaded = GameUtil.loadImage((new StringBuffer()).append("/ani/").append(key.intValue()).toString(), false);
            Animation.templates.put(key, loaded);
            Animation.sprites.put(key, new Integer(1));
        }

        this.image = loaded;
        this.frame = stream.readByte();
        // Fills srcX, srcY, srcW and srcH from the frame table row for this frame id.
        this.setFrame(this.frame);
        this.offsetX = stream.readShort();
        this.offsetY = stream.readShort();
        this.transform = stream.readByte();
    }

    /**
     * Tables are cached per image id in Animation.instances. On an IOException the trace is
     * printed and null is returned without caching, so a later call tries the file again.
     */
    private static int[][] loadFrameTable(Integer imageId) {
        int[][] table;
        if (!Animation.instances.containsKey(imageId)) {
            try {
                table = readFrameTable((new StringBuffer()).append("/ani/").append(imageId.intValue()).append(".bin").toString());
                Animation.instances.put(imageId, table);
                return table;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            table = (int[][])Animation.instances.get(imageId);
            return table;
        }
    }

    /** Reads a frame table: short (ignored), ubyte rows, rows x {byte frameId, short x, short y, ubyte w, ubyte h}. */
    static int[][] readFrameTable(String path) throws IOException {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
        stream.readShort();
        int count = stream.readUnsignedByte();
        int[][] table = new int[count][5];

        for(int index = 0; index < count; ++index) {
            // The frame id is read as a signed byte, matching the signed byte that setFrame
            // compares it with.
            table[index][0] = stream.readByte();
            table[index][1] = stream.readShort();
            table[index][2] = stream.readShort();
            table[index][3] = stream.readUnsignedByte();
            table[index][4] = stream.readUnsignedByte();
        }

        stream.close();
        return table;
    }

    /**
     * Takes the first table row whose id matches. If no row matches, the source rectangle keeps
     * its previous values, which are 0 on a fresh AnimFrame.
     */
    private void setFrame(byte frameId) {
        int[][] table = loadFrameTable(new Integer(this.imageId));

        for(int index = 0; index < table.length; ++index) {
            if (table[index][0] == frameId) {
                this.srcX = (short)table[index][1];
                this.srcY = (short)table[index][2];
                this.srcW = (short)table[index][3];
                this.srcH = (short)table[index][4];
                return;
            }
        }

    }

    /**
     * Example: a count of 2 becomes 1 and is stored back, while a count of 1 falls to 0 and
     * removes the image, the frame table and the count for this id. When no count exists, as after
     * the last release, nothing happens.
     */
    protected final void release() {
        Integer refCount;
        if ((refCount = (Integer)Animation.sprites.get(new Integer(this.imageId))) != null) {
            int count = refCount;
            if (--count <= 0) {
                Animation.sprites.remove(new Integer(this.imageId));
                Animation.templates.remove(new Integer(this.imageId));
                Animation.instances.remove(new Integer(this.imageId));
                return;
            }

            Animation.sprites.put(new Integer(this.imageId), new Integer(count));
        }

    }
}
