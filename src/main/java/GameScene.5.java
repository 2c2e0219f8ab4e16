import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   private short[] cellX;
   private short[] cellY;
   private short[] cellExtent;
   private short[] cellGroup;
   private short[] cellLimit;
   private short[] cellOffset;
   private byte[] byteTableB;
   private byte[] byteTableC;
   private byte[] byteTableD;
   private byte[] byteTableH;
   private byte[] byteTableT;
   private byte[][] byteGridA;
   private byte[][] altFrameData;
   private byte[][] byteGridD;
   private int[][] intGridA;
   private final StringBuffer textBuffer = new StringBuffer(15);
   Sprite inputState;
   private Sprite currentFrame;
   private Sprite cameraSprite;
   private Image backBuffer;
   private boolean imageLoaded;
   private int screenWidth = 240;
   private int screenHeight = 320;
   int frameState = 1;
   private int activeCount;
   private int barHeight;
   private int columnCount2;
   private int cellWidth;
   Sprite activeScene = null;
   private Sprite playerSprite;
   private Sprite chaserSprite;
   private Sprite bossSprite;
   private Sprite bonusSprite;
   private Sprite extraSpriteB;
   private int frameIndex;
   private int phase = 1;
   private boolean flagG;
   private int lastTick;
   private byte[] currentFrames = null;
   private int animTick;
   private int deathMarker = -1;
   private int anchorY;
   private int lastShotTime;
   private int lastHitTime;
   private byte[][] activeFrames;
   private int stateTimer;
   private boolean flagJ;
   private boolean flagK;
   private int bounceTimer;
   private int nextTick;
   private int spriteCount = 0;
   private int hitTimer = -1;
   private Sprite[] sprites = null;
   private long elapsed;
   private int cooldownA = -1;
   private int cooldownB = -1;
   private int cooldownC = -1;
   private boolean flagO = false;
   private int comboTimer = -1;
   private Sprite leftSprite;
   private Sprite headActor;
   private int bonusY;
   private int gridStep;
   private int gridHalf;
   private int cameraX;
   private int cameraY;
   public GameScreen engine = null;
   private Image backBuffer2;

   private void startLevel(int time) {
      // Each findPlacement call here is followed by reading cameraX and cameraY, so the call must
      // come first. The results become fixed point with << 8.
      this.findPlacement(403, 0);
      this.chaserSprite.x = this.cameraX << 8;
      this.chaserSprite.y = this.cameraY << 8;
      this.chaserSprite.frame = 3;
      this.chaserSprite.facingRight = true;
      this.frameIndex = this.activeCount;
      // The chaser starts in state 1 when activeCount is 0, otherwise in state 2.
      if (this.frameIndex == 0) {
         this.chaserSprite.state = 1;
      } else {
         this.chaserSprite.state = 2;
      }

      this.chaserSprite.stateStart = -1;
      this.chaserSprite.stateTicks = 0;
      // The boss uses placement 402 when flagG is set and 405 otherwise.
      if (!this.flagG) {
         this.findPlacement(405, 0);
         this.bossSprite.x = this.cameraX << 8;
         this.bossSprite.y = this.cameraY << 8;
      } else {
         this.findPlacement(402, 0);
         this.bossSprite.x = this.cameraX << 8;
         this.bossSprite.y = this.cameraY << 8;
      }

      this.bossSprite.frame = 18;
      this.bossSprite.facingRight = true;
      this.bossSprite.boxTop = -36;
      this.bossSprite.boxLeft = -10;
      this.bossSprite.boxBottom = -3;
      this.bossSprite.boxRight = 10;
      Sprite boss = this.bossSprite;
      this.playerSprite.hitLeft = 0;
      boss.hitTop = 0;
      this.bossSprite.state = 3;
      this.anchorY = -1;
      this.bossSprite.stateStart = -1;
      this.bossSprite.stateTicks = 0;
      // -1 marks these timers as unset.
      this.lastHitTime = this.lastShotTime = -1;
      this.findPlacement(401, 0);
      this.playerSprite.x = this.cameraX << 8;
      this.playerSprite.y = this.cameraY << 8;
      this.playerSprite.frame = 0;
      this.playerSprite.facingRight = false;
      this.playerSprite.boxTop = -43;
      this.playerSprite.boxLeft = -7;
      this.playerSprite.boxBottom = -3;
      this.playerSprite.boxRight = 7;
      this.playerSprite.hitTop = -30;
      this.playerSprite.hitBottom = 3;
      this.playerSprite.hitLeft = -12;
      this.playerSprite.hitRight = 24;
      this.stateTimer = this.bounceTimer = -1;
      // Starts in state 61 with stateTimer -1, so the next updateStates arms the timer and moves
      // the player to 75.
      this.placePlayer(61, this.playerSprite.x, this.playerSprite.y, time);
      // Sets speed 4 and stops the music if night mode was on.
      this.setNightMode(false);
      this.flagK = false;
      this.deathMarker = this.comboTimer = this.hitTimer = this.cooldownA = this.cooldownB = this.cooldownC = -1;
      // The extra kind-15 sprite from placement 419 exists only in phase 3 with flagO set.
      if (this.flagO && this.phase == 3) {
         this.findPlacement(419, 0);
         this.addSprite(0, this.cameraX << 8, this.cameraY << 8, 7, 0, 15);
      }

      this.nextTick = 5000;
      this.elapsed = 0L;
   }

   private void paintFrame(Graphics graphics, int time, boolean withActors, boolean flashFirst) {
      // Converts milliseconds to 60 Hz ticks, e.g. 500 ms gives 30.
      int tick = time * 60 / 1000;
      byte shakeY = 0;
      byte shakeX = 0;
      if (this.currentFrames != null) {
         // index counts 60 Hz ticks since lastTick. Once the x/y pair at index runs past the array
         // end, the shake ends and the stored vertical offset is cleared.
         int index;
         // shake offsets are stored as x/y pairs, one pair per tick
         if ((index = (time - this.lastTick) * 60 / 1000) * 2 + 1 < this.currentFrames.length) {
            shakeX = this.currentFrames[index * 2];
            shakeY = this.currentFrames[index * 2 + 1];
            // barHeight keeps the vertical shake so the HUD icon drawn later moves with the shaken
            // layer.
            this.barHeight = shakeY;
         } else {
            this.currentFrames = null;
            this.barHeight = 0;
         }
      } else {
         this.barHeight = 0;
      }

      // Layers draw in the order 305, 307, 306, 309, 308; only 305 takes the shake offsets.
      this.drawStage(graphics, 305, 999999, shakeX, shakeY, this.columnCount2, this.cellWidth);
      this.drawStage(graphics, 307, time, 0, flashFirst ? 1 : 0, this.columnCount2, this.cellWidth);
      if (this.activeFrames != null) {
         this.drawPlayer(graphics);
         if (withActors) {
            this.bossSprite.draw(graphics);
            if (this.bossSprite.state == 81) {
               int iconOffset = 1536;
               if (!this.bossSprite.facingRight) {
                  iconOffset = -1536;
               }

               // The icon sits 6 px ahead in the facing direction and 25.5 px (6528 / 256) above
               // the boss.
               this.drawSlotIcon(graphics, 2, this.bossSprite.x + iconOffset, this.bossSprite.y - 6528);
            }
         }
      }

      // flashFirst decides whether the flash ends up under or over the player.
      if (flashFirst) {
         this.drawFlash(graphics);
         this.playerSprite.draw(graphics);
      } else {
         this.playerSprite.draw(graphics);
         this.drawFlash(graphics);
      }

      if ((this.engine.debugFlags & 1) != 0) {
         if (this.playerSprite.frame == 12) {
            GameScreen.drawSprite(this.playerSprite, graphics);
         }

         GameScreen.drawSpriteTransparent(this.playerSprite, graphics);
         GameScreen.drawSpriteTransparent(this.bossSprite, graphics);
         if (this.phase == 1) {
            GameScreen.drawSpriteTransparent(this.leftSprite, graphics);
            GameScreen.drawSpriteTransparent(this.headActor, graphics);
         }

         GameScreen.drawSpriteTransparent(this.bonusSprite, graphics);
         GameScreen.drawSpriteTransparent(this.extraSpriteB, graphics);
      }

      // Computed before the -1 check but only used inside it. Thresholds are in 60 Hz ticks; at 85
      // ticks (about 1.4 s) the marker is cleared and nothing more is drawn.
      int deathTick = (time - this.deathMarker) * 60 / 1000;
      if (this.deathMarker != -1) {
         int frontCursor = -1;
         int backCursor = -1;
         if (deathTick >= 85) {
            this.deathMarker = -1;
         } else if (deathTick >= 74) {
            backCursor = 8;
         } else if (deathTick >= 61) {
            frontCursor = 0;
            backCursor = 8;
         } else if (deathTick >= 49) {
            frontCursor = 1;
            backCursor = 8;
         } else if (deathTick >= 37) {
            frontCursor = 1;
            backCursor = 7;
         } else if (deathTick >= 29) {
            frontCursor = 1;
            backCursor = 6;
         } else if (deathTick >= 19) {
            frontCursor = 2;
            backCursor = 5;
         } else if (deathTick >= 12) {
            frontCursor = 3;
         } else if (deathTick >= 6) {
            frontCursor = 4;
         } else {
            frontCursor = 0;
         }

         // The back cursor is drawn first so the front one overlaps it.
         if (backCursor != -1) {
            this.drawCursor(graphics, backCursor, this.animTick, 75520);
         }

         if (frontCursor != -1) {
            this.drawCursor(graphics, frontCursor, this.animTick, 75520);
         }
      }

      this.drawStage(graphics, 306, tick + 999999, time, 0, this.columnCount2, this.cellWidth);
      if (this.flagK && this.findPlacement(412, 0) >= 0) {
         // Shift binds looser than +, so these are (columnCount2 + cameraX) << 8 and (cellWidth +
         // cameraY + barHeight) << 8. The vertical shake therefore moves this icon along with the
         // stage.
         GameScreen.drawPlayerHud(graphics, 2, this.columnCount2 + this.cameraX << 8, this.cellWidth + this.cameraY + this.barHeight << 8);
      }

      this.drawStage(graphics, 309, 999999, time, flashFirst ? 1 : 0, this.columnCount2, this.cellWidth);
      if (withActors) {
         if (this.sprites != null) {
            for (int i = 0; i < this.spriteCount; ++i) {
               // The low four bits select the kind. Kinds 0-3 are drawn shifted 2 px right and 4
               // px down, and without actors only kind 3 is drawn.
               switch (this.sprites[i].state & 15) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     this.drawSprite(graphics, this.sprites[i], 512, 1024);
                     break;
                  default:
                     this.drawSprite(graphics, this.sprites[i], 0, 0);
               }
            }
         }
      } else {
         if (this.sprites != null) {
            for (int i = 0; i < this.spriteCount; ++i) {
               switch (this.sprites[i].state & 15) {
                  case 3:
                     this.drawSprite(graphics, this.sprites[i], 512, 1024);
                     break;
                  default:
               }
            }
         }
      }

      this.drawStage(graphics, 308, 0, this.activeScene.getStat(2), GameScreen.getHighScore(), this.columnCount2, this.cellWidth);
   }

   private int slotToIndex(int slot) {
      int index = 0;
      if (this.currentFrame.isArcadeMode()) {
         index = slot / 5;
      }

      if (!this.currentFrame.isArcadeMode()) {
         // Non-arcade slots are grouped as 0-2, 3-7, then blocks of three from 8. For example,
         // slot 10 gives (10 - 2) / 3 = 2. Arcade mode uses blocks of five.
         if (slot < 3) {
            index = 0;
         } else if (slot < 8) {
            index = 1;
         } else {
            index = (slot - 2) / 3;
         }
      }

      return index;
   }

   /**
    * Inverse of slotToIndex that returns the first slot of a group: index 2 gives 8 and index 3
    * gives 11, so indexToSlot(slotToIndex(s)) is never above s.
    */
   private int indexToSlot(int index) {
      int slot = 0;
      if (this.currentFrame.isArcadeMode()) {
         slot = index * 5;
      }

      if (!this.currentFrame.isArcadeMode()) {
         if (index == 0) {
            slot = 0;
         } else if (index == 1) {
            slot = 3;
         } else {
            slot = index * 3 + 2;
         }
      }

      return slot;
   }

   /**
    * Returns the 1-based frame for a slot. In arcade mode the order within five is 1, 2, 4, 3, 5.
    * Non-arcade slots 3-7 give 1, 2, 1, 2, 3, and slot 9 gives (9 - 2) % 3 + 1 = 2.
    */
   private int indexToFrame(int index) {
      int frame = 1;
      if (this.currentFrame.isArcadeMode()) {
         switch (index % 5) {
            case 0:
               frame = 1;
               break;
            case 1:
               frame = 2;
               break;
            case 2:
               frame = 4;
               break;
            case 3:
               frame = 3;
               break;
            case 4:
               frame = 5;
         }
      }

      if (!this.currentFrame.isArcadeMode()) {
         if (index < 3) {
            frame = index + 1;
         } else if (index < 5) {
            frame = index - 2;
         } else if (index < 8) {
            frame = index - 4;
         } else {
            frame = (index - 2) % 3 + 1;
         }
      }

      return frame;
   }

   final void refreshHud() {
      // Load, insert and save must stay in this order.
      GameScreen.loadHighScores();
      GameScreen.insertScore(this.activeScene.getStat(2), this.activeScene.getStat(0), this.activeScene.getStat(1), this.currentFrame.isHardMode(), this.currentFrame.isArcadeMode());
      GameScreen.trySaveScores();
   }

   private int onRenderEvent(Graphics graphics, int event, boolean success) {
      switch (event) {
         case 504:
            if (this.backBuffer2 != null) {
               // Draws the snapshot centred on a 240x320 screen; anchor 3 is HCENTER | VCENTER.
               graphics.drawImage(this.backBuffer2, 120, 160, 3);
            }
         case 505:
         case 508:
         case 510:
         case 511:
         case 512:
         case 513:
         case 514:
         case 515:
         case 516:
         case 517:
         case 518:
         case 519:
         case 520:
         case 521:
         case 522:
         case 523:
         case 524:
         case 525:
         case 526:
         case 527:
         default:
            break;
         case 506:
            ((GameCanvas2) this.engine).finishScene();
            break;
         case 507:
            if (this.backBuffer2 == null) {
               // The snapshot is taken only once and reused until onUpdateEvent clears it on event
               // 506.
               this.backBuffer2 = this.takeSnapshot();
            }

            this.engine.setState(9, success ? 1 : 4);
            break;
         case 509:
            if (this.inputState.isPressed(23069696)) {
               this.engine.setState(1, 0);
            }
      }

      return 0;
   }

   private int onUpdateEvent(Graphics graphics, int event, int elapsedTime, boolean success) {
      switch (event) {
         case 504:
            graphics.setColor(0);
            graphics.fillRect(this.columnCount2, 0, this.screenWidth, this.screenHeight);
         case 505:
         case 508:
         case 510:
         case 511:
         case 512:
         case 513:
         case 514:
         case 515:
         case 516:
         case 517:
         case 518:
         case 519:
         case 520:
         case 521:
         case 522:
         case 523:
         case 524:
         case 525:
         case 526:
         case 527:
         default:
            break;
         case 506:
            // Cleared before finishing so the next event 507 takes a fresh snapshot.
            this.backBuffer2 = null;
            ((GameCanvas2) this.engine).finishScene();
            break;
         case 507:
            this.engine.setState(9, success ? 2 : 3);
            break;
         case 509:
            // Leaves to state 1 after 4.5 s.
            if (elapsedTime > 4500) {
               this.engine.setState(1, 0);
            }
      }

      return 0;
   }

   /**
    * Spawns 12 px (3072 / 256) behind the facing direction and 10 px (2560 / 256) up. Does nothing
    * while flagJ is set.
    */
   private void addEffect(int time, int x, int y, boolean facingRight) {
      if (!this.flagJ) {
         if (facingRight) {
            x -= 3072;
         } else {
            x += 3072;
         }

         this.addSprite(time, x, y - 2560, 0, 0, facingRight ? 4 : 5);
         // addSprite has already incremented spriteCount, so spriteCount - 1 is the sprite just
         // added; this replaces its default box.
         this.sprites[this.spriteCount - 1].boxTop = -30;
         this.sprites[this.spriteCount - 1].boxLeft = -3;
         this.sprites[this.spriteCount - 1].boxBottom = -12;
         this.sprites[this.spriteCount - 1].boxRight = 3;
      }
   }

   private int chooseChaseState(int time) {
      if (this.flagJ) {
         return this.bossSprite.state;
      } else {
         // The chase check runs only once stat 0 reaches a threshold: 6 in normal difficulty and 4
         // in arcade hard mode. Non-arcade hard mode has no threshold.
         if (this.currentFrame.isArcadeMode()) {
            if (!this.currentFrame.isHardMode()) {
               if (this.activeScene.getStat(0) < 6) {
                  return this.bossSprite.state;
               }
            } else if (this.activeScene.getStat(0) < 4) {
               return this.bossSprite.state;
            }
         }

         if (!this.currentFrame.isArcadeMode() && !this.currentFrame.isHardMode() && this.activeScene.getStat(0) < 6) {
            return this.bossSprite.state;
         } else {
            // The arithmetic shift after subtracting keeps the sign; only the horizontal distance
            // is made absolute.
            int distanceX = this.bossSprite.x - this.playerSprite.x >> 8;
            int distanceY = this.bossSprite.y - this.playerSprite.y >> 8;
            if (distanceX < 0) {
               distanceX = -distanceX;
            }

            // Triggers when the boss is within -13..12 px vertically and more than half a screen
            // away horizontally (120 px at width 240). It then records its origin, spawns the
            // effect and switches to state 21.
            if (distanceY > -14 && distanceY < 13 && distanceX > this.screenWidth >> 1) {
               this.bossSprite.facingRight = this.bossSprite.x > this.playerSprite.x;
               this.bossSprite.originX = this.bossSprite.x;
               this.bossSprite.originY = this.bossSprite.y;
               this.addEffect(time, this.bossSprite.x, this.bossSprite.y, this.bossSprite.facingRight);
               return 21;
            } else {
               return this.bossSprite.state;
            }
         }
      }
   }

   /**
    * True only for states 91-95.
    */
   private boolean isPanicState() {
      switch (this.bossSprite.state) {
         case 91:
         case 92:
         case 93:
         case 94:
         case 95:
            return true;
         case 96:
         case 97:
         case 98:
         case 99:
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 114:
         case 115:
         case 116:
         case 117:
         case 118:
         case 119:
         case 120:
         case 121:
         case 122:
         case 123:
         case 124:
         case 125:
         case 126:
         case 127:
         default:
            return false;
      }
   }

   /**
    * True only for states 81 and 82.
    */
   private boolean isHitState() {
      switch (this.bossSprite.state) {
         case 81:
         case 82:
            return true;
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
         case 89:
         case 90:
         default:
            return false;
      }
   }

   /**
    * A loaded slot 9 forces frame 3 at once. Otherwise a delta over 200 jumps to frame 3 and moves
    * stateStart and stateTicks forward by 200, only once, since frame 3 is then skipped. Smaller
    * deltas only raise the frame to at least 2.
    */
   private void tryBoost(int delta) {
      if (GameScreen.isSlotLoaded(9)) {
         this.chaserSprite.frame = 3;
      } else if (delta > 200) {
         if (this.chaserSprite.frame != 3) {
            this.chaserSprite.stateStart += 200;
            this.chaserSprite.stateTicks += 200;
            this.chaserSprite.frame = 3;
         }
      } else if (this.chaserSprite.frame < 2) {
         this.chaserSprite.frame = 2;
      }

   }

   // odd rows are shifted left, even rows right
   private int gridX(int column, int row) {
      // Example: with bonusY 10, gridStep 20 and gridHalf 10, column 1 is at 20 on odd rows and 40
      // on even rows.
      return (row & 1) != 0 ? this.bonusY + column * this.gridStep - this.gridHalf : (this.bonusY + column * this.gridStep) + this.gridHalf;
   }

   private void setPlayerState(int state) {
      this.playerSprite.state = state;
   }

   private void placePlayer(int state, int x, int y, int time) {
      Sprite player = this.playerSprite;
      this.playerSprite.originX = x;
      player.x = x;
      player = this.playerSprite;
      this.playerSprite.originY = y;
      player.y = y;
      // A time of 0 or less keeps the previous stateStart; stateTicks is reset either way.
      if (time > 0) {
         this.playerSprite.stateStart = time;
      }

      this.playerSprite.stateTicks = 0;
      this.playerSprite.state = state;
   }

   /**
    * stateTimer -1 means idle. The first call arms it at 300 and moves 61/62 to 75, 63 to 65, 64
    * to 66 and 67 to 68. Other states are left alone, and input is reset in every case.
    */
   private void updateStates() {
      switch (this.playerSprite.state) {
         case 61:
         case 62:
            if (this.stateTimer == -1) {
               this.stateTimer = 300;
               this.setPlayerState(75);
            }
            break;
         case 63:
         case 64:
            if (this.stateTimer == -1) {
               this.stateTimer = 300;
               this.setPlayerState(this.playerSprite.state == 64 ? 66 : 65);
            }
            break;
         case 67:
            if (this.stateTimer == -1) {
               this.stateTimer = 300;
               this.setPlayerState(68);
            }
      }

      this.inputState.reset();
   }

   private void setNightMode(boolean enabled) {
      // Read before flagJ is overwritten, so music stops only on a switch from on to off.
      boolean wasEnabled = this.flagJ;
      // Both modes use speed 5 when enabled and 4 otherwise.
      if (this.currentFrame.isArcadeMode()) {
         if (enabled) {
            this.playerSprite.speed = 5;
         } else {
            this.playerSprite.speed = 4;
         }
      } else if (enabled) {
         this.playerSprite.speed = 5;
      } else {
         this.playerSprite.speed = 4;
      }

      this.flagJ = enabled;
      if (!this.flagJ && wasEnabled) {
         GameScreen.stopMusicOnly();
      }

   }

   /**
    * The key comes from the type; addSprite re-keys each sprite through init.
    */
   private void createSprite(int slot, int type) {
      int key = GameScreen.mapKey(type);
      this.sprites[slot] = new Sprite(key, 0, 0, 0);
   }

   private void addSprite(int time, int x, int y, int frame, int flags, int type) {
      int i;
      if (this.sprites == null) {
         // The pool is built lazily with 20 entries. Each Sprite is created once and then
         // re-initialised by init below instead of being reallocated.
         this.sprites = new Sprite[20];

         for (i = 0; i < this.sprites.length; ++i) {
            this.createSprite(i, type);
         }
      }

      // Grows while one slot is still free, so the array always keeps a spare slot. Growth is by
      // 10, and the new slots are pre-built with this call's type.
      if (this.spriteCount >= this.sprites.length - 1) {
         Sprite[] grown = new Sprite[this.sprites.length + 10];

         for (i = 0; i < this.sprites.length; ++i) {
            grown[i] = this.sprites[i];
         }

         for (int slot = this.sprites.length; slot < grown.length; ++slot) {
            this.createSprite(slot, type);
         }

         this.sprites = grown;
      }

      // Every added sprite starts with this default box and zeroed hitTop and hitLeft. Callers
      // such as addEffect overwrite the box afterwards.
      this.sprites[this.spriteCount].init(time, x, y, frame, flags, type, GameScreen.mapKey(type));
      this.sprites[this.spriteCount].boxTop = -13;
      this.sprites[this.spriteCount].boxLeft = -3;
      this.sprites[this.spriteCount].boxBottom = 3;
      this.sprites[this.spriteCount].boxRight = 9;
      Sprite added = this.sprites[this.spriteCount];
      this.sprites[this.spriteCount].hitLeft = 0;
      added.hitTop = 0;
      ++this.spriteCount;
   }

   private void updateSpriteFrame(int slot, int input) {
      // The high four bits pick the group and input bit 512 picks one of two frames. Negative
      // frames are drawn by drawSprite as HUD icon -frame. Groups 128, 144 and any others keep
      // their frame.
      switch (this.sprites[slot].state & 240) {
         case 16:
            if ((input & 512) == 0) {
               this.sprites[slot].frame = -1;
               return;
            }

            this.sprites[slot].frame = 0;
            return;
         case 32:
            if ((input & 512) == 0) {
               this.sprites[slot].frame = -14;
               return;
            }

            this.sprites[slot].frame = 8;
            return;
         case 48:
         case 64:
         case 80:
         case 96:
            if ((input & 512) == 0) {
               this.sprites[slot].frame = -15;
               return;
            }

            this.sprites[slot].frame = -16;
            return;
         case 112:
            if ((input & 512) == 0) {
               this.sprites[slot].frame = 18;
               return;
            }

            this.sprites[slot].frame = 19;
         case 128:
         case 144:
         default:
      }
   }

   private void drawSprite(Graphics graphics, Sprite sprite, int offsetX, int offsetY) {
      int x = sprite.x + offsetX;
      int y = sprite.y + offsetY;
      int frame = sprite.frame;
      int kind = sprite.state;
      boolean facingRight = sprite.facingRight;
      Sprite[] frames;
      switch (kind) {
         // Kind 15 is already in screen coordinates. All other kinds are shifted by the stage
         // offset, converted to fixed point.
         case 15:
            break;
         default:
            x += this.columnCount2 << 8;
            y += this.cellWidth << 8;
      }

      // Positions are 8-bit fixed point and bit 7 is half a pixel, so this rounds to the nearest
      // pixel before the later >> 8. Example: 0x1280 (18.5 px) becomes 0x1380, which shifts to 19.
      if ((x & 128) != 0) {
         x += 256;
      }

      if ((y & 128) != 0) {
         y += 256;
      }

      StringBuffer text;
      Sprite font;
      Sprite smallFont;
      int textX;
      int textY;
      int width;
      short anchor;
      if (kind >= 16) {
         // wrap horizontally into the visible screen
         while(x - (this.columnCount2 << 8) >= this.screenWidth << 8) {
            x -= this.screenWidth << 8;
         }

         // A negative frame means HUD icon number -frame.
         if (frame < 0) {
            GameScreen.drawPlayerHud(graphics, -frame, x, y);
            return;
         }

         frames = sprite.getFrames();
         if (sprite.frame < frames.length) {
            anchor = frames[sprite.frame].frameOffsetY;
            GameScreen.drawGlyphAt(graphics, frames, frame, x, y, frames[sprite.frame].frameOffsetX, anchor);
            if ((this.engine.debugFlags & 1) != 0) {
               GameScreen.drawSpriteFlipped(sprite, graphics);
            }
         }
      } else {
         switch (kind) {
            case 0:
               frames = sprite.getFrames();
               anchor = frames[sprite.frame].frameOffsetY;
               GameScreen.drawGlyphAt(graphics, frames, frame, x, y, frames[sprite.frame].frameOffsetX, anchor);
               break;
            case 1:
            case 2:
            case 3:
            default:
               break;
            case 4:
            case 5:
               GameScreen.drawPlayerHud(graphics, frame, x, y);
               break;
            case 6:
               GameScreen.drawPlayerHud(graphics, 9, x, y);
               break;
            case 7:
            case 8:
               break;
            case 9:
               // Known values use fixed glyph sequences from font 1; any other value is printed as
               // a number.
               switch (frame) {
                  case 30:
                     this.resetText().append(']').append('`');
                     break;
                  case 50:
                     this.resetText().append('_').append('`');
                     break;
                  case 100:
                     this.resetText().append('a').append('b');
                     break;
                  case 200:
                     this.resetText().append('c').append('b');
                     break;
                  case 300:
                     this.resetText().append('d').append('b');
                     break;
                  case 500:
                     this.resetText().append('e').append('b');
                     break;
                  case 600:
                     this.resetText().append('f').append('b');
                     break;
                  case 1000:
                     this.resetText().append('a').append('b').append('`');
                     break;
                  default:
                     this.resetText().append(frame);
               }

               font = GameScreen.getTextBox(1);
               width = GameScreen.getSharedScene().charWidth(this.textBuffer.charAt(0), font);
               // Right-aligned at x, assuming every character is as wide as the first. For
               // example, three 8 px characters start 24 px left of x.
               GameScreen.drawTextBuffer(graphics, this.textBuffer, font, (x >> 8) - width * this.textBuffer.length(), y >> 8);
               break;
            case 10:
               (text = this.resetText()).append(GameScreen.getString(110) + " !");
               textX = x >> 8;
               textY = y >> 8;
               font = GameScreen.getTextBox(facingRight ? 1 : 2);
               smallFont = GameScreen.getTextBox(1);
               // Width is measured with font 1 even when the first line uses font 2.
               width = GameScreen.getSharedScene().stringWidth(text, smallFont);
               int lineHeight = GameScreen.getSharedScene().lineHeight(smallFont);
               int menuHeight = GameScreen.getMenuHeight();
               // The text ends at textX, so the clamps keep it inside the 240 px area starting at
               // columnCount2. textY is limited so two lines fit above the menu bar.
               if (textX > this.columnCount2 + 240) {
                  textX = this.columnCount2 + 240;
               }

               if (textX < this.columnCount2 + width) {
                  textX = this.columnCount2 + width;
               }

               if (textY > this.screenHeight - menuHeight - (lineHeight << 1)) {
                  textY = this.screenHeight - menuHeight - (lineHeight << 1);
               }

               GameScreen.drawTextBuffer(graphics, text, font, textX - width, textY);
               (text = this.resetText()).append(frame).append('(');
               GameScreen.drawTextBuffer(graphics, text, smallFont, textX - width, textY + lineHeight);
               break;
            case 11:
            case 12:
               if (frame == 0) {
                  int clipX = graphics.getClipX();
                  int clipY = graphics.getClipY();
                  int clipWidth = graphics.getClipWidth();
                  int clipHeight = graphics.getClipHeight();

                  // draw every second scanline for an interlaced look
                  for (int line = 0; line < 48; line += 2) {
                     graphics.clipRect(0, (y >> 8) - line, this.screenWidth, 1);
                     sprite.draw(graphics);
                     // clipRect intersects with the current clip, so the clip must be restored
                     // after every row. Otherwise the next one-pixel row would intersect to an
                     // empty area and nothing more would draw.
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  }

                  graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               } else {
                  sprite.draw(graphics);
               }

               if ((this.engine.debugFlags & 1) != 0) {
                  GameScreen.drawSpriteTransparent(sprite, graphics);
               }
               break;
            case 13:
               GameScreen.drawGlyph(graphics, GameScreen.getSlotArray(13), frame, x, y);
               break;
            case 14:
               // Frames 5 and up also draw HUD icon 3 before the pose.
               if (frame >= 5) {
                  GameScreen.drawPlayerHud(graphics, 3, x, y);
               }

               int pose = -1;
               switch (frame) {
                  case 0:
                  case 9:
                     pose = 0;
                     break;
                  case 1:
                  case 8:
                     pose = 1;
                     break;
                  case 2:
                  case 3:
                  case 6:
                  case 7:
                     pose = 2;
                     break;
                  case 4:
                     pose = 3;
                     break;
                  case 5:
                     pose = 4;
               }

               if (pose >= 0) {
                  // screenWidth << 7 is half the screen width in fixed point. The bonus sprite
                  // goes 16.25 px (4160 / 256) toward the middle and faces it.
                  if (x > this.screenWidth << 7) {
                     // The stage offset added at the start is taken back out of the bonus sprite's
                     // coordinates.
                     this.bonusSprite.x = x - 4160 - (this.columnCount2 << 8);
                     this.bonusSprite.facingRight = false;
                  } else {
                     this.bonusSprite.x = x + 4160 - (this.columnCount2 << 8);
                     this.bonusSprite.facingRight = true;
                  }

                  this.bonusSprite.y = y - (this.cellWidth << 8);
                  this.bonusSprite.frame = pose;
                  this.bonusSprite.draw(graphics);
                  if ((this.engine.debugFlags & 1) != 0) {
                     GameScreen.drawSpriteTransparent(this.bonusSprite, graphics);
                  }
               }
               break;
            case 15:
               if (facingRight) {
                  this.extraSpriteB.facingRight = true;
               } else {
                  this.extraSpriteB.facingRight = false;
               }

               // Kind 15 skipped the stage offset, so extraSpriteB receives screen coordinates,
               // still rounded.
               this.extraSpriteB.x = x;
               this.extraSpriteB.y = y;
               this.extraSpriteB.frame = frame;
               this.extraSpriteB.draw(graphics);
               if ((this.engine.debugFlags & 1) != 0) {
                  GameScreen.drawSpriteTransparent(this.extraSpriteB, graphics);
               }
         }
      }

   }

}
