/*
 * Base for map objects with a pixel position; tileX and tileY turn that position into tiles by
 * dividing by the current map's tileSize.
 */
package base;

import javax.microedition.lcdui.Graphics;

public abstract class MapEntity {

    public int mapX;
    public int mapY;
    public int resourceId;

    protected abstract void paint(Graphics g);

    protected abstract void update();

    protected abstract void removeFromScene();

    protected abstract void releaseFrames();

    protected final int tileX() {
        return this.mapX / GameCanvas2.gameMap.tileSize;
    }

    protected final int tileY() {
        return this.mapY / GameCanvas2.gameMap.tileSize;
    }
}
