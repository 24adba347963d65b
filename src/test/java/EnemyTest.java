/*
 * Checks each kind of enemy in play. Most tests start an area with the player on the ground, make
 * an enemy by id next to the player, and poll its behavior, state, speed and flags until the
 * expected moves appear. Helpers snapshot the level's sprite list to spot new sprites, record a
 * field's changes as a string matched by a regex, and attack an enemy until it dies. Area indexes
 * count from 0.
 */
import static org.junit.Assert.*;

import java.util.*;
import java.util.function.*;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4: the enemies (FlyingEnemy) in play; area 1 is m0, area 4 is m3. */
public class EnemyTest {
    @BeforeClass
    public static void boot() {
        Play.boot();
        SaveData.hintsOff = 1; // hints off: no sign opens its text by itself
    }

    private static boolean w(BooleanSupplier c, long ms) {
        return GameHarness.waitUntil(c, ms);
    }

    /** Plays area a, the player standing on the ground at cell column cx. */
    private static PlayerSprite at(int a, int cx) {
        try {
            Play.playArea(a);
        } catch (AssertionError x) { // a key lost on a busy machine: once more
            Play.playArea(a);
        }
        Play.putPlayer(cx * 24 + 12, 215);
        // Twenty frames let the view settle, so that refresh has made the map's sprites around it.
        Play.frames(20);
        return Play.player();
    }

    private static List<Object> snap() {
        return Arrays.asList(Play.sprites().toArray());
    }

    /** A new sprite of the level that matches f. */
    private static Sprite added(List<Object> old, Predicate<Sprite> f, long ms) {
        Sprite[] r = {null};
        // anyMatch stops at the first match, so r[0] holds that sprite when the wait succeeds. If
        // the wait times out, null is returned.
        return w(() -> Arrays.stream(Play.sprites().toArray()).anyMatch(o -> !old.contains(o) && f.test(r[0] = (Sprite) o)), ms)
                ? r[0] : null;
    }

    /** Object id made at a cell the game's way (Camera.spawnObject). */
    private static Sprite spawn(int id, int cx, int cy) {
        List<Object> old = snap();
        // spawnObject does not record the sprite in objSprite, so refresh never remakes it, and
        // leaving range drops it for good.
        Assets.camera.spawnObject(id, cx, cy, false);
        return added(old, s -> s instanceof FlyingEnemy, 1000);
    }

    /** The values of f, each change as ",v", until want is found. */
    private static String seq(IntSupplier f, String want, long ms) {
        StringBuilder b = new StringBuilder();
        Pattern p = Pattern.compile(want);
        w(() -> {
            String v = "," + f.getAsInt();
            // Only changes are appended, so values 11, 11, 17 give ",11,17".
            if (!b.toString().endsWith(v)) b.append(v);
            return p.matcher(b).find();
        }, ms);
        return b.toString();
    }

    /** Attacks e till it dies; its dying page, the sound, its drop. */
    private static Sprite kill(Sprite e, int page) {
        PlayerSprite p = Play.player();
        Assets.ammo = 20;
        List<Object> old = snap();
        long end = System.currentTimeMillis() + 30000;
        // A negative hitPoints marks the death. The loop gives up after 30 s, and the asserts
        // below then fail.
        while (e.hitPoints >= 0 && System.currentTimeMillis() < end) {
            int dx = e.pixelX - p.pixelX;
            // Flag bit 1 set means facing left. For example, an enemy at dx -30 with the bit clear
            // makes the player press LEFT.
            if (dx < 0 != ((p.flags & 1) != 0)) {
                GameHarness.press(dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT); // turn to it
            } else if (dx * dx < 6400 && e.pixelY > p.pixelY - 40) {
                GameHarness.press(GameHarness.SELECT);
                w(() -> e.hitPoints < 0, 1000); // the attack's flight
            } else Play.frames(1);
        }
        assertEquals(3, Assets.currentSound);
        assertEquals(page, e.state);
        // The drop is a new EventSprite with flag 4 clear and a nonzero state, within one cell
        // column of the dead enemy.
        Sprite d = added(old, s -> s instanceof EventSprite && (s.flags & 4) == 0 && s.state != 0, 2000);
        assertEquals(e.pixelX / 24, d.cellX, 1);
        return d;
    }

