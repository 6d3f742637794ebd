package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Display metrics and constant tables shared by every screen. width, height and panelWidth are set
 * by GameLoop from the canvas; the rest is fixed before the first paint.
 */
public final class Screen {
    public static int width = 240;
    public static int height = 320;
    /** width of the dialog text, the frame being 20 pixels wider */
    public static int panelWidth = 200;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int lineHeight = font.getHeight();
    /** width of one CJK glyph */
    public static final int charWidth = font.charWidth('\u4e2d');
    /** 0: soft keys -6/-7, fire -5, arrows -1..-4 */
    public static final int keyLayout = 0;
    /** lines of a purchase text shown on one page */
    public static final int linesPerPage = 4;
    /** the world map: map ids by [row][column], 0 where there is no map */
    public static final int[][] mapGrid = {{1, 2, 3}};
    public static final int[] shakeOffsets = {0, 2, 0, -2};
    /** hit effect animations, by effect index: the weapon's grade - 1 (0 unarmed) */
    public static final int[] animationIds = {5900, 5900, 5900, 5901, 5901, 5901, 5902, 5902, 5902};
    /** [transform][1]: the transform flipped vertically, [transform][2]: flipped horizontally */
    public static final int[][] flipTransforms = {{0, 1, 2}, {1, 0, 3}, {2, 3, 0}, {3, 2, 1},
        {4, 6, 5}, {5, 7, 4}, {6, 4, 7}, {7, 5, 6}};
}
