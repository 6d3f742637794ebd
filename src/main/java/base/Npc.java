/*
 * A map character that is built either from a map stream laid out by kind or, as kind 99, from an
 * /npc/<id>.bin resource, and that is stepped once per frame by update. update branches on kind
 * and then on actionState. Kinds 1, 9 and 99 idle, walk to a tile set by playAnimation and run
 * actions set by playAction; kind 5 offers equipment or grants a reward table; kind 6 changes map
 * or opens a teleport menu; kind 7 only animates. Interaction uses checkTrigger and startPlayback,
 * whose action script must reach playbackState 2 before any result is handed to GameLoop.scene or
 * GameCanvas2 statics.
 */
package base;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimSlot;
import unnamed.Animation;
import unnamed.Equipment;
import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Goods;
import unnamed.Screen;

/**
 * A map NPC whose behaviour depends on kind. actionState is its state code: 0 and 11 are idle,
 * 90 is moving to a tile, 1 is waiting for the player to leave, and other values run a scripted
 * action until it stops.
 */
public final class Npc extends Unit {

    /**
     * Stored together with mapId in sessionExtras when a kind-5 NPC is claimed. It is not read
     * from the stream here.
     */
    public int spawnIndex;
    /**
     * Chooses both the stream layout read by the constructor and the behaviour in update; 99 marks
     * an NPC built from a resource id.
     */
    public int kind;
    /**
     * For kind 1 it becomes the shop category. For kind 6, 0 means map change and 2 means teleport
     * menu.
     */
    public int mode;
    /**
     * Action slots passed to updateCollision and updateCollisionShape. releaseFrames releases them
     * and sets this to null.
     */
    private AnimSlot[] frames;
    /**
     * For kind 1, the value 6 opens the shop. For kind-5 subtype 0 it must be positive, together
     * with targetId, before equipment is offered.
     */
    public int requiredCount;
    /**
     * For kind 6 this is the map id to move to. For kind-5 subtype 0 it must be positive.
     */
    public short targetId;
    /**
     * Once set, paint skips the NPC and the next update removes it and releases its frames.
     */
    private boolean hidden;
    /**
     * Blocks the effect of a finished trigger but not the playback itself.
     */
    public boolean disabled;
    public byte subType; //0-采集 1-领取奖励
    /**
     * Each row holds type, id and count. Type 3 is goods, 4 is equipment and 99 is gold, where the
     * count is the amount.
     */
    private short[][] rewardTable;
    /**
     * Prompt animation drawn at the NPC while the hero is in chat range.
     */
    private Animation icon;
    /**
     * 0 means out of range, 1 in range with the prompt shown, and 2 confirmed with the action
     * script playing.
     */
    private int chatState;
    /**
     * Last progress marker of the equipment offer. It is added to debugText if update throws.
     */
    private String debugInfo = "";

    /**
     * The reads must follow the stream layout exactly. After the kind-specific header, every kind
     * reads animations, then its map position, then action slots.
     */
    public Npc(int kind, DataInputStream stream) throws IOException {
        this.kind = kind;
        switch (kind) {
            case 1:
            case 9:
                this.resourceId = stream.readShort();
                this.requiredCount = stream.readShort();
                this.mode = stream.readByte();
                this.facing = stream.readByte();
                // Only a byte of 1 makes the NPC inactive; any other value leaves it active.
                if (stream.readByte() == 1) {
                    this.inactive = true;
                } else {
                    this.inactive = false;
                }
                break;
            case 5:
                this.resourceId = stream.readShort();
                this.subType = stream.readByte();
                // Subtype 0 reads a count and a target, and subtype 1 reads the reward table.
                // Other subtypes read nothing more.
                switch (this.subType) {
                    case 0:
                        this.requiredCount = stream.readShort();
                        this.targetId = stream.readShort();
                        break;
                    case 1:
                        byte rewardCount = stream.readByte();
                        // The type byte is widened to short. For example, a row of 99, 0, 50
                        // grants 50 gold.
                        this.rewardTable = new short[rewardCount][3];

                        for (int i = 0; i < rewardCount; ++i) {
                            this.rewardTable[i][0] = stream.readByte();
                            this.rewardTable[i][1] = stream.readShort();
                            this.rewardTable[i][2] = stream.readShort();
                        }
                }

                // Kind 5 always faces 0, whatever its subtype.
                this.facing = 0;
                break;
            case 6:
                this.resourceId = stream.readShort();
                this.targetId = stream.readShort();
                this.mode = stream.readByte();
                this.facing = stream.readByte();
                break;
            case 7:
                this.resourceId = stream.readShort();
                this.facing = stream.readByte();
                break;
            // Other kinds read no header, so their stream starts directly at the animation data.
            default:
                break;
        }

        this.readAnimations(stream);
        this.mapX = stream.readShort();
        this.mapY = stream.readShort();
        this.frames = GameResources.readActionSlots(stream, false);
        // A kind-6 map-change NPC replaces the slots it read with a single slot of action 0
        // holding entry 754.
        if (kind == 6 && this.mode == 0) {
            this.frames = null;
            this.frames = new AnimSlot[1];
            this.frames[0] = new AnimSlot();
            this.frames[0].action = 0;
            this.frames[0].animation = GameResources.getEntry((short) 754, true);
        }
    }