    @Test(timeout = 60000)
    public void flyerFliesToAndFro() {
        at(0, 12);
        Sprite e = spawn(30, 14, 5);
        // Flag bit 1 follows the flight direction: clear going right, set going left.
        assertTrue(w(() -> e.velocityX > 0 && (e.flags & 1) == 0, 3000));
        assertTrue(w(() -> e.velocityX < 0 && (e.flags & 1) == 1, 9000));
        assertTrue(w(() -> e.velocityX > 0 && (e.flags & 1) == 0, 9000));
        assertEquals(0, e.behavior);
    }

    @Test(timeout = 60000)
    public void chaserTurnsBackAtAWall() {
        at(0, 19);
        Sprite e = spawn(31, 12, 8); // the block of cells 14-18 stands between
        assertTrue(w(() -> e.behavior == 1 && e.velocityX > 0, 3000));
        assertTrue(w(() -> e.behavior == 3, 8000));
        // The chaser turned back before the block: 326 px is in cell 13, short of cell 14 at 336
        // px, and the player was never touched.
        assertTrue(e.pixelX + " " + e.targetVelocityX, e.pixelX > 260 && e.pixelX <= 326 && e.targetVelocityX < 0);
        assertEquals(255, PlayerSprite.health);
    }

    @Test(timeout = 60000)
    public void landerLandsWalksAndFliesOff() {
        at(0, 7);
        Sprite e = spawn(32, 11, 5);
        assertTrue(w(() -> e.behavior == 2, 3000));
        assertTrue(w(() -> e.behavior == 4, 5000));
        // It lands with its feet on the same row the player stands on.
        assertEquals(215, e.pixelY);
        assertTrue(w(() -> e.behavior == 2, 10000));
        assertTrue(w(() -> e.pixelY < 190, 3000));
    }

    @Test(timeout = 60000)
    public void jumperLandsButElevatorJumperBounces() {
        at(0, 7);
        Sprite a = spawn(34, 10, 7), b = spawn(35, 13, 7);
        // The plain jumper goes from state 11 to 17 and ends in behavior 6. For the elevator
        // jumper, state*10+animTimer (state 11 with timer 2 gives 112) must reach 111 without the
        // plain jumper's ",17".
        String s = seq(() -> a.state, ",17", 8000);
        assertTrue(s, s.endsWith(",11,17") && a.behavior == 6);
        s = seq(() -> b.state * 10 + b.animTimer, ",112(,110)?,111", 8000);
        assertTrue(s, s.contains(",111") && !s.contains(",17") && b.behavior == 8 && (b.flags & 0x40) != 0);
    }

    @Test(timeout = 60000)
    public void layerLaysAmmoAboveItself() {
        at(0, 7);
        List<Object> old = snap();
        Sprite e = spawn(36, 9, 6);
        Sprite o = added(old, s -> s instanceof EventSprite && s.state == 4 && (s.flags & 4) != 0, 9000);
        assertEquals(7, e.behavior);
        // The ammo (state 4) sits one cell above the layer: for pixelY 167 it is cell row
        // (167-24)/24 = 5.
        assertEquals((e.pixelY - 24) / 24, o.cellY);
        assertEquals(e.pixelX / 24, o.cellX, 1);
    }

    @Test(timeout = 60000)
    public void hawkChasesThenRetreatsFarFromHome() {
        at(0, 19);
        Sprite e = spawn(37, 11, 7);
        assertTrue(w(() -> e.behavior == 10 && e.velocityX > 0, 5000));
        assertTrue(w(() -> e.pixelX > 408, 8000));
        // Column 25 lies 14 cells from the hawk's home column 11, so it turns home at speed -40.
        Play.putPlayer(25 * 24 + 12, 215); // lead it over 10 cells from home
        assertTrue(w(() -> e.state == 30 && e.behavior == 9, 10000));
        assertEquals(-40, e.targetVelocityX);
    }

