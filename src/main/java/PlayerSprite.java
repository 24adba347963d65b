import javax.microedition.lcdui.Canvas;

/**
 * Contains the data and handles the logic for the player.
 */
public class PlayerSprite extends Sprite
{
    private int key, rawKey;
    public int jumpSpeed;
    private boolean wasRunning;

    public static int startX, startY;
    private int fallStartY;
    /**
     * Number of frames left until the player can attack again. Decremented every update.
     */
    private byte attackCooldown;
    
    public static int health, shownHealth;
    public Sprite platform;
    public boolean onPlatform, dashing, canDash;
    
    // key codes
    private static int keyJumpForward = Canvas.KEY_NUM3;
    /**
     * These are raw key codes that are compared with GameCanvasBase.rawKey. A key and its Alt
     * can be equal, and then both names stand for the same key.
     */
    private static int keyTurn = Canvas.KEY_NUM1;
    private static int keyJump = Canvas.KEY_NUM2;
    private static int keyJumpAlt = Canvas.KEY_NUM2;
    private static int keyDuck = Canvas.KEY_NUM8;
    private static int keyDuckAlt = Canvas.KEY_NUM8;
    private static int keyForward = Canvas.KEY_NUM6;
    private static int keyForwardAlt = Canvas.KEY_NUM6;
    private static int keyBack = Canvas.KEY_NUM4;
    private static int keyBackAlt = Canvas.KEY_NUM4;
    private static int keyAttack = Canvas.KEY_NUM5;
    private static int keyAttackAlt = Canvas.KEY_NUM5;

    /**
     * This is the slowest forward speed of a jump. startJump raises slower speeds to this
     * value.
     */
    private short minJumpSpeed = 84;

    /**
     * Creates a new player with the given kind.
     * @param kind
     */
    public PlayerSprite(byte kind)
    {
        super(kind);
        wasRunning = false;
        health = 255;
        shownHealth = 255;
        attackCooldown = 0;
        onPlatform = false;
        dashing = false;
        canDash = Assets.isFlagSet(188);

        // These assignments change static fields, so the compat mapping stays in effect for every
        // later PlayerSprite.
        if (MHJR.compatMode)
        {
            keyJumpForward = Canvas.KEY_NUM9;
            keyTurn = Canvas.KEY_NUM2;
            keyJump = Canvas.KEY_NUM1;
            keyJumpAlt = Canvas.KEY_NUM0;
            keyDuck = Canvas.KEY_NUM5;
            keyDuckAlt = Canvas.KEY_NUM6;
            keyForward = Canvas.KEY_NUM7;
            keyForwardAlt = Canvas.KEY_NUM8;
            keyBack = Canvas.KEY_NUM3;
            keyBackAlt = Canvas.KEY_NUM4;
            keyAttack = Canvas.KEY_STAR;
            keyAttackAlt = Canvas.KEY_POUND;
        }
    }

