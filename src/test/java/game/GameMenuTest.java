package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The NPC shops and the game menu's pages, from the town as a player uses them. */
public class GameMenuTest {
    private static final int TILE = 24;

    @Test
    public void shopsAndGameMenu() {
        Phone.toMainMenu();
        Phone.newGame();
        shops();
        status();
        equip();
        bag();
        skills();
        refine();
        tasksAndWorldMap();
        bagSpaceRule();
    }

    /** The druggist sells three 金创药 for 60; the smith 铁剑 (150) and 精钢剑 (200); then the money is short. */
    private void shops() {
        walkTo(12 * TILE + 12);
        talkTo(11);
        assertTrue("the druggist's shop opens", Phone.waitUntil(100, () -> Phone.scene("shopSprite") != null));
        key(Phone.FIRE);
        assertEquals("the quantity popup", 29, popup());
        press(Phone.RIGHT, 2);
        assertEquals(3, Phone.getInt("base.GameCanvas2", "purchaseCount"));
        key(Phone.LEFT_SOFT);
        assertEquals("3 x 20 paid", 440, Phone.gold());
        assertEquals("9 + 3 in the bag", 12, Phone.goods(1));
        assertEquals("购买成功，请及时保存", dialog());
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT);
        assertNull("back leaves the shop", Phone.scene("shopSprite"));

