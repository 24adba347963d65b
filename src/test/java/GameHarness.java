import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MHJR in MicroEmulator's Headless front end inside the test JVM. With
 * --usesystemclassloader the MIDlet's classes are this JVM's classes, so tests read the game's
 * statics directly. Headless.main returns once startApp has run (the game has its own threads);
 * without --quit the emulator never calls System.exit: when the MIDlet calls notifyDestroyed it
 * runs destroyApp and makes its launcher the current MIDlet.
 * Keys go through the default device's buttons and J2SEInputMethod, as a key on the emulator's
 * keyboard does: on a full-screen canvas that becomes Canvas.keyPressed/keyReleased (through the
 * display's event thread), on a Form a soft key fires the Command shown on it.
 */
public final class GameHarness {
    // The default device's key codes (its getGameAction: -1 UP, -2 DOWN, -3 LEFT, -4 RIGHT, -5 FIRE).
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, KEY_5 = '5';
    /** One game frame: GameCanvas runs at about 12 frames a second. */
    public static final long FRAME = 83;

    /**
     * What start() saw, in order: "progress N" for each new LoadingScreen.progress, and the class
     * name of each new current Displayable. (MicroEmulator switches screens on its event thread:
     * its first screen, the MIDlet's "Loading" Form, can take longer to show than the loading.)
     */
    public static final List<String> trace = new CopyOnWriteArrayList<>();

    private GameHarness() {
    }

    public static void start() {
        // Switched off before the emulator starts, so its first messages are already silent.
        org.microemu.log.StdOutAppender.enabled = false; // the emulator's debug log
        // The recorder starts before Headless.main so that it sees the first screens. It polls
        // every millisecond, because the emulator can show a screen only briefly. A progress value
        // that rises and falls back within one poll is not recorded.
        Thread recorder = new Thread(() -> {
            String screen = "";
            int progress = 0;
            // The screen starts as "", so the first non-null Displayable is always recorded. The
            // loop ends only once GameCanvas is current.
            while (!screen.equals("GameCanvas")) { // until the first menu
                Displayable d = current();
                if (d != null && !d.getClass().getName().equals(screen)) {
                    trace.add(screen = d.getClass().getName());
                }
                if (LoadingScreen.progress != progress) {
                    trace.add("progress " + (progress = LoadingScreen.progress));
                }
                sleep(1);
            }
        }, "trace");
        // A daemon, so a start that never reaches GameCanvas does not keep the test JVM alive.
        recorder.setDaemon(true);
        recorder.start();
        // "--rms memory" keeps the record store in this JVM only. A restart in the same emulator
        // keeps the save, but every new test JVM starts with none.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MHJR",
                "--propertiesjad", "MHJR.jad" });
    }

    /**
     * Starts MHJR again in the same emulator, so with the same in-memory record store: the
     * emulator's own start path (Common.startMidlet, which its launcher and initMIDlet use) first
     * destroys the current MIDlet, then makes a new MHJR and calls startApp.
     */
    public static void restart() throws Exception {
        Object emulator = MIDletBridge.getMicroEmulator();
        // startMidlet is not public, so it is looked up by its exact parameter types (Class,
        // MIDletAccess).
        Method m = emulator.getClass().getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        m.setAccessible(true);
        // Passes the running MIDlet's access, which this start path destroys before it makes the
        // new MHJR.
        m.invoke(emulator, MHJR.class, MIDletBridge.getMIDletAccess());
    }

    public static Displayable current() {
        // Not Display.getDisplay: called while MHJR's constructor makes its Display, it would make
        // a second one (the emulator's getDisplay is not synchronized), whose event thread then
        // fights over the soft keys.
        MHJR m = MHJR.commonObj;
        try {
            // commonObj is null until MHJR's constructor has set it, and then no screen is current
            // yet.
            DisplayAccess d = m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
            return d == null ? null : d.getCurrent();
        } catch (RuntimeException e) {
            return null; // the MIDlet has been destroyed: the emulator holds no context for it
        }
    }

    /**
     * The current canvas if it is a GameCanvas that is shown and runs its loop. A new canvas sets
     * GameCanvas's statics in its constructor while the old one may still be current, so tests
     * wait for this before they press keys.
     */
    public static GameCanvas canvas() {
        Displayable d = current();
        // The casts unbox two Boolean fields, read through get(Object, …). They must be declared
        // on the canvas's own class.
        return d instanceof GameCanvas && (Boolean) get(d, "visible") && (Boolean) get(d, "looping")
                ? (GameCanvas) d : null;
    }

    /** The main menu canvas runs, waiting on its first list. */
    public static boolean atMainMenu() {
        // canvas() comes first, so the static menu fields are read only while a GameCanvas is
        // shown and looping.
        return canvas() != null && menuActive() && state() == 0 && (Integer) get(GameCanvas.class, "menuMode") == 0;
    }

    public static boolean menuActive() {
        return (Boolean) get(GameCanvas.class, "menuActive");
    }

    /** The game's state in a line, for failure messages. */
    public static String describe() {
        Displayable d = current();
        return "current=" + (d == null ? null : d.getClass().getName()) + " running=" + (canvas() != null)
                + " state=" + state() + " cursor=" + cursor() + " menuActive=" + menuActive() + " started="
                + GameCanvas.started + " tick=" + GameCanvas.tick + " keyState=" + GameCanvasBase.keyState;
    }

    public static int state() {
        return (Integer) get(GameCanvas.class, "state");
    }

    public static int cursor() {
        return (Integer) get(GameCanvas.class, "cursor");
    }

    /** The text ids of the list that GameCanvas shows (its private static currentList). */
    public static byte[] list() {
        return (byte[]) get(GameCanvas.class, "currentList");
    }

    /** MIDlet's own flag, set by notifyDestroyed, and the emulator no longer runs MHJR. */
    public static boolean ended() {
        // The flag is private to the emulator's MIDlet class, so it is looked up there rather than
        // on MHJR.
        return (Boolean) get(MIDlet.class, MHJR.commonObj, "destroyed")
                && MIDletBridge.getCurrentMIDlet() != MHJR.commonObj;
    }

    public static String text(int i) {
        return LocaleText.texts[i];
    }

    public static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** The text of the first item of the current Form. */
    public static String formText() {
        Displayable d = current();
        // Expects the Form's first item to be a StringItem. Another item type throws
        // ClassCastException.
        return d instanceof Form ? ((StringItem) ((Form) d).get(0)).getText() : null;
    }

    /** The label of the Command that the device shows on a soft key (on a Form), or null. */
    public static String softKeyLabel(int key) {
        J2SEButton b = button(key);
        // Only soft buttons carry a Command. For any other button the label is null.
        Command c = b instanceof SoftButton ? ((SoftButton) b).getCommand() : null;
        return c == null ? null : c.getLabel();
    }

    /**
     * '\0': no character goes with the key, only the button's key code.
     */
    public static void hold(int key) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(key), '\0');
    }

    public static void release(int key) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(key), '\0');
    }

    /**
     * The key of the last press(), so the next press can let go of it once more.
     */
    private static int lastKey;

    /**
     * Presses a key and lets go, like a short tap. On a running GameCanvas it first lets a frame
     * pass with no key (so the game's poll starts afresh), then waits, both ways, until the key
     * state reached the game and then for whole frames: the game's per-frame poll sees the press
     * once and the release before the next press (it repeats a key held for 4 frames).
     * Elsewhere it holds the key for two frame times.
     */
    public static void press(int key) {
        // On a running canvas the key state should be 0 between taps. If it is not, the last key
        // still counts as held.
        if (canvas() != null && GameCanvasBase.keyState != 0 && lastKey != 0) {
            // Work-around for a game bug: when a key ends a canvas, its release reaches the
            // LoadingScreen that MHJR shows between canvases, which drops it, so the next canvas
            // still counts the key as held and swallows a short press. Let go of it once more.
            release(lastKey);
        }
        afterFrames(() -> GameCanvasBase.keyState == 0, 1);
        hold(key);
        // Held until the game saw it, then for two whole frames. That is long enough for one poll
        // and short of the 4 frames that repeat a key.
        afterFrames(() -> GameCanvasBase.keyState != 0, 2);
        release(lastKey = key);
        afterFrames(() -> GameCanvasBase.keyState == 0, 1);
    }

    private static void afterFrames(BooleanSupplier delivered, int frames) {
        GameCanvas c = canvas();
        if (c == null) {
            // No canvas to count frames on: sleeps frames × 83 + 60 ms. For example, 2 frames give
            // 226 ms and 1 frame gives 143 ms.
            sleep(frames * FRAME + 60);
            return;
        }
        // The result is ignored: after 2 s it goes on counting frames even if the key state never
        // changed.
        waitUntil(delivered, 2000);
        // Read only after delivery, so the frames counted are frames that saw the new key state.
        int tick = GameCanvas.tick; // counted at the start of each frame
        // Also ends when the key made another canvas current. Otherwise a key that ends a canvas
        // would wait the full 5 s.
        waitUntil(() -> GameCanvas.tick - tick >= frames || canvas() != c, 5000);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Polls cond every 10 ms; true as soon as it holds, false after ms. */
    public static boolean waitUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            // The condition is checked at least once even for ms 0. A time-out can run up to one
            // 10 ms sleep past ms.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    private static J2SEButton button(int key) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            // The first button with that key code wins.
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == key) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("no button with key code " + key);
    }

    public static Object get(Class<?> c, String field) {
        return get(c, null, field);
    }

    /**
     * Looks the field up on o's runtime class. A field inherited from a superclass is not found
     * there.
     */
    public static Object get(Object o, String field) {
        return get(o.getClass(), o, field);
    }

    private static Object get(Class<?> c, Object o, String field) {
        try {
            // getDeclaredField sees private fields but only those of c itself. o is null for a
            // static field.
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            // Unchecked, so a missing or renamed field fails the test without throws clauses.
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set. Callers loop on, so the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
