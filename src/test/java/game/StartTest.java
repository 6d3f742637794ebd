package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: logo screens, the sound prompt, the title and the main menu, as a player meets them. */
public class StartTest {
    @Test
    public void reachesTheMainMenuAndMovesItsCursor() {
        Phone.start();
        assertTrue("the logo screens lead to the sound prompt", Phone.waitFor("base.GameLoop", "sceneId", 1, 10000));
        Phone.press(Phone.RIGHT_SOFT); // no sound
        assertTrue("the title", Phone.waitFor("base.GameLoop", "sceneId", 2, 3000));
        Phone.press(Phone.FIRE);
        assertTrue("the main menu", Phone.waitFor("base.GameLoop", "sceneId", 3, 3000));
        assertEquals(0, Phone.getInt("base.GameLoop", "titleMenuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.getInt("base.GameLoop", "titleMenuIndex"));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("the cursor wraps to the last row", 4, Phone.getInt("base.GameLoop", "titleMenuIndex"));
    }
}
