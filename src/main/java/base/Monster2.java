/*
 * Models one map monster read from a binary record, with its spawn point, wander radius, respawn
 * delay and its own copy of stats taken from a shared enemy template. Each frame update runs the
 * actionState machine (wander, chase, melee or projectile attack, hit reaction, dying, scripted
 * move), moves the monster through Unit's tryMove, then handles self-heal, timed status effects
 * and overlay animations; paint draws the result relative to the camera. takeHit and the status
 * timer both lower HP through hurt, and checkRespawn turns zero HP into dying. When the death
 * animation ends, state becomes 2 and update later restores the monster at its spawn point. Hero,
 * map and camera state in GameCanvas2 is read throughout.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.EnemyTemplate;
import unnamed.Event;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Screen;
import unnamed.SkillData;
import unnamed.StateData;

/**
 * actionState holds the behaviour code: 0 idle, 1 wander or chase, 2 attack, 9 hit reaction, 11 dying,
 * 90 scripted move. Any other value runs a scripted phase. state 0 is alive, 1 dying and 2 waiting
 * to respawn.
 */
public final class Monster2 extends Unit {
   /**
    * Shared template looked up by resourceId. Its stats are the maxima that currentStats resets
    * to; releaseFrames sets it to null, after which paint and update skip the monster.
    */
   public EnemyTemplate template;
   /**
    * Per-instance copy of template.stats, indexed by the position of a slot code in
    * GameResources.typeTwoSlots; only the slot found for code 4 is changed here, and it is used as
    * hit points.
    */
   public int[] currentStats;
   /**
    * Time an attack last ended; a chasing monster waits more than 1000 ms after it before its next
    * decision, and setting it to 0 lets the next decision happen at once.
    */
   private long lastMoveTime;
   /**
    * Set at the start of every update and cleared when off screen or waiting to respawn; paint
    * draws only while it is true.
    */
   public boolean active;
   /**
    * Spawn point: updateChase measures the wander box from it and respawn moves the monster back
    * to it.
    */
   private int spawnX;
   private int spawnY;
   /**
    * Half-size in pixels of the wander box around the spawn point; 0 or less makes updateChase
    * return speed 0.
    */
   private int radius;
   /**
    * Time the death animation finished; the respawn delay is counted from it.
    */
   private long restStart;
   /**
    * Whole seconds to stay in state 2; elapsed time is truncated to seconds before the comparison.
    */
   private int respawnSeconds;
   public int state;
   /**
    * Active status effect. flagB 4 freezes the monster, and flagB 4 or 6 blocks aggro; it is
    * cleared once stateTimeout seconds pass.
    */
   public StateData stateData;
   /**
    * Looping status animation taken from stateData frames; cleared together with stateData.
    */
   private unnamed.Animation stateEffect;
   /**
    * Heal animation; while it is set no new heal can start.
    */
   private unnamed.Animation healEffect;
   /**
    * Hit effect started by takeHit; the hit reaction waits for it to stop before choosing what
    * follows.
    */
   private unnamed.Animation attackEffect;
   public long stateStart;
   /**
    * Seconds stateData lasts; 0 or less means it never expires by time.
    */
   public int stateTimeout;
   /**
    * Number of damage ticks already applied, one per whole second since stateStart.
    */
   private int stateTicks;
   /**
    * True while pursuing the hero; set by checkAggro and by checkRespawn after a survived hit.
    */
   private boolean chasing;
   /**
    * Counts wander updates; at 50 a new random facing is picked and it restarts from 0.
    */
   private int chaseCounter;
   /**
    * Pixels the current projectile has travelled, 5 per step, compared with template.defense as
    * range.
    */
   private int moveCounter;
   private int knockbackSpeed;
   /**
    * Cached projectile outcome, 0 flying, 1 hit, 2 out of range; it stays fixed until the
    * projectile animation stops and chaseTarget resets it.
    */
   private int moveResult;
   /**
    * Keeps a melee swing from damaging the hero more than once per animation.
    */
   private boolean attackHit;

