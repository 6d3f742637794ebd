/*
 * Full-screen MIDP canvas that turns raw key events into key bit masks and then into small action
 * codes for the game. It also paints the quit prompt, the pause screen or the current scene, and
 * holds the shared background music player. Key events build up in static masks. endFrame copies
 * them into the prev fields and clears the per-frame masks. pollKey reads only those copies, so a
 * key press reaches pollKey only after the next endFrame.
 */
package base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{
	/**
	 * Bit set of keys that are down now: keyPressed sets a key's bit and keyReleased clears it.
	 */
	private static int keyHeld = 0;
	/**
	 * Bits of keys pressed since the last endFrame. A release never clears them, so a tap that
	 * starts and ends within one frame still counts.
	 */
	private static int keyPressedMask = 0;
	private static int keyReleasedMask = 0;
	/**
	 * endFrame takes these copies, and pollKey, wasKeyPressed and wasHeld read only these, never
	 * the live masks.
	 */
	private static int prevHeld = 0;
	private static int prevPressed = 0;

	public static boolean visible;
	public static boolean enabled = true;
	/**
	 * One queued action code. While the canvas is hidden, pollKey hands it out once and then
	 * resets it to -1.
	 */
	public static int pendingKey = -1;

	public static int stage;
	public static SoundPlayer sound;
	public static int soundLevel = 0;

	public static int gameState = 0;

	public GameCanvas()
	{
		setFullScreenMode(true);

		visible = true;
	}

	public static final boolean wasKeyPressed(int key) {
		if ((prevPressed & key) != 0) {
			return true;
		}
		return false;
	}

	private static boolean wasHeld(int key) {
		if ((prevHeld & key) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isHeld() {
		if (keyHeld != 0) {
			return true;
		}
		return false;
	}

	public static final int getKey() {
		return pollKey(true);
	}

	/**
	 * Checks run in priority order. A fresh press of the pairs 2048/8, 4096/512, 8192/32 and
	 * 16384/128 gives 0-3, and 64/32768 gives 4. The same pairs still held give 5-9. Other pressed
	 * keys give 10-13, 20, 21, 30, 31 or 99, and any other held key gives 999. Example: NUM2 maps
	 * to bit 8, so the frame it is pressed returns 0, and later frames while it stays held return
	 * 5.
	 */
	public static final int pollKey(boolean asPress)
	{
		if (!enabled) {
			return -1;
		}
		if ((asPress) && (!visible)) {
			if (pendingKey >= 0) {
				int k = pendingKey;
				pendingKey = -1;
				return k;
			}
			return -1;
		}

		int n = -1;
		if ((wasKeyPressed(2048)) || (wasKeyPressed(8)))
			n = 0;
		else if ((wasKeyPressed(4096)) || (wasKeyPressed(512)))
			n = 1;
		else if ((wasKeyPressed(8192)) || (wasKeyPressed(32)))
			n = 2;
		else if ((wasKeyPressed(16384)) || (wasKeyPressed(128)))
			n = 3;
		else if ((wasKeyPressed(64)) || (wasKeyPressed(32768)))
			n = 4;
		else if ((wasHeld(2048)) || (wasHeld(8)))
			n = 5;
		else if ((wasHeld(4096)) || (wasHeld(512)))
			n = 6;
		else if ((wasHeld(8192)) || (wasHeld(32)))
			n = 7;
		else if ((wasHeld(16384)) || (wasHeld(128)))
			n = 8;
		else if ((wasHeld(64)) || (wasHeld(32768)))
			n = 9;
		else if (wasKeyPressed(4))
			n = 10;
		else if (wasKeyPressed(16))
			n = 11;
		else if (wasKeyPressed(256))
			n = 12;
		else if (wasKeyPressed(1024))
			n = 13;
		else if (wasKeyPressed(65536))
			n = 20;
		else if (wasKeyPressed(131072))
			n = 21;
		else if ((wasKeyPressed(262144)) && (stage != 30))
			n = 30;
		else if (wasKeyPressed(524288))
			n = 31;
		else if (wasKeyPressed(2))
			n = 99;
		else if (isHeld())
			n = 999;
		return n;
	}

	public static final void clearKeys()
	{
		prevHeld = prevPressed = keyHeld = keyPressedMask = keyReleasedMask = 0;
	}

	public static final void endFrame() {
		// The copies must be taken before the per-frame masks are zeroed. keyHeld is left as it
		// is, so held keys carry into the next frame.
		prevPressed = keyPressedMask;
		prevHeld = keyHeld;
		keyPressedMask = 0;
		keyReleasedMask = 0;
	}

	// Maps a raw key code to its key bit, depending on the device key layout
	private static final int keyToMask(int code) {
		// Negative device codes are made positive first, so -1 is looked up as 1. Digits other
		// than 5 map to 1 << (code - 47): KEY_NUM0 (48) gives 2, KEY_NUM2 (50) gives 8 and
		// KEY_NUM9 (57) gives 1024. A code that matches nothing returns 0 and adds no bit.
		if (code < 0) {
			code = -code;
		}
		int n = 0;
		if (code == KEY_STAR)
			n = 65536;
		else if (code == KEY_POUND)
			n = 131072;
		else if (code == KEY_NUM5)
			n = 32768;
		else if ((code >= KEY_NUM0) && (code <= KEY_NUM9)) {
			n = 1 << code - 47;
		}
		else
			switch (unnamed.Screen.keyLayout)
		{
		case 0:
		case 2:
			if (code == 5) {
				n = 32768;
			}
			else if (code == 6) {
				n = 262144;
			}
			else if (code == 7) {
				n = 524288;
			}
			else if (code == 1) {
				n = 2048;
			}
			else if (code == 2) {
				n = 4096;
			}
			else if (code == 3) {
				n = 8192;
			}
			else if (code == 4)
				n = 16384;
			break;
		case 1:
			if (code == 20) {
				n = 32768;
			}
			else if (code == 22) {
				n = 262144;
			}
			else if (code == 21) {
				n = 524288;
			}
			else if (code == 1) {
				n = 2048;
			}
			else if (code == 6) {
				n = 4096;
			}
			else if (code == 2) {
				n = 8192;
			}
			else if (code == 5)
				n = 16384;
		}
		return n;
	}

	public static void playMusic(String file)
	{
		// stopMusic always leaves sound null, so each call creates a new player. play loads the
		// MIDI file but does not start it.
		stopMusic();
		if (sound == null) {
			sound = new SoundPlayer();
			sound.play(file, "audio/midi", -1);
		}
	}

	public static void stopMusic() {
		if (sound != null) {
			sound.stop();
			sound.close();
			sound = null;
		}
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		keyPressedMask |= mask;
		keyHeld |= mask;
	}

	protected final void keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		keyReleasedMask |= mask;
		// XOR with all ones is a bitwise NOT, so only the released key's bit is cleared.
		keyHeld &= (mask ^ 0xFFFFFFFF);
	}

	protected final void paint(Graphics graphics) {
		// paintDone is false only while painting; every return path sets it back, and scene
		// paint errors are caught so the reset still runs.
		GameLoop.paintDone = false;
		graphics.setFont(unnamed.Screen.font);
		graphics.setClip(0, 0, unnamed.Screen.width, unnamed.Screen.height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, unnamed.Screen.width, unnamed.Screen.height);
		if (GameLoop.quitPromptShown) {
			String text = "是否退出游戏";
			int width = unnamed.Screen.font.stringWidth(text);
			// The shift binds after the subtraction, so the text is centred. A 176-wide screen and
			// a 72-wide string give x = 52.
			int x = unnamed.Screen.width - width >> 1;
			int y = unnamed.Screen.height - unnamed.Screen.lineHeight >> 1;
			unnamed.GameUtil.drawFrame(graphics, 0, 0, unnamed.Screen.width, unnamed.Screen.height);
			unnamed.GameUtil.drawOutlinedString(graphics, text, x, y, 0, 0, 16777215);
			unnamed.GameUtil.drawOutlinedString(graphics, "确认", 0, unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 16777215);
			unnamed.GameUtil.drawOutlinedString(graphics, "取消", unnamed.Screen.width - unnamed.Screen.charWidth * 2, unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 16777215);
			GameLoop.paintDone = true;
			return;
		}
		if (GameLoop.paused) {
			GameLoop.paintDone = true;
			return;
		}
		if (GameLoop.awaitingResume) {
			String text = "游戏暂停";
			int width = "游戏暂停".length();
			// Here the width is the character count times charWidth, so the pause text is centred
			// as if the font had fixed width.
			int x = unnamed.Screen.width - width * unnamed.Screen.charWidth >> 1;
			int y = unnamed.Screen.height - unnamed.Screen.lineHeight >> 1;
			unnamed.GameUtil.drawOutlinedString(graphics, text, x, y, 20, 0, 16777215);
			unnamed.GameUtil.drawOutlinedString(graphics, "恢复游戏", unnamed.Screen.width - unnamed.Screen.charWidth * 4, unnamed.Screen.height - unnamed.Screen.lineHeight, 0, 0, 16777215);
			GameLoop.paintDone = true;
			return;
		}
		try
		{
			// Scene ids not listed leave only the black background.
			switch (GameLoop.sceneId) {
			case 15:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 27:
			case 31:
			case 32:
			case 33:
				if (GameLoop.scene != null)
					GameLoop.scene.paint(graphics);
				break;
			case 0:
			case 1:
			case 2:
			case 3:
				if (GameLoop.menu != null)
					GameLoop.menu.paint(graphics);
				break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		GameLoop.paintDone = true;
	}

	protected final void hideNotify()
	{
		// While a save is in progress the game is not paused. Keys are cleared either way, so no
		// key stays held after focus returns.
		if (!GameLoop.saving) {
			GameLoop.paused = true;

			GameLoop.awaitingResume = true;
			GameCanvas.stopMusic();
		}
		GameCanvas.clearKeys();
	}

	protected final void showNotify() {
		// awaitingResume stays set, so paint keeps drawing the pause screen until it is cleared.
		GameLoop.paused = false;
	}
}
