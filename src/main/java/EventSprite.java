/**
 * Event objects placed in the level; act() dispatches on behavior, the event kind that the
 * script sets.
 */
public class EventSprite extends Sprite {
   public EventSprite(byte kind) {
      super(kind);
   }

   /**
    * Runs the sprite's script before the switch, so any change it makes to behavior or to the
    * timers this frame is already in place when the switch reads them. Behaviors 0, 1 and 2 pass
    * collect the HUD slot of the easy (0), mid (6) or hard (3) counter.
    */
   public void act() {
      BytecodeRunner.execute(this);

      switch(behavior) {
      case 0:
         this.collect(0);
         return;
      case 1:
         this.collect(6);
         return;
      case 2:
         this.collect(3);
         return;
      case 3:
         // Pickups fire once: only while touching the player (parent == Assets.player) and while
         // animTimer is still 0.
         if (this.parent != Assets.player || this.animTimer != 0) {
            return;
         }

         // Adds 5 ammo and caps the total at 99; a negative result is also reset to 99.
         Assets.ammo += 5;
         if (Assets.ammo > 99 || Assets.ammo < 0) {
            Assets.ammo = 99;
         }

         // Slot 9 gets 60 and slot 11 gets 6, the same pair that collect writes to slot and slot +
         // 2.
         GameCanvas.hudSlots[9] = 60;
         GameCanvas.hudSlots[11] = 6;
         // Once animTimer leaves 0, the guard above stops this pickup from counting again on later
         // frames.
         this.animTimer++;
         this.initialized = false;
         Assets.playSound(5);
         return;
      case 4:
         if (this.parent != Assets.player) {
            return;
         }

         // The automatic first-time message shows only when its flag (156 or 157 by frameTick) is
         // unset and hints are on; otherwise the player must press the key.
         if (this.animTimer == 0 && !Assets.isFlagSet(156 + this.frameTick) && SaveData.hintsOff == 0) {
            // The flag is set before the message opens, so each of the two messages (text 15 or
            // 16, chosen by frameTick) opens by itself only once for each set of flags.
            Assets.setFlag(156 + this.frameTick);

            GameCanvas.openTextMenu((byte)(15 + this.frameTick), 20);
            GameCanvas.inTransition = true;
            // Marker 46 goes with frameTick 0 and marker 45 with any other value.
            GameCanvas.markerSprite = this.frameTick == 0 ? (byte)46 : (byte)45;
            this.animTimer = 1;
            this.boundsW = -10;
            // The player is stopped and moved onto this event's position while the message is
            // open.
            Assets.player.behavior = 0;
            Assets.player.setTargetVelocityX(0);
            Assets.player.setVelocityX(0);
            Assets.player.setState((byte)0);
            Assets.player.posXFixed = this.posXFixed;
            Assets.player.posYFixed = this.posYFixed;
         } else {
            GameCanvas.flashPending = true;
            // rawKey keeps the device code from before action mapping, and keyState 1 means a
            // fresh press, not a repeat (2), so holding the key does not reopen the message.
            if (GameCanvasBase.rawKey == -6 && GameCanvasBase.keyState == 1) {
               GameCanvas.openTextMenu((byte)(15 + this.frameTick), 20);
               GameCanvas.inTransition = true;
               this.animTimer = 1;
               GameCanvas.markerSprite = this.frameTick == 0 ? (byte)46 : (byte)45;
               Assets.player.behavior = 0;
               Assets.player.setTargetVelocityX(0);
               Assets.player.setVelocityX(0);
               Assets.player.setState((byte)0);
               Assets.player.posXFixed = this.posXFixed;
               Assets.player.posYFixed = this.posYFixed;
            }
         }

         // Contact is cleared every frame, so the next frame sees the player here only if contact
         // is set again.
         this.parent = null;
         return;
      case 5:
         // 12 is the total of easy, mid and hard pickups, matching the check in collect.
         if (Assets.easyCount + Assets.midCount + Assets.hardCount == 12) {
            // Frame 24 shows once all 12 pickups are counted; frame 23 shows before that.
            this.setFrame(24);
         } else {
            this.setFrame(23);
         }

         if (this.parent == Assets.player) {
            // The exit triggers only while the player's behavior is 5: it zeroes horizontal
            // motion, starts a jump with zero speed, and sets result 1 and timer 140 before the
            // fade.
            if (Assets.player.behavior == 5) {
               Assets.player.startJump();
               Assets.player.jumpSpeed = 0;
               Assets.player.velocityX = 0;
               Assets.player.targetVelocityX = 0;
               Assets.player.flags |= 4;
               GameCanvas.fadingOut = true;
               GameCanvas.result = 1;
               GameCanvas.timer = 140;
               Assets.playSound(8);
            }
            this.parent = null;
         }
         return;
      // Behaviors 6 and 7, and any value not listed, do nothing.
      default:
         return;
      case 8:
         // With frameTick 1 the event acts as a carrying platform; otherwise touching it while
         // animTimer is 1 drops the player. Here flags &= -7 clears the bits of value 6 that
         // carryPlayer sets.
         if (this.frameTick == 1) {
            this.carryPlayer();
            return;
         }

         if (this.parent != Assets.player || this.animTimer != 1) {
            return;
         }

         Assets.player.startFall();
         Assets.player.platform = null;
         Assets.player.onPlatform = false;
         Assets.player.flags &= -7;
         this.animTimer = 0;
         this.parent = null;
         return;
      case 9:
         if (this.animTimer == 0) {
            this.animTimer = 1;
            // The spawn happens only once, 24 pixels above this event, because animTimer is set to
            // 1 first.
            Assets.camera.spawn((byte)25, (byte)0, (byte)0x84, this.pixelX, this.pixelY - 24, (byte)0, (byte)0, (byte)0, (byte)0xf, (byte)0, (byte)0xd, (byte)0, (byte)0);
         }

         return;
      case 10:
         // There is no break here, so behavior 10 marks bit 8 when it is carrying the player and
         // its velocityX is 0, then carries the player just as behavior 11 does.
         if (this.animTimer == 1 && this.velocityX == 0) {
            this.flags |= 8;
         }
      case 11:
         this.carryPlayer();
         return;
      case 12:
         if (this.parent != Assets.player || this.animTimer != 0) {
            return;
         }

         Assets.player.adjustHealth(127);
         this.animTimer++;
         this.initialized = false;
         Assets.playSound(5);
         return;
      case 13:
         if (this.parent != Assets.player || this.animTimer != 0) {
            return;
         }

         // Each life pickup fills HUD slots 15 and 17 with 60 and 184, in the same pattern as the
         // speed items below (18 and 20).
         Assets.lives++;
         GameCanvas.hudSlots[15] = 60;
         GameCanvas.hudSlots[17] = 184;
         this.animTimer++;
         this.initialized = false;
         Assets.playSound(5);
         return;
      case 14:
         if (this.parent != Assets.player || this.animTimer != 0) {
            return;
         }

         Assets.speedItems++;
         GameCanvas.hudSlots[18] = 60;
         GameCanvas.hudSlots[20] = 184;
         this.animTimer++;
         this.initialized = false;
         Assets.playSound(5);
         return;
      case 15:
         // The first touch stores this event as the start point, with y set 384 fixed units below
         // it (24 pixels at the 1/16 scale), and sets bit 8. An untouched event whose x already
         // equals the stored start is marked the same way, without sound.
         if (this.animTimer == 0 && this.parent == Assets.player) {
            this.animTimer++;
            this.flags |= 8;
            PlayerSprite.startX = this.posXFixed;
            PlayerSprite.startY = this.posYFixed + 384;
            Assets.playSound(6);
         } else if (this.animTimer == 0 && PlayerSprite.startX == this.posXFixed) {
            this.animTimer = 1;
            this.flags |= 8;
         }
         this.parent = null;
         return;
      case 16:
         // The event stays active only when speed items are exactly 99 and the player cannot dash
         // yet.
         if (Assets.speedItems == 99 && !Assets.player.canDash) {
            this.setActive(true);

            if (this.parent == Assets.player && this.animTimer == 0) {
               // Touching it grants dash, sets flag 188 and opens text 26 with marker 46.
               Assets.player.canDash = true;
               Assets.setFlag(188);
               this.initialized = false;
               Assets.playSound(6);
               GameCanvas.openTextMenu((byte)26, 23);
               GameCanvas.inTransition = true;
               GameCanvas.markerSprite = 46;
               return;
            }

            if (Assets.player.canDash) {
               this.initialized = false;
               return;
            }
            return;
         }

         this.setActive(false);
         return;
      case 17:
         if (this.parent == Assets.player && this.animTimer == 0) {
            GameCanvas.fadingOut = true;
            // Result -3 with timer 2 starts the fade almost at once.
            GameCanvas.result = -3;
            GameCanvas.timer = 2;
            this.initialized = false;
            Assets.playSound(6);
         }
         return;
      case 18:
         if (Assets.player.canDash) {
            // Once dash is owned, the event switches to state 9 and reruns its script right away,
            // so the new state applies this frame.
            this.setState((byte)9);
            BytecodeRunner.execute(this);
            return;
         }

         if (this.parent == Assets.player && this.animTimer == 0) {
            GameCanvas.fadingOut = true;
            GameCanvas.result = -3;
            GameCanvas.timer = 2;
            this.initialized = false;
            Assets.playSound(6);
         }
         return;
      case 19:
         // The event is dropped once it is more than 6 pixels below the bottom of the 208-pixel
         // view.
         if (this.pixelY > Camera.cameraY + 208 + 6) {
            this.initialized = false;
            return;
         }
         return;
      case 20:
         if (this.parent == Assets.player && this.animTimer == 0) {
            // The finale starts on the first touch only, since animTimer then becomes 1.
            GameCanvas.animPlayer = this;
            this.animTimer = 1;
            GameCanvas.finaleStarted = true;
            GameCanvas.initWave(57);
            Assets.playSound(8);
         }
         if (GameCanvas.questDone) {
            // After questDone, the camera is tracked every frame and frameTick counts those
            // frames.
            Camera.track();
            this.frameTick++;
            // At 50 frames the hint shows; at 100 the fade starts, both counted only once
            // the quest is done.
            if (this.frameTick == 50) {
               GameCanvas.showHint = true;
            }
            if (this.frameTick == 100) {
               GameCanvas.fadingOut = true;
               GameCanvas.timer = 220;
            }
         }
      }

   }

