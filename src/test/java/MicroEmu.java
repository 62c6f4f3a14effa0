import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/** Headless MicroEmulator (240x320, RMS in memory) for the tests, and the keys a player presses. */
public final class MicroEmu {
    /**
     * Game key codes as the emulated device delivers them. The tests also pass plain chars such as
     * '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** The URLs the MIDlets handed to platformRequest, in order. */
    public static final List<String> requests = new Vector<>();

    private static NoUiDisplayComponent display;
    private static Common common;

    private MicroEmu() {
    }

    public static synchronized void boot() {
        // Booting happens once per JVM. Later calls share the same display, in-memory RMS and
        // recorded lists.
        if (display != null) {
            return;
        }
        // Set before any emulator display object is created.
        System.setProperty("java.awt.headless", "true");
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            // Returning false means the request is only recorded, never carried out.
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        common = new Common(context);
        // With an in-memory RMS, RALLY_DATA lasts as long as the JVM, so a second MIDlet sees what
        // the first saved.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "-d", "org/microemu/device/large/device.xml")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), Phone.class);
        // The record store manager is started after initParams has set up the emulator it is
        // handed.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        display = dc;
    }

    /** The emulated phone, which keeps the length of every vibration asked of it. */
    public static class Phone extends J2SEDevice {
        public static final List<Integer> vibrations = new Vector<>();

        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /** Sets a JAD attribute, as getAppProperty gives it to the MIDlets started after this. */
    public static void appProperty(String key, String value) throws Exception {
        ((JadProperties) field(common, "jad")).getMainAttributes().putValue(key, value);
    }

    /** Builds a MIDlet in a fresh context and starts it, as the emulator does. */
    public static <T extends MIDlet> T start(Class<T> type) throws Exception {
        boot();
        // A MIDlet can only be constructed with a thread context set. Clearing it afterwards keeps
        // it off any later constructor on this thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        T m;
        try {
            m = type.getDeclaredConstructor().newInstance();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletBridge.getMIDletAccess(m).startApp();
        return m;
    }

    /**
     * Ends the MIDlet, unless it has already ended itself, and waits until its game loop has
     * ended, so the next MIDlet's loop runs alone. The game's own destroyApp is called, not the
     * emulator's: that one stops the display's event thread, which a frame still in
     * serviceRepaints would wait on for good. The loop's notifyDestroyed ends the context.
     */
    public static void stop(MIDlet m) throws Exception {
        // The context is gone once the MIDlet has ended itself.
        if (MIDletBridge.getMIDletContext(m) != null) {
            ((MainMidlet) m).destroyApp(true);
        }
        await("game loop ended", 10000, MicroEmu::loopEnded);
    }

    /** Whether no game loop (AudioPlayer.run) is running. */
    public static boolean loopEnded() {
        // The game loop is found by a stack frame of AudioPlayer.run in any thread.
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : trace) {
                if (e.getClassName().equals("AudioPlayer") && e.getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Presses and releases a key, holding it for the given time. */
    public static void press(MIDlet m, int keyCode, long holdMs) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        Thread.sleep(holdMs);
        da.keyReleased(keyCode);
        // The pause after release keeps the next press from merging with this one.
        Thread.sleep(60);
    }

    /**
     * Holds a key down until the game has acted on it (a frame can be slower than a short press);
     * no key when that already holds, as a frame may still take the press.
     */
    public static void pressUntil(MIDlet m, int keyCode, String what, Check done) throws Exception {
        if (done.ok()) {
            return;
        }
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        try {
            await(what, 5000, done);
        } finally {
            da.keyReleased(keyCode);
            Thread.sleep(60);
        }
    }

    public static void press(MIDlet m, int keyCode) throws Exception {
        press(m, keyCode, 80);
    }

    /** What the emulated screen shows now (null until something was painted). */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) display.getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** Polls until the condition holds, failing after the timeout. */
    public static void await(String what, long timeoutMs, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            // The check runs at least once, even with a timeout of 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A field of o or of its superclasses, private ones too. */
    public static Object field(Object o, String name) throws Exception {
        Class c = o.getClass();
        // Searches up to Object. A missing name ends in a NullPointerException once the superclass
        // is null.
        while (true) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    public static int intField(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    public static void setField(Object o, String name, Object value) throws Exception {
        // Unlike field, this looks only at the object's own class.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Whether the game screen shows the menu state (screen mode 1). */
    public static boolean inState(Object screen, int state) throws Exception {
        return intField(screen, "screenMode") == 1 && intField(screen, "state") == state;
    }

    /** Holds the key until the menu is in the state. */
    public static void toState(MIDlet m, final Object screen, int key, final int state) throws Exception {
        pressUntil(m, key, "state " + state, () -> inState(screen, state));
    }

    /**
     * Presses the key, one step at a time, until the selected item (menu item, row, page) is index;
     * ten steps at most.
     */
    public static void toIndex(MIDlet m, final RallyScreen screen, int key, int index) throws Exception {
        // Stops at most after ten steps, including steps that wrap round to index.
        for (int steps = 0; screen.selectedIndex != index; steps++) {
            if (steps == 10) {
                throw new AssertionError("index " + index + " not reached");
            }
            final int from = screen.selectedIndex;
            // Each step waits until the index has moved from where that step started.
            pressUntil(m, key, "a step from " + from, () -> screen.selectedIndex != from);
        }
    }

    /**
     * Goes from the start through the intro, title, name entry (LSK keeps the name) and greeting to
     * the main menu. Returns whether the name was asked.
     */
    public static boolean toMainMenu(MIDlet m, final Object screen) throws Exception {
        boolean named = false;
        // Presses every 300 ms for up to 30 s. Once name entry (state 19) has been seen, LSK is
        // pressed instead of FIRE.
        for (long end = System.currentTimeMillis() + 30000; !inState(screen, 1) && System.currentTimeMillis() < end; Thread.sleep(300)) {
            named |= intField(screen, "state") == 19;
            press(m, named ? LSK : FIRE);
        }
        await("main menu", 1000, () -> inState(screen, 1));
        return named;
    }

    /** A fresh Database read from a RALLY_DATA record, as the next start reads it. */
    public static Database readRecord(byte[] record) throws Exception {
        java.lang.reflect.Constructor<Database> c = Database.class.getDeclaredConstructor();
        c.setAccessible(true);
        Database d = c.newInstance();
        java.lang.reflect.Method m = Database.class.getDeclaredMethod("deserialize", byte[].class);
        m.setAccessible(true);
        // The cast passes the array as the one argument rather than as the varargs array.
        m.invoke(d, (Object) record);
        return d;
    }

    /** Keys 1, 3, 7, 9 and * on the main menu, the first five unlock keys, each held until the menu has taken it. */
    public static void unlockKeys(MIDlet m, final Object screen) throws Exception {
        String[] flags = {"upgradeEngine", "upgradeTires", "upgradeBrakes", "upgradeSuspension", "upgradeBody"};
        for (int i = 0; i < flags.length; i++) {
            final String flag = flags[i];
            // The key at position i of "1379*" sets flags[i].
            pressUntil(m, "1379*".charAt(i), flag, () -> (Boolean) field(screen, flag));
        }
    }

    /** Holds UP, a second at a time, until the race has led to the results screen (state 11). */
    public static void driveToResults(MIDlet m, final Object screen) throws Exception {
        Check results = () -> inState(screen, 11);
        // Holds UP for 1 s at a time, for up to 120 s.
        for (long end = System.currentTimeMillis() + 120000; !results.ok() && System.currentTimeMillis() < end; ) {
            press(m, UP, 1000);
        }
        await("results", 1000, results);
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
