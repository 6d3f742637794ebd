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
