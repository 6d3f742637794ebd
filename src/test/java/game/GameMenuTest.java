package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The NPC shops and the game menu's pages, from the town as a player uses them. */
public class GameMenuTest {
    private static final int TILE = 24;

    @Test
    public void gameMenuJobs() throws Exception {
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
        assertTrue("the druggist's shop opens", waitFor(() -> Phone.field(scene(), "shopSprite") != null));
        key(Phone.FIRE);
        assertEquals("the quantity popup", 29, popup());
        press(Phone.RIGHT, 2);
        assertEquals(3, Phone.getInt("base.GameCanvas2", "purchaseCount"));
        key(Phone.LEFT_SOFT);
        assertEquals("3 x 20 paid", 440, gold());
        assertEquals("9 + 3 in the bag", 12, count(1));
        assertEquals("购买成功，请及时保存", dialog());
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT);
        assertNull("back leaves the shop", Phone.field(scene(), "shopSprite"));

        walkTo(15 * TILE + 12);
        talkTo(12);
        assertTrue("the smith's shop opens", waitFor(() -> Phone.field(scene(), "shopSprite") != null));
        for (int item = 0; item < 2; item++) {
            key(Phone.FIRE);
            assertEquals(item == 0 ? "是否购买铁剑" : "是否购买精钢剑", dialog());
            key(Phone.LEFT_SOFT);
            key(Phone.FIRE);
            key(Phone.RIGHT);
        }
        assertEquals("150 and 200 paid", 90, gold());
        key(Phone.LEFT);
        key(Phone.FIRE);
        assertEquals("金钱不足", dialog());
        assertEquals(90, gold());
        key(Phone.FIRE);
        key(Phone.RIGHT_SOFT);
    }

    /** Status: 0 switches the member shown. */
    private void status() {
        openMenu(0);
        assertEquals(1, num(role(), "currentTier"));
        key('0');
        assertEquals("0 switches to 苏雨", 1, Phone.field(hero(), "roleIndex"));
        key('0');
        assertEquals(0, Phone.field(hero(), "roleIndex"));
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
        Vector list = (Vector) Phone.field(hero(), "equipment");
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
    private void bag() throws Exception {
        call(hero(), "tryAddItem", 2, 11, 1);
        openMenu(2);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("goods actions", 31, popup());
        key(Phone.FIRE);
        assertEquals("used", 11, count(1));
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("the quick potion", 1, ((short[]) Phone.field(hero(), "quickSlots"))[0]);
        key(Phone.FIRE);
        press(Phone.DOWN, 2);
        key(Phone.FIRE);
        assertEquals("the hotkeys", 33, popup());
        key(Phone.RIGHT);
        key(Phone.FIRE);
        short[] link = ((short[][]) Phone.field(role(), "links"))[1];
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
        assertEquals("2 x 10 earned", 110, gold());
        assertEquals(7, count(4));
        press(Phone.RIGHT, 2);
        key(Phone.FIRE);
        assertEquals("equipment actions", 32, popup());
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.LEFT_SOFT);
        assertEquals("the 木剑 sold for 50", 160, gold());
        assertEquals(1, ((Vector) Phone.field(hero(), "equipment")).size());
        key(Phone.FIRE);
        assertEquals("the 药草, next in the bag", 11, ((short[]) Phone.get("base.GameCanvas2", "selectedEntry"))[1]);
        assertEquals("offers no actions", 0, popup());
        assertEquals(1, count(11));
        assertEquals(160, gold());
        closeMenu();
    }

    /** Skills: a point buys 劈斩 rank 1, which goes on a hotkey; without points, or without 劈斩 rank 2, no upgrade. */
    private void skills() throws Exception {
        set(role(), "streak", 1);
        openMenu(3);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(39, popup());
        key(Phone.FIRE);
        assertEquals("劈斩1重 learned", 101, num(((Object[]) Phone.field(role(), "equipment"))[0], "id"));
        assertEquals(0, num(role(), "streak"));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("没有空闲的技能点", dialog());
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(33, popup());
        key(Phone.FIRE);
        assertEquals("the skill on the first hotkey", 101, ((short[][]) Phone.field(role(), "links"))[0][1]);
        key(Phone.RIGHT_SOFT);
        set(role(), "streak", 1);
        key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("升级需要技能：劈斩2重", dialog());
        assertEquals(1, num(role(), "streak"));
        key(Phone.FIRE);
        closeMenu();
    }

    /** Refine: 51 精铁 a star (1 + base.bin's 50); too few refused; 9 stars is the top. */
    private void refine() throws Exception {
        call(hero(), "tryAddItem", 2, 10, 60);
        openMenu(4);
        key(Phone.DOWN);
        assertEquals("the refinable list", 2, Phone.getInt("base.GameCanvas2", "menuPage"));
        Object equip = equipAt(0);
        assertEquals("精钢剑", Phone.field(Phone.field(equip, "equipment"), "name"));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("精钢剑精炼到2星", dialog());
        assertEquals((byte) 2, Phone.field(equip, "level"));
        assertEquals(9, count(10));
        key(Phone.FIRE);
        key(Phone.FIRE);
        assertEquals("精铁数量不足", dialog());
        assertEquals((byte) 2, Phone.field(equip, "level"));
        key(Phone.FIRE);
        set(equip, "level", (byte) 9);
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
    private void bagSpaceRule() throws Exception {
        Vector bag = (Vector) Phone.field(hero(), "inventory");
        int size = bag.size();
        for (int i = size; i < 160; i++) {
            bag.addElement(new short[] {2, 99, 99});
        }
        assertTrue("into the stack of 11", (Boolean) call(hero(), "canAddItem", 2, 1, 88));
        assertFalse("a 100th needs a new entry", (Boolean) call(hero(), "canAddItem", 2, 1, 89));
        bag.setSize(size);
    }

    /** Walks along the row until the hero stands within 12 px of x (a stalled frame may carry him past it). */
    private static void walkTo(int x) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int i = 0; i < 5 && Math.abs(heroX() - x) > 12; i++) {
            boolean right = heroX() < x;
            display.keyPressed(right ? Phone.RIGHT : Phone.LEFT);
            waitFor(() -> right ? heroX() >= x : heroX() <= x);
            display.keyReleased(right ? Phone.RIGHT : Phone.LEFT);
            Phone.sleep(200);
        }
    }

    private static int heroX() {
        return (Integer) Phone.field(hero(), "mapX");
    }

    /** Fire, once the map NPC shows that the hero may talk to it. */
    private static void talkTo(int npc) {
        Object found = null;
        for (Object unit : (Vector) Phone.get("base.GameCanvas2", "skillItems")) {
            found = (Integer) Phone.field(unit, "resourceId") == npc ? unit : found;
        }
        Object shopkeeper = found;
        assertTrue("near enough to talk, at x " + heroX(), waitFor(() -> (Integer) Phone.field(shopkeeper, "chatState") == 1));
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
            waitFor(() -> (Integer) Phone.field(canvas, "keyPressedMask") == 0 && (Integer) Phone.field(canvas, "prevPressed") == 0);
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
            all.append(Phone.field(scene(), f)).append(' ');
        }
        for (String f : "moveSpeed roleIndex inventory".split(" ")) {
            all.append(Phone.field(hero(), f)).append(' ');
        }
        all.append(java.util.Arrays.deepToString((short[][]) Phone.field(role(), "links")));
        return all.append(java.util.Arrays.toString((int[]) Phone.get("base.GameCanvas2", "menuCursor"))).toString();
    }

    private static boolean waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Phone.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** The open popup's panel id, 0 for none. */
    private static int popup() {
        Object layout = Phone.field(scene(), "dialogSprite");
        return layout == null ? 0 : (Integer) Phone.field(layout, "uiId");
    }

    /** The open message, null for none. */
    private static String dialog() {
        String[] lines = (String[]) Phone.field(scene(), "textLines");
        return (Integer) Phone.field(scene(), "dialogType") > 0 && lines != null ? String.join("", lines) : null;
    }

    private static int gold() {
        return (Integer) Phone.field(hero(), "moveSpeed");
    }

    private static int count(int goods) {
        try {
            return (Integer) call(hero(), "countItem", 2, goods);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int template(Object equip) {
        return (Short) Phone.field(Phone.field(equip, "equipment"), "id");
    }

    /** The Equip at the cursor's entry of the refinable list. */
    private static Object equipAt(int index) throws Exception {
        short[] entry = (short[]) ((Vector) Phone.field(hero(), "equipmentAndSkills")).elementAt(index);
        Class resources = hero().getClass().getClassLoader().loadClass("unnamed.GameResources");
        return resources.getMethod("findEquip", short.class).invoke(null, entry[1]);
    }

    private static Object hero() {
        return Phone.get("base.GameCanvas2", "mapHolder");
    }

    private static Object scene() {
        return Phone.get("base.GameLoop", "scene");
    }

    /** The member shown. */
    private static Object role() {
        return ((Object[]) Phone.field(hero(), "roles"))[(Integer) Phone.field(hero(), "roleIndex")];
    }

    private static int num(Object obj, String field) {
        return ((Number) Phone.field(obj, field)).intValue();
    }

    private static Object call(Object obj, String name, int... args) throws Exception {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] boxed = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        boxed[i] = args[i];
                    }
                    return m.invoke(obj, boxed);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static void set(Object obj, String name, Object value) throws Exception {
        java.lang.reflect.Field f = null;
        for (Class c = obj.getClass(); f == null; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        f.setAccessible(true);
        f.set(obj, value);
    }
}