    /**
     * Builds a kind-99 NPC from /npc/<resourceId>.bin: a skipped string, then move and action
     * scripts where an id of 0 or less means none, a skipped byte, then the action slots.
     */
    public Npc(int resourceId) {
        this.resourceId = resourceId;
        this.kind = 99;
        StringBuffer path;
        (path = new StringBuffer()).append("/npc/");
        path.append(this.resourceId);
        path.append(".bin");
        // getResourceAsStream with a leading slash resolves the path from the classpath root.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path.toString()));

        try {
            GameUtil.readUtf8String(stream);

            short moveId;
            if ((moveId = stream.readShort()) > 0) {
                this.moveAnimation = new ScriptRunner(moveId);
            }

            short actionId;
            if ((actionId = stream.readShort()) > 0) {
                this.actionAnimation = new ScriptRunner(actionId);
            }

            stream.readByte();
            this.frames = GameResources.readActionSlots(stream, false);
            stream.close();
            this.actionState = 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected final void paint(Graphics g) {
        if (this.inactive) return;
        if (this.hidden) return;

        // Only NPCs within a 48-pixel margin around the screen are drawn; on a 240-wide screen,
        // screenX must lie in -48 to 288. gameState is added as a vertical offset, as in Tile.
        int screenX = this.mapX - GameCanvas2.gameMap.cameraX;
        int screenY = this.mapY - GameCanvas2.gameMap.cameraY + GameCanvas.gameState;
        if (screenX >= -48 && screenY >= -48 && screenX <= Screen.width + 48 && screenY <= Screen.height + 48) {
            if (this.icon != null) {
                this.icon.draw(g, screenX, screenY);
            }
            if (this.hitShape != null) {
                // The body shape takes the NPC's current flip each frame, and iconShape is drawn
                // 35 pixels above it.
                this.hitShape.flip = this.flip;
                this.hitShape.draw(g, screenX, screenY);
            }
            if (this.iconShape != null) {
                this.iconShape.draw(g, screenX, screenY - 35);
            }
        }
    }

    /**
     * 开始播放动作
     */
    private void startPlayback() {
        // States 0 and 1 both step the action script and stay at 1. State 2 is set here only
        // when there is no action script, so the call is repeated every frame until the state
        // reaches 2.
        if (this.actionAnimation != null) {
            switch (this.playbackState) {
                case 0:
                case 1:
                    this.actionAnimation.step();
                    this.playbackState = 1;
                    break;
            }
        } else {
            this.playbackState = 2;
        }
    }

    /**
     * Returns true on a single frame only: when the action script finishes while the hero is still
     * within 20 and the NPC is not disabled. chatState and playbackState then return to 0.
     */
    private boolean checkTrigger() {
        boolean isEnabled = false;
        // Nothing advances while the canvas is hidden or while the hero is in state 90.
        if (GameCanvas.visible && GameCanvas2.hero.actionState != 90) {
            switch (this.chatState) {
                case 1:
                    // While in range the prompt icon is refreshed each frame and key 4 or 9
                    // confirms. Leaving range drops the prompt.
                    if (this.isNear(GameCanvas2.hero, 20, true)) {
                        this.icon = GameResources.applyAction(GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].effects, this.icon, -1, false, 32, -1);
                        switch (GameCanvas.getKey()) {
                            case 4:
                            case 9:
                                this.chatState = 2;
                            default:
                        }
                    } else {
                        this.chatState = 0;
                        this.icon = null;
                    }
                    break;
                case 2:
                    // Once confirmed, playback continues even if the hero walks away. Range is
                    // checked again only when the script completes.
                    this.startPlayback();
                    if (this.playbackState == 2) {
                        if (!this.disabled && this.isNear(GameCanvas2.hero, 20, true)) {
                            isEnabled = true;
                        }

                        this.icon = null;
                        this.chatState = 0;
                        this.playbackState = 0;
                    }
                    break;
                default:
                    // State 0 and any other value enter state 1 on coming into range, replaying an
                    // existing icon instead of building a new one.
                    if (this.isNear(GameCanvas2.hero, 20, true)) {
                        this.chatState = 1;
                        if (this.icon == null) {
                            this.icon = GameResources.applyAction(GameCanvas2.hero.roles[GameCanvas2.hero.roleIndex].effects, this.icon, -1, true, 32, -1);
                        } else {
                            this.icon.play(-1);
                        }
                    } else {
                        this.chatState = 0;
                        this.icon = null;
                    }
            }
        }

        return isEnabled;
    }

    protected final void update() {
        // A hidden NPC leaves the scene lists, frees its frames and returns before camera follow.
        if (this.hidden) {
            this.removeFromScene();
            this.releaseFrames();
            return;
        }
        if (this.inactive) {
            return;
        }
        // Any exception in the behaviour is caught and written to debugText with resourceId, kind
        // and debugInfo. Camera follow still runs afterwards.
        try {
            switch (this.kind) {
                case 1:
                    switch (this.actionState) {
                        case 0:
                        case 11:
                            this.updateCollision(this.frames, -1, true);
                            if (this.checkTrigger()) {
                                // Only a requiredCount of 6 has an effect here: it opens shop UI
                                // layout 6 with mode as the category and resets cursor and scroll.
                                switch (this.requiredCount) {
                                    case 6:
                                        GameLoop.scene.shopSprite = GameResources.getUiLayout(6);
                                        GameCanvas2.shopCategory = this.mode;
                                        GameCanvas2.listCursor = 0;
                                        GameCanvas2.scrollTop = 0;
                                }
                            }
                            break;
                        // State 90 is entered by playAnimation. It walks the move animation and returns
                        // to idle once hasReachedTarget reports that it has arrived.
                        case 90:
                            this.updateCollisionShape(this.frames, -1, true, 1, this.facing);
                            this.tryMove(false, 1, false, 3);
                            if (this.hasReachedTarget()) {
                                this.actionState = 0;
                            }
                            break;
                        // This is a scripted action set by playAction. The action keeps looping
                        // until hitShape stops. Then phase becomes the next state if it is in 0 to
                        // 1000; otherwise the NPC is deactivated.
                        default:
                            if (this.hitShape == null || !this.hitShape.isStopped()) {
                                this.updateCollision(this.frames, this.offsetY, false);
                                break;
                            }

                            if (this.phase >= 0 && this.phase <= 1000) {
                                this.actionState = this.phase;
                                this.updateCollision(this.frames, -1, true);
                            } else {
                                this.inactive = true;
                            }
                            break;
                    }
                    break;
                case 5:
                    switch (this.actionState) {
                        case 0:
                            // Kind 5 reacts within 10 rather than 20 and needs no key press. The
                            // script plays while the hero stays in range, and on completion the
                            // subtype decides the result.
                            this.updateCollisionShape(this.frames, -1, false, 0, -1);
                            if (GameCanvas.visible && this.isNear(GameCanvas2.hero, 10, true) && GameCanvas2.hero.actionState != 90) {
                                this.startPlayback();
                                if (this.playbackState == 2 && !this.disabled) {
                                    switch (this.subType) {
                                        case 0:
                                            // Subtype 0 moves to state 1 at once, whether or not
                                            // equipment is offered.
                                            this.actionState = 1;
                                            if (this.requiredCount > 0 && this.targetId > 0) {
                                                this.debugInfo = (new StringBuffer("equip=")).append(GameLoop.scene.equipCandidate).toString();

                                                if (GameLoop.scene.equipCandidate != null && GameLoop.scene.equipCandidate.equipment != null) {
                                                    // Equipment of kind 0 gets four slot animations and
                                                    // other kinds get one. Slots are loaded when empty,
                                                    // and entry i is looked up with i + 2, so kind 0
                                                    // fills entries from 2 to 5.
                                                    int actionCount = 1;
                                                    if (GameLoop.scene.equipCandidate.equipment.kind == 0) {
                                                        actionCount = 4;
                                                    }

                                                    GameLoop.scene.equipSlots = new Animation[actionCount];
                                                    this.debugInfo = (new StringBuffer("actionnum=")).append(actionCount).toString();
                                                    if (GameLoop.scene.equipCandidate.equipment.slots == null || GameLoop.scene.equipCandidate.equipment.slots.length <= 0) {
                                                        GameLoop.scene.equipCandidate.equipment.load();
                                                    }

                                                    for (int i = 0; i < actionCount; ++i) {
                                                        AnimSlot slot;
                                                        this.debugInfo = (new StringBuffer("i=")).append(i).toString();
                                                        if ((slot = GameResources.takeOrFindSlot(GameLoop.scene.equipCandidate.equipment.slots, (byte) (i + 2), (byte) 2)) != null) {
                                                            GameLoop.scene.equipSlots[i] = slot.animation;
                                                        }
                                                    }

                                                    // The offer panel uses UI layout 37. When the first
                                                    // slot animation exists it is played with 1 and the
                                                    // list cursor is reset.
                                                    GameLoop.scene.equipSprite = GameResources.getUiLayout(37);
                                                    this.debugInfo = (new StringBuffer("ui=")).append(GameLoop.scene.equipSprite).toString();
                                                    if (GameLoop.scene.equipSlots[0] != null) {
                                                        GameLoop.scene.equipSlots[0].play(1);
                                                        GameCanvas2.listCursor = 0;
                                                    }
                                                }
                                            }
                                            break;
                                        case 1:
                                            // While the hero is flying, the whole update returns
                                            // early. This skips the icon, the animation step and
                                            // the camera follow, and the reward stays unclaimed
                                            // until a later frame.
                                            if (GameCanvas2.hero.flying) {
                                                return;
                                            }

                                            int rewardCount = this.rewardTable.length;

                                            // Without room for each item reward the chest stays
                                            // shut in state 1, which waits until the hero leaves
                                            // its range, and nothing is granted or recorded.
                                            for (int i = 0; i < rewardCount; ++i) {
                                                if (this.rewardTable[i][0] == 3 && !GameCanvas2.hero.canAddItem(2, this.rewardTable[i][1], this.rewardTable[i][2])
                                                        || this.rewardTable[i][0] == 4 && !GameCanvas2.hero.canAddItem(1, this.rewardTable[i][1], this.rewardTable[i][2])) {
                                                    GameCanvas2.inventoryList.addElement("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                                                    this.actionState = 1;
                                                    return;
                                                }
                                            }

                                            // From here the chest is committed: state 11 plays its
                                            // shape until hitShape stops and then hides it.
                                            this.actionState = 11;

                                            for (int i = 0; i < rewardCount; ++i) {
                                                switch (this.rewardTable[i][0]) {
                                                    // Type 3 adds goods to inventory list 2, and type 4
                                                    // adds equipment to list 1. If addItem fails (each
                                                    // fits alone, not all together), only a message is
                                                    // queued, and the reward is still recorded below.
                                                    case 3:
                                                        if (GameCanvas2.hero.tryAddItem(2, this.rewardTable[i][1], this.rewardTable[i][2])) {
                                                            Goods goods = GameResources.getGoods(this.rewardTable[i][1]);
                                                            GameCanvas2.inventoryList.addElement("\u83b7\u5f97\u7269\u54c1\uff1a" + goods.name + "\u00d7" + this.rewardTable[i][2]);
                                                        } else {
                                                            GameCanvas2.inventoryList.addElement("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                                                        }
                                                        break;
                                                    case 4:
                                                        if (GameCanvas2.hero.tryAddItem(1, this.rewardTable[i][1], this.rewardTable[i][2])) {
                                                            Equipment equipment = GameResources.getEquipment(this.rewardTable[i][1], false);
                                                            GameCanvas2.inventoryList.addElement("\u83b7\u5f97\u88c5\u5907\uff1a" + equipment.name + "\u00d7" + this.rewardTable[i][2]);
                                                        } else {
                                                            GameCanvas2.inventoryList.addElement("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3");
                                                        }
                                                        break;
                                                    case 99:
                                                        // Gold is added with no capacity check.
                                                        GameCanvas2.hero.gold += this.rewardTable[i][2];
                                                        GameCanvas2.inventoryList.addElement("\u83b7\u5f97\u91d1\u94b1\uff1a" + this.rewardTable[i][2]);
                                                }
                                            }

                                            //记录为已领取：地图编号,下标
                                            GameResources.sessionExtras.addElement(GameCanvas2.gameMap.mapId + "," + this.spawnIndex);
                                            this.updateCollisionShape(this.frames, 1, true, 11, -1);
                                    }
                                }
                            }
                            break;
                        case 1:
                            switch (this.subType) {
                                case 0:
                                    // Subtype 0 waits here for equipConfirmed from the scene.
                                    // Confirming hides the NPC, records it as claimed the same way
                                    // a chest is, and clears the flag so it acts once.
                                    if (GameLoop.scene.equipConfirmed) {
                                        this.hidden = true;
                                        GameResources.sessionExtras.addElement(GameCanvas2.gameMap.mapId + "," + this.spawnIndex);
                                        GameLoop.scene.equipConfirmed = false;
                                    }
                            }

                            // Leaving the range of 10 returns to state 0 and resets playback, so
                            // coming back replays the script. This is how a full-bag chest is
                            // retried.
                            if (!this.isNear(GameCanvas2.hero, 10, true)) {
                                this.actionState = 0;
                                this.playbackState = 0;
                            }

                            this.updateCollisionShape(this.frames, -1, false, 0, -1);
                            break;
                        case 11:
                            if (this.hitShape == null || !this.hitShape.isStopped()) {
                                this.updateCollisionShape(this.frames, 1, false, 11, -1);
                            } else {
                                // The hidden flag removes the chest on the next update.
                                this.hidden = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (this.actionState) {
                        case 0:
                            switch (this.mode) {
                                case 0:
                                    // A map-change NPC fires only when the player's mapId differs
                                    // from targetId, within 15. When the NPC is disabled it still
                                    // enters state 1 but requests no map.
                                    if (GameCanvas2.gameMap.mapId != this.targetId && GameCanvas.visible && this.isNear(GameCanvas2.hero, 15, false) && GameCanvas2.hero.actionState != 90) {
                                        this.startPlayback();
                                        if (this.playbackState == 2) {
                                            this.actionState = 1;
                                            if (!this.disabled) {
                                                GameLoop.scene.pendingAction = this.targetId;
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    // Teleport mode uses the same key-confirmed trigger as kind 1.
                                    // It opens UI layout 36 and resets menu page, scroll and
                                    // cursor.
                                    if (this.checkTrigger()) {
                                        GameLoop.scene.teleportSprite = GameResources.getUiLayout(36);
                                        GameCanvas2.menuPage = 0;
                                        GameCanvas2.scrollTop = 0;
                                        GameCanvas2.listCursor = 0;
                                    }
                            }
                            break;
                        case 1:
                            // State 1 blocks a new trigger until the hero moves more than 15 away.
                            if (!this.isNear(GameCanvas2.hero, 15, false)) {
                                this.actionState = 0;
                                this.playbackState = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    // Kind 6 refreshes its shape after the switch in every state.
                    this.updateCollisionShape(this.frames, -1, false, 0, -1);
                    break;
                case 7:
                    // Kind 7 has no interaction and only refreshes its frames.
                    this.updateCollision(this.frames, -1, false);
                    break;
                case 9:
                case 99:
                    // Kinds 9 and 99 follow kind 1's states, but in range they only play their
                    // script, with no key press and no result.
                    switch (this.actionState) {
                        case 0:
                        case 11:
                            this.updateCollision(this.frames, -1, true);
                            if (GameCanvas.visible && this.isNear(GameCanvas2.hero, 20, true) && GameCanvas2.hero.actionState != 90) {
                                this.startPlayback();
                            }
                            break;
                        case 90:
                            this.updateCollisionShape(this.frames, -1, true, 1, this.facing);
                            this.tryMove(false, 1, false, 3);
                            if (this.hasReachedTarget()) {
                                this.actionState = 0;
                            }
                            break;
                        default:
                            if (this.hitShape == null || !this.hitShape.isStopped()) {
                                this.updateCollision(this.frames, this.offsetY, false);
                                break;
                            }

                            if (this.phase >= 0 && this.phase <= 1000) {
                                this.actionState = this.phase;
                                this.updateCollision(this.frames, -1, true);
                            } else {
                                this.inactive = true;
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Once the kind switch completes, the icon shape is played and animations are stepped,
            // even when the case did nothing.
            if (this.iconShape != null) {
                this.iconShape.play(-1);
            }

            this.updateAnimations();
        } catch (Exception e) {
            GameCanvas2.debugText = "npc: [" + this.resourceId + "][npctype=" + this.kind + "][" + this.debugInfo + "]" + e.toString();
        }

        // Camera follow runs even after a caught exception.
        if (this.followedByCamera) {
            GameCanvas2.gameMap.followCamera(this.mapX, this.mapY, this.facing);
        }
    }

    /**
     * Starts a scripted action. For kinds 1, 9 and 99 the state must differ from 0, 11 and 90 to
     * reach the looping branch. An action of 0 or less becomes -1. nextState becomes the state
     * once hitShape stops, or deactivates the NPC if it lies outside 0 to 1000.
     */
    protected final void playAction(int state, int facing, int action, int nextState) {
        this.actionState = state;
        this.facing = facing;
        this.offsetY = action > 0 ? action : -1;
        this.updateCollision(this.frames, this.offsetY, true);
        this.phase = nextState;
    }

    /**
     * Kind 1 lives in npcs and kinds 4 to 7 live in spriteBuffer. Other kinds are in neither
     * list.
     */
    protected final void removeFromScene() {
        switch (this.kind) {
            case 1:
                GameCanvas2.npcs.removeElement(this);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                GameCanvas2.spriteBuffer.removeElement(this);
                break;
            default:
                break;
        }

    }

    /**
     * Also drops the reward table. In update it runs only right after removeFromScene for a hidden
     * NPC.
     */
    protected final void releaseFrames() {
        this.rewardTable = null;
        if (this.frames != null) {
            int length = this.frames.length;

            for (int i = 0; i < length; ++i) {
                if (this.frames[i] != null) {
                    this.frames[i].release();
                    this.frames[i] = null;
                }
            }

            this.frames = null;
        }

    }

    /**
     * Pixel targets become tiles by integer division; x 70 with a tileSize of 16 gives tile 4. The
     * start tile comes from the current position. State 90 hands control to update's walking
     * branch, and ownsScript is stored with the pending move script.
     */
    protected final void playAnimation(int targetX, int targetY, int facing, ScriptRunner script, boolean ownsScript) {
        this.pendingMove = script;
        this.lastX = this.tileX();
        this.lastY = this.tileY();
        this.targetX = targetX / GameCanvas2.gameMap.tileSize;
        this.targetY = targetY / GameCanvas2.gameMap.tileSize;
        this.facing = facing;
        this.actionState = 90;
        this.updateCollisionShape(this.frames, -1, true, 1, this.facing);
        this.ownsPendingMove = ownsScript;
    }

    /**
     * Replays the given action while keeping the current state and facing.
     */
    protected final void setState(int action, boolean loop) {
        this.updateCollisionShape(this.frames, action, loop, this.actionState, this.facing);
    }

}
