/*
 * Shows one animation on the map until it finishes. paint places it by anchor: map coordinates for
 * 0, 2 and 3, raw screen coordinates for 1, the hero's position for 4, and 0,0 for any other
 * value. It draws only within 48 px of the screen. update frees a waiting ScriptRunner when state
 * is 0, at once for looping animations or when the animation stops. It is then removed from the
 * lists and its animation is released.
 */
package base;

import javax.microedition.lcdui.Graphics;

public final class Projectile extends MapEntity
{

    /**
     * 0 means a ScriptRunner waits on this animation.
     */
    public int state;
    public int anchor;
    public unnamed.Animation animation;
    public ScriptRunner runner;

    protected final void paint(Graphics graphics)
    {
        if (animation == null)
        {
            return;
        }
        int i = 0;
        int j = 0;
        switch (anchor)
        {
        case 0:
        case 2:
        case 3:
            i = mapX - GameCanvas2.gameMap.cameraX;
            j = (mapY - GameCanvas2.gameMap.cameraY) + GameCanvas.gameState;
            break;

        case 1:
            i = mapX;
            j = mapY;
            break;

        case 4:
            i = GameCanvas2.hero.mapX - GameCanvas2.gameMap.cameraX;
            j = (GameCanvas2.hero.mapY - GameCanvas2.gameMap.cameraY) + GameCanvas.gameState;
            break;
        }
        if (i >= -48 && j >= -48 && i <= unnamed.Screen.width + 48 && j <= unnamed.Screen.height + 48)
        {
            animation.draw(graphics, i, j);
        }
    }

    protected final void update()
    {
        if (animation == null)
        {
            return;
        }
        if (animation.isStopped())
        {
            if (state == 0 && runner != null)
            {
                runner.waiting = false;
            }
            removeFromScene();
            return;
        }
        if (state == 0 && animation.repeat == -1 && runner != null)
        {
            runner.waiting = false;
        }
        animation.refresh();
    }

    protected final void removeFromScene()
    {
        if (anchor == 0)
        {
            GameCanvas2.activeSprites.removeElement(this);
            GameCanvas2.spritesDirty = true;
        }
        GameCanvas2.projectiles.removeElement(this);
        releaseFrames();
    }

    protected final void releaseFrames()
    {
        if (animation != null)
        {
            animation.release();
            // The cache key is the animation id as text; the entry is dropped and the reference
            // cleared only when no references remain.
            String s = (new StringBuffer()).append(animation.id).toString();
            // drop the cached entry once nothing references it
            if (animation.refCount <= 0)
            {
                unnamed.GameResources.entryCache.remove(s);
                animation = null;
            }
        }
        runner = null;
    }

}
