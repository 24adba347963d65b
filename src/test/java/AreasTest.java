/*
 * Drives one booted game through JUnit tests that run in name order, so each later test starts
 * from whatever state the earlier ones left in that game. Test a starts a new game and clears
 * every area by its exit. Test b enters two bonus stages through doors and earns the dash, and c
 * checks the dash's second jump. Test d follows a falling object and e plays the final quest. Each
 * step places the player with Play, then polls game fields through await, which fails with its
 * label and GameHarness.describe().
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5 on one running MHJR, in name order: all areas, the bonus stage, the dash, the final quest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AreasTest {
    static final int SELECT = GameHarness.SELECT, UP = GameHarness.UP;

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    @Test(timeout = 300000)
    public void a_everyAreaThroughItsPredecessorsExit() {
        GameHarness.press(SELECT); // new game: nothing is saved yet
        intro(0);
        // The loop clears area n-1 and then expects area n's intro, so area 11 is the last one
        // reached.
        for (int n = 1; n < 12; n++) {
            // The exit is the first map object with id 7. The player is dropped from three cells
            // above its cell: an exit at cell (40, 7) gives pixel (972, 108). Up to five drops are
            // tried.
            int e = Play.object(7, 0);
            for (int i = 0; i < 5 && !GameCanvas.fadingOut; i++) { // falling onto the exit
                Play.putPlayer(Play.objectX(e) * 24 + 12, (Play.objectY(e) - 3) * 24 + 12);
                GameHarness.waitUntil(() -> GameCanvas.fadingOut, 3000);
            }
            await("exit", () -> GameCanvas.result == 1 && GameCanvas.timer > 20, 2000);
            // Cutting the timer shortens the summary before the area list appears.
            GameCanvas.timer = 12; // set-up: a shorter summary
            await("area list", () -> GameHarness.canvas() != null && GameHarness.state() == 5, 30000);
            assertEquals(n, Assets.highestArea);
            // Text 33+n is area n's name, the same index the intro shows, so the list's cursor
            // rests on the area just opened.
            assertEquals(33 + n, GameHarness.list()[GameHarness.cursor()]);
            GameHarness.press(SELECT);
            intro(n);
        }
    }

    @Test(timeout = 300000)
    public void b_doorsBonusStageAndDash() throws Exception {
        bonus(1, 18); // case 17
        GameCanvas c = GameHarness.canvas();
        long t = end(c);
        Play.frames(8);
        // While the intro shows, countdownEnd keeps moving forward, so after 8 frames it lies over
        // 300 ms later. In play it stays put, and the pause menu holds it like the intro.
        assertTrue("intro holds the time", end(c) > t + 300);
        Play.closeIntro();
        t = end(c);
        Play.frames(8);
        assertEquals("time runs in play", t, end(c));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("pause menu", () -> GameHarness.state() == 10, 3000);
        t = end(c);
        Play.frames(8);
        assertTrue("pause holds the time", end(c) > t + 300);
        GameHarness.press(SELECT); // continue
        await("play", () -> !GameHarness.menuActive(), 3000);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("countdownEnd");
        f.setAccessible(true);
        // countdownEnd is private. Moving it to one second from now makes the clock run out
        // quickly, which brings up text box 70.
        f.setLong(c, System.currentTimeMillis() + 1000); // set-up: little time left
        await("time up", () -> GameHarness.state() == 23 && box() == 70, 10000);
        GameHarness.press(SELECT);
        // The return point puts the player back in area 1 at cell column 89.
        back(1, 89);

        bonus(3, 19); // case 18, dash not owned
        Play.closeIntro();
        int g = Play.object(17, 0);
        Play.putPlayer(56 * 24 + 12, 167);
        await("dash giver", () -> Play.spriteOf(g) != null, 5000);
        Play.frames(2);
        // The dash giver is made but stays inactive until the player holds 99 speed items.
        assertFalse(Play.spriteOf(g).active);
        Assets.speedItems = 97; // set-up
        Play.putPlayer(53 * 24 + 12, 167); // a column of two speed items
        await("speed 99", () -> Assets.speedItems == 99, 5000);
        await("giver shows", () -> Play.spriteOf(g) != null && Play.spriteOf(g).active, 3000);
        Play.putPlayerAt(g);
        await("dash text", () -> GameHarness.state() == 23 && box() == 26, 5000);
        // Touching the active giver shows text 26, grants canDash and sets flag 188.
        assertTrue(Play.player().canDash && Assets.isFlagSet(188));
        GameHarness.press(SELECT);
        back(3, 86);
        int d = Play.object(19, 0);
        await("spawner", () -> Play.spriteOf(d) != null && Play.spriteOf(d).behavior == 9, 5000);
        // Once object 19's sprite is in behavior 9, it must release exactly one page-25 sprite,
        // and 12 more frames must not add another.
        await("page 25 released", () -> page25() == 1, 5000);
        Play.frames(12);
        assertEquals("released once", 1, page25());
    }

    @Test(timeout = 120000)
    public void c_dashJumpsAnewOnce() {
        Play.playArea(0);
        PlayerSprite p = Play.player();
        p.canDash = true; // owned since the bonus stage (set-up if run alone)
        await("standing", () -> p.behavior == 0 && (p.flags & 2) != 0, 5000);
        GameHarness.hold(UP);
        await("jump", () -> p.behavior == 4 && p.frameTick == 1, 3000);
        // letGo returns the first jump's rising speed, and that jump must not be a dash yet.
        int vy = letGo(p);
        assertTrue(vy < 0 && !p.dashing);
        GameHarness.hold(UP);
        // Pressing up again mid-air dashes, so the speed must drop more than 30 below the first
        // jump's, for example from -60 to under -90.
        await("jumps anew", () -> p.dashing && p.velocityY < vy - 30, 2000);
        await("jump page", () -> p.frameTick == 1, 2000);
        int vy2 = letGo(p);
        GameHarness.hold(UP);
        int t = GameCanvas.tick;
        GameHarness.waitUntil(() -> GameCanvas.tick >= t + 3, 2000);
        GameHarness.release(UP);
        // A third press held for three ticks must not lift the player again: either the speed has
        // grown past vy2 or the jump has ended.
        assertTrue("no third jump", p.velocityY > vy2 || p.behavior != 4);
        await("landed", () -> p.behavior == 0, 8000);
    }

    @Test(timeout = 120000)
    public void d_fallingObjectRemovedBelowView() {
        Play.playArea(2);
        int f = Play.object(20, 0);
        // Cell column 80 of area 2 brings object 20 into the range where refresh makes sprites.
        Play.putPlayer(80 * 24 + 12, 215);
        await("falling object", () -> Play.spriteOf(f) != null, 10000);
        Sprite s = Play.spriteOf(f);
        int y = s.pixelY;
        await("removed", () -> !Play.sprites().contains(s), 20000);
        // The object must have fallen over 100 px and passed more than 6 px below the bottom of
        // the 208-high view before the game removed it. objGone then keeps refresh from remaking
        // it, and the check after 6 more frames confirms that.
        assertTrue(s.pixelY + " " + Camera.cameraY, s.pixelY > y + 100 && s.pixelY > Camera.cameraY + 214);
        assertTrue(((boolean[]) GameHarness.get(Assets.camera, "objGone"))[f]);
        Play.frames(6);
        assertNull(Play.spriteOf(f));
    }

    @Test(timeout = 180000)
    public void e_finalQuest() {
        Play.playArea(11);
        int q = Play.object(21, 0);
        Play.putPlayer(92 * 24 + 12, 215); // before the quest bird
        await("bird's text", () -> GameHarness.state() == 20 && box() == 15 && GameHarness.menuActive(), 10000);
        GameHarness.press(SELECT);
        await("closed", () -> !GameHarness.menuActive(), 3000);
        // Adding 30 px to the cell's left edge lands 6 px beyond its right edge, so the player
        // meets the quest end from its right.
        Play.putPlayer(Play.objectX(q) * 24 + 30, 215); // touching the quest end from its right
        await("quest done", () -> GameHarness.state() == 20 && box() == 29, 10000);
        Sprite s = Play.spriteOf(q);
        // Camera.track follows animPlayer, so after the text closes cameraX must come within 4 px
        // of the quest end's pixelX - 88, the centring target in Camera.follow.
        assertSame(s, GameCanvas.animPlayer);
        assertTrue(GameCanvas.finaleStarted && GameCanvas.questDone && Assets.isFlagSet(189));
        // textOffsets[0] starts at -20, and the letters count as dropped once it reaches 90 or
        // more.
        assertEquals(-20, offsets()[0]);
        GameHarness.press(SELECT);
        await("view on the quest end", () -> Math.abs(Camera.cameraX - (s.pixelX - 88)) < 4, 5000); // not the player's
        await("hint", () -> GameCanvas.showHint, 15000);
        await("letters drop", () -> offsets()[0] >= 90, 5000);
        await("totals", () -> GameCanvas.fadingOut && GameHarness.text(71).endsWith(" / 48"), 30000);
        await("main menu", GameHarness::atMainMenu, 30000);
    }

    private static void intro(int n) {
        await("intro " + n, () -> Play.atIntro() && GameHarness.state() == 21, 30000);
        assertEquals(n, Assets.currentArea);
        // The intro title joins text 32, the one-based area number, the area's name (33+n) and
        // text 45+n. norm turns each '|' into a space on both sides before comparing.
        String want = GameHarness.text(32) + " " + (n + 1) + " " + GameHarness.text(33 + n) + " - "
                + GameHarness.text(45 + n);
        assertTrue(GameHarness.text(71), norm(GameHarness.text(71)).contains(norm(want)));
        Play.closeIntro();
    }

    private static void bonus(int area, int door) {
        Play.playArea(area);
        Play.putPlayerAt(Play.object(door, 0));
        await("bonus intro", () -> GameCanvas.timedMode && Play.atIntro() && GameHarness.state() == 21, 30000);
        // A bonus intro shows text 69 as it is.
        assertEquals(norm(GameHarness.text(69)), norm(GameHarness.text(71)));
    }

    /** Back in the area at its return point, playing, without the intro. */
    private static void back(int area, int cellX) {
        await("back in area", () -> GameHarness.canvas() != null && !GameCanvas.timedMode && Assets.player != null, 30000);
        assertEquals(area, Assets.currentArea);
        assertTrue(GameCanvas.started && !GameHarness.menuActive());
        assertEquals((byte) 0, GameHarness.get(GameHarness.canvas(), "overlayState"));
        // The player's cell column tells which return point was used.
        assertEquals(cellX, Play.player().pixelX / 24);
    }

    /** Lets go of up in a jump until the game has counted a frame without it; the speed then. */
    private static int letGo(PlayerSprite p) {
        GameHarness.release(UP);
        // framesReleased counts frames the game has seen without the key, so the returned speed is
        // the one after the release took effect. The jump (behavior 4) must still be running.
        await("let go", () -> GameCanvasBase.framesReleased > 0, 2000);
        assertEquals(4, p.behavior);
        return p.velocityY;
    }

    private static long end(GameCanvas c) {
        return (Long) GameHarness.get(c, "countdownEnd");
    }

    private static int box() {
        return (Byte) GameHarness.get(GameCanvas.class, "menuTextIndex");
    }

    private static int[] offsets() {
        return (int[]) GameHarness.get(GameCanvas.class, "textOffsets");
    }

    private static long page25() {
        // Streams a copy, so the count runs over one snapshot of the list the game keeps changing.
        return new ArrayList<Sprite>(Play.sprites()).stream().filter(s -> s instanceof EventSprite && s.state == 25).count();
    }

    private static String norm(String s) {
        return s.replace('|', ' ').trim();
    }

    private static void await(String what, BooleanSupplier c, long ms) {
        if (!GameHarness.waitUntil(c, ms)) {
            // The failure message adds the harness's description of the game to the label.
            fail(what + " (" + GameHarness.describe() + ")");
        }
    }
}
