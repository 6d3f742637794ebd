/*
 * Plays the main menu's rows in one test, in a fixed order, against the single emulator that Phone
 * starts once per JVM, so every step inherits the game state the step before left behind. Each
 * step begins from the main menu, which Phone.runMenuRow needs because it only moves that menu's
 * cursor. The sound steps frame pause and resume: music must be playing to show that pausing stops
 * it, and quitting must come last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu: help pages, the sound level, pause and resume, quit. */
public class MenuTest {
    @Test
    public void mainMenu() {
        // Starts the emulator if needed and waits for scene 3, the main menu that each later step
        // returns to.
        Phone.toMainMenu();
        help();
        sound();
        pauseAndResume();
        soundOff();
        // After quitting, the current MIDlet is no longer base.MainMidlet, so no step can follow
        // this one.
        quit();
    }

    private void help() {
        Phone.runMenuRow(3);
        assertNotNull("the help panel opens", Phone.get("base.GameLoop", "panelEffect"));
        int last = Phone.getInt("unnamed.GameResources", "helpPageCount");
        // helpPageCount is taken as the last page's index, so a value of 1 or more means two pages
        // at least.
        assertTrue("the help text has two pages at least", last >= 1);
        Phone.press(Phone.UP);
        assertEquals("no page before the first", 0, Phone.getInt("unnamed.GameResources", "helpPageIndex"));
        // From page 0 this presses DOWN last + 1 times, one more than reaching the last page
        // needs, so the index staying at last shows it does not go past.
        for (int i = 0; i <= last; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("no page after the last", last, Phone.getInt("unnamed.GameResources", "helpPageIndex"));
        Phone.press(Phone.FIRE);
        assertNull("fire closes the help", Phone.get("base.GameLoop", "panelEffect"));
        assertEquals(3, Phone.getInt("base.GameLoop", "sceneId"));
    }

    private void sound() {
        Phone.runMenuRow(2);
        assertNotNull("the sound panel opens", Phone.get("base.GameLoop", "mapEffect"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The sound panel closes by clearing mapEffect, and the wait allows 20 s because the music
        // loads first.
        assertTrue("the music is loaded", Phone.waitFor("base.GameLoop", "mapEffect", null, 20000));
        assertEquals("中 is level 2", 2, Phone.getInt("base.GameCanvas", "soundLevel"));
        assertNotNull("the menu music plays", Phone.get("base.GameCanvas", "sound"));
    }

    private void pauseAndResume() {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull("the music stops", Phone.get("base.GameCanvas", "sound"));
        try {
            // startApp declares a checked exception, so any failure is rethrown as an
            // AssertionError to fail the test.
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Phone.sleep(200);
        assertTrue("游戏暂停 until the resume key", (Boolean) Phone.get("base.GameLoop", "awaitingResume"));
        Phone.press(Phone.FIRE);
        // FIRE leaves the pause in place; only RIGHT_SOFT, retried below, clears awaitingResume.
        assertTrue("only the resume key resumes", (Boolean) Phone.get("base.GameLoop", "awaitingResume"));
        // the paused loop spins without sleeping, so a press may fall between two frames: press again
        for (int i = 0; i < 5 && (Boolean) Phone.get("base.GameLoop", "awaitingResume"); i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
        assertTrue(Phone.waitFor("base.GameLoop", "awaitingResume", Boolean.FALSE, 5000));
        assertNotNull("the music starts again", Phone.get("base.GameCanvas", "sound"));
    }

    private void soundOff() {
        Phone.runMenuRow(2);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("base.GameLoop", "mapEffect", null, 5000));
        assertEquals("关 is level 0", 0, Phone.getInt("base.GameCanvas", "soundLevel"));
        assertNull("and stops the music", Phone.get("base.GameCanvas", "sound"));
    }

    private void quit() {
        Phone.runMenuRow(4);
        assertTrue("the quit prompt", (Boolean) Phone.get("base.GameLoop", "quitPromptShown"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("cancel returns", (Boolean) Phone.get("base.GameLoop", "quitPromptShown"));
        assertEquals(3, Phone.getInt("base.GameLoop", "sceneId"));
        Phone.runMenuRow(4);
        // Confirming quits the game, so the check below reads which MIDlet is current rather than
        // a field of the game.
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(500);
        assertFalse("the game is destroyed", MIDletBridge.getCurrentMIDlet().getClass().getName().equals("base.MainMidlet"));
    }
}