   /**
    * Uses two phases keyed on animTimer: 0 waits for a landing and 1 carries the player. A landing
    * needs the player falling, with pixelX strictly between pixelX + anchorX and pixelX + anchorY
    * and pixelY from the top down to boundsH below it.
    */
   private void carryPlayer() {
      if (this.animTimer == 0) {
         if (Assets.player.velocityY > 0 && Assets.player.pixelX > this.pixelX + this.anchorX && Assets.player.pixelX < this.pixelX + this.anchorY && Assets.player
               .pixelY >= this.pixelY && Assets.player.pixelY < this.pixelY + this.boundsH) {
            // Sets the bits of value 6, which the release paths clear with &= -7.
            Assets.player.flags |= 6;
            Assets.player.pixelY = this.pixelY;
            // Fixed position is pixels << 4, so 1/16-pixel units; for example, pixelY 100 gives
            // 1600.
            Assets.player.posYFixed = Assets.player.pixelY << 4;
            Assets.player.velocityY = 0;
            Assets.player.platform = this;
            Assets.player.onPlatform = true;
            this.animTimer = 1;
         } else {
            this.parent = null;
         }
      }

      if (this.animTimer == 1) {
         // Moving up or leaving the horizontal span ends the ride at once.
         if (Assets.player.velocityY < 0 || Assets.player.pixelX < this.pixelX + this.anchorX || Assets.player.pixelX > this.pixelX + this.anchorY) {
            Assets.player.platform = null;
            Assets.player.onPlatform = false;
            Assets.player.flags &= -7;
            this.animTimer = 0;
            this.parent = null;
            return;
         }

         // Snaps the player to the top edge, then adds this sprite's velocity in fixed units and
         // derives pixels again with >> 4. For example, a velocityX of 32 moves the player 2
         // pixels.
         Assets.player.pixelY = this.pixelY;
         Assets.player.posYFixed = Assets.player.pixelY << 4;
         Assets.player.posXFixed += this.velocityX;
         Assets.player.posYFixed += this.velocityY;
         Assets.player.pixelX = Assets.player.posXFixed >> 4;
         Assets.player.pixelY = Assets.player.posYFixed >> 4;
         Assets.player.velocityY = 0;
      }

   }