   /**
    * Fields are read in a fixed order: resource id, respawn seconds, radius, animation data, then
    * map position.
    */
   public Monster2(DataInputStream stream) throws IOException {
      this.resourceId = stream.readShort();
      this.respawnSeconds = stream.readShort();
      this.radius = stream.readByte();

      this.readAnimations(stream);
      this.mapX = stream.readShort();
      this.mapY = stream.readShort();
      // The next byte is read and dropped so the stream stays positioned for whatever is read
      // after this record.
      stream.readByte();
      this.spawnX = this.mapX;
      this.spawnY = this.mapY;
      this.facing = -1;
      this.template = GameResources.getEnemyTemplate((short)this.resourceId, true);

      // The array size comes from the slot table, so template.stats must have at least that many
      // entries.
      int count = GameResources.typeTwoSlots.length;
      this.currentStats = new int[count];

      for(int i = 0; i < count; ++i) {
         this.currentStats[i] = this.template.stats[i];
      }

      // Holds damage and miss number events queued by hurt and takeHit and drawn by drawEffects.
      this.effects = new Vector<Event>();

      this.state = 0;
      this.active = false;
      this.hostile = true;
      this.actionState = 1;
      this.facing = GameUtil.randomInt(0, 3);
      // Needs actionState and facing set first, since setState passes both on.
      this.setState(-1, true);
   }

   /**
    * Nothing is drawn while inactive, off screen, waiting to respawn or after release. Facing 0
    * draws the projectile before the body so the body covers it; other facings draw it after, on
    * top. The status effect, hit effect and the icon 35 pixels above are drawn last in every case.
    */
   public final void paint(Graphics graphics) {
      if (this.inactive) {
         return;
      } else {
         if(this.active && state != 2 && this.template != null) {
            int x = this.mapX - GameCanvas2.gameMap.cameraX;
            // Screen position is camera-relative and shifted down by GameCanvas.gameState, as in
            // every draw here.
            int y = this.mapY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
            this.drawEffects(graphics, x, y, 0);
            // This overlay shows only when the hero's roleIndex is 1 and the hero is not flying;
            // update also clears it for other roles.
            if (this.altShape != null && GameCanvas2.hero.roleIndex == 1) {
               if (!GameCanvas2.hero.flying) {
                  this.altShape.draw(graphics, x, y);
               }
            }

            if (this.facing == 0) {
               if (this.altHitShape != null && state == 0) {
                  // The projectile is drawn at its own travelling position, not at the monster's.
                  int shotX = this.startX - GameCanvas2.gameMap.cameraX;
                  int shotY = this.startY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
                  this.altHitShape.draw(graphics, shotX, shotY);
               }

               if (this.hitShape != null) {
                  // Flip is copied on every paint so the body always matches the current flip.
                  this.hitShape.flip = this.flip;
                  this.hitShape.draw(graphics, x, y);
               }

               if (this.healEffect != null) {
                  this.healEffect.draw(graphics, x, y);
               }
            } else {
               if (this.hitShape != null) {
                  this.hitShape.flip = this.flip;
                  this.hitShape.draw(graphics, x, y);
               }

               if (this.healEffect != null) {
                  this.healEffect.draw(graphics, x, y);
               }

               if (this.altHitShape != null && state == 0) {
                  int shotX = this.startX - GameCanvas2.gameMap.cameraX;
                  int shotY = this.startY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
                  this.altHitShape.draw(graphics, shotX, shotY);
               }
            }

            if (this.stateEffect != null) {
               this.stateEffect.draw(graphics, x, y);
            }

            if (this.attackEffect != null) {
               this.attackEffect.draw(graphics, x, y);
            }

            if (this.iconShape != null) {
               this.iconShape.draw(graphics, x, y - 35);
            }

         }
      }
   }

