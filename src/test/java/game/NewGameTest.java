/*
 * Starts a new game from the main menu and checks the town it arrives in, then moves the hero with
 * single key presses and checks each result. Positions are in pixels: a cell is TILE px wide, and
 * n * TILE + 12 is the centre of cell n. The steps share one hero and run in order. The fountain
 * check leaves him one cell above the spawn point, and the walk left starts from there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the intro story, the loading screen, the town; walking, a blocked cell, the minimap, the party switch. */
public class NewGameTest {
    /**
     * The spawn point, cell (10, 12), is at x 10 * 24 + 12 = 252 and y 12 * 24 + 12 = 300.
     */
    private static final int TILE = 24;

    @Test
    public void newGameAndWalking() {
        Phone.toMainMenu();
        newGame();
        blockedCellStops();
        walkAndCamera();
        minimapAndSwitch();
    }

    private void newGame() {
        Phone.runMenuRow(0);
        assertTrue("the intro story", Phone.waitFor("base.GameLoop", "sceneId", 15, 3000));
        // Each Phone.press takes about 240 ms, so forty presses give the intro roughly 10 s to
        // show its skip prompt.
        for (int i = 0; i < 40 && Phone.getInt("base.GameLoop", "sceneId") == 15; i++) {
            Phone.press(Phone.FIRE); // any key, once the skip prompt shows
        }
        assertTrue("the loading screen leads to the map", Phone.waitFor("base.GameLoop", "sceneId", 20, 20000));
        assertTrue("the loading ends", Phone.waitFor("base.GameLoop", "loadingAnimation", null, 5000));
        // Right after loading the map is shown but not yet faded in; GameCanvas.enabled turning
        // true marks the end of the fade.
        assertFalse("the map shows", (Boolean) Phone.field(Phone.get("base.GameLoop", "scene"), "transitionDone"));
        assertTrue("once faded in", Phone.waitFor("base.GameCanvas", "enabled", Boolean.TRUE, 5000));
        assertEquals("the town", 1, Phone.field(Phone.map(), "mapId"));
        assertEquals("on the spawn point", 10 * TILE + 12, hero("mapX"));
        assertEquals(12 * TILE + 12, hero("mapY"));
        int x = hero("mapX") - (Integer) Phone.field(Phone.map(), "cameraX");
        int y = hero("mapY") - (Integer) Phone.field(Phone.map(), "cameraY");
        // The hero's screen position is his map position minus the camera's, and it must fall
        // inside 0..240 by 0..320.
        assertTrue("the camera on him", x > 0 && x < 240 && y > 0 && y < 320);
    }

    /** Up from the spawn point, the fountain (rows 9 and 10) stops him. */
    private void blockedCellStops() {
        Phone.press(Phone.UP);
        assertTrue("the first press turns him up", reaches(Phone.hero(null), "facing", 0));
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.UP);
        }
        // The hero should stop at row 11, y 276, one cell up from row 12, because the fountain
        // fills rows 9 and 10.
        assertTrue("he walks up and stops below the fountain", reaches(Phone.hero(null), "mapY", 11 * TILE + 12));
        Phone.press(Phone.UP);
        Phone.sleep(300);
        assertEquals("and stays there", 11 * TILE + 12, hero("mapY"));
    }

    private void walkAndCamera() {
        int x = hero("mapX");
        int cameraX = (Integer) Phone.field(Phone.map(), "cameraX");
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
        }
        assertTrue("facing left", reaches(Phone.hero(null), "facing", 2));
        Phone.sleep(300);
        assertTrue("he walks left", hero("mapX") < x);
        assertTrue("the camera follows", (Integer) Phone.field(Phone.map(), "cameraX") < cameraX);
    }

    private void minimapAndSwitch() {
        // The current state is read first, so the toggle check holds whichever way the minimap
        // starts.
        boolean hidden = (Boolean) Phone.field(Phone.map(), "minimapHidden");
        Phone.press('#');
        assertTrue("# toggles the minimap", reaches(Phone.map(), "minimapHidden", !hidden));
        Phone.press('0');
        assertTrue("0 switches to the second member", reaches(Phone.hero(null), "roleIndex", 1));
    }

    /** Waits at most 2 s (a frame may be slow) for the field to hold the value. */
    private static boolean reaches(Object obj, String field, Object value) {
        // Forty polls of 50 ms. equals compares boxed values, so the value's type must match the
        // field's: an Integer 0 never equals a Byte 0.
        for (int i = 0; i < 40 && !value.equals(Phone.field(obj, field)); i++) {
            Phone.sleep(50);
        }
        return value.equals(Phone.field(obj, field));
    }

    private static int hero(String field) {
        return (Integer) Phone.hero(field);
    }
}