    /**
     * Handles the player logic and movement.
     * You should also look at the bytecode in moorhen.scr to understand what is happening.
     * @param canvas The game canvas.
     */
    public void update(GameCanvasBase canvas)
    {
        // Positions are fixed point with 4 fractional bits. 384 is 24 << 4, which keeps the player
        // 24 pixels inside the left edge and matches the right-edge clamp.
        if (posXFixed < 384)
        {
            posXFixed = 384;
            pixelX = 24;
        }
        if (pixelX > Assets.camera.levelWidth - 24)
        {
            pixelX = Assets.camera.levelWidth - 24;
            posXFixed = pixelX << 4;
        }
        // More than 50 pixels below the level bottom, horizontal motion stops. Past 250 pixels the
        // death state is entered once, and the behavior check stops it from being retriggered
        // every frame.
        if (pixelY > Assets.camera.levelBottomY + 50)
        {
            velocityX = targetVelocityX = 0;
            if(pixelY > Assets.camera.levelBottomY +250 && behavior !=10)
            {
                velocityY = 0;
                behavior = 10;
                setState( (byte)14);
                if (Assets.lives != 0)
                    Assets.playSound(3);
            }
        }
        BytecodeRunner.execute(this);
        // Calling with zero eases the displayed health bar toward the real health each frame.
        adjustHealth(0);
        if (attackCooldown>0)
            attackCooldown--;
        if(GameCanvasBase.rawKey == keyDuck && MHJR.compatMode)
            GameCanvasBase.keyCode = 0x29A;
        // Every attack or star key is folded into one attack code. canAttack then only has to test
        // keyAttack.
        if(GameCanvasBase.rawKey == Canvas.KEY_STAR || GameCanvasBase.keyCode == Canvas.KEY_STAR || GameCanvasBase.rawKey == keyAttack || GameCanvasBase.rawKey == keyAttackAlt)//"*"
        {
            GameCanvasBase.keyCode = 0x29A;
            GameCanvasBase.rawKey = keyAttack;
        }
        rawKey = GameCanvasBase.rawKey;
        key = GameCanvasBase.keyCode;
        // Each pair of key codes is collapsed to its first member. The switch below therefore only
        // tests those, plus keyTurn and keyJumpForward, which have no second key.
        if (rawKey == keyJumpAlt)//UP
        {
            System.out.println("UP");
            key = Canvas.UP;
            rawKey = keyJump;
        }
        else if (rawKey == keyForwardAlt)
            rawKey = keyForward;
        else
        if (rawKey  == keyBackAlt)
            rawKey  = keyBack;
        else
        if (rawKey  == keyDuckAlt)
            rawKey  = keyDuck;

        // When flag bit 1 is set the sprite faces the other way, so forward and back keys swap
        // meaning and the same state logic serves both directions. The attack key is not swapped.
        if (((flags & 1) == 1) && (rawKey != keyAttack))
        {// REVERSE
            if (rawKey == keyTurn)
            {
                rawKey = keyJumpForward;
                key = 0x29A;
            }
            else if (rawKey == keyJumpForward)
                rawKey = keyTurn;
            else if (rawKey == keyForward)
            {
                rawKey = keyBack;
                key = Canvas.LEFT;
            }
            else if (rawKey == keyBack)
            {
                rawKey = keyForward;
                key = Canvas.RIGHT;
            }
            else if (key == Canvas.RIGHT)
            {
                key = Canvas.LEFT;
                rawKey = keyBack;
            }
            else if (key == Canvas.LEFT)
            {
                key = Canvas.RIGHT;
                rawKey = keyForward;
            }
        }

        // During a fade-out or the final quest's end all input is cleared. Only keyState differs
        // between the two, set to 1 or 0.
        if (GameCanvas.fadingOut)
        {
            key = rawKey = 0;
            GameCanvasBase.keyState = 1;
        }
        if (GameCanvas.finaleStarted)
        {
            key = rawKey = 0;
            GameCanvasBase.keyState = 0;
        }
        switch (behavior)
        {
        case 0: // on ground
            wasRunning = false;
            checkLanding();
            if (GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2)
            {
                if ((key == Canvas.RIGHT) || (rawKey == keyForward))
                {
                    behavior = 2; // walk
                    setState((byte) 2);
                }
                else if (key == Canvas.LEFT || rawKey == keyBack || rawKey == keyTurn)
                {
                    setState((byte) 1); // turn
                    behavior = 1;
                }
                else
                if ((key == Canvas.UP) || (rawKey == keyJump))
                {
                    startJump();
                }
                else
                if (rawKey == keyJumpForward)
                {
                    startJump();
                    setTargetVelocityX(minJumpSpeed);
                }
                else if ((key == Canvas.DOWN) || rawKey == keyDuck)
                {
                    behavior = 7;
                    setState((byte) 8);
                }
                else
                if (canAttack())
                {
                    behavior = 8;
                    setState((byte) 10);
                }
            }
            else
            {
                if ((velocityX == 0) && (state != 0)) setState((byte) 0);
            }
            fallIfUnsupported();
            break;
        case 1: // turn, done by its page
            break;
        case 2: // walk
            wasRunning = false;
            checkLanding();
            attackIfAllowed(-20);
            // framesReleased counts frames without the forward key. The walk stops only after 3
            // such frames, so a short gap in the key press does not drop it.
            if (GameCanvasBase.keyState == 0 || key != Canvas.RIGHT && rawKey != keyForward)
            {
                if (++GameCanvasBase.framesReleased >= 3)
                {
                    GameCanvasBase.framesReleased = 0;
                    behavior = 0;
                    setTargetVelocityX(0);
                    setState((byte) 0); // stand
                }
            }
            if (GameCanvasBase.keyState != 0)
            {
                // A run needs the key pressed again after a gap, that is framesReleased
                // non-zero, and bit 64 must be clear. Bit 64 forces case 3 back into this state.
                if (GameCanvasBase.framesReleased != 0 && ((key == Canvas.RIGHT) || (rawKey == keyForward)) && ((flags & 64) == 0))
                {
                    GameCanvasBase.framesReleased = 0;
                    behavior = 3; // run
                    setState((byte) 3);
                    return;
                }
                GameCanvasBase.framesReleased = 0;
                if (rawKey == keyJumpForward || key == Canvas.UP)
                {
                    startJump();
                }
                else if (key == Canvas.LEFT || rawKey == keyBack)
                {
                    behavior = 0;
                    setState((byte) 0); // stand
                    velocityX >>= 1;
                }
            }
            fallIfUnsupported();
            // Ground markers are placed on every fourth tick only, when tick & 3 is 0.
            if (groundY != 0 && (GameCanvas.tick&3)==0) Assets.camera.placeAt(pixelX, groundY);
            break;
        case 3: // run
            wasRunning = true;
            checkLanding();
            attackIfAllowed(-20);
            if ((flags & 64) != 0)
            {
                GameCanvasBase.framesReleased = 0;
                behavior = 2;
                setState((byte) 2); // walk
            }
            if (GameCanvasBase.keyState == 0)
            {
                if (++GameCanvasBase.framesReleased >= 3)
                {
                    GameCanvasBase.framesReleased = 0;
                    behavior = 0;
                    setState((byte) 7);
                }
            }
            else
            {
                GameCanvasBase.framesReleased = 0;
                if (rawKey == keyJumpForward || key == Canvas.UP)
                {
                    startJump();
                }
                else if (key == Canvas.LEFT || rawKey == keyTurn || rawKey == keyBack)
                {
                    velocityX >>= 1;
                    targetVelocityX = -targetVelocityX;
                    flags ^= 1;
                }
            }
            fallIfUnsupported();
            break;
        case 4: // jump
            flags &= ~8;
            if (animTimer == 1 && (flags & 2) == 2)
            {
                behavior = 0;
                setState((byte) 0);
                if (onPlatform && (key != Canvas.RIGHT && rawKey != keyForward || GameCanvasBase.keyState != 1))
                {
                    velocityX = targetVelocityX = 0;
                    return;
                }
                if (GameCanvasBase.keyState == 0)
                {
                    targetVelocityX >>= 1;
                    velocityX >>= 1;
                }
                return;
            }
            else
            if (GameCanvasBase.keyState != 1 && GameCanvasBase.keyState != 2)
            {
                flags &= ~8;
                if (++GameCanvasBase.framesReleased > 3) setTargetVelocityX(0);
            }
            else
            {
                // A dash requires the canDash flag and a repeat press after a release, and it is
                // blocked while already dashing. The dashing flag is cleared again when the fall
                // starts.
                if (canDash && frameTick == 1 && GameCanvasBase.framesReleased > 0 && !dashing && ((key == Canvas.UP) || (rawKey == keyJump)))// dash?
                {
                    Assets.setFlag(156);
                    dashing = true;
                    behavior = 4;
                    setState((byte) 4);
                    setTargetVelocityX(0);
                    // The old value is read before the shift is assigned, so this leaves three
                    // quarters of the speed. For example, 100 - (100 >> 2) = 75.
                    jumpSpeed -= jumpSpeed >>= 2;
                    return;
                }
                GameCanvasBase.framesReleased = 0;
                if ((key == Canvas.RIGHT) || (rawKey == keyForward) || (rawKey == keyJumpForward))
                {
                    setTargetVelocityX(jumpSpeed);
                    if (Math.abs(velocityX) < Math.abs(jumpSpeed))
                        setVelocityX(jumpSpeed);
                }
                if ((key == Canvas.LEFT) || (rawKey == keyTurn) || (rawKey == keyBack))
                {
                    targetVelocityX = -targetVelocityX;
                    velocityX = -(velocityX >> 2);
                    flags ^= 1;
                }
                if ((key == Canvas.UP) || (rawKey == keyJumpForward) || (rawKey == keyJump))
                {
                    flags |= 8;
                    velocityY -= 6;
                }
                else
                if ((key == Canvas.RIGHT) || (rawKey == keyForward))
                {
                    velocityY -= 4;
                }
                else
                {
                    flags &= ~8;
                }
                // While fading out, except through a door (-3), the jump is forced upward.
                if (GameCanvas.fadingOut && GameCanvas.result != -3)
                {
                    velocityY = -80;
                    flags |= 8;
                }
                attackIfAllowed(-20);
            }
            if (velocityY > 0)// fall
            {
                startFall();
                dashing = false;
                if ((flags & 8) == 0)
                {
                    // Setting subState to 4 restarts the fall script at offset 4 instead of 0,
                    // unless bit 8 keeps the jump script going.
                    subState = 4;
                    return;
                }
            }
            break;
        case 5: // fall
            if (velocityY >= 0) // fall
            {
                if ((key == Canvas.RIGHT) || (rawKey == keyJumpForward))
                    setTargetVelocityX(jumpSpeed);
                if ((key == Canvas.LEFT) || (rawKey == keyBack) || (rawKey == keyTurn))
                {
                    targetVelocityX = -targetVelocityX;
                    velocityX = -(velocityX >> 2);
                    flags ^= 1;
                }
                attackIfAllowed(-20);
                if (animTimer != 1 && (groundGap < 8 || (flags & 2) == 2)) // hit ground
                {
                    animTimer = 1;
                    // Fall height is measured from fallStartY, which startFall sets. From 193
                    // to 312 pixels counts as a hard landing; more takes all health.
                    if (pixelY - fallStartY > 192 && pixelY - fallStartY <= 312)
                    {
                        if (groundY == 0)
                        {
                            // hard landing
                            behavior = 9;
                            setState((byte) 12);
                            adjustHealth(-40);
                            return;
                        }
                        ++behavior;
                        setState((byte) 6); // landing
                        setTargetVelocityX(0);
                        velocityX = 0;
                        return;
                    }
                    if (pixelY - fallStartY > 312)
                    {
                        adjustHealth(-255);
                        return;
                    }
                    ++behavior; // landed
                    setState((byte) 6); // land
                }
            }
            break;
        case 6: // finish landing/skidding
            if (velocityX != 0)
            {
                if ((key == Canvas.RIGHT) || (rawKey == keyForward))
                {
                    if (GameCanvasBase.keyState == 1)
                    {
                        if (wasRunning)
                        {
                            behavior = 3; // run
                            setState((byte) 3);
                            return;
                        }
                        behavior = 2;
                        setState((byte) 2); // walk
                        return;
                    }
                }
            }
            if (onPlatform) velocityX = targetVelocityX = 0;
            else
            if (GameCanvasBase.keyState == 0)
            {
                // With no key held, speed drops to a quarter each frame. Shifting a negative speed
                // right rounds toward minus one, not zero.
                targetVelocityX >>= 2;
                velocityX >>= 2;
            }
            if (animTimer == 2)//skid
            {
                if (((key == Canvas.DOWN) || rawKey == keyDuck) && (GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2))
                {
                    behavior = 7;
                    setState((byte) 8);
                    return;
                }
                if (((key == Canvas.RIGHT) || (rawKey == keyForward)) && GameCanvasBase.keyState != 0) return;
                targetVelocityX >>= 1;
                velocityX >>= 1;
                animTimer = 0;
            }
            break;
        case 7:
            if (animTimer == 1 || animTimer == 2)
            {
                // keyState cannot be both 2 and 1, so the second part of this test is always true
                // and only the duck key decides it.
                if (key != Canvas.DOWN && rawKey != keyDuck &&
                    (GameCanvasBase.keyState != 2 || GameCanvasBase.keyState != 1))
                {
                    attackIfAllowed(-10);
                    if (++GameCanvasBase.framesReleased > 3) setState((byte) 9);
                }
                else
                {
                    GameCanvasBase.framesReleased = 0;
                }
                if (animTimer == 2) Camera.shakeTime = 80;
            }
            fallIfUnsupported();
            break;
        case 8:
            if (animTimer == 1)
            {
                throwFeather(-20);

                animTimer++;
            }
            break;
        // No break at the end: when an exit sequence is already running, control falls into case 9
        // and does nothing.
        case 10: // dead & disappear
            if (animTimer == 0)
            {
                flags |= 4;
                return;
            }
            else
            {
                flags &= ~4;
                health = 255;
                // Assets.lives counts the lives left. Each respawn uses one, and at zero the
                // game-over sequence runs instead.
                if (Assets.lives > 0)
                {
                    --Assets.lives;
                    // The start position is stored in fixed point, and the pixel position is
                    // derived from it by shifting right 4.
                    posXFixed = startX;
                    posYFixed = startY;
                    velocityY = 0;
                    targetVelocityY = 1024;
                    pixelX = posXFixed >> 4;
                    pixelY = posYFixed >> 4;
                    flags &= ~1;
                    blinkTimer = 30;
                    GameCanvas.painted = false;
                    GameCanvas.needsRedraw = true;
                    Assets.camera.respawn(this, true);
                    GameCanvas.initWave(50);
                    setState((byte) 0);
                    behavior = 0;
                    return;
                }
                if (GameCanvas.timer == -1) GameCanvas.timer =  60;

                if (!GameCanvas.gameOver)
                {
                    Assets.playSound(7);
                    GameCanvas.initWave(31);
                    GameCanvas.gameOver = true;
                    return;
                }
            }
        case 9: //hard landing, lying on the ground
            break;
        }
    }

