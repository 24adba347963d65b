import javax.microedition.lcdui.Canvas;

/**
 * Contains the data and handles the logic for the player.
 */
public class PlayerSprite extends Sprite
{
    private int key, rawKey;
    public int pendingVy;
    private boolean jumpHeld;

    public static int startX, startY;
    private int bounceStartY;
    /**
     * Number of frames left until the player can attack again. Decremented every update.
     */
    private byte hitCooldown;
    
    public static int maxHealth, healthValue;
    public Sprite carried;
    public boolean dead, stunned, canDash;
    
    // key codes
    private static int stateRunLeft = Canvas.KEY_NUM3;
    /**
     * These are raw key codes that are compared with GameCanvasBase.rawKey. The Left/Right pairs
     * can be equal, and then both names stand for the same key.
     */
    private static int stateRunRight = Canvas.KEY_NUM1;
    private static int stateWalkLeft = Canvas.KEY_NUM2;
    private static int stateWalkRight = Canvas.KEY_NUM2;
    private static int stateLookUp = Canvas.KEY_NUM8;
    private static int stateLookDown = Canvas.KEY_NUM8;
    private static int stateJumpLeft = Canvas.KEY_NUM6;
    private static int stateJumpRight = Canvas.KEY_NUM6;
    private static int stateFallLeft = Canvas.KEY_NUM4;
    private static int stateFallRight = Canvas.KEY_NUM4;
    private static int stateBrakeLeft = Canvas.KEY_NUM5;
    private static int stateBrakeRight = Canvas.KEY_NUM5;

