package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * NPCs and map scripts, as a player meets them in the town (map 1) and in 幽林 (map 3): the elder's talk, choice
 * and task (script 10), the chest, the way west and back, the teleporter, and the spirit's ending (script 12).
 */
public class ScriptsTest {
    private static final int TILE = 24;

    @Test
    public void npcsAndMapScripts() {
        Phone.toMainMenu();
        Phone.newGame();
        talkChooseAndStartTask();
        chestPaysOnce();
        finishTask();
        teleporterRefusesUnvisitedMap();
        exitWestToForest();
        spiritSendsBack();
        teleportToForest();
        endingReturnsToMainMenu();
    }

    /** The elder: a portrait message, then a yes/no choice; "no" branches off, "yes" starts task 2. */
    private void talkChooseAndStartTask() {
        assertTrue("the elder's prompt", Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(npc(1), "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertMessage("村长", "年轻人，你回来了。");
        Phone.press(Phone.FIRE);
        assertTrue("then the choice", dialog().contains("寻回三株"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no", 2, register(13));
        assertMessage("村长", "那好吧，改日再说。");
        Phone.press(Phone.FIRE);
        assertEquals("no task", 0, taskState());
        talk();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("yes", 1, register(13));
        assertTrue("the task's notice", dialog().contains("去见村长"));
        assertEquals("the task runs", 1, taskState());
        Vector trackers = (Vector) Phone.get("base.GameCanvas2", "effectSprites");
        assertEquals("one tracker", 1, trackers.size());
        assertEquals("task 2: 药草 (task goods 11) x 3", "[2, 2, 11, 3, 0]", java.util.Arrays.toString((int[]) trackers.get(0)));
        Phone.press(Phone.FIRE);
        assertTrue("R5 = 1", Phone.waitUntil(100, () -> register(5) == 1));
        talk(); // W11 = 0 < 3: the "not yet" branch
        assertMessage("村长", "药草还不够三株，镇外山道的山狼身上或许还有。");
        Phone.press(Phone.FIRE);
        assertEquals("still running", 1, taskState());
    }

    /**
     * The chest: with no room in the bag for its equipment it stays shut and gives nothing; with room, goods,
     * equipment and gold on approach, then it opens and is gone for good.
     */
    private void chestPaysOnce() {
        int gold = Phone.gold();
        Object chest = npc(2);
        Vector bag = (Vector) Phone.hero("inventory");
        int held = bag.size();
        while (bag.size() < 160) {
            bag.addElement(new short[] {2, 11, 99});
        }
        Phone.walk(Phone.RIGHT, () -> x() >= 10 * TILE + 8);
        Phone.walk(Phone.DOWN, () -> y() >= 13 * TILE + 8);
        Vector messages = (Vector) Phone.get("base.GameCanvas2", "inventoryList");
        assertTrue("a full bag", Phone.walk(Phone.LEFT, () -> messages.contains("背包空间不足")));
        Phone.sleep(300);
        assertEquals("it stays shut", 1, Phone.field(chest, "actionState"));
        assertEquals("and gives nothing", gold, Phone.gold());
        assertEquals(9, Phone.goods(1));
        bag.setSize(held);
        assertTrue("away from it", Phone.walk(Phone.RIGHT, () -> (Integer) Phone.field(chest, "actionState") == 0));
        assertTrue("it opens", Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(chest, "actionState") == 11));
        assertTrue(messages.toString(), Phone.waitUntil(100, () -> messages.toString().endsWith("获得物品：金创药×2, 获得装备：皮帽×1, 获得金钱：500]")));
        assertEquals(11, Phone.goods(1));
        assertEquals(gold + 500, Phone.gold());
        assertTrue("and is gone", Phone.waitUntil(100, () -> !((Vector) Phone.get("base.GameCanvas2", "spriteBuffer")).contains(chest)));
        assertTrue("for good", ((Vector) Phone.get("unnamed.GameResources", "sessionExtras")).contains("1," + Phone.field(chest, "spawnIndex")));
    }

    /** With three 药草 (the wolves' loot, CombatTest; here put in the bag) the elder ends the task; then he only thanks. */
    private void finishTask() {
        int gold = Phone.gold();
        ((Vector) Phone.hero("inventory")).addElement(new short[] {2, 11, 3});
        Phone.walk(Phone.UP, () -> y() <= 12 * TILE + 14);
        assertTrue(Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(npc(1), "chatState") == 1));
        talk();
        assertTrue("the end of the task", dialog().contains("任务完成"));
        assertEquals("done", 2, taskState());
        assertEquals("no tracker", 0, ((Vector) Phone.get("base.GameCanvas2", "effectSprites")).size());
        assertEquals("3 taken", 0, Phone.goods(11));
        assertEquals("300 given", gold + 300, Phone.gold());
        Phone.press(Phone.FIRE);
        talk();
        assertMessage("村长", "多谢你了。镇西的传送阵能把你送到去过的地方。");
        Phone.press(Phone.FIRE);
    }

    /** The teleporter lists the town maps; 幽林, not yet visited, is refused. */
    private void teleporterRefusesUnvisitedMap() {
        Phone.walk(Phone.UP, () -> y() <= 11 * TILE + 14);
        assertTrue(Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(npc(3), "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertTrue("the list", Phone.waitUntil(100, () -> Phone.scene("teleportSprite") != null));
        assertEquals(2, ((Vector) Phone.scene("mapEntries")).size());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(dialog().contains("地图尚未激活，不能传送"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertNull("closed", Phone.scene("teleportSprite"));
    }

    /** The way west leads to 幽林, whose map script brings on the spirit (script 11). */
    private void exitWestToForest() {
        Phone.walk(Phone.UP, () -> y() <= 7 * TILE + 18); // on the road, then along the west wall onto the way out
        Phone.walk(Phone.LEFT, () -> x() <= TILE + 16 || away());
        Phone.walk(Phone.DOWN, ScriptsTest::away);
        Phone.arrive(3);
        assertEquals("on the spawn point from the town", 9 * TILE + 12, x());
        assertEquals(5 * TILE + 12, y());
        spiritComes();
    }

    /**
     * Spawned at (5, 2), the spirit walks down to (5, 5) with the camera on it, a pause, the camera back on the hero:
     * the map script ends only once each of them has released it.
     */
    private static void spiritComes() {
        Object spirit = find((Vector) Phone.get("base.GameCanvas2", "npcs"), 99, 1);
        assertNotNull("the spirit", spirit);
        assertTrue("the map script ends", Phone.waitUntil(100, () -> (Boolean) Phone.field(Phone.field(Phone.map(), "trigger"), "ended")));
        assertEquals("it walked to its place", 5 * TILE + 12, Phone.field(spirit, "mapX"));
        assertEquals(5, (Integer) Phone.field(spirit, "mapY") / TILE);
        assertTrue("the camera back on the hero", (Boolean) Phone.hero("followedByCamera"));
    }

    /** "No" to the spirit: its script fades out and changes the map ('$') to the town, where it fades in. */
    private void spiritSendsBack() {
        assertTrue(Phone.walk(Phone.LEFT, () -> Phone.scene("speakerName") != null));
        assertMessage("山神", "少年，你已走到了旅程的尽头。");
        Phone.press(Phone.FIRE);
        assertTrue(dialog().contains("是否结束旅程"));
        Phone.press(Phone.RIGHT_SOFT);
        assertMessage("山神", "那就再去走走吧。");
        Phone.press(Phone.FIRE);
        Phone.arrive(1);
        assertEquals("on the spawn point from 幽林", 2 * TILE + 12, x());
        assertEquals(8 * TILE + 12, y());
        assertNull("the chest stays opened", find((Vector) Phone.get("base.GameCanvas2", "spriteBuffer"), 5, 2));
        assertTrue("the spirit's script is done", Phone.waitUntil(100, () -> Phone.scene("menuState") == null));
    }

    private void teleportToForest() {
        assertTrue(Phone.walk(Phone.DOWN, () -> (Integer) Phone.field(npc(3), "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitUntil(100, () -> Phone.scene("teleportSprite") != null));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(dialog().contains("是否传送到幽林"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.arrive(3);
        assertEquals("on the teleport pad", 6 * TILE + 12, x());
        assertEquals(8 * TILE + 12, y());
        spiritComes();
    }

    /** The spirit's script: a message, "yes", then the ending story and the main menu. */
    private void endingReturnsToMainMenu() {
        assertTrue(Phone.walk(Phone.UP, () -> Phone.scene("speakerName") != null));
        assertMessage("山神", "少年，你已走到了旅程的尽头。");
        Phone.press(Phone.FIRE);
        assertTrue(dialog().contains("是否结束旅程"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("the ending story", Phone.waitFor("base.GameLoop", "sceneId", 31, 3000));
        assertTrue(String.join("", (String[]) Phone.scene("loadedLines")).startsWith("山神散去"));
        for (int i = 0; i < 40 && Phone.getInt("base.GameLoop", "sceneId") == 31; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue("the main menu", Phone.waitFor("base.GameLoop", "sceneId", 3, 5000));
    }

    private static boolean away() {
        return Phone.getInt("base.GameLoop", "sceneId") != 20;
    }

    /** Talks to the elder again and closes his greeting. */
    private static void talk() {
        assertTrue("his prompt", Phone.waitUntil(100, () -> (Integer) Phone.field(npc(1), "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertMessage("村长", "年轻人，你回来了。");
        Phone.press(Phone.FIRE);
    }

    private static void assertMessage(String speaker, String text) {
        assertTrue(speaker, Phone.waitUntil(100, () -> speaker.equals(Phone.scene("speakerName")) && Phone.scene("messageLines") != null));
        assertEquals(text, String.join("", (String[]) Phone.scene("messageLines")));
    }

    /** The text of the open dialog box. */
    private static String dialog() {
        Phone.waitUntil(100, () -> (Integer) Phone.scene("dialogType") > 0);
        return String.join("", (String[]) Phone.scene("textLines"));
    }

    /** A map NPC by its resource id. */
    private static Object npc(int id) {
        Object npc = find((Vector) Phone.get("base.GameCanvas2", "npcs"), 1, id);
        return npc != null ? npc : find((Vector) Phone.get("base.GameCanvas2", "spriteBuffer"), 6, id);
    }

    private static Object find(Vector list, int kind, int id) {
        for (Object o : list.toArray()) {
            if (o.getClass().getName().equals("base.Npc") && (kind == 6 || (Integer) Phone.field(o, "kind") == kind)
                && (Integer) Phone.field(o, "resourceId") == id) {
                return o;
            }
        }
        return null;
    }

    private static int taskState() {
        return (Byte) Phone.field(((Object[]) Phone.get("unnamed.GameResources", "tasks"))[1], "state");
    }

    private static int register(int i) {
        return ((int[]) Phone.get("base.GameCanvas2", "skillLevels"))[i];
    }

    private static int x() {
        return (Integer) Phone.hero("mapX");
    }

    private static int y() {
        return (Integer) Phone.hero("mapY");
    }
}
