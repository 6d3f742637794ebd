import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder images into src/main/resources, in the layouts
 * that the game's readers read. Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
    static final String ROOT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        images();
        menus();
        world();
        purchases();
        equipment();
        skills();
        gameMenu();
        combat();
    }

    /**
     * The SMS purchases: /uc<type>.bin holds what the billing library is handed (name, code, kind,
     * channel, price in tenths), /bin/<n>.bin the text shown, where %1 is the price.
     */
    static void purchases() throws IOException {
        String[] names = {"修复飞行器", "黄金礼包", "升级礼包", "经验礼包", "激活正版", "原地复活",
            "装备礼包", "装备礼包", "装备礼包", "装备礼包", "装备礼包"};
        for (int type = 0; type < names.length; type++) {
            Out uc = new Out();
            uc.writeUTF(names[type] + "|" + (100 + type) + "|" + type + "|sms|20");
            uc.save("/uc" + type + ".bin");
        }
        String[] texts = {"修复飞行器后可以自由飞行。", "获得50000金钱和大量药品。", "全体人物提升6级，并获得6000金钱。",
            "战斗获得的经验加倍。", "激活正版后可以继续游戏，并开启短信商城。", "原地复活，恢复全部生命和内力。",
            "获得这件装备和药品。"};
        for (int n = 0; n < texts.length; n++) {
            Out bin = new Out();
            bin.writeUTF(texts[n] + "需要支付%1元，是否购买？");
            bin.save("/bin/" + n + ".bin");
        }
        hud(20, 60, 200, 140, 0).save("/ui/66.ui"); // the SMS mall: the rows are drawn by the panel itself
        image("/other/opt.png", 8, 8, 0xff0000); // its row marker
    }

    /** The title menu's panels: slot picker 40, sound level 41, help 42; the help text; the music. */
    static void menus() throws IOException {
        mp(27, 0xffffff);          // a text line: colour
        mp(44, 0xffffff, 0xffff00); // slot title: colour, colour of the chosen slot
        mp(45, 0xffffff, 0xffff00); // slot time
        mp(46, 0xffffff);          // help page
        mp(47, 0x404040, 0x00c000); // sound level bar: off colour, on colour
        Out ui = panel(200, 110, 7);
        for (int i = 0; i < 3; i++) {
            widget(ui, 10, 8 + i * 34, 70, 20, 44, i);  // map name
            widget(ui, 80, 8 + i * 34, 116, 20, 45, i); // "M-D h:m:s"
        }
        ui.save("/ui/40.ui");
        ui = panel(200, 80, 7);
        widget(ui, 80, 8, 40, 20, 27, 7);
        for (int i = 0; i < 5; i++) {
            widget(ui, 20 + i * 34, 40, 26, 20, 47, i);
        }
        ui.save("/ui/41.ui");
        ui = panel(200, 140, 2);
        widget(ui, 10, 10, 180, 120, 46, 0);
        ui.save("/ui/42.ui");
        Out help = new Out();
        help.writeUTF("方向键或2、4、6、8：行走，连按两下冲刺|5或确认键：攻击、对话、确定|"
            + "左软键：游戏菜单，确定|右软键：返回、取消|1、3、7、9：快捷键，使用物品和技能|"
            + "*键：起飞和降落|#键：打开或关闭小地图|0键：切换人物|"
            + "与人物对话可以接受任务，任务记录在菜单的任务页中|"
            + "打败怪物可以得到经验、金钱和物品|升级后可以在技能页中提升技能|"
            + "在系统页中可以存档和读档，共有三个存档位置|进度请及时保存");
        help.save("/help.bin");
        midi("/sound/bk.mid", 60);
        midi("/sound/city.mid", 64);
        midi("/sound/fight.mid", 67);
    }

    /** A HUD element kind's values, /ui/<kind>.mp: count, then (label, tag 2, int) each. */
    static void mp(int kind, int... values) throws IOException {
        Out out = new Out();
        out.writeByte(values.length);
        for (int v : values) {
            out.u8s("");
            out.writeByte(2);
            out.writeInt(v);
        }
        out.save("/ui/" + kind + ".mp");
    }

    /** A panel header and a background of one colour (element type 3); n elements follow. */
    static Out panel(int w, int h, int n) throws IOException {
        Out out = new Out();
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(n);
        element(out, 0, 0, w, h, 3, 0, 0x202848);
        return out;
    }

    /** A placed HUD element (type 2): ref is its kind, value the index it draws. */
    static void widget(Out out, int x, int y, int w, int h, int kind, int value) throws IOException {
        element(out, x, y, w, h, 2, kind, value);
    }

    static void element(Out out, int x, int y, int w, int h, int type, int ref, int value) throws IOException {
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(type);
        out.writeByte(0);
        out.writeInt(ref);
        if (type == 2 || type == 3) {
            out.writeInt(value);
        }
    }

    /** A standard MIDI file, format 0: a short phrase of four notes from the given one. */
    static void midi(String path, int note) throws IOException {
        Out track = new Out();
        for (int i = 0; i < 4; i++) {
            track.write(new byte[] {0, (byte) 0x90, (byte) (note + i * 2), 80});
            track.write(new byte[] {0x60, (byte) 0x80, (byte) (note + i * 2), 0});
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        Out out = new Out();
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.buffer.toByteArray());
        out.save(path);
    }

    /** Big-endian data as the game's DataInputStream readers read it. */
    static class Out extends DataOutputStream {
        final ByteArrayOutputStream buffer;

        Out() {
            this(new ByteArrayOutputStream());
        }

        private Out(ByteArrayOutputStream buffer) {
            super(buffer);
            this.buffer = buffer;
        }

        /** GameUtil.readUtf8String: a short byte count, then UTF-8. */
        void u8s(String text) throws IOException {
            byte[] utf8 = text.getBytes("UTF-8");
            writeShort(utf8.length);
            write(utf8);
        }

        void save(String path) throws IOException {
            bytes(path, buffer.toByteArray());
        }
    }

    static final int TILE = 24, LEVELS = 10, EQUIP_SLOTS = 4;
    static final int[] DIRS = {0, 1, 3}; // up, down, right; left is right mirrored

    /** New game: the tables GameResources.loadAll reads, the intro, the party, the first map, the HUD. */
    static void world() throws IOException {
        lines("/hs.bin", "按#键打开或关闭小地图", "在野外连按两下方向键可以冲刺", "按0键切换队伍中的人物",
            "记得常在系统菜单中存档");
        lines("/word.bin", "今天天气不错。", "听说镇外的山道上有妖怪出没。", "年轻人，出门在外要多加小心。");
        Out out = new Out();
        out.writeUTF("青石镇是山脚下的一座小镇，镇上的人世代以采药为生。|近来山道上妖物横行，药农们不敢出镇，"
            + "镇上的药铺也一天天冷清下来。|这一天，少年林风和同伴苏雨回到了镇上……");
        out.save("/intro.dat");
        out = new Out();
        out.writeByte(9); // refine surcharge per star 1..9
        for (int i = 1; i <= 9; i++) {
            out.writeByte(i);
            out.u8s(i + "星");
            out.writeInt(50 * i);
        }
        // the 12 stat codes, in the order of every stat record: all on, s16, for roles and enemies
        for (String stat : "外功 外防 内功 内防 生命 命中 内力 闪避 身法 怒气 暴击 暴伤".split(" ")) {
            out.writeByte(1);
            out.u8s(stat);
            out.write(new byte[] {0, 1, 0, 0}); // -, value type s16, category 0, stored
        }
        for (int i = 1; i <= 9; i++) { // equipment slot types: 1 weapon, 2 armour, 3 helmet, 4 ornament
            out.write(new byte[] {(byte) i, (byte) (i <= EQUIP_SLOTS ? 1 : 0)});
        }
        out.save("/base.bin");
        String[] maps = {"青石镇", "镇外山道", "幽林"}; // map ids 1..3, as in Screen.mapGrid
        out = new Out();
        out.writeShort(maps.length);
        for (int i = 0; i < maps.length; i++) {
            out.writeShort(i + 1);
            out.u8s(maps[i]);
            out.writeByte(i == 1 ? 0 : 1); // type: 1 a town, which the teleporter lists
        }
        out.save("/map/index.bin");
        String[] goods = {"1 金创药 恢复100点生命 4", "4 回气散 恢复100点内力 6", "10 精铁 精炼装备的材料 -",
            "3 大金创药 恢复100点生命 4", "6 大回气散 恢复100点内力 6", "8 九转丹 恢复100点生命 4", "9 玉露丸 恢复100点内力 6",
            "11 药草 村长托你寻回的药草 !"}; // id, name, text, stat restored (- a material, ! task goods)
        out = new Out();
        out.writeShort(goods.length);
        for (String line : goods) {
            String[] g = line.split(" ");
            int id = Integer.parseInt(g[0]);
            out.writeShort(id);
            out.u8s(g[1]);
            out.writeShort(id); // icon /goods/<id>
            image("/goods/" + id, 16, 16, 0xc04040);
            Out bin = new Out();
            bin.u8s(g[2]);
            int type = g[3].equals("-") ? 3 : g[3].equals("!") ? 4 : 1;
            bin.write(new byte[] {0, (byte) type, 0}); // -, type 1 (sold in shops), 3 (sold from the bag) or 4 (task goods), -
            bin.writeShort(id);
            bin.writeShort(0);
            bin.writeByte(0);
            bin.writeInt(20);
            bin.writeInt(10);
            bin.write(type != 1 ? new byte[3] : new byte[] {1, (byte) Integer.parseInt(g[3]), 0, 0, 0, 100, 0, 0}); // +100 fixed; no states, no slots
            bin.save("/goods/" + id + ".bin");
        }
        out.save("/goods/index.bin");
        String[] tasks = {"初到小镇 在镇上四处走走，和镇上的人说说话。", "村长的请托 去见村长，听听他有什么事。",
            "山道除害 打败山道上的妖物。", "寻找药草 为药铺采回山中的药草。"};
        out = new Out();
        out.writeShort(tasks.length);
        for (int i = 0; i < tasks.length; i++) {
            String[] t = tasks[i].split(" ");
            out.writeShort(i + 1);
            out.u8s(t[0]);
            Out text = new Out();
            text.u8s(t[1]);
            text.save("/task/" + (i + 1) + ".bin");
        }
        out.save("/task/index.bin");
        for (String n : "n1 n1t n1b n4 n4t".split(" ")) {
            digits("/other/" + n + ".png", 17, 22, "0123456789-");
        }
        for (String n : "n2 n2t n3 n3t".split(" ")) {
            digits("/other/" + n + ".png", 15, 17, "0123456789+");
        }
        for (String n : "num1 num2 num3".split(" ")) {
            digits("/other/" + n + ".png", 7, 7, "0123456789");
        }
        for (String n : "miss misst crit critt batter batterb e".split(" ")) {
            image("/other/" + n + ".png", 24, 12, 0xe0e000);
        }
        image("/other/map.png", 84, 64, 0x305030); // the minimap's background
        write(cells("/ani/3.bin", 12, 12, 0xffffff, 0xff4040), "/ani/3");
        act(487, 150, 3, -6, -28, null, 0, 1); // the loading icon, riding on the bar
        write(cells("/ani/4.bin", 8, 8, 0xffffff, 0x808080), "/ani/4");
        act(225, 300, 4, -4, -4, null, 0, 1); // the "more" arrow; also the hit effect
        party();
        hud();
        town();
    }

    /** /role/index.bin and two members, each with one band of levels and the actions idle, walk, dash, switch. */
    static void party() throws IOException {
        String[] names = {"林风", "苏雨"};
        int[] colours = {0x3060d0, 0xd06030};
        int[] actions = {0, 1, 14, 16};
        Out index = new Out();
        index.writeShort(names.length);
        for (int r = 1; r <= names.length; r++) {
            index.writeShort(r);
            index.u8s(names[r - 1]);
            sprite(r, colours[r - 1]);
            Out role = new Out();
            role.write(new byte[] {(byte) r, 1, LEVELS, 0}); // class, first and last level, -
            for (int i = 0; i < EQUIP_SLOTS; i++) {
                role.writeShort(new int[][] {{1, 2, 0, 0}, {3, 0, 0, 0}}[r - 1][i]); // worn equipment templates
            }
            role.write(new byte[] {1, 1, 1, LEVELS}); // one band: /role/<r>_1.bin, levels 1..LEVELS
            Out fighting = fighting(r);
            role.writeByte(actions.length * DIRS.length + fighting.size() / 5);
            for (int a : actions) {
                for (int d = 0; d < DIRS.length; d++) {
                    int id = 1000 * r + 10 * a + DIRS[d]; // the animation of action a, facing DIRS[d]
                    role.writeShort(id);
                    role.write(new byte[] {(byte) a, (byte) DIRS[d], 2}); // side 2: town and fight maps
                    int[] body = {-8, -12, 16, 12};
                    if (a == 0) {
                        act(id, 400, r, -12, -32, body, d);
                    } else if (a == 14) {
                        act(id, 80, r, -12, -32, body, d + 3, d, d + 3);
                    } else {
                        act(id, 150, r, -12, -32, body, d, d + 3);
                    }
                }
            }
            role.write(fighting.buffer.toByteArray());
            role.save("/role/" + r + ".bin");
            Out band = new Out();
            for (int l = 1; l <= LEVELS; l++) {
                band.writeByte(l);
                band.writeInt(100 * (l - 1)); // EXP from level l - 1 to level l
                for (int v : new int[] {10 + 3 * l, 5 + 2 * l, 8 + 2 * l, 5 + 2 * l, 100 + 20 * l, 10, 50 + 10 * l, 5, 6, 0, 10, 5}) {
                    band.writeShort(v);
                }
            }
            band.save("/role/" + r + "_1.bin");
        }
        index.save("/role/index.bin");
    }

    /** HUD panels 1 (role), 2 (target), 3 (hotkeys), 5 (messages), 7 (map name) and their widget kinds. */
    static void hud() throws IOException {
        write(cells("/ui/100.bin", 32, 32, 0x3060d0, 0xd06030), "/ui/100.png"); // portraits
        write(cells("/ui/101.bin", 60, 6, 0xe02020, 0x2040e0, 0xe0c020), "/ui/101.png"); // HP, MP, EXP bars
        write(cells("/ui/102.bin", 24, 24, 0x404040, 0xffffff), "/ui/102.png"); // cooldown, hotkey cursor
        mp(1, 100, 0, 100, 1);
        mp(2, 101, 0);
        mp(3, 101, 1);
        mp(4, 101, 2);
        mp(9, 101, 0, 101, 0, 101, 0, 101, 0);
        mp(10, 102, 0, 102, 1);
        for (int kind : new int[] {5, 6, 8, 40}) {
            mp(kind);
        }
        Out ui = hud(0, 0, 120, 40, 5);
        widget(ui, 4, 4, 32, 32, 1, 0);
        widget(ui, 40, 4, 40, 7, 8, 0);
        for (int i = 0; i < 3; i++) {
            widget(ui, 40, 14 + 8 * i, 60, 6, 2 + i, 0);
        }
        ui.save("/ui/1.ui");
        ui = hud(0, 0, 100, 30, 3);
        widget(ui, 4, 2, 70, 14, 5, 0);
        widget(ui, 80, 4, 20, 7, 6, 0);
        widget(ui, 4, 20, 60, 6, 9, 0);
        ui.save("/ui/2.ui");
        ui = hud(0, 0, 116, 32, 8);
        for (int i = 0; i < 4; i++) {
            element(ui, 4 + 28 * i, 4, 24, 24, 3, 0, 0x404870);
            widget(ui, 4 + 28 * i, 4, 24, 24, 10, i);
        }
        ui.save("/ui/3.ui");
        ui = hud(0, 108, 200, 20, 1); // below panel 1 and the minimap
        widget(ui, 4, 1, 192, 18, 40, 0);
        ui.save("/ui/5.ui");
        ui = hud(0, 0, 120, 22, 1);
        widget(ui, 0, 2, 120, 18, 27, 8);
        ui.save("/ui/7.ui");
    }

    /**
     * Map 1, a small town of 20 x 15 cells: # wall, . grass, = road, ~ water, H a house (blocked, drawn by a
     * /cell/1 tile). Entities: the spawn point of a new game (kind 6, mode 1).
     */
    static void town() throws IOException {
        String[] rows = {
            "####################",
            "#..................#",
            "#..HHHH......HHHH..#",
            "#..HHHH......HHHH..#",
            "#..HHHH......HHHH..#",
            "#....=........=....#",
            "#....=........=....#",
            "#==================#",
            "#.........=........#",
            "#........~~........#",
            "#........~~........#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################"};
        write(cells("/mapblock/1.bin", TILE, TILE, 0x50a040, 0xc0a060, 0x606060, 0x3070e0), "/mapblock/1");
        image("/cell/1", 4 * TILE, 3 * TILE, 0x904020);
        Out map = grid("青石镇", rows, 0);
        Out entities = new Out();
        spawn(entities, 10 * TILE + 12, 12 * TILE + 12, 1, 1);
        int count = 1 + townPeople(entities) + townGates(entities) + townShops(entities) + townSales(entities);
        map.writeShort(count);
        map.write(entities.buffer.toByteArray());
        map.writeShort(2); // house tiles: cell id, transform, layer 0 (depth sorted), -, x, top y, -, -
        for (int x : new int[] {3, 13}) {
            map.write(new byte[] {0, 1, 0, 0, 0});
            map.writeShort(x * TILE);
            map.writeShort(2 * TILE);
            map.writeInt(0);
        }
        for (int c = 0; c < rows[0].length(); c++) {
            for (String row : rows) {
                map.writeByte("#~H".indexOf(row.charAt(c)) >= 0 ? 1 : 0);
            }
        }
        map.save("/map/1.map");
    }

    /** The town's people, chest, teleporter and scripts; returns how many entities it wrote. */
    static int townPeople(Out e) throws IOException {
        people();
        e.writeByte(1); // the elder, map NPC 1: talk script 10 gives and takes task 2
        e.writeShort(1);
        e.write(new byte[] {0, 0, 0, 1, 0}); // no shop, mode 0, facing down, active
        tail(e, 10, 7, 12, 601, 0);
        e.writeByte(5); // a chest: 2 x goods 1, 1 x equipment 7, 500 gold; opens (state 11) with 603
        e.writeShort(2);
        e.write(new byte[] {1, 3, 3, 0, 1, 0, 2, 4, 0, 7, 0, 1, 99, 0, 0, 1, (byte) 0xf4});
        tail(e, 0, 8, 13, 602, 0, 603, 11);
        e.writeByte(6); // the teleporter (mode 2)
        e.writeShort(3);
        e.writeShort(0);
        e.write(new byte[] {2, 1});
        tail(e, 0, 3, 11, 604, 0);
        exit(e, 4, 3, 2, 1, 8); // the way west to map 3
        spawn(e, 2 * TILE + 12, 8 * TILE + 12, 3, 3);
        return 5;
    }

    /**
     * The talk boxes 65 (portrait left) and 64 (portrait right), the teleport list 36, two portraits, the
     * NPCs' looks, the scripts, the spirit /npc/1.bin, map 3 and the ending story.
     */
    static void people() throws IOException {
        mp(41);
        mp(42, 0xffffff, 4, 225); // text colour, line gap, the "more" arrow
        mp(39, 0xffffff, 0xffff00); // a list row, the chosen row
        for (int box = 0; box < 2; box++) { // showMessage type 0 -> 65, type 1 -> 64
            Out ui = hud(0, 226, 240, 94, 3);
            widget(ui, 4 + 180 * box, 4, 52, 86, 41, box);
            widget(ui, 62 - 54 * box, 4, 170, 18, 27, 5);
            widget(ui, 62 - 54 * box, 26, 170, 60, 42, 0);
            ui.save("/ui/" + (65 - box) + ".ui");
        }
        Out ui = hud(20, 60, 200, 144, 6);
        for (int i = 0; i < 6; i++) {
            widget(ui, 10, 6 + 22 * i, 180, 20, 39, 100 + i);
        }
        ui.save("/ui/36.ui");
        for (int h = 1; h <= 2; h++) {
            image("/head/" + h, 48, 64, h == 1 ? 0x8a5a2b : 0xe0e0f0);
            bytes("/head/" + h + ".bin", new byte[2]); // width 0: the whole image
        }
        // image 60: elder, closed chest, open chest, teleporter, portal, spirit
        write(cells("/ani/60.bin", 24, 32, 0x8a5a2b, 0xd0a020, 0x604010, 0x8040c0, 0x40e0e0, 0xe0e0f0), "/ani/60");
        int[] body = {-8, -12, 16, 12};
        int[] ids = {601, 602, 603, 604, 754, 605};
        for (int i = 0; i < ids.length; i++) { // the open chest (603) plays its two frames once, then it is gone
            act(ids[i], 200, 60, -12, -32, body, i == 2 ? new int[] {1, 2} : new int[] {i});
        }
        script(10, // the elder: R5 = 0 not asked, 1 task 2 running (jump to command 12), 2 done (22)
            c(0x14, 0, 1, 0, 0, "村长：年轻人，你回来了。"),
            calc(8, "R5", "L1"), c(2, 12), c(4, 22),
            c(0x15, 4, 0, "药铺缺药草，镇外山道的山狼常叼着药草，你能帮我寻回三株吗？|愿意|不了"),
            calc(8, "R13", "L1"), c(3, 10),
            c(0x17, 2, 2, 11, 3, 0), calc(9, "R5", "L1"), c('c'), // task 2: task goods 11 (药草) x 3, counter V0
            c(0x14, 0, 1, 0, 0, "村长：那好吧，改日再说。"), c('c'),
            calc(8, "W11", "L3"), c(5, 20),
            c(0x18, 2), calc(0xd, "W11", "L3"), calc(0xc, "H22", "L300"), calc(9, "R5", "L2"),
            c(0x15, 2, 0, "任务完成：村长的请托，获得300金钱"), c('c'),
            c(0x14, 0, 1, 0, 0, "村长：药草还不够三株，镇外山道的山狼身上或许还有。"), c('c'),
            c(0x14, 0, 1, 0, 0, "村长：多谢你了。镇西的传送阵能把你送到去过的地方。"), c('c'));
        script(11, // 幽林: the spirit (spawned NPC 4) appears, fade in, the camera on it as it walks down, a pause, back
            c('!', 0, 1, 5 * TILE + 12, 2 * TILE + 12, 1), c(',', 0, 0), c('%', 2, 4, 0),
            c(')', 2, 4, 5 * TILE + 12, 5 * TILE + 12, 1), c('&', 1), c('%', 1, 0, 0), c('c'));
        script(12, // the spirit: the ending, or a fade out back to the town
            c(0x14, 1, 2, 0, 0, "山神：少年，你已走到了旅程的尽头。"),
            c(0x15, 4, 0, "是否结束旅程？|是|否"),
            calc(8, "R13", "L1"), c(3, 5), c('+', 999, 0),
            c(0x14, 1, 2, 0, 0, "山神：那就再去走走吧。"), c(',', 1, 0), c('$', 1), c(',', 0, 0), c('c'));
        Out npc = new Out();
        npc.u8s("山神");
        npc.writeShort(0); // no move script
        npc.writeShort(12);
        npc.writeByte(0);
        slots(npc, 605, 0);
        npc.save("/npc/1.bin");
        forest();
        Out end = new Out();
        end.writeUTF("山神散去，林中的雾气也随之消散。|青石镇的药农们又能上山采药了，镇上的药铺重新热闹起来。|"
            + "林风和苏雨的故事，在镇上流传了很久很久……");
        end.save("/end.dat");
    }

    /** Map 3, 幽林: a town-type map of 12 x 14 cells with a map script (11), the way back east and a teleport pad. */
    static void forest() throws IOException {
        String[] rows = {"############", "#..........#", "#..~~......#", "#..~~......#", "#..........#",
            "#..........#", "#..........#", "#..........#", "#..........#", "#.......~~.#", "#.......~~.#",
            "#..........#", "#..........#", "############"};
        Out map = grid("幽林", rows, 0);
        map.writeShort(4);
        map.write(new byte[] {0, 1, 0, 11, 0, 0, 0, 0, 0, 0}); // the map script 11
        exit(map, 4, 1, 3, 10, 5); // the way back to the town
        spawn(map, 9 * TILE + 12, 5 * TILE + 12, 2, 1);
        map.writeByte(6); // the teleport pad (mode 3)
        map.writeInt(0);
        map.write(new byte[] {3, 1});
        tail(map, 0, 6, 8);
        map.writeShort(0); // no tiles
        for (int c = 0; c < rows[0].length(); c++) {
            for (String row : rows) {
                map.writeByte("#~".indexOf(row.charAt(c)) >= 0 ? 1 : 0);
            }
        }
        map.save("/map/3.map");
    }

    /** An NPC record's tail: its action script (if any), its cell, and its looks as (animation, action) pairs. */
    static void tail(Out e, int script, int tx, int ty, int... looks) throws IOException {
        e.writeByte(script > 0 ? 1 : 0);
        if (script > 0) {
            e.writeShort(script);
            e.writeByte(1);
        }
        e.writeShort(tx * TILE + 12);
        e.writeShort(ty * TILE + 12);
        slots(e, looks);
    }

    /** Action slots: count, then (animation, action, direction 1 = down, side 2) each. */
    static void slots(Out e, int... looks) throws IOException {
        e.writeByte(looks.length / 2);
        for (int i = 0; i < looks.length; i += 2) {
            e.writeShort(looks[i]);
            e.write(new byte[] {(byte) looks[i + 1], 1, 2});
        }
    }

    /** /script/<id>.scr: commands of 16-bit chars, an opcode and its arguments (ints, or text). */
    static void script(int id, Object[]... commands) throws IOException {
        Out out = new Out();
        out.writeShort(commands.length);
        for (Object[] command : commands) {
            StringBuilder s = new StringBuilder();
            for (Object arg : command) {
                s.append(arg instanceof Integer ? (Object) (char) (int) (Integer) arg : arg);
            }
            out.writeShort(s.length());
            out.writeChars(s.toString());
        }
        out.save("/script/" + id + ".scr");
    }

    static Object[] c(Object... args) {
        return args;
    }

    /** Compare (8), arithmetic or assignment: the left operand's length, left, a separator, right. */
    static Object[] calc(int op, String left, String right) {
        return c(op, left.length(), left, ",", right);
    }

    /** The town's ways out to the fight maps; returns how many entities it wrote. */
    static int townGates(Out e) throws IOException {
        exit(e, 5, 2, 3, 18, 8); // the way east to map 2, and where one comes back
        spawn(e, 16 * TILE + 12, 8 * TILE + 12, 2, 2);
        return 2;
    }

    /** the party's body box (box 0), as in party() */
    static final int[] BODY = {-8, -12, 16, 12};

    /**
     * Combat: map 2 with its monsters and boss (/enemy/1..3), the skill records (/skill: the book the
     * skill tree lists, the boss's 301..306, the monster's heal 310), the states (/state/1..4), the hit
     * effects (Screen.animationIds 5900..5902) and the loot bag 765. Images: 50 field monsters, 51 the
     * boss, 52 effects.
     */
    static void combat() throws IOException {
        write(cells("/ani/50.bin", 24, 24, 0x806040, 0xa08060, 0xd0b090, 0x8050c0, 0xa070e0, 0xd0a0ff, 0x505050), "/ani/50");
        write(cells("/ani/51.bin", 40, 48, 0x902020, 0xb03030, 0xe05050, 0xff8040, 0x404040), "/ani/51");
        write(cells("/ani/52.bin", 16, 16, 0xffff40, 0xff9020, 0xc040ff, 0x40e040, 0x60a0ff, 0xffffff, 0xff2020,
            0xe0c000, 0x202020, 0x806020, 0xff80c0, 0xff4000), "/ani/52");
        for (int i = 0; i < 3; i++) { // hit effects by weapon grade 1-3, 4-6, 7-9
            act(5900 + i, 60, 52, -8, -24, null, new int[][] {{0, 5, 0}, {1, 0, 1}, {6, 1, 6}}[i]);
        }
        act(765, 300, 52, -8, -14, null, 7, 7); // the loot bag
        // name, kind (4 freezes), effectType (0 lowers or hurts, 1 raises), valueMode (0 an amount, 1 %), (stat, value)...
        String[] states = {"灼烧 0 0 0 4 8", "冰冻 4 0 1", "攻击提升 1 1 1 0 30 2 30", "防御提升 1 1 1 1 50 3 50"};
        for (int s = 1; s <= states.length; s++) {
            String[] w = states[s - 1].split(" ");
            Out st = new Out();
            st.u8s(w[0]);
            st.u8s("");
            st.write(new byte[] {Byte.parseByte(w[1]), 0, Byte.parseByte(w[2]), 0, Byte.parseByte(w[3])});
            int[] v = new int[12];
            for (int i = 4; i < w.length; i += 2) {
                v[Integer.parseInt(w[i])] = Integer.parseInt(w[i + 1]);
            }
            for (int x : v) {
                st.writeShort(x);
            }
            st.write(new byte[] {0, 1});
            st.save("/state/" + s + ".bin");
            act(7400 + s, 150, 52, -8, s >= 3 ? -44 : -30, null, new int[] {11, 4, 5, 4}[s - 1], 0);
            Out look = new Out();
            look.writeByte(DIRS.length);
            for (int d : DIRS) {
                slot(look, 7400 + s, 15, d);
            }
            look.save("/state/" + s + ".a");
        }
        skillBook();
        String[] boss = {"妖爪 2", "妖火环 6", "追魂火 9", "地裂 8", "扇火 10", "妖气 11"};
        for (int i = 0; i < 2; i++) { // casting; the cast of 妖气 (kind 11) hurts what it touches
            strike(7300 + i, 300, 51, -20, -48, new int[] {-16, -32, 32, 32}, i == 0 ? null : new int[] {-40, -50, 80, 60}, 3, 2);
        }
        strike(7312, 80, 52, -8, -8, null, new int[] {-6, -6, 12, 12}, 2, 11); // the fire it throws
        // where the ground will split: its attack box is an empty one above the ground, so it hurts nothing
        strike(7317, 150, 52, -8, -8, null, new int[] {0, -60, 0, 0}, 8, 8, 8, 8);
        strike(7315, 100, 52, -8, -8, null, new int[] {-24, -24, 48, 48}, 9, 9, 9);
        for (int k = 1; k <= boss.length; k++) {
            int kind = Integer.parseInt(boss[k - 1].split(" ")[1]);
            Out a = new Out();
            a.writeByte(kind == 2 ? 0 : kind == 11 ? 3 : kind == 8 ? 7 : 4);
            for (int d = 0; kind != 2 && d < DIRS.length; d++) {
                slot(a, kind == 11 ? 7301 : 7300, 8, DIRS[d]);
                if (kind == 8) { // the split ground is looked up by the boss's facing
                    slot(a, 7315, 15, DIRS[d]);
                }
            }
            if (kind == 8) {
                slot(a, 7317, 17, 1);
            } else if (kind != 2 && kind != 11) {
                slot(a, 7312, 12, 1);
            }
            skill(300 + k, boss[k - 1].split(" ")[0], 1, kind, 0, 0, 0, 0, null, null, kind == 2 ? null : a);
        }
        act(7320, 100, 52, -8, -36, null, 3, 5, 3);
        Out heal = new Out();
        heal.writeByte(1);
        slot(heal, 7320, 15, 1);
        skill(310, "回血", 1, 1, 0, 0, 0, 150, new int[][] {{1, 4, 1, 30}}, null, heal); // 30 % of its HP
        int[] stats = {3, 10, 2, 10, 60, 0, 0, 0, 0, 0, 0, 0};
        enemy(1, "山狼", 1, new int[] {72, 0, 0, 2}, stats, new int[][] {{0, 0, 150, 100}, {3, 1, 1, 100}, {3, 11, 1, 100}, {1, 0, 30, 100}},
            new int[0][], looks(5100, 50, 24, 24, 0, 6, new int[] {-34, -34, 68, 46}));
        stats = new int[] {2, 10, 3, 10, 90, 0, 0, 0, 0, 0, 0, 0};
        act(5212, 80, 52, -8, -24, null, 2, 2); // its shot
        enemy(2, "树精", 2, new int[] {110, 60, 100, 1}, stats, new int[][] {{0, 0, 120, 100}, {1, 0, 20, 100}, {3, 4, 1, 50}},
            new int[][] {{310, 1}}, looks(5200, 50, 24, 24, 3, 6, new int[] {-34, -34, 68, 46}, 5212, 12));
        stats = new int[] {4, 15, 4, 15, 200, 0, 0, 0, 0, 0, 0, 0};
        enemy(3, "山妖王", 5, new int[] {40, 0, 120, 1}, stats, new int[][] {{0, 0, 500, 100}, {1, 0, 1000, 100}, {3, 1, 5, 100}},
            new int[][] {{301, 30}, {302, 15}, {303, 15}, {304, 15}, {305, 15}, {306, 10}},
            looks(5300, 51, 40, 48, 0, 4, new int[] {-44, -52, 88, 64}));
        fightMap();
    }

    /**
     * The records of the skill tree's skills (their ids, names, ranks, icons and the skill needed
     * first are those of skills()): kind 3 strikes all round (attack +20 % a rank while it lasts, and
     * maybe a state on the monsters hit), kind 7 a buff, kind 1 a heal (15 % + 5 % a rank). They cost
     * 10 MP a rank; the cooldowns count ticks (two a frame). Member t casts with /ani/7<t>00..02.
     */
    static void skillBook() throws IOException {
        String[] book = {"劈斩 3 0 连环斩 3 0 旋风斩 3 0 破甲 3 0 疾风步 7 3 金钟罩 7 4 怒斩 3 1 剑气 3 0",
            "连射 3 0 穿云箭 3 0 散射 3 0 冰箭 3 2 火箭 3 1 回春 1 0 轻身 7 4 落星 3 0"};
        for (int t = 1; t <= 2; t++) {
            String[] w = book[t - 1].split(" ");
            for (int d = 0; d < DIRS.length; d++) {
                act(7000 + 100 * t + d, 120, t, -12, -32, BODY, d + 3, d);
            }
            for (int s = 0; s < 8; s++) {
                int kind = Integer.parseInt(w[3 * s + 1]), state = Integer.parseInt(w[3 * s + 2]);
                int look = 7000 + 100 * t + 10 + s;
                if (kind == 3) {
                    strike(look, 100, 52, -8, -24, null, new int[] {-44, -52, 88, 68}, state == 2 ? 4 : 11, 0);
                } else if (kind == 1) {
                    act(look, 100, 52, -8, -40, null, 3, 5, 3);
                }
                // the cast (8) and the effect (15); a buff has neither and works at once (a cast would
                // hold the hero in state 8: the skill is over before the cast, whose end needs it)
                Out a = kind == 7 ? null : new Out();
                if (a != null) {
                    a.writeByte(2 * DIRS.length);
                }
                for (int d = 0; a != null && d < DIRS.length; d++) {
                    slot(a, 7000 + 100 * t + d, 8, DIRS[d]);
                    slot(a, look, 15, DIRS[d]);
                }
                for (int r = 1; r <= 5; r++) {
                    int[][] bonus = {kind == 1 ? new int[] {4, 4, 1, 10 + 5 * r} : new int[] {0, 0, 1, 100 + 20 * r}};
                    int[][] states = state == 0 ? null : new int[][] {{state, kind == 7 ? 100 : 30, kind == 7 ? 4 + 2 * r : 2 + r}};
                    skill(t * 100 + s * 10 + r, w[3 * s] + r + "重", r, kind, t * 10 + s, s >= 4 && r == 1 ? t * 100 + (s - 4) * 10 + 2 : 0,
                        10 * r, kind == 3 ? 200 : kind == 1 ? 300 : 600, kind == 7 ? null : bonus, states, a);
                }
            }
        }
    }

    /**
     * /skill/<id>.bin and its slots /skill/<id>.a (none if slots is null): the name, rank, kind, icon, the
     * skill needed first, the MP cost and the cooldown, the stat changes {stat, stat, formula 0 add / 1 %,
     * amount} (a heal: the stat whose maximum counts, the stat raised; a monster's heal: formula first)
     * and the states {id, chance %, seconds}.
     */
    static void skill(int id, String name, int rank, int kind, int icon, int needs, int mp, int cool, int[][] bonus,
            int[][] states, Out slots) throws IOException {
        Out out = new Out();
        out.u8s(name);
        out.write(new byte[] {(byte) rank, 0, (byte) kind, 0});
        out.writeShort(icon);
        out.writeByte(needs > 0 ? 1 : 0);
        if (needs > 0) {
            out.writeByte(0);
            out.writeShort(needs);
        }
        out.writeByte((mp > 0 ? 1 : 0) + (cool > 0 ? 1 : 0));
        if (mp > 0) {
            out.write(new byte[] {2, 6, 0}); // MP, a fixed amount
            out.writeShort(mp);
        }
        if (cool > 0) {
            out.write(new byte[] {3, 0, 0});
            out.writeShort(cool);
        }
        out.writeByte(bonus == null ? 0 : bonus.length);
        for (int i = 0; bonus != null && i < bonus.length; i++) {
            out.write(new byte[] {(byte) bonus[i][0], 0, (byte) bonus[i][1], 0, (byte) bonus[i][2]});
            out.writeShort(bonus[i][3]);
        }
        out.writeByte(states == null ? 0 : states.length);
        for (int i = 0; states != null && i < states.length; i++) {
            out.writeShort(states[i][0]);
            out.write(new byte[] {(byte) states[i][1], (byte) states[i][2]});
        }
        out.writeByte(slots == null ? 0 : 1);
        out.save("/skill/" + id + ".bin");
        if (slots != null) {
            slots.save("/skill/" + id + ".a");
        }
    }

    /**
     * /enemy/<id>.bin: the name, the level shown, {reach (aggro; the boss's melee), heal below this %
     * of HP (with its kind-1 skill), shot range (0: melee; the boss: how far its homing fire may stray),
     * speed}, the 12 stats, the drops {type 0 EXP / 1 gold / 3 goods, id, amount, chance %}, the skills
     * {id, weight} and the looks.
     */
    static void enemy(int id, String name, int level, int[] ai, int[] stats, int[][] drops, int[][] skills, Out looks)
            throws IOException {
        Out out = new Out();
        out.u8s(name);
        out.u8s("" + level);
        out.writeInt(0);
        for (int v : ai) {
            out.writeByte(v);
        }
        for (int v : stats) {
            out.writeShort(v);
        }
        out.writeByte(0);
        out.writeByte(drops.length);
        for (int[] d : drops) {
            out.writeByte(d[0]);
            out.writeShort(d[1]);
            out.writeShort(d[2]);
            out.writeByte(d[3]);
        }
        out.writeByte(skills.length);
        for (int[] s : skills) {
            out.writeShort(s[0]);
            out.writeByte(s[1]);
        }
        out.write(looks.buffer.toByteArray());
        out.save("/enemy/" + id + ".bin");
    }

    /**
     * A monster's looks /ani/<base + action>, from the cells stand, stand + 1 (a step), stand + 2 (its
     * strike) and corpse of a w x h image: 0 standing, 1 walking, 2 striking (with the attack box hit), 9
     * hit, 11 dying; their slots facing up, down and right, then the extra (animation, action) slots.
     */
    static Out looks(int base, int image, int w, int h, int stand, int corpse, int[] hit, int... extra) throws IOException {
        int[] body = {4 - w / 2, 4 - h / 2 - h / 4, w - 8, h / 2 + h / 4 - 4};
        act(base, 400, image, -w / 2, -h, body, stand);
        act(base + 1, 150, image, -w / 2, -h, body, stand, stand + 1);
        strike(base + 2, 150, image, -w / 2, -h, body, hit, stand + 2, stand + 2, stand);
        act(base + 9, 80, image, -w / 2, -h, body, stand + 2, stand);
        act(base + 11, 150, image, -w / 2, -h, body, stand, corpse, corpse);
        Out slots = new Out();
        slots.writeByte(5 * DIRS.length + extra.length / 2);
        for (int a : new int[] {0, 1, 2, 9, 11}) {
            for (int d : DIRS) {
                slot(slots, base + a, a, d);
            }
        }
        for (int i = 0; i < extra.length; i += 2) {
            slot(slots, extra[i], extra[i + 1], 1);
        }
        return slots;
    }

    /**
     * Map 2, 镇外山道: a fight map (layout 2) of 30 x 16 cells: # cliff (not even flown over), ~ a pond (flown
     * over, not landed on). Entities: the map script 20 (fade in; the first time, task 3: kill three wolves,
     * counted in V3, with R10 = 1 once given), the way back to the town and where one arrives from it, the
     * wolf (enemy 1) and the spirit (2), the boss (3), and in front of it an unseen strip across the map (map
     * NPC 3, script 21) that stops the player, starts the boss fight and goes; once the boss is down (B3),
     * the script gives back the control the boss took.
     */
    static void fightMap() throws IOException {
        String[] rows = new String[16];
        for (int r = 0; r < rows.length; r++) {
            rows[r] = r == 0 || r == 15 ? "##############################"
                : r == 4 || r == 5 ? "#.~~~~.......................#" : r == 8 ? "#============================#"
                : "#............................#";
        }
        Out map = grid("镇外山道", rows, 2);
        map.writeShort(7);
        map.write(new byte[] {0, 1, 0, 20, 0, 0, 0, 0, 0, 0}); // the map script 20
        exit(map, 6, 1, 2, 1, 8); // the way back to the town
        spawn(map, 3 * TILE + 12, 8 * TILE + 12, 3, 1);
        int[][] field = {{1, 5, 30, 9, 12}, {2, 8, 20, 15, 5}}; // enemy, respawn seconds, wander radius, cell
        for (int[] m : field) {
            map.writeByte(2);
            map.writeShort(m[0]);
            map.writeShort(m[1]);
            map.write(new byte[] {(byte) m[2], 0});
            map.writeShort(m[3] * TILE + 12);
            map.writeShort(m[4] * TILE + 12);
            map.writeByte(0);
        }
        map.writeByte(3); // the boss, facing left
        map.writeShort(3);
        map.write(new byte[] {2, 0});
        map.writeShort(26 * TILE + 12);
        map.writeShort(8 * TILE + 12);
        map.writeByte(0);
        map.writeByte(9); // the spot that starts the fight: an unseen strip across the map
        map.writeShort(7);
        map.writeShort(0);
        map.write(new byte[] {0, 1, 0});
        strike(5400, 1000, -1, 0, 0, new int[] {-12, -200, 24, 400}, null, 0);
        tail(map, 21, 22, 8, 5400, 0);
        map.writeShort(0); // no tiles
        for (int c = 0; c < rows[0].length(); c++) {
            for (String row : rows) {
                map.writeByte("~#".indexOf(row.charAt(c)) + 1); // 0 open, 1 pond, 2 cliff
            }
        }
        map.save("/map/2.map");
        script(20, c(',', 0, 0), calc(8, "R10", "L0"), c(3, 5), calc(9, "R10", "L1"), c(0x17, 3, 3, 1, 3, 3), c('c'));
        // the strip goes when the fight starts; the script, the talk's runner, then runs on from the scene
        script(21, calc(8, "B3", "L0"), c(3, 12),
            c(0x15, 2, 0, "山妖王：何人胆敢闯我山道！"), c('3', 0), // no party switch in the fight
            c('0', 3, 3, 1), c(' ', 6, 3), c('&', 1), calc(8, "B3", "L0"), c(2, 6), // fight; wait till it is down
            c('1', 1), c('3', 1), c('*', 2, 5903, 0, 0, 0, 4), // control and switching back; a light on the hero, waited for
            c(0x15, 2, 0, "山妖王倒下了，山道恢复了平静。"), c(' ', 6, 3), c('c'));
        act(5903, 100, 52, -8, -40, null, 5, 0, 5, 0);
    }

    /** One action slot: the animation, its action and direction, for town and fight maps (side 2). */
    static void slot(Out out, int id, int action, int dir) throws IOException {
        out.writeShort(id);
        out.write(new byte[] {(byte) action, (byte) dir, 2});
    }

    /** As act, each frame also with the attack box {x, y, w, h} (box id 1) if given; image -1 draws nothing. */
    static void strike(int id, int ms, int image, int dx, int dy, int[] body, int[] hit, int... cells) throws IOException {
        Out out = new Out();
        out.writeShort(0);
        out.writeByte(cells.length);
        for (int cell : cells) {
            out.writeShort(ms);
            out.writeByte(image < 0 ? 0 : 1);
            if (image >= 0) {
                out.write(new byte[] {(byte) image, (byte) cell});
                out.writeShort(dx);
                out.writeShort(dy);
                out.writeByte(0);
            }
            int[][] boxes = {body, hit};
            out.writeByte((body == null ? 0 : 1) + (hit == null ? 0 : 1));
            for (int b = 0; b < 2; b++) {
                for (int i = 0; boxes[b] != null && i < 5; i++) {
                    out.write(i == 0 ? new byte[] {(byte) b} : new byte[] {(byte) (boxes[b][i - 1] >> 8), (byte) boxes[b][i - 1]});
                }
            }
        }
        out.save("/ani/" + id + ".act");
    }

    /**
     * A party member's fighting actions, their slots (returned) and animations: member 0 (林风, r 1)
     * strikes four times (2..5) with the attack box in front; member 1 (苏雨, r 2) draws the bow (2) and
     * the blasts land on its target (3..5). Both fly (6 still, 7 moving), take off and land (10), mark the
     * target (17), are hit by a shot (13) and level up (18).
     */
    static Out fighting(int r) throws IOException {
        int[][] reach = {{-14, -46, 28, 30}, {-14, -8, 28, 30}, {0, -30, 30, 30}}; // up, down, right
        Out slots = new Out();
        for (int d = 0; d < DIRS.length; d++) {
            int base = 1000 * r + DIRS[d];
            for (int a = 2; a <= 5; a++) {
                slot(slots, base + 10 * a, a, DIRS[d]);
                if (r == 1) {
                    strike(base + 10 * a, 90, r, -12, -32, BODY, reach[d], d + 3, d);
                } else if (a == 2) {
                    act(base + 10 * a, 150, r, -12, -32, BODY, d + 3, d);
                } else {
                    strike(base + 10 * a, 90, 52, -8, -24, null, new int[] {-16, -30, 32, 32}, 1, 0);
                }
            }
            slot(slots, base + 60, 6, DIRS[d]);
            act(base + 60, 400, r, -12, -44, BODY, d);
            slot(slots, base + 70, 7, DIRS[d]);
            act(base + 70, 120, r, -12, -44, BODY, d, d + 3);
            slot(slots, base + 100, 10, DIRS[d]);
            act(base + 100, 100, r, -12, -38, BODY, d, d);
            slot(slots, base + 170, 17, DIRS[d]);
            act(base + 170, 300, 52, -8, -48, null, 10, 10);
        }
        slot(slots, 1000 * r + 131, 13, 1);
        act(1000 * r + 131, 80, 52, -8, -20, null, 6, 6, 6);
        slot(slots, 1000 * r + 181, 18, 1);
        act(1000 * r + 181, 150, 52, -8, -52, null, 5, 5, 5);
        return slots;
    }

    /**
     * What the town sells by SMS: a guard whose script asks for the activation (purchase type 4, then
     * R16 tells whether it was paid), and the stand offering equipment 440 (purchase type 6) in panel 37.
     */
    static int townSales(Out e) throws IOException {
        e.writeByte(1); // the guard
        e.writeShort(14);
        e.write(new byte[] {0, 0, 0, 1, 0});
        tail(e, 13, 10, 6, 601, 0);
        e.writeByte(5); // the equipment stand: subtype 0, count 1, equipment 440
        e.writeShort(15);
        e.writeByte(0);
        e.writeShort(1);
        e.writeShort(440);
        tail(e, 0, 4, 13, 604, 0);
        script(13,
            c(0x14, 0, 1, 0, 0, "守卫：前方山道危险，激活正版后方可通行。"),
            calc(8, "R16", "L1"), c(2, 8),
            c('4', 16),
            calc(8, "R16", "L1"), c(2, 8),
            c(0x14, 0, 1, 0, 0, "守卫：尚未激活正版。"), c('c'),
            c(0x14, 0, 1, 0, 0, "守卫：已激活正版，右软键可以打开短信商城。"), c('c'));
        Out ui = hud(20, 80, 200, 120, 2);
        widget(ui, 10, 10, 180, 20, 27, 3); // the offered equipment's name
        widget(ui, 10, 34, 180, 60, 24, 4); // its description
        ui.save("/ui/37.ui");
        return 2;
    }

    /** The town's shopkeepers; returns how many entities it wrote. */
    static int townShops(Out e) throws IOException {
        // image 91: the druggist (goods: shop mode 2), the smith (weapons: 1), the tailor (armour, ornaments: 0)
        write(cells("/ani/91.bin", 24, 32, 0x30a030, 0x707070, 0xa06090), "/ani/91");
        int[][] shops = {{2, 12, 11}, {1, 15, 11}, {0, 18, 11}}; // shop mode, cell x, y: 3 cells apart, served from below
        for (int i = 0; i < shops.length; i++) {
            act(910 + i, 400, 91, -12, -32, BODY, i);
            e.writeByte(1);
            e.writeShort(11 + i);
            e.writeShort(6); // a shop
            e.write(new byte[] {(byte) shops[i][0], 1, 0}); // mode, facing down, active
            tail(e, 0, shops[i][1], shops[i][2], 910 + i, 0);
        }
        return shops.length;
    }

    /**
     * /equip/index.bin and the templates /equip/<id>.bin (layout at the top of unnamed/Equipment.java), each with
     * its icon /equip/<id>. Kind 0 is a weapon; shop mode 0 sells kinds 1 and 8, mode 1 the others. Slots: 1 weapon,
     * 2 armour, 3 helmet, 4 ornament. "notInShop" 1: not sold. Every piece is refined with goods 10.
     */
    static void equipment() throws IOException {
        String[] items = { // id name kind slot level owner notInShop price stat:value,... description
            "1 木剑 0 1 1 0 1 100 0:5 练功用的木剑", "2 布衣 1 2 1 0 1 80 1:4,4:20 粗布缝成的衣服",
            "3 竹弓 0 1 1 1 1 100 2:5 竹子做的短弓", "4 铁剑 0 1 1 0 0 150 0:12 铁匠打造的长剑",
            "5 精钢剑 0 1 5 0 0 200 0:20,10:5 好剑，五级以上才能使用", "6 皮甲 1 2 1 0 0 150 1:8,4:40 结实的皮甲",
            "7 皮帽 1 3 1 0 0 100 1:3,7:2 挡风的皮帽", "8 玉佩 8 4 1 0 0 250 3:5,6:30 温润的玉佩",
            "440 灵玉剑 0 1 1 0 1 500 0:30,10:10 灵气逼人的宝剑，短信购买"};
        Out index = new Out();
        index.writeShort(items.length);
        for (String line : items) {
            String[] f = line.split(" ");
            int id = Integer.parseInt(f[0]);
            index.writeShort(id);
            index.u8s(f[1]);
            index.writeShort(id); // icon /equip/<id>
            image("/equip/" + id, 20, 20, 0x606060 + id * 0x101010);
            Out bin = new Out();
            bin.u8s(f[9]);
            bin.writeShort(id);
            for (int k : new int[] {2, 3, 4, -1, 5, 6}) { // kind, slot, level, 1 star, owner, notInShop
                bin.writeByte(k < 0 ? 1 : Integer.parseInt(f[k]));
            }
            bin.writeInt(Integer.parseInt(f[7]));
            bin.writeInt(Integer.parseInt(f[7]) / 2);
            int[] stats = new int[12];
            for (String s : f[8].split(",")) {
                stats[Integer.parseInt(s.split(":")[0])] = Integer.parseInt(s.split(":")[1]);
            }
            for (int v : stats) {
                bin.writeShort(v);
            }
            bin.write(new byte[] {1, 0, 10, 0, 1, 0}); // 1 x goods 10 (+ base.bin's surcharge) a star; no actions
            bin.save("/equip/" + id + ".bin");
        }
        index.save("/equip/index.bin");
    }

    /**
     * The game menu: header 4 (tabs, gold), pages 20..28 (status, equipment, bag, skills, refine, tasks, -, world
     * map, system), popups 29 (quantity), 30 (equip compare), 31 (goods actions), 32 (equip actions), 33 (hotkeys),
     * 39 (skill actions); the shop 6. Their widget kinds and the cursor, bar and marker images 103..109.
     */
    static void gameMenu() throws IOException {
        frames(103, 24, 24, 0xffff00); // cell cursor
        write(cells("/ui/104.bin", 7, 7, 0xffffff), "/ui/104.png"); // the slash of "a/b"
        frames(105, 56, 14, 0xffff00); // popup row cursor
        frames(106, 100, 20, 0xffff00); // system row cursor
        write(cells("/ui/107.bin", 12, 12, 0x606060, 0xe0c020, 0x40c040), "/ui/107.png"); // task not started, running, done
        frames(108, 20, 20, 0x40c040, 0x4080ff, 0xffff00); // world map: opened, here, chosen
        write(cells("/ui/109.bin", 6, 10, 0xc0c0c0), "/ui/109.png"); // scrollbar thumb
        write(cells("/ani/90.bin", 8, 8, 0xffe020), "/ani/90");
        act(900, 1000, 90, 0, 0, null, 0); // a refine star
        mp(21, 103, 0, 103, 0, 103, 0, 103, 0, 103, 0, 103, 0, 103, 0, 103, 0, 103, 0);
        mp(23, 101, 0, 101, 1, 101, 2, 104, 0); // HP, MP, EXP bars, slash
        mp(24, 0xffffff);
        mp(25, 4, 4, 20, 20, 103, 0); // gaps, cell size, cursor
        mp(26, 103, 0);
        mp(28, 900, 10); // star animation, spacing
        mp(29, 20, 4, 103, 0); // cell width, gap, cursor
        mp(30, 106, 0, 106, 0, 106, 0, 106, 0, 106, 0, 106, 0);
        mp(31, 109, 0);
        mp(32, 103, 0);
        mp(33, 105, 0, 105, 0, 105, 0, 105, 0);
        mp(38, 107, 0, 107, 1, 107, 2);
        mp(48, 108, 0, 108, 1, 108, 2);
        for (int kind : new int[] {22, 36, 37}) {
            mp(kind);
        }
        int[] tabs = {0x806040, 0x4060a0, 0x60a040, 0x8040a0, 0xa08040, 0x40a0a0, 0x606060, 0x308030, 0xa04040};
        Panel p = new Panel(230, 300);
        for (int i = 0; i < 9; i++) {
            p.box(7 + 24 * i, 8, 22, 22, tabs[i]).put(6 + 24 * i, 7, 24, 24, 21, i);
        }
        p.put(8, 284, 100, 8, 23, 22).save(4);
        p = new Panel(220, 230).put(8, 8, 32, 32, 1, 0).put(48, 8, 40, 7, 23, 20).put(48, 20, 100, 7, 23, 21)
            .put(48, 32, 100, 7, 23, 4).put(48, 44, 100, 7, 23, 6).put(160, 8, 50, 60, 22, 0);
        stats(p, 64, 0, 1, 2, 3, 10, 11).put(8, 112, 60, 7, 23, 31).put(118, 112, 60, 7, 23, 29).save(20);
        p = new Panel(220, 230);
        for (int i = 0; i < 4; i++) {
            p.box(8 + 32 * i, 8, 24, 24, 0x404870).put(8 + 32 * i, 8, 24, 24, 26, i);
        }
        p.put(8, 44, 200, 20, 29, 0).put(8, 72, 120, 14, 27, 0).put(8, 88, 90, 8, 28, 0).put(150, 72, 60, 60, 22, 0);
        stats(p, 104, 0, 1, 2, 3, 4, 6).save(21);
        new Panel(220, 230).put(8, 8, 192, 72, 25, 0).put(204, 8, 6, 72, 31, 0).put(8, 86, 200, 14, 27, 4)
            .put(8, 104, 200, 40, 24, 2).put(8, 150, 80, 7, 23, 22).put(120, 150, 80, 7, 23, 23).save(22);
        p = new Panel(220, 230);
        for (int i = 0; i < 8; i++) {
            p.box(8 + 40 * (i % 4), 8 + 40 * (i / 4), 24, 24, 0x404870).put(8 + 40 * (i % 4), 8 + 40 * (i / 4), 24, 24, 32, i);
        }
        p.put(8, 96, 200, 16, 24, 1).put(8, 120, 40, 7, 23, 31).save(23);
        p = new Panel(220, 230).put(8, 8, 200, 20, 29, 1).put(8, 36, 120, 14, 27, 6).put(8, 52, 90, 8, 28, 2);
        stats(p, 66, 0, 1, 2, 3).box(8, 100, 24, 24, 0x404870).put(10, 102, 20, 20, 37, 0).box(48, 100, 24, 24, 0x404870)
            .put(50, 102, 20, 20, 37, 1).put(80, 108, 40, 7, 36, 10).save(24);
        p = new Panel(220, 230);
        for (int i = 0; i < 4; i++) {
            p.put(8, 8 + 18 * i, 170, 16, 39, i).put(190, 10 + 18 * i, 12, 12, 38, i);
        }
        p.put(206, 8, 6, 72, 31, 1).put(8, 84, 200, 80, 24, 0).put(8, 170, 60, 7, 23, 27).save(25);
        new Panel(220, 230).save(26);
        p = new Panel(220, 230).put(0, 80, 220, 16, 27, 9);
        for (int id = 1; id <= 3; id++) { // Screen.mapGrid {{1, 2, 3}}
            p.box(30 + 64 * (id - 1), 40, 20, 20, 0x305030).put(30 + 64 * (id - 1), 40, 20, 20, 48, id);
        }
        p.save(27);
        p = new Panel(220, 230); // back, save, load, sound, help, quit
        for (int i = 0; i < 6; i++) {
            p.box(60, 8 + 26 * i, 100, 20, 0x404870).put(60, 8 + 26 * i, 100, 20, 30, i);
        }
        p.save(28);
        new Panel(160, 50).put(8, 6, 144, 14, 27, 1).put(8, 26, 40, 7, 23, 25).put(60, 26, 60, 7, 23, 24)
            .put(8, 38, 60, 7, 23, 26).save(29);
        p = new Panel(180, 112).put(8, 6, 160, 14, 27, 1).put(8, 22, 90, 8, 28, 2);
        for (int i = 0; i < 6; i++) { // now and with the piece on: attack, defence, ..., HP, MP
            int code = new int[] {0, 1, 2, 3, 4, 6}[i];
            p.put(8, 36 + 12 * i, 50, 7, 23, code).put(90, 36 + 12 * i, 50, 7, 23, 100 + code);
        }
        p.save(30);
        for (int id : new int[] {31, 32, 39}) { // use, quick slot, hotkey, sell / look, sell / upgrade, hotkey
            p = new Panel(60, id == 31 ? 62 : 32);
            for (int i = 0; i < (id == 31 ? 4 : 2); i++) {
                p.box(2, 2 + 15 * i, 56, 14, 0x404870).put(2, 2 + 15 * i, 56, 14, 33, i);
            }
            p.save(id);
        }
        p = new Panel(140, 52);
        for (int i = 0; i < 4; i++) {
            p.box(8 + 32 * i, 4, 24, 24, 0x404870).put(8 + 32 * i, 4, 24, 24, 10, i);
        }
        p.save(33);
        new Panel(220, 180).put(10, 10, 192, 72, 25, 1).put(206, 10, 6, 72, 31, 2).put(10, 88, 130, 14, 27, 2)
            .put(150, 90, 60, 7, 23, 26).put(10, 106, 200, 40, 24, 3).put(10, 156, 80, 7, 23, 22).save(6);
    }

    /**
     * Written by the game menu's issue while the combat data had no skills yet: /ce.bin, a group per class (Role.tier
     * 1, 2) with the equipment it may wear and its skill tree of 8 slots x 5 ranks, skill t*100 + slot*10 + rank;
     * /skill/index.bin and an icon a slot. The records /skill/<id>.bin are skillBook()'s.
     */
    static void skills() throws IOException {
        String[][] names = {{"劈斩", "连环斩", "旋风斩", "破甲", "疾风步", "金钟罩", "怒斩", "剑气"},
            {"连射", "穿云箭", "散射", "冰箭", "火箭", "回春", "轻身", "落星"}};
        String[] wears = {"1 2 4 5 6 7 8", "2 3 6 7 8"};
        Out ce = new Out();
        Out index = new Out();
        ce.writeByte(2);
        index.writeShort(80);
        for (int t = 1; t <= 2; t++) {
            ce.writeByte(t);
            ce.u8s(t == 1 ? "剑客" : "弓手");
            String[] ids = wears[t - 1].split(" ");
            ce.writeShort(ids.length);
            for (String id : ids) {
                ce.writeShort(Integer.parseInt(id));
            }
            ce.writeByte(40);
            for (int s = 0; s < 8; s++) {
                image("/skill/" + (t * 10 + s), 20, 20, 0x2080c0 + s * 0x141000);
                for (int r = 1; r <= 5; r++) {
                    int id = t * 100 + s * 10 + r;
                    ce.writeByte(s + 1);
                    ce.writeShort(id);
                    index.writeShort(id);
                    index.u8s(names[t - 1][s] + r + "重");
                    index.writeShort(t * 10 + s);
                }
            }
        }
        ce.save("/ce.bin");
        index.save("/skill/index.bin");
    }

    /** Kind-23 numbers of the stat codes, two a row from y. */
    static Panel stats(Panel p, int y, int... codes) throws IOException {
        for (int i = 0; i < codes.length; i++) {
            p.put(8 + 110 * (i % 2), y + 14 * (i / 2), 60, 7, 23, codes[i]);
        }
        return p;
    }

    /** A panel of w x h on a background of one colour, its elements counted as they are added. */
    static final class Panel {
        final Out body = new Out();
        final int w, h;
        int n;

        Panel(int w, int h) throws IOException {
            this.w = w;
            this.h = h;
            box(0, 0, w, h, w < 200 ? 0x483068 : 0x202848); // popups stand out
        }

        Panel box(int x, int y, int w, int h, int rgb) throws IOException {
            element(body, x, y, w, h, 3, 0, rgb);
            n++;
            return this;
        }

        Panel put(int x, int y, int w, int h, int kind, int value) throws IOException {
            widget(body, x, y, w, h, kind, value);
            n++;
            return this;
        }

        void save(int id) throws IOException {
            Out out = new Out(); // placed by UiLayout.layout()
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(n);
            out.write(body.buffer.toByteArray());
            out.save("/ui/" + id + ".ui");
        }
    }

    /** Like cells, but each cell is a hollow frame of its colour: a cursor. */
    static void frames(int id, int w, int h, int... rgb) throws IOException {
        cells("/ui/" + id + ".bin", w, h, rgb);
        BufferedImage img = new BufferedImage(w * rgb.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(new Color(rgb[i]));
            g.drawRect(i * w, 0, w - 1, h - 1);
            g.drawRect(i * w + 1, 1, w - 3, h - 3);
        }
        write(img, "/ui/" + id + ".png");
    }

    /**
     * A map's header and tiles: name, size, tile and cell size twice, layout (0 town, 2 fight), block 1;
     * then per cell, column by column: block 0, tile (1 grass or a house, 2 road, 3 wall, 4 water), transform, -.
     */
    static Out grid(String name, String[] rows, int layout) throws IOException {
        Out map = new Out();
        map.u8s(name);
        map.writeShort(rows[0].length());
        map.writeShort(rows.length);
        map.write(new byte[] {TILE, TILE, TILE, TILE, (byte) layout, 1, 1});
        for (int c = 0; c < rows[0].length(); c++) {
            for (String row : rows) {
                map.write(new byte[] {0, (byte) (".=#~H".indexOf(row.charAt(c)) % 4 + 1), 0, 0});
            }
        }
        return map;
    }

    /** A kind-6 mode-0 exit (drawn with the portal 754) to the target map, at cell (tx, ty). */
    static void exit(Out e, int res, int target, int facing, int tx, int ty) throws IOException {
        e.writeByte(6);
        e.writeShort(res);
        e.writeShort(target);
        e.write(new byte[] {0, (byte) facing});
        tail(e, 0, tx, ty);
    }

    /** A kind-6 spawn point: where the hero stands on entering from map `from` (a new game's first map
     * counts as entered from itself: the scene's previous map id starts at GameResources.mode, 1). */
    static void spawn(Out map, int x, int y, int facing, int from) throws IOException {
        map.writeByte(6);
        map.writeShort(0);
        map.writeShort(from);
        map.write(new byte[] {1, (byte) facing, 0}); // mode 1, facing, no scripts
        map.writeShort(x);
        map.writeShort(y);
        map.writeByte(0); // no action slots: not drawn
    }

    /** A panel at (x, y) of w x h with a background of one colour; n elements follow. */
    static Out hud(int x, int y, int w, int h, int n) throws IOException {
        Out out = new Out();
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(n + 1);
        element(out, 0, 0, w, h, 3, 0, 0x202848);
        return out;
    }

    /** s8 count, then each line as U8S. */
    static void lines(String path, String... lines) throws IOException {
        Out out = new Out();
        out.writeByte(lines.length);
        for (String line : lines) {
            out.u8s(line);
        }
        out.save(path);
    }

    /**
     * /ani/<id>.act: frames of ms each; frame i draws cell cells[i] of image /ani/<image> at (dx, dy) and has
     * the body box {x, y, w, h} (box id 0) if one is given.
     */
    static void act(int id, int ms, int image, int dx, int dy, int[] box, int... cells) throws IOException {
        Out out = new Out();
        out.writeShort(0);
        out.writeByte(cells.length);
        for (int cell : cells) {
            out.writeShort(ms);
            out.write(new byte[] {1, (byte) image, (byte) cell});
            out.writeShort(dx);
            out.writeShort(dy);
            out.write(new byte[] {0, (byte) (box == null ? 0 : 1)});
            if (box != null) {
                out.writeByte(0);
                for (int v : box) {
                    out.writeShort(v);
                }
            }
        }
        out.save("/ani/" + id + ".act");
    }

    /** An image of w x h cells side by side, one colour each, and its frame table: frame i is cell i. */
    static BufferedImage cells(String table, int w, int h, int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(w * rgb.length, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Out out = new Out();
        out.writeShort(0);
        out.writeByte(rgb.length);
        for (int i = 0; i < rgb.length; i++) {
            g.setColor(new Color(rgb[i]));
            g.fillRect(i * w, 0, w, h);
            out.writeByte(i);
            out.writeShort(i * w);
            out.writeShort(0);
            out.write(new byte[] {(byte) w, (byte) h});
        }
        out.save(table);
        return img;
    }

    /** A party member's image: cells 0..2 stand facing up, down, right; cells 3..5 take a step. */
    static void sprite(int image, int rgb) throws IOException {
        BufferedImage img = cells("/ani/" + image + ".bin", 24, 32, rgb, rgb, rgb, rgb, rgb, rgb);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 6; i++) {
            g.setColor(Color.WHITE);
            g.fillRect(i * 24 + (i % 3 == 2 ? 14 : 5), i % 3 == 0 ? 0 : 6, i % 3 == 2 ? 8 : 14, 6); // face or hair
            g.setColor(Color.DARK_GRAY);
            g.fillRect(i * 24 + (i < 3 ? 4 : 14), 26, 6, 6); // a foot
        }
        write(img, "/ani/" + image);
    }

    /** A strip of the characters, each in a cell w x h. */
    static void digits(String path, int w, int h, String chars) throws IOException {
        BufferedImage img = new BufferedImage(w * chars.length(), h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, h + 2));
        for (int i = 0; i < chars.length(); i++) {
            g.drawString(chars.substring(i, i + 1), i * w, h - 1);
        }
        write(img, path);
    }

    /** Plain placeholders of the sizes the code needs. */
    static void images() throws IOException {
        image("/other/angle0.png", 9, 9, 0x808080);
        image("/other/240.png", 120, 60, 0x404040);
        image("/other/logo.png", 120, 60, 0x606060);
        image("/other/f1.png", 240, 320, 0x203040);
        image("/other/f2.png", 80, 80, 0x304050);
        // two halves, the left plain and the right highlighted, each five rows high
        BufferedImage menu = new BufferedImage(160, 110, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = menu.createGraphics();
        g.setColor(new Color(0x505050));
        g.fillRect(0, 0, 80, 110);
        g.setColor(new Color(0xc0c0c0));
        g.fillRect(80, 0, 80, 110);
        write(menu, "/other/fmenu.png");
    }

    static void image(String path, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        write(img, path);
    }

    static void write(BufferedImage img, String path) throws IOException {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        ImageIO.write(img, "png", f);
    }

    static void bytes(String path, byte[] data) throws IOException {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
