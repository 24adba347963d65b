import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

/**
 * Issue 3, play an area: one MHJR runs the tests in name order in area 1 (m0) of a new game. Set-up
 * may teleport the player or set a counter; the game's own code does the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int R = GameHarness.RIGHT, U = GameHarness.UP, D = GameHarness.DOWN, SEL = GameHarness.SELECT;

    @Rule
    public Timeout timeout = Timeout.seconds(150);

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    static PlayerSprite p() {
        return Play.player();
    }

    static void await(String what, BooleanSupplier c, long ms) {
        if (!GameHarness.waitUntil(c, ms)) {
            PlayerSprite p = p();
            fail(what + ": " + GameHarness.describe() + (p == null ? "" : " x=" + p.pixelX + " y=" + p.pixelY + " st=" + p.stateTimer));
        }
    }

    static void ticks(int n) {
        int t = GameCanvas.tick;
        GameHarness.waitUntil(() -> GameCanvas.tick - t >= n, n * 1000L);
    }

    static boolean any(Predicate<Sprite> c) {
        return new ArrayList<>(Play.sprites()).stream().anyMatch(c);
    }

    /** Teleports the player (again if the game's move of that frame overwrote it). */
    static void put(int x, int y) {
        for (int k = 0; k < 5; k++) {
            Play.putPlayer(x, y);
            ticks(1);
            if (Math.abs(p().pixelX - x) + Math.abs(p().pixelY - y) < 8) {
                return;
            }
        }
    }

    /** Keeps the player on map object (id, n) until cond holds (from a floating item it would fall). */
    static void touch(int id, int n, BooleanSupplier cond) {
        int i = Play.object(id, n);
        for (int k = 0; k < 40 && !cond.getAsBoolean(); k++) {
            Play.putPlayer(Play.objectX(i) * 24 + 12, Play.objectY(i) * 24 + 23);
            ticks(2);
        }
        await("contact with object " + id + "/" + n, cond, 1000);
    }

    /** Holds a key until the game acted on it, then lets go (menus repeat a key held 4 frames). */
    static void tap(int key, BooleanSupplier acted) {
        GameHarness.hold(key);
        await("key " + key, acted, 3000);
        GameHarness.release(key);
        await("let go", () -> GameCanvasBase.keyState == 0, 2000);
        ticks(1);
    }

    static void choose(int row) {
        while (GameHarness.cursor() != row) {
            int c = GameHarness.cursor();
            tap(c < row ? D : U, () -> GameHarness.cursor() != c);
        }
    }

    /** Into the pit at cells 88-90, out of the area. */
    static void fallOut() {
        put(2148, 260);
    }

    static int count(int kind) {
        return kind == 0 ? Assets.easyCount : kind == 1 ? Assets.midCount : Assets.hardCount;
    }

    static boolean gone(int i) {
        return ((boolean[]) GameHarness.get(Assets.screen, "objGone"))[i];
    }

    static String counts() {
        return Assets.easyCount + " " + Assets.midCount + " " + Assets.hardCount;
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("MHJRdata", false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    @Test
    public void a_introTextThenSelectStartsPlay() {
        GameHarness.press(SEL); // New game
        await("intro", () -> Play.atIntro() && GameHarness.state() == 21, 30000);
        String t = GameHarness.text(71);
        assertTrue(t, t.startsWith("|" + GameHarness.text(32) + " 1|" + GameHarness.text(33) + "|-|") && t.endsWith("|"));
        assertTrue(t, t.replace('|', ' ').contains(GameHarness.text(45)));
        Play.closeIntro();
        assertFalse(GameHarness.menuActive());
    }

    @Test
    public void b_signOpensItselfOnceThenByKeyAndPlatformsCarry() {
        GameHarness.hold(R); // to the sign (6) right of the start; Hints are on
        await("sign text", () -> GameHarness.state() == 20 && GameHarness.menuActive(), 10000);
        GameHarness.release(R);
        assertEquals(16, (byte) GameHarness.get(GameCanvas.class, "menuTextIndex"));
        GameHarness.press(SEL);
        await("text closed", () -> !GameHarness.menuActive(), 3000);
        ticks(4);
        assertFalse("not again by itself", GameHarness.menuActive());
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("sign text by key", () -> GameHarness.state() == 20 && GameHarness.menuActive(), 3000);
        GameHarness.press(SEL);
        await("text closed", () -> !GameHarness.menuActive(), 3000);

        for (int id : new int[] { 12, 11, 8 }) { // to and fro, moves once stepped on, elevator
            int i = Play.object(id, 0);
            for (int k = 0; k < 30 && p().carried == null; k++) {
                Sprite s = Play.spriteOf(i); // dropped onto it
                Play.putPlayer(s == null ? Play.objectX(i) * 24 + 12 : s.pixelX, s == null ? 100 : s.pixelY + 2);
                ticks(3);
            }
            Sprite s = Play.spriteOf(i);
            await("carried by " + id, () -> p().carried == s && s != null, 1000);
            int x = p().pixelX, y = p().pixelY;
            await("moves with " + id, () -> Math.abs(p().pixelX - x) + Math.abs(p().pixelY - y) > 6
                    && p().carried == s && Math.abs(p().pixelY - s.pixelY) < 3, 8000);
            GameHarness.press(U);
            await("jumped off " + id, () -> p().carried == null, 3000);
        }
    }

    @Test
    public void c_walkRunJumpTurnDuck() {
        put(1764, 215); // flat ground, cells 73-77
        if ((p().flags & 1) != 0) {
            GameHarness.press(R); // turns to face right
        }
        GameHarness.press(R); // a step
        await("stands", () -> p().stateTimer == 0 && (p().flags & 1) == 0, 5000);
        GameHarness.hold(R);
        await("walk", () -> p().stateTimer == 2, 3000);
        int x = p().pixelX;
        ticks(4);
        assertTrue("walks " + x + " -> " + p().pixelX, p().stateTimer == 2 && p().pixelX > x + 4);
        GameHarness.release(R);
        await("let go", () -> GameCanvasBase.lastAction > 0, 2000); // counts frames without a key
        GameHarness.hold(R);
        await("run", () -> p().stateTimer == 3, 2000);
        GameHarness.release(R);
        await("stands", () -> p().stateTimer == 0 && p().velocityX == 0, 5000);

        int x2 = p().pixelX;
        GameHarness.press('3');
        await("jump forward", () -> p().stateTimer == 4, 3000);
        await("landed", () -> p().stateTimer == 0 && p().pixelY == 215, 5000);
        assertTrue(x2 + " -> " + p().pixelX, p().pixelX - x2 > 20);

        GameHarness.press(GameHarness.LEFT);
        await("turned", () -> (p().flags & 1) != 0, 3000);
        GameHarness.hold(U);
        await("jump", () -> p().stateTimer == 4 && p().pixelY < 205, 3000);
        await("flutter", () -> (p().flags & 8) != 0, 3000);
        GameHarness.release(U);
        await("landed", () -> p().stateTimer == 0 && p().pixelY == 215, 5000);

        GameHarness.hold(D);
        await("duck", () -> p().stateTimer == 7, 3000);
        await("view shakes", () -> Camera.shakeTime > 0, 3000);
        GameHarness.release(D);
    }

    @Test
    public void d_attackUsesAmmo() {
        put(1776, 215);
        Assets.timer = 0;
        GameHarness.press(SEL);
        ticks(6);
        assertFalse("no attack without ammo", any(s -> (s.flags & 0x20) != 0));
        assertEquals(0, Assets.timer);
        Assets.timer = 2;
        for (int key : new int[] { SEL, '5' }) {
            int a = Assets.timer;
            GameHarness.press(key);
            await("attack thrown", () -> any(s -> (s.flags & 0x20) != 0) && Assets.timer == a - 1, 3000);
            await("attack over", () -> !any(s -> (s.flags & 0x20) != 0) && p().stateTimer == 0, 5000);
        }
    }

    @Test
    public void e_itemsCountOnTheHudAndStayCollected() {
        int[] slot = { 0, 6, 3 }; // HUD countdowns of the easy, mid and hard slots
        for (int kind = 0; kind < 3; kind++) {
            for (int n = 0; n < 4; n++) {
                if (gone(Play.object(kind + 1, n))) {
                    continue; // taken on the way (test b's platform passes hard item 0)
                }
                int k = kind, c = count(kind);
                touch(kind + 1, n, () -> count(k) == c + 1);
                assertTrue("slot shown", GameCanvas.spritePos[slot[kind]] > 45);
            }
        }
        assertEquals("4 4 4", counts());
        int a = Assets.timer, l = Assets.loadProgress;
        touch(4, 0, () -> Assets.timer == Math.min(99, a + 5));
        await("not blinking", () -> p().blinkTimer == 0, 5000);
        PlayerSprite.maxHealth = 100;
        touch(13, 0, () -> PlayerSprite.maxHealth == 227);
        touch(14, 0, () -> Assets.loadProgress == l + 1);
        Assets.speed = 98;
        touch(15, 0, () -> Assets.speed == 99);
        await("99 speed make a life", () -> Assets.speed == 0 && Assets.loadProgress == l + 2, 5000);

        Play.playArea(0);
        assertEquals("4 4 4", counts());
        ticks(4);
        assertTrue("first easy item gone", gone(Play.object(1, 0)));
    }

    @Test
    public void f_hardLandingWaterWallAndCeiling() {
        await("not blinking", () -> p().blinkTimer == 0, 5000);
        int h = PlayerSprite.maxHealth;
        put(1776, 10); // 205 px above the ground
        await("hard landing", () -> p().stateTimer == 9, 8000);
        assertEquals(h - 40, PlayerSprite.maxHealth);

        put(552, 239); // in the pool, cells 21-24 of row 9
        await("stands", () -> p().stateTimer == 0, 5000);
        assertEquals("clipped at the surface", 216, p().groundY);
        int fwd = (p().flags & 1) == 0 ? R : GameHarness.LEFT;
        GameHarness.press(fwd); // a step, so that holding walks
        await("stands", () -> p().stateTimer == 0, 5000);
        GameHarness.hold(fwd);
        await("splash", () -> any(s -> s.state == 22), 5000);
        ticks(30); // to the pool's wall
        GameHarness.release(fwd);
        assertEquals(fwd == R ? 589 : 514, p().pixelX);

        put(1944, 215); // under the block at cells 80-81 of row 6
        GameHarness.hold(U);
        int top = 215;
        for (int k = 0; k < 15; k++) {
            top = Math.min(top, p().pixelY);
            ticks(1);
        }
        GameHarness.release(U);
        assertEquals("head at the ceiling", 168 + 38, top);
    }

    @Test
    public void g_checkpointThenLosingALifeComesBackBlinkingThere() {
        int c = Play.object(16, 0);
        touch(16, 0, () -> Play.spriteOf(c) != null && PlayerSprite.startX == Play.spriteOf(c).posXFixed);
        assertEquals(Play.spriteOf(c).posYFixed + 384, PlayerSprite.startY);
        Assets.loadProgress = 2;
        fallOut();
        await("a life lost", () -> Assets.loadProgress == 1 && p().blinkTimer > 0, 15000);
        assertEquals("at the checkpoint", PlayerSprite.startX >> 4, p().pixelX);
        await("blinking over", () -> p().blinkTimer == 0, 10000);
        PlayerSprite.maxHealth = 30;
        put(1776, 10); // a hard landing costs 40
        await("fainted, a life lost", () -> Assets.loadProgress == 0 && p().blinkTimer > 0, 15000);
        assertEquals(255, PlayerSprite.maxHealth);
    }

    static void answer(int row) {
        await("continue question", () -> GameHarness.state() == 22 && GameHarness.menuActive(), 30000);
        assertArrayEquals(new byte[] { 63, 64 }, GameHarness.list());
        choose(row);
        GameHarness.press(SEL);
    }

    @Test
    public void h_gameOverThenContinueYesOrNo() {
        int c = SaveData.lives;
        Assets.loadProgress = 0;
        fallOut();
        await("game over letters", () -> GameCanvas.exiting, 15000);
        answer(0); // Yes
        await("area again", () -> Play.atIntro() && Assets.cameraY == 0, 30000);
        assertEquals(3, Assets.loadProgress);
        assertEquals(c - 1, SaveData.lives);
        Play.closeIntro();
        Assets.loadProgress = 0;
        fallOut();
        answer(1); // No
        await("main menu", GameHarness::atMainMenu, 30000);
        assertEquals(c - 2, SaveData.lives);
    }

    @Test
    public void i_pauseMenu() throws Exception {
        Play.playArea(0);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("pause menu", () -> GameHarness.state() == 10 && GameHarness.menuActive(), 3000);
        assertArrayEquals(new byte[] { 3, 4, 5, 67, 13 }, GameHarness.list());
        GameHarness.press(SEL); // Continue
        await("play again", () -> !GameHarness.menuActive() && !GameCanvas.inTransition, 3000);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        await("pause menu", () -> GameHarness.state() == 10, 3000);
        choose(1);
        tap(SEL, () -> GameHarness.state() == 11); // Help
        assertEquals(14, (byte) GameHarness.get(GameCanvas.class, "menuTextIndex"));
        tap(GameHarness.SOFT_LEFT, () -> GameHarness.state() == 10 && GameHarness.cursor() == 1);
        int sound = SaveData.stage, hints = SaveData.coins;
        choose(2);
        tap(SEL, () -> SaveData.stage == 1 - sound);
        tap(SEL, () -> SaveData.stage == sound);
        choose(3);
        tap(SEL, () -> SaveData.coins == 1 - hints);
        tap(SEL, () -> SaveData.coins == hints);
        Assets.speed = 7; // to see it saved
        choose(4);
        GameHarness.press(SEL); // Main menu
        await("main menu", GameHarness::atMainMenu, 20000);
        assertEquals("saved", 7, record()[7]);
    }

    @Test
    public void j_exitOpensTheAreaListWithTheNextArea() throws Exception {
        Play.playArea(0);
        put(2250, 215);
        ticks(12);
        put(2316, 215 - 72); // 3 cells above the exit
        await("summary", () -> GameCanvas.fadingOut && GameCanvas.result == 1, 5000);
        assertEquals("4 4 4", counts());
        await("area list", () -> GameHarness.canvas() != null && GameHarness.state() == 5 && GameHarness.menuActive(), 40000);
        assertEquals(1, Assets.frame);
        assertArrayEquals(new byte[] { 34, 33 }, GameHarness.list());
        assertTrue(Assets.isAreaDone(0));
        assertFalse(Assets.isAreaDone(1));
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("main menu", GameHarness::atMainMenu, 5000);
        GameHarness.press(SEL); // Continue
        await("area list", () -> GameHarness.state() == 5, 5000);
        GameHarness.press(SEL);
        await("area 2", () -> Play.atIntro() && Assets.cameraY == 1, 30000);
        assertTrue(GameHarness.text(71).startsWith("|" + GameHarness.text(32) + " 2|"));

        Play.closeIntro();
        Play.toMainMenu();
        GameHarness.press(D, 6);
        GameHarness.press(SEL); // Exit
        await("MIDlet destroyed", GameHarness::ended, 5000);
        GameHarness.restart();
        await("main menu again", GameHarness::atMainMenu, 30000);
        assertTrue(Assets.frame == 1 && Assets.isAreaDone(0) && SaveData.unlocked);
        GameHarness.press(SEL);
        await("area list", () -> GameHarness.state() == 5, 5000);
        GameHarness.press(GameHarness.SOFT_LEFT);
        await("main menu", GameHarness::atMainMenu, 5000);
    }

    @Test
    public void k_noContinuesLeftClearsTheSave() throws Exception {
        Play.playArea(0);
        SaveData.lives = 0;
        Assets.loadProgress = 0;
        fallOut();
        await("game over letters", () -> GameCanvas.exiting, 15000);
        await("main menu", GameHarness::atMainMenu, 30000);
        assertFalse(SaveData.unlocked);
        assertArrayEquals(new byte[] { 2, 4, 5, 67, 7, 9 }, GameHarness.list());
        assertEquals(0, record()[9]);
    }
}
