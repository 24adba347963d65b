/*
 * Runs one game session on a 176 by 208 MIDP canvas, either opening on the main menu or straight
 * into a level. The constructor loads the area's scripts, images, camera and player, and lays out
 * the menus and HUD. run() then loops at a paced rate, calling updateState, stepping the camera
 * and player, and repainting until looping is cleared, leaving the outcome in result for
 * getScreenId. Static fields such as state, cursor, scrollTop, currentList and menuMode are shared
 * by handleInput, the updateState state machine and the painters; setList switches to a selectable
 * list and openTextMenu to a scrolled text page. update() drops the level objects once the loop
 * has ended.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used as the Runnable of a game thread: the constructor builds the level, run() owns the loop,
 * and paint draws from the shared static state.
 */
class GameCanvas extends GameCanvasBase implements Runnable {
    private final MHJR midlet;
    private final Display display;
    /**
     * Outcome read through getScreenId once the loop stops: -1 continue or restart, 0 exit from
     * the main menu, -2 session over, -4 continue after game over.
     */
    public static int result;
    /**
     * Set by the loop after each frame and cleared when it ends, so paint draws nothing before the
     * first frame or after the run.
     */
    public static boolean painted = false;
    /**
     * One-shot request for a full camera refresh, consumed by the next loop pass.
     */
    public static boolean needsRedraw = false;
    /**
     * While set, the camera does not follow the player and the game does not step; it also freezes
     * the countdown in timed mode.
     */
    public static boolean inTransition = false;
    public static boolean timedMode = false;
    public static boolean active = false;
    private boolean looping = false;
    private boolean initialized = false;
    private static boolean menuActive = false;
    /**
     * Set by other code for one frame only; paint draws the small marker and clears it again.
     */
    public static boolean flashPending = false;
    /**
     * Countdown in loop frames for fade-out and game over; -1 means idle, and only then can the
     * pause menu open.
     */
    public static short timer;
    public static boolean fadingOut;
    public static boolean gameOver;
    public static boolean started;
    public static boolean finaleStarted;
    public static boolean questDone;
    public static boolean showHint;
    public static boolean showSprites;
    public static byte markerSprite;
    /**
     * Current step of the updateState machine: 0 main menu, 2 and 4 text pages, 5 area list, 6 yes
     * or no, 10 pause, 11 pause help, 20 marker prompt, 21 intro, 22 continue, 23 time up.
     */
    private static int state;
    /**
     * Selected row in list mode, or the first shown line in text mode (menuMode 1).
     */
    private static int cursor;
    private static int scrollTop;
    private static int visibleRows;
    private static int selection;
    /**
     * Cursor of the menu that opened the current list or text page, used to return to the same
     * row.
     */
    private static int savedCursor;
    private static int listY;
    private static int itemCount;
    private static int rowCount;
    private static boolean selectPressed;
    private static boolean backPressed;
    private static int menuMode;
    private static byte[] currentList;
    /**
     * Main menu list chosen at construction; text pages and the area list return to it.
     */
    private static byte[] activeList;
    private static byte[] levelMenuItems;
    private static byte menuTextIndex;
    public long stateStart;
    /**
     * Seven groups of three shorts: a timer, the current y and the target y. Groups 0, 3, 6 and 9
     * slide in from the top, 12 is the health bar, 15 and 18 rise from the bottom. A timer of 0
     * hides the group, 255 keeps it, and any other value counts down once per paint.
     */
    public static short[] hudSlots;
    private Image paraImage;
    private Sprite animation;
    public static Sprite animPlayer;
    /**
     * Cleared by showNotify so the first paint after each show blacks out the whole screen.
     */
    protected boolean needsFullPaint = false;
    /**
     * Non-zero while the level intro overlay is shown; it also stops the camera and player from
     * stepping.
     */
    private byte overlayState;
    private byte overlayText;
    private Font font;
    protected boolean visible;
    
    
    
    /**
     * Called when the canvas becomes visible; the loop and paint only work while visible is set.
     */
    protected void showNotify() {
        this.visible = true;
        this.needsFullPaint = false;
    }

    protected void hideNotify() {
        this.visible = false;
    }
    /**
     * Indexed by area number; 0 selects the spring scripts, images and the first parallax mode, 1
     * the summer ones.
     */
    private final byte[] seasonTable = new byte[] {
        0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 1, 1
    };
    private static byte season;
    /**
     * Frame period for throttleFrame, about twelve frames a second.
     */
    private final int frameMs = 83;
    /**
     * frameIndex wraps at this count, while tick keeps growing.
     */
    private final int frameCount = 12;
    long startTime;
    private int offsetX;
    private int offsetY;
    private int tileX;
    private int tileY;
    private int tileBaseX;
    /**
     * Width of the fade-out stripes, grown by 8 each paint while fading.
     */
    private static int fadeX = 0;
    /**
     * Counts paints after the fade has covered the screen and drives the staggered results reveal.
     */
    private static int fadeStep = 0;
    /**
     * Sprite index of the label shown on the level intro overlay, per area; 45 is drawn at the
     * left edge, any other at x 143.
     */
    private final byte[] menuLabels = new byte[] {
        46, 45, 45, 45, 45, 46,
        46, 45, 45, 45, 46, 46
    };
    private static final int[] hintColors = new int[] {
        0xFFFFFFFF
    };
    private static final int[] flashColors = new int[] {
        0xFFFF0000, 0xFF00FF00, 0xFFFFFF00
    };
    /**
     * Per-character vertical offsets and speeds of the bouncing text, set up by initWave.
     */
    private static int[] textOffsets;
    private static int[] textSpeeds;
    private long countdownEnd;
    private long lastFrameTime;
    private long nextFrameTime;
    public static int fps;
    public static int frameIndex;
    public static int tick;
    private byte[] mainMenu;
    private byte[] mainMenuWithContinue;
    private byte[] titleMenu;
    private byte[] pauseMenu;
    private byte[] yesNoMenu;
    private byte[] continueMenu;
    /**
     * Frames since the held key last acted; handleInput acts only when this is 0.
     */
    private static int inputRepeat = 0;
    private static int repeatDelay = 4;
    /**
     * Phase of the selected row's colour pulse, running 0 to 60 in steps of 4.
     */
    private static int animPhase = 0;
    /**
     * Scratch value: row start x in the summer parallax, arrow y in the menu painters.
     */
    private int tempY;


