/*
 * Runs the startup scenes chosen by GameLoop.sceneId: 0 shows two logos in turn, 1 asks whether to
 * enable sound, 2 shows the title with a blinking prompt, 3 runs the five-entry title menu. update
 * advances timing and handles keys for the current scene, and paint draws that same scene. The
 * logo images must be loaded by loadSplashImages before scene 0 is painted. The title images must
 * be loaded by loadGameImages or ensureImages before scenes 2 and 3, because paint dereferences
 * them without null checks. In scene 3, three GameLoop overlays take keys and are drawn over the
 * menu whenever they are open.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameResources;
import unnamed.GameUtil;
import unnamed.Screen;

public final class SplashScreen {

	private long startTime;
	/**
	 * Blink counter for the scene 2 prompt, cycling from 0 up to 20 and back.
	 */
	private int frame;

	private Image[] logoImages;
	private Image backgroundImage;
	private Image cornerImage;
	private Image menuImage;
	/**
	 * Index into logoImages: stage 0 draws "/other/240", stage 1 draws "/other/logo".
	 */
	private int stage;

	/**
	 * Unlike unloadImages, this also drops the logos and leaves music playing.
	 */
	public final void releaseImages() {
		logoImages = null;
		backgroundImage = null;
		cornerImage = null;
		menuImage = null;
		System.gc();
	}

	public final void loadSplashImages() {
		this.logoImages = new Image[2];
		this.logoImages[1] = GameUtil.loadImage("/other/logo");
		this.logoImages[0] = GameUtil.loadImage("/other/240");
		this.startTime = System.currentTimeMillis();
		this.stage = 0;
	}

	public final void loadGameImages() {
		this.backgroundImage = GameUtil.loadImage("/other/f1");
		this.cornerImage = GameUtil.loadImage("/other/f2");
		this.menuImage = GameUtil.loadImage("/other/fmenu");
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Loads only the images that are null, so repeated calls do not reload anything.
	 */
	public final void ensureImages() {
		if (backgroundImage == null) {
			backgroundImage = GameUtil.loadImage("/other/f1");
		}
		if (cornerImage == null) {
			cornerImage = GameUtil.loadImage("/other/f2");
		}
		if (menuImage == null) {
			menuImage = GameUtil.loadImage("/other/fmenu");
		}
	}

	public final void unloadImages() {
		backgroundImage = null;
		cornerImage = null;
		menuImage = null;
		GameCanvas.stopMusic();
		System.gc();
	}

	/**Update*/
	public final void update() {
		switch (GameLoop.sceneId) {
		case 0: {
			switch (this.stage) {
			case 0: {
				// After 1000 ms on the first logo, switches to the second, restarts the timer and
				// starts a PlayerTicker thread.
				if (System.currentTimeMillis() - this.startTime > 1000) {
					this.stage = 1;
					this.startTime = System.currentTimeMillis();
					GameLoop.loadMode = 10;
					new PlayerTicker().start();
				}
				break;
			}
			case 1: {
				if (System.currentTimeMillis() - this.startTime > 3000) {
					if (GameCanvas.isHeld()
							|| System.currentTimeMillis() - this.startTime > 2000) {
						this.logoImages = null;
						this.startTime = 0L;
					}
					GameLoop.setScene(1);
					GameCanvas.clearKeys();
					System.gc();
				}
				break;
			}
			}
			break;
		}
		case 1: {
			// The first key code sets soundLevel 0 and continues silently. Either of the other two
			// sets soundLevel 1, starts "bk.mid" and resumes sound. Keys are cleared both before
			// and after the scene change.
			if (GameCanvas.wasKeyPressed(524288)) {
				GameCanvas.clearKeys();
				GameCanvas.soundLevel = 0;
				GameLoop.setScene(2);
				GameCanvas.clearKeys();
			} else if (GameCanvas.wasKeyPressed(262144)
					|| GameCanvas.wasKeyPressed(32768)) {
				GameCanvas.clearKeys();
				GameCanvas.soundLevel = 1;
				GameCanvas.playMusic("bk.mid");
				GameCanvas.sound.resume();
				GameLoop.setScene(2);
				GameCanvas.clearKeys();
			}
			break;
		}
		case 2: {
			if (GameCanvas.isHeld()) {
				GameLoop.setScene(3);
				GameCanvas.clearKeys();
			}
			break;
		}
		case 3: {
			int k = GameCanvas.getKey();
			// Open overlays take input in priority order: slot layout, then help, then sound
			// level. Only when none is open does menu navigation run.
			if (GameLoop.pendingEffect != null) {
				GameLoop.handleKey(k);
			} else if (GameLoop.panelEffect != null) {
				GameLoop.scrollHelp(k);
			} else if (GameLoop.mapEffect != null) {
				GameLoop.handleSoundLevelKey(k);
			} else {
				switch (k) {
				case 0:
				case 2:
					// Keys 0 and 2 move up, 1 and 3 move down, and both wrap (0 up gives 4, 4 down
					// gives 0). Keys 4 and 30 fall through to activate the entry, and any other
					// key returns.
					if (--GameLoop.titleMenuIndex < 0) {
						GameLoop.titleMenuIndex = 4;
					}
					return;
				case 1:
				case 3:
					if (++GameLoop.titleMenuIndex == 5) {
						GameLoop.titleMenuIndex = 0;
					}
					return;
				case 4:
				case 30:
					break;
				default:
					return;
				}
				switch (GameLoop.titleMenuIndex) {
				case 0: {
					unloadImages();
					GameLoop.setScene(15);
					break;
				}
				case 1: {
					GameLoop.slotSaveMode = false;
					GameLoop.slot = 1;
					GameResources.loadSlots();
					GameLoop.pendingEffect = GameResources.getUiLayout(40);
					break;
				}
				case 2: {
					// Seeds GameLoop.level from the current soundLevel before opening the sound
					// layout.
					GameLoop.level = GameCanvas.soundLevel;
					GameLoop.mapEffect = GameResources.getUiLayout(41);
					break;
				}
				case 3: {
					GameLoop.panelEffect = GameResources.getUiLayout(42);
					GameResources.loadHelp();
					break;
				}
				case 4: {
					GameLoop.quitPromptShown = true;
					break;
				}
				}
			}
			break;
		}
		}
	}

	/**Draw*/
	public final void paint(Graphics g) {
		switch (GameLoop.sceneId) {
		case 0: {
			// 16777215 is 0xFFFFFF, a white fill. Anchor 3 is HCENTER|VCENTER, so the logo is
			// centred on the screen.
			g.setColor(16777215);
			g.fillRect(0, 0, Screen.width, Screen.height);
			g.drawImage(this.logoImages[this.stage], Screen.width >> 1,
					Screen.height >> 1, 3);
			break;
		}
		case 1: {
			GameUtil.drawFrame(g, 0, 0, Screen.width, Screen.height);
			GameUtil.drawOutlinedString(g, "开启游戏声音？", Screen.width >> 1,
					Screen.height >> 1, 65, 0, 16777215);
			GameUtil.drawOutlinedString(g, "是", 5,
					Screen.height - Screen.lineHeight - 5, 0, 0, 16777215);
			GameUtil.drawOutlinedString(g, "否", Screen.width - Screen.charWidth
					- 5, Screen.height - Screen.lineHeight - 5, 0, 0, 16777215);
			break;
		}
		case 2: {
			GameUtil.drawFrame(g, 0, 0, Screen.width, Screen.height);
			int width = this.backgroundImage.getWidth();
			int height = this.backgroundImage.getHeight();
			GameUtil.drawRegion(g, this.backgroundImage, 0, 0, 0, 0, width,
					height, 0);
			int x = Screen.width - this.cornerImage.getWidth();
			int y = Screen.height - this.cornerImage.getHeight();
			GameUtil.drawRegion(g, this.cornerImage, x, y, 0, 0,
					this.cornerImage.getWidth(), this.cornerImage.getHeight(),
					0);
			// Centres the six-character prompt: a width of 240 and a char width of 12 give (240 -
			// 72) / 2 = 84.
			int tx = (Screen.width - 6 * Screen.charWidth) >> 1;
			int ty = Screen.height - Screen.lineHeight;
			// Frames 0–9 draw nothing, 10–19 draw the prompt, and 20 resets to 0. The counter
			// advances in paint, so the blink rate follows the paint rate.
			if (this.frame < 10) {
				this.frame++;
				break;
			}
			if (this.frame < 20) {
				this.frame++;
				GameUtil.drawOutlinedString(g, "按任意键继续", tx, ty, 65, 16777215, 0);
				break;
			}
			this.frame = 0;
			break;
		}
		case 3: {
			GameUtil.drawFrame(g, 0, 0, Screen.width, Screen.height);
			int width = this.backgroundImage.getWidth();
			int height = this.backgroundImage.getHeight();
			GameUtil.drawRegion(g, this.backgroundImage, 0, 0, 0, 0, width,
					height, 0);
			// menuImage holds two columns of five equal rows. The left half is drawn in full at
			// the bottom right with a 10 px margin.
			int x = Screen.width - (menuImage.getWidth() >> 1) - 10;
			int y = Screen.height - menuImage.getHeight() - 10;
			GameUtil.drawRegion(g, this.menuImage, x, y, 0, 0, menuImage
					.getWidth() >> 1, menuImage.getHeight(), 0);
			for (int k = 0; k < 5; k++) {
				if (k == GameLoop.titleMenuIndex) {
					int sx = menuImage.getWidth() >> 1;
					// Overlays the selected row from the right half, e.g. a 150 high image and
					// index 2 give rows of 30 and sy 60.
					int sy = (menuImage.getHeight() / 5) * k;
					GameUtil.drawRegion(g, menuImage, x, y + sy, sx, sy,
							menuImage.getWidth() >> 1,
							menuImage.getHeight() / 5, 0);
					break;
				}
			}
			// Drawn in this order, so the sound layout ends up on top of the others.
			if (GameLoop.pendingEffect != null) {
				GameLoop.pendingEffect.paint(g);
			}
			if (GameLoop.panelEffect != null) {
				GameLoop.panelEffect.paint(g);
			}
			if (GameLoop.mapEffect != null) {
				GameLoop.mapEffect.paint(g);
			}
			break;
		}
		}
	}

}