    /**
     * Starts a fall, remembering the height it started from.
     */
    public void startFall()
    {
        fallStartY = pixelY;
        behavior = 5;
        setState((byte) 5); // fall
    }

    /**
     * Knocks the player back unless still blinking from an earlier hit.
     */
    public void knockBack()
    {
        // The knock-back only applies when not blinking, so it cannot repeat during the 30-frame
        // hurt blink.
        if (blinkTimer == 0)
        {
            startFall();
            setVelocityX(-100);
            setTargetVelocityX(0);
            velocityY = -100;
        }
    }

    /**
     * Starts falling when the player is no longer standing on the ground.
     */
    private void fallIfUnsupported()
    {
        // Bit 2 means grounded. The fall starts only after more than one frame off the ground
        // while moving down.
        if ((flags & 2) == 0 && groundGap > 1 && velocityY > 0)
            startFall();
    }

    /**
     * Returns true if the player is allowed to attack.
     */
    private boolean canAttack()
    {
        if (attackCooldown > 0) return false;

        if ((rawKey == keyAttack || rawKey == keyAttackAlt || key == Canvas.FIRE) &&
            ((GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2) & GameCanvasBase.keyCode != -6) &&
            Assets.ammo > 0) return true;
        return false;
    }

    /**
     * Attacks if the attack key is pressed and an attack is allowed.
     * @param yOff The offset from the player's pixelY at which the attack effect will be spawned.
     */
    private void attackIfAllowed(int yOff)
    {
        if (canAttack()) throwFeather(yOff);
    }

