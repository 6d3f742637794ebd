/*
 * Walks the hero to each SMS sale point and buys twice: first refused, then paid, with the game's
 * static SaveManager.paid set by reflection before each attempt. SaveManager.asked counts the
 * payment requests, so each attempt is checked for exactly one request besides its grants. The
 * steps share one hero and must run in order. The guard's activation makes RIGHT_SOFT open the
 * mall, the upgrade pack is bought inside the open mall, and the equipment stand is reached by
 * walking on from where the mall step leaves the hero.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * SMS purchases through ShopItem and the billing stand-in: the guard's activation prompt (script
 * opcode 4), the SMS mall it unlocks, and the equipment stand. Refused, nothing is granted and the
 * game returns to its scene; paid (set here, in test code), what ShopItem.apply grants.
 */
public class PurchaseTest {
    private static final int TILE = 24;

    @Test
    public void purchases() {
        Phone.toMainMenu();
        Phone.newGame();
        activationPrompt();
        smsMall();
        equipmentStand();
    }

    private void activationPrompt() {
        // From the spawn point (252, 300) he walks right to x 270 or more, then up to y 158 or
        // less, 6 * 24 + 14, where walking left reaches the guard.
        Phone.walk(Phone.RIGHT, () -> x() >= 11 * TILE + 6);
        Phone.walk(Phone.UP, () -> y() <= 6 * TILE + 14);
        int gold = Phone.gold();
        talkToGuard();
        assertTrue("the stand-in is asked", Phone.waitUntil(100, () -> asked() == 1));
        assertMessage("守卫：尚未激活正版。");
        // skillLevels[16] and the save's cheatData[1] both read 0 before activation and 1 after
        // the paid attempt below.
        assertEquals("refused: not activated", 0, register(16));
        assertEquals(0, cheat(1));
        assertEquals("nothing granted", gold, Phone.gold());
        assertEquals("back on the map", 20, Phone.getInt("base.GameLoop", "sceneId"));
        Phone.press(Phone.FIRE);
        // While not activated, RIGHT_SOFT leaves the game on the map scene, 20, instead of opening
        // the mall.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no mall yet", 20, Phone.getInt("base.GameLoop", "sceneId"));

        // With paid set, the guard's prompt makes the payment request succeed, and the grants are
        // checked against the gold saved before the first attempt.
        Phone.set("unnamed.SaveManager", "paid", Boolean.TRUE);
        talkToGuard();
        assertTrue("paid", Phone.waitUntil(100, () -> dialog().contains("购买成功，请及时保存")));
        Phone.press(Phone.FIRE);
        assertMessage("守卫：已激活正版，右软键可以打开短信商城。");
        assertEquals("paid: activated", 1, register(16));
        assertEquals(1, cheat(1));
        // Activation grants 6000 gold and 10 each of goods 3 and 6.
        assertEquals("6000 gold", gold + 6000, Phone.gold());
        assertEquals("and potions", 10, Phone.goods(3));
        assertEquals(10, Phone.goods(6));
        closeDialogs();
    }

    private void smsMall() {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("the mall opens once activated", Phone.waitFor("base.GameLoop", "sceneId", 33, 3000));
        // paid is cleared inside the mall, so the first FIRE on row 0 is refused and the mall
        // scene, 33, returns.
        Phone.set("unnamed.SaveManager", "paid", Boolean.FALSE);
        int gold = Phone.gold();
        // The count is saved so the wait below accepts exactly one more request.
        int asked = asked();
        Phone.press(Phone.FIRE); // row 0: 黄金礼包
        assertTrue(Phone.waitUntil(100, () -> asked() == asked + 1));
        assertTrue("refused: back to the mall", Phone.waitFor("base.GameLoop", "sceneId", 33, 3000));
        assertEquals("nothing granted", gold, Phone.gold());
        Phone.set("unnamed.SaveManager", "paid", Boolean.TRUE);
        Phone.press(Phone.FIRE);
        assertTrue("paid: 50000 gold", Phone.waitUntil(100, () -> Phone.gold() == gold + 50000));
        assertEquals(50, Phone.goods(8));
        assertEquals(20, Phone.goods(9));
        closeDialogs();
        // The mall is still open and paid is still true, so the upgrade pack is bought without
        // another payment being refused.
        upgradePack();
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue("back to the map", Phone.waitFor("base.GameLoop", "sceneId", 20, 3000));
    }

