/*
 * Runs one map enemy: the constructor reads its position and template from a stream, update drives
 * a per-tick state machine, paint draws it, and applyHit takes damage from the hero. In the idle
 * and chase states update picks a movement mode from the hero's distance. Once more than 1000 ms
 * have passed since the last skill ended, pickTarget chooses a weighted skill and startAction puts
 * the monster in state 2 with phase2 at 1. State 2 then advances that skill until it ends and
 * resets phase2, actionState and lastTime. Every hit on the hero goes through updateEffects, which
 * checks hitShape, altHitShape and every projectile in targets only when their animation frame
 * changes.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.EnemyTemplate;
import unnamed.Equipment;
import unnamed.Event;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Goods;
import unnamed.Screen;
import unnamed.SkillData;
import unnamed.Slot;

/**
 * An enemy on the map. actionState is the state switched on in update, and phase2 is the
 * step within the current skill.
 */
public final class Monster
  extends Unit {
  /**
   * Enemy template for resourceId. Its stats array seeds hp, drops and dropRates feed pickTarget,
   * speed drives movement, level serves as the distance threshold, and defense limits homing
   * projectiles.
   */
  public EnemyTemplate stats;
  /**
   * 0 while no skill runs. startAction sets it to 1. Projectile and ground skills move to 2 once
   * the cast animation stops, and every skill end puts it back to 0.
   */
  private int phase2;
  /**
   * Current per-slot values, indexed like GameResources.typeTwoSlots. The slot for code 4 is the
   * one applyHit lowers and the flying-hero branch restores.
   */
  public int[] hp;
  /**
   * Projectiles of skill types 6, 9 and 10. row and column hold map x and y, item is the
   * animation, and index is that projectile's last-hit frame for hitHeroOnNewFrame. A null entry
   * is a finished projectile.
   */
  private Slot[] targets;
  private unnamed.Animation effect;
  /**
   * Parallel to targets: each projectile's own state, read by the type-specific switch in update.
   */
  private int[] states;
  /**
   * Time in ms when the last skill ended; the chase modes wait until more than 1000 ms have passed
   * before picking another skill.
   */
  private long lastTime;
  /**
   * -1 means no frame checked yet, which hitHeroOnNewFrame treats as a new frame.
   */
  private int lastHitFrame = -1;
  private int lastAltHitFrame = -1;
  /**
   * Cleared once the death animation finishes; paint and update logic both stop for an inactive
   * monster.
   */
  public boolean active;
  /**
   * The skill chosen by pickTarget, or null when none is set.
   */
  private SkillData target;
  /**
   * Movement mode 0 to 5, recomputed each tick in the chase state from speed, distance and the
   * kinds of skills.
   */
  private int moveMode;

  /**
   * Reads fields in a fixed order: short resource id, byte facing, animations, short x, short y
   * and one skipped byte. Reordering these reads would misread every later field.
   */
  public Monster(DataInputStream in) throws IOException {
    resourceId = in.readShort();
    facing = in.readByte();
    readAnimations(in);
    mapX = in.readShort();
    mapY = in.readShort();
    in.readByte();
    // The template must be loaded before setState at the end, because setState reads stats.frames.
    stats = GameResources.getEnemyTemplate((short) resourceId, true);
    int slotCount = GameResources.typeTwoSlots.length;
    hp = new int[slotCount];

    // hp gets its own values, so damage leaves stats.stats unchanged; the flying-hero branch of
    // update relies on this to restore HP to the template value.
    for (int index = 0; index < slotCount; index++) {
      hp[index] = stats.stats[index];
    }

    effects = new Vector();
    actionState = 0;
    active = true;
    hostile = false;
    phase2 = 0;
    // Builds the starting collision shape for state 0 with the facing just read.
    setState(-1, true);
  }

  protected final void paint(Graphics g) {
    // Screen position is map position minus the camera, and every screen y adds
    // GameCanvas.gameState. The pieces are drawn in a fixed order, so later ones appear on top.
    if (!inactive && active) {
      int offsetX1 = mapX - GameCanvas2.gameMap.cameraX;
      int offsetY1 = mapY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
      // altShape shows only while the hero's roleIndex is 1 and the hero is not flying, the same
      // rule update uses to drop it.
      if (altShape != null && GameCanvas2.hero.roleIndex == 1 && !GameCanvas2.hero.flying) {
        altShape.draw(g, offsetX1, offsetY1);
      }

      if (hitShape != null) {
        hitShape.draw(g, offsetX1, offsetY1);
      }

      if (altHitShape != null) {
        // Drawn at startX and startY, which startAction sets to the hero's position for skill type
        // 8, not at the monster.
        int offsetX2 = startX - GameCanvas2.gameMap.cameraX;
        int offsetY2 = startY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
        altHitShape.draw(g, offsetX2, offsetY2);
      }

      if (targets != null) {
        int count = targets.length;

        for (int i = 0; i < count; i++) {
          if (targets[i] != null && targets[i].item != null) {
            // Each projectile is drawn at its own map position rather than the monster's.
            int tx = targets[i].row - GameCanvas2.gameMap.cameraX;
            int ty = targets[i].column - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
            targets[i].item.draw(g, tx, ty);
          }
        }
      }

      if (effect != null) {
        effect.draw(g, offsetX1, offsetY1);
      }

      drawEffects(g, offsetX1, offsetY1, 0);
      if (iconShape != null) {
        // The icon sits 35 pixels above the monster's anchor.
        iconShape.draw(g, offsetX1, offsetY1 - 35);
      }

    }
  }

  /**
   * Each last*HitFrame field remembers the last frame checked, so a shape hurts the hero at most once per
   * frame.
   */
  private void updateEffects() {
    if (hitShape != null) {
      lastHitFrame = hitHeroOnNewFrame(hitShape, lastHitFrame, mapX, mapY);
    }

    if (altHitShape != null) {
      lastAltHitFrame = hitHeroOnNewFrame(altHitShape, lastAltHitFrame, startX, startY);
    }

    if (targets != null) {
      int count = targets.length;

      for (int i = 0; i < count; i++) {
        if (targets[i] != null && targets[i].item != null) {
          // The projectile's index field doubles as its last-hit-frame tracker, so each projectile
          // hurts the hero at most once per frame, independently of the others.
          targets[i].index = hitHeroOnNewFrame(targets[i].item, targets[i].index, targets[i].row, targets[i].column);
        }
      }
    }

  }

  // Deals damage to the player once per new animation frame that overlaps them.
  private int hitHeroOnNewFrame(unnamed.Animation action, int currentSelection, int i, int j) {
    boolean active = false;
    if (action == null) {
      return -1;
    }

    // On the first check the frame counts as new but is recorded as 0, not the real frameIndex. If
    // the animation is already past frame 0, the next call also counts as a new frame.
    if (currentSelection == -1) {
      active = true;
      currentSelection = 0;
    } else if (currentSelection != action.frameIndex) {
      active = true;
      currentSelection = action.frameIndex;
    }

    if (active && overlaps(GameCanvas2.hero, action, i, j, true)) {
      // Damage compares the monster's stats for slot codes 0 and 2 with the hero's computeStat 1
      // and 3. Each term is integer-divided in turn. Example: 50*100/20/5 = 50, and 30*100/60/5 =
      // 10, total 60.
      int mapSource = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 0);
      int mapTarget = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 2);
      int mapModifier = stats.stats[mapSource];
      int mapDelta = stats.stats[mapTarget];
      int sourceBase = GameCanvas2.hero.computeStat((byte) 1);
      int targetBase = GameCanvas2.hero.computeStat((byte) 3);
      // A hero stat of 0 is raised to 1 so the divisions below cannot divide by zero.
      if (sourceBase == 0) {
        sourceBase++;
      }

      if (targetBase == 0) {
        targetBase++;
      }

      int mapTotal = mapModifier * 100 / sourceBase / 5 + mapDelta * 100 / targetBase / 5;
      // Every landed hit does at least 1 damage, even when the hero's stats make both terms
      // truncate to 0.
      if (mapTotal < 1) {
        mapTotal = 1;
      }

      byte mapMonster = stats.speed;
      GameCanvas2.hero.receiveDamage(mapTotal);
    }

    return currentSelection;
  }

  protected final void applyHit(int i, int j) {
    // Only positive damage is handled; zero or negative values do nothing, not even record a miss.
    if (i > 0) {
      int roll;
      // A roll of 20 or less is a miss and only records a 0 entry in effects.
      if ((roll = GameUtil.randomInt(0, 100)) > 20) {
        // Damage is scaled to 100 to 110 percent. Example: i = 50 with percent 107 gives 5350/100
        // = 53.
        int percent = 100 + GameUtil.randomInt(0, 10);
        int damage = percent * i / 100;
        int hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 4);
        // A monster already at 0 HP ignores further hits, so death rewards run only once.
        if (hp[hpIndex] > 0) {
          hp[hpIndex] -= damage;
          int groundHeight;
          if (hp[hpIndex] <= 0) {
            hp[hpIndex] = 0;
            GameCanvas.visible = false;
            int itemIndex = stats.triggerTypes.length;

            // Death triggers, by type: 0 applies triggerY to the hero, 1 adds triggerY to
            // gold, 2 gives equipment, and 3 gives goods. Types 2 and 3 log a bag-full
            // message when tryAddItem fails.
            for (groundHeight = 0; groundHeight < itemIndex; groundHeight++) {
              switch (stats.triggerTypes[groundHeight]) {
                case 0:
                  GameCanvas2.hero.gainExperience(stats.triggerY[groundHeight]);
                  break;
                case 1:
                  GameCanvas2.hero.gold += stats.triggerY[groundHeight];
                  GameCanvas2.inventoryList.addElement(new StringBuffer("获得金钱：").append(stats.triggerY[groundHeight]).toString());
                  break;
                case 2:
                  boolean success;
                  if (success = GameCanvas2.hero.tryAddItem(1, stats.triggerX[groundHeight], stats.triggerY[groundHeight])) {
                    Equipment equipment = GameResources.getEquipment(stats.triggerX[groundHeight], false);
                    GameCanvas2.inventoryList.addElement(new StringBuffer("获得装备：").append(equipment.name).append("×").append(stats.triggerY[groundHeight]).toString());
                  } else {
                    GameCanvas2.inventoryList.addElement("背包空间不足");
                  }
                  break;
                case 3:
                  int effectOffset = -1;
                  Goods item;
                  // Goods of type 4 look for the first effectSprites entry whose [1] is 2 and
                  // whose [2] is this goods id. If fieldLevels at [4] is still below [3], that
                  // counter is raised, but only after the item is placed. Example: [3] = 5 with
                  // level 4 raises it to 5, and at 5 it stays.
                  if ((item = GameResources.getGoods(stats.triggerX[groundHeight])).type == 4) {
                    int stateCount = GameCanvas2.effectSprites.size();

                    for (int stateIndex = 0; stateIndex < stateCount; stateIndex++) {
                      int[] itemState;
                      if ((itemState = (int[]) GameCanvas2.effectSprites.elementAt(stateIndex))[1] == 2 && itemState[2] == stats.triggerX[groundHeight]) {
                        if (GameCanvas2.fieldLevels[itemState[4]] < itemState[3]) {
                          effectOffset = itemState[4];
                        }
                        break;
                      }
                    }
                  }

                  boolean itemPlaced;
                  if (itemPlaced = GameCanvas2.hero.tryAddItem(2, stats.triggerX[groundHeight], stats.triggerY[groundHeight])) {
                    if (effectOffset >= 0) {
                      GameCanvas2.fieldLevels[effectOffset]++;
                    }

                    GameCanvas2.inventoryList.addElement(new StringBuffer("获得物品：").append(item.name).append("×").append(stats.triggerY[groundHeight]).toString());
                  } else {
                    GameCanvas2.inventoryList.addElement("背包空间不足");
                  }
              }
            }

            // Clearing projectiles and alternate shapes stops both paint and updateEffects from
            // using them during the death animation.
            targets = null;
            altHitShape = null;
            altShape = null;
            // State 11 plays the death animation. update records the defeat and deactivates the
            // monster only when it stops.
            actionState = 11;
            updateCollisionShape(stats.frames, 3, true, actionState, -1);
            GameCanvas2.hero.killCount += 1;
          } else {
            // Entry for the floating numbers drawn by drawEffects. id holds the negative damage,
            // while the miss branch stores 0.
            Event record = new Event();
            record.timestamp = System.currentTimeMillis();
            record.count = 0;
            record.id = -damage;
            effects.addElement(record);
            // Plays effect j at the monster; update drops it once it stops.
            effect = GameResources.effects[j];
            effect.play(1);
          }
        }
      } else {
        Event record = new Event();
        record.timestamp = System.currentTimeMillis();
        record.count = 0;
        record.id = 0;
        effects.addElement(record);
      }

    }
  }

  protected final void update() {
    Monster monster;
    // Logic runs only while visible, active, enabled and with no map change pending. Animations still
    // advance below in every case.
    if (!inactive && active && GameCanvas.enabled && GameLoop.scene.pendingAction <= 0) {
      label302:
      switch (actionState) {
        case 0:
          // No break follows: state 0 always runs the state 1 logic in the same tick. Speed only
          // decides whether actionState becomes 1.
          if (stats.speed > 0) {
            actionState = 1;
          }
        case 1:
          if (!hostile) {
            actionState = 0;
            updateCollision(stats.frames, -1, true);
          } else if (GameCanvas2.hero.flying) {
            actionState = 0;
            updateCollision(stats.frames, -1, true);
            if (active) {
              int itemIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte) 4);
              int itemHp = stats.stats[itemIndex];
              if (hp[itemIndex] < itemHp) {
                hp[itemIndex] = itemHp;
              }
            }
          } else {
            monster = this;
            // Choose the movement mode from the distance to the player.
            if (monster.stats.speed > 0) {
              // stats.level acts as the engagement range in the mode choice below.
              int hero = GameUtil.distance(monster.mapX, monster.mapY, GameCanvas2.hero.mapX, GameCanvas2.hero.mapY);
              int itemIndex = monster.stats.drops.length;
              boolean travelMode = false;

              for (int itemHp = 0; itemHp < itemIndex; itemHp++) {
                if (monster.stats.drops[itemHp].type == 2) {
                  travelMode = true;
                  break;
                }
              }

              // Example with level 100 and no type-2 skill: distance 120 gives mode 1 (chase), 70
              // gives 2 (face the hero), 40 gives 3 (back away). With a type-2 skill it is 5
              // within 100 and 4 beyond. Speed 0 always gives mode 0.
              if (travelMode) {
                if (hero <= monster.stats.level) {
                  monster.moveMode = 5;
                } else {
                  monster.moveMode = 4;
                }
              } else if (hero <= monster.stats.level && hero > monster.stats.level >> 1) {
                monster.moveMode = 2;
              } else if (hero <= monster.stats.level >> 1) {
                monster.moveMode = 3;
              } else {
                monster.moveMode = 1;
              }
            } else {
              monster.moveMode = 0;
            }

            // Every mode starts a new skill once more than 1000 ms have passed since the last one.
            // Until then, modes 1 and 4 chase, 2 and 5 stand facing the hero, 3 backs away and 0
            // stays put.
            switch (moveMode) {
              case 0:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  pickTarget(-1);
                  startAction();
                } else {
                  target = null;
                  hitShape.refresh();
                }
                break;
              case 1:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  pickTarget(-1);
                  startAction();
                } else {
                  alignTo(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY, GameCanvas2.hero);
                  updateCollision(stats.frames, -1, true);
                  tryMove(true, 1, false, stats.speed);
                }
                break;
              case 2:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  pickTarget(-1);
                  startAction();
                } else {
                  actionState = 0;
                  // Only the first element of the directionTo result is used, as the facing.
                  facing = directionTo(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY)[0];
                  updateCollision(stats.frames, -1, true);
                }
                break;
              case 3:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  pickTarget(-1);
                  startAction();
                } else {
                  int move;
                  // Backing away happens only when checkMove returns 9, and then movement
                  // uses negative speed.
                  if ((move = checkMove(true, 1, false, GameUtil.flipDirection(facing), 6)) == 9) {
                    updateCollision(stats.frames, -1, true);
                    tryMove(true, 1, false, -stats.speed);
                  }
                }
                break;
              case 4:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  // Mode 4 means out of range, so pickTarget(2) excludes type-2 skills and only
                  // the other skill types can start.
                  pickTarget(2);
                  startAction();
                } else {
                  alignTo(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY, GameCanvas2.hero);
                  updateCollision(stats.frames, -1, true);
                  tryMove(true, 1, false, stats.speed);
                }
                break;
              case 5:
                if (System.currentTimeMillis() - lastTime > 1000L) {
                  pickTarget(-1);
                  startAction();
                } else {
                  actionState = 0;
                  facing = directionTo(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY)[0];
                  updateCollision(stats.frames, -1, true);
                }
              default:
            }
          }
          break;
        case 2:
          // With no skill set, state 2 does nothing this tick.
          if (target == null) {
            break;
          }

          switch (target.type) {
            case 2:
              // Type 2 plays its attack animation and checks hits each new frame; when it stops
              // the monster idles and lastTime restarts the 1000 ms wait.
              if (hitShape != null && hitShape.isStopped()) {
                actionState = 0;
                updateCollision(stats.frames, -1, true);
                phase2 = 0;
                lastTime = System.currentTimeMillis();
              } else {
                hitShape.refresh();
                updateEffects();
              }
              break;
            case 6:
            case 9:
            case 10:
              switch (phase2) {
                case 1: {
                  int arcStep;
                  // Projectile count: 18 for types 6 and 9, 11 for type 10. moveTarget spreads
                  // them over 360 degrees (20 degrees apart) or 180 degrees (0, 16, 32 and so on).
                  switch (target.type) {
                    case 6:
                    case 9:
                      arcStep = 18;
                      break;
                    case 10:
                      arcStep = 11;
                      break;
                    default:
                      break label302;
                  }

                  Monster arcStart = this;
                  // Projectiles are created only after the cast animation stops. Each gets a copy
                  // of the skill animation and starts at the monster's position.
                  if (arcStart.hitShape != null && arcStart.hitShape.isStopped()) {
                    arcStart.updateCollisionShape(arcStart.stats.frames, -1, true, 0, arcStart.facing);
                    arcStart.targets = new Slot[arcStep];
                    arcStart.states = new int[arcStep];

                    for (int slotIndex = 0; slotIndex < arcStep; slotIndex++) {
                      arcStart.targets[slotIndex] = new Slot();
                      arcStart.targets[slotIndex].item = GameResources.applyAction(arcStart.target.frames, arcStart.targets[slotIndex].item, -1, true, 12, -1).copy();
                      arcStart.targets[slotIndex].row = arcStart.mapX;
                      arcStart.targets[slotIndex].column = arcStart.mapY;
                      arcStart.states[slotIndex] = 0;
                    }

                    arcStart.phase2 = 2;
                  } else {
                    // While the cast is still playing, no projectiles exist.
                    arcStart.targets = null;
                    arcStart.states = null;
                    arcStart.hitShape.refresh();
                  }
                  break;
                }
                case 2: {
                  byte level = target.type;
                  Monster col = this;
                  int count = targets.length;
                  // A null slot is a finished projectile. When every slot is null, the skill ends.
                  int emptyCount = 0;

                  for (int row = 0; row < count; row++) {
                    if (col.targets[row] != null) {
                      // In each type, continue keeps the projectile alive, and break falls through
                      // to the disposal lines after the inner switch.
                      switch (level) {
                        case 6:
                          switch (col.states[row]) {
                            case 0:
                              col.targets[row].item.play(-1);
                              // Type 6 flies at speed 5 with no range limit. Result 1 (hit or out
                              // of range) applies hits before disposal; result 2 (off screen)
                              // disposes without a hit check.
                              col.states[row] = col.moveTarget(row, 5, 360, 0);
                              continue;
                            case 1:
                              col.updateEffects();
                              break;
                            case 2:
                              break;
                            default:
                              continue;
                          }
                          col.targets[row].item.dispose();
                          col.targets[row].item = null;
                          col.targets[row] = null;
                          col.states[row] = 0;
                          break;
                        case 9:
                          switch (col.states[row]) {
                            case 0:
                              col.targets[row].item.play(-1);
                              // Type 9 first flies outward at speed 10 until 80 pixels from the
                              // monster, then homes in as state 1.
                              col.states[row] = col.moveTarget(row, 10, 360, 80);
                              continue;
                            case 1: {
                              // Home in on the player at speed 5.
                              col.targets[row].item.play(-1);
                              Hero hero = GameCanvas2.hero;
                              byte maxRange = col.stats.defense;
                              int arcRow = hero.mapX - col.targets[row].row;
                              int arcCol = hero.mapY - col.targets[row].column;
                              int arcDistance;
                              int arcActionMode;
                              if ((arcDistance = (int) GameUtil.isqrt((long) (arcRow * arcRow + arcCol * arcCol))) <= 5) {
                                arcActionMode = 2;
                              } else {
                                // The step toward the hero is scaled to length 5. Example: offset
                                // (30, 40) has distance 50, giving step (3, 4).
                                int stepX = arcRow * 5 / arcDistance;
                                int stepY = arcCol * 5 / arcDistance;
                                col.targets[row].row += stepX;
                                col.targets[row].column += stepY;
                                if (overlaps(hero, col.targets[row].item, col.targets[row].row, col.targets[row].column, false)) {
                                  arcActionMode = 2;
                                } else {
                                  // A homing projectile farther than stats.defense from the
                                  // monster becomes state 3 and is removed without a hit; a
                                  // defense of 0 or less means no limit.
                                  arcActionMode = maxRange > 0 && GameUtil.distance(col.targets[row].row, col.targets[row].column, col.mapX, col.mapY) > maxRange ? 3 : 1;
                                }
                              }

                              col.states[row] = arcActionMode;
                              continue;
                            }
                            case 2:
                              col.updateEffects();
                              break;
                            case 3:
                              break;
                            default:
                              continue;
                          }
                          col.targets[row].item.dispose();
                          col.targets[row].item = null;
                          col.targets[row] = null;
                          col.states[row] = 0;
                          break;
                        case 10:
                          switch (col.states[row]) {
                            case 0:
                              col.targets[row].item.play(-1);
                              // Type 10 flies at speed 5 over a half circle with no range limit.
                              col.states[row] = col.moveTarget(row, 5, 180, 0);
                              continue;
                            case 1:
                              col.updateEffects();
                              break;
                            case 2:
                              break;
                            default:
                              continue;
                          }
                          col.targets[row].item.dispose();
                          col.targets[row].item = null;
                          col.targets[row] = null;
                          col.states[row] = 0;
                          break;
                        default:
                          break;
                      }
                    } else {
                      emptyCount++;
                    }
                  }

                  // The monster's own animation keeps playing while projectiles fly.
                  col.hitShape.refresh();
                  if (emptyCount == count) {
                    col.phase2 = 0;
                    col.actionState = 0;
                    col.lastTime = System.currentTimeMillis();
                    col.targets = null;
                    col.states = null;
                  }
                  break;
                }
                default:
                  break;
              }
              break;
            case 8:
              switch (phase2) {
                case 1:
                  if (hitShape != null && hitShape.isStopped()) {
                    updateCollisionShape(stats.frames, -1, true, 0, facing);
                    // After the cast, the ground shape replays at the captured hero position and
                    // the screen shakes for 10 ticks.
                    altHitShape = GameResources.applyAction(target.frames, altHitShape, 2, true, 15, facing);
                    GameLoop.scene.startShake(10);
                    phase2 = 2;
                  } else {
                    hitShape.refresh();
                    altHitShape.refresh();
                    updateEffects();
                  }
                  break;
                case 2:
                  // Phase 2 waits for the ground shape to finish, still checking hits, then clears
                  // it and idles.
                  if (altHitShape != null && altHitShape.isStopped()) {
                    altHitShape = null;
                    phase2 = 0;
                    actionState = 0;
                    lastTime = System.currentTimeMillis();
                  } else {
                    altHitShape.refresh();
                    updateEffects();
                  }

                  hitShape.refresh();
                  break;
                default:
                  break;
              }
              break;
            case 11:
              switch (phase2) {
                case 1:
                  // Type 11 is a single animation with hit checks; when it stops the monster
                  // idles.
                  if (hitShape != null && hitShape.isStopped()) {
                    updateCollisionShape(stats.frames, -1, true, 0, facing);
                    phase2 = 0;
                    actionState = 0;
                    lastTime = System.currentTimeMillis();
                  } else {
                    hitShape.refresh();
                    updateEffects();
                  }
                  break;
                default:
                  break;
              }
              break;
            default:
              break;
          }
          break;
        case 9:
          // State 9 plays its animation once and then returns to idle.
          if (hitShape != null && hitShape.isStopped()) {
            actionState = 0;
            updateCollision(stats.frames, -1, true);
          } else {
            updateCollision(stats.frames, 1, false);
          }
          break;
        case 11:
          if (hitShape != null && hitShape.isStopped()) {
            // The defeat is recorded only after the death animation stops, once: the monster is
            // then deactivated.
            GameResources.sessionObjects.addElement(new Integer(stats.enemyId));
            countEvent(stats.enemyId);
            GameCanvas2.hero.target = null;
            hostile = false;
            active = false;
          } else {
            updateCollision(stats.frames, 1, false);
          }
          break;
        case 90:
          monster = this;
          // State 90 is the scripted move started by playAnimation. It walks at stats.speed toward
          // the stored target tile and idles once hasReachedTarget reports arrival.
          updateCollisionShape(monster.stats.frames, -1, false, 1, monster.facing);
          monster.tryMove(true, 1, false, monster.stats.speed);
          if (monster.hasReachedTarget()) {
            monster.actionState = 0;
          }
          break;
        default:
          if (hitShape != null && hitShape.isStopped()) {
            // States from playAction: after the animation stops, phase 0..1000 becomes the next
            // state, and any other value deactivates the monster.
            if (phase >= 0 && phase <= 1000) {
              actionState = phase;
              updateCollision(stats.frames, -1, true);
            } else {
              inactive = true;
            }
          } else {
            // offsetY, stored by playAction, is the animation argument for these states.
            updateCollision(stats.frames, offsetY, false);
          }
      }

      if (iconShape != null) {
        iconShape.play(-1);
      }

      if (altShape != null) {
        // altShape is discarded as soon as the hero's roleIndex is no longer 1, matching the
        // condition paint uses.
        if (GameCanvas2.hero.roleIndex != 1) {
          altShape = null;
        } else {
          altShape.play(-1);
        }
      }

      if (effect != null) {
        if (effect.isStopped()) {
          effect = null;
        } else {
          effect.play(1);
        }
      }

      if (followedByCamera) {
        // When the camera follows this monster, it tracks the position after this tick's movement.
        GameCanvas2.gameMap.followCamera(mapX, mapY, facing);
      }

    }

    // Runs every tick, even when the logic above is skipped.
    updateAnimations();
  }

  // Weighted random choice among the skills whose level differs from the given one.
  private void pickTarget(int level) {
    int total = 0;
    int count = stats.drops.length;

    int roll;
    // First pass sums the rates of eligible skills. The second pass subtracts rates until the roll
    // falls inside one. Example: rates 30, 50, 20 with total 100 and roll 65: 65 is not below 30,
    // 35 is below 50, so the second skill is chosen.
    for (roll = 0; roll < count; roll++) {
      if (stats.drops[roll].type != level) {
        total += stats.dropRates[roll];
      }
    }

    roll = GameUtil.randomInt(0, total - 1);

    for (int offset = 0; offset < count; offset++) {
      if (stats.drops[offset].type != level) {
        if (roll < stats.dropRates[offset]) {
          target = stats.drops[offset];
          return;
        }

        roll -= stats.dropRates[offset];
      }
    }

  }

  private void startAction() {
    if (target != null) {
      switch (target.type) {
        case 2:
          // A type-2 skill starts only if the hero is within stats.level; otherwise the monster
          // plays its idle animation and actionState is unchanged.
          if (isNear(GameCanvas2.hero, stats.level, true)) {
            actionState = 2;
            facing = directionTo(GameCanvas2.hero.mapX, GameCanvas2.hero.mapY)[0];
            updateCollision(stats.frames, 1, true);
          } else {
            updateCollision(stats.frames, -1, false);
          }
          break;
        case 6:
        case 9:
        case 10:
          // Types 6, 9 and 10 only play the cast here; projectiles are created in state 2 once the
          // cast stops.
          updateCollisionShape(target.frames, 1, true, 8, facing);
          altHitShape = null;
          actionState = 2;
          break;
        case 8:
          updateCollisionShape(target.frames, 1, true, 8, facing);
          // The ground shape is prepared now and drawn at the hero's position captured on the next
          // two lines, so it does not follow the hero.
          altHitShape = GameResources.applyAction(target.frames, altHitShape, -1, true, 17, -1);
          startX = GameCanvas2.hero.mapX;
          startY = GameCanvas2.hero.mapY;
          actionState = 2;
          break;
        case 11:
          updateCollisionShape(target.frames, 1, true, 8, facing);
          actionState = 2;
      }

      phase2 = 1;
      // lastTime 0 makes the 1000 ms check pass at once. A melee skill that found the hero out of
      // reach is retried on the next tick; started skills set lastTime again when they end.
      lastTime = 0L;
    } else {
      hitShape.refresh();
    }
  }

  protected final void playAction(int i, int j, int k, int l) {
    // Sets state i and facing j. A non-positive k becomes -1 as the animation argument, and l is
    // the state the default branch of update switches to when the animation stops.
    actionState = i;
    facing = j;
    offsetY = k > 0 ? k : -1;
    updateCollision(stats.frames, offsetY, true);
    phase = l;
  }

  // Moves one projectile outward along its share of the spread angle.
  // Returns 0 while moving, 1 when it hit or left its range, 2 when off screen.
  private int moveTarget(int currentIndex, int j, int totalFrames, int k) {
    int dx;
    int dirFrameAngle;
    // The projectile's heading is its share of the spread: angle = totalFrames * index / count.
    // Example: 360 * 3 / 18 = 60. At 0 degrees row decreases, at 90 column increases, at 180 row
    // increases and at 270 column decreases.
    switch (dirFrameAngle = totalFrames * currentIndex / targets.length) {
      case 0:
        targets[currentIndex].row -= j;
        break;
      case 90:
        targets[currentIndex].column += j;
        break;
      case 180:
        targets[currentIndex].row += j;
        break;
      case 270:
        targets[currentIndex].column -= j;
        break;
      default:
        double angle;
        int step;
        if (dirFrameAngle < 90) {
          angle = dirFrameAngle * 3.141592653589793 / 180.0;
          // Casting truncates each component. Example: speed 5 at 40 degrees moves row by (int)
          // 3.83 = 3 and column by (int) 3.21 = 3.
          dx = (int) (j * Math.cos(angle));
          step = (int) (j * Math.sin(angle));
          targets[currentIndex].row -= dx;
          targets[currentIndex].column += step;
        } else if (dirFrameAngle > 90 && dirFrameAngle < 180) {
          angle = (180 - dirFrameAngle) * 3.141592653589793 / 180.0;
          dx = (int) (j * Math.cos(angle));
          step = (int) (j * Math.sin(angle));
          targets[currentIndex].row += dx;
          targets[currentIndex].column += step;
        } else if (dirFrameAngle > 180 && dirFrameAngle < 270) {
          angle = (dirFrameAngle - 180) * 3.141592653589793 / 180.0;
          dx = (int) (j * Math.cos(angle));
          step = (int) (j * Math.sin(angle));
          targets[currentIndex].row += dx;
          targets[currentIndex].column -= step;
        } else {
          angle = (360 - dirFrameAngle) * 3.141592653589793 / 180.0;
          dx = (int) (j * Math.cos(angle));
          step = (int) (j * Math.sin(angle));
          targets[currentIndex].row -= dx;
          targets[currentIndex].column -= step;
        }
    }

    // A range check applies only when k is positive; reaching k pixels from the monster counts
    // like a hit and returns 1.
    if (k > 0 && GameUtil.distance(targets[currentIndex].row, targets[currentIndex].column, mapX, mapY) >= k) {
      return 1;
    } else {
      if (overlaps(GameCanvas2.hero, targets[currentIndex].item, targets[currentIndex].row, targets[currentIndex].column, false)) {
        return 1;
      } else {
        dx = targets[currentIndex].row - GameCanvas2.gameMap.cameraX;
        int dy = targets[currentIndex].column - GameCanvas2.gameMap.cameraY;
        // A projectile is kept while within 48 pixels outside any screen edge; beyond that it
        // returns 2 and is removed without a hit check.
        if (dx >= -48 && dy >= -48 && dx <= Screen.width + 48 && dy <= Screen.height + 48) {
          return 0;
        } else {
          return 2;
        }
      }
    }
  }

  protected final void removeFromScene() {
    GameCanvas2.monsters.removeElement(this);
  }

  protected final void releaseFrames() {
    // After this, stats is null, and update, setState and the damage code all read stats.
    if (stats != null) {
      stats.release();
      stats = null;
    }

  }

  protected final void playAnimation(int i, int j, int k, ScriptRunner animation, boolean flag) {
    // Stores the script to resume in pendingMove and the current tile as lastX and lastY. Pixel
    // (i, j) is converted to tile coordinates by integer division by tileSize.
    pendingMove = animation;
    lastX = tileX();
    lastY = tileY();
    targetX = i / GameCanvas2.gameMap.tileSize;
    targetY = j / GameCanvas2.gameMap.tileSize;
    facing = k;
    // State 90 makes update walk the monster until hasReachedTarget.
    actionState = 90;
    updateCollisionShape(stats.frames, -1, true, 1, facing);
    ownsPendingMove = flag;
  }

  protected final void setState(int i, boolean b) {
    // Rebuilds the collision shape for the current actionState and facing, with i as the animation
    // argument.
    updateCollisionShape(stats.frames, i, b, actionState, facing);
  }
}
