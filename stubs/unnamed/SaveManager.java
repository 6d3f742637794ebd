package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the SMS billing library that the game calls to sell its purchases. The real
 * library sends a paid SMS; this stand-in sends nothing and always answers unpaid.
 */
public final class SaveManager {
    /** Asks for the purchase; true when it was paid. Always false here. */
    public static boolean process(MIDlet midlet, Displayable back, String text, String f0, String f1,
            String f2, String f3, int price) {
        return false;
    }

    /** Records a purchase that was paid. */
    public static void commit(String code, int n) {
    }
}
