package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of an Animation: how long it shows, its collision boxes and the pieces drawn.
 *
 * Record layout inside "/ani/<id>.act" (after the file's s16 and s8 frame count, read by
 * Animation), big-endian:
 * <pre>
 *   s16 duration                 frame time in ms
 *   s8  pieceCount
 *   pieceCount x piece (7 bytes, read by AnimFrame.read):
 *       u8 imageId; s8 frameId; s16 dx; s16 dy; s8 transform (0..7, MIDP Sprite.TRANS_*)
 *   s8  boxCount
 *   boxCount x box (9 bytes):
 *       s8 id (0 = body box, 1 = attack box); s16 x; s16 y; s16 w; s16 h
 * </pre>
 * An empty 100 ms frame is the 4 bytes 00 64 00 00.
 */
public final class AnimStep {
    /** frame time in ms */
    public int duration;
    /** box ids: 0 body, 1 attack */
    public byte[] ids;
    /** box x, y, width and height, parallel to ids */
    public short[] offsetX;
    public short[] offsetY;
    public short[] widths;
    public short[] heights;
    /** the pieces drawn, in order */
    public AnimFrame[] pieces;

    public final void read(DataInputStream din) throws IOException {
        this.duration = din.readShort();
        int count = din.readByte();
        this.pieces = new AnimFrame[count];
        for (int i = 0; i < count; i++) {
            this.pieces[i] = new AnimFrame();
            this.pieces[i].read(din);
        }
        count = din.readByte();
        this.ids = new byte[count];
        this.offsetX = new short[count];
        this.offsetY = new short[count];
        this.widths = new short[count];
        this.heights = new short[count];
        for (int i = 0; i < count; i++) {
            this.ids[i] = din.readByte();
            this.offsetX[i] = din.readShort();
            this.offsetY[i] = din.readShort();
            this.widths[i] = din.readShort();
            this.heights[i] = din.readShort();
        }
    }

    /** Same duration and boxes (shared, never written), each piece copied. */
    public final AnimStep copy() {
        AnimStep step = new AnimStep();
        step.duration = this.duration;
        step.ids = this.ids;
        step.offsetX = this.offsetX;
        step.offsetY = this.offsetY;
        step.widths = this.widths;
        step.heights = this.heights;
        if (this.pieces != null) {
            step.pieces = new AnimFrame[this.pieces.length];
            for (int i = 0; i < this.pieces.length; i++)
                step.pieces[i] = this.pieces[i].copy();
        }
        return step;
    }

    public final void draw(Graphics g, int x, int y, int flip) {
        if (this.pieces == null)
            return;
        for (int i = 0; i < this.pieces.length; i++)
            this.pieces[i].draw(g, x, y, flip);
    }

    /** Releases the pieces' images. */
    public final void release() {
        if (this.pieces == null)
            return;
        for (int i = 0; i < this.pieces.length; i++)
            this.pieces[i].release();
    }

    /** As release(), then drops the pieces. The boxes stay, so hit tests keep working. */
    public final void clear() {
        release();
        this.pieces = null;
    }
}