    public GameCanvas(MHJR midlet, Display display, boolean menu, int levelIndex, int entryMode, boolean timed, int startPoint) {
        // Menu lists hold LocaleText.texts indices; 5 and 67 are toggles that drawList swaps for
        // the on or off text.
        this.mainMenu = new byte[]{2, 4, 5, 67, 7, 9};
        this.mainMenuWithContinue = new byte[]{3, 2, 4, 5, 67, 7, 9};
        this.titleMenu = new byte[]{10, 11, 12};
        this.pauseMenu = new byte[]{3, 4, 5, 67, 13};
        this.yesNoMenu = new byte[]{63, 64};
        this.continueMenu = new byte[]{63, 64};
        timedMode = timed;
        finaleStarted = false;
        questDone = false;
        this.midlet = midlet;
        this.display = display;
        gameOver = false;
        fadeStep = 0;
        this.font = Assets.bigFont;

        try {
            menuActive = menu;
            if (menu) {
                showSprites = false;
                scrollTop = 0;
                visibleRows = 4;
                listY = 102;
                // With a saved game the list starts with the extra entry at text 3; updateState
                // shifts the cursor to keep case numbers shared.
                currentList = !SaveData.hasSavedGame ? this.mainMenu : this.mainMenuWithContinue;
                activeList = currentList;
                selectPressed = false;
                backPressed = false;
                menuMode = 0;
                rowCount = 5;
                // One row per reachable area, 0 through Assets.highestArea.
                levelMenuItems = new byte[Assets.highestArea + 1];

                for(int index = 0; index <= Assets.highestArea; ++index) {
                    // Entries run from the highest area down, so row 0 is area Assets.highestArea; the
                    // selected area is later recovered as Assets.highestArea - cursor.
                    levelMenuItems[index] = (byte)(33 + Assets.highestArea - index);
                }

                // Entry mode 3 reopens the area list directly, so the level sound is not started
                // further down.
                if (entryMode == 3) {
                    // Opening straight into the area list puts the cursor on the current area,
                    // which sits at row Assets.highestArea - Assets.currentArea because the list is
                    // reversed.
                    setList(levelMenuItems, Assets.highestArea - Assets.currentArea, 5);
                    // setList always restores the big font, so the area list's small font has to
                    // be set after it.
                    this.font = Assets.smallFont;
                } else {
                    state = 0;
                    cursor = 0;
                }
            } else {
                showSprites = true;
            }

            inTransition = false;
            BytecodeRunner.reset();
            Assets.currentArea = levelIndex;
            // Indexed by level, so levelIndex has to be within the 12 entries of seasonTable.
            season = this.seasonTable[levelIndex];
            Assets.camera = new Camera(season == 0 ? "spring" : "summer", levelIndex, timed, startPoint);
            Assets.countProgress();
            Assets.playerPages = BytecodeRunner.loadPages("moorhen.scr");
            Assets.enemyPages = BytecodeRunner.loadPages("enemy24.scr");
            Assets.pickupPages = BytecodeRunner.loadPages("pickups.scr");
            Assets.animPages = BytecodeRunner.loadPages("springanim.scr");
            this.paraImage = Assets.findImage(season == 0 ? "springpara.png" : "summerpara.png");
            Assets.camera.prepare();
            this.animation = new Sprite(Assets.animPages);
            Assets.player = new PlayerSprite(Assets.playerPages);
            Assets.player.init((byte)0, (byte)0, (byte)-128, Assets.camera.spawnX, Assets.camera.spawnY, (byte)12, (byte)12, (byte)12, (byte)45, (byte)-10, (byte)10, (byte)-38, (byte)0, (byte)1, (byte)0, (byte)-1, (byte)-1, (byte)-1);
            // The player's spawn position is kept as the start point.
            PlayerSprite.startX = Assets.player.posXFixed;
            PlayerSprite.startY = Assets.player.posYFixed;
            animPlayer = Assets.player;
            fadingOut = false;
            timer = -1;
            fadeX = 0;
            hudSlots = new short[21];

            // Groups 0 through 15 start hidden above the screen at -16; group 18 keeps its zero
            // timer.
            for(int slot = 0; slot < 18; slot += 3) {
                hudSlots[slot] = 0;
                hudSlots[slot + 2] = hudSlots[slot + 1] = -16;
            }

            // Health bar and the two bottom groups are then moved below the screen, y 208, to rise
            // from there.
            hudSlots[14] = hudSlots[13] = hudSlots[17] = hudSlots[16] = hudSlots[20] = hudSlots[19] = 208;
            if (!menu) {
                itemCount = 0;
                cursor = 0;
                if (!timed) {
                    // The intro text joins the area title and description with '|' separators, the
                    // line breaks drawTextBlock splits on.
                    LocaleText.setDisplayText(LocaleText.texts[32] + " " + (levelIndex + 1) + "|" + LocaleText.texts[33 + levelIndex] + "|-|" + LocaleText.texts[45 + levelIndex] + "|");
                } else {
                    LocaleText.setDisplayText(LocaleText.texts[69]);
                    // Timed runs end 79 seconds from now; throttleFrame pushes this forward while
                    // menus or overlays hold the game.
                    this.countdownEnd = System.currentTimeMillis() + 79000L;
                }

                // Starting at point 0 shows the intro overlay in state 21. menuActive is cleared
                // again so paint draws only the overlay panel; rowCount 7 matches its seven
                // visible rows, which limits scrolling in handleInput.
                if (startPoint == 0) {
                    this.overlayText = 71;
                    this.overlayState = 70;
                    started = false;
                    openTextMenu((byte)71, 21);
                    menuActive = false;
                    rowCount = 7;
                } else {
                    started = true;
                }
            }
        } catch (Exception e) {
            // A level that fails to load shows the error form, as a failed image load does. Its
            // Exit ends the MIDlet, and the exception then ends the game thread, so a half-built
            // canvas never runs.
            Assets.errorForm = new Form(LocaleText.texts[60]);
            Assets.errorForm.append(LocaleText.texts[61]);
            Assets.errorForm.addCommand(new Command(LocaleText.texts[9], Command.EXIT, 0));
            Assets.errorForm.setCommandListener(Assets.loadingScreen);
            display.setCurrent(Assets.errorForm);
            while (!Assets.errorShown) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ie) {
                }
            }
            midlet.quit();
            throw new RuntimeException(e.toString());
        }

        // Reset here because the catch path may leave it set from an earlier session.
        result = -1;
        if (entryMode != 3) {
            Assets.playSound(season);
        }

        this.lastFrameTime = System.currentTimeMillis();
        System.gc();
    }

    public void run() {
        System.gc();
        this.startTime = 0L;
        // The first follow passes true and the refresh is forced, so the camera starts on the
        // player before anything is drawn.
        Assets.camera.follow(Assets.player, true);
        Assets.camera.refresh(true);
        this.looping = true;
        this.display.setCurrent(this);

        try {
            while(this.looping) {
                // While hidden, the loop spins without pacing, updating or drawing.
                if (this.visible) {
                this.throttleFrame();
                if (!fadingOut && !gameOver) {
                    if (!inTransition) {
                        Assets.camera.follow(animPlayer, false);
                    }
                } else if (timer > 0 && --timer == 0) {
                    if (!gameOver) {
                        this.looping = false;
                        continue;
                    }

                    // With continues left, the continue menu opens in state 22; otherwise the save
                    // is wiped and result -2 ends the run.
                    if (SaveData.continues != 0) {
                        setList(this.continueMenu, 0, 22);
                        menuActive = true;
                    } else {
                        SaveData.saveFlag = 0;
                        SaveData.hasSavedGame = false;
                        Assets.saveData.saveProgress();
                        this.looping = false;
                        result = -2;
                    }
                }

                this.updateState();
                // Menus and transitions still run updateState, but the world only steps when no
                // overlay is up and no transition runs.
                if (!inTransition && this.overlayState == 0) {
                    Assets.camera.step();
                    Assets.camera.refresh(needsRedraw);
                    if (needsRedraw) {
                        needsRedraw = false;
                    }

                    // Player input and the pause key are handled only after the intro overlay has
                    // been closed and no menu is open.
                    if (!menuActive && started) {
                        Assets.player.update(this);
                    }

                    Assets.player.update();
                    if (season == 0) {
                        BytecodeRunner.execute(this.animation);
                    }

                    if (!menuActive && started) {
                        this.checkPauseKey();
                    }
                }

                this.repaint();
                this.serviceRepaints();
                painted = true;
                }
            }
        } catch (Exception e) {
        }

        // Clears the last key and the painted flag so a stale press or frame does not carry into
        // the next screen.
        GameCanvasBase.keyCode = 0;
        painted = false;
        showHint = false;
        System.gc();
        hideNotify();
    }

    public void paint(Graphics graphics) {
    	if (painted && this.visible) {
            // The first paint after the canvas is shown fills the whole screen with black
            if (!needsFullPaint) {
            	needsFullPaint = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
            }
            // Spring scrolls one 80-pixel wide image at a quarter of the camera's x speed. For
            // example, cameraX 400 gives 100 % 80 = 20, so copies are drawn at x -20, 60 and 140;
            // the y moves at 1/32 of cameraY.
            if (season == 0) {
                this.offsetX = -((Camera.cameraX >> 2) % 80);
                if (this.offsetX == -80) {
                	this.offsetX = 0;
                }
                
                while(this.offsetX < 176) {
                    graphics.drawImage(this.paraImage, this.offsetX, -(Camera.cameraY >> 5), Graphics.TOP | Graphics.LEFT);
                    this.offsetX += 80;
                }
            } else {

                // Summer fills 32 by 64 cells, each clipped to one of four 32-pixel columns of a
                // 128-pixel wide image. The column shifts with tick, so the pattern changes each
                // frame. For example, cameraX 70 and tick 3 give offsetX -6 and column (2 + 3) & 3
                // = 1, so tileX 32.
                this.offsetX = -(Camera.cameraX % 32);

                this.offsetY = -(Camera.cameraY % 64);
                int tileColumn = (Camera.cameraX >> 5) + tick % 4 & 3;
                this.tileBaseX = this.tileX = tileColumn << 5;
                this.tileY = this.offsetY;
                this.tempY = this.offsetX;
                
                while(this.offsetY < 208) {
                    while(this.offsetX < 176) {
                    	graphics.setClip(this.offsetX, this.offsetY, 32, 64);
                        // Drawing the image shifted left by tileX inside the clip shows only that
                        // column in the cell.
                        graphics.drawImage(this.paraImage, this.offsetX - this.tileX, this.offsetY, Graphics.TOP | Graphics.LEFT);
                        this.offsetX += 32;
                        this.tileX += 32;
                        if (this.tileX == 128) {
                            this.tileX = 0;
                        }
                    }

                    // Each cell row starts again at the first column and the first x, 64 pixels
                    // lower.
                    this.tileX = this.tileBaseX;
                    this.offsetY = (this.tileY += 64);
                    this.offsetX = this.tempY;
                }
            }

            // The parallax left a cell clip in place, so the full screen clip is restored before
            // drawing the camera layers.
            graphics.setClip(0, 0, 176, 208);
            Assets.camera.drawBackground(graphics);
            Assets.camera.drawForeground(graphics);
            if (showSprites) {
                Assets.player.draw(graphics);
            }

            graphics.setClip(0, 0, 176, 208);
            if (menuActive) {
                if (!gameOver) {
                    // The menu panel sits higher after game over, leaving room for the game over
                    // text.
                    drawTileRow(graphics, 80, 4);
                } else {
                    drawTileRow(graphics, 60, 4);
                }

                if (menuMode == 0) {
                    drawList(graphics, listY, cursor, this.font);
                } else if (menuMode == 1) {
                    drawTextBlock(graphics, menuTextIndex, 100, true, rowCount, false);
                }

                if (!inTransition && !gameOver) {
                    // The sprite at the top-left corner is hidden during transitions and after
                    // game over.
                    Assets.drawSprite(graphics, 0, 0, 4, 6);
                }

                if (state == 20) {
                    Assets.drawSprite(graphics, 1, markerSprite, markerSprite == 45 ? 0 : 143, 63);
                }
            }

            // The intro overlay has its own panel and always shows seven rows with the select
            // hint.
            if (this.overlayState != 0) {
                drawTileRow(graphics, 34, 6);
                graphics.setClip(0, 0, 176, 208);
                drawTextBlock(graphics, this.overlayText, 52, false, 7, true);
                int labelSprite = timedMode ? 45 : this.menuLabels[Assets.currentArea];
                Assets.drawSprite(graphics, 1, labelSprite, labelSprite == 45 ? 0 : 143, 10);
            }

            // Top groups carry the three collectible counts and ammo, bottom groups the lives and
            // speed items; only the top ones slide down from above.
            drawSlot(graphics, 0, 20, 7, Assets.easyCount, true);
            drawSlot(graphics, 6, 60, 8, Assets.midCount, true);
            drawSlot(graphics, 3, 100, 9, Assets.hardCount, true);
            drawSlot(graphics, 9, 140, 10, Assets.ammo, true);
            drawSlot(graphics, 15, 140, 11, Assets.lives, false);
            drawSlot(graphics, 18, 92, 40, Assets.speedItems, false);
            // Health bar group 12 uses the same timer rules as drawSlot but always rises from the
            // bottom.
            if (hudSlots[12] != 0) {
                if (hudSlots[12] != 255) {
                    hudSlots[12]--;
                }

                if (hudSlots[12] == 10) {
                    hudSlots[14] = 208;
                }

                // Above its target the bar closes a quarter of the gap; below it, it moves 6 minus
                // a quarter of the gap.
                if (hudSlots[13] > hudSlots[14]) {
                    hudSlots[13] = (short)(hudSlots[13] - (hudSlots[13] - hudSlots[14] >> 2));
                }

                if (hudSlots[13] < hudSlots[14]) {
                    hudSlots[13] = (short)(hudSlots[13] + (6 - (hudSlots[14] - hudSlots[13] >> 2)));
                }

                // At 48 health or less the bar blinks every other tick and is pinned on screen
                // with timer 255 and target 184.
                if (PlayerSprite.health <= 48 && (tick & 1) != 0) {
                    hudSlots[12] = 255;
                    hudSlots[14] = 184;
                } else {
                	// Splits the 64-pixel bar into a filled part and the rest, using an even
                	// width. For example, shownHealth = 100 gives 27 & 254 = 26.
                	this.offsetX = (PlayerSprite.shownHealth >> 2) + 2 & 254;
                    Assets.drawSpriteClipped(graphics, 0, 4, 10, hudSlots[13], 10, this.offsetX);
                    Assets.drawSpriteClipped(graphics, 0, 5, 10, hudSlots[13], 10 + this.offsetX, 64 - this.offsetX);
                }
            }

            graphics.setClip(0, 0, 176, 208);
            if (flashPending) {
                if ((tick & 1) == 0) {
                    graphics.setColor(16776960);
                    graphics.drawLine(24, 200, 32, 200);
                    graphics.drawLine(25, 201, 31, 201);
                    graphics.drawLine(26, 202, 30, 202);
                    graphics.drawLine(27, 203, 29, 203);
                    graphics.drawLine(28, 204, 28, 204);
                    graphics.setColor(0);
                    graphics.drawLine(29, 205, 33, 201);
                }

               // Cleared every paint, so the marker shows only while other code keeps setting the
               // flag.
               flashPending = false;
            }

            if (gameOver && !menuActive) {
                drawWaveText(graphics, 31, flashColors);
            }

            if (fadingOut) {
                graphics.setColor(0);

                // Every fourth line gets a stripe growing from the right, and the line two below
                // one growing from the left, each offset by line >> 3 so the edges slant.
                for(int line = 0; line < 208; line += 4) {
                    graphics.drawLine(176 - fadeX + (line >> 3), line, 176, line);
                    graphics.drawLine(0, line + 2, fadeX - (line >> 3), line + 2);
                }

                fadeX += 8;

                // After the stripes cover the screen, fadeX stops growing and the results panel is
                // drawn while fadeStep counts up.
                if (fadeX > 376) {
                    showHint = false;
                    ++fadeStep;
                    drawTileRow(graphics, 20, 6);
                    fadeX -= 8;
                    // In area 11 the timer selects the screen: above 110 the area counts, 90 to
                    // 110 the panel alone, below 90 the totals. At 100 fadeStep resets so the
                    // totals reveal starts from the beginning.
                    if (Assets.currentArea == 11 && timer == 100) {
                        fadeStep = 0;
                    }

                    if (Assets.currentArea == 11 && timer < 90) {
                        Assets.drawCenteredText(graphics, LocaleText.texts[58], 13676608, 2102272, 36, this.font);
                        drawCounter(graphics, Assets.easyTotal, 12, 60, 3);
                        drawCounter(graphics, Assets.midTotal, 15, 94, 12);
                        drawCounter(graphics, Assets.hardTotal, 18, 128, 21);
                    } else if (Assets.currentArea != 11 || timer > 110) {
                        Assets.drawCenteredText(graphics, LocaleText.texts[30], 13676608, 2102272, 36, this.font);
                        drawSlotRow(graphics, Assets.easyCount, 12, 60, 3);
                        drawSlotRow(graphics, Assets.midCount, 15, 94, 12);
                        drawSlotRow(graphics, Assets.hardCount, 18, 128, 21);
                    }
                }
            }

            if (showHint) {
                drawWaveText(graphics, 57, hintColors);
            }

            if (timedMode) {
            	int remaining = (int)(countdownEnd - System.currentTimeMillis());
            	// Two pixels per whole second left, so 79 seconds gives a 158-pixel bar.
            	int barWidth = remaining / 1000 << 1;
                // Once time is up, the paint opens the timeout message once and stops drawing;
                // state 23 then ends the run on select.
                if (remaining <= 0) {
                    // Once time is up, the timeout text opens only once, because state 23 is then
                    // set.
                    if (state != 23) {
                        openTextMenu((byte)70, 23);
                    }
                    inTransition = true;
                    markerSprite = 46;
                    return;
                }

                // Below 21 pixels the shadow keeps the previous colour on odd ticks.
                if (barWidth > 20 || (tick & 1) == 0) {
                    graphics.setColor(0);
                }

                graphics.fillRect(14, 6, barWidth, 10);
                // Red rises and green falls as the bar shrinks: width 158 gives red 97 and green
                // 158, width 0 gives red 255 and green 0.
                graphics.setColor(-16777216 | 255 - barWidth << 16 | barWidth << 8);
                graphics.fillRect(13, 5, barWidth, 10);
            }
        }
    }

    /**
     * Needs initWave to have run first, since textOffsets and textSpeeds are created there.
     */
    private void drawWaveText(Graphics graphics, int textIndex, int[] colors) {
        graphics.setClip(0, 0, 176, 208);
        Assets.drawRainbowText(this.font, graphics, LocaleText.texts[textIndex], colors, 0, textOffsets);

        for(int index = 0; index < textOffsets.length; ++index) {
            // Each character falls faster by 1 per frame up to 16. When it reaches 100 while
            // falling it is held at 100 and thrown up at speed -4, so the letters bounce.
            textOffsets[index] += textSpeeds[index];
            ++textSpeeds[index];
            if (textSpeeds[index] == 17) {
                textSpeeds[index] = 16;
            }

            if (textOffsets[index] >= 100 && textSpeeds[index] > 0) {
                textOffsets[index] = 100;
                textSpeeds[index] = -4;
            }
        }

    }

    /**
     * Characters start at -20 and each next one 16 pixels higher, so they drop in one after
     * another; speeds start at 0.
     */
    public static void initWave(int textIndex) {
        textOffsets = new int[LocaleText.texts[textIndex].length()];
        textSpeeds = new int[LocaleText.texts[textIndex].length()];
        int offset = -20;
        int spacing = -16;

        for(int index = 0; index < textOffsets.length; ++index) {
            textOffsets[index] = offset;
            offset += spacing;
        }

    }

    /**
     * Reveals one results row over time: the row begins once (fadeStep >> 1) passes delay - 3, and
     * slot n appears once it passes delay + n. For example, with delay 3, slot 1 shows from
     * fadeStep 10. Slots sit 28 pixels apart from x 34.
     */
    private void drawSlotRow(Graphics graphics, int count, int spriteBase, int y, int delay) {
        this.offsetX = 34;
        
        for(int slot = 1; slot < 6; ++slot) {
            if (slot != 5 && slot <= count && (fadeStep >> 1) - delay > slot) {
                // Collected slots, up to count, cycle through three sprites from spriteBase as
                // fadeStep advances.
                Assets.drawSprite(graphics, 0, spriteBase + (slot + (fadeStep >> 1)) % 3, this.offsetX, y);
            }

            if (slot == 5 && (fadeStep >> 1) - delay > 5) {
                // Slot 5 holds the row's mark, sprite 56 when all four are collected and 55
                // otherwise.
                Assets.drawSprite(graphics, 0, count == 4 ? 56 : 55, 152, y + 6);
            }

            if ((fadeStep >> 1) - delay > -3) {
                // spriteBase 12, 15 or 18 maps to icon 7, 8 or 9, the same icons the HUD uses for
                // the three counts.
                Assets.drawSprite(graphics, 0, (spriteBase - 12) / 3 + 7, 12, y + 6);
            }

            this.offsetX += 28;
        }

    }

    /**
     * Totals version of a results row: writes "count / 48" into scratch text 71 and marks the row
     * with sprite 56 only when count is 48.
     */
    private void drawCounter(Graphics graphics, int count, int spriteBase, int y, int delay) {
        if ((fadeStep >> 1) - delay > -3) {
            LocaleText.texts[71] = count + " / 48";
            graphics.setClip(0, 0, 176, 208);
            Assets.drawCenteredText(graphics, LocaleText.texts[71], 13676608, 2102272, y, this.font);
            Assets.drawSprite(graphics, 0, (spriteBase - 12) / 3 + 7, 12, y + 6);
        }

        if ((fadeStep >> 1) - delay > -3) {
            Assets.drawSprite(graphics, 0, count == 48 ? 56 : 55, 152, y + 6);
        }

    }

    /**
     * Draws a panel: top piece at y, rows 16-pixel middle pieces from y + 32, and the bottom piece
     * over the last middle one. For example, y 80 and rows 4 put middles at 112 to 160 and the
     * bottom at 160.
     */
    private void drawTileRow(Graphics graphics, int y, int rows) {
        Assets.drawSprite(graphics, 0, 1, 0, y);
        y += 32;

        for(int row = 0; row < rows; ++row) {
            Assets.drawSprite(graphics, 0, 2, 0, y);
            y += 16;
        }

        Assets.drawSprite(graphics, 0, 3, 0, y - 16);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Group layout is hudSlots[slot] timer, [slot + 1] current y and [slot + 2] target y. The
     * value is drawn 14 pixels right of its icon.
     */
    public void drawSlot(Graphics graphics, int slot, int x, int spriteIndex, int value, boolean fromTop) {
        if (hudSlots[slot] != 0) {
            short slotY = hudSlots[slot + 1];
            drawNumber(graphics, value, x + 14, slotY);
            Assets.drawSprite(graphics, 0, spriteIndex, x, slotY);
            if (hudSlots[slot] != 255) {
                hudSlots[slot]--;
            }

            // At timer 10 the group starts to slide back off screen, up for top groups and down
            // for bottom ones.
            if (hudSlots[slot] == 10) {
                if (fromTop) {
                    hudSlots[slot + 2] = -16;
                } else {
                    hudSlots[slot + 2] = 208;
                }
            } else if (hudSlots[slot] == 40 && slot == 18 && Assets.speedItems >= 99 && !timedMode) {
            	Assets.speedItems -= 99;
            	Assets.lives++;
                hudSlots[15] = 60;
                hudSlots[17] = 184;
            }

            if (fromTop) {
                // Top groups close half the gap when above their target. For example, from -16
                // towards 6: -16, -5, 0.
                if (hudSlots[slot + 1] < hudSlots[slot + 2]) {
                    hudSlots[slot + 1] = (short)(hudSlots[slot + 1] + (hudSlots[slot + 2] - hudSlots[slot + 1] >> 1));
                }

                if (hudSlots[slot + 1] > hudSlots[slot + 2]) {
                    hudSlots[slot + 1] = (short)(hudSlots[slot + 1] - (11 - (hudSlots[slot + 1] - hudSlots[slot + 2] >> 1)));
                }
            } else {
                // Bottom groups close a quarter of the gap. For example, from 208 towards 184:
                // 202, then 198.
                if (hudSlots[slot + 1] > hudSlots[slot + 2]) {
                    hudSlots[slot + 1] = (short)(hudSlots[slot + 1] - (hudSlots[slot + 1] - hudSlots[slot + 2] >> 2));
                }

                if (hudSlots[slot + 1] < hudSlots[slot + 2]) {
                    hudSlots[slot + 1] = (short)(hudSlots[slot + 1] + (6 - (hudSlots[slot + 2] - hudSlots[slot + 1] >> 2)));
                }
            }
        }

    }

    public void checkPauseKey() {
        // The pause key acts on keyState 1 or 2, and only while timer is idle at -1, so no pause
        // during fade-out or game over.
        if (GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2) {
            switch(GameCanvasBase.keyCode) {
            case -7:
                if (timer == -1) {
                    this.openPauseMenu();
                }

                return;
            }
        }

    }

    /**
     * Paces the loop to one frame every frameMs and advances the frame counters. fps comes from
     * the gap since the last call.
     */
    private void throttleFrame() {
        long previousFrameTime = this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        if (previousFrameTime != this.lastFrameTime) {
            fps = 1000 / (int)(this.lastFrameTime - previousFrameTime);
        }

        // Time spent in menus, transitions or the intro overlay is added back, so it does not
        // count against the timed run.
        if (timedMode && (inTransition || menuActive || this.overlayState != 0)) {
            this.countdownEnd += this.lastFrameTime - previousFrameTime;
        }
        
        try {
        	// When early it sleeps until the scheduled time and schedules the next frame one
        	// period on; when late it reschedules from now without catching up.
        	if (this.nextFrameTime > this.lastFrameTime) {
        		synchronized(this){
        			Thread.sleep(this.nextFrameTime - this.lastFrameTime);
        			this.nextFrameTime += frameMs;
        		}
        	} else {
        		this.nextFrameTime = this.lastFrameTime + frameMs;
        	}
        } catch (InterruptedException e) {
        }

        ++frameIndex;
        ++tick;
        if (frameIndex == frameCount) {
            frameIndex = 0;
        }

    }

    /**
     * Releases the level objects; safe only after run has ended, because paint reads the camera,
     * player and hudSlots.
     */
    public void update() {
        Assets.camera.release();
        Assets.camera = null;
        Assets.player = null;
        hudSlots = null;
        this.paraImage = null;
        this.animation = null;
        hudSlots = null;
        System.gc();
    }

    public int getScreenId() {
        return result;
    }

    /**
     * Values are capped at 99. Digits use sprites 25 to 34 and are 12 pixels apart, with no
     * leading zero; for example, 7 draws one digit and 42 draws 4 and then 2.
     */
    public void drawNumber(Graphics graphics, int value, int x, int y) {
        if (value > 99) {
            value = 99;
        }

        if (value / 10 != 0) {
            Assets.drawSprite(graphics, 0, value / 10 + 25, x, y);
            x += 12;
            value %= 10;
        }

        Assets.drawSprite(graphics, 0, value + 25, x, y);
    }

    /**
     * Opens the pause list in state 10. inputRepeat is set to 1 so the key that opened the pause,
     * which is also a select key, does not pick a row at once.
     */
    public void openPauseMenu() {
        menuActive = true;
        menuMode = 0;
        cursor = 0;
        scrollTop = 0;
        state = 10;
        listY = 102;
        currentList = this.pauseMenu;
        selectPressed = false;
        inputRepeat = 1;
        inTransition = true;
        this.stateStart = System.currentTimeMillis();
        // A time of -1 is non-zero and counts away from 10, so the groups stay shown during the
        // pause.
        showHud((byte)-1);
    }

    /**
     * Timed mode shows only the bottom groups. Otherwise the top groups and health bar also get
     * the timer and on-screen targets; current positions are kept, so the groups slide from where
     * they are.
     */
    public static void showHud(byte time) {
        if (!timedMode) {
            hudSlots[12] = time;
            hudSlots[9] = time;
            hudSlots[3] = time;
            hudSlots[6] = time;
            hudSlots[0] = time;
            hudSlots[11] = 6;
            hudSlots[5] = 6;
            hudSlots[8] = 6;
            hudSlots[2] = 6;
            hudSlots[14] = 184;
        }

        hudSlots[15] = hudSlots[18] = time;
        hudSlots[17] = 184;
        hudSlots[20] = 184;
    }

    private void updateState() {
        // The state machine runs only while a menu, overlay or transition is up; the game itself
        // handles input otherwise.
        if (this.overlayState != 0 || menuActive || inTransition) {
            this.handleInput();
            switch(state) {
            case 0: // Main menu: waits for the player's choice (areas, new game, help, sound...)

                if (!SaveData.hasSavedGame) {
                    // Without the unlock, the first entry of mainMenuWithContinue is absent from mainMenu,
                    // so adding one maps cursor 0 onto case 1 and keeps the case numbers shared by
                    // both lists.
                    selection = cursor + 1;
                } else {
                    selection = cursor;
                }

                switch(selection) {
                case 0: // Continue: choose an area
                    if (selectPressed) {
                        // With only area 0 reached there is no list to show, and the area starts
                        // directly.
                        if (Assets.highestArea != 0) {
                            setList(levelMenuItems, 0, 5);
                            font = Assets.smallFont;
                        } else {
                            result = -1;
                            this.looping = false;
                        }
                    }
                    break;
                case 1: // New game
                    if (selectPressed) {
                        if (SaveData.hasSavedGame) {
                            // Asks before overwriting a save; "no" at row 1 is preselected, and
                            // the list moves down 20 pixels for the question drawn above it.
                            setList(yesNoMenu, 1, 6);
                            listY += 20;
                        } else {
                            // Only the sound and the hint settings carry over into a fresh save.
                            int soundOff = SaveData.soundOff;
                            int hintsOff = SaveData.hintsOff;
                            Assets.saveData = null;
                            Assets.saveData = new SaveData();
                            SaveData.saveFlag = 1;
                            SaveData.soundOff = soundOff;
                            SaveData.hintsOff = hintsOff;
                            Assets.saveData.saveProgress();
                            Assets.saveData.loadProgress();
                            result = -1;
                            this.looping = false;
                        }
                    }
                    break;
                case 2:
                    if (selectPressed) {
                        openTextMenu((byte)14, 2);
                    }
                    break;
                case 3: // Mute/unmute
                    if (selectPressed) {
                        SaveData.soundOff = 1 - SaveData.soundOff;
                        if (SaveData.soundOff == 1) {
                            Assets.sounds[Assets.currentSound].stop();
                        }

                        Assets.saveData.saveProgress();
                    }
                    break;
                case 4:
                    if (selectPressed) {
                        SaveData.hintsOff = 1 - SaveData.hintsOff;
                        Assets.saveData.saveProgress();
                    }
                    break;
                case 5:
                    if (selectPressed) {
                        // Copies text 0 into scratch text 71 because openTextMenu rewraps the text
                        // it shows in place.
                        LocaleText.texts[71] = LocaleText.texts[0];
                        openTextMenu((byte)71, 4);
                    }
                    break;
                case 6: // Exit
                    if (selectPressed) {
                        result = 0;
                        this.looping = false;
                    }
                }
            case 1:
            case 3:
            default:
                break;
            case 2:
            case 4:
                if (selectPressed || backPressed) {
                    // Both text pages return to the main menu on the row they were opened from.
                    setList(activeList, savedCursor, 0);
                }
                break;
            case 5: // Waits for an area to be chosen
                if (selectPressed) {
                    Assets.saveData.loadProgress();
                    // The list is reversed, so row cursor maps to area Assets.highestArea - cursor.
                    Assets.currentArea = Assets.highestArea - cursor;
                    Assets.saveData.saveProgress();
                    result = -1;
                    this.looping = false;
                } else if (backPressed) {
                    setList(activeList, savedCursor, 0);
                }
                break;
            case 6: // New game over a saved one: yes or no
                if (selectPressed) {
                    // Row 1 is "no" in the yes or no list.
                    if (cursor == 1) {
                        setList(activeList, savedCursor, 0);
                    } else {
                        int soundOff = SaveData.soundOff;
                        int hintsOff = SaveData.hintsOff;
                        Assets.saveData = null;
                        Assets.saveData = new SaveData();
                        SaveData.saveFlag = 1;
                        SaveData.soundOff = soundOff;
                        SaveData.hintsOff = hintsOff;
                        Assets.saveData.saveProgress();
                        Assets.saveData.loadProgress();
                        result = -1;
                        this.looping = false;
                    }
                }
                break;
            case 10: // Pause menu
                switch(cursor) {
                case 0: // Continue
                    if (selectPressed) {
                        inTransition = false;
                        menuActive = false;
                        GameCanvasBase.keyCode = 0;
                        // Resuming sets every HUD timer to 60 so the groups retract after 50
                        // frames.
                        short showTime = 60;
                        hudSlots[18] = showTime;
                        hudSlots[15] = showTime;
                        hudSlots[12] = showTime;
                        hudSlots[9] = showTime;
                        hudSlots[3] = showTime;
                        hudSlots[6] = showTime;
                        hudSlots[0] = showTime;
                    }
                    break;
                case 1:
                    if (selectPressed) {
                        openTextMenu((byte)14, 11);
                    }
                    break;
                case 2:
                    if (selectPressed) {
                        SaveData.soundOff = 1 - SaveData.soundOff;
                        if (SaveData.soundOff == 1) {
                            Assets.sounds[Assets.currentSound].stop();
                        }

                        Assets.saveData.saveProgress();
                        cursor = 2;
                    }
                    break;
                case 3:
                    if (selectPressed) {
                        SaveData.hintsOff = 1 - SaveData.hintsOff;
                        Assets.saveData.saveProgress();
                    }
                    break;
                case 4:
                    if (selectPressed) {
                        result = -1;
                        this.looping = false;
                    }
                }
                break;
            case 11:
                if (selectPressed || backPressed) {
                    setList(this.pauseMenu, savedCursor, 10);
                }
                break;
            case 20:
                // The marker prompt is dismissed by key 5, fire or select; keyCode is cleared so
                // the game does not also see the press.
                if (GameCanvasBase.keyCode == KEY_NUM5 || GameCanvasBase.keyCode == FIRE || selectPressed) {
                    inTransition = false;
                    menuActive = false;
                    GameCanvasBase.keyCode = 0;
                }
                break;
            case 21:
                if (selectPressed) {
                    this.overlayState = 0;
                    GameCanvasBase.keyCode = 0;
                    started = true;
                    showHud((byte)50);
                    rowCount = 5;
                    showSprites = true;
                    menuActive = false;
                }
                break;
            case 22: // Continue or not
                if (selectPressed) {
                    // Either choice resets lives and uses a continue; row 0 gives -4, the other
                    // -2.
                    Assets.lives = 3;
                    if (cursor == 0) {
                        result = -4;
                        SaveData.continues--;
                    } else {
                        result = -2;
                        SaveData.continues--;
                    }

                    this.looping = false;
                }
                break;
            case 23:
                if (selectPressed) {
                    result = -1;
                    this.looping = false;
                }
            }

            // Both flags last only one state step, so each press acts once.
            selectPressed = false;
            backPressed = false;
        }
    }

    /**
     * Turns the held key into one-shot menu actions with auto-repeat. A held key acts on the first
     * frame, then again after 4 frames, then every 2: acting at frames 1, 5, 7, 9 and so on.
     * Releasing, keyState 0, restores the first delay.
     */
    private void handleInput() {
        if (GameCanvasBase.keyState == 1) {
            if (inputRepeat == 0) {
                ++inputRepeat;
                switch(GameCanvasBase.keyCode) {
                case -7:
                case -5:
                case FIRE:
                case KEY_NUM5:
                    selectPressed = true;
                    return;
                case -6:
                    backPressed = true;
                    return;
                case UP:
                    // In list mode the cursor is clamped to the list and scrollTop follows it;
                    // animPhase restarts the highlight pulse.
                    if (menuMode == 0) {
                        animPhase = 56;
                        --cursor;
                        if (cursor < 0) {
                            cursor = 0;
                        }

                        if (cursor < scrollTop) {
                            --scrollTop;
                            return;
                        }
                    } else if (menuMode == 1 && cursor > 0) {
                        --cursor;
                        return;
                    }
                    break;
                case DOWN:
                    if (menuMode == 0) {
                        animPhase = 56;
                        ++cursor;
                        if (cursor >= currentList.length) {
                            cursor = currentList.length - 1;
                        }

                        if (cursor >= scrollTop + visibleRows) {
                            ++scrollTop;
                            return;
                        }
                    } else if (menuMode == 1 && cursor < itemCount - rowCount) {
                        ++cursor;
                        return;
                    }
                }
            } else {
                ++inputRepeat;
                if (inputRepeat >= repeatDelay) {
                    inputRepeat = 0;
                    if (repeatDelay == 4) {
                        repeatDelay = 2;
                    }
                }
            }
        } else if (GameCanvasBase.keyState == 0) {
            inputRepeat = 0;
            repeatDelay = 4;
        }

    }

    /**
     * Switches to a list, keeping the old cursor in savedCursor and putting the selected row in
     * view. For example, 12 rows, selected 10 and 4 visible rows give scrollTop 8, showing rows 8
     * to 11. Also restores the big font and list mode.
     */
    private void setList(byte[] list, int selected, int newState) {
        this.font = Assets.bigFont;
        savedCursor = cursor;
        state = newState;
        cursor = selected;
        if (cursor >= visibleRows) {
            scrollTop = selected >= list.length - visibleRows ? list.length - visibleRows : selected;
        } else {
            scrollTop = 0;
        }

        listY = 102;
        currentList = list;
        selectPressed = false;
        menuMode = 0;
    }

    private void drawList(Graphics graphics, int y, int selected, Font font) {
        this.tempY = y;
        animPhase += 4;
        if (animPhase >= 64) {
            animPhase = 0;
        }

        int row;
        // Draws visibleRows rows from scrollTop, or every row when the list is shorter, 18 pixels
        // apart.
        for(row = scrollTop; row < (currentList.length < visibleRows ? currentList.length : visibleRows + scrollTop); ++row) {
            if (currentList == levelMenuItems) {
                // Area rows are fitted into 145 pixels and drawn from scratch text 71.
                LocaleText.fitText(currentList[row], 145, font);
                if (row != selected) {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 6044189, 2102272, y, font);
                } else if (animPhase < 32) {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 2918946 + (animPhase << 8 & 0xFF00) + (animPhase << 16 & 16711680), 2102272, y, font);
                } else {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 2918946 + (64 - animPhase << 8 & 0xFF00) + (64 - animPhase << 15 & 16711680), 2102272, y, font);
                }
            } else {
                if (currentList[row] == 5) {
                    LocaleText.texts[71] = LocaleText.texts[10 + SaveData.soundOff];
                } else if (currentList[row] == 67) {
                    LocaleText.texts[71] = LocaleText.texts[67 + SaveData.hintsOff];
                } else {
                    LocaleText.texts[71] = LocaleText.texts[currentList[row]];
                }

                if (row != selected) {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 6044189, 2102272, y, font);
                } else if (animPhase < 32) {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 2918946 + (animPhase << 8 & 0xFF00) + (animPhase << 16 & 16711680), 2102272, y, font);
                } else {
                    Assets.drawCenteredText(graphics, LocaleText.texts[71], 2918946 + (64 - animPhase << 8 & 0xFF00) + (64 - animPhase << 15 & 16711680), 2102272, y, font);
                }
            }

            y += 18;
        }

        // The yes or no list and the continue list draw their question above the rows; the
        // continue list also shows the count left below them.
        if (currentList == this.yesNoMenu) {
            Assets.drawCenteredText(graphics, LocaleText.texts[62], 6044189, 2102272, listY - 20, font);
        } else if (currentList == this.continueMenu) {
            Assets.drawCenteredText(graphics, LocaleText.texts[65], 6044189, 2102272, listY - 20, font);
            LocaleText.texts[71] = LocaleText.texts[66] + SaveData.continues;
            Assets.drawCenteredText(graphics, LocaleText.texts[71], 6044189, 2102272, listY + 42, font);
        }

        // Scroll arrows blink, shown on even ticks only, above the first row and below the visible
        // rows.
        if ((tick & 1) == 0) {
            if (scrollTop > 0) {
                graphics.setColor(16776960);
                graphics.drawLine(88, this.tempY - 17, 88, this.tempY - 17);
                graphics.drawLine(87, this.tempY - 16, 89, this.tempY - 16);
                graphics.drawLine(86, this.tempY - 15, 90, this.tempY - 15);
                graphics.drawLine(85, this.tempY - 14, 91, this.tempY - 14);
                graphics.drawLine(84, this.tempY - 13, 92, this.tempY - 13);
                graphics.setColor(0);
                graphics.drawLine(85, this.tempY - 12, 93, this.tempY - 12);
            }

            if (scrollTop < currentList.length - visibleRows) {
                this.tempY += visibleRows * 20;
                graphics.setColor(16776960);
                graphics.drawLine(84, this.tempY, 92, this.tempY);
                graphics.drawLine(85, this.tempY + 1, 91, this.tempY + 1);
                graphics.drawLine(86, this.tempY + 2, 90, this.tempY + 2);
                graphics.drawLine(87, this.tempY + 3, 89, this.tempY + 3);
                graphics.drawLine(88, this.tempY + 4, 88, this.tempY + 4);
                graphics.setColor(0);
                graphics.drawLine(89, this.tempY + 5, 93, this.tempY + 1);
            }
        }

        if (currentList == levelMenuItems) {
            Assets.drawOutlinedText(Assets.smallFont, graphics, LocaleText.texts[59], -256, 0, 0, 196);
            Assets.drawRightText(graphics, LocaleText.texts[8], -256, 0, 196);

            for(row = scrollTop; row < (currentList.length < visibleRows ? currentList.length : visibleRows + scrollTop); ++row) {
                // Each area row gets a done or not-done mark, with rows mapped back to areas as
                // Assets.highestArea - row.
                Assets.drawSprite(graphics, 0, Assets.isAreaDone(Assets.highestArea - row) ? 56 : 55, 8, listY + (row - scrollTop) * 18);
            }
        }

    }

    /**
     * The first character of the text is skipped, and the rest splits at '|'. Only text ended by
     * '|' is drawn: lines before cursor are skipped and at most rows lines are shown, 16 pixels
     * apart.
     */
    private void drawTextBlock(Graphics graphics, byte textIndex, int y, boolean backHint, int rows, boolean selectHint) {
        this.tempY = y;
        int lineIndex = 0;
        int start = 0;
        String text = LocaleText.texts[textIndex].substring(1, LocaleText.texts[textIndex].length());

        while(text.indexOf("|", start) != -1) {
            int end = text.indexOf("|", start);
            String line = text.substring(start, end);
            start = end + 1;
            if (lineIndex >= cursor) {
                Assets.drawCenteredText(graphics, line, 9202242, 2102272, y, Assets.smallFont);
                y += 16;
            }

            ++lineIndex;
            if (lineIndex >= cursor + rows) {
                break;
            }
        }

        if ((tick & 1) == 0) {
            if (cursor != 0) {
                graphics.setColor(16776960);
                graphics.drawLine(88, this.tempY - 15, 88, this.tempY - 15);
                graphics.drawLine(87, this.tempY - 14, 89, this.tempY - 14);
                graphics.drawLine(86, this.tempY - 13, 90, this.tempY - 13);
                graphics.drawLine(85, this.tempY - 12, 91, this.tempY - 12);
                graphics.drawLine(84, this.tempY - 11, 92, this.tempY - 11);
                graphics.setColor(0);
                graphics.drawLine(85, this.tempY - 10, 93, this.tempY - 10);
            }

            // The down arrow shows while lines remain past the shown rows; itemCount comes from
            // openTextMenu.
            if (cursor + rows < itemCount) {
                this.tempY += rows << 4;
                graphics.setColor(16776960);
                graphics.drawLine(84, this.tempY, 92, this.tempY);
                graphics.drawLine(85, this.tempY + 1, 91, this.tempY + 1);
                graphics.drawLine(86, this.tempY + 2, 90, this.tempY + 2);
                graphics.drawLine(87, this.tempY + 3, 89, this.tempY + 3);
                graphics.drawLine(88, this.tempY + 4, 88, this.tempY + 4);
                graphics.setColor(0);
                graphics.drawLine(89, this.tempY + 5, 93, this.tempY + 1);
            }
        }

        if (backHint) {
            Assets.drawRightText(graphics, LocaleText.texts[9], -256, 0, 196);
        } else if (selectHint) {
            Assets.drawRightText(graphics, LocaleText.texts[8], -256, 0, 196);
        }

    }

    /**
     * Opens a text page in the given state. The text is wrapped to 160 pixels and stored back.
     * itemCount counts the '|' after the first character, which is the number of lines
     * drawTextBlock can show, and so bounds scrolling in handleInput.
     */
    public static void openTextMenu(byte textIndex, int newState) {
        savedCursor = cursor;
        menuMode = 1;
        state = newState;
        menuTextIndex = textIndex;
        cursor = 0;
        itemCount = 0;
        LocaleText.texts[textIndex] = LocaleText.wrapText(LocaleText.texts[textIndex], Assets.smallFont, 160);
        String body = LocaleText.texts[textIndex].substring(1, LocaleText.texts[textIndex].length());

        for(int index = 0; index < body.length(); ++index) {
            if (body.charAt(index) == '|') {
                ++itemCount;
            }
        }

        menuActive = true;
        selectPressed = false;
    }

}
