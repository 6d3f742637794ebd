package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

/**
 * Save and load: the system menu saves to one of three slots (a used one asks first) and loads one;
 * the game is quit and started again, and the title menu loads the slot; an empty slot does not load.
 */
public class SaveLoadTest {
    @Test
    public void saveQuitAndLoad() {
        Phone.toMainMenu();
        // lets the emulator's launcher start the game again after Quit, as a phone's menu does
        Launcher.addMIDletEntry(new MIDletEntry("game", null));
        Phone.newGame();
        String saved = saveAndLoadInGame();
        String overwritten = overwriteAsksFirst(saved);
        quitAndStartAgain();
        emptySlotRefusesAndLoad(overwritten);
    }

    /**
     * Walks and (as if earned) changes gold, level, tasks, a collected chest and member 1's buff (60 s, begun 2 s
     * ago); saves; walks away; loads: the buff keeps what was left of it.
     */
    private String saveAndLoadInGame() {
        walk(Phone.LEFT, 4);
        Object hero = Phone.hero(null);
        Phone.setField(hero, "gold", 1234);
        Object role = Array.get(Phone.field(hero, "roles"), 1);
        try {
            role.getClass().getMethod("addExperience", int.class).invoke(role, 1400); // level 3
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Phone.setField(task(0), "state", (byte) 2);
        Phone.setField(task(1), "state", (byte) 1);
        ((Vector) Phone.get("unnamed.GameResources", "sessionExtras")).addElement("3,1");
        ((Object[]) Phone.field(role, "buffs"))[0] = Phone.call("unnamed.GameResources", "getStateData", (short) 4);
        ((int[]) Phone.field(role, "buffDurations"))[0] = 60;
        ((long[]) Phone.field(role, "buffStartTimes"))[0] = System.currentTimeMillis() - 2000;
        String saved = state();
        systemRow(1);
        pick(2);
        assertEquals("slot 2 holds the town", 1, ((int[]) Phone.get("unnamed.GameResources", "slotLevels"))[1]);
        assertEquals("青石镇", ((String[]) Phone.get("unnamed.GameResources", "slotTitles"))[1]);
        close();
        walk(Phone.RIGHT, 3);
        assertNotEquals(saved, state());
        systemRow(2);
        pick(2);
        loaded();
        assertEquals("the game stands where it was saved", saved, state());
        Object loaded = Array.get(Phone.hero("roles"), 1);
        assertNotNull("the buff", ((Object[]) Phone.field(loaded, "buffs"))[0]);
        int left = ((int[]) Phone.field(loaded, "buffDurations"))[0];
        assertTrue("with the seconds it had left: " + left, left > 40 && left < 59);
        return saved;
    }

    /** Saving on a used slot asks "是否覆盖当前进度": no keeps the old save, yes writes the new one. */
    private String overwriteAsksFirst(String saved) {
        walk(Phone.UP, 3);
        long time = ((long[]) Phone.get("unnamed.GameResources", "slotTimes"))[1];
        systemRow(1);
        pick(2);
        assertEquals("asks first", 4, Phone.scene("dialogType"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: nothing written", time, ((long[]) Phone.get("unnamed.GameResources", "slotTimes"))[1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertNotEquals("yes: written", time, ((long[]) Phone.get("unnamed.GameResources", "slotTimes"))[1]);
        close();
        assertNotEquals(saved, state());
        return state();
    }

    /** System menu, Quit, yes; the launcher starts the game again (a new class loader, the same record stores). */
    private void quitAndStartAgain() {
        systemRow(5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(500);
        assertTrue("the game is gone", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Phone.press(Phone.FIRE);
        Phone.toMainMenu();
    }

    private void emptySlotRefusesAndLoad(String saved) {
        Phone.runMenuRow(1);
        assertEquals("the slot summary survived", "青石镇", ((String[]) Phone.get("unnamed.GameResources", "slotTitles"))[1]);
        pick(3);
        Phone.sleep(300);
        assertEquals("an empty slot does not load", 3, Phone.getInt("base.GameLoop", "sceneId"));
        assertNotNull("and the picker stays", Phone.get("base.GameLoop", "pendingEffect"));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        loaded();
        assertEquals("the saved game after a restart", saved, state());
    }

    private static void loaded() {
        assertTrue("the loading screen leads to the map", Phone.waitFor("base.GameLoop", "sceneId", 20, 20000));
        assertTrue(Phone.waitFor("base.GameLoop", "loadingAnimation", null, 5000));
        assertTrue(Phone.waitFor("base.GameCanvas", "enabled", Boolean.TRUE, 5000));
    }

    private static void walk(int key, int steps) {
        for (int i = 0; i < steps; i++) {
            Phone.press(key);
        }
        Phone.sleep(300);
    }

    /** Game menu (left soft key), page 8 (system), row: 1 save, 2 load, 5 quit. */
    private static void systemRow(int row) {
        for (int i = 0; i < 3 && Phone.getInt("base.GameLoop", "sceneId") != 23; i++) {
            Phone.press(Phone.LEFT_SOFT); // again if the press fell between frames
            Phone.waitFor("base.GameLoop", "sceneId", 23, 500);
        }
        assertEquals("the game menu", 23, Phone.getInt("base.GameLoop", "sceneId"));
        Phone.press(Phone.LEFT);
        for (int i = 0; i <= row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** In the open slot picker, which starts on slot 1. */
    private static void pick(int slot) {
        assertNotNull("the slot picker", Phone.get("base.GameLoop", "pendingEffect"));
        for (int i = 1; i < slot; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** Closes the picker, then the menu. */
    private static void close() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor("base.GameLoop", "sceneId", 20, 2000));
    }

    /** Map, position, facing, member, gold, bag, levels, tasks and collected chests. */
    private static String state() {
        Object hero = Phone.hero(null);
        StringBuilder s = new StringBuilder("map " + Phone.field(Phone.get("base.GameCanvas2", "gameMap"), "mapId"));
        for (String f : new String[] {"mapX", "mapY", "facing", "roleIndex", "gold"}) {
            s.append(' ').append(f).append(' ').append(Phone.field(hero, f));
        }
        for (Object item : (Vector) Phone.field(hero, "inventory")) {
            s.append(" item ").append(Arrays.toString((short[]) item));
        }
        Object roles = Phone.field(hero, "roles");
        for (int i = 0; i < Array.getLength(roles); i++) {
            Object role = Array.get(roles, i);
            s.append(" level ").append(Phone.field(role, "currentTier")).append(" exp ").append(Phone.field(role, "tierProgress"));
            s.append(" stats ").append(Arrays.toString((int[]) Phone.field(role, "currentStats")));
            s.append(" of ").append(Arrays.toString((int[]) Phone.field(role, "maxStats")));
            for (Object equip : (Object[]) Phone.field(role, "units")) {
                s.append(" wears ").append(equip == null ? null : Phone.field(Phone.field(equip, "equipment"), "id"));
            }
        }
        for (int i = 0; i < 2; i++) {
            s.append(" task ").append(Phone.field(task(i), "state"));
        }
        return s.append(" chests ").append(Phone.get("unnamed.GameResources", "sessionExtras")).toString();
    }

    private static Object task(int i) {
        return Array.get(Phone.get("unnamed.GameResources", "tasks"), i);
    }

}
