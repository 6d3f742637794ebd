/*
 * Runs the in-game scene: it holds the shared entity lists, the hero and the map, advances them
 * each tick through updateScene and draws them through paint, both switching on GameLoop.sceneId.
 * Dialogs (showDialog, updateDialog, drawDialog), spoken messages (showMessage), camera pans
 * (startMove), letterbox fades (startScrollIn, startScrollOut), the pause menu (updateMenu with
 * moveCursor, navigateMenu and handlePopupKey) and the shop and teleport lists all share fields
 * such as menuState, dialogType, listCursor and scrollTop. A script runner held in menuState is
 * released by clearing its waiting flag when a timed or answered dialog closes, or when a pan,
 * fade or timer completes. refreshSprites rebuilds activeSprites ordered by mapY while
 * spritesDirty is set, and drawWorld paints that list between projectile layers, then the HUD and
 * panels.
 */
package base;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.SkillData;
import unnamed.Equip;
import unnamed.EnemyTemplate;
import unnamed.Role;

public final class GameCanvas2 {

	/**
	 * activeSprites is the list that is updated and drawn. refreshSprites rebuilds it from
	 * spriteBuffer plus the per-kind lists npcs, monsters, lootPickups and projectiles, so
	 * entities must be added to a source list, not only to activeSprites.
	 */
	public static Vector activeSprites = new Vector(), spriteBuffer = new Vector(),
	monsters = new Vector(), npcs = new Vector(), lootPickups = new Vector(), projectiles = new Vector(),
			bannerSprites = new Vector();
	public static Hero hero;
	public static GameMap gameMap;
	/**
	 * The script runner currently paused on this scene. Dialogs, timers, pans and fades clear its
	 * waiting flag when they finish, and updateScripts steps it and drops it once it has ended.
	 */
	public ScriptRunner menuState;
	/**
	 * When set, updateScripts steps the map trigger once as the current runner ends and releases
	 * that runner, then clears the flag.
	 */
	public boolean scriptMapChange;
	/**
	 * Holds int[] tracker entries read by drawWorld: index 1 selects goods (2) or enemy (3), index
	 * 2 is the id, index 3 the target count and index 4 an index into fieldLevels for the current
	 * count.
	 */
	public static Vector effectSprites = new Vector();
	/**
	 * Teleport destinations as ItemEntry objects. An entry with state 0 cannot be chosen, and the
	 * entry for the current map is skipped when confirmed.
	 */
	public Vector mapEntries = new Vector();
	public int targetMapId;
	public int previousMapId = unnamed.GameResources.mode;
	/**
	 * A map id waiting to be entered. updateScene turns a positive value into applyPendingAction
	 * once input is enabled, then resets it to 0.
	 */
	public int pendingAction = 0;
	public boolean confirmed;

	/**
	 * refreshSprites does its rebuild only while this is true and clears it afterwards.
	 */
	public static boolean spritesDirty;

	/**
	 * Both arrays are zeroed by reset. skillLevels[13] receives the 1 or 2 answer of a scripted
	 * two-option dialog, and skillLevels[4] is compared with 171 in scene 33.
	 */
	public static int[] skillLevels = new int[20];
	public static int[] fieldLevels = new int[10];
	/**
	 * drawLoadingProgress shows the bar only while loadProgress is positive. startScrollIn resets
	 * it to 0, which hides the bar.
	 */
	public int loadProgress = 0, loadTotal = 0;
	private unnamed.UiLayout headerSprite;
	public int auxValue;

	/**
	 * Nine menu section layouts with ids 20 to 28, indexed by menuCursor[0], created lazily by
	 * loadIcons.
	 */
	private unnamed.UiLayout[] iconSprites;
	public unnamed.UiLayout popupSprite;
	/**
	 * Scene 20 drops popupSprite five seconds after this time.
	 */
	public long popupStartTime;

	/**
	 * dialogSprite is the open popup, and its uiId picks the branch in handlePopupKey. A non-null
	 * shopSprite, teleportSprite or equipSprite each puts scene 20 into its own input mode,
	 * checked in that order.
	 */
	public unnamed.UiLayout dialogSprite, shopSprite, teleportSprite, equipSprite;
	public Equip equipCandidate;
	public Object selectedObject;
	public unnamed.Animation[] equipSlots;
	/**
	 * While true, drawWorld does not paint equipSprite.
	 */
	public boolean equipConfirmed;

	/**
	 * menuPage indexes menuCursor. menuCursor[0] is the chosen section, and it is also the cursor
	 * of page 0.
	 */
	public static int menuPage = 0;
	public static int[] menuCursor;
	/**
	 * First visible row, shared by the menu lists, the shop grid, the teleport list and message
	 * paging. Each of these resets it to 0 when it opens or closes.
	 */
	public static int scrollTop = 0;

	public static unnamed.Animation tooltipSprite;
	/**
	 * priceTotal is recomputed as purchaseCount times the unit price on every quantity key.
	 * shopCategory 0 and 1 list equipment and 2 lists goods.
	 */
	public static int priceTotal, purchaseCount, subMenuIndex, shopCategory;
	public static Vector shopList = new Vector();

	/**
	 * Cursor inside popups and inside the shop and teleport lists. It is reset to 0 whenever one
	 * of them closes.
	 */
	public static int listCursor;

	/**
	 * An inventory-style entry {kind, id, count}. Kind 1 is looked up with findEquip and kind 2
	 * with getGoods, and the skill page builds kind 3 entries.
	 */
	public static short[] selectedEntry;

	/**
	 * Grid column and row in the map section of the menu. Popups also zero them when they close.
	 */
	public static int selectedX, selectedY;

	public static Vector inventoryList = new Vector();

	/**
	 * Picks what updateDialog does when a type 4 dialog is answered: 1 equips a bought item, 3
	 * saves to the slot, 4 buys equipment, 5 teleports and 6 pays 30000 to restore stats.
	 */
	private int confirmType;
	public String[] textLines;

	private String[] optionTexts;
	/**
	 * Dialog kind: 0 none, 1 and 3 close by themselves after timerDuration ms, 2 waits for a key,
	 * and 4 offers two options.
	 */
	private int dialogType;
	/**
	 * When it is 1, closing a type 2 dialog switches to scene 3.
	 */
	public int dialogMode;
	/**
	 * When it is 1, closing the dialog releases menuState, and a type 4 dialog then takes its
	 * answer from keys 262144 and 524288 instead of the confirmType actions.
	 */
	private int dialogAction;
	/**
	 * Box geometry set by showDialog. drawDialog frames it with a 10 px margin on each side.
	 */
	private int textX, textY, textWidth, textHeight;

	/**
	 * The speech box layout. It is non-null while a showMessage text is on screen, and during that
	 * time scene 20 handles paging input instead of the menu and fades.
	 */
	public static unnamed.UiLayout dialogBox;
	public unnamed.Head head;
	public String[] messageLines;
	/**
	 * lineIndex and charIndex track reveal progress through messageLines. Pages are two lines that
	 * start at scrollTop.
	 */
	public int lineIndex;
	public int charIndex;
	public String speakerName;
	private int messageTicks;
	/**
	 * textFinished is set when the current page is fully shown. transitionDone is set when a
	 * fade-out closes to half the screen height, and from then on paint shows only black, dialogs
	 * and the loading bar.
	 */
	public boolean textFinished, transitionDone;

	private boolean fadeIn;
	/**
	 * fadeLevel is the height of the black bars drawn while input is disabled. It moves by 5 per
	 * tick toward fadeTarget.
	 */
	private int fadeLevel;
	private int fadeTarget;
	/**
	 * Shared by timed dialogs, which compare milliseconds, and by setTimer, whose duration
	 * updateScene compares in whole seconds.
	 */
	private long timerStart;
	private int timerDuration;

	/**
	 * Counts down once per tick while shaking, and drawWorld uses it modulo the length of
	 * Screen.shakeOffsets.
	 */
	private int shakeIndex = 0;

	private boolean shakeActive;

	private int flashCount = 0;

	private boolean flashing;

	public boolean flashFlag;
	/**
	 * When set, a blinking banner is drawn whenever the letterbox is showing and input is enabled.
	 */
	public static boolean autoDemoFlag;

	private int demoBlink;

	private boolean moving;

	/**
	 * Camera pan state: curX and curY move toward destX and destY, and moveKind decides who the
	 * camera follows afterwards.
	 */
	private int moveKind, moveTargetId, destX, destY, curX, curY;

	/**
	 * Set when an entity is removed during the update loop. The loop then stops for this tick and
	 * clears the flag.
	 */
	public boolean entityRemoved;

	private int tipIndex;
	public static String debugText;

	/**
	 * skipPrompt, skipReady and skipTimer drive the text screens of scenes 15 and 31, and
	 * skipTimer is also the gray level of the text.
	 */
	private boolean skipPrompt;

	private boolean skipReady;
	private int skipTimer = 0;

	private static String[] loadedLines;

	/**
	 * Top of the text lines from loadTextResource kind 0, recomputed there to center them
	 * vertically.
	 */
	private static int loadedLinesY = 5 * unnamed.Screen.lineHeight;
	private int skipCount = 0;

	/**
	 * hero and gameMap must both be set. Their frames are released before the references are
	 * dropped.
	 */
	public final void reset() {
		hero.releaseFrames();
		hero = null;
		gameMap.release();
		gameMap = null;
		menuState = null;

		// Both arrays are zeroed in place rather than replaced, so every static reference to them
		// sees the cleared values.
		for (int i = 0; i < skillLevels.length; i++) {
			skillLevels[i] = 0;
		}
		for (int i = 0; i < fieldLevels.length; i++) {
			fieldLevels[i] = 0;
		}

		unnamed.GameResources.reset();
		bannerSprites.removeAllElements();
		effectSprites.removeAllElements();
		mapEntries.removeAllElements();
		System.gc();
	}

	public final void pickRandomTip() {
		if (unnamed.GameResources.hsNames != null && unnamed.GameResources.hsNames.length > 0) {
			// Picks a tip for the loading screen. With 7 tips and a roll of 45, the index is 45 %
			// 7 = 3. When no tips exist, tipIndex keeps its previous value.
			tipIndex = unnamed.GameUtil.randomInt(0, 100) % unnamed.GameResources.hsNames.length;
		}
	}