   /**
    * Returns the wander speed. Inside the box (both axes strictly below radius) it returns 1 and
    * every 50 calls picks a random facing and restarts the animation. Outside the box, or with no
    * radius, it returns 0 and restarts the animation. Example: radius 32 and the monster 40 px
    * right of spawn gives dx 40, not below 32, so speed 0 for that frame.
    */
   private int updateChase() {
      int result = 0;
      if (this.template != null) {
         int dx = Math.abs(this.mapX - this.spawnX);
         int dy = Math.abs(this.mapY - this.spawnY);
         if (this.radius > 0) {
            if (dx < this.radius && dy < this.radius) {

                if (this.chaseCounter >= 50) {
                  this.facing = GameUtil.randomInt(0, 3);
                  this.chaseCounter = 0;
                  this.updateCollision(this.template.frames, -1, true);
               }

               result = 1;
               ++this.chaseCounter;
            } else {
               this.actionState = 1;
               this.chaseCounter = 0;
               this.updateCollision(this.template.frames, -1, true);
            }
         } else {
            this.chaseCounter = 0;
            this.actionState = 1;
            this.updateCollision(this.template.frames, -1, true);
         }
      }
      return result;
   }

   /**
    * Each part scales one template stat (slot codes 0 and 2) against a hero stat (codes 1 and 3);
    * a hero value of 0 is raised to 1 so the division can't fail. Example: stats 50 and 20 against
    * hero values 100 and 40 give 50*100/100/5 = 10 and 20*100/40/5 = 10, so 20 damage; each part
    * truncates before the sum.
    */
   private void attackPlayer() {
      int firstIndex =  GameResources.indexOf(GameResources.typeTwoSlots, (byte)0);
      int secondIndex =  GameResources.indexOf(GameResources.typeTwoSlots, (byte)2);
      int firstStat = this.template.stats[firstIndex];
      int secondStat = this.template.stats[secondIndex];

      int playerFirst = GameCanvas2.hero.computeStat((byte)1);
      int playerSecond = GameCanvas2.hero.computeStat((byte)3);
      if (playerFirst == 0) {
         ++playerFirst;
      }

      if (playerSecond == 0) {
         ++playerSecond;
      }

      // damage is at least 1
     int firstPart = firstStat * 100 / playerFirst /5;
      int secondPart = secondStat * 100 / playerSecond /5;
      int damage = firstPart + secondPart;
      if (damage < 1) {
         damage = 1;
      }

      GameCanvas2.hero.receiveDamage(damage);
   }

   /**
    * Applies only while alive (state 0) with HP above 0. HP is clamped at 0, and reaching 0 adds a
    * hero kill and counts the enemy id. actionState is not touched; callers use checkRespawn for
    * that. Each applied hit queues a number event with id -amount, marked with the hero's critical
    * flag.
    */
   private void hurt(int amount) {
      int hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
      if (this.currentStats[hpIndex] > 0) {
         switch(this.state) {
         case 0:
            this.currentStats[hpIndex] -= amount;
            if (this.currentStats[hpIndex] <= 0) {
               this.currentStats[hpIndex] = 0;
               ++GameCanvas2.hero.killCount;
               Unit.countEvent(this.template.enemyId);
            }

            Event event = new Event();
            event.timestamp = System.currentTimeMillis();
            event.count = 0;
            event.id = -amount;
            event.active = GameCanvas2.hero.critical;
            this.effects.addElement(event);
         default:
         }
      }
   }

