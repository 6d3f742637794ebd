/*
 * A map item that waits on the map until the hero walks near it, then flies toward the hero and
 * hands over its drops on arrival. paint draws it relative to the map camera and skips it when it
 * is far off screen. update runs each tick in three phases: despawn once spawnTime is over 120000
 * ms old, proximity check, then movement. On arrival each rule of dropTable is rolled to grant
 * equipment, goods or gold, with messages appended to GameCanvas2.inventoryList. The item then
 * removes itself from GameCanvas2.lootPickups.
 */
package base;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.EnemyTemplate;
import unnamed.Equipment;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Goods;
import unnamed.Screen;

public final class LootPickup extends MapEntity {

	
	/**
	 * Set once the hero comes within range with room in the inventory; nothing here resets it, so
	 * from then on the item moves every tick.
	 */
	private boolean attracting;
	
	
	 public Animation sprite;
	 public EnemyTemplate dropTable;                
	 /**
	  * Milliseconds from System.currentTimeMillis, compared against the current time in update, so
	  * it must be set when the item is placed.
	  */
	 public long spawnTime;
	
	 /**Map Item Animation*/
	 public final void paint(Graphics g) {
	        int dx = mapX - GameCanvas2.gameMap.cameraX;
	        int dy = mapY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
	        // Off-screen items are culled with a 48 pixel margin, e.g. on a 240 wide screen an
	        // item at dx 280 is still drawn but one at 289 is not.
	        if (dx < -48 || dy < -48 || dx > Screen.width + 48 || dy > Screen.height + 48) {
	            return;
	        }
	        if (sprite != null) {
	            sprite.draw(g, dx, dy);
	        }
	    }
	 
	    /**
	     * Update
	     */
	    public final void update() {
	        if (sprite == null) {
	            removeFromScene();
	            sprite = null;
	            return;
	        }

	        // Play animation
	        sprite.play(-1);

	        // Despawn after 2 minutes (120 seconds = 120000ms)
	        if (System.currentTimeMillis() - spawnTime > 120000) {
	            removeFromScene();
	            releaseFrames();
	            return;
	        }

	        // Check if player is close enough
	        if (!attracting) {
	            int pickupRange = 80;
	            int dist = GameUtil.distance(
	                    GameCanvas2.hero.mapX, GameCanvas2.hero.mapY, mapX, mapY);
	            if (dist <= pickupRange) {
	                // Returns without setting attracting, so the inventory-full message is
	                // appended again on every tick while the hero stays in range.
	                if (GameCanvas2.hero.inventory.size() >= 160) {
	                    GameCanvas2.inventoryList.addElement("背包空间不足");
	                    return;
	                }
	                attracting = true;
	            }
	            return;
	        }

	        // Move toward player
	        int speed = 5;
	        int dx = GameCanvas2.hero.mapX - mapX;
	        int dy = GameCanvas2.hero.mapY - mapY;
	        // The squared sum is computed in int and widened only afterwards for the integer
	        // square root.
	        int dist = (int) GameUtil.isqrt((long)(dx * dx + dy * dy));
	        boolean arrived;
	        if (dist <= speed) {
	            arrived = true;
	        } else {
	            // Integer division truncates each component, e.g. dx 30, dy 40, dist 50 gives a
	            // step of 3,4; for dx 3, dy 40 it gives 0,4.
	            int vx = dx * speed / dist;
	            int vy = dy * speed / dist;
	            mapX += vx;
	            mapY += vy;
	            dx = GameCanvas2.hero.mapX - mapX;
	            dy = GameCanvas2.hero.mapY - mapY;
	            // Re-measured after the step so the item can arrive on the same tick it closes the
	            // last gap.
	            dist = (int) GameUtil.isqrt((long)(dx * dx + dy * dy));
	            arrived = dist <= speed;
	        }

	        if (arrived) {
	            // Process drops from the drop template
	            int rules = dropTable.triggerX.length;
	            // The four trigger arrays are parallel, indexed by r. A roll above triggerFlags[r]
	            // skips the rule, so a larger flag passes more often.
	            for (int r = 0; r < rules; r++) {
	                int roll = GameUtil.randomInt(1, 100);
	                if (roll > dropTable.triggerFlags[r]) {
	                    continue; // drop failed
	                }
	                switch (dropTable.triggerTypes[r]) {
	                case 2: // Equipment
	                    boolean equipOk = GameCanvas2.hero.tryAddItem(
	                            1, dropTable.triggerX[r], dropTable.triggerY[r]);
	                    if (equipOk) {
	                        Equipment eq = GameResources.getEquipment(dropTable.triggerX[r], false);
	                        GameCanvas2.inventoryList.addElement("获得装备：" + eq.name + "×" + dropTable.triggerY[r]);
	                    } else {
	                        GameCanvas2.inventoryList.addElement("背包空间不足");
	                    }
	                    break;
	                case 3: // Goods
	                    boolean itemOk = false;
	                    int matchFieldId = -1;

	                    Goods item = GameResources.getGoods(dropTable.triggerX[r]);

	                    // Type 4 goods are only added while the matching counter is below its limit
	                    if (item.type == 4) {
	                        // The first effectSprites entry with kind 2 and this goods id decides.
	                        // If none matches, itemOk stays false and this type-4 drop is skipped
	                        // with no message.
	                        int count = GameCanvas2.effectSprites.size();
	                        for (int i = 0; i < count; i++) {
	                            int[] fd = (int[]) GameCanvas2.effectSprites.elementAt(i);
	                            if (fd[1] == 2 && fd[2] == dropTable.triggerX[r]) {
	                                // fieldLevels[fd[4]] is the current count, fd[3] the limit
	                                if (GameCanvas2.fieldLevels[fd[4]] < fd[3]) {
	                                    matchFieldId = fd[4];
	                                    itemOk = true;
	                                }
	                                break;
	                            }
	                        }
	                    } else {
	                        itemOk = true;
	                    }

	                    if (itemOk) {
	                        boolean itemAddOk = GameCanvas2.hero.tryAddItem(
	                                2, dropTable.triggerX[r], dropTable.triggerY[r]);
	                        if (itemAddOk) {
	                            // The counter rises only after a successful add, so a full
	                            // inventory does not use up the limit.
	                            if (matchFieldId >= 0) {
	                                GameCanvas2.fieldLevels[matchFieldId]++;
	                            }
	                            GameCanvas2.inventoryList.addElement("获得物品：" + item.name + "×" + dropTable.triggerY[r]);
	                        } else {
	                            GameCanvas2.inventoryList.addElement("背包空间不足");
	                        }
	                    }
	                    break;
	                case 1: // Coin
	                    GameCanvas2.hero.gold += dropTable.triggerY[r];
	                    GameCanvas2.inventoryList.addElement("获得金钱：" + dropTable.triggerY[r]);
	                    break;
	                }
	            }
	            // Removal happens after all rules, even when some drops were lost to a full
	            // inventory.
	            removeFromScene();
	            releaseFrames();
	        }
	    }
	    
	    
	    

	 protected final void removeFromScene() {
	        GameCanvas2.lootPickups.removeElement(this);
	    }

	    protected final void releaseFrames() {
	        sprite = null;
	    }
	    
	    
}