    private void throwFeather(int yOff)
    {
        int xpos = pixelX;
        // When facing the other way, the effect is moved 16 pixels so it still appears in front of
        // the player.
        if ((flags & 1) != 0) xpos -= 16;
        Assets.camera.spawn( (byte) 0,  (byte) 0,  (byte) (4 | 32 | (flags & 1)), xpos, pixelY + yOff,  (byte) 6,  (byte) 6,  (byte) -5,  (byte) 5,  (byte) -6,  (byte) 3,  (byte) 0,  (byte) 0);
        // Attacks are spaced at least 6 updates apart.
        attackCooldown = 6;
        Assets.ammo--;
        GameCanvas.hudSlots[9] =  60;
        GameCanvas.hudSlots[11] =  6;
        Assets.playSound(2);
    }

    /**
     * Starts a jump, keeping at least the minimum forward speed.
     */
    public void startJump()
    {
        behavior = 4;
        setState((byte) 4); // jump
        // If velocityX is negative it is also below the minimum, so jumpSpeed is set to
        // minJumpSpeed.
        jumpSpeed = velocityX < minJumpSpeed ? minJumpSpeed : velocityX;
        flags &= ~2;
    }

    /**
     * Snaps the player onto the ground if it is close enough, otherwise starts a fall.
     */
    private void checkLanding()
    {
        if ((flags & 2) == 0)
        {
            // Gaps of up to 3 pixels are closed by snapping down instead of falling, which keeps
            // the player on small steps and slopes.
            if ((stepHeight < 5) && (groundGap < 4))
            {
                pixelY += groundGap;
                posYFixed = pixelY << 4;
                velocityY = 0;
                groundGap = 0;
                flags |= 2;
            }
            else
            {
                startFall();
            }
        }
    }