    /**
     * This is the slowest forward speed used for a slide. enterSlide raises slower speeds to this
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
        jumpHeld = false;
        maxHealth = 255;
        healthValue = 255;
        hitCooldown = 0;
        dead = false;
        stunned = false;
        canDash = Assets.isFlagSet(188);

        // These assignments change static fields, so the compat mapping stays in effect for every
        // later PlayerSprite.
        if (MHJR.compatMode)
        {
            stateRunLeft = Canvas.KEY_NUM9;
            stateRunRight = Canvas.KEY_NUM2;
            stateWalkLeft = Canvas.KEY_NUM1;
            stateWalkRight = Canvas.KEY_NUM0;
            stateLookUp = Canvas.KEY_NUM5;
            stateLookDown = Canvas.KEY_NUM6;
            stateJumpLeft = Canvas.KEY_NUM7;
            stateJumpRight = Canvas.KEY_NUM8;
            stateFallLeft = Canvas.KEY_NUM3;
            stateFallRight = Canvas.KEY_NUM4;
            stateBrakeLeft = Canvas.KEY_STAR;
            stateBrakeRight = Canvas.KEY_POUND;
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
        if (pixelX > Assets.screen.levelWidth - 24)
        {
            pixelX = Assets.screen.levelWidth - 24;
            posXFixed = pixelX << 4;
        }
        // More than 50 pixels below the level bottom, horizontal motion stops. Past 250 pixels the
        // death state is entered once, and the behavior check stops it from being retriggered
        // every frame.
        if (pixelY > Assets.screen.levelBottomY + 50)
        {
            velocityX = targetVelocityX = 0;
            if(pixelY > Assets.screen.levelBottomY +250 && behavior !=10)
            {
                velocityY = 0;
                behavior = 10;
                setState( (byte)14);
                if (Assets.loadProgress != 0)
                    Assets.playSound(3);
            }
        }
        BytecodeRunner.execute(this);
        // Calling with zero eases the displayed health bar toward the real health each frame.
        adjustHealth(0);
        if (hitCooldown>0)
            hitCooldown--;
        if(GameCanvasBase.rawKey == stateLookUp && MHJR.compatMode)
            GameCanvasBase.keyCode = 0x29A;
        // Every brake or star key is folded into one brake code. canAttack then only has to test
        // stateBrakeLeft.
        if(GameCanvasBase.rawKey == Canvas.KEY_STAR || GameCanvasBase.keyCode == Canvas.KEY_STAR || GameCanvasBase.rawKey == stateBrakeLeft || GameCanvasBase.rawKey == stateBrakeRight)//"*"
        {
            GameCanvasBase.keyCode = 0x29A;
            GameCanvasBase.rawKey = stateBrakeLeft;
        }
        rawKey = GameCanvasBase.rawKey;
        key = GameCanvasBase.keyCode;
        // Each pair of key codes is collapsed to its Left member. The switch below therefore only
        // tests the Left names, plus a few Right names that stay distinct.
        if (rawKey == stateWalkRight)//UP
        {
            System.out.println("UP");
            key = Canvas.UP;
            rawKey = stateWalkLeft;
        }
        else if (rawKey == stateJumpRight)
            rawKey = stateJumpLeft;
        else
        if (rawKey  == stateFallRight)
            rawKey  = stateFallLeft;
        else
        if (rawKey  == stateLookDown)
            rawKey  = stateLookUp;

        // When flag bit 1 is set the sprite faces the other way, so forward and back keys swap
        // meaning and the same state logic serves both directions. The brake key is not swapped.
        if (((flags & 1) == 1) && (rawKey != stateBrakeLeft))
        {// REVERSE
            if (rawKey == stateRunRight)
            {
                rawKey = stateRunLeft;
                key = 0x29A;
            }
            else if (rawKey == stateRunLeft)
                rawKey = stateRunRight;
            else if (rawKey == stateJumpLeft)
            {
                rawKey = stateFallLeft;
                key = Canvas.LEFT;
            }
            else if (rawKey == stateFallLeft)
            {
                rawKey = stateJumpLeft;
                key = Canvas.RIGHT;
            }
            else if (key == Canvas.RIGHT)
            {
                key = Canvas.LEFT;
                rawKey = stateFallLeft;
            }
            else if (key == Canvas.LEFT)
            {
                key = Canvas.RIGHT;
                rawKey = stateJumpLeft;
            }
        }

        // During a fade-out or a continue prompt all input is cleared. Only keyState differs
        // between the two, set to 1 or 0.
        if (GameCanvas.fadingOut)
        {
            key = rawKey = 0;
            GameCanvasBase.keyState = 1;
        }
        if (GameCanvas.canContinue)
        {
            key = rawKey = 0;
            GameCanvasBase.keyState = 0;
        }
        switch (behavior)
        {
        case 0: // on ground
            jumpHeld = false;
            checkLanding();
            if (GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2)
            {
                if ((key == Canvas.RIGHT) || (rawKey == stateJumpLeft))
                {
                    behavior = 2; // jump
                    setState((byte) 2);
                }
                else if (key == Canvas.LEFT || rawKey == stateFallLeft || rawKey == stateRunRight)
                {
                    setState((byte) 1); // run
                    behavior = 1;
                }
                else
                if ((key == Canvas.UP) || (rawKey == stateWalkLeft))
                {
                    enterSlide();
                }
                else
                if (rawKey == stateRunLeft)
                {
                    enterSlide();
                    setTargetVelocityX(minJumpSpeed);
                }
                else if ((key == Canvas.DOWN) || rawKey == stateLookUp)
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
            stepGrounded();
            break;
        case 1: // run
            break;
        case 2: // jump start animation
            jumpHeld = false;
            checkLanding();
            dashIfAllowed(-20);
            // lastAction counts frames without the jump key. The jump is cancelled only after 3
            // such frames, so a short gap in the key press does not drop it.
            if (GameCanvasBase.keyState == 0 || key != Canvas.RIGHT && rawKey != stateJumpLeft)
            {
                if (++GameCanvasBase.lastAction >= 3)
                {
                    GameCanvasBase.lastAction = 0;
                    behavior = 0;
                    setTargetVelocityX(0);
                    setState((byte) 0); // stand
                }
            }
            if (GameCanvasBase.keyState != 0)
            {
                // A full jump needs the key pressed again after a gap, that is lastAction
                // non-zero, and bit 64 must be clear. Bit 64 forces case 3 back into this state.
                if (GameCanvasBase.lastAction != 0 && ((key == Canvas.RIGHT) || (rawKey == stateJumpLeft)) && ((flags & 64) == 0))
                {
                    GameCanvasBase.lastAction = 0;
                    behavior = 3; // full jump
                    setState((byte) 3);
                    return;
                }
                GameCanvasBase.lastAction = 0;
                if (rawKey == stateRunLeft || key == Canvas.UP)
                {
                    enterSlide();
                }
                else if (key == Canvas.LEFT || rawKey == stateFallLeft)
                {
                    behavior = 0;
                    setState((byte) 0); // stand
                    velocityX >>= 1;
                }
            }
            stepGrounded();
            // Ground markers are placed on every fourth tick only, when tick & 3 is 0.
            if (groundY != 0 && (GameCanvas.tick&3)==0) Assets.screen.placeAt(pixelX, groundY);
            break;
        case 3: // middle of jump
            jumpHeld = true;
            checkLanding();
            dashIfAllowed(-20);
            if ((flags & 64) != 0)
            {
                GameCanvasBase.lastAction = 0;
                behavior = 2;
                setState((byte) 2); // jump initial
            }
            if (GameCanvasBase.keyState == 0)
            {
                if (++GameCanvasBase.lastAction >= 3)
                {
                    GameCanvasBase.lastAction = 0;
                    behavior = 0;
                    setState((byte) 7);
                }
            }
            else
            {
                GameCanvasBase.lastAction = 0;
                if (rawKey == stateRunLeft || key == Canvas.UP)
                {
                    enterSlide();
                }
                else if (key == Canvas.LEFT || rawKey == stateRunRight || rawKey == stateFallLeft)
                {
                    velocityX >>= 1;
                    targetVelocityX = -targetVelocityX;
                    flags ^= 1;
                }
            }
            stepGrounded();
            break;
        case 4: // sliding
            flags &= ~8;
            if (animTimer == 1 && (flags & 2) == 2)
            {
                behavior = 0;
                setState((byte) 0);
                if (dead && (key != Canvas.RIGHT && rawKey != stateJumpLeft || GameCanvasBase.keyState != 1))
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
                if (++GameCanvasBase.lastAction > 3) setTargetVelocityX(0);
            }
            else
            {
                // A dash requires the canDash flag and a repeat press after a release, and it is
                // blocked while already stunned. The stunned flag is cleared again when the fall
                // starts.
                if (canDash && frameTick == 1 && GameCanvasBase.lastAction > 0 && !stunned && ((key == Canvas.UP) || (rawKey == stateWalkLeft)))// dash?
                {
                    Assets.setFlag(156);
                    stunned = true;
                    behavior = 4;
                    setState((byte) 4);
                    setTargetVelocityX(0);
                    // The old value is read before the shift is assigned, so this leaves three
                    // quarters of the speed. For example, 100 - (100 >> 2) = 75.
                    pendingVy -= pendingVy >>= 2;
                    return;
                }
                GameCanvasBase.lastAction = 0;
                if ((key == Canvas.RIGHT) || (rawKey == stateJumpLeft) || (rawKey == stateRunLeft))
                {
                    setTargetVelocityX(pendingVy);
                    if (Math.abs(velocityX) < Math.abs(pendingVy))
                        setVelocityX(pendingVy);
                }
                if ((key == Canvas.LEFT) || (rawKey == stateRunRight) || (rawKey == stateFallLeft))
                {
                    targetVelocityX = -targetVelocityX;
                    velocityX = -(velocityX >> 2);
                    flags ^= 1;
                }
                if ((key == Canvas.UP) || (rawKey == stateRunLeft) || (rawKey == stateWalkLeft))
                {
                    flags |= 8;
                    velocityY -= 6;
                }
                else
                if ((key == Canvas.RIGHT) || (rawKey == stateJumpLeft))
                {
                    velocityY -= 4;
                }
                else
                {
                    flags &= ~8;
                }
                // While fading out, except through a door (-3), the slide is forced upward.
                if (GameCanvas.fadingOut && GameCanvas.result != -3)
                {
                    velocityY = -80;
                    flags |= 8;
                }
                dashIfAllowed(-20);
            }
            if (velocityY > 0)// fall
            {
                beginRecoil();
                stunned = false;
                if ((flags & 8) == 0)
                {
                    // Setting subState to 4 restarts the fall script at offset 4 instead of 0,
                    // unless bit 8 keeps the slide script going.
                    subState = 4;
                    return;
                }
            }
            break;
        case 5: // normal jump/fall
            if (velocityY >= 0) // fall
            {
                if ((key == Canvas.RIGHT) || (rawKey == stateRunLeft))
                    setTargetVelocityX(pendingVy);
                if ((key == Canvas.LEFT) || (rawKey == stateFallLeft) || (rawKey == stateRunRight))
                {
                    targetVelocityX = -targetVelocityX;
                    velocityX = -(velocityX >> 2);
                    flags ^= 1;
                }
                dashIfAllowed(-20);
                if (animTimer != 1 && (groundGap < 8 || (flags & 2) == 2)) // hit ground
                {
                    animTimer = 1;
                    // Fall height is measured from bounceStartY, which beginRecoil sets. From 193
                    // to 312 pixels counts as a hard landing; more takes all health.
                    if (pixelY - bounceStartY > 192 && pixelY - bounceStartY <= 312)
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
                    if (pixelY - bounceStartY > 312)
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
                if ((key == Canvas.RIGHT) || (rawKey == stateJumpLeft))
                {
                    if (GameCanvasBase.keyState == 1)
                    {
                        if (jumpHeld)
                        {
                            behavior = 3; // full jump
                            setState((byte) 3);
                            return;
                        }
                        behavior = 2;
                        setState((byte) 2); // jump
                        return;
                    }
                }
            }
            if (dead) velocityX = targetVelocityX = 0;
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
                if (((key == Canvas.DOWN) || rawKey == stateLookUp) && (GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2))
                {
                    behavior = 7;
                    setState((byte) 8);
                    return;
                }
                if (((key == Canvas.RIGHT) || (rawKey == stateJumpLeft)) && GameCanvasBase.keyState != 0) return;
                targetVelocityX >>= 1;
                velocityX >>= 1;
                animTimer = 0;
            }
            break;
        case 7:
            if (animTimer == 1 || animTimer == 2)
            {
                // keyState cannot be both 2 and 1, so the second part of this test is always true
                // and only the look key decides it.
                if (key != Canvas.DOWN && rawKey != stateLookUp &&
                    (GameCanvasBase.keyState != 2 || GameCanvasBase.keyState != 1))
                {
                    dashIfAllowed(-10);
                    if (++GameCanvasBase.lastAction > 3) setState((byte) 9);
                }
                else
                {
                    GameCanvasBase.lastAction = 0;
                }
                if (animTimer == 2) Camera.shakeTime = 80;
            }
            stepGrounded();
            break;
        case 8:
            if (animTimer == 1)
            {
                spawnEffect(-20);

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
                maxHealth = 255;
                // loadProgress counts the lives left. Each respawn uses one, and at zero the
                // game-over sequence runs instead.
                if (Assets.loadProgress > 0)
                {
                    --Assets.loadProgress;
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
                    Assets.screen.respawn(this, true);
                    GameCanvas.initWave(50);
                    setState((byte) 0);
                    behavior = 0;
                    return;
                }
                if (GameCanvas.timer == -1) GameCanvas.timer =  60;

                if (!GameCanvas.exiting)
                {
                    Assets.playSound(7);
                    GameCanvas.initWave(31);
                    GameCanvas.exiting = true;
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
    public void beginRecoil()
    {
        bounceStartY = pixelY;
        behavior = 5;
        setState((byte) 5); // fall
    }

    /**
     * Knocks the player back unless still blinking from an earlier hit.
     */
    public void recoilIfLow()
    {
        // The knock-back only applies when not blinking, so it cannot repeat during the 30-frame
        // hurt blink.
        if (blinkTimer == 0)
        {
            beginRecoil();
            setVelocityX(-100);
            setTargetVelocityX(0);
            velocityY = -100;
        }
    }

