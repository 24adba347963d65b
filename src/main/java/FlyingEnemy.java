public class FlyingEnemy extends Sprite {
	static int deltaX;
	static int deltaY;
	byte moveMode;

	public FlyingEnemy(byte kind) {
		super(kind);
	}

	public void act() {
		BytecodeRunner.execute(this);

		if (initialized) {
			switch (behavior) {
			case 7:
				if (animTimer == 1) {
					--animTimer;

					// spawn object above
					Assets.camera.spawnObject(58, pixelX / 24, (pixelY - 24) / 24, false);
				}
				break;

			case 10:
				if (animTimer == 0) {
					// move towards player
					deltaX = Assets.player.posXFixed - posXFixed;
					// Shifting right by 3 divides the gap by 8 and rounds toward negative
					// infinity. The result is then kept between 48 and 56 in size. For example, a
					// gap of 200 becomes 25, which is raised to 48, so the chase never slows below
					// that speed.
					if ((deltaX >>= 3) > 56) {
						deltaX = 56;
					} else if (deltaX < -56) {
						deltaX = -56;
					} else if (deltaX >= 0 && deltaX < 48) {
						deltaX = 48;
					} else if (deltaX < 0 && deltaX > -48) {
						deltaX = -48;
					}
					targetVelocityX = deltaX;

					// The vertical target sits boundsW*16 below the player's posYFixed. Cases 1
					// and 11 add boundsW without the shift.
					deltaX = (Assets.player.posYFixed + (Assets.player.boundsW << 4)) - posYFixed;
					if ((deltaX >>= 3) > 40) {
						deltaX = 40;
					} else if (deltaX < -40) {
						deltaX = -40;
					}
					targetVelocityY = deltaX;

					// if far enough away
					deltaX = (pixelX / 24) - cellX;
					deltaY = (pixelY / 24) - cellY;
					if (deltaX > 10 || deltaY > 10 || deltaX < -10 || deltaY < -10) {
						// leave
						setState((byte) 30);
						// The retreat heads back toward the stored cell. The vertical speed is 20
						// and the horizontal speed is 40.
						targetVelocityY = deltaY < 0 ? 20 : -20;
						targetVelocityX = deltaX < 0 ? 40 : -40;
					}
				} else if (animTimer == 1) {

					velocityY = 0;
					velocityX = 0;

					targetVelocityY = 0;
					targetVelocityX = 0;
				}

				// set direction
				if (velocityX < 0) {
					flags |= 1;
				} else if (velocityX > 0) {
					flags &= ~1;
				}
				// fall through

			case 9: // flying enemy attacking
				tryHit(-20, (byte) 27, false);
				// On frameTick 15, clear bit 4. If bit 2 is set at that moment, also set bit 8.
				if (frameTick == 15) {
					flags &= ~4; // remove active flag
					if ((flags & 2) != 0) { // if landed
						flags |= 8;
					}
				}
				break;

			case 11: // flying enemy
				// delete if resetting game
				if (GameCanvas.needsRedraw) {
					System.out.println("reset flys");

					Camera.removeSprite(this);
					break;
				}

				// set target velocities
				if (animTimer == 1) {
					// This counter only moves while animTimer is 1. On tick 30 it starts the
					// 32-frame blink-out.
					++frameTick;
					if (frameTick == 30) {
						blinkTimer = 32;
					}

					// move erratically in direction of player
					deltaX = Assets.player.posXFixed - posXFixed;
					// This clamp is not symmetric. Gaps beyond ±48 jump to +112 or -64, so moving
					// right is faster. Gaps inside that range are pushed out to ±48.
					if ((deltaX >>= 3) > 48) {
						deltaX = 112;
					} else if (deltaX < -48) {
						deltaX = -64;
					} else if (deltaX >= 0 && deltaX < 48) {
						deltaX = 48;
					} else if (deltaX < 0 && deltaX > -48) {
						deltaX = -48;
					}
					// Java's % keeps the sign, so the jitter falls in -15..15. The Y jitter below
					// falls in -23..23.
					targetVelocityX = deltaX + (MHJR.random.nextInt() % 16);

					deltaX = (Assets.player.posYFixed + Assets.player.boundsW) - posYFixed;
					if ((deltaX >>= 3) > 40) {
						deltaX = 40;
					} else if (deltaX < -40) {
						deltaX = -40;
					}
					targetVelocityY = deltaX + (MHJR.random.nextInt() % 24);
				}

				// damage player on contact
				tryHit(-20, (byte) -1, false);

				// if blinking out
				if (blinkTimer == 1) {
					blinkTimer = 1;

					// delete self
					Camera.removeSprite(this);

					break;
				}
				break;

			case 12: // quest moorhen
				// allow active scripts to continue during quest
				if (GameCanvas.finaleStarted) {
					flags |= 8;
				}

				// quest start
				if (animTimer == 1) {
					GameCanvas.openTextMenu((byte) 15, 20);
					GameCanvas.inTransition = true;

					animTimer = 2;
					GameCanvas.markerSprite = 46;
				}

				// quest has finished
				if (animTimer == 3) {
					GameCanvas.openTextMenu((byte) 29, 20);
					GameCanvas.inTransition = true;

					animTimer = 4;
					GameCanvas.markerSprite = 45;
					GameCanvas.questDone = true;

					Assets.setFlag(189);
				}
				break;

			case 4: // flying enemy landed
				tryAttack((byte) 14, (byte) 15);
				break;

			case 5: // flying enemy flying
				if (animTimer == 4) {
					// Returns with no attack check while this sprite is at or below the player's
					// posYFixed.
					if (posYFixed >= Assets.player.posYFixed) {
						return;
					}
					flags |= 8;
				}
				if (animTimer == 1) {
					deltaX = Assets.player.posXFixed - posXFixed;
					// Sets bit 8 when the player is on the side this sprite is not facing. Bit 1
					// means facing left.
					if (deltaX > 0 && (flags & 1) != 0 || deltaX < 0 && (flags & 1) == 0) {
						flags |= 8;
					}

					animTimer = 0;
				}
				// Dust appears only on frame 8 while moving at full speed, that is |velocityX| of
				// 96.
				if (frameNum == 8 && Math.abs(velocityX) == 96) {
					Assets.camera.spawnDust(pixelX, pixelY);
				}

				tryAttack((byte) 14, (byte) 15);
				break;

			case 0: // flying enemy flying
				tryAttack((byte) 4, (byte) 5);
				break;

			case 1: // chasing player
				if (animTimer == 0) {
					// move towards player
					deltaX = Assets.player.posXFixed - posXFixed;
					if ((deltaX >>= 3) > 56) {
						deltaX = 56;
					} else if (deltaX < -56) {
						deltaX = -56;
					} else if (deltaX >= 0 && deltaX < 48) {
						deltaX = 48;
					} else if (deltaX < 0 && deltaX > -48) {
						deltaX = -48;
					}
					targetVelocityX = deltaX;

					deltaX = (Assets.player.posYFixed + Assets.player.boundsW) - posYFixed;
					if ((deltaX >>= 3) > 40) {
						deltaX = 40;
					} else if (deltaX < -40) {
						deltaX = -40;
					}
					targetVelocityY = deltaX;

					// bounce away after touching the player
					if ((flags & 0x10) != 0 && parent == Assets.player) {
						targetVelocityY = -40;
						targetVelocityX = -targetVelocityX;
						setState((byte) 3);
					}

					// if far enough away, turn back
					deltaX = (pixelX / 24) - cellX;
					deltaY = (pixelY / 24) - cellY;
					if (deltaX > 10 || deltaY > 10 || deltaX < -10 || deltaY < -10) {
						setState((byte) 3);
						moveMode = 3;
						targetVelocityY = deltaY < 0 ? 40 : -40;
						targetVelocityX = deltaX < 0 ? 40 : -40;
					}
				}

				// reverse on collision
				Assets.camera.collide(this);
				// animTimer 99 marks a dead sprite, so collisions are ignored once it is dead or
				// while animTimer is 1.
				if (animTimer != 99 && animTimer != 1 && (collision == 1 || collision == 2 || collision == 3)) {
					targetVelocityY = -targetVelocityY;
					targetVelocityX = -targetVelocityX;
					setState((byte) 3);
					moveMode = 3;
				}

				// set direction
				if (velocityX < 0) {
					flags |= 1;
				} else {
					flags &= ~1;
				}
				tryAttack((byte) 4, (byte) 5);
				break;

			case 3: // flying enemy turning
				if (animTimer == 3) {
					deltaX = Assets.player.posXFixed - posXFixed;
					if (deltaX > 0 && (flags & 1) != 0 || deltaX < 0 && (flags & 1) == 0) {
						flags |= 8;
					}

					animTimer = 0;
				}
				// fall through

			case 2: // flying enemy landing
				if (animTimer == 1 && (flags & 2) != 0) {
					flags &= ~8;
				} else if (animTimer == 1 && velocityY > -70) {
					flags |= 8;
				} else if (animTimer == 2 && groundGap < 12) {
					flags |= 8;
				}

				tryHit(-20, (byte) 10, true);
				break;

			case 6:
			case 8:
				// Runs only while the sprite still has health, that is hitPoints >= 0.
				if (animTimer == 5 && hitPoints >= 0) {
					if (pixelY >= Assets.player.pixelY) {
						flags |= 8;
						animTimer = 4;
					}
					break;
				}

				if (animTimer == 4) {
					animTimer = 0;

					// set direction
					deltaX = Assets.player.posXFixed - posXFixed;
					if (deltaX > 0 && (flags & 1) != 0 || deltaX < 0 && (flags & 1) == 0) {
						flags |= 8;
					}
				} else if (animTimer == 0 && (flags & 2) != 0) {
					// dont dead if on elevator, bounce off instead
					if ((flags & 0x40) != 0) {
						flags &= ~8;
					} else {
						setState((byte) 17);
					}
				} else if (animTimer == 1 && velocityY > -70) {
					flags |= 8;
				} else if (animTimer == 2 && groundGap < 12) {
					flags |= 8;
				}

				if (animTimer != 3) {
					tryHit(-20, (byte) 20, false);
				}
				break;
			}
		}
	}

	private void tryAttack(byte twirlState, byte deadState) {
		// The hit bit and parent are cleared on every frame that is not a fade or an exit, so each
		// contact is handled only once.
		if (!GameCanvas.fadingOut && !GameCanvas.gameOver) {
			if ((flags & 0x10) != 0 && animTimer != 99) {
				// If the player is in contact but is twirling, blinking or in behavior 10, this
				// sprite takes damage instead.
				if (state != twirlState && Assets.player.behavior != 10 && Assets.player.blinkTimer == 0 && parent == Assets.player) {
					// recoil player
					Assets.player.knockBack();

					BytecodeRunner.callPage(this, twirlState);

					Assets.playSound(4);
				} else {
					applyDamage(deadState);
				}
			}
			flags &= ~0x10; // remove hit flag
			parent = null;
		}
	}

	private void tryHit(int damage, byte deadState, boolean markActive) {
		if (!GameCanvas.fadingOut && !GameCanvas.gameOver) {
			if ((flags & 0x10) != 0 && animTimer != 99) {
				if (Assets.player.behavior != 10 && Assets.player.blinkTimer == 0 && parent == Assets.player) {
					// recoil player
					Assets.player.knockBack();

					// hit player
					Assets.player.adjustHealth(damage);

					Assets.playSound(4);
				} else if (deadState != -1) {
					// set active flag when defeated
					if (applyDamage(deadState) && markActive) {
						flags |= 4;
					}
				}
			}
			flags &= ~0x10; // remove hit flag
			parent = null;
		}
	}

	private boolean applyDamage(byte deadState) {
		// Dead sprites have hitPoints < 0 and never take more damage.
		if (hitPoints < 0) {
			return false;
		}

		// if player attacking
		if ((parent.flags & 0x20) != 0) {
			// Each hit takes 20 off hitPoints, so the sprite dies on the first hit that drives
			// hitPoints below 0.
			hitPoints -= 20;
			blinkTimer = 30;
			if (hitPoints < 0 && animTimer != 99) {
				blinkTimer = 0;

				// die instantly
				setState(deadState);
				animTimer = 99;

				Assets.playSound(3);

				if (variant == 0) {
					// roll to see what to spawn
					deltaX = Math.abs(MHJR.random.nextInt() % 100);
					if (deltaX < 85) {
						Assets.camera.spawnObject(59, pixelX / 24, pixelY / 24, false);
					} else if (deltaX < 98) {
						Assets.camera.spawnObject(60, pixelX / 24, pixelY / 24, false);
					} else {
						Assets.camera.spawnObject(61, pixelX / 24, pixelY / 24, false);
					}
				} else if (variant != -1) {
					// variant spawnable object
					Assets.camera.spawnObject(variant, pixelX / 24, pixelY / 24, false);
				}
				return true;
			}
		}
		return false;
	}
}
