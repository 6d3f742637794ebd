/*
 * Holds a static map image cell. The constructor reads a cell id and placement from the map stream
 * and shares each cell image through a static cache keyed by id. paint draws the cell relative to
 * the camera, but only when it overlaps the screen. layer decides which list removeFromScene takes
 * the tile out of, and update and releaseFrames do nothing.
 */
package base;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameUtil;
import unnamed.Screen;

public final class Tile extends MapEntity {

    /**
     * Maps a cell id to its image, so each distinct id is loaded once and then reused by every
     * tile with that id.
     */
    public static Hashtable imageCache = new Hashtable();
    private byte flipMode;
    public byte layer;
    private Image image;
    private int screenX;
    private int screenY;
    private int width;
    private int height;

    public Tile(DataInputStream stream) {
        try {
            short cellId = stream.readShort();
            Integer key = new Integer(cellId);
            Image cellImage;
            if (imageCache.containsKey(key)) {
                cellImage = (Image) imageCache.get(key);
            } else {
                StringBuffer path;
                (path = new StringBuffer()).append("/cell/");
                path.append(key.intValue());
                cellImage = GameUtil.loadImage(path.toString(), false);
                imageCache.put(key, cellImage);
            }

            this.image = cellImage;
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.flipMode = stream.readByte();
            this.layer = stream.readByte();
            // The skipped byte and shorts keep the stream aligned for the next record.
            stream.readByte();
            this.mapX = stream.readShort();
            // mapY holds the bottom edge: the stream gives the top and paint subtracts the height
            // again. For example, a top of 100 with a 32-high image stores 132.
            this.mapY = stream.readShort() + this.height;
            stream.readShort();
            stream.readShort();
        } catch (Throwable thrown) {
            // Any failure, including an IOException or a null image at getWidth, goes on
            // unchecked, so the constructor declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public final void paint(Graphics g) {
        if (this.image != null) {
            this.screenX = this.mapX - GameCanvas2.gameMap.cameraX;
            this.screenY = this.mapY - GameCanvas2.gameMap.cameraY - this.height;
            // The tile is drawn only when some part overlaps the screen. The test uses the
            // position without gameState, which is added only when drawing.
            if (this.screenX + this.width > 0 && this.screenY + this.height > 0 && this.screenX < Screen.width && this.screenY < Screen.height) {
                GameUtil.drawRegion(g, this.image, this.screenX, this.screenY + GameCanvas.gameState, 0, 0, this.width, this.height, this.flipMode);
            }

        }
    }

    public final void update() {
    }

    protected final void removeFromScene() {
        // Layer 0 tiles sit in spriteBuffer and all other layers in GameMap.sprites.
        if (this.layer == 0) {
            GameCanvas2.spriteBuffer.removeElement(this);
        } else {
            GameMap.sprites.removeElement(this);
        }
    }

    protected final void releaseFrames() {
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