    @Test(timeout = 60000)
    public void swarmChasesAndBlinksOut() {
        at(0, 7);
        Sprite e = spawn(38, 11, 6);
        int x = e.pixelX;
        assertTrue(w(() -> e.blinkTimer > 0, 8000));
        // It blinks only after at least 30 ticks, having moved left, and it is dropped after tick
        // 55.
        assertTrue(e.frameTick >= 30 && e.pixelX < x && e.initialized);
        assertTrue(w(() -> !e.initialized && !Play.sprites().contains(e), 5000));
        assertTrue(e.frameTick > 55);
    }

    @Test(timeout = 60000)
    public void touchHurtsAndTwirlsButNotWhileBlinking() {
        PlayerSprite p = at(0, 11);
        Sprite e = spawn(30, 11, 8);
        // Each hurt takes 20 health (255 to 235), and the player, who starts at pixel 276, is
        // pushed left.
        assertTrue(w(() -> e.state == 4 && PlayerSprite.health == 235, 3000));
        assertTrue(p.blinkTimer > 0 && p.behavior == 5 && p.pixelX < 276);
        // Touching it again while the player blinks must cost nothing. Once blinking ends, the
        // next touch takes health from 235 to 215.
        w(() -> {
            Play.putPlayer(e.pixelX, e.pixelY + 10);
            return p.blinkTimer < 3;
        }, 5000);
        assertEquals(235, PlayerSprite.health);
        assertTrue(w(() -> {
            Play.putPlayer(e.pixelX, e.pixelY + 10);
            return PlayerSprite.health == 215;
        }, 5000));
        Play.putPlayer(60, 215);
        assertTrue(w(() -> p.blinkTimer == 0, 5000));
        Sprite r = spawn(33, 2, 8);
        // Enemy 33 hurts by the same 20 and goes to state 14.
        assertTrue(w(() -> r.state == 14 && PlayerSprite.health == 195, 3000));
    }

    @Test(timeout = 60000)
    public void attackKillsWithARandomDrop() {
        at(0, 11);
        Sprite d = kill(spawn(30, 12, 8), 5);
        assertTrue("" + d.state, d.state == 4 || d.state == 13 || d.state == 14);
    }

    @Test(timeout = 90000)
    public void variantDropsALifeAndTheDeadStayGone() {
        at(3, 40);
        int i = Play.object(40, 0);
        assertTrue(w(() -> Play.spriteOf(i) != null, 5000));
        Sprite e = Play.spriteOf(i);
        assertEquals(14, kill(e, 5).state); // 61
        assertTrue(w(() -> Play.spriteOf(i) == null && !Play.sprites().contains(e), 5000));
        // Scrolling the view away and back must not remake it, because step set objGone when the
        // enemy died.
        Play.putPlayer(492, 215);
        assertTrue(w(() -> Camera.cameraX < 450, 5000));
        Play.putPlayer(972, 215);
        assertTrue(w(() -> Camera.cameraX > 860, 5000));
        Play.frames(3);
        assertNull(Play.spriteOf(i));
    }

    @Test(timeout = 60000)
    public void enemyOutOfRangeComesBackWithTheView() {
        at(0, 2);
        int i = Play.object(30, 0);
        Sprite s = Play.spriteOf(i);
        assertNotNull(s);
        Play.putPlayer(26 * 24 + 12, 215);
        // onOutOfRange clears objSprite before step drops the sprite, so objGone stays false and
        // the view's return makes a new sprite.
        assertTrue(w(() -> Play.spriteOf(i) == null && !s.initialized && !Play.sprites().contains(s), 5000));
        Play.putPlayer(60, 215);
        assertTrue(w(() -> Play.spriteOf(i) != null, 5000));
        assertTrue(Play.spriteOf(i) != s && Play.spriteOf(i).initialized);
    }

    @Test(timeout = 60000)
    public void swarmIsGoneAfterARespawn() {
        PlayerSprite p = at(0, 7);
        Assets.lives = 2;
        PlayerSprite.health = 10; // its sting takes the last life
        Sprite e = spawn(38, 7, 8);
        assertTrue(w(() -> p.behavior == 10, 3000));
        assertTrue(w(() -> !e.initialized && !Play.sprites().contains(e), 5000));
        // The death and respawn drop the swarm before it could blink out at tick 30.
        assertTrue(e.frameTick < 30 && p.blinkTimer > 0 && Assets.lives == 1);
    }
}
