package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone runs it: MicroEmulator's headless launcher starts base.MainMidlet from
 * target/classes on the large device, with its record stores in memory. Keys go in through the
 * display, and the game's state is read through the MIDlet's own class loader.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** Starts the game once per test JVM. */
    public static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            // the tests' billing stand-in (test-classes) comes before the game's
            Headless.main(new String[] {"--appclasspath", "target/test-classes", "--appclasspath", "target/classes",
                "--device", "org/microemu/device/large/device.xml", "base.MainMidlet"});
            started = true;
        }
    }

    /** From the start to the main menu: the logos, "no" at the sound prompt, any key at the title. */
    public static void toMainMenu() {
        start();
        if (!waitFor("base.GameLoop", "sceneId", 1, 10000)) {
            throw new AssertionError("no sound prompt");
        }
        press(RIGHT_SOFT);
        waitFor("base.GameLoop", "sceneId", 2, 3000);
        press(FIRE);
        if (!waitFor("base.GameLoop", "sceneId", 3, 3000)) {
            throw new AssertionError("no main menu");
        }
    }

    /** From the main menu: New game, the intro skipped, until the town shows. */
    public static void newGame() {
        runMenuRow(0);
        waitFor("base.GameLoop", "sceneId", 15, 3000);
        for (int i = 0; i < 40 && getInt("base.GameLoop", "sceneId") == 15; i++) {
            press(FIRE); // any key, once the skip prompt shows
        }
        arrive(1);
    }

    /** Waits (at most 20 s) until the map is loaded and faded in. */
    public static void arrive(int mapId) {
        if (!waitUntil(400, () -> getInt("base.GameLoop", "sceneId") == 20 && get("base.GameLoop", "loadingAnimation") == null
                && get("base.GameCanvas2", "gameMap") != null && (Integer) field(get("base.GameCanvas2", "gameMap"), "mapId") == mapId)
                || !waitFor("base.GameCanvas", "enabled", Boolean.TRUE, 5000) || !waitFor("base.GameCanvas", "visible", Boolean.TRUE, 5000)) {
            throw new AssertionError("map " + mapId + " does not show");
        }
    }

    /** Holds the key down (at most 8 s) until the condition holds. */
    public static boolean walk(int key, BooleanSupplier done) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            sleep(20);
        }
        display.keyReleased(key);
        return waitUntil(100, done);
    }

    /** Polls the condition every 50 ms, at most the given times. */
    public static boolean waitUntil(int times, BooleanSupplier done) {
        for (int i = 0; i < times && !done.getAsBoolean(); i++) {
            sleep(50);
        }
        return done.getAsBoolean();
    }

    /** The hero (GameCanvas2.mapHolder), or one of his fields. */
    public static Object hero(String field) {
        Object hero = get("base.GameCanvas2", "hero");
        return field == null ? hero : field(hero, field);
    }

    /** The game scene (GameLoop.scene), or one of its fields. */
    public static Object scene(String field) {
        Object scene = get("base.GameLoop", "scene");
        return field == null ? scene : field(scene, field);
    }

    /** The game map (GameCanvas2.player). */
    public static Object map() {
        return get("base.GameCanvas2", "gameMap");
    }

    /** The hero's gold. */
    public static int gold() {
        return (Integer) hero("gold");
    }

    /** How many of the goods the bag holds, as the hero counts them. */
    public static int goods(int id) {
        return (Integer) call(hero(null), "countItem", 2, id);
    }

    /** Moves the main menu's cursor down to the row and runs it. */
    public static void runMenuRow(int row) {
        while (getInt("base.GameLoop", "titleMenuIndex") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
    }

    /** A static field of a game class, as the game sees it. */
    public static Object get(String className, String field) {
        try {
            Class c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
            Field f = c.getField(field);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a static field of a game class. */
    public static void set(String className, String field, Object value) {
        try {
            MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getField(field).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    /** A field of a game object, declared in its class or a superclass, whatever its access. */
    public static Object field(Object obj, String name) {
        try {
            return declared(obj, name).get(obj);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of a game object, declared in its class or a superclass, whatever its access. */
    public static void setField(Object obj, String name, Object value) {
        try {
            declared(obj, name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object obj, String name) {
        for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Calls a method of a game object, or a static one of a game class given by name, through a method
     * handle (reflective calls, repeated, would define an accessor class in the phone's class loader).
     */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> c = target instanceof String
                ? MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass((String) target) : target.getClass();
            for (; c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        return target instanceof String ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    }
                }
            }
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    /** Waits until the static field holds the value (null, a boxed int or boolean), at most the given time. */
    public static boolean waitFor(String className, String field, Object value, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getCurrentMIDlet() != null) {
                Object now = get(className, field);
                if (value == null ? now == null : value.equals(now)) {
                    return true;
                }
            }
            sleep(50);
        }
        return false;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