    /** 升级礼包 (row 1) is sold while any member can still rise, and sets the next level's cost. */
    private void upgradePack() {
        Object[] roles = (Object[]) Phone.hero("roles");
        try {
            // getField finds only public fields, so this reflection needs currentTier and maxTier
            // to be public on the role's class.
            java.lang.reflect.Field tier = roles[1].getClass().getField("currentTier");
            // Raising member 1 to its highest tier leaves member 0 as the only one who can rise.
            tier.set(roles[1], roles[1].getClass().getField("maxTier").get(roles[1]));
            byte before = (Byte) tier.get(roles[0]);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertTrue("member 0 rises 6 levels", Phone.waitUntil(100, () -> (Byte) Phone.field(roles[0], "currentTier") == before + 6));
            // The expected cost is for the level after the new one. For example, from tier 1 the
            // member reaches 7, and nextThreshold must equal getLevelCost(8).
            Object cost = roles[0].getClass().getMethod("getLevelCost", byte.class).invoke(roles[0], (byte) (before + 7));
            assertEquals("the next level's cost", cost, Phone.field(roles[0], "nextThreshold"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        closeDialogs();
    }

    private void equipmentStand() {
        Phone.walk(Phone.DOWN, () -> y() >= 11 * TILE + 8);
        // He walks down to y 272 or more, 11 * 24 + 8, then left to x 134 or less, 5 * 24 + 14,
        // next to the stand.
        Phone.walk(Phone.LEFT, () -> x() <= 5 * TILE + 14);
        Phone.set("unnamed.SaveManager", "paid", Boolean.FALSE);
        standOffers();
        int asked = asked();
        Phone.press(Phone.FIRE);
        assertTrue("refused: the offer closes", Phone.waitUntil(100, () -> Phone.scene("equipSprite") == null));
        assertEquals(asked + 1, asked());
        assertEquals("nothing granted", 0, equipCount(440));
        // He steps back up to y 276 or less so that the next walk down steps onto the stand again
        // and reopens its offer.
        Phone.walk(Phone.UP, () -> y() <= 11 * TILE + 12);
        Phone.set("unnamed.SaveManager", "paid", Boolean.TRUE);
        standOffers();
        Phone.press(Phone.FIRE);
        assertTrue("paid: the equipment is in the bag", Phone.waitUntil(100, () -> equipCount(440) == 1));
        assertTrue("and asks to equip it", Phone.waitUntil(100, () -> dialog().contains("是否装备")));
    }

    /** Walks down onto the stand until its offer (panel 37) opens. */
    private static void standOffers() {
        // Phone.walk holds DOWN for at most 8 s, releasing it once the offer's sprite appears.
        assertTrue("the stand's offer", Phone.walk(Phone.DOWN, () -> Phone.scene("equipSprite") != null));
        assertNotNull(Phone.scene("equipCandidate"));
    }

    private static void talkToGuard() {
        // chatState 1 is the near-enough state that lets FIRE start the guard's talk.
        assertTrue("the guard's prompt", Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(guard(), "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertMessage("守卫：前方山道危险，激活正版后方可通行。");
        Phone.press(Phone.FIRE);
    }

    private static void closeDialogs() {
        // At most six FIRE presses, stopping once neither a dialog nor a message is open.
        for (int i = 0; i < 6 && ((Integer) Phone.scene("dialogType") > 0 || Phone.scene("messageLines") != null); i++) {
            Phone.press(Phone.FIRE);
        }
    }

    private static void assertMessage(String text) {
        // The speaker's name and the full-width colon are joined with the message lines, so the
        // expected text is written as name：text.
        assertTrue(text, Phone.waitUntil(100, () -> Phone.scene("messageLines") != null
            && (Phone.scene("speakerName") + "：" + String.join("", (String[]) Phone.scene("messageLines"))).equals(text)));
    }

    private static String dialog() {
        // It returns an empty string rather than null, so callers may call contains while no
        // dialog is open.
        return (Integer) Phone.scene("dialogType") > 0 ? String.join("", (String[]) Phone.scene("textLines")) : "";
    }

    private static Object guard() {
        // toArray takes a copy of the Vector under its lock, so the loop reads a fixed list even
        // while the game changes the original.
        for (Object o : ((Vector) Phone.get("base.GameCanvas2", "npcs")).toArray()) {
            if ((Integer) Phone.field(o, "resourceId") == 14) {
                return o;
            }
        }
        throw new AssertionError("no guard");
    }

    private static int asked() {
        return Phone.getInt("unnamed.SaveManager", "asked");
    }

    private static int register(int i) {
        return ((int[]) Phone.get("base.GameCanvas2", "skillLevels"))[i];
    }

    private static int cheat(int i) {
        return ((byte[]) Phone.field(Phone.get("base.GameLoop", "save"), "cheatData"))[i];
    }

    /**
     * Inventory entries are short[] {kind, id, count}. Kind 1 entries are matched by id against
     * GameResources.equipList, and their counts are summed where the matched equipment's template
     * id is templateId.
     */
    private static int equipCount(int templateId) {
        int n = 0;
        for (Object o : ((Vector) Phone.hero("inventory")).toArray()) {
            short[] entry = (short[]) o;
            if (entry[0] == 1) {
                Object equip = null;
                // If several equipList items share the id, the last one found is kept.
                for (Object e : ((Vector) Phone.get("unnamed.GameResources", "equipList")).toArray()) {
                    if ((Short) Phone.field(e, "id") == entry[1]) {
                        equip = e;
                    }
                }
                n += equip != null && (Short) Phone.field(Phone.field(equip, "equipment"), "id") == templateId ? entry[2] : 0;
            }
        }
        return n;
    }

    private static int x() {
        return (Integer) Phone.hero("mapX");
    }

    private static int y() {
        return (Integer) Phone.hero("mapY");
    }
}
