import static org.junit.Assert.assertTrue;

import java.util.Vector;

/**
 * Helpers for the play tests, on top of GameHarness: reach play in an area as a player does, put
 * the player at a map object (test set-up only: the game's own code then runs the contact), and
 * look at the level's sprites and map objects.
 */
public final class Play {
    private Play() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static void boot() {
        GameHarness.start();
        // Twice the time MenuTest allows for the first menu.
        assertTrue("main menu", GameHarness.waitUntil(GameHarness::atMainMenu, 60000));
    }

    /** A level canvas runs with its intro text open. */
    public static boolean atIntro() {
        return GameHarness.canvas() != null && !GameCanvas.started && Assets.player != null;
    }

    /** Closes the area's intro text with select and waits for play. */
    public static void closeIntro() {
        assertTrue("intro", GameHarness.waitUntil(Play::atIntro, 30000));
        // Always waits 600 ms: a condition that never holds returns only at the time-out.
        GameHarness.waitUntil(() -> false, 600);
        // Up to 5 selects, as one press can be swallowed.
        for (int i = 0; i < 5 && !GameCanvas.started; i++) {
            GameHarness.press(GameHarness.SELECT);
        }
        assertTrue("play", GameHarness.waitUntil(() -> GameCanvas.started, 3000));
    }

    /**
     * Plays the given area (0-11) from its intro, the way a player comes back to it: a new game if
     * none is saved, then the area reached so far is set (test set-up), the pause menu's main menu
     * entry saves, and Continue's area list starts the area.
     */
    public static void playArea(int area) {
        // With no save, row 0 of the main menu is New game.
        if (GameHarness.atMainMenu() && !SaveData.hasSavedGame) {
            GameHarness.press(GameHarness.SELECT); // new game
            closeIntro();
        }
        if (!GameHarness.atMainMenu()) {
            // Set before toMainMenu, whose main-menu entry saves it.
            Assets.highestArea = Math.max(Assets.highestArea, area);
            toMainMenu();
        }
        GameHarness.press(GameHarness.SELECT); // Continue
        // With highestArea 0, Continue starts area 0 directly, with no area list.
        if (Assets.highestArea != 0) {
            assertTrue("area list", GameHarness.waitUntil(() -> GameHarness.state() == 5, 5000));
            // The list shows the highest area first, so area a is on row highestArea - a. For
            // example, highestArea 3 and area 1 give row 2. The loop has no limit.
            while (GameHarness.cursor() != Assets.highestArea - area) {
                GameHarness.press(GameHarness.cursor() < Assets.highestArea - area ? GameHarness.DOWN : GameHarness.UP);
            }
            GameHarness.press(GameHarness.SELECT);
        }
        closeIntro();
    }

    /** Leaves play through the pause menu's last entry (main menu). */
    public static void toMainMenu() {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Five entries; the fifth, main menu, is four rows below Continue.
        GameHarness.press(GameHarness.DOWN, 4);
        GameHarness.press(GameHarness.SELECT);
        assertTrue("main menu", GameHarness.waitUntil(GameHarness::atMainMenu, 20000));
    }

    public static PlayerSprite player() {
        return Assets.player;
    }

    @SuppressWarnings("unchecked")
    public static Vector<Sprite> sprites() {
        return (Vector<Sprite>) GameHarness.get(Assets.camera, "sprites");
    }

    /** Index of the n-th map object (0 first) with this object id in the current area, or -1. */
    public static int object(int id, int n) {
        int[] ids = (int[]) GameHarness.get(Assets.camera, "objId");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id && n-- == 0) {
                return i;
            }
        }
        return -1;
    }

    public static int objectX(int i) {
        return ((int[]) GameHarness.get(Assets.camera, "objX"))[i];
    }

    public static int objectY(int i) {
        return ((int[]) GameHarness.get(Assets.camera, "objY"))[i];
    }

    /** The sprite that map object i has now, or null. */
    public static Sprite spriteOf(int i) {
        return ((Sprite[]) GameHarness.get(Assets.camera, "objSprite"))[i];
    }

    /** Puts the player's feet at pixel (x, y), standing still. */
    public static void putPlayer(int x, int y) {
        PlayerSprite p = player();
        // Fixed point with 4 fraction bits: pixel 100 becomes 1600.
        p.posXFixed = x << 4;
        p.posYFixed = y << 4;
        p.pixelX = x;
        p.pixelY = y;
        p.velocityX = p.targetVelocityX = p.velocityY = 0;
    }

    /** Puts the player on map object i (its cell's bottom row), and waits a few frames. */
    public static void putPlayerAt(int i) {
        // Cells are 24 px: x at the cell's centre, y on its last row. For example, cell (3, 8)
        // gives (84, 215).
        putPlayer(objectX(i) * 24 + 12, objectY(i) * 24 + 23);
        frames(6);
    }

    /** Waits about n game frames. */
    public static void frames(int n) {
        GameHarness.waitUntil(() -> false, n * GameHarness.FRAME);
    }
}