   /**
    * Power 0 or less does nothing. A random roll above 20 is a hit, anything else queues a miss
    * event with id 0. On a hit the monster turns back along direction unless it is -1, takes the
    * given behavior, and loses power raised by the random percent added to 100: power 50 with
    * bonus 3 gives 153*50/100 = 51.
    */
   public final void takeHit(int power, int behavior, int knockbackSpeed, int direction, int effectIndex) {
      if (power > 0) {
         int roll = GameUtil.randomInt(0, 100);
         if (roll > 20) {
            if (direction != -1) {
               this.facing = GameUtil.flipDirection(direction);
            }

            this.actionState = behavior;
            if (!GameCanvas2.autoDemoFlag) {
               // Becomes the movement speed during the hit reaction. A scripted auto demo keeps
               // the monster in place.
               this.knockbackSpeed = knockbackSpeed;
            } else {
               this.knockbackSpeed = 0;
            }

            this.hurt((GameUtil.randomInt(0, 5) + 100) * power / 100);

            // The same Animation object from GameResources.effects is played, not a copy.
            this.attackEffect =  GameResources.effects[effectIndex];
            this.attackEffect.play(1);
         } else {
            Event miss = new Event();
            miss.timestamp = System.currentTimeMillis();
            miss.count = 0;
            miss.id = 0;
            this.effects.addElement(miss);
         }
      }
   }