    /**
     * Handles the logic for the player's health bar.
     * @param delta Amount of health to add. If set to zero, this will
     * animate the health bar so that its value lags behind the actual health.
     * Ignored while the player is dead or still blinking from an earlier hit.
     */
    public void adjustHealth(int delta)
    {
        if (GameCanvas.gameOver)
            return;

        if (delta != 0)
        {
            // Damage and healing are ignored while dead, state 10, or while blinking. This gives
            // 30 frames of invulnerability after each hit.
            if(behavior!=10 && blinkTimer==0)
            {
                // health holds the real health, from 0 to 255. shownHealth is the displayed
                // value that trails behind it.
                health+=delta;
                if (health<=0)
                {
                    health=0;
                    behavior=10;
                    setState( (byte)13);//fainted
                    if (Assets.lives != 0)
                        Assets.playSound(3);
                }
                else
                if (delta<0)//hurt
                    blinkTimer=30;
                if (health>255)
                    health=255;
                // health bar down
                GameCanvas.hudSlots[12] =  60;
                GameCanvas.hudSlots[14] =  184;
            }
        }
        else
        if (health != shownHealth)
        {
            if (GameCanvas.hudSlots[13] > 187) return;
            // health bar up
            // Rounded up while rising, so the last few points are reached too.
            shownHealth += (health-shownHealth+(health>shownHealth ? 7 : 0))>>3;
        }
    }
}