        walkTo(15 * TILE + 12);
        talkTo(12);
        assertTrue("the smith's shop opens", Phone.waitUntil(100, () -> Phone.scene("shopSprite") != null));
        for (int item = 0; item < 2; item++) {
            key(Phone.FIRE);
            assertEquals(item == 0 ? "是否购买铁剑" : "是否购买精钢剑", dialog());
            key(Phone.LEFT_SOFT);
            key(Phone.FIRE);
            key(Phone.RIGHT);
        }
        assertEquals("150 and 200 paid", 90, Phone.gold());
        key(Phone.LEFT);
        key(Phone.FIRE);
        assertEquals("金钱不足", dialog());
        assertEquals(90, Phone.gold());
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT);
    }

    /** Status: 0 switches the member shown. */
    private void status() {
        openMenu(0);
        assertEquals(1, num(role(), "currentTier"));
        key('0');
        assertEquals("0 switches to 苏雨", 1, Phone.hero("roleIndex"));
        key('0');
        assertEquals(0, Phone.hero("roleIndex"));
        closeMenu();
    }

    /** Equipment: the bag's 铁剑 goes on, the 木剑 back to the bag; the 精钢剑 needs level 5. */
    private void equip() {
        openMenu(1);
        press(Phone.DOWN, 2);
        assertEquals("the bag's equipment", 2, Phone.getInt("base.GameCanvas2", "menuPage"));
        key(Phone.FIRE);
        assertEquals("compared", 30, popup());
        key(Phone.FIRE);
        assertEquals("铁剑 worn", 4, template(((Object[]) Phone.field(role(), "units"))[0]));
        Vector list = (Vector) Phone.hero("equipment");
        assertEquals("精钢剑 and the 木剑 in the bag", 2, list.size());
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("由于等级不够或不属于该角色，不能装备", dialog());
        assertEquals(4, template(((Object[]) Phone.field(role(), "units"))[0]));
        key(Phone.FIRE);
        closeMenu();
    }

    /**
     * Bag: use a 金创药, make it the quick potion, put it on the second hotkey; sell two 回气散 and the 木剑;
     * a 药草 (task goods, as if a wolf had dropped it) has no actions, so it is not sold.
     */
    private void bag() {
        Phone.call(Phone.hero(null), "tryAddItem", 2, 11, 1);
        openMenu(2);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("goods actions", 31, popup());
        key(Phone.FIRE);
        assertEquals("used", 11, Phone.goods(1));
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("the quick potion", 1, ((short[]) Phone.hero("quickSlots"))[0]);
        key(Phone.FIRE);
        press(Phone.DOWN, 2);
        key(Phone.FIRE);
        assertEquals("the hotkeys", 33, popup());
        key(Phone.RIGHT);
        key(Phone.FIRE);
        short[] link = ((short[][]) Phone.field(role(), "hotkeys"))[1];
        assertEquals("goods 1 on the second hotkey", 2, link[0]);
        assertEquals(1, link[1]);
        key(Phone.RIGHT_SOFT);
        key(Phone.RIGHT);
        key(Phone.FIRE);
        press(Phone.DOWN, 3);
        key(Phone.FIRE);
        assertEquals("the quantity to sell", 29, popup());
        key(Phone.RIGHT);
        key(Phone.LEFT_SOFT);
        assertEquals("2 x 10 earned", 110, Phone.gold());
        assertEquals(7, Phone.goods(4));
        press(Phone.RIGHT, 2);
        key(Phone.FIRE);
        assertEquals("equipment actions", 32, popup());
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.LEFT_SOFT);
        assertEquals("the 木剑 sold for 50", 160, Phone.gold());
        assertEquals(1, ((Vector) Phone.hero("equipment")).size());
        key(Phone.FIRE);
        assertEquals("the 药草, next in the bag", 11, ((short[]) Phone.get("base.GameCanvas2", "selectedEntry"))[1]);
        assertEquals("offers no actions", 0, popup());
        assertEquals(1, Phone.goods(11));
        assertEquals(160, Phone.gold());
        closeMenu();
    }

    /** Skills: a point buys 劈斩 rank 1, which goes on a hotkey; without points, or without 劈斩 rank 2, no upgrade. */
    private void skills() {
        Phone.setField(role(), "streak", 1);
        openMenu(3);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(39, popup());
        key(Phone.FIRE);
        assertEquals("劈斩1重 learned", 101, num(((Object[]) Phone.field(role(), "skills"))[0], "id"));
        assertEquals(0, num(role(), "streak"));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("没有空闲的技能点", dialog());
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(33, popup());
        key(Phone.FIRE);
        assertEquals("the skill on the first hotkey", 101, ((short[][]) Phone.field(role(), "hotkeys"))[0][1]);
        key(Phone.RIGHT_SOFT);
        Phone.setField(role(), "streak", 1);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("升级需要技能：劈斩2重", dialog());
        assertEquals(1, num(role(), "streak"));
        key(Phone.FIRE);
        closeMenu();
    }

    /** Refine: 51 精铁 a star (1 + base.bin's 50); too few refused; 9 stars is the top. */
    private void refine() {
        Phone.call(Phone.hero(null), "tryAddItem", 2, 10, 60);
        openMenu(4);
        key(Phone.DOWN);
        assertEquals("the refinable list", 2, Phone.getInt("base.GameCanvas2", "menuPage"));
        Object equip = equipAt(0);
        assertEquals("精钢剑", Phone.field(Phone.field(equip, "equipment"), "name"));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("精钢剑精炼到2星", dialog());
        assertEquals((byte) 2, Phone.field(equip, "level"));
        assertEquals(9, Phone.goods(10));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("精铁数量不足", dialog());
        assertEquals((byte) 2, Phone.field(equip, "level"));
        key(Phone.FIRE);
        Phone.setField(equip, "level", (byte) 9);
        key(Phone.FIRE);
        assertEquals("9星装备不能升级", dialog());
        key(Phone.FIRE);
        closeMenu();
    }

    /** Tasks: the cursor walks the quest log. World map: from the town's node to the next one. */
    private void tasksAndWorldMap() {
        openMenu(5);
        key(Phone.DOWN);
        int task = ((int[]) Phone.get("base.GameCanvas2", "menuCursor"))[1];
        key(Phone.DOWN);
        assertEquals("the next task", task + 1, ((int[]) Phone.get("base.GameCanvas2", "menuCursor"))[1]);
        closeMenu();
        openMenu(7);
        assertEquals("the town's node", 0, Phone.getInt("base.GameCanvas2", "selectedX"));
        key(Phone.DOWN);
        key(Phone.RIGHT);
        assertEquals("the next node, map 2", 1, Phone.getInt("base.GameCanvas2", "selectedX"));
        closeMenu();
    }

    /** Goods join their stacks of 99 before they take a new entry of the 160. */
    private void bagSpaceRule() {
        Vector bag = (Vector) Phone.hero("inventory");
        int size = bag.size();
        for (int i = size; i < 160; i++) {
            bag.addElement(new short[] {2, 99, 99});
        }
        assertTrue("into the stack of 11", (Boolean) Phone.call(Phone.hero(null), "canAddItem", 2, 1, 88));
        assertFalse("a 100th needs a new entry", (Boolean) Phone.call(Phone.hero(null), "canAddItem", 2, 1, 89));
        bag.setSize(size);
    }

    /** Walks along the row until the hero stands within 12 px of x (a stalled frame may carry him past it). */
    private static void walkTo(int x) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 5 && Math.abs(heroX() - x) > 12; i++) {
            boolean right = heroX() < x;
            display.keyPressed(right ? Phone.RIGHT : Phone.LEFT);
            Phone.waitUntil(100, () -> right ? heroX() >= x : heroX() <= x);
            display.keyReleased(right ? Phone.RIGHT : Phone.LEFT);
            Phone.sleep(200);
        }
    }

    private static int heroX() {
        return (Integer) Phone.hero("mapX");
    }

    /** Fire, once the map NPC shows that the hero may talk to it. */
    private static void talkTo(int npc) {
        Object found = null;
        for (Object unit : (Vector) Phone.get("base.GameCanvas2", "npcs")) {
            found = (Integer) Phone.field(unit, "resourceId") == npc ? unit : found;
        }
        Object shopkeeper = found;
        assertTrue("near enough to talk, at x " + heroX(), Phone.waitUntil(100, () -> (Integer) Phone.field(shopkeeper, "chatState") == 1));
        Phone.press(Phone.FIRE);
    }

    /** The left soft key opens the menu; right moves along the tabs. */
    private static void openMenu(int tab) {
        key(Phone.LEFT_SOFT);
        assertTrue("the game menu", Phone.waitFor("base.GameLoop", "sceneId", 23, 2000));
        press(Phone.RIGHT, tab);
        assertEquals(tab, ((int[]) Phone.get("base.GameCanvas2", "menuCursor"))[0]);
    }

    private static void closeMenu() {
        key(Phone.RIGHT_SOFT);
        assertTrue("back to the map", Phone.waitFor("base.GameLoop", "sceneId", 20, 2000));
    }

    private static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /**
     * Presses a key, waits for the frame that sees it (a frame may stall) and presses again, at most twice more,
     * while nothing shows it was seen: an open popup clears the keys at the end of every frame, so a press
     * landing during that frame's update is lost.
     */
    private static void key(int code) {
        Object canvas = Phone.get("base.GameLoop", "canvas");
        for (int i = 0; i < 3; i++) {
            String before = seen();
            Phone.press(code);
            Phone.waitUntil(100,
                () -> (Integer) Phone.field(canvas, "keyPressedMask") == 0 && (Integer) Phone.field(canvas, "prevPressed") == 0);
            if (!seen().equals(before)) {
                return;
            }
        }
    }

    /** What the keys of the map, the shops, the menu and its popups change. */
    private static String seen() {
        StringBuilder all = new StringBuilder();
        for (String f : ("GameLoop.sceneId GameLoop.level GameCanvas2.menuPage GameCanvas2.listCursor GameCanvas2.purchaseCount "
            + "GameCanvas2.selectedX GameCanvas2.selectedY GameCanvas2.selectedEntry").split(" ")) {
            all.append(Phone.get("base." + f.split("\\.")[0], f.split("\\.")[1])).append(' ');
        }
        for (String f : "dialogType dialogSprite shopSprite".split(" ")) {
            all.append(Phone.scene(f)).append(' ');
        }
        for (String f : "gold roleIndex inventory".split(" ")) {
            all.append(Phone.hero(f)).append(' ');
        }
        all.append(java.util.Arrays.deepToString((short[][]) Phone.field(role(), "hotkeys")));
        return all.append(java.util.Arrays.toString((int[]) Phone.get("base.GameCanvas2", "menuCursor"))).toString();
    }

    /** The open popup's panel id, 0 for none. */
    private static int popup() {
        Object layout = Phone.scene("dialogSprite");
        return layout == null ? 0 : (Integer) Phone.field(layout, "uiId");
    }

    /** The open message, null for none. */
    private static String dialog() {
        String[] lines = (String[]) Phone.scene("textLines");
        return (Integer) Phone.scene("dialogType") > 0 && lines != null ? String.join("", lines) : null;
    }

    private static int template(Object equip) {
        return (Short) Phone.field(Phone.field(equip, "equipment"), "id");
    }

    /** The Equip at the cursor's entry of the refinable list. */
    private static Object equipAt(int index) {
        short[] entry = (short[]) ((Vector) Phone.hero("allEquipment")).elementAt(index);
        return Phone.call("unnamed.GameResources", "findEquip", entry[1]);
    }

    /** The member shown. */
    private static Object role() {
        return ((Object[]) Phone.hero("roles"))[(Integer) Phone.hero("roleIndex")];
    }

    private static int num(Object obj, String field) {
        return ((Number) Phone.field(obj, field)).intValue();
    }

}