   /**
    * Only monsters within 48 px of the screen edges run behaviour; others lose their shapes,
    * become inactive and, if alive, heal to full. A visible monster first handles respawn, then
    * the switch picks speed and animMode, then come movement, self-heal, status timing and
    * overlays, and updateAnimations runs last.
    */
   public final void update() {
      this.active = true;
      int screenX = this.mapX -  GameCanvas2.gameMap.cameraX;
      int screenY = this.mapY -  GameCanvas2.gameMap.cameraY;
      int hpIndex;
      if (screenX >= -48 && screenY >= -48 && screenX <= Screen.width + 48 && screenY <= Screen.height + 48 && this.template != null) {
         if (this.state == 2) {
            this.hitShape = null;
            this.altHitShape = null;
            this.iconShape = null;
            this.altShape = null;
            // Example: respawnSeconds 10 with dying finished 12000 ms ago gives 12, so the monster
            // respawns with full HP at its spawn point.
            if ((int)((System.currentTimeMillis() - this.restStart) / 1000L) >= this.respawnSeconds) {
               hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
               this.currentStats[hpIndex] = this.template.stats[hpIndex];
               this.mapX = this.spawnX;
               this.mapY = this.spawnY;
               this.state = 0;
               this.restStart = 0L;
               this.chasing = false;
               this.iconShape = null;
               this.stateData = null;
               this.stateTimeout = 0;
               this.stateStart = 0L;
               this.actionState = 1;
               this.facing = GameUtil.randomInt(0, 3);
               this.setState(-1, true);
            }

            // Still waiting: marked inactive so paint skips it, and no behaviour runs this frame.
            if (this.state == 2) {
               this.active = false;
               return;
            }
         }

         // Behaviour is paused while the game is disabled or a map change is pending. Any
         // projectile in flight is dropped.
         if (!this.inactive && GameCanvas.enabled && GameLoop.scene.pendingAction <= 0) {
            int speed = 1;
            int animMode = -1;
            int count;
            switch(this.actionState) {
               case 0:
                  // A hostile idle monster falls through into wander or chase.
                  if (!this.hostile) {
                     speed = 0;
                     break;
                  }
               case 1:
                  // While the hero flies the monster doesn't aggro; it is topped back up to max HP
                  // and only wanders.
                  if (GameCanvas2.hero.flying) {
                     if (this.state == 0) {
                        count = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
                        int maxHp = this.template.stats[count];
                        if (this.currentStats[count] < maxHp) {
                           this.currentStats[count] = maxHp;
                        }

                        speed = this.updateChase();

                     }
                  } else {
                     if (!this.chasing) {
                        this.checkAggro();
                     }

                     if (!this.chasing) {
                        speed = this.updateChase();
                     } else {
                        // Chasing moves at template speed but decides only when more than 1000 ms
                        // have passed since lastMoveTime, standing still otherwise.
                        speed = this.template.speed;
                        if (System.currentTimeMillis() - this.lastMoveTime > 1000L) {
                           // Defense 0 or less means melee: it attacks when near within 18, else
                           // rechecks aggro. Otherwise defense is the projectile range: grade 0
                           // rechecks aggro, grade 2 negates the speed, and any other grade stops,
                           // faces the hero and attacks.
                           if (this.template.defense <= 0) {
                              if (this.isNear( GameCanvas2.hero, 18, true)) {
                                 this.facing = this.directionTo( GameCanvas2.hero.mapX,  GameCanvas2.hero.mapY)[0];
                                 this.actionState = 2;
                                 animMode = 1;
                              } else {
                                 this.checkAggro();
                              }
                           } else {
                              switch(this.gradeDistance( GameCanvas2.hero, this.template.defense)) {
                                 case 0:
                                    this.checkAggro();
                                    break;
                                 case 2:
                                    speed = -speed;
                                    break;
                                 default:
                                    speed = 0;
                                    this.facing = this.directionTo( GameCanvas2.hero.mapX,  GameCanvas2.hero.mapY)[0];
                                    this.actionState = 2;
                                    animMode = 1;
                              }
                           }
                        } else {
                           speed = 0;
                        }
                     }
                  }
                  break;
               case 2:
                  speed = 0;
                  animMode = 1;
                  if (this.template.defense > 0) {
                     // The first attack update launches a projectile from the monster's position
                     // with a fresh shape; later updates move it through chaseTarget.
                     if (this.altHitShape == null) {
                        this.startX = this.mapX;
                        this.startY = this.mapY;
                        this.moveCounter = 0;
                        this.moveResult = 0;
                        this.altHitShape =  GameResources.applyAction(this.template.frames, this.altHitShape, -1, true, 12, -1);
                     } else {
                        this.chaseTarget();
                     }
                  } else if (this.hitShape != null && this.hitShape.isStopped()) {
                     this.actionState = 1;
                     this.lastMoveTime = System.currentTimeMillis();
                     this.attackHit = false;
                  } else if (!this.attackHit && Unit.overlaps( GameCanvas2.hero, this.hitShape, this.mapX, this.mapY, true)) {
                     this.attackPlayer();
                     this.attackHit = true;
                  }
                  break;
               // Uses the knockback speed set by takeHit until the hit effect ends. It then
               // returns to chasing, or starts dying if HP is 0.
               case 9:
                  speed = this.knockbackSpeed;
                  animMode = 1;
                  if (this.attackEffect != null) {
                     if (this.attackEffect.isStopped()) {
                        // Chase or die is decided only once the hit effect has stopped, or at once
                        // when there is none.
                        this.checkRespawn();
                        this.attackEffect = null;
                     } else {
                        this.attackEffect.play(1);
                     }
                  } else {
                     this.checkRespawn();
                  }

                  // A projectile already in flight keeps moving during the hit reaction.
                  if (this.template.defense > 0 && this.altHitShape != null) {
                     this.chaseTarget();
                  }
                  break;
               case 11:
                  speed = 0;
                  animMode = 1;
                  // Dying ends when the death animation stops: state 2 starts the respawn timer
                  // and all shapes and number events are cleared before triggers run.
                  if (this.hitShape != null && this.hitShape.isStopped()) {
                     this.restStart = System.currentTimeMillis();
                     this.state = 2;
                     this.effects.removeAllElements();
                     this.hitShape = null;
                     this.iconShape = null;
                     this.altHitShape = null;
                     this.altShape = null;
                     count = 0;
                     int triggerCount = this.template.triggerTypes.length;

                     // Type 0 triggers give experience equal to triggerY and are counted; any
                     // trigger of another type makes a single pickup.
                     for(int t = 0; t < triggerCount; ++t) {
                        switch(this.template.triggerTypes[t]) {
                        case 0:
                           GameCanvas2.hero.gainExperience(this.template.triggerY[t]);
                           ++count;
                        default:
                        }
                     }

                     // remaining triggers leave a pickup behind
                     if (triggerCount > count) {
                        LootPickup loot = new LootPickup();
                        // The pickup keeps the template as its drop table; spritesDirty marks the
                        // sprite list as changed.
                        loot.sprite =  GameResources.getEntry((short)765, true);
                        loot.dropTable = this.template;
                        loot.spawnTime = System.currentTimeMillis();
                        loot.mapX = this.mapX;
                        loot.mapY = this.mapY;
                         GameCanvas2.lootPickups.addElement(loot);
                         GameCanvas2.spritesDirty = true;
                     }
                  }
                  break;
               case 90:
                  // Scripted walk at template speed; reaching the target switches to idle.
                  this.updateCollisionShape(this.template.frames, -1, false, 1, this.facing);
                  this.tryMove(true, 1, false, this.template.speed);
                  if (this.hasReachedTarget()) {
                     this.actionState = 0;
                  }
                  break;
               default:
                  // Scripted phase: when its animation stops, actionState becomes phase, and a
                  // phase below 0 or above 1000 deactivates the monster instead. Until then the
                  // animation keeps playing with offsetY as its mode.
                  if (this.hitShape != null && this.hitShape.isStopped()) {
                     if (this.phase < 0 || this.phase > 1000) {
                        this.inactive = true;
                        break;
                     }

                     this.actionState = this.phase;
                     this.updateCollision(this.template.frames, -1, true);
                  } else {
                     this.updateCollision(this.template.frames, this.offsetY, true);
                  }
            }

            // A status with flagB 4 forces idle and skips movement; otherwise the animation is
            // refreshed with animMode and the monster moves by speed.
            if (this.state != 2) {
               if (this.stateData != null && this.stateData.flagB == 4) {
                  this.actionState = 0;
               } else {
                  this.updateCollision(this.template.frames, animMode, true);
                  this.tryMove(true, 1, false, speed);
               }
            }
            // Self-heal starts below template.attack percent of max HP. Example: threshold 30 and
            // max 200 heal below 60. Only one heal plays at a time.
            if (this.template.healThreshold > 0 && this.template.drops != null && this.template.drops.length > 0) {
               // Only the first type 1 skill is checked, since the loop breaks after it whether it
               // fires or counts down. Its cooldown drops by one per update spent below the
               // threshold. Target type 0 adds a flat amount, type 1 a percent of max HP: 10 with
               // max 200 adds 20. The result is capped at max HP.
               if (this.healEffect != null) {
                  if (this.healEffect.isStopped()) {
                     this.healEffect = null;
                  } else {
                     this.healEffect.refresh();
                  }
               } else {
                  hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
                  int maxHp = this.template.stats[hpIndex];
                  if (this.currentStats[hpIndex] < this.template.healThreshold * maxHp / 100) {
                     count = this.template.drops.length;

                     for(int s = 0; s < count; ++s) {
                        SkillData skill;
                        if ((skill = this.template.drops[s]).type == 1) {
                           if (skill.cooldown > 0) {
                              --skill.cooldown;
                           } else {
                              this.healEffect = skill.frames[0].animation;
                              this.healEffect.play(2);
                              skill.cooldown = skill.effectValues[0];
                              switch(skill.targets[0].type) {
                              case 0:
                                 this.currentStats[hpIndex] += skill.targets[0].amount;
                                 break;
                              case 1:
                                 this.currentStats[hpIndex] += skill.targets[0].amount * this.template.stats[hpIndex] / 100;
                              }

                              if (this.currentStats[hpIndex] > maxHp) {
                                 this.currentStats[hpIndex] = maxHp;
                              }
                           }
                           break;
                        }
                     }
                  }
               }
            }


            if (this.stateData != null) {
               long now = System.currentTimeMillis();
               // Expires once whole elapsed seconds exceed stateTimeout: timeout 5 ends at 6000
               // ms. Clearing lastMoveTime lets the chase decide at once.
               if ((now - this.stateStart) / 1000L > this.stateTimeout && this.stateTimeout > 0) {
                  this.stateData = null;
                  this.stateEffect = null;
                  this.lastMoveTime = 0L;
                  this.stateTimeout = 0;
                  this.stateTicks = 0;
               } else {

                  unnamed.AnimSlot slot;
                  // When a slot is returned the status animation switches to it and loops.
                  if ((slot =  GameResources.takeOrFindSlot(this.stateData.frames, (byte)15, (byte)-1)) != null) {
                     this.stateEffect = slot.animation;
                     this.stateEffect.play(-1);
                  }

                   // Damage over time ticks once per elapsed second. Example: at 2500 ms with
                   // stateTicks 1, 2500 > 2000, so one tick applies and stateTicks becomes 2. A
                   // slow frame applies only one tick, and the rest follow one per update.
                   if (this.stateData.effectType == 0 && this.stateData.valueMode == 0 && now - this.stateStart > (long)((this.stateTicks + 1) * 1000)) {
                      ++this.stateTicks;
                      count =  GameResources.indexOf(GameResources.typeZeroSlots, (byte)4);
                      this.hurt(this.stateData.data[count]);
                      // Killed by the status: starts dying as a hit would.
                      if (this.state == 0 && this.currentStats[GameResources.indexOf(GameResources.typeTwoSlots, (byte)4)] <= 0) {
                         this.checkRespawn();
                      }
                   }
                  
               }
            }

            // The icon plays until it stops and is then dropped.
            if (this.iconShape != null && !this.iconShape.isStopped()) {
               this.iconShape.refresh();
            } else {
               this.iconShape = null;
            }

            if (this.altShape != null) {
               if ( GameCanvas2.hero.roleIndex != 1) {
                  this.altShape = null;
               } else {
                  this.altShape.play(-1);
               }
            }

            if (this.followedByCamera) {
                GameCanvas2.gameMap.followCamera(this.mapX, this.mapY, this.facing);
            }
         } else {
            this.altHitShape = null;
         }

         // Animations advance even while behaviour is paused.
         this.updateAnimations();
      } else {
         this.hitShape = null;
         this.altHitShape = null;
         this.iconShape = null;
         this.altShape = null;
         this.active = false;
         // An off-screen living monster is healed to full, so damage doesn't carry over once it
         // leaves view.
         if (this.state == 0 && this.template != null) {
            hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
            int maxHp = this.template.stats[hpIndex];
            if (this.currentStats[hpIndex] < maxHp) {
               this.currentStats[hpIndex] = maxHp;
            }
         }

      }
   }

