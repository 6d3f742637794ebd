/*
 * MIDlet lifecycle entry point: it starts the game loop once and shares the pause handling that
 * the canvas uses when hidden.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	static MainMidlet instance;
	private static GameLoop gameRunner;

	public MainMidlet() {
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameRunner = null;
	}

	protected void pauseApp() {
		if (!GameLoop.saving) {
			GameLoop.paused = true;

			GameLoop.awaitingResume = true;
			GameCanvas.stopMusic();
		}
		GameCanvas.clearKeys();
	}

	protected void startApp() {
		// This runs only on the first start. Later resumes just clear the paused flag.
		if (gameRunner == null) {
			gameRunner = new GameLoop(this);
			Display.getDisplay(this).setCurrent(GameLoop.canvas);
			new Thread(gameRunner).start();
		}
		GameLoop.paused = false;
	}
}