   /**
    * slot selects both the counter and the HUD pair slot and slot + 2. Every frame, initialized is
    * cleared if spawnFlag - 8 is already marked collected; on first contact, the area count and
    * the running total are both raised.
    */
   private void collect(int slot) {
      if (Assets.isCollected(this.spawnFlag - 8)) {
         this.initialized = false;
      }

      if (this.parent == Assets.player && this.animTimer == 0) {
         switch(slot) {
         case 0:
            Assets.easyCount++;
            Assets.easyTotal++;
            break;
         case 3:
            Assets.hardCount++;
            Assets.hardTotal++;
            break;
         case 6:
            Assets.midCount++;
            Assets.midTotal++;
         }

         GameCanvas.hudSlots[slot] = 60;
         GameCanvas.hudSlots[slot + 2] = 6;
         this.animTimer++;
         this.initialized = false;
         // Reaching 12 in all sets every pickup entry (0, 3, 6) to 60 and each partner (2, 5, 8)
         // to 6, and plays sound 9 instead of 6.
         if (Assets.easyCount + Assets.midCount + Assets.hardCount == 12) {
            GameCanvas.hudSlots[0] = GameCanvas.hudSlots[3] = GameCanvas.hudSlots[6] = 60;
            GameCanvas.hudSlots[2] = GameCanvas.hudSlots[5] = GameCanvas.hudSlots[8] = 6;
            Assets.playSound(9);
         } else {
            Assets.playSound(6);
         }

         // The mark uses the same spawnFlag - 8 index that the check at the top reads.
         Assets.markCollected(this.spawnFlag - 8);
      }
   }
}