   /**
    * Used after the hit reaction or a fatal status tick: with HP left the monster chases; at 0 it
    * enters dying (state 1, action 11) and starts the death animation.
    */
   private void checkRespawn() {
      int hpIndex = GameResources.indexOf(GameResources.typeTwoSlots, (byte)4);
      if (this.currentStats[hpIndex] > 0) {
         this.actionState = 1;
         this.chasing = true;
      } else {
         this.actionState = 11;
         this.state = 1;
         this.updateCollisionShape(this.template.frames, 1, true, 11, -1);
      }

   }

   /**
    * Script entry point: the animation plays with delay as its mode (-1 when delay is 0 or less),
    * and nextPhase is stored for update's default branch to switch to once the animation stops.
    */
   protected final void playAction(int behavior, int direction, int delay, int nextPhase) {
      this.actionState = behavior;
      this.facing = direction;
      this.offsetY = delay > 0 ? delay : -1;
      this.updateCollision(this.template.frames, this.offsetY, true);
      this.phase = nextPhase;
   }

   /**
    * While moveResult is 0 the projectile steps 5 px toward the hero's current position. Example:
    * hero 30 right and 40 down gives distance 50 and a step of 3, 4. Within 5 px counts as a hit,
    * and moveCounter above template.defense counts as out of range. On an outcome it plays the
    * hero role's action 13 on the projectile until that stops, then deals damage on a hit and
    * clears all projectile state.
    */
   private void chaseTarget() {
      if (this.moveResult == 0) {
         int dx = GameCanvas2.hero.mapX - this.startX;
         int dy = GameCanvas2.hero.mapY - this.startY;
         int distance = (int)GameUtil.isqrt((long)(dx * dx + dy * dy));
         int result;
         if (distance <= 5) {
            result = 1;
         } else {
            int stepX = dx * 5 / distance;
            int stepY = dy * 5 / distance;
            this.startX += stepX;
            this.startY += stepY;
            this.moveCounter += 5;
            // 1 = hit the player, 2 = out of range, 0 = still flying
            result = Unit.overlaps( GameCanvas2.hero, this.altHitShape, this.startX, this.startY, false) ? 1 : this.moveCounter > this.template.defense ? 2 : 0;
         }

         this.moveResult = result;
      }

      switch(this.moveResult) {
      case 0:
         this.altHitShape.play(-1);
         return;
      case 1:
      case 2:
         if (this.altHitShape != null && this.altHitShape.isStopped()) {
            if (this.moveResult == 1) {
               this.attackPlayer();
            }

            // The hit reaction and dying keep their own action; only an attacking monster goes
            // back to chase.
            if (this.actionState != 9 && this.actionState != 11) {
               this.actionState = 1;
            }

            this.attackEffect = null;
            this.lastMoveTime = System.currentTimeMillis();
            this.altHitShape = null;
            this.startX = 0;
            this.startY = 0;
            this.moveCounter = 0;
            this.moveResult = 0;
            return;
         }
         this.altHitShape =  GameResources.applyAction( GameCanvas2.hero.roles[ GameCanvas2.hero.roleIndex].effects, this.altHitShape, 1, true, 13, -1);
         break;
      default:
         break;
      }

   }