    /**
     * Starts falling when the player is no longer standing on the ground.
     */
    private void stepGrounded()
    {
        // Bit 2 means grounded. The fall starts only after more than one frame off the ground
        // while moving down.
        if ((flags & 2) == 0 && groundGap > 1 && velocityY > 0)
            beginRecoil();
    }

    /**
     * Returns true if the player is allowed to attack.
     */
    private boolean canAttack()
    {
        if (hitCooldown > 0) return false;

        if ((rawKey == stateBrakeLeft || rawKey == stateBrakeRight || key == Canvas.FIRE) &&
            ((GameCanvasBase.keyState == 1 || GameCanvasBase.keyState == 2) & GameCanvasBase.keyCode != -6) &&
            Assets.timer > 0) return true;
        return false;
    }

    /**
     * Attacks if the attack key is pressed and an attack is allowed.
     * @param yOff The offset from the player's pixelY at which the attack effect will be spawned.
     */
    private void dashIfAllowed(int yOff)
    {
        if (canAttack()) spawnEffect(yOff);
    }

    private void spawnEffect(int yOff)
    {
        int xpos = pixelX;
        // When facing the other way, the effect is moved 16 pixels so it still appears in front of
        // the player.
        if ((flags & 1) != 0) xpos -= 16;
        Assets.screen.spawn( (byte) 0,  (byte) 0,  (byte) (4 | 32 | (flags & 1)), xpos, pixelY + yOff,  (byte) 6,  (byte) 6,  (byte) -5,  (byte) 5,  (byte) -6,  (byte) 3,  (byte) 0,  (byte) 0);
        // Attacks are spaced at least 6 updates apart.
        hitCooldown = 6;
        Assets.timer--;
        GameCanvas.spritePos[9] =  60;
        GameCanvas.spritePos[11] =  6;
        Assets.playSound(2);
    }

