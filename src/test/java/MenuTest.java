import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Issue 2's jobs on one running MHJR, as a new player meets them: the tests run in name order
 * (the save that New game makes is what Continue and the Yes/No question need; Exit comes last).
 * Each starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Text ids of the main menu without a save. SAVED_MENU adds 3 (Continue) at the top.
     */
    static final byte[] MENU = { 2, 4, 5, 67, 7, 9 };
    static final byte[] SAVED_MENU = { 3, 2, 4, 5, 67, 7, 9 };

    @Rule
    public Timeout timeout = Timeout.seconds(40);

    @BeforeClass
    public static void startGame() {
        GameHarness.start();
        await("main menu", GameHarness::atMainMenu, 30000);
    }

    static void select(int textId) {
        int row = indexOf(GameHarness.list(), textId);
        // At most 10 presses, so a cursor that never moves ends in the assert below. The direction
        // is chosen again after each press.
        for (int i = 0; i < 10 && GameHarness.cursor() != row; i++) {
            GameHarness.press(GameHarness.cursor() > row ? GameHarness.UP : GameHarness.DOWN);
        }
        assertEquals(row, GameHarness.cursor());
        GameHarness.press(GameHarness.SELECT);
    }

    /** Waits for cond; on time-out fails with what the game is doing. */
    static void await(String what, BooleanSupplier cond, long ms) {
        if (!GameHarness.waitUntil(cond, ms)) {
            fail(what + " (" + GameHarness.describe() + ")");
        }
    }

    static int indexOf(byte[] list, int textId) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == textId) {
                return i;
            }
        }
        throw new AssertionError("text " + textId + " not in the list");
    }

    /** A level canvas shows the intro of area 1 (texts[71] holds "<Level> 1|name|-|description|"). */
    static void assertArea1Intro() {
        await("level intro", () -> GameHarness.canvas() != null && !GameHarness.menuActive()
                && GameHarness.state() == 21, 10000);
        // The field is a byte, so the cast makes assertEquals compare two numbers.
        assertEquals(70, (byte) GameHarness.get(GameHarness.current(), "overlayState"));
        // '|' separates the intro's parts, so it is read with spaces in its place.
        String intro = GameHarness.text(71).replace('|', ' ');
        assertTrue(intro, intro.contains(GameHarness.text(32) + " 1 "));
        assertTrue(intro, intro.contains(GameHarness.text(33).replace('|', ' ')));
        assertTrue(intro, intro.contains(GameHarness.text(45)));
    }

    /** From a level: close the intro, open the pause menu (right soft key), choose main menu. */
    static void backToMainMenu() {
        GameHarness.press(GameHarness.SELECT);
        await("intro closed", () -> GameCanvas.started, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("pause menu", () -> GameHarness.state() == 10, 3000);
        // 13 is the pause menu's main-menu entry.
        select(13);
        await("main menu", GameHarness::atMainMenu, 10000);
    }

    @Test
    public void a_startShowsLoadingBarSplashThenMenu() {
        String trace = GameHarness.trace.toString();
        List<Integer> progress = new ArrayList<>();
        List<String> screens = new ArrayList<>();
        // Each screen is kept once, in first-seen order, so indexOf compares first appearances.
        for (String s : GameHarness.trace) {
            if (s.startsWith("progress ")) {
                // 9 is the length of "progress ".
                progress.add(Integer.valueOf(s.substring(9)));
            } else if (!screens.contains(s)) {
                screens.add(s);
            }
        }
        // The bar's value rose step by step to its end, and the loading screen was painted.
        assertTrue(trace, progress.size() >= 3);
        // Strictly rising: the recorder adds a value only when it changed, so an equal neighbour
        // cannot occur.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(trace, progress.get(i) > progress.get(i - 1));
        }
        assertEquals(trace, LoadingScreen.maxProgress, (int) progress.get(progress.size() - 1));
        assertTrue(LoadingScreen.frameCount > 0);
        assertTrue(trace, screens.contains("LoadingScreen"));
        assertTrue(trace, screens.indexOf("SplashScreen") >= 0
                && screens.indexOf("SplashScreen") < screens.indexOf("GameCanvas"));
        // The menu is drawn over area 1, with the list for a player without a save.
        assertEquals(0, Assets.currentArea);
        assertArrayEquals(MENU, GameHarness.list());
    }

    @Test
    public void b_upAndDownMoveTheCursor() {
        assertEquals(0, GameHarness.cursor());
        // 0 → 2, then 2 → 1, then two UPs from 1 end at 0.
        GameHarness.press(GameHarness.DOWN, 2);
        assertEquals(2, GameHarness.cursor());
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.cursor());
        GameHarness.press(GameHarness.UP, 2); // stops at the top
        assertEquals(0, GameHarness.cursor());
    }

    @Test
    public void c_helpShowsTextThatScrolls() {
        select(4);
        await("help", () -> GameHarness.state() == 2, 2000);
        assertEquals(14, (byte) GameHarness.get(GameCanvas.class, "menuTextIndex"));
        assertEquals(0, GameHarness.cursor());
        GameHarness.press(GameHarness.DOWN);
        assertEquals("help scrolled one line", 1, GameHarness.cursor());
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("main menu", GameHarness::atMainMenu, 2000);
    }

    @Test
    public void ca_wrapBreaksAtTheLastFittingSpaceAndKeepsTheLastWord() {
        // wrapText's result starts with '|' and ends each line with '|'. Dropping the first
        // character and turning '|' into spaces gives the text plus one trailing space.
        assertEquals("|ab cd|", LocaleText.wrapText("ab cd", Assets.smallFont, 160));
        String text = "Das Teichhuhn läuft, springt und flattert durch den Sumpf bis zum Ende";
        String wrapped = LocaleText.wrapText(text, Assets.smallFont, 160);
        assertEquals(text + " ", wrapped.substring(1).replace('|', ' '));
        String[] lines = wrapped.substring(1).split("\\|");
        assertTrue(wrapped, lines.length > 1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Assets.smallFont.stringWidth(lines[i]) < 160);
            if (i + 1 < lines.length) { // the next word did not fit
                // The first word of the next line, added to this line, would reach 160 px.
                assertTrue(lines[i], Assets.smallFont.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) >= 160);
            }
        }
    }

    @Test
    public void d_soundAndHintsSwitchOffAndOn() {
        // Relies on the fresh in-memory record store of this JVM.
        assertEquals("sound on", 0, SaveData.soundOff);
        assertEquals("hints on", 0, SaveData.hintsOff);
        // Selecting the entry toggles it and stays on the main menu.
        select(5);
        assertEquals("sound off", 1, SaveData.soundOff);
        select(5);
        assertEquals("sound on", 0, SaveData.soundOff);
        select(67);
        assertEquals("hints off", 1, SaveData.hintsOff);
        select(67);
        assertEquals("hints on", 0, SaveData.hintsOff);
    }

    @Test
    public void e_aboutShowsTheVersion() {
        select(7);
        await("about", () -> GameHarness.state() == 4, 2000);
        assertEquals(71, (byte) GameHarness.get(GameCanvas.class, "menuTextIndex"));
        assertTrue(GameHarness.text(71), GameHarness.text(71).contains("v1.0.0|"));
        GameHarness.press(GameHarness.KEY_5);
        await("main menu", GameHarness::atMainMenu, 2000);
    }

    @Test
    public void f_newGameStartsArea1WithItsIntro() {
        assertFalse(SaveData.hasSavedGame);
        select(2);
        assertArea1Intro();
        // New game saves as soon as the area starts.
        assertTrue("saved", SaveData.hasSavedGame);
        backToMainMenu();
    }

    @Test
    public void g_continueStartsTheSavedArea() {
        assertArrayEquals("Continue shown once saved", SAVED_MENU, GameHarness.list());
        select(3);
        assertArea1Intro();
        backToMainMenu();
    }

    @Test
    public void h_newGameWithASaveAsksAndNoReturns() {
        select(2);
        await("question", () -> GameHarness.state() == 6, 2000);
        assertArrayEquals(new byte[] { 63, 64 }, GameHarness.list());
        assertEquals("No is chosen first", 1, GameHarness.cursor());
        GameHarness.press(GameHarness.SOFT_RIGHT); // the right soft key selects too
        await("main menu", GameHarness::atMainMenu, 2000);
        assertArrayEquals(SAVED_MENU, GameHarness.list());
        assertTrue(SaveData.hasSavedGame);
    }

    /**
     * Ends the MIDlet, so only tests that need no running game may follow.
     */
    @Test
    public void i_exitEndsTheMidlet() {
        select(9);
        await("MIDlet destroyed", GameHarness::ended, 5000);
    }

    /** With the game ended no other thread runs a script: opcode 201 calls page 1 at position 2. */
    @Test
    public void j_scriptCallAtAPositionTakesBothOperandsFromTheCallingPage() {
        byte[][] pages = (byte[][]) GameHarness.get(BytecodeRunner.class, "pages");
        pages[125] = new byte[] { (byte) 201, 1, 2 };
        pages[126] = new byte[] { 5, 6, 7, 8 };
        Sprite s = new Sprite((byte) 125);
        BytecodeRunner.execute(s);
        // The first operand is 1. The byte at index 2 of page 126 is 7.
        assertEquals(1, s.state);
        assertEquals(7, s.frameNum);
    }
}
