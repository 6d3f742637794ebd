package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Combat on map 2 (镇外山道), reached from the town with the elder's task: flying, the field monsters
 * and their loot, both members' attacks, the hotkeys, a buff and the automatic potion, the boss; the
 * rules of damage and misses; the hero's death last (the tests run in name order on one phone).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    private static final int TILE = 24, HP = 4, MP = 6;
    private static final int[] KEYS = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
    private static boolean started, flinched;

    @Test
    public void combatOnTheFightMap() {
        onFightMap();
        takeOffAndLand();
        fieldMonster();
        rangedMember();
        hotkeys();
        boss();
    }

    /** The hero takes off, cannot land on the pond, lands beside it. */
    private void takeOffAndLand() {
        Phone.press('*');
        assertTrue("he takes off", until(() -> flying() && state() == 6));
        walk("mapY", 5 * TILE + 12);
        Phone.press('*');
        assertTrue(until(() -> "不能降落".equals(messages().firstElement())));
        assertTrue("still flying over the pond", flying());
        walk("mapY", 8 * TILE + 12);
        Phone.press('*');
        assertTrue("he lands on the road", until(() -> !flying() && state() == 0));
    }

    /**
     * The wolf comes, flinches under the blows, dies: EXP, a kill for the task, loot with a 药草 that the
     * elder's tracker counts; it comes back. Once the tracker has the three asked for, its loot holds no 药草.
     */
    private void fieldMonster() {
        Object wolf = monster(1);
        int potions = Phone.goods(1), gold = h("gold");
        assertTrue("the wolf is killed", fight(wolf));
        assertTrue("a hit makes it flinch", flinched);
        assertEquals("a kill", 1, h("killCount"));
        assertEquals("the task counts it", 1, ((int[]) Phone.get("base.GameCanvas2", "fieldLevels"))[3]);
        assertTrue(until(() -> (Integer) Phone.field(wolf, "state") == 2));
        // 150 EXP: the active member levels up (100 needed) with 50 left; the other one gets 120
        assertEquals(2, level(0));
        assertEquals(50, exp(0));
        assertEquals(2, level(1));
        assertEquals(20, exp(1));
        assertTrue("the loot flies to him", until(() -> Phone.goods(1) == potions + 1));
        assertEquals(gold + 30, h("gold"));
        assertTrue(messages().contains("获得物品：金创药×1"));
        int[] counters = (int[]) Phone.get("base.GameCanvas2", "fieldLevels");
        assertEquals("a 药草", 1, Phone.goods(11));
        assertEquals("the elder's tracker counts it", 1, counters[0]);
        assertTrue("it comes back", until(() -> (Integer) Phone.field(wolf, "state") == 0, 8000));
        assertEquals("where it was", 9, (Integer) Phone.field(wolf, "mapX") / TILE);
        assertEquals("whole", 60, ((int[]) Phone.field(wolf, "currentStats"))[HP]);
        counters[0] = 3; // as if two more had been picked up
        int paid = h("gold");
        assertTrue(fight(wolf));
        assertTrue("its loot", until(() -> h("gold") == paid + 30));
        assertEquals("no 药草 once the task has enough", 1, Phone.goods(11));
        assertEquals(3, counters[0]);
    }

    /** Member 1 shoots at the monster she aims at by herself; the spirit shoots from afar. */
    private void rangedMember() {
        switchTo(1);
        Object wolf = monster(1);
        assertTrue("the wolf is back", until(() -> (Integer) Phone.field(wolf, "state") == 0, 8000));
        assertTrue("she kills the wolf", fight(wolf));
        assertEquals("the third", 3, ((int[]) Phone.get("base.GameCanvas2", "fieldLevels"))[3]);
        assertTrue("its EXP (a level up refills her HP)", until(() -> (Integer) Phone.field(wolf, "state") == 2));
        Object spirit = monster(2);
        int hp = stats(1)[HP];
        walk("mapY", 8 * TILE + 12);
        walk("mapX", 13 * TILE + 12);
        assertTrue("its shot hits her", until(() -> stats(1)[HP] < hp, 8000));
        assertTrue("she kills the spirit", fight(spirit));
    }

    /** 1 casts a skill (its MP, its cooldown, too little MP), 7 drinks, 3 a buff that wears off; the potion below half. */
    private void hotkeys() {
        walk("mapX", 4 * TILE); // away from the monsters
        switchTo(0);
        Object skill = Phone.call("unnamed.GameResources", "getSkillData", (short) 121); // 旋风斩, as if learned
        Object[] learned = (Object[]) Phone.field(role(0), "skills");
        learned[0] = skill;
        learned[1] = Phone.call("unnamed.GameResources", "getSkillData", (short) 151); // 金钟罩
        short[][] keys = (short[][]) Phone.field(role(0), "hotkeys");
        keys[0] = new short[] {3, 121};
        keys[1] = new short[] {3, 151};
        keys[2] = new short[] {2, 1}; // 金创药
        int mp = stats(0)[MP];
        Phone.press('1');
        assertTrue("1 casts", until(() -> state() == 8));
        assertEquals("for 10 MP", mp - 10, stats(0)[MP]);
        assertTrue(until(() -> Phone.hero("skill") == null));
        Phone.press('1');
        assertTrue(until(() -> "冷却时间没有到".equals(messages().firstElement())));
        assertTrue(until(() -> (Integer) Phone.field(skill, "cooldown") == 0, 6000));
        stats(0)[MP] = 5;
        Phone.press('1');
        assertTrue(until(() -> "内力不足".equals(messages().firstElement())));
        assertEquals("nothing cast", 0, state());
        stats(0)[MP] = 50;
        stats(0)[HP] = 100;
        ((int[]) Phone.field(role(0), "maxStats"))[HP] = 500;
        int potions = Phone.goods(1);
        Phone.press('7');
        assertTrue("7 drinks", until(() -> Phone.goods(1) == potions - 1));
        assertEquals("+100", 200, stats(0)[HP]);
        assertTrue(messages().contains("使用金创药成功！"));
        int defence = (Integer) Phone.call(Phone.hero(null), "computeStat", (byte) 1);
        Phone.press('3');
        assertTrue("3: the buff", until(() -> ((Object[]) Phone.field(role(0), "buffs"))[0] != null));
        assertEquals("defence +50 %", defence * 3 / 2, Phone.call(Phone.hero(null), "computeStat", (byte) 1));
        assertTrue("it wears off", until(() -> ((Object[]) Phone.field(role(0), "buffs"))[0] == null, 8000));
        assertEquals(defence, Phone.call(Phone.hero(null), "computeStat", (byte) 1));
        ((short[]) Phone.hero("quickSlots"))[0] = 1;
        stats(0)[HP] = 200;
        assertTrue("below half, a potion by itself", until(() -> stats(0)[HP] == 300));
        assertTrue(messages().contains("自动使用金创药成功！"));
    }

    /**
     * The strip before the boss stops the hero and a script makes the boss fight; each of its skills
     * hurts (strike and aura by contact, fire all round, homing fire, split ground, fire in front);
     * its death pays, takes the control away, and the script gives it back.
     */
    private void boss() {
        Object boss = monster(3);
        walk("mapY", 8 * TILE + 12);
        walk("mapX", 21 * TILE);
        assertTrue("the boss speaks", until(() -> dialog() != null && dialog()[0].startsWith("山妖王：")));
        Phone.press(Phone.FIRE);
        assertTrue("and fights", until(() -> (Boolean) Phone.field(boss, "hostile")));
        Phone.press('0');
        assertTrue("its script locks the party switch", until(() -> messages().contains("暂时不能切换人物")));
        assertEquals(0, h("roleIndex"));
        walk("mapX", (Integer) Phone.field(boss, "mapX") - 36); // the strip is gone: up to it
        walk("mapY", (Integer) Phone.field(boss, "mapY") + 1); // a step below the line its fire flies along
        for (int skill = 301; skill <= 306; skill++) { // each in turn, the hero left of it
            assertTrue(until(() -> (Integer) Phone.field(boss, "actionState") != 2, 6000));
            Object data = Phone.call("unnamed.GameResources", "getSkillData", (short) skill);
            Phone.setField(boss, "target", data);
            Phone.call(boss, "startAction");
            int kind = ((Number) Phone.field(data, "type")).intValue();
            if (kind != 2 && kind != 11) { // past the cast, which hurts nothing
                assertTrue(until(() -> (Integer) Phone.field(boss, "phase2") == 2));
            }
            stats(0)[HP] = 30000;
            assertTrue("kind " + kind + " hurts", until(() -> stats(0)[HP] < 30000, 5000));
        }
        stats(0)[HP] = 300;
        int gold = h("gold");
        assertTrue("the boss falls", fight(boss));
        assertFalse("the control is taken", (Boolean) Phone.get("base.GameCanvas", "visible"));
        assertEquals("1000 gold", gold + 1000, h("gold"));
        assertTrue(messages().contains("获得物品：金创药×5"));
        assertTrue("the script gives it back", until(() -> (Boolean) Phone.get("base.GameCanvas", "visible"), 10000));
        assertTrue("and plays an effect", until(() -> !((Vector<?>) Phone.get("base.GameCanvas2", "projectiles")).isEmpty()));
        assertTrue(until(() -> dialog() != null && dialog()[0].startsWith("山妖王倒下了")));
        Phone.press(Phone.FIRE);
        assertFalse("gone", (Boolean) Phone.field(boss, "active"));
        assertTrue("and unlocks it", (Boolean) Phone.hero("canSwitchRole"));
        assertEquals("its defeat is kept once", 1, ((Vector<?>) Phone.get("unnamed.GameResources", "sessionObjects")).size());
    }

    /**
     * A hit on a field monster misses on 21 rolls in 101 (HP kept, a miss shown); otherwise it takes 100
     * to 105 % of the power, shown as that number below 0. The hero's power: attack x 100 / the
     * monster's defence / 5 + inner power x 100 / its inner defence / 5 + level, doubled on a critical
     * (rate 10). A monster's hit on the hero: dodged by the dodge stat (5), else 100 to 105 %.
     */
    @Test
    public void damageAndMissRules() {
        onFightMap();
        Object wolf = monster(1);
        assertTrue(until(() -> (Integer) Phone.field(wolf, "state") == 0, 8000));
        int[] hp = (int[]) Phone.field(wolf, "currentStats");
        int misses = 0, criticals = 0, dodged = 0;
        for (int i = 0; i < 300; i++) {
            hp[HP] = 30000;
            Phone.call(wolf, "takeHit", 100, 9, 0, -1, 0);
            int lost = 30000 - hp[HP];
            misses += lost == 0 ? 1 : 0;
            assertTrue("100-105 %: " + lost, lost == 0 || lost >= 100 && lost <= 105);
            assertEquals("the number shown", -lost, Phone.field(((Vector<?>) Phone.field(wolf, "effects")).lastElement(), "id"));
        }
        assertTrue("about a fifth miss: " + misses, misses > 40 && misses < 85);
        Vector<Object> shown = new Vector<>();
        shown.add(event(-100, -1)); // a number (held, not drawn), then a miss
        shown.add(event(0, 0));
        Object effects = Phone.field(wolf, "effects");
        Phone.setField(wolf, "effects", shown);
        Image screen = Image.createImage(60, 80);
        Phone.call(wolf, "drawEffects", screen.getGraphics(), 30, 75, 0);
        Phone.setField(wolf, "effects", effects);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 30, 20, 1, 1);
        assertEquals("a miss after a number shows the miss image", 0xe0e000, pixel[0] & 0xffffff);
        int[] def = (int[]) Phone.field(Phone.field(wolf, "template"), "stats");
        int power = (Integer) Phone.call(Phone.hero(null), "computeStat", (byte) 0) * 100 / def[1] / 5
            + (Integer) Phone.call(Phone.hero(null), "computeStat", (byte) 2) * 100 / def[3] / 5 + level(h("roleIndex"));
        for (int i = 0; i < 300; i++) {
            int dealt = (Integer) Phone.call(Phone.hero(null), "computeDamage", wolf);
            boolean critical = (Boolean) Phone.hero("critical");
            criticals += critical ? 1 : 0;
            assertEquals(critical ? 2 * power : power, dealt);
            Phone.setField(Phone.hero(null), "critical", false);
        }
        assertTrue("about a tenth are critical: " + criticals, criticals > 14 && criticals < 55);
        int[] mine = stats(h("roleIndex"));
        for (int i = 0; i < 300; i++) {
            mine[HP] = 30000;
            Phone.call(Phone.hero(null), "receiveDamage", 100);
            int lost = 30000 - mine[HP];
            dodged += lost == 0 ? 1 : 0;
            assertTrue("100-105 %: " + lost, lost == 0 || lost >= 100 && lost <= 105);
        }
        assertTrue("a few are dodged: " + dodged, dodged > 4 && dodged < 35);
        mine[HP] = 100;
    }

    /** At 0 HP the revive is offered as a purchase; the billing stand-in refuses: 游戏结束, the main menu. */
    @Test
    public void whenTheHeroDies() {
        onFightMap();
        ((short[]) Phone.hero("quickSlots"))[0] = 0;
        Object wolf = monster(1);
        assertTrue(until(() -> (Integer) Phone.field(wolf, "state") == 0, 8000));
        int asked = Phone.getInt("unnamed.SaveManager", "asked");
        stats(h("roleIndex"))[HP] = 1;
        for (int i = 0; i < 6 && Phone.getInt("unnamed.SaveManager", "asked") == asked; i++) {
            walk("mapY", (Integer) Phone.field(wolf, "mapY"));
            walk("mapX", (Integer) Phone.field(wolf, "mapX") - 30); // and let it bite
        }
        assertTrue("the revive offer is a purchase", Phone.getInt("unnamed.SaveManager", "asked") > asked);
        assertEquals(0, stats(h("roleIndex"))[HP]);
        assertTrue("refused", until(() -> dialog() != null && "游戏结束".equals(dialog()[0])));
        Phone.press(Phone.FIRE);
        assertTrue("the game is over: the main menu", Phone.waitFor("base.GameLoop", "sceneId", 3, 3000));
    }

    /** A new game; in the town * is refused; the elder's task; then east along the road to map 2 and its task. */
    private static void onFightMap() {
        if (started) {
            return;
        }
        started = true;
        Phone.toMainMenu();
        Phone.newGame();
        for (int i = 0; i < 5 && !messages().contains("不能飞行"); i++) {
            Phone.press('*'); // again if the town was not yet shown
            until(() -> messages().contains("不能飞行"), 600);
        }
        assertTrue("no flying in the town", messages().contains("不能飞行"));
        assertFalse(flying());
        Object elder = null;
        for (Object npc : (Vector<?>) Phone.get("base.GameCanvas2", "npcs")) {
            elder = (Integer) Phone.field(npc, "resourceId") == 1 ? npc : elder;
        }
        Object near = elder;
        assertTrue(Phone.walk(Phone.LEFT, () -> (Integer) Phone.field(near, "chatState") == 1));
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> Phone.scene("messageLines") != null));
        Phone.press(Phone.FIRE);
        assertTrue("the elder asks for 药草", until(() -> (Integer) Phone.scene("dialogType") > 0));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue("his task", until(() -> ((Vector<?>) Phone.get("base.GameCanvas2", "effectSprites")).size() == 1));
        Phone.press(Phone.FIRE);
        assertTrue(until(() -> (Integer) Phone.scene("dialogType") == 0));
        walk("mapX", 13 * TILE + 12);
        walk("mapY", 8 * TILE + 12);
        walk("mapX", 18 * TILE);
        assertTrue("the east way leads to map 2",
            until(() -> Phone.map() != null && (Integer) Phone.field(Phone.map(), "mapId") == 2, 15000));
        assertTrue("the task is given", until(() -> ((Vector<?>) Phone.get("base.GameCanvas2", "effectSprites")).size() == 2, 8000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor("base.GameCanvas", "visible", Boolean.TRUE, 3000));
        assertEquals("from the town's side", 3, h("mapX") / TILE);
        assertEquals("kill 3 of enemy 1, counted in V3", "[3, 3, 1, 3, 3]",
            java.util.Arrays.toString((int[]) ((Vector<?>) Phone.get("base.GameCanvas2", "effectSprites")).lastElement()));
    }

    /** Faces the monster (member 0) or comes in range, and strikes until it is down. */
    private static boolean fight(Object m) {
        flinched = false;
        for (int i = 0; i < 150 && alive(m); i++) {
            int dx = (Integer) Phone.field(m, "mapX") - h("mapX"), dy = (Integer) Phone.field(m, "mapY") - h("mapY");
            int dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
            if (Math.abs(dx) + Math.abs(dy) > (h("roleIndex") == 0 ? 40 : 90)) {
                hold(KEYS[dir], 150);
                continue;
            }
            if (h("roleIndex") == 0 && h("facing") != dir) {
                Phone.press(KEYS[dir]);
            }
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            for (int t = 0; t < 12; t++) { // fire, watching for the hit reaction (9)
                if (t % 6 == 0) {
                    if (t == 0) {
                        display.keyPressed(Phone.FIRE);
                    } else {
                        display.keyReleased(Phone.FIRE);
                    }
                }
                Phone.sleep(20);
                flinched |= (Integer) Phone.field(m, "actionState") == 9;
            }
        }
        return !alive(m);
    }

    private static boolean alive(Object m) {
        return m.getClass().getName().endsWith("2") ? (Integer) Phone.field(m, "state") == 0 : ((int[]) Phone.field(m, "hp"))[HP] > 0;
    }

    private static void hold(int key, long millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Phone.sleep(millis);
        display.keyReleased(key);
        Phone.sleep(50);
    }

    /** Walks along the axis of the hero's field (mapX or mapY) until it reaches the value. */
    private static void walk(String field, int to) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int sign = Integer.signum(to - h(field));
        int key = field.equals("mapX") ? (sign > 0 ? Phone.RIGHT : Phone.LEFT) : (sign > 0 ? Phone.DOWN : Phone.UP);
        for (int tries = 0; tries < 5 && (to - h(field)) * sign > 0; tries++) {
            display.keyPressed(key); // once more if a press was lost
            for (int i = 0; i < 100 && (to - h(field)) * sign > 0; i++) {
                Phone.sleep(20);
            }
            display.keyReleased(key);
            Phone.sleep(100);
        }
    }

    /** Presses 0 until the member is the active one, then waits for the switch to end. */
    private static void switchTo(int member) {
        for (int i = 0; i < 10 && h("roleIndex") != member; i++) {
            Phone.press('0');
            until(() -> h("roleIndex") == member, 500);
        }
        assertEquals(member, h("roleIndex"));
        assertTrue(until(() -> state() == 0));
    }

    private static boolean until(BooleanSupplier condition) {
        return until(condition, 3000);
    }

    private static boolean until(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Phone.sleep(50)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    private static Object monster(int enemyId) {
        for (Object m : (Vector<?>) Phone.get("base.GameCanvas2", "monsters")) {
            Object template = Phone.field(m, m.getClass().getName().endsWith("2") ? "template" : "stats");
            if (((Number) Phone.field(template, "enemyId")).intValue() == enemyId) {
                return m;
            }
        }
        throw new AssertionError("no enemy " + enemyId);
    }

    /** An effect event to draw: its id (0 a miss) and step (-1 held), not stepped on for 10 s. */
    private static Object event(int id, int count) {
        try {
            Object event = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("unnamed.Event").newInstance();
            Phone.setField(event, "id", id);
            Phone.setField(event, "count", count);
            Phone.setField(event, "timestamp", System.currentTimeMillis() + 10000);
            return event;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Vector<?> messages() {
        return (Vector<?>) Phone.get("base.GameCanvas2", "inventoryList");
    }

    private static String[] dialog() {
        return (String[]) Phone.field(Phone.get("base.GameLoop", "scene"), "textLines");
    }

    private static int h(String field) {
        return (Integer) Phone.hero(field);
    }

    private static int state() {
        return h("actionState");
    }

    private static boolean flying() {
        return (Boolean) Phone.hero("flying");
    }

    private static Object role(int i) {
        return ((Object[]) Phone.hero("roles"))[i];
    }

    private static int level(int i) {
        return ((Number) Phone.field(role(i), "currentTier")).intValue();
    }

    private static int exp(int i) {
        return (Integer) Phone.field(role(i), "tierProgress");
    }

    private static int[] stats(int i) {
        return (int[]) Phone.field(role(i), "currentStats");
    }
}
