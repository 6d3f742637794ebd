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
