import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.function.*;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Issue 3, playing an area (mostly area 1, map m0). Set-up only teleports the player, sets counters or spawns an enemy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Per test, in ms.
     */
    static final long T = 120000;
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, SEL = GameHarness.SELECT;
    /**
     * The key hold() pressed, so let() and at() can release it. 0 means none.
     */
    static int held;

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    static void ok(String what, BooleanSupplier c) {
        assertTrue(what + ": " + GameHarness.describe(), GameHarness.waitUntil(c, 30000));
    }

    static void press(int... keys) {
        for (int k : keys) {
            GameHarness.press(k);
        }
    }

    /** In a menu in play: lets go once the menu took the key (a key held 4 frames repeats). */
    static void tap(int... keys) {
        for (int k : keys) {
            // The menu's repeat counter is 0 once the last key has fully ended.
            ok("free", () -> GameCanvasBase.keyState == 0 && repeat() == 0);
            GameHarness.hold(k);
            // Let go as soon as the menu counted the key, before it repeats.
            ok("taken", () -> repeat() > 0);
            GameHarness.release(k);
        }
    }

    static int repeat() {
        return (Integer) GameHarness.get(GameCanvas.class, "inputRepeat");
    }

    static int st() {
        return GameHarness.state();
    }

    static boolean menu() {
        return GameHarness.menuActive();
    }

    static void hold(int key) {
        GameHarness.hold(held = key);
        ok("held", () -> GameCanvasBase.keyState != 0);
    }

    static void let() {
        if (held != 0) {
            GameHarness.release(held);
            held = 0;
        }
    }

    static boolean any(Predicate<Sprite> p) {
        // Copies the game's Vector first, so the game thread can change it during the stream.
        return new ArrayList<>(Play.sprites()).stream().anyMatch(p);
    }

    /** Map object i's sprite, once near the view. */
    static Sprite sprite(int i) {
        ok("sprite", () -> Play.spriteOf(i) != null);
        return Play.spriteOf(i);
    }

    /** Set-up: puts the player on map object i until it is gone. */
    static void take(int i) {
        // At most 40 tries of about 6 frames each, so an object that is never taken ends in the
        // caller's wait.
        for (int k = 0; k < 40 && !((boolean[]) GameHarness.get(Assets.camera, "objGone"))[i]; k++) {
            Play.putPlayerAt(i);
        }
    }

    /** Set-up: area 1 in play, the player standing at (x, y), healthy, in view. */
    static PlayerSprite at(int x, int y, boolean left) {
        let();
        // Plays area 1 again unless it is already in plain play with a player that has not
        // fainted.
        if (GameHarness.canvas() == null || !GameCanvas.started || menu() || GameCanvas.gameOver
                || GameCanvas.fadingOut || Assets.currentArea != 0 || Play.player().behavior == 10) {
            Play.playArea(0);
        }
        PlayerSprite p = Play.player();
        Play.putPlayer(x, y);
        // Bit 1 of flags makes the player face left.
        p.flags = (byte) (left ? p.flags | 1 : p.flags & ~1);
        p.blinkTimer = 0;
        PlayerSprite.health = 255;
        // A leftover count would make the next press read as a run or a double tap.
        GameCanvasBase.framesReleased = 0; // left set by a jump or a duck
        // The view's left edge follows the player at x − 88, kept within 0..2272. For example, the
        // player at 2230 gives 2142.
        ok("view", () -> Math.abs(Camera.cameraX - Math.max(0, Math.min(p.pixelX - 88, 2272))) < 8);
        ok("standing", () -> p.behavior == 0 && (p.flags & 2) != 0);
        return p;
    }

    static PlayerSprite at() {
        return at(2230, 215, false); // near the exit, no enemy
    }

    /** Takes map object (id, n): counter c grows by one, its HUD slot's countdown was set to 60. */
    static void item(int id, int n, int slot, IntSupplier c) {
        int v = c.getAsInt();
        take(Play.object(id, n));
        ok("item " + id, () -> c.getAsInt() == v + 1);
        int t = GameCanvas.hudSlots[slot];
        // Set to 60 and counting down already, so a value above 30 shows it was just set.
        assertTrue("" + t, t > 30 && t <= 60);
    }

    @Test(timeout = T)
    public void t01_introThenSelectPlays() {
        press(SEL); // New game
        ok("intro", () -> Play.atIntro() && st() == 21);
        // The texts are the German ones.
        assertEquals(" Gebiet 1 " + GameHarness.text(33) + " - " + GameHarness.text(45) + " ",
                GameHarness.text(71).replace('|', ' '));
        Play.closeIntro();
        ok("play", () -> !menu() && GameCanvas.showSprites);
    }

    @Test(timeout = T)
    public void t02_hintSignOpensItselfOnceThenOnLeftSoftKey() {
        assertEquals(0, SaveData.hintsOff); // hints on
        at(60, 215, false);
        Play.putPlayerAt(Play.object(6, 0));
        ok("opened by itself", () -> st() == 20 && menu());
        assertEquals(16, (byte) GameHarness.get(GameCanvas.class, "menuTextIndex"));
        press(SEL);
        ok("closed", () -> !menu());
        // Fails if the sign opens on its own within 1.5 s.
        assertFalse("not again by itself", GameHarness.waitUntil(PlayTest::menu, 1500));
        press(GameHarness.SOFT_LEFT);
        ok("opened by the key", () -> st() == 20 && menu());
        press(SEL);
        ok("closed", () -> !menu());
    }

    @Test(timeout = T)
    public void t03_walkThenRun() {
        PlayerSprite p = at(1910, 215, false);
        hold(RIGHT);
        ok("walks", () -> p.behavior == 2);
        ok("forward", () -> p.pixelX > 1916);
        let();
        // The second hold comes after a release the game counted, which is what turns the walk
        // into a run.
        ok("let go", () -> GameCanvasBase.framesReleased > 0);
        hold(RIGHT);
        ok("runs", () -> p.behavior == 3);
        let();
    }

    @Test(timeout = T)
    public void t04_backKeyTurns() {
        PlayerSprite p = at();
        press(LEFT);
        ok("faces left", () -> (p.flags & 1) == 1);
        at(2230, 215, true);
        press(RIGHT);
        ok("faces right", () -> (p.flags & 1) == 0);
    }

    @Test(timeout = T)
    public void t05_jumpHeldFlutters() {
        PlayerSprite p = at();
        hold(UP);
        ok("jumps", () -> p.behavior == 4 && p.pixelY < 200);
        ok("flutters", () -> (p.flags & 8) != 0);
        let();
    }

    @Test(timeout = T)
    public void t06_key3JumpsForward() {
        PlayerSprite p = at(2200, 215, false);
        press('3');
        ok("jumps forward", () -> p.behavior == 4 && p.pixelY < 200 && p.pixelX > 2215);
    }

    @Test(timeout = T)
    public void t07_downDucksHeldShakes() {
        PlayerSprite p = at();
        Camera.shakeTime = 0;
        hold(DOWN);
        ok("ducks", () -> p.behavior == 7);
        ok("shakes", () -> Camera.shakeTime > 70);
        let();
    }

    @Test(timeout = T)
    public void t08_attackUsesAmmo() {
        PlayerSprite p = at(2200, 215, false);
        Assets.ammo = 0;
        press(SEL);
        Predicate<Sprite> a = s -> (s.flags & 0x20) != 0;
        assertFalse("no ammo", GameHarness.waitUntil(() -> p.behavior == 8 || any(a), 1500));
        Assets.ammo = 3;
        press('5');
        ok("thrown", () -> any(a));
        assertEquals(2, Assets.ammo);
    }

    @Test(timeout = T)
    public void t09_longFallHardLandingHurtsLongerFaints() {
        PlayerSprite p = at(2076, 215, false);
        Play.putPlayer(2076, 4); // high in the sky
        ok("hard landing", () -> p.behavior == 9);
        // Full health 255 minus 40 for the hard landing.
        assertEquals(215, PlayerSprite.health);
        PlayerSprite q = at(2076, 215, false);
        // From −120 down to 215 is 335 px.
        Play.putPlayer(2076, -120); // over 312 px: all of a full health
        ok("fainted", () -> q.behavior == 10);
    }

    @Test(timeout = T)
    public void t10_waterClipsAndSplashes() {
        PlayerSprite p = at(516, 239, true);
        // Standing at y 239 in the pool, the ground is the water's top, 216.
        assertEquals("the water's top", 216, p.groundY);
        hold(LEFT); // walks against the pool's side
        ok("splash", () -> p.behavior == 2 && any(s -> s.state == 22));
        let();
    }

    @Test(timeout = T)
    public void t11_wallsAndCeilingsStop() {
        PlayerSprite p = at(300, 215, false);
        hold(RIGHT);
        ok("at the wall", () -> p.pixelX >= 320);
        Play.frames(6);
        // Stopped at 325, however long RIGHT is held.
        assertEquals(325, p.pixelX);
        at(1956, 215, false); // under a block
        int[] top = { 215 };
        hold(UP);
        // top keeps the smallest y seen. The wait ends on falling or a y above the screen.
        ok("falls", () -> (top[0] = Math.min(top[0], p.pixelY)) < 0 || p.behavior == 5); // tracks the top
        let();
        assertTrue("head stopped: " + top[0], top[0] > 180);
    }

    @Test(timeout = T)
    public void t12_itemsCountUp() {
        at();
        // Object ids 1, 2 and 3 each raise their own counter and HUD slot.
        item(1, 3, 0, () -> Assets.easyCount);
        item(2, 1, 6, () -> Assets.midCount);
        item(3, 1, 3, () -> Assets.hardCount);
    }

    @Test(timeout = T)
    public void t13_collectedItemsStayGone() {
        at();
        int i = Play.object(1, 1), e = Assets.easyCount;
        take(i);
        ok("taken", () -> Assets.easyCount == e + 1);
        Play.playArea(0);
        Play.putPlayerAt(i);
        sprite(Play.object(2, 0)); // its neighbour is back
        Play.frames(6);
        assertNull(Play.spriteOf(i));
        assertEquals(e + 1, Assets.easyCount);
    }

    @Test(timeout = T)
    public void t14_ammoAddsFive() {
        at();
        Assets.ammo = 2;
        take(Play.object(4, 1));
        // 2 + 5 = 7.
        ok("ammo", () -> Assets.ammo == 7);
    }

    @Test(timeout = T)
    public void t15_healthFills() {
        at();
        PlayerSprite.health = 100;
        take(Play.object(13, 0));
        // 100 + 127 = 227.
        ok("health", () -> PlayerSprite.health == 227);
    }

    @Test(timeout = T)
    public void t16_lifeAddsALife() {
        at();
        item(14, 0, 15, () -> Assets.lives);
    }

    @Test(timeout = T)
    public void t17_speedAt99BecomesALife() {
        at(600, 215, false);
        Assets.speedItems = 5;
        item(15, 0, 18, () -> Assets.speedItems);
        // One more item makes 99, which becomes a life and resets the count to 0.
        Assets.speedItems = 98;
        int l = Assets.lives;
        take(Play.object(15, 1));
        ok("a life", () -> Assets.speedItems == 0 && Assets.lives == l + 1);
    }

    @Test(timeout = T)
    public void t18_checkpointSetsTheStart() {
        Play.playArea(0);
        int i = Play.object(16, 0);
        Play.putPlayerAt(i);
        // Fixed point, with startY one cell (24 px, 384) below the object. For example, cell (10,
        // 8) gives startX 4032 and startY 3824.
        ok("start", () -> PlayerSprite.startX == (Play.objectX(i) * 24 + 12) << 4
                && PlayerSprite.startY == (Play.objectY(i) * 24 + 23 << 4) + 384);
    }

    /** Drops the player onto platform s. */
    static void board(PlayerSprite p, Sprite s) {
        // 20 px above the platform, so the player drops onto it.
        Play.putPlayer(s.pixelX, s.pixelY - 20);
        ok("carried", () -> p.platform == s);
    }

    @Test(timeout = T)
    public void t19_platformCarriesUntilJumpedOff() {
        PlayerSprite p = at(636, 215, false);
        Sprite s = sprite(Play.object(12, 0));
        board(p, s);
        int x = s.pixelX, dx = p.pixelX - x;
        ok("moves", () -> Math.abs(s.pixelX - x) > 20);
        assertEquals(dx, p.pixelX - s.pixelX, 4);
        press(UP);
        ok("let go", () -> p.platform == null);
    }

    @Test(timeout = T)
    public void t20_elevatorCarriesThePlayer() {
        PlayerSprite p = at(1550, 215, false);
        Sprite s = sprite(Play.object(8, 0));
        ok("at its top", () -> s.pixelY < 196);
        board(p, s);
        int y = s.pixelY;
        ok("moves", () -> Math.abs(s.pixelY - y) > 10);
        assertEquals(s.pixelY, p.pixelY, 3);
    }

    @Test(timeout = T)
    public void t21_platformMovesOnceSteppedOn() {
        PlayerSprite p = at(1200, 215, false);
        Sprite s = sprite(Play.object(11, 0));
        int x = s.pixelX;
        Play.frames(10);
        assertEquals("waits", x, s.pixelX);
        board(p, s);
        ok("then moves", () -> s.pixelX > x + 20);
        assertEquals(s.pixelX, p.pixelX, 4);
    }

    @Test(timeout = T)
    public void t22_fallingOutCostsALifeBackAtCheckpoint() {
        PlayerSprite p = at(600, 215, false);
        Play.putPlayerAt(Play.object(16, 0));
        // Taken from the checkpoint just set. Lives are set to 3 so the loss is not a game over.
        int x = PlayerSprite.startX >> 4, l = Assets.lives = 3;
        Play.putPlayer(2148, 200); // above a gap
        ok("a life lost", () -> Assets.lives == l - 1);
        ok("back", () -> p.blinkTimer > 0 && p.pixelX == x);
    }

    @Test(timeout = T)
    public void t23_noHealthCostsALife() {
        PlayerSprite p = at();
        int l = Assets.lives = 3;
        PlayerSprite.health = 10;
        Assets.camera.spawnObject(37, 92, 8, false); // a hawk, on the player
        ok("fainted", () -> p.behavior == 10);
        ok("a life lost", () -> Assets.lives == l - 1 && p.blinkTimer > 0);
        // Health is full again after the lost life.
        assertEquals(255, PlayerSprite.health);
    }

    @Test(timeout = T)
    public void t24_pauseMenu() {
        at(1910, 215, false);
        press(GameHarness.SOFT_RIGHT);
        ok("paused", () -> st() == 10 && menu());
        assertArrayEquals(new byte[] { 3, 4, 5, 67, 13 }, GameHarness.list());
        tap(DOWN, SEL);
        ok("help", () -> st() == 11);
        tap(SEL);
        // Back in the pause menu with the cursor on Help, row 1.
        ok("back", () -> st() == 10 && GameHarness.cursor() == 1);
        int s = SaveData.soundOff, h = SaveData.hintsOff;
        tap(DOWN, SEL);
        ok("sound", () -> SaveData.soundOff == 1 - s);
        tap(DOWN, SEL);
        ok("hints", () -> SaveData.hintsOff == 1 - h);
        // From row 4 up to row 0, Continue.
        tap(UP, UP, UP);
        press(SEL); // Continue
        ok("continued", () -> !menu() && !GameCanvas.inTransition);
    }

    @Test(timeout = T)
    public void t25_pauseMainMenuSaves() {
        at(1910, 215, false);
        Assets.ammo = 42;
        Play.toMainMenu();
        Assets.ammo = 0;
        press(SEL); // Continue loads the save
        ok("intro", Play::atIntro);
        assertEquals(42, Assets.ammo);
        Play.closeIntro();
    }

    @Test(timeout = T)
    public void t26_exitSummaryThenAreaList() {
        Play.playArea(0);
        int f = Assets.highestArea, e = Play.object(7, 0);
        for (int i = 0; i < 12; i++) {
            // i / 4 gives ids 1 to 3, and i % 4 the four of each id.
            take(Play.object(1 + i / 4, i % 4));
        }
        ok("all taken", () -> Assets.easyCount == 4 && Assets.midCount == 4 && Assets.hardCount == 4);
        // 49 px above the exit's cell, so the player falls into it.
        Play.putPlayer(Play.objectX(e) * 24 + 12, Play.objectY(e) * 24 - 49); // falls into it
        ok("summary", () -> GameCanvas.fadingOut && GameCanvas.result == 1);
        ok("panel", () -> (Integer) GameHarness.get(GameCanvas.class, "fadeStep") > 0);
        ok("area list", () -> GameHarness.canvas() != null && st() == 5);
        assertEquals(f + 1, Assets.highestArea);
        // Area names start at text 33, so row 0 names the area just opened.
        assertEquals(33 + f + 1, GameHarness.list()[0]);
        assertTrue(Assets.isAreaDone(0));
        assertFalse(Assets.isAreaDone(1));
        press(SEL);
        ok("area 2", Play::atIntro);
        assertTrue(GameHarness.text(71).startsWith("|Gebiet 2|"));
        Play.closeIntro();
    }

    @Test(timeout = T)
    public void t27_continueOpensAreaListBackReturns() {
        Play.toMainMenu();
        press(SEL);
        ok("area list", () -> st() == 5);
        press(GameHarness.SOFT_LEFT);
        ok("main menu", GameHarness::atMainMenu);
    }

    @Test(timeout = T)
    public void t28_progressSurvivesRestart() throws Exception {
        int f = Assets.highestArea;
        // With a save, Exit is row 6.
        while (GameHarness.cursor() < 6) {
            press(DOWN);
        }
        press(SEL); // exit
        ok("ended", GameHarness::ended);
        // The same emulator, so the in-memory save is still there.
        GameHarness.restart();
        ok("main menu", GameHarness::atMainMenu);
        assertEquals(f, Assets.highestArea);
        assertTrue(SaveData.hasSavedGame && Assets.isAreaDone(0));
    }

    /** Set-up: no life, c continues left; the player falls out. */
    static void gameOver(int c) {
        at();
        SaveData.continues = (byte) c;
        Assets.lives = 0;
        Play.putPlayer(2148, 200);
        ok("Game Over", () -> GameCanvas.gameOver);
    }

    @Test(timeout = T)
    public void t29_gameOverYesPlaysAgain() {
        gameOver(3);
        ok("continue?", () -> st() == 22 && menu());
        press(SEL);
        ok("again", Play::atIntro);
        assertEquals(0, Assets.currentArea);
        assertEquals(3, Assets.lives);
        // One continue used: 3 becomes 2.
        assertEquals(2, SaveData.continues);
        Play.closeIntro();
    }

    @Test(timeout = T)
    public void t30_gameOverNoToMainMenu() {
        gameOver(2);
        ok("continue?", () -> st() == 22 && menu());
        press(DOWN, SEL);
        ok("main menu", GameHarness::atMainMenu);
        assertEquals(1, SaveData.continues);
        assertTrue(SaveData.hasSavedGame);
    }

    @Test(timeout = T)
    public void t31_noContinuesClearsTheSave() {
        gameOver(0);
        ok("main menu", GameHarness::atMainMenu);
        assertFalse(SaveData.hasSavedGame);
        // The main menu without Continue.
        assertArrayEquals(new byte[] { 2, 4, 5, 67, 7, 9 }, GameHarness.list());
    }
}
