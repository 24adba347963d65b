/*
 * A game object that keeps its position in 1/16 pixel units and eases its velocity toward a target
 * velocity by fixed steps on each update. Unless flag 4 is set, update calls
 * Assets.camera.collide, then works out the screen position from Camera.cameraX and cameraY. It
 * reports to Camera.onOutOfRange when the object strays far from the camera. Frame geometry comes
 * from Assets.spriteData, and draw clips the frame to the screen top and to either groundY or the
 * screen bottom. Flag 1 mirrors the horizontal direction.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public int screenX;
    public int screenY;
    public int cellX;
    public int cellY;
    public int posXFixed;
    public int posYFixed;
    public int pixelX;
    public int pixelY;
    public int velocityX;
    public int velocityY;
    public int targetVelocityX;
    public int targetVelocityY;
    public byte offsetX;
    public byte offsetY;
    public byte anchorX;
    public byte anchorY;
    public byte boundsW;
    public byte boundsH;
    public short groundGap;
    public byte animSpeed;
    public byte hitFlags;
    public byte lastFlags;
    public byte prevFlags;
    protected byte flags;
    public byte behavior;
    public byte animTimer;
    public byte frameTick;
    public short frameSrcX;
    public short frameSrcY;
    public short frameW;
    public short frameH;
    public byte imageIndex;
    public byte frameNum;
    public boolean visible;
    public boolean active;
    public boolean initialized;
    public byte kind;
    public byte state;
    public byte subState;
    public byte stateTick;
    public byte returnState;
    public byte returnPos;
    public byte returnTick;
    public byte savedAnimTimer;
    public int savedTargetVelocityX;
    public int savedTargetVelocityY;
    public int savedVelocityX;
    public int savedVelocityY;
    public short hitPoints;
    public short blinkTimer;
    public Sprite parent;
    public byte spawnFlag;
    public byte colorId;
    public byte mode;
    public byte variant;
    public int groundY;
    /** How far Camera.collide lifted the feet out of the ground this update. */
    public int stepHeight;
    /** Side that Camera.collide met: 0 none, 1 wall left, 2 wall right, 3 ceiling or floor. */
    public byte collision;
    /**
     * Scratch values shared by all instances and rewritten on each draw call, so they carry
     * nothing from one call to the next.
     */
    private static int drawHeight;
    private static int clipTop;
    private static int drawX;
    private static int drawY;

    public Sprite(byte kind) {
        // imageIndex is still 0 here, so this loads frame 0 of image 0; init sets the real
        // imageIndex.
        setFrame(0);
        this.active = false;
        this.prevFlags = 0;
        this.flags = 0;
        this.kind = kind;
        this.state = 0;
        this.subState = 0;
        this.stateTick = 0;
        this.groundGap = 0;
        this.initialized = false;
    }

    public void init(byte state, byte subState, byte flags, int cellX, int cellY,
                     byte pixelOffsetX, byte pixelOffsetY, byte offsetX, byte offsetY,
                     byte anchorX, byte anchorY, byte boundsW, byte boundsH,
                     byte imageIndex, byte spawnFlag, byte colorId, byte mode, byte variant) {
        this.visible = false;
        this.lastFlags = 0;
        this.variant = variant;
        this.colorId = colorId;
        this.spawnFlag = spawnFlag;
        this.mode = mode;
        this.hitPoints = 15;
        this.behavior = 0;
        this.animTimer = 0;
        this.frameTick = 0;
        this.state = state;
        this.subState = subState;
        this.stateTick = 0;
        this.groundGap = 0;
        this.blinkTimer = 0;
        this.flags = flags;
        this.initialized = true;
        this.active = true;
        // positions are kept in 1/16 pixel units
        this.posXFixed = (cellX * 24 + pixelOffsetX) << 4;
        this.posYFixed = (cellY * 24 + pixelOffsetY) << 4;
        this.pixelX = cellX * 24;
        this.pixelY = cellY * 24;
        this.cellX = cellX;
        this.cellY = cellY;
        this.targetVelocityX = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        // flag 4 turns gravity off
        if ((flags & 4) == 0) {
            // 1024 is 64 pixels per update; from rest, velocityY climbs 22 per update and reaches
            // it on the 47th update.
            this.targetVelocityY = 1024;
        } else {
            this.targetVelocityY = 0;
        }
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.boundsW = boundsW;
        this.boundsH = boundsH;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.parent = null;
        this.imageIndex = imageIndex;
        this.groundY = 0;
        // This first update moves the sprite one step, runs collision and recomputes pixelX and
        // pixelY. Those values include the pixel offset, which the lines above leave out.
        update();
    }

    public void setTargetVelocityX(int velocity) {
        // With flag 1, the speed is negated, so callers pass speeds in the facing direction:
        // setTargetVelocityX(40) stores -40.
        if ((flags & 1) == 1) {
            this.targetVelocityX = -velocity;
        } else {
            this.targetVelocityX = velocity;
        }
    }

    public void setVelocityX(int velocity) {
        if ((flags & 1) == 1) {
            this.velocityX = -velocity;
        } else {
            this.velocityX = velocity;
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFrame(int frameNum) {
        this.frameNum = (byte)(frameNum & 0xFF);
        // Each frame takes four consecutive entries (source x, source y, width, height), so frame
        // 3 reads indices 12 to 15.
        int idx = frameNum << 2;
        frameSrcX = Assets.spriteData[imageIndex][idx++];
        frameSrcY = Assets.spriteData[imageIndex][idx++];
        frameW = Assets.spriteData[imageIndex][idx++];
        frameH = Assets.spriteData[imageIndex][idx];
    }

    public void setState(byte state) {
        this.state = state;
        this.subState = 0;
        this.stateTick = 0;
        this.animTimer = 0;
    }

    public void update() {
        prevFlags = flags;

        // Steps of 8 never overshoot the target: velocityX 20 with target 0 goes 12, 4, 0.
        if (velocityX > targetVelocityX) {
            velocityX -= 8;
            if (velocityX < targetVelocityX) {
                velocityX = targetVelocityX;
            }
        } else if (velocityX < targetVelocityX) {
            velocityX += 8;
            if (velocityX > targetVelocityX) {
                velocityX = targetVelocityX;
            }
        }

        if (velocityY > targetVelocityY) {
            velocityY -= 22;
            if (velocityY < targetVelocityY) {
                velocityY = targetVelocityY;
            }
        } else if (velocityY < targetVelocityY) {
            velocityY += 22;
            if (velocityY > targetVelocityY) {
                velocityY = targetVelocityY;
            }
        }

        posXFixed += velocityX;
        posYFixed += velocityY;
        // An arithmetic shift floors, so posXFixed -1 gives pixel -1 rather than 0.
        pixelX = posXFixed >> 4;
        pixelY = posYFixed >> 4;

        if((flags & 4) == 0)
           Assets.camera.collide(this);

        if ((flags & 1) == 1) {
            // A mirrored sprite measures offsetX from the frame's right edge: with frameW 20 and
            // offsetX 5, screenX is pixelX - cameraX - 15.
            screenX = (posXFixed >> 4) - Camera.cameraX - (frameW - offsetX);
        } else {
            screenX = (posXFixed >> 4) - Camera.cameraX - offsetX;
        }
        screenY = (posYFixed >> 4) - Camera.cameraY - offsetY;

        // The kept window reaches 144 pixels left of and above the camera origin, 360 to the right
        // and 408 below.
        if (pixelX < Camera.cameraX - 144 || pixelX > Camera.cameraX + 360 ||
                pixelY < Camera.cameraY - 144 || pixelY > Camera.cameraY + 408) {
            Camera.onOutOfRange(this);
        }
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }

        // Any nonzero value counts down once per call that reaches this point. A value that
        // reaches 253 jumps back to 255, so from 255 it alternates 254 (drawn) and 255 (hidden)
        // indefinitely. Values below 253 count down to 0 and then stop blinking.
        if (blinkTimer != 0) {
            blinkTimer--;
        }
        if (blinkTimer == 253) {
            blinkTimer = 255;
        }

        // odd blink ticks hide the sprite
        if (!active || (blinkTimer & 1) != 0) {
            return;
        }

        drawHeight = frameH;
        drawX = screenX - frameSrcX;
        drawY = screenY - frameSrcY;

        clipTop = screenY;
        // Example: screenY -6 and frameH 20 give clipTop 0 and drawHeight 14.
        if (clipTop < 0) {
            drawHeight -= (0 - screenY);
            clipTop = 0;
        }
        if (groundY != 0) {
            // pixelY - offsetY is the world top of the frame; anything below groundY is cut off.
            if (pixelY - offsetY + drawHeight > groundY) {
                drawHeight -= (pixelY - offsetY + drawHeight) - groundY;
            }
        } else if (clipTop > 208 - drawHeight) {
            drawHeight = 208 - clipTop;
        }

        if ((flags & 1) == 1) {
            // The clip window then shows the image region frameH pixels below frameSrcY.
            drawY -= frameH;
        }

        g.setClip(screenX, clipTop, frameW, drawHeight);
        g.drawImage(Assets.images[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
}