   /**
    * Blocked when the template is released or a status has flagB 6 or 4. The hero within
    * template.level pixels on both axes starts a chase: level 64 with the hero 50 and 70 away
    * gives no chase, and chasing is cleared.
    */
   private boolean checkAggro() {
      if (this.template == null) {
         return false;
      } else if (this.stateData != null && (this.stateData.flagB == 6 || this.stateData.flagB == 4)) {
         return false;
      } else {
         int dx = this.mapX -  GameCanvas2.hero.mapX;
         int dy = this.mapY -  GameCanvas2.hero.mapY;
         dx = Math.abs(dx);
         dy = Math.abs(dy);
         if (dx <= this.template.level && dy <= this.template.level) {
            this.alignTo( GameCanvas2.hero.mapX,  GameCanvas2.hero.mapY,  GameCanvas2.hero);
            this.chasing = true;
            this.actionState = 1;
            return true;
         } else {
            this.chasing = false;
            return true;
         }
      }
   }

   protected final void removeFromScene() {
      GameCanvas2.monsters.removeElement(this);
   }

   /**
    * With template null, paint and update skip this monster.
    */
   protected final void releaseFrames() {
      if (this.template != null) {
         this.template.release();
         this.template = null;
      }

   }

   /**
    * Starts a scripted walk: the current tile becomes the origin and the pixel target is turned
    * into tiles by integer division (100 px with tile size 16 gives tile 6). Action 90 makes
    * update walk until hasReachedTarget.
    */
   protected final void playAnimation(int targetPixelX, int targetPixelY, int direction, ScriptRunner runner, boolean ownsRunner) {
      this.pendingMove = runner;
      this.lastX = this.tileX();
      this.lastY = this.tileY();
      this.targetX = targetPixelX /  GameCanvas2.gameMap.tileSize;
      this.targetY = targetPixelY /  GameCanvas2.gameMap.tileSize;
      this.facing = direction;
      this.actionState = 90;
      this.updateCollisionShape(this.template.frames, -1, true, 1, this.facing);
      this.ownsPendingMove = ownsRunner;
   }

   /**
    * Refreshes the collision shape and animation for the current actionState and facing; the
    * constructor and respawn pass mode -1.
    */
   protected final void setState(int mode, boolean restart) {
      this.updateCollisionShape(this.template.frames, mode, restart, this.actionState, this.facing);
   }
}
