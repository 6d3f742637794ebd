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
            widget(ui, 10, 8 + i * 34, 90, 20, 44, i);
            widget(ui, 100, 8 + i * 34, 90, 20, 45, i);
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
            out.writeByte(0);
        }
        out.save("/map/index.bin");
        out = new Out();
        out.writeShort(0);
        out.save("/equip/index.bin");
        out.save("/skill/index.bin");
        out = new Out();
        out.writeByte(0); // no skill tree groups yet
        out.save("/ce.bin");
        String[] goods = {"1 金创药 恢复100点生命 4", "4 回气散 恢复100点内力 6"}; // id, name, text, stat restored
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
            bin.write(new byte[] {0, 1, 0}); // -, type 1 (sold in shops), -
            bin.writeShort(id);
            bin.writeShort(0);
            bin.writeByte(0);
            bin.writeInt(20);
            bin.writeInt(10);
            bin.write(new byte[] {1, (byte) Integer.parseInt(g[3]), 0, 0, 0, 100, 0, 0}); // +100 fixed; no states, no slots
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
                role.writeShort(0); // nothing worn
            }
            role.write(new byte[] {1, 1, 1, LEVELS}); // one band: /role/<r>_1.bin, levels 1..LEVELS
            role.writeByte(actions.length * DIRS.length);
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
            role.save("/role/" + r + ".bin");
            Out band = new Out();
            for (int l = 1; l <= LEVELS; l++) {
                band.writeByte(l);
                band.writeInt(100 * l * l); // EXP to reach level l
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
        hud(0, 0, 240, 30, 0).save("/ui/4.ui"); // the game menu's header and pages 20..28, loaded with the map:
        for (int i = 20; i <= 28; i++) { // backgrounds only, for the game menu's issue to fill
            hud(0, 0, 220, 240, 0).save("/ui/" + i + ".ui");
        }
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
        String kinds = ".=#~H"; // tile numbers 1..4 in /mapblock/1; a house stands on grass
        write(cells("/mapblock/1.bin", TILE, TILE, 0x50a040, 0xc0a060, 0x606060, 0x3070e0), "/mapblock/1");
        image("/cell/1", 4 * TILE, 3 * TILE, 0x904020);
        Out map = new Out();
        map.u8s("青石镇");
        map.writeShort(rows[0].length());
        map.writeShort(rows.length);
        map.write(new byte[] {TILE, TILE, TILE, TILE, 0, 1, 1}); // tile and cell size twice; layout 0 (town); block 1
        for (int c = 0; c < rows[0].length(); c++) {
            for (String row : rows) {
                map.write(new byte[] {0, (byte) (kinds.indexOf(row.charAt(c)) % 4 + 1), 0, 0}); // block 0, tile, transform, -
            }
        }
        Out entities = new Out();
        spawn(entities, 10 * TILE + 12, 12 * TILE + 12, 1, 0);
        int count = 1 + townPeople(entities) + townGates(entities) + townShops(entities);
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
        return 0;
    }

    /** The town's ways out to the fight maps; returns how many entities it wrote. */
    static int townGates(Out e) throws IOException {
        return 0;
    }

    /** The town's shopkeepers; returns how many entities it wrote. */
    static int townShops(Out e) throws IOException {
        return 0;
    }

    /** A kind-6 spawn point: where the hero stands on entering from map `from` (0: a new game). */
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