    /**
     * Starts the slide move, keeping at least the minimum speed.
     */
    public void enterSlide()
    {
        behavior = 4;
        setState((byte) 4); // sliding
        // If velocityX is negative it is also below the minimum, so pendingVy is set to
        // minJumpSpeed.
        pendingVy = velocityX < minJumpSpeed ? minJumpSpeed : velocityX;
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
                beginRecoil();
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
        if (GameCanvas.exiting)
            return;

        if (delta != 0)
        {
            // Damage and healing are ignored while dead, state 10, or while blinking. This gives
            // 30 frames of invulnerability after each hit.
            if(behavior!=10 && blinkTimer==0)
            {
                // maxHealth holds the real health, from 0 to 255. healthValue is the displayed
                // value that trails behind it.
                maxHealth+=delta;
                if (maxHealth<=0)
                {
                    maxHealth=0;
                    behavior=10;
                    setState( (byte)13);//fainted
                    if (Assets.loadProgress != 0)
                        Assets.playSound(3);
                }
                else
                if (delta<0)//hurt
                    blinkTimer=30;
                if (maxHealth>255)
                    maxHealth=255;
                // health bar down
                GameCanvas.spritePos[12] =  60;
                GameCanvas.spritePos[14] =  184;
            }
        }
        else
        if (maxHealth != healthValue)
        {
            if (GameCanvas.spritePos[13] > 187) return;
            // health bar up
            // Rounded up while rising, so the last few points are reached too.
            healthValue += (maxHealth-healthValue+(maxHealth>healthValue ? 7 : 0))>>3;
        }
    }
}
