package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The tests' billing stand-in. Phone puts the test classes before the game's on the phone's class
 * path, so the game calls this one: unpaid, like the stand-in in stubs/, until a test sets paid.
 */
public final class SaveManager {
    public static boolean paid;
    public static int asked;

    public static boolean process(MIDlet midlet, Displayable back, String text, String f0, String f1,
            String f2, String f3, int price) {
        asked++;
        return paid;
    }

    public static void commit(String code, int n) {
    }
}