	/**
	 * The progress bar is drawn only while loadProgress is positive, and loadTotal must then be
	 * nonzero. With 45 of 60, percent is 75. The value is clamped to 100.
	 */
	private void drawLoadingProgress(Graphics graphics) {
		if (loadProgress > 0) {
			int percent;
			if ((percent = loadProgress * 100 / loadTotal) > 100) {
				percent = 100;
			}

			String label = new StringBuffer("读取中 ").append(percent).append("% .").toString();
			// The trailing dots cycle with loadProgress: one, two or three.
			if (loadProgress % 3 == 1) {
				label = new StringBuffer(String.valueOf(label)).append(".").toString();
			} else if (loadProgress % 3 == 2) {
				label = new StringBuffer(String.valueOf(label)).append("..").toString();
			}

			// The bar runs from x = 40 to 40 px before the right edge and sits 25 px above the
			// bottom. The red fill is inset 1 px inside the 4 px white frame. On a 240 px screen
			// barWidth is 160, and 75 percent fills (158 * 75) / 100 = 118 px.
			int barY = unnamed.Screen.height - 25, barWidth = unnamed.Screen.width - 80;
			if (GameLoop.loadingAnimation != null) {
				// The marker animation advances every frame and sits at the right end of the fill,
				// 15 px below the top of the bar.
				GameLoop.loadingAnimation.play(-1);
				GameLoop.loadingAnimation.draw(graphics, 40 + (barWidth - 2) * percent / 100, barY + 15);
			}

			unnamed.GameUtil.drawOutlinedString(graphics, label,
					unnamed.Screen.width - 40 >> 1, unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 0xffffff);
			graphics.setColor(0xffffff);
			graphics.fillRect(40, barY, barWidth, 4);
			graphics.setColor(0xff0000);
			graphics.fillRect(41, barY + 1, (barWidth - 2) * percent / 100, 2);
			if (unnamed.GameResources.hsNames != null && unnamed.GameResources.hsNames.length > 0) {
				String[] tipLines;
				// The chosen tip is wrapped to the screen width minus four character widths. It is
				// drawn two characters in and two lines down, one line per row.
				int lineCount = (tipLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, unnamed.GameResources.hsNames[tipIndex], unnamed.Screen.width - (unnamed.Screen.charWidth << 2)))
						.length, tipX = unnamed.Screen.charWidth << 1, tipY = unnamed.Screen.lineHeight << 1;

				for (int i = 0; i < lineCount; i++) {
					unnamed.GameUtil.drawOutlinedString(graphics, tipLines[i], tipX, tipY + i * unnamed.Screen.lineHeight, 0, 0, 0xffffff);
				}
			}
		}
	}

	/**
	 * Mode 0 returns the first Npc with a matching spawnIndex and kind not 99. Mode 1 requires kind 99.
	 * Any other mode matches Monster2 or Monster by template enemyId and casts every element to Unit.
	 * Returns null when nothing matches.
	 */
	public static Unit findEntity(Vector vector, int n, int n2) {
		int size = vector.size();

		for (int i = 0; i < size; ++i) {
			switch (n2) {
			case 0:
				if (vector.elementAt(i) instanceof Npc) {
					Npc npc = (Npc) vector.elementAt(i);
					if (n == npc.spawnIndex && npc.kind != 99) {
						return npc;
					}
				}
				break;
			case 1:
				if (vector.elementAt(i) instanceof Npc) {
					Npc npc = (Npc) vector.elementAt(i);
					if (n == npc.spawnIndex && npc.kind == 99) {
						return npc;
					}
				}
				break;
			default:
				// The default branch casts each element to Unit before testing it. A Monster2
				// whose id does not match leaves the switch without trying the Monster test, and
				// the loop goes on to the next element.
				Unit monster;
				if ((monster = (Unit) vector.elementAt(i)) instanceof Monster2) {
					if (n == ((Monster2) monster).template.enemyId) {
						return monster;
					}
					break;
				}
				if (monster instanceof Monster && n == ((Monster) monster).stats.enemyId) {
					return monster;
				}
				break;
			}
		}

		return null;
	}

	/**
	 * The pan always starts from the current screen center in map coordinates. Kind 0 goes to (n2,
	 * n3), and kind 1 to hero. Kinds 2 and 6 go to a kind-99 or an ordinary Npc in
	 * npcs, and kinds 3 and 4 to a monster in monsters.
	 */
	public final void startMove(int n, int n2, int n3, ScriptRunner animation) {
		this.menuState = animation;
		moving = true;
		// Every kind starts the pan from the current screen center. When a kind 2, 3, 4 or 6
		// target is not found, the runner's waiting flag is cleared and no pan starts, so those
		// kinds need a non-null runner.
		if ((moveKind = n) == 0) {
			this.curX = gameMap.cameraX + (unnamed.Screen.width >> 1);
			this.curY = gameMap.cameraY + (unnamed.Screen.height >> 1);
			this.destX = n2;
			this.destY = n3;
		} else if (moveKind == 1) {
			this.curX = gameMap.cameraX + (unnamed.Screen.width >> 1);
			this.curY = gameMap.cameraY + (unnamed.Screen.height >> 1);
			// The hero position is read once here. The camera follows the hero only after the pan
			// ends and updateScene sets followedByCamera.
			this.destX = hero.mapX;
			this.destY = hero.mapY;
		} else if (moveKind == 2) {
			moveTargetId = n2;
			MapEntity target;
			if ((target = findEntity(npcs, moveTargetId, 1)) != null) {
				this.curX = gameMap.cameraX + (unnamed.Screen.width >> 1);
				this.curY = gameMap.cameraY + (unnamed.Screen.height >> 1);
				this.destX = target.mapX;
				this.destY = target.mapY;
			} else {
				this.menuState.waiting = false;
				moving = false;
			}
		} else if (moveKind == 3 || moveKind == 4) {
			moveTargetId = n2;
			MapEntity target;
			if ((target = findEntity(monsters, moveTargetId, 2)) != null) {
				this.curX = gameMap.cameraX + (unnamed.Screen.width >> 1);
				this.curY = gameMap.cameraY + (unnamed.Screen.height >> 1);
				this.destX = target.mapX;
				this.destY = target.mapY;
			} else {
				this.menuState.waiting = false;
				moving = false;
			}
		} else if (moveKind == 6) {
			moveTargetId = n2;
			MapEntity target;
			if ((target = findEntity(npcs, moveTargetId, 0)) != null) {
				this.curX = gameMap.cameraX + (unnamed.Screen.width >> 1);
				this.curY = gameMap.cameraY + (unnamed.Screen.height >> 1);
				this.destX = target.mapX;
				this.destY = target.mapY;
			} else {
				this.menuState.waiting = false;
				moving = false;
			}
		}
	}

	public final void showDialog(String text, int n, int action, ScriptRunner anim) {
		String[] parts;
		textLines = null;
		// For type 4 the text is split on "|": the first part is the question and the rest are
		// option labels, so "Go?|A|B" gives options A and B. Without a "|", two default labels are
		// used. drawDialog shows only the first two options.
		if (n == 4) {
			if ((parts = unnamed.GameUtil.split(text, "|")).length > 1) {
				optionTexts = new String[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					optionTexts[i - 1] = parts[i];
				}

				textLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, parts[0], unnamed.Screen.panelWidth);
			} else {
				optionTexts = new String[2];
				optionTexts[0] = "是";
				optionTexts[1] = "否";
				textLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, text, unnamed.Screen.panelWidth);
			}
		} else {
			textLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, text, unnamed.Screen.panelWidth);
		}

		// A single line sizes the box to its character count. Several lines use the full panel
		// width and add 2 px per gap, so 3 lines at lineHeight 16 give 16 * 3 + 2 * 2 = 52.
		if (textLines.length == 1) {
			this.textWidth = textLines[0].length() * unnamed.Screen.charWidth;
			this.textHeight = textLines.length * unnamed.Screen.lineHeight;
		} else {
			this.textWidth = unnamed.Screen.panelWidth;
			this.textHeight = textLines.length * unnamed.Screen.lineHeight + 2 * (textLines.length - 1);
		}

		// The box is centered on screen before the type-specific extra height is added, so types 2
		// and 4 extend one line below the centered block.
		this.textX = unnamed.Screen.width - this.textWidth >> 1;
		this.textY = unnamed.Screen.height - this.textHeight >> 1;
		this.dialogType = n;
		this.dialogAction = action;
		this.menuState = anim;
		// Pending key state is cleared before the dialog starts reading keys.
		GameCanvas.clearKeys();

		// Types 2 and 4 reserve one more line for the prompt effect or the options. Types 1 and 3
		// start a 3000 ms timer that updateDialog checks.
		switch (this.dialogType) {
		case 2:
			this.textHeight += unnamed.Screen.lineHeight;
			return;
		case 3:
			this.timerStart = System.currentTimeMillis();
			this.timerDuration = 3000;
			return;
		case 4:
			this.textHeight += unnamed.Screen.lineHeight;
			return;
		case 1:
			this.timerStart = System.currentTimeMillis();
			this.timerDuration = 3000;
			return;
		}
	}

	private void drawDialog(Graphics graphics) {
		if (dialogType <= 0) {
			return;
		}
		unnamed.GameUtil.drawFrame(graphics, this.textX - 10, this.textY - 10, this.textWidth + 20, this.textHeight + 20);
		int lineCount = this.textLines.length;
		int spacing = 0;
		int offset = 0;
		// Line spacing matches the height computed in showDialog: 2 px for each gap after the
		// first line. After the loop, offset holds the y of the last line.
		for (int i = 0; i < lineCount; i++) {
			if (i > 0) {
				spacing = i * 2;
			}
			offset = i * unnamed.Screen.lineHeight + spacing;
			unnamed.GameUtil.drawOutlinedString(graphics, this.textLines[i], this.textX, this.textY + offset, 0, 0xffffff, 0x421501);
		}

		switch (this.dialogType) {
		case 2:
			// The type 2 prompt effect is centered horizontally, two lines below the last text
			// line.
			unnamed.GameResources.specialEffect.draw(graphics, unnamed.Screen.width >> 1, this.textY + offset + 2 + (unnamed.Screen.lineHeight << 1));
			return;
		case 3:
			return;
		case 4:
			// The first option is placed one character in from the left, and the second is
			// right-aligned with one character of margin. With textWidth 160, charWidth 12 and a
			// two-character label, it starts at textX + 160 - 36.
			if (this.optionTexts.length >= 2) {
				unnamed.GameUtil.drawOutlinedString(graphics, this.optionTexts[0],
						this.textX + unnamed.Screen.charWidth, this.textY + offset + 2 + unnamed.Screen.lineHeight, 0, 0xffffff, 0x421501);

				unnamed.GameUtil.drawOutlinedString(graphics, this.optionTexts[1],
						this.textX + this.textWidth - unnamed.Screen.charWidth * (this.optionTexts[1].length() + 1), this.textY + offset + 2 + unnamed.Screen.lineHeight, 0, 0xffffff,
						0x421501);
			}
			return;
		default:
			return;
		}
	}

	private void updateDialog() {
		switch (this.dialogType) {
		case 1:
		case 3:
			// A timed dialog expires only while a runner is set. When it closes, the runner is
			// released only if dialogAction is 1.
			if (this.timerDuration > 0 && this.timerStart > 0L && this.menuState != null
					&& System.currentTimeMillis() - this.timerStart >= this.timerDuration) {
				if (this.dialogAction == 1) {
					this.menuState.waiting = false;
				}

				this.timerStart = 0L;
				this.timerDuration = 0;
				this.dialogType = 0;
				this.textLines = null;
				return;
			}
			return;
		case 2:
			// A type 2 dialog closes on key mask 64 or 32768. Until then each tick only advances
			// the prompt effect.
			if (!GameCanvas.wasKeyPressed(64) && !GameCanvas.wasKeyPressed(32768)) {
				unnamed.GameResources.specialEffect.play(-1);
				return;
			}
			this.dialogType = 0;
			this.textLines = null;
			if (this.dialogAction == 1) {
				this.menuState.waiting = false;
			}

			if (this.dialogMode == 1) {
				GameLoop.setScene(3);
				return;
			}
			return;
		case 4:
			// With dialogAction 1, the answer is stored as 1 or 2 in skillLevels[13], the runner
			// is released and the dialog closes. Any other key leaves it open.
			if (this.dialogAction == 1) {
				if (GameCanvas.wasKeyPressed(262144)) {
					skillLevels[13] = 1;
					this.menuState.waiting = false;
					this.dialogType = 0;
					this.textLines = null;
					return;
				}
				if (GameCanvas.wasKeyPressed(524288)) {
					skillLevels[13] = 2;
					this.menuState.waiting = false;
					this.dialogType = 0;
					this.textLines = null;
					return;
				}
				return;
			}

			// Otherwise the answer comes from getKey: 30 runs the confirmType action and 31
			// cancels. Any other key leaves the dialog open for the next tick.
			int key = GameCanvas.getKey();

			switch (this.confirmType) {
			case 1:
				switch (key) {
				case 30:
					// The hero switches role first when the candidate belongs to another role. A
					// positive result from equipItem is an equip id, whose slots are released
					// before it is added back to the equipment list.
					if (hero.roleIndex != this.equipCandidate.equipment.ownerRole) {
						hero.switchRole(false);
					}

					short equippedId;
					if ((equippedId = hero.equipItem(this.equipCandidate.id)) > 0) {
						Equip equip;
						(equip = unnamed.GameResources.findEquip(equippedId)).equipment.releaseSlots();
						hero.tryAddEquipment(1, equippedId, 1);
					}

					this.equipSlots = null;
					listCursor = 0;
					this.confirmType = 0;
					this.equipSprite = null;
					this.equipCandidate = null;
					this.dialogType = 0;
					this.textLines = null;
					return;
				case 31:
					this.equipCandidate = null;
					this.equipSlots = null;
					listCursor = 0;
					this.confirmType = 0;
					this.equipSprite = null;
					this.dialogType = 0;
					this.textLines = null;
					return;
				default:
					return;
				}
			case 2:
				switch (key) {
				case 30:
					hero.useItem(((unnamed.Goods) null).id);
					this.dialogType = 0;
					this.textLines = null;
					return;
				case 31:
					GameLoop.setScene(3);
					this.dialogType = 0;
					this.textLines = null;
					return;
				default:
					return;
				}
			case 3:
				switch (key) {
				case 30:
					// Saves the hero and the map, then fills the slot arrays at GameLoop.slot - 1,
					// so slot numbers start at 1: slot 1 writes index 0. saveSlots persists the
					// arrays afterwards.
					hero.save(GameLoop.slot);
					gameMap.saveState(GameLoop.slot);
					unnamed.GameResources.slotLevels[GameLoop.slot - 1] = gameMap.mapId;
					unnamed.GameResources.slotTitles[GameLoop.slot - 1] = gameMap.name;
					unnamed.GameResources.slotTimes[GameLoop.slot - 1] = System.currentTimeMillis();
					unnamed.GameResources.slotLabels[GameLoop.slot - 1] = unnamed.GameUtil.formatTime(unnamed.GameResources.slotTimes[GameLoop.slot - 1]);
					unnamed.GameResources.saveSlots();
					this.dialogType = 0;
					this.textLines = null;
					return;
				case 31:
					this.dialogType = 0;
					this.textLines = null;
					return;
				default:
					return;
				}
			case 4:
				switch (key) {
				case 30:
					// Gold is not checked again here. Scene 20 opens this confirmation only after
					// checking that gold covers the price, and a success message follows as a type
					// 2 dialog.
					hero.gold -= ((unnamed.Equipment) selectedObject).price;
					hero.tryAddItem(shopCategory, ((unnamed.Equipment) selectedObject).id, 1);
					this.dialogType = 0;
					this.textLines = null;
					this.showDialog("购买成功，请及时保存", 2, 2, null);
					return;
				case 31:
					this.dialogType = 0;
					this.textLines = null;
					return;
				default:
					return;
				}
			case 5:
				switch (key) {
				case 30:
					unnamed.ItemEntry entry;
					// Only an active entry for a different map is accepted. It becomes
					// pendingAction on the scene and the list closes. Otherwise the confirm key
					// leaves the dialog open.
					if ((entry = (unnamed.ItemEntry) mapEntries.elementAt(listCursor)).state != 0
							&& entry.id != gameMap.mapId) {
						GameLoop.scene.pendingAction = entry.id;
						confirmed = true;
						teleportSprite = null;
						listCursor = 0;
						scrollTop = 0;
						this.dialogType = 0;
						this.textLines = null;
						return;
					}
					return;
				case 31:
					this.dialogType = 0;
					this.textLines = null;
					return;
				default:
					return;
				}
			case 6:
				switch (key) {
				case 30:
					// Funds are checked before the 30000 is deducted, so gold never drops
					// below zero on this path. Only this confirm type and type 1 reset
					// confirmType.
					if (hero.gold >= 30000) {
						hero.gold -= 30000;
						// Two stat indices are found by searching typeOneSlots for codes 4 and 6.
						// Only the active role's current values are raised to their maxima.
						int typeIndexA = unnamed.GameResources.indexOf(unnamed.GameResources.typeOneSlots, (byte) 4);
						hero.roles[hero.roleIndex].currentStats[typeIndexA] = hero.roles[hero.roleIndex].maxStats[typeIndexA];
						int typeIndexB = unnamed.GameResources.indexOf(unnamed.GameResources.typeOneSlots, (byte) 6);
						hero.roles[hero.roleIndex].currentStats[typeIndexB] = hero.roles[hero.roleIndex].maxStats[typeIndexB];
						this.dialogType = 0;
						this.textLines = null;
					} else {
						this.dialogType = 0;
						this.textLines = null;
						GameLoop.save.use(5, 20);
					}

					this.confirmType = 0;
					return;
				case 31:
					this.dialogType = 0;
					this.textLines = null;
					GameLoop.setScene(3);
					this.confirmType = 0;
					return;
				default:
					return;
				}
			default:
				return;
			}
		default:
			return;
		}
	}

	public final void showMessage(int type, int headId, int headState, String text, ScriptRunner runner) {
		String[] parts;
		// The text must hold the full-width colon "：". The part before it is the speaker and the
		// part after it is the body. Without it, nothing changes and the runner is not stored. A
		// body of "%" picks a random line from wordList.
		if ((parts = unnamed.GameUtil.split(text, "：")).length >= 2) {
			this.speakerName = parts[0];

			String body;
			if (parts[1].equalsIgnoreCase("%")) {
				int wordIndex = unnamed.GameUtil.randomInt(0, 100) % unnamed.GameResources.wordList.length;
				body = unnamed.GameResources.wordList[wordIndex];
			} else {
				body = parts[1];
			}

			this.menuState = runner;
			switch (type) {
			case 0:
				// Types other than 0 and 1 keep the previous dialogBox, which must then be
				// non-null for findWidth.
				dialogBox = unnamed.GameResources.getUiLayout(65);
				break;
			case 1:
				dialogBox = unnamed.GameResources.getUiLayout(64);
				break;
			}

			// A headId of 0 or less leaves the previous head object in place.
			if (headId > 0) {
				this.head = unnamed.GameResources.getHead(headId, true);
				this.head.selectState(headState);
				this.head.setMode(type);
			}

			// Lines are wrapped to the width that the box layout reports for element 42.
			// lineIndex, charIndex and scrollTop start at 0 so paging begins on the first two
			// lines.
			this.messageLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, body, dialogBox.findWidth(42));
			this.lineIndex = 0;
			this.charIndex = 0;
			this.messageTicks = 0;
			scrollTop = 0;
			this.textFinished = false;
		}
	}

	public final void startScrollIn(int target, ScriptRunner runner) {
		this.fadeIn = true;
		this.transitionDone = false;
		// The fade-in starts from the current letterbox height, or from half the screen height,
		// which is fully closed. On a 320 px screen with no letterbox and target 40, fadeLevel
		// goes from 160 to 40 in 24 ticks of 5.
		if (GameCanvas.gameState > 0) {
			this.fadeLevel = GameCanvas.gameState;
		} else {
			this.fadeLevel = unnamed.Screen.height >> 1;
		}

		GameCanvas.enabled = false;
		this.fadeTarget = target;
		if (this.fadeTarget > 0) {
			// gameState takes the target at once, so the letterbox that stays after the fade is
			// already set while the bars are still closing in.
			GameCanvas.gameState = this.fadeTarget;
		} else {
			GameCanvas.gameState = 0;
		}

		if (runner != null) {
			this.menuState = runner;
		}

		this.loadProgress = 0;
	}

	public final void startScrollOut(int n, ScriptRunner runner) {
		this.fadeIn = false;
		if (GameCanvas.gameState > 0) {
			this.fadeLevel = GameCanvas.gameState;
		} else {
			this.fadeLevel = 0;
		}

		GameCanvas.enabled = false;
		// A target of 0 means closing fully to half the screen height, and reaching that sets
		// transitionDone. A partial target with a runner hides the HUD layouts for the letterboxed
		// part.
		if (n == 0) {
			n = unnamed.Screen.height >> 1;
		}

		this.fadeTarget = n;
		if (runner != null) {
			this.menuState = runner;
			if (this.fadeTarget < unnamed.Screen.height >> 1) {
				setSceneFade(true);
			}
		}
	}

	/**
	 * Toggles the same HUD layouts that drawWorld paints: 1 and 5 always, and 2 and 3 only in
	 * reversed mode.
	 */
	private static void setSceneFade(boolean hidden) {
		unnamed.UiLayout layout;
		if ((layout = unnamed.GameResources.getUiLayout(1)) != null) {
			layout.hidden = hidden;
		}

		if ((layout = unnamed.GameResources.getUiLayout(5)) != null) {
			layout.hidden = hidden;
		}

		if (unnamed.GameResources.reversed) {
			if ((layout = unnamed.GameResources.getUiLayout(2)) != null) {
				layout.hidden = hidden;
			}

			if ((layout = unnamed.GameResources.getUiLayout(3)) != null) {
				layout.hidden = hidden;
			}
		}
	}

	private void applyPendingAction(int action) {
		// Keys and the letterbox are cleared, and the target map id and loadMode 3 are set before
		// scene 22 is entered.
		GameCanvas.clearKeys();
		GameCanvas.gameState = 0;
		// The current map id is stored in previousMapId before scene 22 starts loading.
		this.previousMapId = gameMap.mapId;
		this.targetMapId = action;
		GameLoop.loadMode = 3;
		GameLoop.setScene(22);
	}

	public final void startShake(int index) {
		// drawWorld offsets the whole world vertically while the shake lasts, and updateScene
		// counts shakeIndex down to 0 and then clears shakeActive.
		this.shakeIndex = index;
		this.shakeActive = true;
	}

	public final void setFlashMode(int mode) {
		// Each call restarts a six-tick flash. While it lasts, drawWorld hides the map and fills
		// the screen black on even counts and white on odd counts.
		this.flashCount = 6;
		this.flashing = true;
	}

	public final void setTimer(int duration, ScriptRunner runner) {
		// With no dialog showing, updateScene releases the runner once the elapsed time reaches
		// duration in whole seconds: a duration of 3 releases after 3000 ms.
		this.timerStart = System.currentTimeMillis();
		this.timerDuration = duration;
		this.menuState = runner;
	}

	// Inserts entities into activeSprites ordered by their vertical position.
	private static void addSorted(Vector entities, MapEntity holder) {
		// The single-holder path inserts before the first sprite whose mapY is at least the
		// holder's, so ties go in front. With ys 10, 20, 30 and the hero at 20, the hero lands at
		// index 1. If no such sprite exists, it is appended.
		int inserted = 0;
		if (holder != null) {
			int count = activeSprites.size();

			for (int i = 0; i < count; i++) {
				MapEntity entity;
				if ((entity = (MapEntity) activeSprites.elementAt(i)).mapY >= holder.mapY) {
					activeSprites.insertElementAt(holder, i);
					inserted = 1;
					break;
				}
			}

			if (inserted == 0) {
				activeSprites.addElement(holder);
				return;
			}

			return;
		}

		int size = entities.size();

		for (int i = 0; i < size; i++) {
			MapEntity mapEntity = (MapEntity) entities.elementAt(i);
			inserted = 0;

			int count = activeSprites.size();

			// Projectiles with a nonzero anchor are never used as insertion points. Each entity
			// goes before the first other element at or below its y, or at the end.
			for (int j = 0; j < count; j++) {
				MapEntity other;
				if ((!((other = (MapEntity) activeSprites.elementAt(j)) instanceof Projectile) || ((Projectile) other).anchor == 0)
						&& other.mapY >= mapEntity.mapY) {
					activeSprites.insertElementAt(mapEntity, j);
					inserted = 1;
					break;
				}
			}

			if (inserted == 0) {
				activeSprites.addElement(mapEntity);
			}
		}
	}

	public final void refreshSprites() {
		if (spritesDirty) {
			// The rebuild runs under the activeSprites lock. The buffer is copied unsorted, then
			// each group is inserted by position, with hero last. hero must be set.
			synchronized (activeSprites) {
				activeSprites.removeAllElements();

				int size = spriteBuffer.size();

				for (int i = 0; i < size; i++) {
					activeSprites.addElement(spriteBuffer.elementAt(i));
				}

				if (npcs.size() > 0) {
					addSorted(npcs, null);
				}
				if (monsters.size() > 0) {
					addSorted(monsters, null);
				}
				if (lootPickups.size() > 0) {
					addSorted(lootPickups, null);
				}
				if (projectiles.size() > 0) {
					addSorted(projectiles, null);
				}

				addSorted(null, hero);
			}

			// The flag is cleared outside the lock, after the rebuild has finished.
			spritesDirty = false;
		}
	}

	public final void loadTextResource(String name, int kind, int width) {
		String path;
		// Kind 1 reads from the /bin/ folder and other kinds from the root. Each resource holds a
		// single UTF string read with readUTF.
		if (kind == 1) {
			path = new StringBuffer("/bin/").append(name).toString();
		} else {
			path = new StringBuffer("/").append(name).toString();
		}

		System.out.println(new StringBuffer("name===").append(name).toString());
		DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

		try {
			switch (kind) {
			case 0:
				loadedLines = null;
				loadedLines = new String[0];
				String content = stream.readUTF();
				loadedLines = unnamed.GameUtil.wrapText(unnamed.Screen.font, content, width);
				// The text block is centered vertically. Five lines of 16 px on a 320 px screen
				// start at (320 - 80) / 2 = 120.
				loadedLinesY = (unnamed.Screen.height - loadedLines.length * unnamed.Screen.lineHeight) / 2;
				break;
			case 1:
				GameLoop.save.descriptions = new String[0];
				String raw = stream.readUTF();
				String parsed = GameLoop.save.formatText(raw);
				GameLoop.save.title = parsed;
				GameLoop.save.descriptions = unnamed.GameUtil.wrapText(unnamed.Screen.font, parsed, width);
				// The page count is lines divided by linesPerPage, rounded up, with a minimum of
				// 1. Twenty-three lines at 10 per page give 3. ShopItem.paid becomes true only for
				// a single page.
				int remainder = GameLoop.save.descriptions.length % unnamed.Screen.linesPerPage;
				int pages;
				if ((pages = GameLoop.save.descriptions.length / unnamed.Screen.linesPerPage) > 0) {
					if (remainder > 0) {
						pages++;
					}
				} else {
					pages = 1;
				}

				if (pages > 1) {
					ShopItem.paid = false;
				} else {
					ShopItem.paid = true;
				}

				GameLoop.save.price = 0;
				GameLoop.save.level = pages;
				break;
			}

			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void moveCursor(int key, int count) {
		// A count of 0 or less ignores the key. Keys 2 and 3 step the cursor of the current page
		// and wrap, so with count 9 a step back from 0 lands on 8.
		if (count > 0) {
			boolean changed = false;
			switch (key) {
			case 2:
				if (menuCursor[menuPage] > 0) {
					menuCursor[menuPage]--;
				} else {
					menuCursor[menuPage] = count - 1;
				}

				changed = true;
				break;
			case 3:
				if (menuCursor[menuPage] < count - 1) {
					menuCursor[menuPage]++;
				} else {
					menuCursor[menuPage] = 0;
				}

				changed = true;
				break;
			}

			if (changed) {
				// Changing the section on page 0 resets the deeper cursors, the scroll and the
				// selection, so the new section starts on its first entry.
				switch (menuPage) {
				case 0:
					menuPage = 0;
					scrollTop = 0;
					menuCursor[1] = 0;
					menuCursor[2] = 0;
					selectedEntry = null;
					this.dialogSprite = null;
					break;
				}
			}
		}
	}

	private static void navigateMenu(int key, int count) {
		// Sections 5 and 8 treat page 1 as a vertical list using menuCursor[1]. Every other
		// section uses keys 0 and 1 to step menuPage, and key 1 on the last page returns to page
		// 0.
		switch (menuCursor[0]) {
		case 5:
			switch (key) {
			case 0:
				if (menuCursor[1] == 0) {
					menuPage = 0;
					scrollTop = 0;
				} else if (menuCursor[1] > 0) {
					menuCursor[1]--;
					// Section 5 keeps a four-row window: going up past scrollTop scrolls by one,
					// and going down to scrollTop + 4 scrolls by one, so cursor 4 with top 0 moves
					// top to 1.
					if (menuCursor[menuPage] < scrollTop && menuCursor[menuPage] >= 0) {
						scrollTop--;
					}
				}

				priceTotal = 0;
				return;
			case 1:
				// On the last entry, key 1 returns to page 0 and resets the list. On page 0, any
				// entry before the last moves into the list without moving the cursor.
				if (menuCursor[1] == count - 1) {
					if (menuPage > 0) {
						menuPage = 0;
						menuCursor[1] = 0;
						scrollTop = 0;
					} else {
						menuPage = 1;
					}
				} else if (menuCursor[1] < count - 1) {
					if (menuPage == 0) {
						menuPage = 1;
					} else {
						menuCursor[1]++;
						if (menuCursor[menuPage] >= scrollTop + 4) {
							scrollTop++;
						}
					}
				}

				priceTotal = 0;
				return;
			}

			return;
		case 8:
			switch (key) {
			case 0:
				if (menuCursor[1] != 0) {
					if (menuCursor[1] > 0) {
						menuCursor[1]--;
					}
					return;
				}
				menuPage = 0;
				return;
			case 1:
				// Section 8 also leaves its list from the last entry on key 1, but it does not
				// scroll.
				if (menuCursor[1] == count - 1) {
					menuPage = 0;
					menuCursor[1] = 0;
					return;
				}
				if (menuCursor[1] < count - 1) {
					if (menuPage == 0) {
						menuPage = 1;
						return;
					}
					menuCursor[1]++;
				}
				return;
			}

			return;
		default:
			switch (key) {
			case 0:
				if (menuPage > 0) {
					menuPage--;
				}
				return;
			case 1:
				if (menuPage < count - 1) {
					menuPage++;
					return;
				}
				menuPage = 0;
				return;
			default:
				return;
			}
		}
	}

	private void handleBack(int key) {
		switch (key) {
		case 31:
			// The tooltip is cleared so updateMenu rebuilds it the next time the menu opens.
			tooltipSprite = null;
			GameLoop.setScene(20);
			return;
		default:
			return;
		}
	}

	private void handleRoleSwitch(int key) {
		switch (key) {
		case 99:
			hero.switchRole(false);
			if (hero.roles[hero.roleIndex].units[0] != null) {
				// After a role switch, the tooltip shows the new role's first unit equipment, or
				// the role effects when there is none.
				updateTooltip(hero.roles[hero.roleIndex].units[0].equipment);
				return;
			}
			updateTooltip(null);
			return;
		default:
			return;
		}
	}

	private static void updateTooltip(unnamed.Equipment equipment) {
		// The equipment's own slots are tried first. When they give no layout, or no equipment is
		// passed, the role's effects are used.
		tooltipSprite = null;
		if (equipment != null) {
			equipment.load();
			tooltipSprite = unnamed.GameResources.applyAction(equipment.slots, tooltipSprite, -1, true, 0, 1);
		}

		if (tooltipSprite == null) {
			tooltipSprite = unnamed.GameResources.applyAction(hero.roles[hero.roleIndex].effects, null, -1, true, 0, 1);
		}
	}

	private void handlePopupKey(int key) {
		// The branch depends on the popup's uiId. A break to the popup label keeps the popup open,
		// while a plain break runs its closing steps. Both end with clearKeys, but the early
		// returns skip it.
		popup: switch (this.dialogSprite.uiId) {
		case 29: {
			int unitPrice = 0;
			int limit = 0;
			// Popup 29 picks a quantity: it buys while a shop is open and sells otherwise. When
			// selling, limit is the count owned: the entry count for equipment, or the sum of
			// every stack of the goods, so stacks of 5 and 3 give 8.
			if (this.shopSprite != null) {
				unitPrice = ((unnamed.Goods) selectedObject).price;
			} else {
				if (selectedEntry == null) {
					return;
				}
				switch (selectedEntry[0]) {
				case 1: {
					Equip equip;
					unitPrice = (equip = unnamed.GameResources.findEquip(selectedEntry[1])).equipment.unitValue;
					limit = selectedEntry[2];
					break;
				}
				case 2: {
					for (int i = 0; i < hero.inventory.size(); i++) {
						short[] entry;
						if ((entry = (short[]) hero.inventory.elementAt(i))[1] == selectedEntry[1]) {
							limit += entry[2];
						}
					}
					unnamed.Goods goods;
					unitPrice = (goods = unnamed.GameResources.getGoods(selectedEntry[1])).value;
					break;
				}
				}
			}

			switch (key) {
			case 2:
				if (purchaseCount > 1) {
					purchaseCount--;
				}
				priceTotal = purchaseCount * unitPrice;
				break popup;
			case 3:
				// Selling is capped at the owned limit. Buying adds a unit only while the new
				// total stays within gold: at price 50 with 120 gold, a count of 2 stays at 2
				// because 150 is more than 120.
				if (limit > 0) {
					if (purchaseCount < limit) {
						purchaseCount++;
					}
				} else if ((purchaseCount + 1) * unitPrice <= hero.gold) {
					purchaseCount++;
				}
				priceTotal = purchaseCount * unitPrice;
				break popup;
			case 30:
				if (this.shopSprite != null) {
					// Buying deducts priceTotal and adds the goods as category 2, then shows a
					// type 2 message.
					hero.gold -= priceTotal;
					hero.tryAddItem(2, ((unnamed.Goods) selectedObject).id, purchaseCount);
					showDialog("购买成功，请及时保存", 2, 2, null);
					break;
				}
				// Selling adds the total to gold. Sold equipment also drops its equip record,
				// and the lists are reloaded.
				hero.gold += priceTotal;
				hero.removeItem(selectedEntry[0], selectedEntry[1], purchaseCount);
				if (selectedEntry[0] == 1) {
					unnamed.GameResources.removeEquip(selectedEntry[1]);
					hero.rebuildEquipmentList();
				}
				break;
			case 31:
				break;
			default:
				break popup;
			}

			this.dialogSprite = null;
			selectedEntry = null;
			if (this.shopSprite != null) {
				selectedObject = null;
			}
			break;
		}
		case 30:
			if (selectedEntry == null) {
				return;
			}

			switch (key) {
			case 4:
			case 30: {
				// Confirm in popup 30 equips the selected entry. A result of -1 shows a message, 0
				// keeps the cursor inside the list, and any other value is an equip id whose slots
				// are released before it is returned to the equipment list.
				short result = hero.equipItem(selectedEntry[1]);
				this.dialogSprite = null;
				selectedEntry = null;
				listCursor = 0;
				switch (result) {
				case -1:
					showDialog("由于等级不够或不属于该角色，不能装备", 2, 2, null);
					break;
				case 0: {
					int count = 0;
					switch (menuCursor[0]) {
					case 1:
						count = hero.equipment.size();
						break;
					case 2:
						count = hero.inventory.size();
						break;
					}

					// The cursor is clamped to the last entry of the list it was in: with 5
					// entries, a cursor of 5 becomes 4.
					if (menuCursor[menuPage] >= count) {
						menuCursor[menuPage] = count - 1;
					}

					hero.setState(-1, true, 0, hero.facing);
					break;
				}
				default: {
					hero.setState(-1, true, 0, hero.facing);
					Equip equip;
					(equip = unnamed.GameResources.findEquip((short) result)).equipment.releaseSlots();
					hero.tryAddEquipment(1, result, 1);
					break;
				}
				}
				break;
			}
			case 31: {
				Equip equip;
				(equip = unnamed.GameResources.findEquip(selectedEntry[1])).equipment.releaseSlots();
				this.dialogSprite = null;
				selectedEntry = null;
				listCursor = 0;
				break;
			}
			}
			break;
		case 31:
			if (selectedEntry == null) {
				return;
			}

			// Popup 31 has four options, cycled by keys 0 and 1 with wrap: use, quick slot, hotkey
			// and sell.
			switch (key) {
			case 0:
				if (listCursor > 0) {
					listCursor--;
					break;
				}
				listCursor = 3;
				break;
			case 1:
				if (listCursor < 3) {
					listCursor++;
					break;
				}
				listCursor = 0;
				break;
			case 4:
			case 30:
				switch (listCursor) {
				case 0:
					if (!hero.useItem(selectedEntry[1])) {
						showDialog("冷却时间没有到", 2, 2, null);
					}

					this.dialogSprite = null;
					selectedEntry = null;
					break;
				case 1: {
					unnamed.Goods goods;
					// A quick slot is set only for goods held in a positive count with exactly one
					// slot type. Type 4 fills quickSlots[0], type 6 fills quickSlots[1], and other
					// types change nothing.
					if (selectedEntry[2] > 0 && (goods = unnamed.GameResources.getGoods(selectedEntry[1])).slotTypes != null && goods.slotTypes.length == 1) {
						switch (goods.slotTypes[0]) {
						case 4:
							hero.quickSlots[0] = selectedEntry[1];
							break;
						case 6:
							hero.quickSlots[1] = selectedEntry[1];
							break;
						}
					}

					this.dialogSprite = null;
					selectedEntry = null;
					break;
				}
				case 2:
					this.dialogSprite = unnamed.GameResources.getUiLayout(33);
					break;
				case 3:
					if (selectedEntry[2] > 0) {
						unnamed.Goods goods;
						// Goods of type 4 cannot be sold, and a message closes the popup.
						// Otherwise popup 29 opens at one unit for goods.value.
						if ((goods = unnamed.GameResources.getGoods(selectedEntry[1])).type == 4) {
							showDialog("不能变卖任务物品", 2, 2, null);
							this.dialogSprite = null;
							selectedEntry = null;
							break;
						}

						this.dialogSprite = unnamed.GameResources.getUiLayout(29);
						purchaseCount = 1;
						priceTotal = goods.value;
					}
					break;
				}

				// Each option resets the cursor, so a popup opened by an option starts on its
				// first entry.
				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			case 31:
				this.dialogSprite = null;
				selectedEntry = null;
				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			}
			break;
		case 32:
			if (selectedEntry == null) {
				return;
			}

			// Popup 32 has two options for equipment: 0 opens the equip confirmation (popup 30),
			// and 1 sells one unit at unitValue through popup 29.
			switch (key) {
			case 0:
				if (listCursor > 0) {
					listCursor--;
					break;
				}
				listCursor = 1;
				break;
			case 1:
				if (listCursor < 1) {
					listCursor++;
					break;
				}
				listCursor = 0;
				break;
			case 4:
			case 30:
				switch (listCursor) {
				case 0:
					this.dialogSprite = unnamed.GameResources.getUiLayout(30);
					break;
				case 1:
					if (selectedEntry[2] > 0) {
						Equip equip = unnamed.GameResources.findEquip(selectedEntry[1]);
						this.dialogSprite = unnamed.GameResources.getUiLayout(29);
						purchaseCount = 1;
						priceTotal = equip.equipment.unitValue;
					}
					break;
				}

				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			case 31:
				this.dialogSprite = null;
				selectedEntry = null;
				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			}
			break;
		case 33:
			if (selectedEntry == null) {
				return;
			}

			// Popup 33 chooses one of four hotkey slots with keys 2 and 3. Confirming first clears
			// any slot that already holds the same {kind, id}, so an entry sits in at most one
			// slot. The popup stays open.
			switch (key) {
			case 2:
				if (listCursor > 0) {
					listCursor--;
					break;
				}
				listCursor = 3;
				break;
			case 3:
				if (listCursor < 3) {
					listCursor++;
					break;
				}
				listCursor = 0;
				break;
			case 4:
			case 30:
				for (int i = 0; i < 4; i++) {
					if (hero.roles[hero.roleIndex].hotkeys[i][0] == selectedEntry[0] && hero.roles[hero.roleIndex].hotkeys[i][1] == selectedEntry[1]) {
						hero.roles[hero.roleIndex].hotkeys[i][0] = 0;
						hero.roles[hero.roleIndex].hotkeys[i][1] = 0;
						break;
					}
				}
				hero.roles[hero.roleIndex].hotkeys[listCursor][0] = selectedEntry[0];
				hero.roles[hero.roleIndex].hotkeys[listCursor][1] = selectedEntry[1];
				break;
			case 31:
				this.dialogSprite = null;
				selectedEntry = null;
				listCursor = 0;
				break;
			}
			break;
		case 35: {
			int unitPrice = 0;
			short itemId = 0;
			// Popup 35 takes the unit price and id from the shop list entry under listCursor.
			// Categories 0 and 1 read Equipment and category 2 reads Goods.
			switch (shopCategory) {
			case 0:
			case 1: {
				unnamed.Equipment equipment;
				unitPrice = (equipment = (unnamed.Equipment) shopList.elementAt(listCursor)).unitValue;
				itemId = equipment.id;
				break;
			}
			case 2: {
				unnamed.Goods goods;
				unitPrice = (goods = (unnamed.Goods) shopList.elementAt(listCursor)).value;
				itemId = goods.id;
				break;
			}
			}

			switch (key) {
			case 2:
				if (purchaseCount > 1) {
					purchaseCount--;
				}
				priceTotal = purchaseCount * unitPrice;
				break popup;
			case 3:
				// This popup uses a strict bound: the next unit is added only while the total
				// stays below gold.
				if (priceTotal + unitPrice < hero.gold) {
					purchaseCount++;
				}
				priceTotal = purchaseCount * unitPrice;
				break popup;
			case 30:
				// Confirming deducts the total and adds the items to the inventory category that
				// matches shopCategory.
				hero.gold -= priceTotal;
				hero.tryAddItem(shopCategory, itemId, purchaseCount);
				break;
			case 31:
				break;
			default:
				break popup;
			}

			this.dialogSprite = null;
			break;
		}
		case 39:
			if (selectedEntry == null) {
				return;
			}

			// Popup 39 has two skill options: 0 spends a free point on the slot, and 1 opens
			// hotkey assignment when the skill is learned.
			switch (key) {
			case 0:
				if (listCursor > 0) {
					listCursor--;
					break;
				}
				listCursor = 1;
				break;
			case 1:
				if (listCursor < 1) {
					listCursor++;
					break;
				}
				listCursor = 0;
				break;
			case 4:
			case 30:
				switch (listCursor) {
				case 0: {
					String message = "";
					if (hero.roles[hero.roleIndex].streak > 0) {
						// If the hero's current skill is the one being upgraded, hero.skill and
						// altHitShape are cleared before the slot changes.
						if (hero.skill != null && hero.roles[hero.roleIndex].skills[menuCursor[menuPage]] != null && hero.skill.id == hero.roles[hero.roleIndex].skills[menuCursor[menuPage]].id) {
							hero.skill = null;
							hero.altHitShape = null;
						}

						Role role = hero.roles[hero.roleIndex];
						int slot = menuCursor[menuPage];
						unnamed.Group group = unnamed.GameResources.findEffectEntry(role.classId);
						int allowed;
						// The role's class group lists skill ids by slot and level. A slot at its
						// last level blocks the upgrade. So does any prerequisite id found at
						// table[j][k] whose slot j is not learned or is below level k + 1: a
						// prerequisite at table[2][1] needs skills[2].level of at least 2.
						check: {
							if (slot >= 0 && slot < role.skills.length) {
								SkillData skill;
								if (role.skills[slot] != null) {
									if (role.skills[slot].level >= group.table[slot].length) {
										GameLoop.scene.showDialog("技能级别已经最高，不能添加技能点", 2, 2, null);
										allowed = 0;
										break check;
									}
									skill = unnamed.GameResources.getSkillData(group.table[slot][role.skills[slot].level]);
								} else {
									skill = unnamed.GameResources.getSkillData(group.table[slot][0]);
								}

								int length;
								if ((length = skill.effectIds.length) > 0) {
									for (int i = 0; i < length; i++) {
										for (int j = 0; j < 8; j++) {
											for (int k = 0; k < group.table[j].length; k++) {
												if (skill.effectIds[i] == group.table[j][k]) {
													if (role.skills[j] == null) {
														GameLoop.scene.showDialog(new StringBuffer("升级需要技能：").append(unnamed.GameResources.findSkillName(skill.effectIds[i])).toString(), 2, 2, null);
														allowed = 0;
														break check;
													}
													if (role.skills[j].level - 1 < k) {
														GameLoop.scene.showDialog(new StringBuffer("升级需要技能：").append(unnamed.GameResources.findSkillName(skill.effectIds[i])).toString(), 2, 2, null);
														allowed = 0;
														break check;
													}
												}
											}
										}
									}
								}
							}
							allowed = 1;
						}

						if (allowed != 0) {
							hero.roles[hero.roleIndex].upgradeSlot(menuCursor[menuPage]);
						}
					} else {
						message = "没有空闲的技能点";
					}

					// The message is set only when streak is not positive. That shows a dialog and
					// keeps the popup open, while both an upgrade and a blocked check close it.
					if (message.length() > 0) {
						showDialog(message, 2, 2, null);
						break;
					}
					this.dialogSprite = null;
					selectedEntry = null;
					selectedX = 0;
					selectedY = 0;
					listCursor = 0;
					break;
				}
				case 1: {
					int learned = 0;
					for (int i = 0; i < 8; i++) {
						// Only the eight slots are checked for an id equal to the selected entry.
						// An unlearned skill shows a message instead of hotkey assignment.
						if (hero.roles[hero.roleIndex].skills[i] != null && hero.roles[hero.roleIndex].skills[i].id == selectedEntry[1]) {
							learned = 1;
							break;
						}
					}

					if (learned != 0) {
						this.dialogSprite = unnamed.GameResources.getUiLayout(33);
						break;
					}
					this.dialogSprite = null;
					selectedEntry = null;
					showDialog("尚未学会技能", 2, 2, null);
					break;
				}
				}

				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			case 31:
				this.dialogSprite = null;
				selectedEntry = null;
				selectedX = 0;
				selectedY = 0;
				listCursor = 0;
				break;
			}
			break;
		default:
			break;
		}

		GameCanvas.clearKeys();
	}

	public final void setEquipConfirmed(boolean confirm) {
		if (!confirm) {
			this.equipSlots = null;
			this.equipSprite = null;
			listCursor = 0;
			this.equipConfirmed = false;
			return;
		}
		// A candidate is added to the equipment list and to equipList, hero.points goes up by one,
		// and a type 4 question with confirmType 1 asks whether to equip it now.
		if (this.equipCandidate != null) {
			hero.tryAddEquipment(1, this.equipCandidate.id, 1);
			unnamed.GameResources.equipList.addElement(this.equipCandidate);
			this.confirmType = 1;
			this.dialogMode = 4;
			this.showDialog("购买成功，请及时保存，是否装备", 4, 2, null);
			hero.points++;
			listCursor = 0;
			this.equipConfirmed = true;
		}
	}

	protected static void openMenu(int menu, int page, int cursor) {
		// The cursor array is created lazily with three entries. The section index goes in slot 0
		// and the cursor in the slot of the requested page.
		if (menuCursor == null) {
			menuCursor = new int[3];
		}

		menuPage = page;
		menuCursor[0] = menu;
		menuCursor[menuPage] = cursor;

		GameLoop.setScene(23);
	}

	protected final void loadIcons() {
		if (this.headerSprite == null) {
			this.headerSprite = unnamed.GameResources.getUiLayout(4);
		}

		if (this.iconSprites == null) {
			this.iconSprites = new unnamed.UiLayout[9];

			for (int i = 0; i < 9; i++) {
				this.iconSprites[i] = unnamed.GameResources.getUiLayout(i + 20);
			}
		}
	}

	private void updateMenu() {
		// Scene 20 sets menuCursor to null when it opens the menu, so a fresh cursor is made here
		// on each opening.
		if (menuCursor == null) {
			(menuCursor = new int[3])[0] = 0;
			menuCursor[1] = 0;
			menuCursor[2] = 0;
		}

		if (hero.equipment == null) {
			hero.rebuildEquipmentList();
		}

		if (tooltipSprite == null) {
			if (hero.roles[hero.roleIndex].units[0] != null) {
				updateTooltip(hero.roles[hero.roleIndex].units[0].equipment);
			} else {
				updateTooltip(null);
			}
		}

		// The key is polled once and given to the first active layer: open dialog, popup, slot
		// picker, help panel, sound panel, then the section logic. Key 20 returns to page 0.
		int key = GameCanvas.pollKey(true);

		if (this.dialogType > 0) {
			updateDialog();
			return;
		}

		if (this.dialogSprite != null) {
			handlePopupKey(key);
			return;
		}

		if (GameLoop.pendingEffect != null) {
			if (GameLoop.handleKey(key)) {
				this.confirmType = 3;
				this.showDialog("是否覆盖当前进度", 4, 2, null);
			}
			return;
		}

		if (GameLoop.panelEffect != null) {
			GameLoop.scrollHelp(key);
			return;
		}

		if (GameLoop.mapEffect != null) {
			GameLoop.handleSoundLevelKey(key);
			return;
		}

		switch (key) {
		case 20:
			menuPage = 0;
			return;
		}

		switch (menuCursor[0]) {
		case 0:
			moveCursor(key, 9);
			navigateMenu(key, 1);
			handleRoleSwitch(key);
			handleBack(key);
			return;
		case 1:
			switch (menuPage) {
			case 0:
				moveCursor(key, 9);
				break;
			case 1:
				// On page 1 the cursor ranges over the active task ids, and key 1 clears the
				// tooltip so it is rebuilt on the next update.
				moveCursor(key, unnamed.GameResources.activeTaskIds.length);

				if (key == 1) {
					tooltipSprite = null;
				}
				break;
			case 2: {
				int size = hero.equipment.size();
				moveCursor(key, size);

				if (menuCursor[menuPage] < scrollTop && menuCursor[menuPage] >= 0) {
					scrollTop--;
				}

				// The equipment list shows eight rows, and scrollTop moves by one as the cursor
				// leaves either edge of the window.
				if (menuCursor[menuPage] >= scrollTop + 8) {
					scrollTop++;
				}

				switch (key) {
				case 2:
				case 3:
					if (menuCursor[menuPage] >= 0 && menuCursor[menuPage] < size) {
						Equip equip;
						// Equipment of kind 0 shows its own tooltip. Other kinds show the role's
						// first unit equipment, or the role effects.
						if ((equip = unnamed.GameResources.findEquip(((short[]) hero.equipment.elementAt(menuCursor[menuPage]))[1])).equipment.kind == 0) {
							updateTooltip(equip.equipment);
						} else if (hero.roles[hero.roleIndex].units[0] != null) {
							updateTooltip(hero.roles[hero.roleIndex].units[0].equipment);
						} else {
							updateTooltip(null);
						}
					}
					navigateMenu(key, 3);
					handleRoleSwitch(key);
					handleBack(key);
					return;
				case 4:
					if (menuCursor[menuPage] >= 0 && menuCursor[menuPage] < size) {
						selectedEntry = (short[]) hero.equipment.elementAt(menuCursor[menuPage]);
						this.dialogSprite = unnamed.GameResources.getUiLayout(30);
					}
					navigateMenu(key, 3);
					handleRoleSwitch(key);
					handleBack(key);
					return;
				default:
					navigateMenu(key, 3);
					handleRoleSwitch(key);
					handleBack(key);
					return;
				}
			}
			}
			navigateMenu(key, 3);
			handleRoleSwitch(key);
			handleBack(key);
			return;
		case 2:
			switch (menuPage) {
			case 0:
				moveCursor(key, 9);
				navigateMenu(key, 2);
				break;
			case 1:
				// The inventory is a grid of 8 columns with 3 visible rows (24 cells). Keys 0 and
				// 1 move a row and keys 2 and 3 move a cell, and scrollTop always moves by 8.
				switch (key) {
				case 0:
					if (menuCursor[menuPage] >= 8) {
						menuCursor[menuPage] -= 8;
						if (menuCursor[menuPage] < scrollTop) {
							scrollTop -= 8;
						}
						break;
					}
					menuPage = 0;
					scrollTop = 0;
					break;
				case 1: {
					int size;
					if ((size = hero.inventory.size()) % 8 > 0) {
						// With a partial last row, moving down from it returns to page 0. A move
						// that passes the end lands on the last item: with 19 items, cursor 12
						// becomes 20 and is clamped to 18.
						int lastRow = size / 8 << 3;
						if (menuCursor[menuPage] >= lastRow) {
							menuCursor[menuPage] = 0;
							menuPage = 0;
							scrollTop = 0;
							break;
						}
						menuCursor[menuPage] += 8;
						if (menuCursor[menuPage] >= size) {
							menuCursor[menuPage] = size - 1;
							scrollTop += 8;
							break;
						}
						if (menuCursor[menuPage] >= scrollTop + 24) {
							scrollTop += 8;
						}
						break;
					}
					// With full rows, the last row starts at size - 8, and moving down from it
					// returns to page 0.
					if (menuCursor[menuPage] >= size - 8) {
						menuCursor[menuPage] = 0;
						menuPage = 0;
						scrollTop = 0;
						break;
					}
					menuCursor[menuPage] += 8;
					if (menuCursor[menuPage] >= scrollTop + 24) {
						scrollTop += 8;
					}
					break;
				}
				case 2:
					if (menuCursor[menuPage] > 0) {
						menuCursor[menuPage]--;
						if (menuCursor[menuPage] < scrollTop) {
							scrollTop -= 8;
						}
					}
					break;
				case 3: {
					int size = hero.inventory.size();
					if (menuCursor[menuPage] < size - 1) {
						menuCursor[menuPage]++;
						if (menuCursor[menuPage] >= scrollTop + 24) {
							scrollTop += 8;
						}
					}
					break;
				}
				case 4:
				case 30: {
					int size = hero.inventory.size();
					if (menuCursor[menuPage] >= 0 && menuCursor[menuPage] < size) {
						// Confirm opens popup 32 for equipment and popup 31 for goods of type 1.
						// Goods of type 3 held in a positive count open the quantity popup 29
						// priced at goods.value. Other types open nothing.
						switch ((selectedEntry = (short[]) hero.inventory.elementAt(menuCursor[menuPage]))[0]) {
						case 1:
							this.iconSprites[menuCursor[0]].updateCursor(25);
							this.dialogSprite = unnamed.GameResources.getUiLayout(32);
							break;
						case 2: {
							unnamed.Goods goods;
							switch ((goods = unnamed.GameResources.getGoods(selectedEntry[1])).type) {
							case 1:
								this.iconSprites[menuCursor[0]].updateCursor(25);
								this.dialogSprite = unnamed.GameResources.getUiLayout(31);
								break;
							case 3:
								if (selectedEntry[2] > 0) {
									this.dialogSprite = unnamed.GameResources.getUiLayout(29);
									purchaseCount = 1;
									priceTotal = goods.value;
								}
								break;
							}
							break;
						}
						}
					}
					break;
				}
				}
				break;
			}
			handleBack(key);
			return;
		case 3:
			switch (menuPage) {
			case 0:
				moveCursor(key, 9);
				navigateMenu(key, 2);
				break;
			case 1:
				switch (key) {
				case 0:
					// The skill page is two rows of four slots. Keys 0 and 1 jump by 4, or return
					// to page 0 when the move would leave the grid, and keys 2 and 3 step within 0
					// to 7.
					if (menuCursor[menuPage] < 4) {
						menuPage = 0;
						break;
					}
					menuCursor[menuPage] -= 4;
					subMenuIndex = 0;
					break;
				case 1:
					if (menuCursor[menuPage] >= 4) {
						menuPage = 0;
						break;
					}
					menuCursor[menuPage] += 4;
					subMenuIndex = 0;
					break;
				case 2:
					if (menuCursor[menuPage] > 0) {
						menuCursor[menuPage]--;
						subMenuIndex = 0;
					}
					break;
				case 3:
					if (menuCursor[menuPage] < 7) {
						menuCursor[menuPage]++;
						subMenuIndex = 0;
					}
					break;
				case 4:
				case 30:
					selectedEntry = null;
					(selectedEntry = new short[3])[0] = 3;
					selectedEntry[2] = 1;

					if (hero.roles[hero.roleIndex].skills[menuCursor[menuPage]] != null) {
						selectedEntry[1] = hero.roles[hero.roleIndex].skills[menuCursor[menuPage]].id;
					} else {
						unnamed.Group group = unnamed.GameResources.findEffectEntry(hero.roles[hero.roleIndex].classId);
						selectedEntry[1] = group.table[menuCursor[menuPage]][0];
					}

					this.iconSprites[menuCursor[0]].updateCursor(32);
					this.dialogSprite = unnamed.GameResources.getUiLayout(39);
					break;
				}
				break;
			}
			handleRoleSwitch(key);
			handleBack(key);
			return;
		case 4:
			refine: {
				// Section 4 refines equipment. Page 2 lists all equipment, and page 1 refines the
				// chosen entry. Page 1 with no selection returns to page 2, and keys not handled
				// on page 2 fall through to navigateMenu.
				pageKeys: switch (menuPage) {
				case 0:
					moveCursor(key, 9);
					break;
				case 1:
					if (selectedEntry != null) {
						switch (key) {
						case 4: {
							Equip equip;
							if ((equip = unnamed.GameResources.findEquip(selectedEntry[1])).level >= 9) {
								showDialog("9星装备不能升级", 2, 2, null);
								break;
							}

							if (equip.equipment.itemIds != null) {
								int tier = equip.level > 0 ? equip.level - 1 : 0;
								// The refine cost is the base material count plus a per-star
								// surcharge. At star 3 with itemCounts[0] of 2 and
								// baseValues[2] of 5, the cost is 7 of itemIds[0].
								int cost = equip.equipment.itemCounts[0] + unnamed.GameResources.baseValues[tier];
								// The material count is checked before anything changes. A
								// shortfall shows the material name and returns to the list with
								// the selection cleared.
								if (cost > hero.countItem(2, equip.equipment.itemIds[0])) {
									unnamed.Goods material = unnamed.GameResources.getGoods(equip.equipment.itemIds[0]);
									showDialog(new StringBuffer(String.valueOf(material.name))
											.append("数量不足").toString(), 2, 2, null);
									menuPage = 2;
									selectedEntry = null;
									break;
								}

								// The equipment is refined before its materials are removed.
								// Reaching level 9 returns to the list, and the role's stats are
								// recomputed so the new level takes effect.
								equip.refine();
								hero.removeItem(2, equip.equipment.itemIds[0], cost);
								if (equip.level == 9) {
									menuPage = 2;
									selectedEntry = null;
								}

								hero.roles[hero.roleIndex].computeStats(false);
								showDialog(new StringBuffer(String.valueOf(equip.equipment.name)).append("精炼到").append(equip.level).append("星")
										.toString(), 2, 2, null);
							}
							break;
						}
						}
						navigateMenu(key, 3);
						break refine;
					}
					menuPage = 2;
					break refine;
				case 2: {
					int size = hero.allEquipment.size();
					moveCursor(key, size);
					if (menuCursor[menuPage] < scrollTop && menuCursor[menuPage] >= 0) {
						scrollTop--;
					}
					if (menuCursor[menuPage] >= scrollTop + 8) {
						scrollTop++;
					}
					switch (key) {
					case 0:
						if (selectedEntry == null) {
							menuPage = 0;
							break;
						}
						navigateMenu(key, 3);
						break;
					case 4:
						if (menuCursor[menuPage] >= 0 && menuCursor[menuPage] < size) {
							short[] entry;
							Equip equip;
							// Only equipment below level 9 can be chosen for refining.
							if ((equip = unnamed.GameResources.findEquip((entry = (short[]) hero.allEquipment.elementAt(menuCursor[menuPage]))[1])).level < 9) {
								menuPage = 1;
								selectedEntry = entry;
							} else {
								showDialog("9星装备不能升级", 2, 2, null);
							}
						}
						navigateMenu(key, 3);
						break;
					default:
						break pageKeys;
					}
					break refine;
				}
				default:
					break refine;
				}
				navigateMenu(key, 3);
			}
			handleBack(key);
			return;
		case 5: {
			int taskCount = unnamed.GameResources.tasks.length;
			switch (menuPage) {
			case 0: {
				// On page 0 the task cursor jumps to the first task with state 1, and the four-row
				// window keeps it visible. With 10 tasks and the active one at 8, scrollTop is 6.
				int i = 0;
				while (i < taskCount) {
					if (unnamed.GameResources.tasks[i].state != 1) {
						i++;
						continue;
					}
					if (i < taskCount - 3) {
						scrollTop = i;
					} else {
						scrollTop = taskCount - 4;
					}
					menuCursor[1] = i;
					break;
				}
				moveCursor(key, 9);
				break;
			}
			}
			handleBack(key);
			navigateMenu(key, taskCount);
			return;
		}
		case 6:
			moveCursor(key, 9);
			navigateMenu(key, 1);
			handleBack(key);
			return;
		case 7:
			switch (menuPage) {
			case 0:
				moveCursor(key, 9);
				navigateMenu(key, 2);
				// Finds the current map in Screen.mapGrid. The break leaves only the column loop,
				// so a later row that also holds the id wins.
				for (int row = 0; row < unnamed.Screen.mapGrid.length; row++) {
					for (int col = 0; col < unnamed.Screen.mapGrid[row].length; col++) {
						if (unnamed.Screen.mapGrid[row][col] == gameMap.mapId) {
							selectedX = col;
							selectedY = row;
							break;
						}
					}
				}
				break;
			case 1:
				switch (key) {
				case 0: {
					if (selectedY <= 0) {
						menuPage = 0;
						selectedX = 0;
						selectedY = 0;
						break;
					}
					int found = 0;
					// Moving up, down, left or right jumps to the next cell with a positive id in
					// that direction and skips zeros. Moving up with no such cell returns to page
					// 0.
					for (int row = selectedY - 1; row >= 0; row--) {
						if (unnamed.Screen.mapGrid[row][selectedX] > 0) {
							selectedY = row;
							found = 1;
							break;
						}
					}
					if (found == 0) {
						menuPage = 0;
						selectedX = 0;
						selectedY = 0;
					}
					break;
				}
				case 1:
					if (selectedY < unnamed.Screen.mapGrid.length - 1) {
						for (int row = selectedY + 1; row < unnamed.Screen.mapGrid.length; row++) {
							if (unnamed.Screen.mapGrid[row][selectedX] > 0) {
								selectedY = row;
								break;
							}
						}
					}
					break;
				case 2:
					if (selectedX > 0) {
						for (int col = selectedX - 1; col >= 0; col--) {
							if (unnamed.Screen.mapGrid[selectedY][col] > 0) {
								selectedX = col;
								break;
							}
						}
					}
					break;
				case 3:
					if (selectedX < unnamed.Screen.mapGrid[selectedY].length - 1) {
						for (int col = selectedX + 1; col < unnamed.Screen.mapGrid[selectedY].length; col++) {
							if (unnamed.Screen.mapGrid[selectedY][col] > 0) {
								selectedX = col;
								break;
							}
						}
					}
					break;
				}
				break;
			}
			handleBack(key);
			return;
		case 8:
			switch (menuPage) {
			case 0:
				moveCursor(key, 9);
				break;
			case 1:
				switch (key) {
				case 4:
					// Settings entries on page 1: 0 resumes scene 20, 1 and 2 open the slot layout
					// 40 for saving or loading, 3 the sound panel, 4 the help panel and 5 the quit
					// prompt.
					switch (menuCursor[menuPage]) {
					case 0:
						GameLoop.setScene(20);
						break;
					case 1:
						GameLoop.slotSaveMode = true;
						GameLoop.slot = 1;
						unnamed.GameResources.loadSlots();
						GameLoop.pendingEffect = unnamed.GameResources.getUiLayout(40);
						break;
					case 2:
						GameLoop.slotSaveMode = false;
						GameLoop.slot = 1;
						unnamed.GameResources.loadSlots();
						GameLoop.pendingEffect = unnamed.GameResources.getUiLayout(40);
						break;
					case 3:
						GameLoop.level = GameCanvas.soundLevel;
						GameLoop.mapEffect = unnamed.GameResources.getUiLayout(41);
						break;
					case 4:
						GameLoop.panelEffect = unnamed.GameResources.getUiLayout(42);
						unnamed.GameResources.loadHelp();
						break;
					case 5:
						GameLoop.quitPromptShown = true;
						break;
					}
					break;
				}
				break;
			}
			navigateMenu(key, 6);
			handleBack(key);
			break;
		}
	}

	private void updateScripts() {
		if (this.menuState != null) {
			if (this.menuState.ended) {
				// An ended runner with scriptMapChange set is released only when the map has a
				// trigger, which is stepped first. The flag is cleared either way. Without the
				// flag, the runner reference is dropped.
				if (this.scriptMapChange) {
					if (gameMap.trigger != null) {
						gameMap.trigger.step();
						this.menuState.release();
						this.menuState = null;
					}
					this.scriptMapChange = false;
				} else {
					this.menuState = null;
				}
			}

			if (this.menuState != null && this.menuState.active) {
				this.menuState.step();
			}
		}

		// The map trigger runs only after transitionDone. Once it has ended, it is released and
		// removed.
		if (this.transitionDone && gameMap != null && gameMap.trigger != null) {
			if (gameMap.trigger.ended) {
				gameMap.trigger.release();
				gameMap.trigger = null;
				return;
			}
			if (gameMap.trigger.active) {
				gameMap.trigger.step();
			}
		}
	}

	/**
	 * Only the first projectile whose runner has this script id is removed.
	 */
	protected static void removeProjectile(int id) {
		int size = projectiles.size();
		for (int i = 0; i < size; i++) {
			Projectile projectile;
			if ((projectile = (Projectile) projectiles.elementAt(i)).runner.scriptId == id) {
				projectile.removeFromScene();
				return;
			}
		}
	}

	public final void updateScene() {
		switch (this.dialogType) {
		case 0:
			// With no dialog, a setTimer wait is checked in whole seconds. Dialog types 1 to 4
			// take the whole tick, so nothing else updates while one is showing.
			if (this.menuState != null && this.timerDuration > 0 && this.timerStart > 0L && (System.currentTimeMillis() - this.timerStart) / 1000L >= this.timerDuration) {
				this.menuState.waiting = false;
				this.timerStart = 0L;
				this.timerDuration = 0;
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			updateDialog();
			return;
		}

		switch (GameLoop.sceneId) {
		case 15:
		case 31:
			// On the text screens, skipTimer grows by 2 per tick until it reaches 250, then the
			// prompt appears. In scene 15, 100 more ticks arm the skip. A held key arms it with
			// skipTimer at 0, so the scene changes at once.
			if (this.skipPrompt) {
				switch (GameLoop.sceneId) {
				case 15:
					++this.skipCount;
					if (this.skipCount >= 100) {
						this.skipReady = true;
					}
					break;
				}

				if (GameCanvas.isHeld()) {
					this.skipPrompt = false;
					this.skipReady = true;
					this.skipTimer = 0;
					this.skipCount = 0;
					GameCanvas.clearKeys();
				}
			} else {
				this.skipTimer += 2;
			}

			if (this.skipReady) {
				// Once armed, the text fades by 2 per tick to black. Scene 15 then loads with
				// loadMode 1 through scene 22, and scene 31 goes to scene 3.
				if (this.skipTimer > 0) {
					this.skipTimer -= 2;
				} else {
					if (GameLoop.sceneId == 15) {
						GameLoop.loadMode = 1;
						GameLoop.setScene(22);
					} else {
						GameLoop.setScene(3);
					}

					this.skipPrompt = false;
					this.skipReady = false;
					loadedLines = null;
					this.skipTimer = 0;
				}
			} else if (!this.skipPrompt && this.skipTimer >= 250) {
				this.skipPrompt = true;
			}
			return;
		case 20:
			if (this.popupSprite != null && (System.currentTimeMillis() - this.popupStartTime) / 1000L >= 5L) {
				this.popupStartTime = 0L;
				this.popupSprite = null;
			}

			if (this.shopSprite != null) {
				int key = GameCanvas.getKey();
				if (this.dialogType > 0) {
					updateDialog();
				} else if (this.dialogSprite != null) {
					handlePopupKey(key);
				} else {
					// The shop list is rebuilt every tick. Category 0 lists shop equipment of kind
					// 1 or 8, category 1 lists the other kinds, and category 2 lists goods of type
					// 1.
					shopList.removeAllElements();
					switch (shopCategory) {
					case 0: {
						int count = unnamed.GameResources.equipIds.length;
						for (int i = 0; i < count; i++) {
							unnamed.Equipment equipment;
							if ((equipment = unnamed.GameResources.getEquipment(unnamed.GameResources.equipIds[i], false)).notInShop == 0 && (equipment.kind == 1 || equipment.kind == 8)) {
								shopList.addElement(equipment);
							}
						}
						break;
					}
					case 1: {
						int count = unnamed.GameResources.equipIds.length;
						for (int i = 0; i < count; i++) {
							unnamed.Equipment equipment;
							if ((equipment = unnamed.GameResources.getEquipment(unnamed.GameResources.equipIds[i], false)).notInShop == 0 && equipment.kind != 1 && equipment.kind != 8) {
								shopList.addElement(equipment);
							}
						}
						break;
					}
					case 2: {
						int count = unnamed.GameResources.goodsIds.length;
						for (int i = 0; i < count; i++) {
							unnamed.Goods goods;
							if ((goods = unnamed.GameResources.getGoods(unnamed.GameResources.goodsIds[i])).type == 1) {
								shopList.addElement(goods);
							}
						}
						break;
					}
					}

					int size = shopList.size();
					switch (key) {
					case 0:
						// The shop grid uses the inventory layout: 8 columns and a 24-cell window.
						// Moving down past the last row, or past the end, wraps to the first cell.
						if (listCursor >= 8 && (listCursor -= 8) < scrollTop) {
							scrollTop -= 8;
						}
						break;
					case 1:
						if (size % 8 > 0) {
							int lastRow = size / 8 << 3;
							if (listCursor >= lastRow) {
								listCursor = 0;
								scrollTop = 0;
								break;
							}
							if ((listCursor += 8) >= size) {
								listCursor = 0;
								scrollTop = 0;
								break;
							}
							if (listCursor >= scrollTop + 24) {
								scrollTop += 8;
							}
							break;
						}
						if (listCursor >= size - 8) {
							listCursor = 0;
							scrollTop = 0;
							break;
						}
						if ((listCursor += 8) >= scrollTop + 24) {
							scrollTop += 8;
						}
						break;
					case 2:
						if (listCursor > 0 && --listCursor < scrollTop) {
							scrollTop -= 8;
						}
						break;
					case 3:
						if (listCursor < size - 1 && ++listCursor >= scrollTop + 24) {
							scrollTop += 8;
						}
						break;
					case 4:
					case 30:
						if (listCursor >= 0 && listCursor < size) {
							switch (shopCategory) {
							case 0:
							case 1: {
								unnamed.Equipment equipment = (unnamed.Equipment) shopList.elementAt(listCursor);
								// Gold is checked before anything opens. Equipment asks for
								// confirmation with confirmType 4, and goods open the quantity
								// popup 29 at goods.price.
								if (hero.gold >= equipment.price) {
									this.confirmType = 4;
									this.showDialog(new StringBuffer("是否购买").append(equipment.name).toString(), 4, 2, null);
									this.selectedObject = equipment;
									break;
								}
								this.showDialog("金钱不足", 2, 2, null);
								break;
							}
							case 2: {
								unnamed.Goods goods = (unnamed.Goods) shopList.elementAt(listCursor);
								if (hero.gold >= goods.price) {
									this.dialogSprite = unnamed.GameResources.getUiLayout(29);
									purchaseCount = 1;
									priceTotal = goods.price;
									this.selectedObject = goods;
									break;
								}
								this.showDialog("金钱不足", 2, 2, null);
								break;
							}
							}
						}
						break;
					case 31:
						this.shopSprite = null;
						listCursor = 0;
						scrollTop = 0;
						shopList.removeAllElements();
						break;
					}
				}
			} else if (this.teleportSprite != null) {
				int key = GameCanvas.getKey();

				if (this.dialogType > 0) {
					updateDialog();
				} else if (this.dialogSprite != null) {
					handlePopupKey(key);
				} else {
					int size = this.mapEntries.size();
					switch (key) {
					case 0:
						// The teleport list shows six rows. Moving up from the first entry wraps
						// to the last with the window at the bottom: with 10 entries, the cursor
						// goes to 9 and scrollTop to 4.
						if (listCursor > 0) {
							if (--listCursor < scrollTop) {
								scrollTop--;
							}
							break;
						}
						listCursor = size - 1;
						scrollTop = size > 6 ? size - 6 : 0;
						break;
					case 1:
						if (listCursor < size - 1) {
							if (++listCursor >= scrollTop + 6) {
								scrollTop++;
							}
							break;
						}
						if (listCursor == size - 1) {
							listCursor = 0;
							scrollTop = 0;
						}
						break;
					case 4:
					case 30:
						if (listCursor >= 0 && listCursor < size) {
							unnamed.ItemEntry entry;
							// Only an active entry for another map asks for confirmation. Choosing
							// the current map does nothing, and an inactive entry shows a message.
							if ((entry = (unnamed.ItemEntry) this.mapEntries.elementAt(listCursor)).state != 0) {
								if (entry.id != gameMap.mapId) {
									this.confirmType = 5;
									this.showDialog(new StringBuffer("是否传送到").append(entry.name).toString(), 4, 2, null);
								}
								break;
							}
							this.showDialog("地图尚未激活，不能传送", 2, 2, null);
						}
						break;
					case 31:
						this.teleportSprite = null;
						listCursor = 0;
						scrollTop = 0;
						break;
					}
				}
			} else if (this.equipSprite != null) {
				int key;
				switch (key = GameCanvas.getKey()) {
				case 4:
				case 30:
					if (this.equipCandidate != null) {
						System.out.println(new StringBuffer("equip.ID=").append(this.equipCandidate.equipment.id).toString());
						// Only these equipment ids call save.use when confirmed. Any other
						// candidate does nothing on this key.
						switch (this.equipCandidate.equipment.id) {
						case 440:
							GameLoop.save.use(6, 20);
							break;
						case 442:
							GameLoop.save.use(7, 20);
							break;
						case 443:
							GameLoop.save.use(8, 20);
							break;
						case 444:
							GameLoop.save.use(9, 20);
							break;
						case 445:
							GameLoop.save.use(10, 20);
							break;
						default:
							break;
						}
					}
					break;
				case 31:
					this.equipSlots = null;
					this.equipSprite = null;
					listCursor = 0;
					this.equipConfirmed = false;
					break;
				}
			} else if (this.dialogSprite == null) {
				int spriteCount = activeSprites.size();
				// Each active sprite is updated in list order, and the size is checked again on
				// every step. The loop stops if an update changes the scene, or stops for the rest
				// of this tick if an entity is removed.
				for (int i = 0; i < spriteCount && activeSprites.size() > i; i++) {
					MapEntity entity;
					(entity = (MapEntity) activeSprites.elementAt(i)).update();
					if (GameLoop.sceneId != 20) {
						return;
					}
					if (this.entityRemoved) {
						this.entityRemoved = false;
						break;
					}
				}

				int projectileCount = projectiles.size();
				for (int i = 0; i < projectileCount; i++) {
					Projectile projectile;
					// Anchored projectiles are updated here, apart from the sorted sprite list.
					if ((projectile = (Projectile) projectiles.elementAt(i)).anchor != 0) {
						projectile.update();
					}
				}

				if (this.shakeActive) {
					this.shakeIndex--;
					if (this.shakeIndex < 0) {
						this.shakeIndex = 0;
						this.shakeActive = false;
					}
				}

				if (this.flashing) {
					this.flashCount--;
					if (this.flashCount < 0) {
						this.flashCount = 0;
						this.flashing = false;
					}
				}

				if (this.moving) {
					int dx = this.destX - this.curX;
					int dy = this.destY - this.curY;
					// The camera moves 5 map units per tick along the straight line: dx 30 and dy
					// 40 give a distance of 50 and steps of 3 and 4. Within 5 units it snaps to
					// the target and releases the runner, and kinds 1 to 4 hand the camera to the
					// target.
					int distance = (int) unnamed.GameUtil.isqrt((long) (dx * dx + dy * dy));
					if (this.transitionDone) {
						distance = 0;
					}

					if (distance <= 5) {
						gameMap.centerCamera(this.destX, this.destY);
						if (this.menuState != null) {
							this.menuState.waiting = false;
						}

						this.moving = false;
						switch (this.moveKind) {
						case 1:
							hero.followedByCamera = true;
							break;
						case 2: {
							Unit unit;
							(unit = findEntity(npcs, this.moveTargetId, 1)).followedByCamera = true;
							break;
						}
						case 3:
						case 4: {
							Unit unit;
							(unit = findEntity(monsters, this.moveTargetId, 2)).followedByCamera = true;
							break;
						}
						}
					} else {
						int stepX = dx * 5 / distance;
						int stepY = dy * 5 / distance;
						this.curX += stepX;
						this.curY += stepY;
						gameMap.centerCamera(this.curX, this.curY);
					}
				}

				this.refreshSprites();

				if (dialogBox != null) {
					++this.messageTicks;
					int key = GameCanvas.pollKey(false);
					// A partly shown line is completed at once. Key 4 jumps to the second line of
					// the page, and once both lines of a page are shown, key 4 advances scrollTop
					// by 2.
					if (this.charIndex < this.messageLines[this.lineIndex].length()) {
						this.charIndex = this.messageLines[this.lineIndex].length();
						switch (key) {
						case 4:
							this.lineIndex = scrollTop + 2 - 1;
							if (this.lineIndex > this.messageLines.length - 1) {
								this.lineIndex = this.messageLines.length - 1;
							}

							this.charIndex = this.messageLines[this.lineIndex].length() - 1;
							break;
						}
					} else if (this.lineIndex < this.messageLines.length - 1) {
						if (this.lineIndex - scrollTop < 1) {
							this.lineIndex++;
							this.charIndex = 0;

							switch (key) {
							case 4:
								this.lineIndex = scrollTop + 2 - 1;
								if (this.lineIndex > this.messageLines.length - 1) {
									this.lineIndex = this.messageLines.length - 1;
								}

								this.charIndex = this.messageLines[this.lineIndex].length() - 1;
								break;
							}
						} else {
							this.textFinished = true;

							switch (key) {
							case 4:
								this.lineIndex++;
								this.charIndex = 0;
								scrollTop += 2;
								this.textFinished = false;
								break;
							}
						}
					} else {
						// On the last line, key 4 releases the runner and clears every message
						// field, which also returns input to the world.
						this.textFinished = true;

						switch (key) {
						case 4:
							this.menuState.waiting = false;
							dialogBox = null;
							this.speakerName = null;
							this.head = null;
							this.messageLines = null;
							this.lineIndex = 0;
							this.charIndex = 0;
							this.messageTicks = 0;
							scrollTop = 0;
							this.textFinished = false;
							break;
						}
					}
				} else {
					// Without a runner, a pending map change first fades out fully, and the end of
					// the fade applies it. With a runner, it is applied at once.
					if (this.pendingAction > 0 && GameCanvas.enabled) {
						if (this.menuState == null) {
							this.startScrollOut(0, null);
						} else {
							this.applyPendingAction(this.pendingAction);
							this.pendingAction = 0;
						}
					}

					if (GameCanvas.getKey() == 30) {
						if (unnamed.GameResources.reversed && !hero.flying) {
							hero.actionState = 0;
						}

						menuPage = 0;
						// Nulling the cursor makes updateMenu allocate a fresh one, so the menu
						// always opens on its first entry.
						menuCursor = null;
						GameLoop.setScene(23);
					}

					// Scene 33 opens only when cheatData[1] is 1, no letterbox is showing, input
					// is enabled and no full fade-out has finished.
					if (GameCanvas.wasKeyPressed(524288) && GameLoop.save.cheatData[1] == 1
							&& GameCanvas.gameState == 0 && GameCanvas.enabled
							&& !this.transitionDone) {
						GameLoop.setScene(33);
					}

					if (!GameCanvas.enabled) {
						// At the end of a fade-in, input returns, the HUD comes back unless a
						// letterbox remains, and the music is chosen by reversed mode.
						if (this.fadeIn) {
							if (this.fadeLevel > this.fadeTarget) {
								this.fadeLevel -= 5;
							} else {
								GameCanvas.enabled = true;
								GameCanvas.clearKeys();

								if (this.menuState != null) {
									this.menuState.waiting = false;
									if (GameCanvas.gameState > 0) {
										setSceneFade(true);
									} else {
										setSceneFade(false);
										GameCanvas.visible = true;
									}
								}

								if (unnamed.GameResources.reversed) {
									GameCanvas.playMusic("fight.mid");
								} else {
									GameCanvas.playMusic("city.mid");
								}

								if (GameCanvas.sound != null) {
									GameCanvas.sound.resume();
								}
							}
						} else {
							if (this.fadeLevel < this.fadeTarget) {
								this.fadeLevel += 5;
							} else {
								GameCanvas.enabled = true;
								GameCanvas.clearKeys();

								// At the end of a fade-out, a partial target becomes the
								// letterbox. A full close sets transitionDone and clears the
								// letterbox, then a pending map change is applied or the runner is
								// released.
								if (this.fadeTarget < unnamed.Screen.height >> 1) {
									GameCanvas.gameState = this.fadeTarget;
								} else {
									this.transitionDone = true;
									GameCanvas.gameState = 0;
								}

								if (this.pendingAction > 0) {
									this.applyPendingAction(this.pendingAction);
									this.pendingAction = 0;
								} else if (this.menuState != null) {
									this.menuState.waiting = false;
								}
							}
						}
					}
				}
			} else {
				handlePopupKey(GameCanvas.getKey());
			}

			// Scripts and cooldowns advance after the scene 20 logic. Scene 23 also advances them,
			// so cooldowns keep running while the menu is open.
			this.updateScripts();
			updateCooldowns();
			return;
		case 21:
			if (GameCanvas.wasKeyPressed(524288)) {
				GameLoop.setScene(20);
			}
			return;
		case 22:
			return;
		case 23:
			this.updateMenu();
			this.updateScripts();
			updateCooldowns();
			break;
		case 32:
			return;
		case 33:
			switch (GameCanvas.pollKey(true)) {
			case 0:
				// Scene 33 wraps a cursor over ShopItem.itemNames. Entries 0 to 2 call save.use
				// with the entry number plus one. Entry 3 requires cheatData[0] other than 1 and
				// skillLevels[4] above 171, and otherwise shows a message.
				if (ShopItem.pendingCount > 0) {
					ShopItem.pendingCount--;
				} else {
					ShopItem.pendingCount = ShopItem.itemNames.length - 1;
				}
				return;
			case 1:
				if (ShopItem.pendingCount < ShopItem.itemNames.length - 1) {
					ShopItem.pendingCount++;
				} else {
					ShopItem.pendingCount = 0;
				}
				return;
			case 30:
			case 4:
				switch (ShopItem.pendingCount) {
				case 0:
				case 1:
				case 2:
					GameLoop.save.use(ShopItem.pendingCount + 1, 33);
					break;
				case 3:
					if (GameLoop.save.cheatData[0] != 1 && skillLevels[4] > 171) {
						GameLoop.save.use(0, 33);
						break;
					}
					GameLoop.scene.showDialog("飞行器无损坏", 2, 2, null);
					break;
				}
				return;
			case 31:
				GameLoop.setScene(20);
				unnamed.UiLayout.optionImage = null;
				return;
			}

			return;
		default:
			break;
		}
	}

	static void updateCooldowns() {
		if (hero == null) {
			return;
		}

		// Update equipment skill cooldowns
		int roleCount = hero.roles.length;
		// Only the first eight skill slots of each role count down, and a cooldown stops at 0.
		for (int i = 0; i < roleCount; i++) {
			if (hero.roles[i].skills != null) {
				for (int j = 0; j < 8; j++) {
					if (hero.roles[i].skills[j] != null
							&& hero.roles[i].skills[j].cooldown > 0) {
						hero.roles[i].skills[j].cooldown--;
					}
				}
			}
		}

		// Update item cooldowns, once per goods: at the first stack that holds it
		int size = hero.inventory.size();
		// A goods count goes down once per tick for each goods id, at the first stack that holds
		// it. The search always stops at or before i because entry i itself matches, so stacks at
		// indices 2 and 5 count down only at 2.
		for (int i = 0; i < size; i++) {
			short[] entry;
			unnamed.Goods goods;
			if ((entry = (short[]) hero.inventory.elementAt(i))[0] == 2
					&& (goods = unnamed.GameResources.getGoods(entry[1])) != null && goods.count > 0) {
				int first = 0;
				short[] other;
				while ((other = (short[]) hero.inventory.elementAt(first))[0] != 2 || other[1] != entry[1]) {
					first++;
				}
				if (first == i) {
					goods.count--;
				}
			}
		}
	}

	public final void paint(Graphics s) {
		// After a full fade-out, only a black screen, any dialog and the loading bar are drawn.
		if (this.transitionDone) {
			s.setClip(0, 0, unnamed.Screen.width, unnamed.Screen.height);
			s.setColor(0);
			s.fillRect(0, 0, unnamed.Screen.width, unnamed.Screen.height);
			if (this.dialogType > 0) {
				this.drawDialog(s);
			}

			drawLoadingProgress(s);
			return;
		}

		switch (GameLoop.sceneId) {
		case 15:
		case 31:
			s.setColor(0);
			s.fillRect(0, 0, unnamed.Screen.width, unnamed.Screen.height);
			if (loadedLines != null) {
				// The text gray level is skipTimer, which stays between 0 and 250, so the text
				// fades in and out with the skip timer.
				s.setColor(this.skipTimer, this.skipTimer, this.skipTimer);
				for (int i = 0; i < loadedLines.length; i++) {
					s.drawString(loadedLines[i], 2 * unnamed.Screen.charWidth, loadedLinesY + i
							* unnamed.Screen.lineHeight, 0);
				}

				String hint = "";
				if (this.skipPrompt) {
					switch (GameLoop.sceneId) {
					case 15:
						hint = "按任意键跳过";
						break;
					case 31:
						unnamed.GameUtil.drawOutlinedString(s, "游戏通关", unnamed.Screen.width - 4
								* unnamed.Screen.charWidth >> 1, 0, 0, 0, 0xffff00);
						hint = "按任意键返回主界面";
						break;
					}

					unnamed.GameUtil.drawOutlinedString(s, hint, (unnamed.Screen.width - unnamed.Screen.font.stringWidth(hint)) / 2,
							unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 0xffffff);
				}
			}
			break;
		case 20:
			drawWorld(s);

			// The soft-key labels appear only without a letterbox, message, demo banner or list
			// overlay, and the second label also needs cheatData[1] set to 1.
			if (GameCanvas.gameState <= 0 && dialogBox == null && !autoDemoFlag
					&& this.equipSprite == null && this.shopSprite == null && this.teleportSprite == null) {
				unnamed.GameUtil.drawOutlinedString(s, "设置", 0, unnamed.Screen.height
						- unnamed.Screen.lineHeight, 0, 0xffffff, 0);
				if (GameLoop.save.cheatData[1] == 1) {
					unnamed.GameUtil.drawOutlinedString(s, "商城",
							unnamed.Screen.width - (unnamed.Screen.charWidth << 1), unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0xffffff, 0);
				}
			}

			if (!GameCanvas.enabled) {
				s.setGrayScale(0);
				s.setClip(0, 0, unnamed.Screen.width, unnamed.Screen.height);
				// While input is disabled, black bars of fadeLevel height cover the top and
				// bottom, and the speech box is not drawn.
				s.fillRect(0, 0, unnamed.Screen.width, this.fadeLevel);
				s.fillRect(0, unnamed.Screen.height
						- this.fadeLevel, unnamed.Screen.width, unnamed.Screen.height);
				break;
			}
			if (dialogBox != null) {
				dialogBox.paint(s);
			}
			break;
		case 21: {
			drawWorld(s);
			String pauseText = "游戏暂停";
			int length = pauseText.length();
			unnamed.GameUtil.drawOutlinedString(s, pauseText, unnamed.Screen.width - length
					* unnamed.Screen.charWidth >> 1, unnamed.Screen.height - unnamed.Screen.lineHeight >> 1, 0x14, 0, 0xffffff);

			unnamed.GameUtil.drawOutlinedString(s, "恢复游戏",
					unnamed.Screen.width - 4 * unnamed.Screen.charWidth, unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 0xffffff);
			break;
		}
		case 22:
			this.drawLoadingProgress(s);
			break;
		case 23:
			drawWorld(s);
			if (menuCursor != null) {
				if (this.headerSprite != null) {
					this.headerSprite.paint(s);
				}
				if (this.iconSprites != null) {
					this.iconSprites[menuCursor[0]].paint(s);
				}
			}

			if (GameLoop.pendingEffect != null) {
				GameLoop.pendingEffect.paint(s);
			}
			if (GameLoop.panelEffect != null) {
				GameLoop.panelEffect.paint(s);
			}
			if (GameLoop.mapEffect != null) {
				GameLoop.mapEffect.paint(s);
			}
			if (this.dialogSprite != null) {
				this.dialogSprite.paint(s);
			}
			break;
		case 32: {
			s.setClip(0, 0, unnamed.Screen.width, unnamed.Screen.height);
			s.setColor(0);
			s.fillRect(0, 0, unnamed.Screen.width, unnamed.Screen.height);
			String sendingText = "短信发送中";
			s.setColor(0xffffff);
			s.drawString(sendingText, unnamed.Screen.width - unnamed.Screen.font.stringWidth(sendingText) >> 1, unnamed.Screen.height >> 1, 0);
			break;
		}
		case 33: {
			drawWorld(s);

			unnamed.UiLayout layout;
			if ((layout = unnamed.GameResources.getUiLayout(66)) != null) {
				layout.paint(s);
			}
			break;
		}
		}

		// In every scene, the dialog and the debug text are drawn last, on top of everything else.
		if (this.dialogType > 0) {
			this.drawDialog(s);
		}
		if (debugText != null && debugText.length() > 0) {
			String[] lines = unnamed.GameUtil.wrapText(unnamed.Screen.font, debugText, unnamed.Screen.width);
			for (int i = 0; i < lines.length; i++) {
				unnamed.GameUtil.drawOutlinedString(s, lines[i], 0, i * unnamed.Screen.lineHeight, 0, 0xffffff, 0);
			}
		}
	}

	private void drawWorld(Graphics s) {
		if (this.shakeActive) {
			// The shake offset is undone by the matching translate near the end. shakeIndex does
			// not change in between, so both calls use the same offset.
			s.translate(0, unnamed.Screen.shakeOffsets[this.shakeIndex % unnamed.Screen.shakeOffsets.length]);
		}

		if (!this.flashing) {
			gameMap.render(s);

			int mapSpriteCount = GameMap.sprites.size();
			for (int i = 0; i < mapSpriteCount; i++) {
				MapEntity entity;
				(entity = (MapEntity) GameMap.sprites.elementAt(i)).paint(s);
			}
		} else {
			if (this.flashCount % 2 == 0) {
				s.setColor(0);
			} else {
				s.setColor(0xffffff);
			}

			s.fillRect(0, 0, unnamed.Screen.width, unnamed.Screen.height);
		}

		// Draw order: map, map sprites, projectile anchor 2, position-sorted sprites, anchors 3, 1
		// and 4, effects, HUD, then panels.
		paintSpritesByLayer(s, 2);

		int spriteCount = activeSprites.size();
		for (int i = 0; i < spriteCount; i++) {
			MapEntity entity;
			(entity = (MapEntity) activeSprites.elementAt(i)).paint(s);
		}

		paintSpritesByLayer(s, 3);
		paintSpritesByLayer(s, 1);
		paintSpritesByLayer(s, 4);

		gameMap.drawHalo(s);
		gameMap.drawFog(s);

		unnamed.UiLayout layout;
		if ((layout = unnamed.GameResources.getUiLayout(1)) != null) {
			layout.paint(s);
		}
		if ((layout = unnamed.GameResources.getUiLayout(5)) != null) {
			layout.paint(s);
		}

		if (unnamed.GameResources.reversed) {
			if ((layout = unnamed.GameResources.getUiLayout(2)) != null) {
				layout.paint(s);
			}

			if ((layout = unnamed.GameResources.getUiLayout(3)) != null) {
				layout.paint(s);
			}
		}

		gameMap.drawMinimap(s, 0, 40);

		int trackCount;
		// The tracker list appears only in reversed mode, one entry per line as
		// name(current/target). Goods use color 255 and enemies red.
		if (unnamed.GameResources.reversed && (trackCount = effectSprites.size()) > 0) {
			int color = 0;
			int top = 40;
			// The list moves down to 100, below the minimap, while the minimap is drawn.
			if (!gameMap.minimapHidden) {
				top = 100;
			}

			for (int i = 0; i < trackCount; i++) {
				String text = "";
				int[] entry;
				switch ((entry = (int[]) effectSprites.elementAt(i))[1]) {
				case 2: {
					int goodsCount = unnamed.GameResources.goodsIds.length;
					for (int j = 0; j < goodsCount; j++) {
						if (unnamed.GameResources.goodsIds[j] == entry[2]) {
							text = new StringBuffer(String.valueOf(unnamed.GameResources.goodsNames[j])).append("(").append(fieldLevels[entry[4]]).append("/").append(entry[3]).append(")").toString();
							break;
						}
					}
					color = 255;
					break;
				}
				case 3: {
					EnemyTemplate enemy = unnamed.GameResources.getEnemyTemplate((short) entry[2], false);
					text = new StringBuffer(String.valueOf(enemy.name)).append("(").append(fieldLevels[entry[4]]).append("/").append(entry[3]).append(")").toString();
					color = 0xff0000;
					break;
				}
				}

				if (text.length() > 0) {
					unnamed.GameUtil.drawOutlinedString(s, text,
							5, top + i * unnamed.Screen.lineHeight, 20, 0xffffff, color);
				}
			}
		}

		if (this.popupSprite != null) {
			// The popup's y follows the letterbox height, so it stays below the top bar.
			this.popupSprite.posY = GameCanvas.gameState;
			this.popupSprite.paint(s);
		}

		paintHitCounter(s);

		if (this.shopSprite != null) {
			this.shopSprite.paint(s);
		}
		if (this.teleportSprite != null) {
			this.teleportSprite.paint(s);
		}

		if (this.equipSprite != null && !this.equipConfirmed) {
			this.equipSprite.paint(s);
		}

		if (this.dialogSprite != null) {
			this.dialogSprite.paint(s);
		}

		if (this.shakeActive) {
			s.translate(0, -unnamed.Screen.shakeOffsets[this.shakeIndex % unnamed.Screen.shakeOffsets.length]);
		}

		s.setClip(0, 0, unnamed.Screen.width, unnamed.Screen.height);
		s.setColor(0);
		// The letterbox bars of gameState height are drawn over the world and panels. Only the
		// demo banner goes on top of them.
		s.fillRect(0, 0, unnamed.Screen.width, GameCanvas.gameState);
		s.fillRect(0, unnamed.Screen.height - GameCanvas.gameState, unnamed.Screen.width, GameCanvas.gameState);

		if (autoDemoFlag && GameCanvas.gameState > 0 && GameCanvas.enabled) {
			int color = 0;
			if (this.demoBlink % 2 == 0) {
				color = 0xff0000;
			}

			unnamed.GameUtil.drawOutlinedString(s, "系统在为你自动演示",
					unnamed.Screen.width - "系统在为你自动演示".length() * unnamed.Screen.charWidth >> 1, 5, 0x14, 0xffffff, color);

			this.demoBlink++;
		}
	}

	private void paintHitCounter(Graphics s) {
		if (unnamed.GameResources.reversed && hero.hitCount > 0) {
			StringBuffer digitsText;
			(digitsText = new StringBuffer()).append(hero.hitCount);
			int length = digitsText.length();

			Image digits;
			Image label;
			int y;
			// flashFlag selects the alternate images, 6 px higher, for a single frame and is then
			// cleared.
			if (this.flashFlag) {
				digits = unnamed.GameResources.n1bImage;
				label = unnamed.GameResources.batterbImage;
				this.flashFlag = false;
				y = 40;
			} else {
				digits = unnamed.GameResources.n1Image;
				label = unnamed.GameResources.batterImage;
				y = 46;
			}

			// The digit strip holds 11 equal cells, and digit d is cut from cell d, since charAt
			// minus 48 turns '0' to '9' into 0 to 9. For hitCount 27, two cells are drawn just
			// left of the label, which is right-aligned.
			int digitWidth = digits.getWidth() / 11;
			int height = digits.getHeight();
			int x = unnamed.Screen.width - label.getWidth() - length * digitWidth;

			for (int i = 0; i < length; i++) {
				unnamed.GameUtil.drawRegion(s, digits, x + digitWidth * i, y, digitWidth
						* (digitsText.charAt(i) - 48), 0, digitWidth, height, 0);
			}

			unnamed.GameUtil.drawRegion(s, label, unnamed.Screen.width - label.getWidth(), y, 0, 0, label.getWidth(), label
					.getHeight(), 0);
		}
	}

	/**
	 * Only projectiles whose anchor equals n are drawn, in list order.
	 */
	private static void paintSpritesByLayer(Graphics s, int n) {
		int count = projectiles.size();

		for (int i = 0; i < count; i++) {
			Projectile sprite;
			if ((sprite = (Projectile) projectiles.elementAt(i)).anchor == n) {
				sprite.paint(s);
			}
		}
	}
}
