import javax.microedition.lcdui.Graphics;

/**
 * Scene logic for one play field: the player, a boss sprite, a chaser sprite and a list of extra
 * sprites. Positions are fixed point with 8 fraction bits (pixel × 256), so 30720 is row 120 and
 * 1024 is 4 px. Most timers hold the `param2` value at which a state began.
 */
public final class GameScene {
   private short[] cellX;
   private short[] cellY;
   private short[] animFrames;
   private byte[] byteTableA;
   private short[] cellExtent;
   private short[] frameTable;
   private short[] cellGroup;
   private short[] frameTableH;
   private short[] bendTable;
   private short[] curveTable;
   private short[] cellLimit;
   private short[] frameTableM;
   private short[] frameTableN;
   private short[] cellOffset;
   private short[] colOffsets;
   private byte[] byteTableB;
   private byte[] byteTableC;
   private byte[] byteTableD;
   private byte[] byteTableE;
   private byte[] byteTableF;
   private byte[] byteTableG;
   private byte[] byteTableH;
   private byte[] animFramesD;
   private byte[] byteTableJ;
   private byte[] byteTableK;
   private byte[] byteTableL;
   private byte[] byteTableM;
   private byte[] byteTableN;
   private byte[] byteTableO;
   private byte[] byteTableP;
   private byte[] byteTableQ;
   private byte[] byteTableR;
   private byte[] byteTableS;
   private byte[] byteTableT;
   private byte[] byteTableU;
   private byte[] byteTableV;
   private byte[] byteTableW;
   private short[] shortTableQ;
   private short[] shortTableR;
   private short[] shortTableS;
   private byte[] byteTableX;
   private byte[] byteTableY;
   private byte[][] byteGridA;
   private byte[][] altFrameData;
   private byte[][] byteGridC;
   private byte[][] byteGridD;
   private short[][] shortGridA;
   private short[][] shortGridB;
   private short[][] shortGridC;
   private short[][] shortGridD;
   private short[][] shortGridE;
   private short[][] shortGridF;
   private short[][] shortGridG;
   private short[][] shortGridH;
   private short[][] shortGridI;
   private short[][] shortGridJ;
   private short[][] shortGridK;
   private short[][] shortGridL;
   private short[][] shortGridM;
   private short[][] shortGridN;
   private short[][] shortGridO;
   private short[][] shortGridP;
   private short[][] shortGridQ;
   private short[][] flagGrid;
   private int[][] intGridA;
   private final StringBuffer textBuffer = new StringBuffer(15);
   Sprite inputState;
   private Sprite currentFrame;
   private Sprite cameraSprite;
   private boolean imageLoaded;
   private int screenWidth = 240;
   private int screenHeight = 320;
   int frameState = 1;
   private int activeCount;
   boolean dirty;
   private int columnCount2;
   private int cellWidth;
   private boolean dirty2 = false;
   Sprite activeScene = null;
   private int lastIndex = -1;
   private int lastKey = -1;
   public int mode = 0;
   private boolean button1Held;
   private boolean button2Held;
   private boolean button3Held;
   private boolean button4Held;
   private Sprite playerSprite;
   private Sprite chaserSprite;
   private Sprite bossSprite;
   private int frameIndex;
   private int phase = 1;
   private int lastTick;
   private byte[] currentFrames = null;
   private int animTick;
   private int deathMarker = -1;
   private int gameState = 0;
   private int anchorX;
   private int anchorY;
   private int lastShotTime;
   private int lastHitTime;
   private int bossY;
   private int endY;
   private boolean bossActive;
   private byte[][] activeFrames;
   private int lastUpdateFrame = -1;
   private int phaseTimer;
   private boolean flagJ;
   private boolean flagK;
   private int speed;
   private int accel;
   private int bounceTimer;
   private boolean flagL;
   private int nextTick;
   private int spriteCount = 0;
   private int hitTimer = -1;
   private Sprite[] sprites = null;
   private int outX;
   private int outY;
   private int bonus;
   private int multiplier;
   private int bottomY;
   private int maxHealth;
   private boolean flagM;
   private int flashState;
   private int elapsed2;
   private boolean bossDefeated;
   private int bonusEnd;
   private int bonusTime;
   private boolean[] flagArray;
   private int[] indexArray;
   private int cooldownA = -1;
   private int cooldownB = -1;
   private int cooldownC = -1;
   private boolean flagO = false;
   private int cursorX;
   private int cursorY;
   private int comboTimer = -1;
   private int groundLevel = 0;
   private int alertTime;
   private short[] mapLayout = null;
   private int columnCount;
   private int baseHeight;
   private int baseWidth;
   private int boardRight;
   private int driftRate;
   private int scaleX;
   private int scaleY;
   private int gridHalf;
   private int cameraX;
   private int cameraY;
   public GameScreen engine = null;

   /**
    * Dispatches one scene command. 504 paints, 506 flushes the frame, 507 resets input, and 509
    * runs one full update step. `param2` is the current time, treated as milliseconds throughout.
    * `param1` is the step subtracted from `phaseTimer` and used to scale the panel slide. Returns
    * 0, or 6 or 7 when the update ends the round; the later checks in 509 overwrite earlier ones.
    */
   private int handleCommand(Graphics graphics, int command, int param1, int param2) {
      int code = 0;
      switch (command) {
         case 504:
            this.paintFrame(graphics, param2, true, false);
            break;
         case 506:
            // One-shot: the event fires at most once per setting of `dirty2`. It fires only when
            // the comic flag is on and the camera sprite is not done.
            if (this.dirty2) {
               if (GameScreen.comicEnabled && !this.cameraSprite.isDone()) {
                  this.engine.triggerEvent(65);
               }

               this.dirty2 = false;
            }

            ((GameCanvas2) this.engine).flushFrame();
            break;
         case 507:
            // Clears all four direction latches so a key held across this command is treated as a
            // new press afterwards.
            this.button4Held = false;
            this.button3Held = false;
            this.button2Held = false;
            this.button1Held = false;
            if (this.inputState != null) {
               this.inputState.reset();
            }

            GameScreen.setSongIndex(51);
            break;
         case 509: {
            // This press queues another state and returns at once, so nothing else in this frame's
            // update runs and `code` stays 0.
            if (this.inputState.wasPressed(25165824)) {
               this.engine.queueState(3, 0);
               return 0;
            }

            boolean upPressed = this.inputState.isHeld(131202);
            boolean downPressed = this.inputState.isHeld(270340);
            boolean leftPressed = this.inputState.isHeld(524808);
            boolean rightPressed = this.inputState.isHeld(1050640);
            boolean releaseButton2 = false;
            boolean releaseButton1 = false;
            boolean releaseButton3 = false;
            boolean releaseButton4 = false;
            // Direction latching: a newly pressed direction takes over from the opposite one
            // already held. Holding up and then also pressing down sets `button2Held` and flags
            // `button1Held` for release, leaving only down active.
            if (upPressed && !this.button1Held) {
               if (this.button2Held) {
                  releaseButton2 = true;
               }

               this.button1Held = true;
            }

            if (downPressed && !this.button2Held) {
               if (this.button1Held) {
                  releaseButton1 = true;
               }

               this.button2Held = true;
            }

            // With neither direction of the axis held, both latches drop. A fresh press therefore
            // always counts as new.
            if (!downPressed && !upPressed) {
               this.button2Held = false;
               this.button1Held = false;
            }

            if (leftPressed && !this.button3Held) {
               if (this.button4Held) {
                  releaseButton4 = true;
               }

               this.button3Held = true;
            }

            if (rightPressed && !this.button4Held) {
               if (this.button3Held) {
                  releaseButton3 = true;
               }

               this.button4Held = true;
            }

            if (!rightPressed && !leftPressed) {
               this.button3Held = false;
               this.button4Held = false;
            }

            // The releases are applied only after both directions of an axis have been examined.
            // Clearing earlier would let the second check see the old key as released and latch
            // both.
            if (releaseButton2) {
               this.button2Held = false;
            }

            if (releaseButton1) {
               this.button1Held = false;
            }

            if (releaseButton3) {
               this.button3Held = false;
            }

            if (releaseButton4) {
               this.button4Held = false;
            }

            if (this.inputState.wasPressed(2098208)) {
               this.updateStates();
            }

            // Player movement
            if (!this.flagK) {
               // -1 marks the step clock as unset. It is set to -1 after the state-15 carry
               // finishes, so the first step after the freeze measures from now instead of from a
               // stale time.
               if (this.bounceTimer == -1) {
                  this.bounceTimer = param2;
               }

               // Time since the previous update, because `bounceTimer` is set to `param2` at the
               // end of each movement pass. About 33 ms per frame is typical.
               int stepTime = param2 - this.bounceTimer;
               int stateTime = param2 - this.playerSprite.startTime;
               // Converts ms in the current player state to 60 ticks per second: 500 ms gives 30
               // ticks. The per-tick animation tables below are indexed by this value.
               int stateTick = stateTime * 60 / 1000;
               // Schedules one state-13 sprite every 30 s while slot 13 is loaded. The random low
               // bit becomes its variant, which picks one of two paths later.
               if (GameScreen.isSlotLoaded(13) && param2 >= this.nextTick) {
                  this.nextTick = param2 + 30000;
                  this.addSprite(param2, 0, 0, this.nextPositiveInt() & 1, 0, 13);
               }

               if (stateTick < 0) {
                  stateTick = 0;
               }

               switch (this.playerSprite.state) {
                  case 61:
                  case 62: {
                     if (this.button1Held) {
                        int marker = -1;
                        // `mapLayout` holds groups of four shorts: x px, y px, an extra value and
                        // a marker type. Matching requires less than 12 px (3072) horizontally and
                        // less than 4 px (1024) vertically; the first match wins.
                        climbUp:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                           if (dx < 0) {
                              dx = -dx;
                           }

                           int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           switch (type) {
                              case 212:
                              case 213:
                              case 216:
                              case 217:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbUp;
                                 }
                                 break;
                              case 221:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbUp;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Stairs going up. `speed` receives the group's third value, the row at
                        // which state 74/84/86 stops, and `accel` receives the marker's own row.
                        if (marker >= 0) {
                           switch (this.mapLayout[marker + 3]) {
                              case 212:
                              case 213:
                                 this.playerSprite.facingLeft = false;
                                 this.placePlayer(86, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 2];
                                 this.accel = this.mapLayout[marker + 1];
                                 this.flagL = true;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 216:
                              case 217:
                                 this.playerSprite.facingLeft = true;
                                 this.placePlayer(84, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 2];
                                 this.accel = this.mapLayout[marker + 1];
                                 this.flagL = false;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 221:
                                 this.placePlayer(74, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 2];
                                 this.accel = this.mapLayout[marker + 1];
                                 GameScreen.playSongByte((byte) 16);
                                 break;
                              default:
                                 break;
                           }
                        }
                     } else if (this.button2Held) {
                        int marker = -1;
                        climbDown:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                           if (dx < 0) {
                              dx = -dx;
                           }

                           int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           switch (type) {
                              case 210:
                              case 211:
                              case 214:
                              case 215:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbDown;
                                 }
                                 break;
                              case 220:
                                 if (dx < 3072 && dy < 1024) {
                                    marker = index;
                                    break climbDown;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Stairs going down swap the roles. `accel` is the row at which states
                        // 73/83/85 land, taken from the group's third value.
                        if (marker >= 0) {
                           switch (this.mapLayout[marker + 3]) {
                              case 210:
                              case 211:
                                 this.playerSprite.facingLeft = false;
                                 this.placePlayer(83, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 1];
                                 this.accel = this.mapLayout[marker + 2];
                                 this.flagL = true;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 214:
                              case 215:
                                 this.playerSprite.facingLeft = true;
                                 this.placePlayer(85, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 1];
                                 this.accel = this.mapLayout[marker + 2];
                                 this.flagL = false;
                                 GameScreen.playSongByte((byte) 22);
                                 break;
                              case 220:
                                 this.placePlayer(73, this.mapLayout[marker] << 8, this.mapLayout[marker + 1] << 8, param2);
                                 this.speed = this.mapLayout[marker + 1];
                                 this.accel = this.mapLayout[marker + 2];
                                 GameScreen.playSongByte((byte) 16);
                                 break;
                              default:
                                 break;
                           }
                        }
                     }

                     // Walking without a left or right key falls back to standing, and the reverse
                     // below. `phaseTimer` -1 means no timed pose is running.
                     if (this.playerSprite.state == 62 && !this.button3Held && !this.button4Held) {
                        this.placePlayer(61, this.playerSprite.x, this.playerSprite.y, param2);
                        this.phaseTimer = -1;
                     }

                     if (this.playerSprite.state == 61 && (this.button3Held || this.button4Held)) {
                        this.setPlayerState(62);
                     }

                     // Spawner markers near the player
                     int spawner = -1;
                     spawnSearch:
                     for (int index = 0; index < this.mapLayout.length; index += 4) {
                        short type = this.mapLayout[index + 3];
                        int dx = this.playerSprite.x - (this.mapLayout[index] << 8);
                        if (dx < 0) {
                           dx = -dx;
                        }

                        int dy = this.playerSprite.y - (this.mapLayout[index + 1] << 8);
                        if (dy < 0) {
                           dy = -dy;
                        }

                        switch (type) {
                           case 240:
                           case 241:
                           case 242:
                           case 243:
                              if (dx < GameScreen.getDelay(type, this.mapLayout[index + 2]) && dy < 1024) {
                                 spawner = index;
                                 break spawnSearch;
                              }
                              break;
                           default:
                              break;
                        }
                     }

                     // While `flagJ` holds, no spawner fires.
                     if (this.flagJ) {
                        spawner = -1;
                     }

                     if (spawner >= 0) {
                        // Spawns only when no sprite in state 11 or 12 exists, so at most one
                        // batch from a spawner is alive at a time.
                        int hazardCount = 0;
                        if (this.sprites != null) {
                           for (int index = 0; index < this.spriteCount; index++) {
                              if (this.sprites[index].state == 11 || this.sprites[index].state == 12) {
                                 hazardCount++;
                              }
                           }
                        }

                        if (hazardCount == 0) {
                           short type = this.mapLayout[spawner + 3];
                           int spawnY = this.mapLayout[spawner + 1] << 8;
                           int level = 0;
                           int spawnX = 18;
                           boolean spawnLeft = false;
                           boolean spawnRight = false;
                           // `level` 0–2 scales how many sprites a spawner produces. Unlocked and
                           // not completed: stat below 1 gives 0, below 4 gives 1, otherwise 2.
                           // Completed lowers the middle threshold to 3.
                           if (this.currentFrame.isUnlocked()) {
                              level = 2;
                              if (!this.currentFrame.isCompleted()) {
                                 if (this.activeScene.getStat(0) < 4) {
                                    level = 1;
                                 }

                                 if (this.activeScene.getStat(0) < 1) {
                                    level = 0;
                                 }
                              } else {
                                 if (this.activeScene.getStat(0) < 3) {
                                    level = 1;
                                 }

                                 if (this.activeScene.getStat(0) < 1) {
                                    level = 0;
                                 }
                              }
                           }

                           // Separate check for the locked case. If locked and completed, `level`
                           // stays 2 whatever the stat.
                           if (!this.currentFrame.isUnlocked()) {
                              level = 2;
                              if (!this.currentFrame.isCompleted()) {
                                 if (this.activeScene.getStat(0) < 4) {
                                    level = 1;
                                 }

                                 if (this.activeScene.getStat(0) < 1) {
                                    level = 0;
                                 }
                              }
                           }

                           switch (type) {
                              case 240:
                                 if (level == 1) {
                                    // At level 1 a 240 marker spawns on exactly one side, each
                                    // side with a 50 % chance (bit 3).
                                    if ((this.nextPositiveInt() & 8) != 0) {
                                       spawnLeft = true;
                                       break;
                                    }

                                    spawnRight = true;
                                    break;
                                 }

                                 if (level == 2) {
                                    // At level 2 each side spawns independently with probability
                                    // 7/8, because `& 7` is nonzero in 7 of 8 cases. Both, one or
                                    // neither side can appear.
                                    if ((this.nextPositiveInt() & 7) != 0) {
                                       spawnLeft = true;
                                    }

                                    if ((this.nextPositiveInt() & 7) != 0) {
                                       spawnRight = true;
                                    }
                                 }
                                 break;
                              case 241:
                                 if (level > 0) {
                                    spawnLeft = true;
                                 }
                                 break;
                              case 242:
                                 if (level > 0) {
                                    spawnRight = true;
                                 }
                                 break;
                              case 243:
                                 if (level > 0) {
                                    spawnLeft = true;
                                 }

                                 // Type 243 moves the spawn column to 75 px instead of 18 px; the
                                 // mirrored right spawn follows below.
                                 spawnX = 75;
                                 break;
                              default:
                                 break;
                           }

                           if (spawnLeft) {
                              this.addSprite(param2, spawnX << 8, spawnY, 0, 0, 11);
                           }

                           if (spawnRight) {
                              // Parsed as `(240 - spawnX) << 8`: the left column is mirrored
                              // across a 240-px width. 18 gives 222 px and 75 gives 165 px.
                              this.addSprite(param2, 240 - spawnX << 8, spawnY, 0, 0, 11);
                           }
                        }
                     }

                     if (this.button3Held) {
                        this.playerSprite.facingLeft = true;
                     }

                     if (this.button4Held) {
                        this.playerSprite.facingLeft = false;
                     }

                     if (this.playerSprite.state == 62) {
                        // Guards against a start time in the future, which would make the frame
                        // number negative.
                        if (param2 < this.playerSprite.startTime) {
                           this.playerSprite.startTime = param2;
                        }

                        this.playerSprite.frame = param2 - this.playerSprite.startTime;
                        if (this.flagJ) {
                           // Walk frame advances every 100 ms, or every 50 ms under `flagJ`. It
                           // wraps over 6 frames below.
                           this.playerSprite.frame /= 50;
                        } else {
                           this.playerSprite.frame /= 100;
                        }

                        this.playerSprite.frame %= 6;
                        int previousX = this.playerSprite.x;
                        // Horizontal step for this frame: 33 ms gives (33×64)×240/1056 = 480,
                        // about 1.9 px. The multiply runs before the divide to keep precision.
                        int step = (stepTime << 6) * 240 / 1056;
                        if (this.flagJ) {
                           // `flagJ` adds half again, so 480 becomes 720.
                           step += step >> 1;
                        }

                        if (this.button3Held) {
                           this.playerSprite.x -= step;
                           if (this.isHitState() && !this.flagJ) {
                              // While `isHitState()` holds, the player keeps moving in the same
                              // direction until no longer overlapping the boss. This cannot push
                              // the player into it.
                              while (this.playerSprite.overlaps(this.bossSprite)) {
                                 this.playerSprite.x -= step;
                              }
                           }
                        }

                        if (this.button4Held) {
                           this.playerSprite.x += step;
                           if (this.isHitState() && !this.flagJ) {
                              while (this.playerSprite.overlaps(this.bossSprite)) {
                                 this.playerSprite.x += step;
                              }
                           }
                        }

                        // In phase 3 the player drops through the gap on row 120
                        boolean atGap;
                        if (this.phase == 3) {
                           // Precedence: `y != 120 || (state != 61 && state != 62)`. The gap
                           // exists only on row 120 while standing or walking. The player must
                           // also be strictly between `multiplier-17` and `bottomY+17` px, and at
                           // or beyond 2 px outside the span from marker 0's x to marker 1's x.
                           if (this.playerSprite.y >> 8 != 120 || this.playerSprite.state != 61 && this.playerSprite.state != 62) {
                              atGap = false;
                           } else if (this.multiplier - 17 << 8 < this.playerSprite.x && this.bottomY + 17 << 8 > this.playerSprite.x) {
                              if (this.mapLayout[0] - 2 << 8 >= this.playerSprite.x) {
                                 atGap = true;
                              } else if (this.mapLayout[4] + 2 << 8 <= this.playerSprite.x) {
                                 atGap = true;
                              } else {
                                 atGap = false;
                              }
                           } else {
                              atGap = false;
                           }
                        } else {
                           atGap = false;
                        }

                        if (atGap) {
                           boolean fall = true;
                           // For `maxHealth` 1 or 3, pressing toward the gap undoes this frame's
                           // step instead of falling, so the gap acts as a wall.
                           switch (this.maxHealth) {
                              case 1:
                              case 3:
                                 if (this.playerSprite.facingLeft) {
                                    if (this.button3Held) {
                                       this.playerSprite.x += step;
                                       fall = false;
                                    }
                                    break;
                                 }

                                 if (this.button4Held) {
                                    this.playerSprite.x -= step;
                                    fall = false;
                                 }
                                 break;
                              default:
                                 break;
                           }

                           // The fall target `accel` is 54 px below the current row. That is one
                           // floor spacing, matching the snap rows 120/174/228/282 further down.
                           if (fall) {
                              this.placePlayer(67, this.playerSprite.x, this.playerSprite.y, param2);
                              this.speed = this.playerSprite.y >> 8;
                              this.accel = this.speed + 54;
                              GameScreen.playSongByte((byte) 17);
                           }
                           // Leaves the walk case, so the edge search and the x wrap are skipped
                           // in the frame the fall starts.
                           break;
                        }

                        int currentX = this.playerSprite.x;
                        int currentY = this.playerSprite.y;
                        int edge = -1;
                        // Edge markers are found by crossing, not distance. Previous x and current
                        // x must lie on opposite sides of the marker x, so a large step cannot
                        // skip over a marker within 4 px vertically.
                        edgeSearch:
                        for (int index = 0; index < this.mapLayout.length; index += 4) {
                           short type = this.mapLayout[index + 3];
                           int edgeX = this.mapLayout[index] << 8;
                           int dy = currentY - (this.mapLayout[index + 1] << 8);
                           if (dy < 0) {
                              dy = -dy;
                           }

                           if (dy < 1024) {
                              switch (type) {
                                 case 201:
                                 case 203:
                                 case 205:
                                 case 207:
                                 case 232:
                                 case 234:
                                    if (previousX >= edgeX && currentX <= edgeX) {
                                       edge = index;
                                       break edgeSearch;
                                    }
                                    break;
                                 case 202:
                                 case 204:
                                 case 206:
                                 case 233:
                                 case 235:
                                    if (previousX <= edgeX && currentX >= edgeX) {
                                       edge = index;
                                       break edgeSearch;
                                    }
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }

                        if (edge >= 0) {
                           short type = this.mapLayout[edge + 3];
                           int edgeX = this.mapLayout[edge] << 8;
                           int edgeY = this.mapLayout[edge + 1] << 8;
                           switch (type) {
                              case 201:
                              case 203:
                              case 205:
                              case 234:
                                 if (previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.flagM = false;
                                    boolean passable = false;
                                    // Whether an edge lets the player through depends on
                                    // `maxHealth`. 203 opens at 0 or 3, 205 only at 2. A closed
                                    // edge turns into a fall (state 67).
                                    if (type == 203 && (this.maxHealth == 0 || this.maxHealth == 3)) {
                                       passable = true;
                                    }

                                    if (type == 205 && this.maxHealth == 2) {
                                       passable = true;
                                    }

                                    if (!passable) {
                                       this.placePlayer(67, edgeX, edgeY, param2);
                                       this.speed = this.mapLayout[edge + 1];
                                       this.accel = this.mapLayout[edge + 2];
                                       if (type == 205) {
                                          // A 205 edge drops one extra floor (54 px) below its
                                          // stored target row.
                                          this.accel += 54;
                                       }

                                       GameScreen.playSongByte((byte) 17);
                                       break;
                                    }

                                    if (this.maxHealth == 2) {
                                       // Crossing an open 205 at `maxHealth` 2 moves the player to
                                       // x = `bonus` and sets `maxHealth` to 3. `flagM` marks this
                                       // frame's transfer and is cleared on every edge crossing.
                                       this.playerSprite.x = this.bonus;
                                       this.maxHealth = 3;
                                       this.flagM = true;
                                       GameScreen.playSongByte((byte) 18);
                                    }
                                 }
                                 break;
                              case 202:
                              case 204:
                              case 206:
                              case 235:
                                 if (previousX <= edgeX && this.playerSprite.x >= edgeX) {
                                    this.flagM = false;
                                    boolean passable = false;
                                    if (type == 204 && this.maxHealth == 0) {
                                       passable = true;
                                    }

                                    if (type == 206 && (this.maxHealth == 2 || this.maxHealth == 1)) {
                                       passable = true;
                                    }

                                    if (!passable) {
                                       this.placePlayer(67, edgeX, edgeY, param2);
                                       this.speed = this.mapLayout[edge + 1];
                                       this.accel = this.mapLayout[edge + 2];
                                       if (type == 206) {
                                          this.accel += 54;
                                       }

                                       GameScreen.playSongByte((byte) 17);
                                       break;
                                    }

                                    // Mirror image for rightward edges: crossing an open 204 at
                                    // `maxHealth` 0 moves the player to `bonus` and sets it to 1.
                                    if (this.maxHealth == 0) {
                                       this.playerSprite.x = this.bonus;
                                       this.maxHealth = 1;
                                       this.flagM = true;
                                       GameScreen.playSongByte((byte) 18);
                                    }
                                 }
                                 break;
                              case 207:
                                 if (previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.placePlayer(77, edgeX, edgeY, param2);
                                    this.speed = this.mapLayout[edge + 1];
                                    this.accel = this.mapLayout[edge + 2];
                                 }
                                 break;
                              case 232:
                                 // 232 and 233 snap the player onto the marker only while the
                                 // matching direction key is held; otherwise they do nothing.
                                 if (this.button3Held && previousX >= edgeX && this.playerSprite.x <= edgeX) {
                                    this.playerSprite.x = edgeX;
                                    this.playerSprite.y = edgeY;
                                 }
                                 break;
                              case 233:
                                 if (this.button4Held && previousX <= edgeX && this.playerSprite.x >= edgeX) {
                                    this.playerSprite.x = edgeX;
                                    this.playerSprite.y = edgeY;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }

                        // Horizontal wrap: walking off either side re-enters from the other, by
                        // exactly one screen width.
                        if (this.playerSprite.x < 0) {
                           this.playerSprite.x += this.screenWidth << 8;
                        }

                        if (this.playerSprite.x >= this.screenWidth << 8) {
                           this.playerSprite.x -= this.screenWidth << 8;
                        }
                     }
                     break;
                  }
                  case 65:
                  case 66:
                     if (this.phaseTimer >= 100) {
                        this.playerSprite.frame = 12;
                     }
                     break;
                  case 67:
                  case 68: {
                     // Fall path: the first 20 ticks come from `byteTableD`, which must have at
                     // least 20 entries. After that the player drops 3 px per tick from 12 px
                     // below the start; tick 25 gives 12 + 15 = 27 px.
                     if (stateTick >= 20) {
                        this.playerSprite.y = this.playerSprite.baseY + (12 + 3 * (stateTick - 20) << 8);
                     } else {
                        this.playerSprite.y = this.playerSprite.baseY + (this.byteTableD[stateTick] << 8);
                     }

                     // The clamp comes after the `byteTableD` use, so only the frame and x tables
                     // are held at their last entry once the fall runs past them.
                     if (stateTick >= this.byteTableB.length) {
                        stateTick = this.byteTableB.length - 1;
                     }

                     // A running `phaseTimer` overrides the table frame: 12 from 100 upward, 11
                     // below.
                     if (this.phaseTimer > 0) {
                        if (this.phaseTimer >= 100) {
                           this.playerSprite.frame = 12;
                        } else {
                           this.playerSprite.frame = 11;
                        }
                     } else {
                        this.playerSprite.frame = this.byteTableB[stateTick];
                     }

                     int offsetX = this.byteTableC[stateTick] << 8;
                     if (this.playerSprite.facingLeft) {
                        offsetX = -offsetX;
                     }

                     this.playerSprite.x = this.playerSprite.baseX + offsetX;
                     // Landing row is `accel`. The player is placed exactly on it and switches
                     // back to standing.
                     if (this.playerSprite.y >= this.accel << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.accel << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 73: {
                     // Stair climb in 8-tick rungs of 8 px. Within a rung the offset is 0, 1, 4,
                     // then 8 px for ticks 3–7, so tick 10 (rung 1, tick 2) sits 12 px from the
                     // start.
                     int rung = stateTick >> 3;
                     int rungTick = stateTick - (rung << 3);
                     this.playerSprite.y = this.playerSprite.baseY + (rung << 3 << 8);
                     if (rungTick < 2) {
                        this.playerSprite.y += rungTick << 8;
                     } else if (rungTick == 2) {
                        this.playerSprite.y += 1024;
                     } else {
                        this.playerSprite.y += 2048;
                     }

                     // The sprite faces the other way on every rung.
                     this.playerSprite.facingLeft = (stateTick >> 3 & 1) == 1;
                     this.playerSprite.frame = 16;
                     if (this.playerSprite.y >= this.accel << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.accel << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 74: {
                     int rung = stateTick >> 3;
                     int rungTick = stateTick - (rung << 3);
                     this.playerSprite.y = this.playerSprite.baseY - (rung << 3 << 8);
                     if (rungTick < 2) {
                        this.playerSprite.y -= rungTick << 8;
                     } else if (rungTick == 2) {
                        this.playerSprite.y -= 1024;
                     } else {
                        this.playerSprite.y -= 2048;
                     }

                     this.playerSprite.facingLeft = (stateTick >> 3 & 1) != 0;
                     this.playerSprite.frame = 16;
                     if (this.playerSprite.y <= this.speed << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, this.speed << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 75:
                     if (this.phaseTimer <= 0) {
                        this.setPlayerState(61);
                        this.playerSprite.frame = 0;
                        this.phaseTimer = -1;
                        break;
                     }

                     if (this.phaseTimer >= 100) {
                        this.playerSprite.frame = 12;
                        break;
                     }

                     this.playerSprite.frame = 11;
                     break;
                  case 76:
                     if (stateTick < 6) {
                        this.playerSprite.frame = 12;
                        break;
                     }

                     if (stateTick < 100) {
                        this.playerSprite.frame = 6;
                        break;
                     }

                     if (stateTick < 130) {
                        this.playerSprite.frame = 11;
                        if (this.playerSprite.x > this.screenWidth << 7) {
                           this.playerSprite.facingLeft = true;
                           break;
                        }

                        this.playerSprite.facingLeft = false;
                        break;
                     }

                     this.playerSprite.frame = 0;
                     this.setPlayerState(61);
                     break;
                  case 77: {
                     if (stateTick >= 20) {
                        this.playerSprite.y = this.playerSprite.baseY + (12 + 3 * (stateTick - 20) << 8);
                     } else {
                        this.playerSprite.y = this.playerSprite.baseY + (this.byteTableD[stateTick] << 8);
                     }

                     if (stateTick >= this.byteTableB.length) {
                        stateTick = this.byteTableB.length - 1;
                     }

                     this.playerSprite.frame = this.byteTableB[stateTick];
                     int offsetX = this.byteTableC[stateTick] << 8;
                     if (this.playerSprite.facingLeft) {
                        offsetX = -offsetX;
                     }

                     this.playerSprite.x = this.playerSprite.baseX + offsetX;
                     // `alertTime` is set once, 27 px above the landing row; -1 means not yet set.
                     // The landing itself happens 9 px above `accel`.
                     if (this.alertTime == -1 && this.playerSprite.y >= this.accel - 27 << 8) {
                        this.alertTime = param2;
                     }

                     // The landing is recorded as an event, and the player rests 9 px above
                     // `accel` in state 78.
                     if (this.playerSprite.y >= this.accel - 9 << 8) {
                        this.activeScene.recordEvent(11);
                        GameScreen.playSongByte((byte) 18);
                        this.playerSprite.frame = 0;
                        this.placePlayer(78, this.playerSprite.x, this.accel - 9 << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 79: {
                     this.playerSprite.frame = 6;
                     // Linear rise to row 120 (30720) over 640 ms. At 320 ms the player is
                     // halfway, at `baseY - rise/2`.
                     int rise = this.playerSprite.baseY - 30720;
                     if (stateTime >= 640) {
                        this.playerSprite.y = this.playerSprite.baseY - rise;
                        this.placePlayer(80, this.playerSprite.x, this.playerSprite.y, param2);
                        break;
                     }

                     this.playerSprite.y = this.playerSprite.baseY - rise * stateTime / 640;
                     break;
                  }
                  case 80: {
                     // Parabola with its apex at row 98.5 (25216) after 167 ms. At 0 ms the square
                     // term is 167²/167 = 167, giving exactly `baseY`. The slope is divided by 167
                     // before multiplying, which truncates toward the apex.
                     int fallTime = stateTime - 167;
                     int arc = (this.playerSprite.baseY - 25216) / 167 * (fallTime * fallTime / 167);
                     this.playerSprite.y = arc + 25216;
                     this.playerSprite.frame = 6;
                     if (fallTime > 0 && this.playerSprite.y >= 30720) {
                        this.placePlayer(82, this.playerSprite.x, this.playerSprite.y, param2);
                     }

                     if (this.playerSprite.y < this.groundLevel - 2560 + 19712) {
                        int points = 500;
                        int pointsX = this.playerSprite.x;
                        if (this.flagJ) {
                           points = 1000;
                           pointsX <<= 1;
                        }

                        this.scheduleAction(points, 0, param2, pointsX, 16384, (byte) 15);
                        this.placePlayer(81, this.playerSprite.x, this.playerSprite.y, param2);
                     }
                     break;
                  }
                  case 81:
                     // Drop at 12 units per ms (48/4) until row 120, then stand.
                     this.playerSprite.y = this.playerSprite.baseY + stateTime * 48 / 4;
                     this.playerSprite.frame = 6;
                     if (this.playerSprite.y >= 30720) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, 30720, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  case 82:
                     // Drop at 43.5 units per ms (174/4) until row 174 (44544), then stand.
                     this.playerSprite.y = this.playerSprite.baseY + stateTime * 174 / 4;
                     this.playerSprite.frame = 6;
                     if (this.playerSprite.y >= 44544) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.x, 44544, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  case 83: {
                     this.playerSprite.facingLeft = false;
                     // Diagonal stairs repeat a step cycle of `byteTableJ.length` ticks. The
                     // companion tables K–Q are indexed with the same tick and need at least that
                     // many entries.
                     int cycle = stateTick / this.byteTableJ.length;
                     int cycleTick = stateTick - cycle * this.byteTableJ.length;
                     this.playerSprite.frame = !this.flagL ? (int) this.byteTableJ[cycleTick] : (int) this.byteTableK[cycleTick];
                     // Each completed cycle adds 4 px across and 9 px down, on top of the per-tick
                     // offsets.
                     this.playerSprite.x = this.playerSprite.baseX + (this.byteTableL[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.byteTableM[cycleTick] + cycle * 9 << 8);
                     if (this.playerSprite.y >= this.accel << 8) {
                        this.playerSprite.frame = 0;
                        // On landing the player is placed 24 px (6144) beyond where the stairs
                        // began, in the walking direction.
                        this.placePlayer(61, this.playerSprite.baseX + 6144, this.accel << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 84: {
                     this.playerSprite.facingLeft = true;
                     int cycle = stateTick / this.byteTableJ.length;
                     int cycleTick = stateTick - cycle * this.byteTableJ.length;
                     this.playerSprite.frame = !this.flagL ? (int) this.byteTableN[cycleTick] : (int) this.byteTableO[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX - (this.byteTableP[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.byteTableQ[cycleTick] - cycle * 9 << 8);
                     if (this.playerSprite.y <= this.speed << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX - 6144, this.speed << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 85: {
                     this.playerSprite.facingLeft = true;
                     int cycle = stateTick / this.byteTableJ.length;
                     int cycleTick = stateTick - cycle * this.byteTableJ.length;
                     this.playerSprite.frame = !this.flagL ? (int) this.byteTableJ[cycleTick] : (int) this.byteTableK[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX - (this.byteTableL[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.byteTableM[cycleTick] + cycle * 9 << 8);
                     if (this.playerSprite.y >= this.accel << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX - 6144, this.accel << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  case 86: {
                     this.playerSprite.facingLeft = false;
                     int cycle = stateTick / this.byteTableJ.length;
                     int cycleTick = stateTick - cycle * this.byteTableJ.length;
                     this.playerSprite.frame = !this.flagL ? (int) this.byteTableN[cycleTick] : (int) this.byteTableO[cycleTick];
                     this.playerSprite.x = this.playerSprite.baseX + (this.byteTableP[cycleTick] + (cycle << 2) << 8);
                     this.playerSprite.y = this.playerSprite.baseY + (this.byteTableQ[cycleTick] - cycle * 9 << 8);
                     if (this.playerSprite.y <= this.speed << 8) {
                        this.playerSprite.frame = 0;
                        this.placePlayer(61, this.playerSprite.baseX + 6144, this.speed << 8, param2);
                        this.phaseTimer = -1;
                     }
                     break;
                  }
                  default:
                     break;
               }

               // `phaseTimer` counts down by `param1` and is capped at 300 on every pass; -1 means
               // idle. Reaching 0 ends the timed pose and picks the state that follows it.
               if (this.phaseTimer > 0) {
                  this.phaseTimer -= param1;
                  // The cap applies after the subtraction, so a timer set higher is cut to 300 on
                  // its first pass.
                  if (this.phaseTimer > 300) {
                     this.phaseTimer = 300;
                  }

                  // When the countdown ends, each timed pose returns to its base: 65→63, 66→64,
                  // 68→67, 75→61.
                  if (this.phaseTimer <= 0) {
                     this.phaseTimer = -1;
                     this.playerSprite.frame = 0;
                     switch (this.playerSprite.state) {
                        case 65:
                           this.setPlayerState(63);
                           break;
                        case 66:
                           this.setPlayerState(64);
                           break;
                        case 68:
                           this.setPlayerState(67);
                           break;
                        case 75:
                           this.setPlayerState(61);
                           break;
                        default:
                           break;
                     }
                  }
               }

               // Wrap for states that bypass the walk wrap: pixel column 0, or past 240, while
               // facing left puts the player at 239 px (61184).
               if (this.playerSprite.facingLeft && (this.playerSprite.x >> 8 == 0 || this.playerSprite.x >> 8 > 240)) {
                  this.playerSprite.x = 61184;
               }

               // Facing right past 240 px puts the player at 1 px (256).
               if (!this.playerSprite.facingLeft && this.playerSprite.x >> 8 > 240) {
                  this.playerSprite.x = 256;
               }

               // Stored every pass so the next `stepTime` covers exactly one update.
               this.bounceTimer = param2;
            }

            // Boss and chaser behaviour
            if (this.activeFrames != null) {
               // `anchorY` is reset to `param2` at the end of every 509 call, so this is the time
               // since the previous update. Walking speeds multiply it directly.
               int bossDelta = param2 - this.anchorY;
               switch (this.bossSprite.state) {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                  case 17:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 31:
                  case 32:
                  case 35:
                  case 41:
                  case 42:
                  case 62:
                  case 81:
                  case 82:
                     // While `flagK` holds, every boss timestamp moves forward by this frame's
                     // delta, so elapsed times stay frozen and the boss resumes where it stopped
                     // once `flagK` clears.
                     if (this.flagK) {
                        this.bossSprite.startTime += bossDelta;
                        this.anchorY += bossDelta;
                        this.lastShotTime += bossDelta;
                        this.lastHitTime += bossDelta;
                        this.bossSprite.elapsed += bossDelta;
                        break;
                     }
                  // Fall-through is intended. With `flagK` clear, the listed states drop into
                  // default and update normally. States not listed (7, 61, 63–65, 71, 72, 91–95)
                  // keep updating even while `flagK` is set.
                  default: {
                     // -1 in `startTime` asks for a fresh start. It also restarts the shot, hit
                     // and anchor clocks, so no cooldown carries over.
                     if (this.bossSprite.startTime == -1) {
                        this.lastHitTime = param2;
                        this.lastShotTime = param2;
                        this.anchorY = param2;
                        this.bossSprite.startTime = param2;
                        this.bossSprite.elapsed = 0;
                     }

                     int bossTime = param2 - this.bossSprite.startTime;
                     int bossElapsed = param2 - this.bossSprite.startTime;
                     // The case bodies write `nextState` instead of `state`, so every branch below
                     // reads the state it was entered with for the whole frame.
                     int nextState = this.bossSprite.state;
                     this.bossSprite.elapsed = bossElapsed;
                     switch (this.bossSprite.state) {
                        case 1:
                           this.bossSprite.frame = 2;
                           if (bossElapsed <= 300 && !this.flagJ) {
                              break;
                           }

                           nextState = 2;
                           // Walk duration before the next decision: 750 to 1999 ms.
                           this.anchorX = 750 + this.nextPositiveInt() % 1250;
                           break;
                        case 2: {
                           if (bossElapsed > this.anchorX) {
                              this.bossSprite.startTime = param2;
                              this.bossSprite.elapsed = 0;
                              this.anchorX = 750 + this.nextPositiveInt() % 1250;
                              // Pauses and turns (states 3–5) are only rolled between 58 and 182
                              // px, away from the edges. `% 6` values 3–5 keep walking, so half
                              // the rolls change nothing.
                              if (this.bossSprite.x >= 14848 && this.bossSprite.x <= 46592) {
                                 switch (this.nextPositiveInt() % 6) {
                                    case 0:
                                       nextState = 3;
                                       break;
                                    case 1:
                                       nextState = 4;
                                       break;
                                    case 2:
                                       nextState = 5;
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           }

                           // Both differences are taken in fixed point and then shifted, giving
                           // signed whole pixels. A positive `dy` means the boss is lower than the
                           // player.
                           int dx = this.bossSprite.x - this.playerSprite.x >> 8;
                           int dy = this.bossSprite.y - this.playerSprite.y >> 8;
                           int chosen;
                           choose: {
                              if (this.flagJ) {
                                 // Under `flagJ` the boss only turns toward the player when both
                                 // are within about one row height (-13 to 12 px) and keeps its
                                 // state.
                                 if (dy > -14 && dy < 13) {
                                    if (!this.bossSprite.facingLeft) {
                                       if (dx < 0) {
                                          this.bossSprite.facingLeft = true;
                                       }
                                    } else if (dx > 0) {
                                       this.bossSprite.facingLeft = false;
                                    }
                                 }

                                 chosen = this.bossSprite.state;
                              } else {
                                 // After the flip, a positive `dx` always means the player is
                                 // ahead of the boss in its facing direction. Each window below
                                 // needs 32–42 px ahead.
                                 if (this.bossSprite.x >= 14848 && this.bossSprite.x <= 46592) {
                                    if (!this.bossSprite.facingLeft) {
                                       dx = -dx;
                                    }

                                    // Player 28–80 px above and ahead: switch to state 6 for 830
                                    // ms.
                                    if (dy > 27 && dy < 81 && dx > 31 && dx < 43) {
                                       this.anchorX = 830;
                                       this.bossSprite.startTime = param2;
                                       this.bossSprite.elapsed = 0;
                                       chosen = 6;
                                       break choose;
                                    }

                                    // Player 28–80 px below: a one-floor drop (31) on a 50 % roll,
                                    // otherwise state 41. Each is allowed only once the stat
                                    // reaches the thresholds below.
                                    int rise = -dy;
                                    if (rise > 27 && rise < 81 && dx > 31 && dx < 43) {
                                       boolean mayStrike = true;
                                       boolean mayDrop = true;
                                       if (this.currentFrame.isUnlocked()) {
                                          if (!this.currentFrame.isCompleted()) {
                                             if (this.activeScene.getStat(0) < 3) {
                                                mayDrop = false;
                                             }

                                             if (this.activeScene.getStat(0) < 2) {
                                                mayStrike = false;
                                             }
                                          } else {
                                             if (this.activeScene.getStat(0) < 2) {
                                                mayDrop = false;
                                             }

                                             if (this.activeScene.getStat(0) < 1) {
                                                mayStrike = false;
                                             }
                                          }
                                       }

                                       if (!this.currentFrame.isUnlocked() && !this.currentFrame.isCompleted()) {
                                          if (this.activeScene.getStat(0) < 3) {
                                             mayDrop = false;
                                          }

                                          if (this.activeScene.getStat(0) < 2) {
                                             mayStrike = false;
                                          }
                                       }

                                       // Bit 8 of the random value gives the 50 % roll. The base
                                       // position is saved so the move's offsets are relative to
                                       // it.
                                       if (mayDrop && (this.nextPositiveInt() & 0x100) != 0) {
                                          this.bossSprite.startTime = param2;
                                          this.bossSprite.elapsed = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 31;
                                          break choose;
                                       }

                                       if (mayStrike) {
                                          this.bossSprite.startTime = param2;
                                          this.bossSprite.elapsed = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 41;
                                          break choose;
                                       }
                                    }

                                    // Player 82–134 px below, roughly two floors: a single drop or
                                    // a double drop (32). The double drop needs a stat of 7, or 4
                                    // once the frame is completed.
                                    if (rise > 81 && rise < 135 && dx > 31 && dx < 43) {
                                       boolean mayDoubleDrop = true;
                                       boolean mayDrop = true;
                                       if (this.currentFrame.isUnlocked()) {
                                          if (!this.currentFrame.isCompleted()) {
                                             if (this.activeScene.getStat(0) < 3) {
                                                mayDrop = false;
                                             }

                                             if (this.activeScene.getStat(0) < 7) {
                                                mayDoubleDrop = false;
                                             }
                                          } else {
                                             if (this.activeScene.getStat(0) < 2) {
                                                mayDrop = false;
                                             }

                                             if (this.activeScene.getStat(0) < 4) {
                                                mayDoubleDrop = false;
                                             }
                                          }
                                       }

                                       if (!this.currentFrame.isUnlocked() && !this.currentFrame.isCompleted()) {
                                          if (this.activeScene.getStat(0) < 3) {
                                             mayDrop = false;
                                          }

                                          if (this.activeScene.getStat(0) < 7) {
                                             mayDoubleDrop = false;
                                          }
                                       }

                                       if (mayDrop && (this.nextPositiveInt() & 0x100) != 0) {
                                          this.bossSprite.startTime = param2;
                                          this.bossSprite.elapsed = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 31;
                                          break choose;
                                       }

                                       if (mayDoubleDrop) {
                                          this.bossSprite.startTime = param2;
                                          this.bossSprite.elapsed = 0;
                                          this.bossSprite.baseX = this.bossSprite.x;
                                          this.bossSprite.baseY = this.bossSprite.y;
                                          chosen = 32;
                                          break choose;
                                       }
                                    }
                                 }

                                 chosen = this.bossSprite.state;
                              }
                           }

                           nextState = chosen;
                           if (chosen == 2) {
                              int walkState = nextState;
                              // Walk speed: 33 ms gives 33×12960/1056 = 405 units, about 1.6 px.
                              int step = bossDelta * 12960 / 1056;
                              // The swept interval from the old to the new x. Markers anywhere
                              // inside it are met, even when one step jumps past them.
                              int maxX = this.bossSprite.x;
                              int minX = this.bossSprite.x;
                              if (this.bossSprite.facingLeft) {
                                 this.bossSprite.x -= step;
                                 // Turning at the edges clamps to 5 px on the left and
                                 // `screenWidth`-5 px on the right, rather than wrapping as the
                                 // player does.
                                 if (this.bossSprite.x <= 1920) {
                                    this.bossSprite.facingLeft = false;
                                    this.bossSprite.x = 1280;
                                 }
                              } else {
                                 this.bossSprite.x += step;
                                 // The right turn uses the same 7.5-px margin from `screenWidth`.
                                 if (this.bossSprite.x >= (this.screenWidth << 8) - 1920) {
                                    this.bossSprite.facingLeft = true;
                                    this.bossSprite.x = this.screenWidth - 5 << 8;
                                 }
                              }

                              if (maxX < this.bossSprite.x) {
                                 maxX = this.bossSprite.x;
                              }

                              if (minX > this.bossSprite.x) {
                                 minX = this.bossSprite.x;
                              }

                              // First marker on the boss's row (within 4 px) and inside the swept
                              // interval decides the reaction. The loop ends as soon as a marker
                              // changes `walkState`.
                              for (int index = 0; index < this.mapLayout.length; index += 4) {
                                 short type = this.mapLayout[index + 3];
                                 int markerX = this.mapLayout[index] << 8;
                                 int markerY = this.mapLayout[index + 1] << 8;
                                 int dyMarker = this.bossSprite.y - markerY;
                                 if (dyMarker < 0) {
                                    dyMarker = -dyMarker;
                                 }

                                 int dyPlayer = this.bossSprite.y - this.playerSprite.y;
                                 if (dyPlayer < 0) {
                                    dyPlayer = -dyPlayer;
                                 }

                                 if (dyMarker < 1024 && maxX >= markerX && minX <= markerX) {
                                    // Type 207 starts a fall (state 61) to the row stored in the
                                    // marker's third value. 234 and 235 trigger states 71/72 at
                                    // most once per 600 ms, and only when facing into them.
                                    if (type == 207) {
                                       this.bossSprite.facingLeft = true;
                                       this.bossSprite.x = markerX;
                                       this.endY = this.mapLayout[index + 2];
                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 61;
                                    } else if (type == 234 && param2 - this.lastHitTime > 600 && this.bossSprite.facingLeft) {
                                       if (this.bossSprite.x < markerX) {
                                          this.bossSprite.x = markerX;
                                       }

                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 71;
                                       this.lastHitTime = param2;
                                    } else if (type == 235 && param2 - this.lastHitTime > 600 && !this.bossSprite.facingLeft) {
                                       if (this.bossSprite.x > markerX) {
                                          this.bossSprite.x = markerX;
                                       }

                                       this.bossSprite.baseX = this.bossSprite.x;
                                       this.bossSprite.baseY = this.bossSprite.y;
                                       walkState = 72;
                                       this.lastHitTime = param2;
                                    } else if (type != 232 && type != 201 && type != 234) {
                                       if (type != 233 && type != 202 && type != 235) {
                                          // Precedence: `(since last shot > 1000 ms) || (flagJ &&
                                          // dyPlayer < 13.5 px)`. Stairs are taken only after that
                                          // pause, or at once under `flagJ` when level with the
                                          // player.
                                          if (param2 - this.lastShotTime > 1000 || this.flagJ && dyPlayer < 3456) {
                                             int targetDy = (this.mapLayout[index + 2] << 8) - this.playerSprite.y;
                                             if (targetDy < 0) {
                                                targetDy = -targetDy;
                                             }

                                             // Under `flagJ` the boss skips stairs that end within
                                             // 4 px of the player's row.
                                             if (!this.flagJ || targetDy > 1024) {
                                                switch (type) {
                                                   case 210:
                                                   case 214:
                                                      this.bossSprite.x = markerX;
                                                      this.bossY = this.mapLayout[index + 1];
                                                      this.endY = this.mapLayout[index + 2];
                                                      this.bossSprite.startTime = param2;
                                                      this.bossSprite.elapsed = 0;
                                                      break;
                                                   case 211:
                                                   case 215:
                                                      if (this.flagJ) {
                                                         this.bossSprite.x = markerX;
                                                         this.bossY = this.mapLayout[index + 1];
                                                         this.endY = this.mapLayout[index + 2];
                                                         this.bossSprite.startTime = param2;
                                                         this.bossSprite.elapsed = 0;
                                                      }
                                                      break;
                                                   case 212:
                                                   case 216:
                                                      this.bossSprite.x = markerX;
                                                      this.bossY = this.mapLayout[index + 2];
                                                      this.endY = this.mapLayout[index + 1];
                                                      this.bossSprite.startTime = param2;
                                                      break;
                                                   default:
                                                      break;
                                                }

                                                switch (type) {
                                                   case 210:
                                                      this.bossSprite.facingLeft = false;
                                                      walkState = 10;
                                                      break;
                                                   case 211:
                                                      if (this.flagJ) {
                                                         this.bossSprite.facingLeft = false;
                                                         walkState = 10;
                                                      }
                                                      break;
                                                   case 212:
                                                      walkState = 14;
                                                      break;
                                                   case 214:
                                                      this.bossSprite.facingLeft = true;
                                                      walkState = 11;
                                                      break;
                                                   case 215:
                                                      if (this.flagJ) {
                                                         this.bossSprite.facingLeft = true;
                                                         walkState = 11;
                                                      }
                                                      break;
                                                   case 216:
                                                      walkState = 15;
                                                      break;
                                                   default:
                                                      break;
                                                }
                                             }
                                          }
                                       } else {
                                          this.bossSprite.facingLeft = true;
                                          if (this.bossSprite.x > markerX) {
                                             this.bossSprite.x = markerX;
                                          }
                                       }
                                    } else {
                                       this.bossSprite.facingLeft = false;
                                       if (this.bossSprite.x < markerX) {
                                          this.bossSprite.x = markerX;
                                       }
                                    }
                                 }

                                 // Leaves the marker scan once a marker has chosen a new state, so
                                 // a later marker in the same sweep cannot override it.
                                 if (this.bossSprite.state != walkState) {
                                    break;
                                 }
                              }

                              nextState = walkState;
                           }

                           // Walk frame changes every 128 ms over 8 slots. Slots 5–7 fold back to
                           // 1–3, giving the cycle 0,1,2,3,4,1,2,3.
                           this.bossSprite.frame = bossElapsed >> 7 & 7;
                           if (this.bossSprite.frame > 4) {
                              this.bossSprite.frame -= 4;
                           }
                           break;
                        }
                        case 3:
                           if (bossElapsed > 500) {
                              nextState = 4;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           } else if (this.flagJ) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              // Compared in raw 1/256-px units, so this holds only when both stand
                              // on the same row.
                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseChaseState(param2);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 4:
                           if (bossElapsed > 500) {
                              nextState = 5;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           } else if (this.flagJ) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseChaseState(param2);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 5:
                           if (bossElapsed > 500) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x > this.playerSprite.x;
                              }
                           } else if (this.flagJ) {
                              nextState = 1;
                              int gap = this.bossSprite.y - this.playerSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (gap < 3) {
                                 this.bossSprite.facingLeft = this.bossSprite.x <= this.playerSprite.x;
                              }
                           } else {
                              nextState = this.chooseChaseState(param2);
                           }

                           this.bossSprite.frame = 10;
                           break;
                        case 6: {
                           if (bossElapsed > this.anchorX) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.flagJ) {
                                 nextState = 2;
                              } else {
                                 nextState = 7;
                              }
                           } else {
                              // Speed in state 6: 33 ms gives 33×42/4 = 346 units, about 1.35 px.
                              int step = bossDelta * 42 / 4;
                              if (this.bossSprite.facingLeft) {
                                 this.bossSprite.x -= step;
                                 for (int index = 0; index < this.mapLayout.length; index += 4) {
                                    short type = this.mapLayout[index + 3];
                                    int markerX = this.mapLayout[index] << 8;
                                    int markerY = this.mapLayout[index + 1] << 8;
                                    int dy = this.bossSprite.y - markerY;
                                    if (dy < 0) {
                                       dy = -dy;
                                    }

                                    // Same crossing test as the player uses: the marker lies
                                    // between the previous and current x. Types 201, 207 and 232
                                    // turn the boss back.
                                    if (dy < 1024 && this.bossSprite.x + step >= markerX && this.bossSprite.x <= markerX) {
                                       switch (type) {
                                          case 201:
                                          case 207:
                                          case 232:
                                             this.bossSprite.facingLeft = false;
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              } else {
                                 this.bossSprite.x += step;
                                 for (int index = 0; index < this.mapLayout.length; index += 4) {
                                    short type = this.mapLayout[index + 3];
                                    int markerX = this.mapLayout[index] << 8;
                                    int markerY = this.mapLayout[index + 1] << 8;
                                    int dy = this.bossSprite.y - markerY;
                                    if (dy < 0) {
                                       dy = -dy;
                                    }

                                    if (dy < 1024 && this.bossSprite.x - step <= markerX && this.bossSprite.x >= markerX) {
                                       switch (type) {
                                          case 202:
                                          case 233:
                                             this.bossSprite.facingLeft = true;
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              }

                              // Frame pattern 7,5,5,7,6,6 with each entry held for 33 ms, so a
                              // full cycle takes about 200 ms.
                              switch (bossElapsed / 33 % 6) {
                                 case 0:
                                    this.bossSprite.frame = 7;
                                    break;
                                 case 1:
                                    this.bossSprite.frame = 5;
                                    break;
                                 case 2:
                                    this.bossSprite.frame = 5;
                                    break;
                                 case 3:
                                    this.bossSprite.frame = 7;
                                    break;
                                 case 4:
                                    this.bossSprite.frame = 6;
                                    break;
                                 case 5:
                                    this.bossSprite.frame = 6;
                                    break;
                                 default:
                                    break;
                              }
                           }
                           break;
                        }
                        case 7: {
                           // Table-driven hop at 60 ticks per second. `shortTableR` needs at least
                           // as many entries as `byteTableX`, whose length ends the hop.
                           int tick = bossElapsed * 60 / 1000;
                           if (tick >= this.byteTableX.length) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              nextState = 1;
                              break;
                           }

                           this.bossSprite.x = this.bossSprite.baseX;
                           this.bossSprite.y = this.bossSprite.baseY - this.shortTableR[tick];
                           this.bossSprite.frame = this.byteTableX[tick];
                           break;
                        }
                        case 10:
                           if (bossElapsed > 250) {
                              // Compares the boss against the row one floor (54 px, 13824) above
                              // the player. Under `flagJ`, when the boss is already there, it
                              // walks instead of descending.
                              int gap = this.playerSprite.y - 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 12;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 1;
                           this.bossSprite.facingLeft = false;
                           break;
                        case 11:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y - 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 13;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 1;
                           this.bossSprite.facingLeft = true;
                           break;
                        case 12: {
                           int tick = bossElapsed * 60 / 1000;
                           // Stair descent in 16-tick cycles. Each cycle moves 4 px across (1<<10)
                           // and 9 px down (2304), matching the player's stair rate. Tables U, V
                           // and W need 16 entries.
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y >= this.endY << 8) {
                              // On reaching `endY` the boss lands 24 px past the stair start.
                              // `lastShotTime` restarts the 1 s pause before the next stairs.
                              this.bossSprite.x = this.bossSprite.baseX + 6144;
                              this.bossSprite.y = this.endY << 8;
                              this.lastShotTime = param2;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap <= 1024) {
                                 this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                                 nextState = 17;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              // The cycle offset is applied first and the per-tick table offset
                              // added on top.
                              this.bossSprite.x = this.bossSprite.baseX + (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY + cycle * 2304;
                              this.bossSprite.x += this.byteTableU[phaseTick] << 8;
                              this.bossSprite.y += this.byteTableV[phaseTick] << 8;
                              this.bossSprite.frame = this.byteTableW[phaseTick];
                           }
                           break;
                        }
                        case 13: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y >= this.endY << 8) {
                              this.bossSprite.x = this.bossSprite.baseX - 6144;
                              this.bossSprite.y = this.endY << 8;
                              this.lastShotTime = param2;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap <= 1024) {
                                 this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                                 nextState = 16;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY + cycle * 2304;
                              this.bossSprite.x -= this.byteTableU[phaseTick] << 8;
                              this.bossSprite.y += this.byteTableV[phaseTick] << 8;
                              this.bossSprite.frame = this.byteTableW[phaseTick];
                           }
                           break;
                        }
                        case 14:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y + 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 16;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 6;
                           this.bossSprite.facingLeft = false;
                           break;
                        case 15:
                           if (bossElapsed > 250) {
                              int gap = this.playerSprite.y + 13824 - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap < 1024) {
                                 nextState = 2;
                              } else {
                                 nextState = 17;
                              }

                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                           }

                           this.bossSprite.frame = 6;
                           this.bossSprite.facingLeft = true;
                           break;
                        case 16: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           // Climbing uses `bossY` as the top row. Under `flagJ`, when level with
                           // the player, it immediately takes the next stairs down in the other
                           // direction (13 or 12).
                           if (this.bossSprite.y <= this.bossY << 8) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              this.bossSprite.x = this.bossSprite.baseX + 6144;
                              this.bossSprite.y = this.bossY << 8;
                              this.lastShotTime = param2;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap <= 1024) {
                                 nextState = 13;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX + (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY - cycle * 2304;
                              this.bossSprite.x += this.byteTableR[phaseTick] << 8;
                              this.bossSprite.y += this.byteTableS[phaseTick] << 8;
                              this.bossSprite.frame = this.byteTableT[phaseTick];
                           }
                           break;
                        }
                        case 17: {
                           int tick = bossElapsed * 60 / 1000;
                           int phaseTick = tick & 0xf;
                           int cycle = tick >> 4;
                           if (this.bossSprite.y <= this.bossY << 8) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              this.bossSprite.x = this.bossSprite.baseX - 6144;
                              this.bossSprite.y = this.bossY << 8;
                              this.lastShotTime = param2;
                              int gap = this.playerSprite.y - this.bossSprite.y;
                              if (gap < 0) {
                                 gap = -gap;
                              }

                              if (this.flagJ && gap <= 1024) {
                                 nextState = 12;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y;
                              } else {
                                 nextState = 1;
                              }
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (cycle << 10);
                              this.bossSprite.y = this.bossSprite.baseY - cycle * 2304;
                              this.bossSprite.x -= this.byteTableR[phaseTick] << 8;
                              this.bossSprite.y += this.byteTableS[phaseTick] << 8;
                              this.bossSprite.frame = this.byteTableT[phaseTick];
                           }
                           break;
                        }
                        case 21:
                        case 22:
                        case 23: {
                           // States 21→22→23→24 chain, each emitting an effect when it ends. 24
                           // goes back to walking.
                           int throwState = this.bossSprite.state == 21 ? 22 : this.bossSprite.state == 22 ? 23 : 24;
                           if (bossElapsed > 800) {
                              this.bossSprite.x = this.bossSprite.baseX;
                              if (this.flagJ) {
                                 nextState = 2;
                              } else {
                                 nextState = throwState;
                                 this.addEffect(param2, this.bossSprite.x, this.bossSprite.y, this.bossSprite.facingLeft);
                              }
                           } else if (bossElapsed > 400) {
                              this.bossSprite.frame = 12;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else {
                              this.bossSprite.frame = 13;
                              // For the first 400 ms the boss is pushed 15.25 px (3904) forward,
                              // then held on its base for the next 400 ms.
                              int offset = 3904;
                              if (this.bossSprite.facingLeft) {
                                 offset = -3904;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           }
                           break;
                        }
                        case 24:
                           if (bossElapsed > 800) {
                              nextState = 2;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else if (bossElapsed > 400) {
                              this.bossSprite.frame = 12;
                              this.bossSprite.x = this.bossSprite.baseX;
                           } else {
                              this.bossSprite.frame = 13;
                              int offset = 3904;
                              if (this.bossSprite.facingLeft) {
                                 offset = -3904;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           }
                           break;
                        case 31:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.flagJ) {
                                 nextState = 2;
                              } else {
                                 this.endY = this.bossSprite.y + 13824;
                                 nextState = 34;
                              }
                           }
                           break;
                        case 32:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.flagJ) {
                                 nextState = 2;
                              } else {
                                 this.endY = this.bossSprite.y + 13824;
                                 nextState = 33;
                              }
                           }
                           break;
                        case 33:
                        case 34: {
                           int tick = bossElapsed * 60 / 1000;
                           // `shortTableS` holds x,y pairs, one per tick, so `tick << 1` picks the
                           // pair and the length must be even. Past the table the last pair is
                           // kept and the boss falls 1036 units (about 4 px) per tick.
                           if (tick << 1 >= this.shortTableS.length) {
                              int fallTicks = tick - (this.shortTableS.length >> 1);
                              int offset = 1344 + this.shortTableS[this.shortTableS.length - 2];
                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY + fallTicks * 1036;
                              this.bossSprite.y += this.shortTableS[this.shortTableS.length - 2 + 1];
                              // Landing on `endY` shakes the view and plays the landing sound.
                              // State 33 (double drop) then faces the player and falls one more
                              // floor as 34; 34 ends in 35.
                              if (this.bossSprite.y >= this.endY) {
                                 this.currentFrames = this.byteTableF;
                                 GameScreen.playSongByte((byte) 13);
                                 GameScreen.vibrate2(250);
                                 this.lastTick = param2;
                                 this.bossSprite.baseX = this.bossSprite.x;
                                 this.bossSprite.baseY = this.bossSprite.y = this.endY;
                                 if (this.bossSprite.state == 34) {
                                    nextState = 35;
                                 } else {
                                    this.bossSprite.facingLeft = this.bossSprite.x > this.playerSprite.x;
                                    this.endY = this.bossSprite.y + 13824;
                                    nextState = 34;
                                 }
                              }
                           } else {
                              this.bossSprite.frame = 13;
                              int offset = 1344 + this.shortTableS[tick << 1];
                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY + this.shortTableS[(tick << 1) + 1];
                           }
                           break;
                        }
                        case 35:
                           if (bossElapsed < 333) {
                              int offset;
                              if (bossElapsed < 266) {
                                 int tick = (bossElapsed - 266) * 60 / 1000;
                                 offset = (tick << 6) + 3840;
                                 if ((tick & 1) != 0) {
                                    this.bossSprite.frame = 9;
                                 } else {
                                    this.bossSprite.frame = 8;
                                 }
                              } else {
                                 offset = 4352;
                                 this.bossSprite.frame = 8;
                              }

                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                           } else {
                              this.bossSprite.frame = 2;
                              int offset = 1792;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1792;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 1;
                           }
                           break;
                        case 41:
                           if (bossElapsed < 333) {
                              this.bossSprite.frame = 13;
                              int offset = 1344;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1344;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                           } else if (this.flagJ) {
                              nextState = 2;
                           } else {
                              nextState = 42;
                              GameScreen.playSongByte((byte) 19);
                           }
                           break;
                        case 42:
                           if (bossElapsed < 666) {
                              int offset;
                              if (bossElapsed < 533) {
                                 int tick = (bossElapsed - 533) * 60 / 1000;
                                 offset = (tick << 6) + 3840;
                                 if ((tick & 1) != 0) {
                                    this.bossSprite.frame = 9;
                                 } else {
                                    this.bossSprite.frame = 8;
                                 }
                              } else {
                                 offset = 4352;
                                 this.bossSprite.frame = 8;
                              }

                              if (this.bossSprite.facingLeft) {
                                 offset = -offset;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                           } else {
                              this.bossSprite.frame = 2;
                              int offset = 1792;
                              if (this.bossSprite.facingLeft) {
                                 offset = -1792;
                              }

                              this.bossSprite.x = this.bossSprite.baseX + offset;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 1;
                           }
                           break;
                        case 61: {
                           int tick = bossElapsed * 60 / 1000;
                           // `cellOffset` and `colOffsets` are read with the same tick, so
                           // `colOffsets` needs at least `cellOffset.length` entries. This state
                           // uses half the x offset of states 71/72.
                           if (tick < this.cellOffset.length) {
                              this.bossSprite.x = this.bossSprite.baseX - (this.cellOffset[tick] >> 1);
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - (this.cellOffset[this.cellOffset.length - 1] >> 1);
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[this.cellOffset.length - 1];
                              int extraTicks = tick - this.cellOffset.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           // Mirrors the player's state 77: `alertTime` is set once at 27 px above
                           // the target and the landing happens at 9 px above `endY`.
                           if (this.alertTime == -1 && this.bossSprite.y >= this.endY - 27 << 8) {
                              this.alertTime = param2;
                           }

                           // The table's final x offset is folded into `baseX` so the next state
                           // starts from the landed position.
                           if (this.bossSprite.y >= this.endY - 9 << 8) {
                              this.bossSprite.frame = 0;
                              nextState = 62;
                              this.bossSprite.baseX -= this.cellOffset[this.cellOffset.length - 1] >> 1;
                              this.bossSprite.y = this.bossSprite.baseY = this.endY - 9 << 8;
                           }
                           break;
                        }
                        case 62:
                           this.bossSprite.frame = 3;
                           break;
                        case 63: {
                           this.bossSprite.frame = 6;
                           int rise = this.bossSprite.baseY - 44544;
                           if (bossTime >= 433) {
                              this.bossSprite.baseY -= rise;
                              this.bossSprite.y = this.bossSprite.baseY;
                              nextState = 64;
                              break;
                           }

                           this.bossSprite.y = this.bossSprite.baseY - rise * bossTime / 433;
                           break;
                        }
                        case 64: {
                           this.bossSprite.frame = 6;
                           int peakY = 38976;
                           int fallTime = bossTime - 167;
                           int arc = (this.bossSprite.baseY - peakY) / 167 * (fallTime * fallTime / 167);
                           this.bossSprite.y = peakY + arc;
                           if (fallTime > 0 && this.bossSprite.y >= 44544) {
                              this.bossSprite.baseY = this.bossSprite.y;
                              nextState = 65;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                           }
                           break;
                        }
                        case 65:
                           this.bossSprite.y = this.bossSprite.baseY + bossTime * 174 / 4;
                           this.bossSprite.frame = 6;
                           if (this.bossSprite.y >= 44544) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseY = 44544;
                              this.bossSprite.y = 44544;
                              this.currentFrames = this.byteTableF;
                              GameScreen.playSongByte((byte) 13);
                              GameScreen.vibrate2(250);
                              this.lastTick = param2;
                           }
                           break;
                        case 71: {
                           int tick = bossElapsed * 60 / 1000;
                           if (tick < this.cellOffset.length) {
                              this.bossSprite.x = this.bossSprite.baseX - this.cellOffset[tick];
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX - this.cellOffset[this.cellOffset.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[this.cellOffset.length - 1];
                              int extraTicks = tick - this.cellOffset.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           if (this.bossSprite.y >= this.bossSprite.baseY) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseX -= this.cellOffset[this.cellOffset.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY;
                           }
                           break;
                        }
                        case 72: {
                           int tick = bossElapsed * 60 / 1000;
                           if (tick < this.cellOffset.length) {
                              this.bossSprite.x = this.bossSprite.baseX + this.cellOffset[tick];
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[tick];
                           } else {
                              this.bossSprite.x = this.bossSprite.baseX + this.cellOffset[this.cellOffset.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY - this.colOffsets[this.cellOffset.length - 1];
                              int extraTicks = tick - this.cellOffset.length;
                              this.bossSprite.y += extraTicks * 2400 / 4;
                           }

                           if (this.bossSprite.y >= this.bossSprite.baseY) {
                              this.bossSprite.frame = 0;
                              nextState = 2;
                              this.bossSprite.baseX += this.cellOffset[this.cellOffset.length - 1];
                              this.bossSprite.y = this.bossSprite.baseY;
                           }
                           break;
                        }
                        case 81: {
                           // Divides by 16000, giving one tick every 266.7 ms. Tick 28 (about 7.5
                           // s) ends the state, and from tick 2 the facing flips on every tick.
                           int tick = bossElapsed * 60 / 16000;
                           if (tick >= 28) {
                              nextState = 82;
                           }

                           if (tick >= 2) {
                              this.bossSprite.facingLeft = (1 & tick) == 1;
                           }

                           this.bossSprite.frame = 10;
                           break;
                        }
                        case 82: {
                           int tick = bossElapsed * 60 / 1000;
                           short lift = 0;
                           // Lift offsets in four windows: ticks 1–11 and 33–43 read `frameTableM`
                           // (11 entries needed), ticks 22–28 and 54–60 read `frameTableN` (7
                           // entries). Outside them the boss sits on `baseY`.
                           if (tick >= 1 && tick <= 11) {
                              lift = this.frameTableM[tick - 1];
                           }

                           if (tick >= 22 && tick <= 28) {
                              lift = this.frameTableN[tick - 22];
                           }

                           if (tick >= 33 && tick <= 43) {
                              lift = this.frameTableM[tick - 33];
                           }

                           if (tick >= 54 && tick <= 60) {
                              lift = this.frameTableN[tick - 54];
                           }

                           this.bossSprite.y = this.bossSprite.baseY - lift;
                           this.bossSprite.frame = 18;
                           // Ends after 70 ticks, about 1167 ms, turning around.
                           if (tick >= 70) {
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              nextState = 2;
                           }
                           break;
                        }
                        case 91: {
                           // Slides against its facing at 48 units per ms: 100 ms gives 4800,
                           // about 18.75 px.
                           int offset = (bossElapsed << 5) * 6 / 4;
                           if (!this.bossSprite.facingLeft) {
                              offset = -offset;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + offset;
                           int column = this.bossSprite.x >> 8;
                           // The first 100 ms are exempt, so a start already near the edge does
                           // not bounce at once. The bounce zone is twice `hitWidth` from either
                           // side of a 240-px field.
                           if (bossElapsed > 100 && (column > 240 - (this.bossSprite.hitWidth << 1) || column < this.bossSprite.hitWidth << 1)) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              // The first bounce also lifts the boss 24 px; the second (state 92)
                              // keeps its height.
                              this.bossSprite.baseY = this.bossSprite.y = this.bossSprite.y - 6144;
                              if (!this.bossSprite.facingLeft) {
                                 this.currentFrames = this.byteTableG;
                              } else {
                                 this.currentFrames = this.byteTableH;
                              }

                              this.lastTick = param2;
                              nextState = 92;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              GameScreen.vibrate2(250);
                           }
                           break;
                        }
                        case 92: {
                           int offset = (bossElapsed << 5) * 6 / 4;
                           if (!this.bossSprite.facingLeft) {
                              offset = -offset;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + offset;
                           int column = this.bossSprite.x >> 8;
                           if (bossElapsed > 100 && (column > 240 - (this.bossSprite.hitWidth << 1) || column < this.bossSprite.hitWidth << 1)) {
                              this.bossSprite.baseX = this.bossSprite.x;
                              this.bossSprite.baseY = this.bossSprite.y;
                              if (this.bossSprite.facingLeft) {
                                 this.currentFrames = this.byteTableG;
                              } else {
                                 this.currentFrames = this.byteTableH;
                              }

                              this.lastTick = param2;
                              nextState = 93;
                              this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                              GameScreen.vibrate2(250);
                           }
                           break;
                        }
                        case 93: {
                           // Drop at 36 units per ms (100 ms gives 3600, about 14 px). x drifts by
                           // half of that toward the middle: leftward when right of 120 px.
                           int drop = (bossElapsed * 6 << 2) * 6 / 4;
                           this.bossSprite.y = this.bossSprite.baseY + drop;
                           // The drift sign is chosen from the current x: right of 120 px it is
                           // negated toward the left.
                           if (this.bossSprite.x > 30720) {
                              drop = -drop;
                           }

                           this.bossSprite.x = this.bossSprite.baseX + (drop >> 1);
                           // Runs once per fall: `deathMarker` must still be -1 and `bossActive`
                           // clear, and `bossActive` is set here.
                           if (this.bossSprite.y > this.screenHeight << 8 && this.deathMarker == -1 && !this.bossActive) {
                              this.deathMarker = param2;
                              this.animTick = this.bossSprite.x;
                              this.scheduleAction(3000, 1, param2, this.bossSprite.x, this.bossSprite.y - 12288, (byte) 15);
                              GameScreen.vibrate2(250);
                              this.bossActive = true;
                           }

                           // The state ends when the hit box top leaves the bottom of the screen,
                           // which can be after the award above.
                           if (this.bossSprite.y + (this.bossSprite.hitTop << 8) > this.screenHeight << 8) {
                              nextState = 94;
                           }

                           // 64-ms steps through frames 15,14,14,15, flipping the facing every two
                           // steps.
                           switch (bossElapsed >> 6 & 3) {
                              case 0:
                                 this.bossSprite.frame = 15;
                                 this.bossSprite.facingLeft = true;
                                 break;
                              case 1:
                                 this.bossSprite.frame = 14;
                                 this.bossSprite.facingLeft = true;
                                 break;
                              case 2:
                                 this.bossSprite.frame = 14;
                                 this.bossSprite.facingLeft = false;
                                 break;
                              case 3:
                                 this.bossSprite.frame = 15;
                                 this.bossSprite.facingLeft = false;
                                 break;
                              default:
                                 break;
                           }
                           break;
                        }
                        case 94:
                           // After 3 s, unless `flagJ` holds, the boss restarts at x 220 px and 54
                           // px below row 282, then rises back by the table in state 95.
                           if (bossElapsed > 3000 && !this.flagJ) {
                              this.bossSprite.x = 56320;
                              this.bossSprite.baseX = 56320;
                              this.bossSprite.y = 72192;
                              this.bossSprite.baseY = 72192;
                              this.bossSprite.y += 13824;
                              nextState = 95;
                           }
                           break;
                        case 95: {
                           // One tick per 133 ms (60/8000). Sixteen ticks index `shortTableQ`,
                           // `byteTableY` and `trackEnabled`, each of which needs 16 entries.
                           int tick = bossElapsed * 60 / 8000;
                           if (tick < 16) {
                              this.bossSprite.y = this.bossSprite.baseY + this.shortTableQ[tick];
                              this.bossSprite.frame = this.byteTableY[tick];
                              this.bossSprite.facingLeft = GameScreen.trackEnabled[tick];
                           } else {
                              nextState = 2;
                              this.bossSprite.y = this.bossSprite.baseY;
                              this.bossSprite.facingLeft = true;
                              this.anchorX = 750 + this.nextPositiveInt() % 1250;
                           }
                           break;
                        }
                        default:
                           break;
                     }

                     // Unlike the player, the boss does not wrap at the sides: it turns and is
                     // clamped to 5 px or 235 px.
                     if (this.bossSprite.facingLeft && (this.bossSprite.x >> 8 == 0 || this.bossSprite.x >> 8 > 240)) {
                        this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                        this.bossSprite.x = 1280;
                     }

                     // Facing right past 240 px turns the boss back and clamps it to 235 px.
                     if (!this.bossSprite.facingLeft && this.bossSprite.x >> 8 > 240) {
                        this.bossSprite.facingLeft = !this.bossSprite.facingLeft;
                        this.bossSprite.x = 60160;
                     }

                     // All state changes go through `nextState` and are applied only here,
                     // together with a clock restart. A state that also sets `startTime` itself is
                     // still restarted here when the state number changes.
                     if (this.bossSprite.state != nextState) {
                        this.bossSprite.state = nextState;
                        this.bossSprite.startTime = param2;
                        this.bossSprite.elapsed = 0;
                     }
                     break;
                  }
               }

               this.anchorY = param2;
               if (this.lastUpdateFrame == -1) {
                  this.lastUpdateFrame = param2;
               }

               if (this.activeFrames != null) {
                  if (this.flagJ) {
                     // While `flagJ` or `flagK` holds, the chaser's clock is re-derived from its
                     // stored elapsed time, so it stays frozen and resumes seamlessly.
                     this.chaserSprite.startTime = param2 - this.chaserSprite.elapsed;
                  } else if (this.flagK) {
                     this.chaserSprite.startTime = param2 - this.chaserSprite.elapsed;
                  } else {
                     if (this.chaserSprite.startTime == -1) {
                        this.chaserSprite.startTime = param2;
                     }

                     int chaserTime = param2 - this.chaserSprite.startTime;
                     this.chaserSprite.elapsed = chaserTime;
                     int nextState = this.chaserSprite.state;
                     switch (this.chaserSprite.state) {
                        case 1:
                           this.chaserSprite.frame = 3;
                           if (chaserTime > 300) {
                              nextState = 2;
                           }
                           break;
                        case 2:
                           this.chaserSprite.frame = 3;
                           if (chaserTime > 300) {
                              int targetX;
                              // Rows of `activeFrames` as used here: [0] target column, [1] flag
                              // bits, [2] detour column, [3] kind and [4] variant of the sprite to
                              // spawn. Bit 4 sends the chaser to the detour column first (state
                              // 9).
                              if ((this.activeFrames[this.frameIndex][1] & 4) != 0) {
                                 nextState = 9;
                                 targetX = this.columnPosition(this.activeFrames[this.frameIndex][2], this.activeFrames[this.frameIndex][1]) << 8;
                              } else {
                                 nextState = 3;
                                 targetX = this.columnPosition(this.activeFrames[this.frameIndex][0], this.activeFrames[this.frameIndex][1]) << 8;
                              }

                              if (this.chaserSprite.x < targetX) {
                                 this.chaserSprite.facingLeft = false;
                              }

                              if (this.chaserSprite.x > targetX) {
                                 this.chaserSprite.facingLeft = true;
                              }

                              this.chaserSprite.baseX = this.chaserSprite.x;
                           }
                           break;
                        case 3: {
                           int targetX = this.columnPosition(this.activeFrames[this.frameIndex][0], this.activeFrames[this.frameIndex][1]) << 8;
                           if (this.chaserSprite.facingLeft) {
                              // Walk speed: 100 ms gives (400×240)/176 = 545 units, about 2.1 px.
                              this.chaserSprite.x = this.chaserSprite.baseX - (chaserTime << 2) * 240 / 176;
                              if (this.chaserSprite.x <= targetX) {
                                 nextState = 4;
                                 this.chaserSprite.x = targetX;
                                 this.chaserSprite.baseX = targetX;
                              }

                              if (GameScreen.isSlotLoaded(9)) {
                                 // The frame steps every 4 px travelled: 4 frames when slot 9 is
                                 // loaded, otherwise 5.
                                 this.chaserSprite.frame = this.chaserSprite.baseX - this.chaserSprite.x >> 10 & 3;
                                 break;
                              }

                              this.chaserSprite.frame = (this.chaserSprite.baseX - this.chaserSprite.x >> 10) % 5;
                              break;
                           }

                           this.chaserSprite.x = this.chaserSprite.baseX + (chaserTime << 2) * 240 / 176;
                           if (this.chaserSprite.x >= targetX) {
                              nextState = 4;
                              this.chaserSprite.x = targetX;
                              this.chaserSprite.baseX = targetX;
                           }

                           if (GameScreen.isSlotLoaded(9)) {
                              this.chaserSprite.frame = this.chaserSprite.x - this.chaserSprite.baseX >> 10 & 3;
                              break;
                           }

                           this.chaserSprite.frame = (this.chaserSprite.x - this.chaserSprite.baseX >> 10) % 5;
                           break;
                        }
                        case 4:
                           this.animateChaser(chaserTime);
                           if (chaserTime > 100) {
                              if (this.chaserSprite.facingLeft) {
                                 if ((this.activeFrames[this.frameIndex][1] & 1) != 0) {
                                    this.chaserSprite.facingLeft = false;
                                    nextState = 5;
                                    break;
                                 }

                                 nextState = 6;
                                 break;
                              }

                              if ((this.activeFrames[this.frameIndex][1] & 1) != 0) {
                                 nextState = 6;
                                 break;
                              }

                              this.chaserSprite.facingLeft = true;
                              nextState = 5;
                           }
                           break;
                        case 5:
                           this.animateChaser(chaserTime);
                           if (chaserTime > 300) {
                              nextState = 6;
                           }
                           break;
                        case 6:
                           this.animateChaser(chaserTime);
                           // Spawning stops at the last row, keeping `frameIndex` within
                           // `activeFrames` after the increment in state 7.
                           if (this.frameIndex < this.activeFrames.length - 1) {
                              boolean ready = true;
                              int busy = -1;
                              if (this.sprites != null) {
                                 for (int index = 0; index < this.spriteCount; index++) {
                                    // Waits while any sprite's low nibble is 1, 2 or 3, or while
                                    // 10 or more enemies are counted. `flagJ` also holds the
                                    // chaser here.
                                    int kind = this.sprites[index].state & 0xf;
                                    if (kind == 1 || kind == 2 || kind == 3) {
                                       busy = index;
                                       break;
                                    }
                                 }
                              }

                              if (busy >= 0) {
                                 ready = false;
                              }

                              if (this.countEnemies() >= 10) {
                                 ready = false;
                              }

                              if (this.flagJ) {
                                 ready = false;
                              }

                              if (ready) {
                                 nextState = 7;
                              }
                           }
                           break;
                        case 7:
                           this.chaserSprite.frame = 4;
                           if (GameScreen.isSlotLoaded(9)) {
                              this.chaserSprite.frame = 5;
                           }

                           // Bit 8 of the flags suppresses the spawn, and the chaser then waits in
                           // state 7. The enemy cap is rechecked because it may have changed
                           // during the wait.
                           if (chaserTime > 300 && (this.activeFrames[this.frameIndex][1] & 8) == 0 && this.countEnemies() < 10) {
                              int spawnX;
                              if (this.chaserSprite.facingLeft) {
                                 spawnX = this.chaserSprite.x - (this.gridHalf << 8);
                              } else {
                                 spawnX = this.chaserSprite.x + (this.gridHalf << 8);
                              }

                              // Parsed as `(1 + kind) << 4`: the high nibble holds kind+1, so it
                              // is never 0, and the low nibble starts at phase 0. Kind 2 gives
                              // state 48.
                              this.addSprite(param2, spawnX, this.baseHeight << 8, this.activeFrames[this.frameIndex][4], 0,
                                    1 + this.activeFrames[this.frameIndex][3] << 4);
                              nextState = 8;
                              this.chaserSprite.frame = 5;
                              // The row is consumed only after a successful spawn.
                              this.frameIndex++;
                           }
                           break;
                        case 8:
                           this.chaserSprite.frame = 5;
                           if (chaserTime > 500) {
                              nextState = 2;
                           }
                           break;
                        case 9: {
                           this.chaserSprite.frame = 3;
                           int targetX = this.columnPosition(this.activeFrames[this.frameIndex][2], this.activeFrames[this.frameIndex][1]) << 8;
                           if (this.chaserSprite.facingLeft) {
                              // Detour speed: 5 units per ms, so 100 ms gives about 2 px. The
                              // frame changes every pixel.
                              this.chaserSprite.x = this.chaserSprite.baseX - chaserTime * 5;
                              if (this.chaserSprite.x <= targetX) {
                                 nextState = 10;
                                 this.chaserSprite.x = targetX;
                                 this.chaserSprite.baseX = targetX;
                              }

                              this.chaserSprite.frame = 3 & this.chaserSprite.baseX - this.chaserSprite.x >> 8;
                              break;
                           }

                           this.chaserSprite.x = this.chaserSprite.baseX + chaserTime * 5;
                           if (this.chaserSprite.x >= targetX) {
                              nextState = 10;
                              this.chaserSprite.x = targetX;
                              this.chaserSprite.baseX = targetX;
                           }

                           this.chaserSprite.frame = 3 & this.chaserSprite.x - this.chaserSprite.baseX >> 8;
                           break;
                        }
                        case 10:
                           this.chaserSprite.frame = 3;
                           if (chaserTime > 300) {
                              nextState = 11;
                              this.chaserSprite.facingLeft = !this.chaserSprite.facingLeft;
                           }
                           break;
                        case 11:
                           this.chaserSprite.frame = 3;
                           if (chaserTime > 300) {
                              int targetX = this.columnPosition(this.activeFrames[this.frameIndex][0], this.activeFrames[this.frameIndex][1]) << 8;
                              if (this.chaserSprite.x < targetX) {
                                 this.chaserSprite.facingLeft = false;
                              }

                              if (this.chaserSprite.x > targetX) {
                                 this.chaserSprite.facingLeft = true;
                              }

                              nextState = 3;
                           }
                           break;
                        default:
                           break;
                     }

                     if (this.chaserSprite.state != nextState) {
                        this.chaserSprite.state = nextState;
                        this.chaserSprite.startTime = param2;
                        this.chaserSprite.elapsed = 0;
                     }

                     this.lastUpdateFrame = param2;
                  }
               }
            }

            // Items, enemies and effects
            if (this.hitTimer < 0) {
               this.hitTimer = param2;
            }

            if (this.sprites != null) {
               for (int index = 0; index < this.spriteCount; index++) {
                  boolean remove = false;
                  int spriteTime = param2 - this.sprites[index].startTime;
                  // States of 16 and up are packed: the low nibble is the phase (0 path, 1 wait, 2
                  // drift, 3 final) and the high nibble the kind. Lower values are plain states
                  // handled further down.
                  if (this.sprites[index].state >= 16) {
                     switch (this.sprites[index].state & 0xf) {
                        case 0:
                        case 1:
                        case 2: {
                           Sprite item = this.sprites[index];
                           int savedX = item.x;
                           // Path sprites can sit whole screen widths to the right (see the
                           // `screenWidth << 9` shift below). x is folded into the screen for the
                           // touch test and restored on both branches.
                           while (item.x >= this.screenWidth << 8) {
                              item.x -= this.screenWidth << 8;
                           }

                           boolean collected;
                           // Each collection counts toward `activeCount`. Reaching `columnCount`
                           // ends the round with code 7.
                           if (item.collidesWith(this.playerSprite)) {
                              this.activeCount++;
                              int points = 50;
                              // Points depend on height: above row 147, 250+200+50 = 500; rows
                              // 147–200, 300; rows 201–254, 100; otherwise 50. `flagJ` doubles
                              // them.
                              if (this.playerSprite.y < 37632) {
                                 points = 250;
                              }

                              if (this.playerSprite.y < 51456) {
                                 points += 200;
                              }

                              if (this.playerSprite.y < 65280) {
                                 points += 50;
                              }

                              if (this.flagJ) {
                                 points += points;
                              }

                              this.activeScene.recordEvent(8);
                              this.scheduleAction(points, 0, param2, item.x, item.y - 3072, (byte) 15);
                              item.x = savedX;
                              collected = true;
                           } else {
                              item.x = savedX;
                              collected = false;
                           }

                           remove = collected;
                           break;
                        }
                        default:
                           break;
                     }

                     // While `flagJ` or `flagK` holds, packed sprites do not advance. Their clocks
                     // are shifted instead, below.
                     if (!this.flagJ && !this.flagK) {
                        pattern:
                        switch (this.sprites[index].state & 0xf) {
                           case 0:
                              if (!remove) {
                                 int[][] motion = GameScreen.getMotionTable(this.sprites[index].variant);
                                 short[][] path;
                                 switch (this.sprites[index].variant) {
                                    case 5:
                                       path = this.shortGridA;
                                       break;
                                    case 6:
                                       path = this.shortGridB;
                                       break;
                                    case 7:
                                       path = this.shortGridC;
                                       break;
                                    case 8:
                                       path = this.shortGridD;
                                       break;
                                    case 9:
                                       path = this.shortGridE;
                                       break;
                                    case 10:
                                       path = this.shortGridF;
                                       break;
                                    case 11:
                                       path = this.shortGridG;
                                       break;
                                    case 12:
                                       path = this.shortGridH;
                                       break;
                                    case 13:
                                       path = this.shortGridI;
                                       break;
                                    case 14:
                                       path = this.shortGridJ;
                                       break;
                                    case 15:
                                       path = this.shortGridK;
                                       break;
                                    case 16:
                                       path = this.shortGridL;
                                       break;
                                    case 17:
                                       path = this.shortGridM;
                                       break;
                                    case 18:
                                       path = this.shortGridN;
                                       break;
                                    case 19:
                                       path = this.shortGridO;
                                       break;
                                    case 20:
                                       path = this.shortGridP;
                                       break;
                                    default:
                                       path = null;
                                       break;
                                 }

                                 if (motion != null) {
                                    int step = 0;
                                    // Walks the step durations in column 0 to find the current
                                    // step and the ms into it. Durations 200, 300 with 350 ms
                                    // elapsed give step 1 and 150 ms remaining.
                                    int remaining;
                                    for (remaining = spriteTime; step < motion.length && remaining >= motion[step][0]; remaining -= motion[step][0], step++) {
                                    }

                                    // Reaching the `baseWidth` row ends the path at once, without
                                    // snapping to the final offset.
                                    if (this.sprites[index].y >= this.baseWidth << 8) {
                                       step = motion.length;
                                    } else if (step >= motion.length) {
                                       this.sprites[index].x = this.sprites[index].baseX + motion[motion.length - 1][1] * this.scaleX;
                                       this.sprites[index].y = this.sprites[index].baseY + motion[motion.length - 1][2] * this.scaleY;
                                       if (motion[motion.length - 1][7] < 0) {
                                          this.sprites[index].x += this.screenWidth << 9;
                                       }
                                    }

                                    if (step >= motion.length) {
                                       // Any time left past the last step carries into the next
                                       // phase, so none is lost.
                                       this.sprites[index].startTime = param2 - remaining;
                                       this.sprites[index].baseX = this.sprites[index].x;
                                       this.sprites[index].baseY = this.sprites[index].y;
                                       this.sprites[index].frame = motion[motion.length - 1][motion[motion.length - 1].length - 1];
                                       if (this.sprites[index].frame < 0) {
                                          this.sprites[index].frame = -this.sprites[index].frame;
                                       }

                                       // Moves the low nibble from phase 0 to phase 1.
                                       this.sprites[index].state++;
                                       GameScreen.playSongByte((byte) 23);
                                       break;
                                    }

                                    // Step progress as a 16-bit fraction: 150 of 600 ms gives
                                    // 16384, a quarter of 65536.
                                    long progress = (remaining << 16) / motion[step][0];
                                    this.interpolateIntPoint(motion, step, progress, this.sprites[index].baseX, this.sprites[index].baseY);
                                    this.sprites[index].x = this.outX;
                                    this.sprites[index].y = this.outY;
                                    switch (this.sprites[index].state & 0xf0) {
                                       case 16:
                                       case 32:
                                          this.sprites[index].frame = GameScreen.lookupCurve(motion, step, progress);
                                          if (this.sprites[index].frame < 0) {
                                             this.sprites[index].frame = -this.sprites[index].frame;
                                          }
                                          break pattern;
                                       case 48:
                                       case 64:
                                       case 80:
                                       case 96:
                                          if (step < 2) {
                                             this.sprites[index].frame = -15;
                                             this.sprites[index].y += 2560;
                                             break pattern;
                                          }

                                          // Frame base for kinds 3–6: `(state & 0xf0) >> 3` + 4,
                                          // so state 48 gives 10 and 96 gives 16. Phases 1 and 2
                                          // add 1 on alternating 256-ms halves.
                                          this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                          break pattern;
                                       case 112:
                                          this.sprites[index].frame = GameScreen.lookupCurve(motion, step, progress);
                                          break pattern;
                                       default:
                                          break pattern;
                                    }
                                 }

                                 int step = 0;
                                 int remaining;
                                 for (remaining = spriteTime; step < path.length && remaining >= path[step][0]; remaining -= path[step][0], step++) {
                                 }

                                 if (this.sprites[index].y >= this.baseWidth << 8) {
                                    step = path.length;
                                 } else if (step >= path.length) {
                                    this.sprites[index].x = this.sprites[index].baseX + path[path.length - 1][1] * this.scaleX;
                                    this.sprites[index].y = this.sprites[index].baseY + path[path.length - 1][2] * this.scaleY;
                                    if (path[path.length - 1][7] < 0) {
                                       this.sprites[index].x += this.screenWidth << 9;
                                    }
                                 }

                                 if (step >= path.length) {
                                    this.sprites[index].startTime = param2 - remaining;
                                    this.sprites[index].baseX = this.sprites[index].x;
                                    this.sprites[index].baseY = this.sprites[index].y;
                                    this.sprites[index].frame = path[path.length - 1][path[path.length - 1].length - 1];
                                    if (this.sprites[index].frame < 0) {
                                       this.sprites[index].frame = -this.sprites[index].frame;
                                    }

                                    this.sprites[index].state++;
                                    GameScreen.playSongByte((byte) 23);
                                    break;
                                 }

                                 long progress = (remaining << 16) / path[step][0];
                                 this.interpolateShortPoint(path, step, progress, this.sprites[index].baseX, this.sprites[index].baseY);
                                 this.sprites[index].x = this.outX;
                                 this.sprites[index].y = this.outY;
                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                    case 32:
                                       this.sprites[index].frame = GameScreen.lookupShortCurve(path, step, progress);
                                       if (this.sprites[index].frame < 0) {
                                          this.sprites[index].frame = -this.sprites[index].frame;
                                       }
                                       break;
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                       if (step < 2) {
                                          this.sprites[index].frame = -15;
                                          this.sprites[index].y += 2560;
                                          break;
                                       }

                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       break;
                                    case 112:
                                       this.sprites[index].frame = GameScreen.lookupShortCurve(path, step, progress);
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 1:
                              if (!remove) {
                                 // After 3 s the sprite moves to phase 2, unless bit 0x20 of the
                                 // engine flags holds it in place.
                                 if (spriteTime > 3000 && (this.engine.flags & 0x20) == 0) {
                                    this.sprites[index].startTime = param2;
                                    this.sprites[index].state++;
                                    GameScreen.playSongByte((byte) 23);
                                    break;
                                 }

                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                       // Alternates every 256 ms on bit 8 of the elapsed time.
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame = 7;
                                          break;
                                       }

                                       this.sprites[index].frame = 0;
                                       break;
                                    case 32:
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                    case 112:
                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame++;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 2:
                              if (!remove) {
                                 if (this.sprites[index].y >= this.boardRight << 8) {
                                    this.sprites[index].startTime = param2;
                                    this.sprites[index].state++;
                                    break;
                                 }

                                 // Drops at `driftRate`/256 units per ms until the `boardRight`
                                 // row, then moves to phase 3.
                                 this.sprites[index].y = this.sprites[index].baseY + (spriteTime * this.driftRate >> 8);
                                 switch (this.sprites[index].state & 0xf0) {
                                    case 16:
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame = 7;
                                          break;
                                       }

                                       this.sprites[index].frame = 0;
                                       break;
                                    case 32:
                                    case 48:
                                    case 64:
                                    case 80:
                                    case 96:
                                    case 112:
                                       this.sprites[index].frame = ((this.sprites[index].state & 0xf0) >> 3) + 4;
                                       if ((spriteTime & 0x100) == 0) {
                                          this.sprites[index].frame++;
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                              }
                              break;
                           case 3:
                              if (spriteTime > 5000) {
                                 remove = true;
                                 break;
                              }

                              this.updateSpriteFrame(index, spriteTime);
                              break;
                           default:
                              break;
                        }
                     } else {
                        // Frozen sprites have their start moved forward by the time since the last
                        // sprite pass, so their elapsed time does not grow.
                        this.sprites[index].startTime += param2 - this.hitTimer;
                     }
                  } else {
                     update:
                     switch (this.sprites[index].state) {
                        case 4:
                        case 5: {
                           // Horizontal speed of 24 units per ms (100 ms gives 2400, about 9.4
                           // px). State 4 moves left and state 5 right.
                           int offset = (spriteTime << 4) * 6 / 4;
                           if (this.sprites[index].state == 4) {
                              offset = -offset;
                           }

                           int oldX = this.sprites[index].x;
                           int newX = this.sprites[index].baseX + offset;
                           boolean struck = this.playerSprite.strikes(this.sprites[index]) && this.playerSprite.frame == 12;
                           // A sprite that crosses the player's x between two frames still counts
                           // as struck when the player faces it on frame 12, even if no overlap
                           // was sampled.
                           if ((oldX > this.playerSprite.x && newX < this.playerSprite.x || oldX < this.playerSprite.x && newX > this.playerSprite.x)
                                 && this.playerSprite.frame == 12) {
                              if (this.playerSprite.facingLeft && this.sprites[index].state == 5 && this.playerSprite.strikes(this.sprites[index])) {
                                 struck = true;
                              }

                              if (!this.playerSprite.facingLeft && this.sprites[index].state == 4 && this.playerSprite.strikes(this.sprites[index])) {
                                 struck = true;
                              }
                           }

                           if (struck) {
                              this.sprites[index].startTime = param2;
                              this.sprites[index].state = 6;
                              this.activeScene.recordEvent(10);
                              this.scheduleAction(100, 0, param2, this.sprites[index].x, this.sprites[index].y - 6144, (byte) 11);
                              break;
                           }

                           this.sprites[index].x = this.sprites[index].baseX + offset;
                           if (this.sprites[index].x < 0) {
                              remove = true;
                           }

                           if (this.sprites[index].x > this.screenWidth << 8) {
                              remove = true;
                           }

                           int age = param2 - this.sprites[index].startTime;
                           this.sprites[index].frame = 5 + (3 & age >> 8);
                           break;
                        }
                        case 6:
                           if (spriteTime > 1000) {
                              remove = true;
                           }
                           break;
                        case 9:
                           if (spriteTime > 2000) {
                              remove = true;
                           }
                           break;
                        case 10:
                           this.sprites[index].facingLeft = (spriteTime & 0x80) != 0;
                           if (spriteTime > 4000) {
                              remove = true;
                           }
                           break;
                        case 11:
                           if (spriteTime < 383) {
                              this.sprites[index].frame = 0;
                              if ((spriteTime & 0x100) != 0) {
                                 this.sprites[index].facingLeft = false;
                                 break;
                              }

                              this.sprites[index].facingLeft = true;
                              break;
                           }

                           if (spriteTime < 750) {
                              this.sprites[index].frame = 1;
                           } else if (spriteTime < 1000) {
                              this.sprites[index].frame = 2;
                           } else {
                              this.sprites[index].startTime = param2;
                              this.sprites[index].state = 12;
                              this.addEffect(param2, this.sprites[index].x, this.sprites[index].y, this.sprites[index].x > this.screenWidth << 7);
                           }

                           if (this.sprites[index].x < this.screenWidth << 7) {
                              this.sprites[index].facingLeft = false;
                              break;
                           }

                           this.sprites[index].facingLeft = true;
                           break;
                        case 12:
                           if (spriteTime > 300) {
                              this.sprites[index].frame = 0;
                              if ((spriteTime & 0x100) != 0) {
                                 this.sprites[index].facingLeft = false;
                              } else {
                                 this.sprites[index].facingLeft = true;
                              }
                           }

                           if (spriteTime > 1300) {
                              remove = true;
                           }
                           break;
                        case 13: {
                           // Frame 3 only ever comes from the strike below, because the cycle
                           // further down maps 3 to 1. A struck sprite lingers 1.3 s and then
                           // delays the next one by 3 s.
                           if (this.sprites[index].frame == 3) {
                              if (spriteTime > 1300) {
                                 this.nextTick = param2 + 3000;
                                 remove = true;
                              }
                              break;
                           }

                           // Under `flagJ`, plain contact also counts as a strike.
                           if (this.playerSprite.strikes(this.sprites[index]) && this.playerSprite.frame == 12
                                 || this.flagJ && (this.playerSprite.overlaps(this.sprites[index]) || this.playerSprite.strikes(this.sprites[index]))) {
                              this.sprites[index].startTime = param2;
                              this.sprites[index].frame = 3;
                              this.scheduleAction(1000, 0, param2, this.sprites[index].x + 1792, this.sprites[index].y - 6144, (byte) 11);
                              this.activeScene.recordEvent(9);
                              break;
                           }

                           // Jumps to the next sprite after shifting the clock. This is safe only
                           // because nothing was removed in this pass for this sprite.
                           if (this.flagK) {
                              this.sprites[index].startTime += param2 - this.hitTimer;
                              continue;
                           }

                           short[][] path;
                           switch (this.sprites[index].variant) {
                              case 1:
                                 path = this.flagGrid;
                                 break;
                              default:
                                 path = this.shortGridQ;
                                 break;
                           }

                           int step = 0;
                           // Same step walk as the packed paths. Running off the end of the path
                           // removes the sprite.
                           int remaining;
                           for (remaining = spriteTime; step < path.length && remaining >= path[step][0]; remaining -= path[step][0], step++) {
                           }

                           // Ending the path also delays the next state-13 spawn by 3 s, the same
                           // as a strike.
                           if (step >= path.length) {
                              remove = true;
                              this.nextTick = param2 + 3000;
                           } else {
                              this.interpolateShortPoint(path, step, (remaining << 16) / path[step][0], this.sprites[index].baseX,
                                    this.sprites[index].baseY);
                              this.sprites[index].x = this.outX;
                              this.sprites[index].y = this.outY;
                           }

                           // Frame cycles 0,1,2,1 every 256 ms, keeping 3 reserved for the struck
                           // look.
                           this.sprites[index].frame = 3 & spriteTime >> 8;
                           if (this.sprites[index].frame == 3) {
                              this.sprites[index].frame = 1;
                           }
                           break;
                        }
                        case 14:
                           this.sprites[index].frame = spriteTime >> 7;
                           if (spriteTime > 300 && this.sprites[index].variant == 0) {
                              GameScreen.playSongByte((byte) 21);
                              this.sprites[index].variant = 1;
                           }

                           if (this.playerSprite.overlaps(this.sprites[index])) {
                              int points = 50;
                              if (this.playerSprite.y < 37632) {
                                 points = 250;
                              }

                              if (this.playerSprite.y < 51456) {
                                 points += 200;
                              }

                              if (this.playerSprite.y < 65280) {
                                 points += 50;
                              }

                              if (this.flagJ) {
                                 points += points;
                              }

                              this.setNightMode(true);
                              this.phaseTimer = -1;
                              this.comboTimer = param2 - 5000;
                              this.activeCount++;
                              // Collecting the last one records the end time and a time bonus on
                              // top of the points.
                              if (this.activeCount >= this.columnCount) {
                                 this.bonusEnd = param2;
                                 // The remaining time is rounded down to whole seconds: at 61234
                                 // ms the bonus is 1000×28 = 28000.
                                 this.bonusTime = 1000 * ((90000 - param2) / 1000);
                                 this.scheduleBonusAction(points + this.bonusTime, points, 0, param2, this.playerSprite.x, this.playerSprite.y - 3072, (byte) 15);
                              } else {
                                 this.scheduleAction(points, 0, param2, this.playerSprite.x, this.playerSprite.y - 3072, (byte) 15);
                              }

                              this.activeScene.recordEvent(13);
                              remove = true;
                           }
                           break;
                        case 15: {
                           if (this.cooldownC < 0) {
                              this.cooldownC = param2;
                           }

                           // `cooldownC` serves as the previous-update time for this motion, and
                           // -1 restarts it. The delta is clamped to 0–300 ms so a stall cannot
                           // jump the sprite.
                           int frameDelta = param2 - this.cooldownC;
                           if (frameDelta < 0) {
                              frameDelta = 0;
                           }

                           if (frameDelta > 300) {
                              frameDelta = 300;
                           }

                           // Movement is x 4 units for each unit of y, for example 33 ms giving
                           // 264 down and 1056 across.
                           int step = frameDelta << 3;
                           this.cooldownC = param2;
                           switch (this.sprites[index].variant) {
                              case 0:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.sprites[index].baseX) {
                                    this.sprites[index].x += step << 2;
                                    this.sprites[index].y += step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = param2;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].variant = 2;
                                 break update;
                              case 1:
                                 this.sprites[index].facingLeft = true;
                                 if (this.sprites[index].x > this.sprites[index].baseX) {
                                    this.sprites[index].x -= step << 2;
                                    this.sprites[index].y += step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = param2;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].variant = 2;
                                 break update;
                              case 2:
                                 // After 10 s the sprite leaves toward the side away from the
                                 // player: variant 4 goes left when the player is right of centre.
                                 if (spriteTime > 10000) {
                                    this.sprites[index].startTime = param2;
                                    if (this.playerSprite.x > this.screenWidth << 7) {
                                       this.sprites[index].variant = 4;
                                    } else {
                                       this.sprites[index].variant = 3;
                                    }
                                 }

                                 // A strike freezes play (`flagK`) and sets `flagO`, which stops
                                 // further spawns of this kind. The player is placed 23 px (5888)
                                 // beside the sprite.
                                 if (this.playerSprite.strikes(this.sprites[index])) {
                                    this.flagO = true;
                                    this.activeScene.recordEvent(16);
                                    this.scheduleAction(50, 0, param2, this.sprites[index].x, this.sprites[index].y - 6144, (byte) 15);
                                    this.sprites[index].startTime = param2;
                                    this.sprites[index].variant = 5;
                                    this.flagK = true;
                                    this.playerSprite.frame = 17;
                                    if (this.playerSprite.facingLeft) {
                                       this.sprites[index].facingLeft = false;
                                       this.playerSprite.x = this.sprites[index].x + 5888;
                                       break update;
                                    }

                                    this.sprites[index].facingLeft = true;
                                    this.playerSprite.x = this.sprites[index].x - 5888;
                                    break update;
                                 }
                                 break;
                              case 3:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.screenWidth << 8) {
                                    this.sprites[index].x += step << 2;
                                    this.sprites[index].y -= step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 remove = true;
                                 break update;
                              case 4:
                                 this.sprites[index].facingLeft = true;
                                 if (this.sprites[index].x > 0) {
                                    this.sprites[index].x -= step << 2;
                                    this.sprites[index].y -= step;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 remove = true;
                                 break update;
                              case 5:
                                 // After 2 s the sprite carries toward the placement found by
                                 // `findPlacement`. The per-step rate is the distance divided by
                                 // 64 (`>> 6`), applied to a `step` that is itself scaled back by
                                 // 64.
                                 if (spriteTime > 2000) {
                                    this.sprites[index].startTime = param2;
                                    this.findPlacement(419, 0);
                                    this.sprites[index].baseX = this.cameraX << 8;
                                    // `cameraX`/`cameraY` hold the result of the `findPlacement`
                                    // call just above and are read right after it.
                                    this.sprites[index].baseY = this.cameraY << 8;
                                    this.cursorX = this.sprites[index].baseX - this.sprites[index].x >> 6;
                                    this.cursorY = this.sprites[index].baseY - this.sprites[index].y >> 6;
                                    this.sprites[index].variant = 6;
                                    this.playerSprite.frame = 0;
                                 }
                                 break update;
                              case 6:
                                 this.sprites[index].facingLeft = false;
                                 if (this.sprites[index].x < this.sprites[index].baseX) {
                                    this.sprites[index].x += step * this.cursorX >> 6;
                                    this.sprites[index].y += step * this.cursorY >> 6;
                                    this.sprites[index].frame = spriteTime >> 7 & 1;
                                    break update;
                                 }

                                 this.sprites[index].startTime = param2;
                                 this.sprites[index].x = this.sprites[index].baseX;
                                 this.sprites[index].y = this.sprites[index].baseY;
                                 this.sprites[index].variant = 7;
                                 // Ends the freeze. The step clock is also cleared so the player's
                                 // first move does not include the whole frozen time.
                                 this.bounceTimer = -1;
                                 this.flagK = false;
                                 break update;
                              case 7:
                                 break;
                              default:
                                 break update;
                           }

                           // Idle look: the facing flips every 2048 ms. Within each 16 × 128 ms
                           // cycle, slots 10–15 show frame 2 and the others alternate 0 and 1.
                           this.sprites[index].facingLeft = (spriteTime & 0x800) == 0;
                           int cycle = 0xf & spriteTime >> 7;
                           int idleFrame;
                           if (cycle >= 10) {
                              idleFrame = 2;
                           } else {
                              idleFrame = 1 & cycle;
                           }

                           this.sprites[index].frame = idleFrame;
                           break;
                        }
                        default:
                           break;
                     }
                  }

                  if (remove) {
                     // Removal keeps the list packed by copying later entries down. Decrementing
                     // `index` makes the entry moved into this slot run in the same pass.
                     for (int next = index; next < this.spriteCount - 1; next++) {
                        this.sprites[next].copyFrom(this.sprites[next + 1]);
                     }

                     this.spriteCount--;
                     // `index` can drop to -1 here; the loop's increment brings it back to 0.
                     index--;
                  }
               }

               // Marks the end of this pass; the freeze shifts above measure from it.
               this.hitTimer = param2;
            }

            if (this.activeFrames == null) {
               // The `flagJ` period lasts 10 s from `comboTimer`.
               if (this.flagJ && this.comboTimer < param2 - 10000) {
                  this.setNightMode(false);
               }

               this.flashState = 0;
               int pending = 0;
               if (this.sprites != null) {
                  for (int index = 0; index < this.spriteCount; index++) {
                     if (this.sprites[index].state == 14) {
                        pending++;
                     }
                  }
               }

               // `active` becomes nonzero when a state-14 sprite exists or any queue slot is still
               // filled. A new batch is drawn only when both are empty.
               int active = pending;
               if (this.indexArray != null) {
                  for (int index = 0; index < this.indexArray.length; index++) {
                     if (this.indexArray[index] >= 0) {
                        active = 1;
                     }
                  }
               }

               // Choose the next batch of distinct, unused placements
               if (active == 0) {
                  // Backdating by 20 s opens the 1.5 s spawn gate below at once.
                  this.cooldownA = param2 - 20000;
                  int placements = this.countPlacements(411);
                  // Batch of 1–4 placements, capped to those still to be collected. `picks`
                  // therefore needs 4 slots.
                  int batch = 1 + (this.nextPositiveInt() & 3);
                  if (batch > this.columnCount - this.activeCount) {
                     batch = this.columnCount - this.activeCount;
                  }

                  if (this.indexArray == null) {
                     this.indexArray = new int[this.columnCount];
                     for (int index = 0; index < this.columnCount; index++) {
                        this.indexArray[index] = -1;
                     }
                  }

                  if (this.flagArray == null) {
                     this.flagArray = new boolean[this.columnCount];
                     for (int index = 0; index < this.columnCount; index++) {
                        this.flagArray[index] = false;
                     }
                  }

                  int[] picks = new int[4];
                  for (int pick = 0; pick < batch; pick++) {
                     boolean retry = true;
                     // A draw repeats until it is neither already in this batch nor flagged from
                     // the previous batch. That needs enough unflagged placements to exist.
                     while (retry) {
                        retry = false;
                        picks[pick] = (0xfff & this.nextPositiveInt()) % placements;
                        for (int earlier = 0; earlier < pick; earlier++) {
                           if (picks[pick] == picks[earlier]) {
                              retry = true;
                           }
                        }

                        // Skipping flagged placements keeps a new batch from repeating the
                        // previous one.
                        if (this.flagArray[picks[pick]]) {
                           retry = true;
                        }
                     }

                     for (int slot = 0; slot < this.indexArray.length; slot++) {
                        if (this.indexArray[slot] < 0) {
                           this.indexArray[slot] = picks[pick];
                           break;
                        }
                     }
                  }

                  // After drawing, the flags are rebuilt to mark exactly the queued placements.
                  // The next batch therefore avoids them.
                  for (int index = 0; index < this.columnCount; index++) {
                     this.flagArray[index] = false;
                  }

                  for (int index = 0; index < this.indexArray.length; index++) {
                     if (this.indexArray[index] >= 0) {
                        this.flagArray[this.indexArray[index]] = true;
                     }
                  }
               }

               // Queued placements become sprites at most one per 1.5 s, and only while the player
               // is vertically away from them.
               if (this.indexArray != null && this.cooldownA < param2 - 1500) {
                  for (int index = 0; index < this.indexArray.length; index++) {
                     if (this.indexArray[index] >= 0) {
                        this.findPlacement(411, this.indexArray[index]);
                        int distance = this.playerSprite.y - (this.cameraY << 8);
                        if (distance < 0) {
                           distance = -distance;
                        }

                        // `>> 7` gives half-pixels, so the spawn needs more than 54 of them, about
                        // 27.5 px.
                        if (distance >> 7 > 54) {
                           this.addSprite(param2, this.cameraX << 8, this.cameraY << 8, 0, 3, 14);
                           this.indexArray[index] = -1;
                           // Restarts the 1.5 s gap; the break limits this to one spawn per frame.
                           this.cooldownA = param2;
                           break;
                        }
                     }
                  }
               }
            } else {
               if (this.phase == 3) {
                  if (this.cooldownB < 0) {
                     this.cooldownB = param2;
                  }

                  // In phase 3, one state-15 sprite is spawned every 20 s while `flagO` is clear
                  // and the frame is unlocked.
                  if (this.cooldownB < param2 - 20000 && !this.flagO && this.currentFrame.isUnlocked()) {
                     this.cooldownB = param2;
                     int placements = this.countPlacements(418);
                     this.findPlacement(418, (0xfff & this.nextPositiveInt()) % placements);
                     // Read before `addSprite`; the lines below treat it as the index of the
                     // sprite just added.
                     int slot = this.spriteCount;
                     if (this.playerSprite.x > this.screenWidth << 7) {
                        // The sprite enters from the side away from the player. Its start row is
                        // raised by a quarter of the horizontal distance to match the 4:1 slope it
                        // flies at: 200 px gives 50 px.
                        int distance = this.cameraX;
                        this.addSprite(param2, 0, this.cameraY - (distance >> 2) << 8, 0, 0, 15);
                     } else {
                        int distance = this.screenWidth - this.cameraX;
                        this.addSprite(param2, this.screenWidth << 8, this.cameraY - (distance >> 2) << 8, 1, 0, 15);
                     }

                     this.sprites[slot].baseX = this.cameraX << 8;
                     this.sprites[slot].baseY = this.cameraY << 8;
                     this.sprites[slot].hitTop = -24;
                     this.sprites[slot].hitBottom = -3;
                     this.sprites[slot].hitReach = 0;
                     this.sprites[slot].hitWidth = 3;
                     this.cooldownC = -1;
                  }
               }

               // -1 means not yet started. On the first pass the number of placements to cycle is
               // taken, or 0 once `bossDefeated` is set.
               if (this.comboTimer < 0) {
                  this.comboTimer = param2;
                  this.flashState = this.countPlacements(411);
                  if (this.bossDefeated) {
                     this.flashState = 0;
                  }
               }

               if (this.flagJ) {
                  if (this.comboTimer < param2 - 10000) {
                     this.setNightMode(false);
                  }
               } else if (this.flashState != 0) {
                  // One placement is active at a time and changes every 6 s. `elapsed2` wraps at
                  // `flashState`.
                  if (this.findPlacement(411, this.elapsed2) >= 0) {
                     // The hit point is 6 px above the placement.
                     this.cameraY -= 6;
                     if (this.playerSprite.frame == 12
                           && (this.playerSprite.containsPoint(this.cameraX, this.cameraY) || this.playerSprite.touchesPoint(this.cameraX, this.cameraY))) {
                        if (this.sprites != null) {
                           for (int index = 0; index < this.spriteCount; index++) {
                              boolean clear = false;
                              // Grabbing it clears every sprite in states 4–8 before the player
                              // enters state 76.
                              switch (this.sprites[index].state) {
                                 case 4:
                                 case 5:
                                 case 6:
                                 case 7:
                                 case 8:
                                    clear = true;
                                    break;
                                 default:
                                    break;
                              }

                              if (clear) {
                                 for (int next = index; next < this.spriteCount - 1; next++) {
                                    this.sprites[next].copyFrom(this.sprites[next + 1]);
                                 }

                                 this.spriteCount--;
                                 index--;
                              }
                           }
                        }

                        this.setNightMode(true);
                        this.phaseTimer = -1;
                        this.placePlayer(76, this.playerSprite.x, this.playerSprite.y, param2);
                        this.flashState = 0;
                        this.comboTimer = param2;
                        this.activeScene.recordEvent(13);
                        if (this.currentFrame.isCompleted()) {
                           this.bossDefeated = true;
                        }

                        GameScreen.playSongByte((byte) 9);
                        // Snap the player to the nearest floor
                        int row = (this.playerSprite.y >> 8) - 27;
                        if (row < 120) {
                           this.playerSprite.y = 30720;
                        } else if (row < 174) {
                           this.playerSprite.y = 44544;
                        } else if (row < 228) {
                           this.playerSprite.y = 58368;
                        } else {
                           this.playerSprite.y = 72192;
                        }
                     }
                  }

                  if (this.comboTimer < param2 - 6000) {
                     this.comboTimer = param2;
                     this.elapsed2++;
                     if (this.elapsed2 >= this.flashState) {
                        this.elapsed2 = 0;
                     }
                  }
               }
            }

            this.drawStage(null, 304, param2, this.activeScene.getStat(2), GameScreen.getHighScore(), this.columnCount2, this.cellWidth);
            // The checks run in order so a later one overwrites `code`: a hazard (6) wins over
            // collecting everything (7) in the same frame.
            if (this.activeCount >= this.columnCount) {
               this.gameState = 1;
               code = 7;
            }

            if (this.findHazard() >= 0) {
               this.gameState = 4;
               code = 6;
            }

            if (this.activeFrames == null) {
               // The round without a chaser ends at 90 s, with no time bonus.
               if (param2 >= 90000 && this.activeCount < this.columnCount) {
                  this.gameState = 5;
                  this.bonusTime = 0;
                  this.bonusEnd = 90000;
                  code = 7;
               }
            } else {
               if (!this.flagJ) {
                  for (int index = 0; index < this.spriteCount; index++) {
                     switch (this.sprites[index].state) {
                        case 4:
                           // Contact needs bit 2 of the engine flags clear. The sprite is always
                           // switched to state 6. Facing it on frame 12 (right for state 4, left
                           // for state 5) avoids the loss.
                           if (this.playerSprite.overlaps(this.sprites[index]) && (this.engine.flags & 2) == 0) {
                              this.sprites[index].startTime = param2;
                              this.sprites[index].state = 6;
                              // Checks the facing only after converting the sprite, so a blocked
                              // sprite is still spent.
                              if (!this.playerSprite.facingLeft && this.playerSprite.frame == 12) {
                                 break;
                              }

                              this.gameState = 3;
                              code = 6;
                           }
                           break;
                        case 5:
                           if (this.playerSprite.overlaps(this.sprites[index]) && (this.engine.flags & 2) == 0) {
                              this.sprites[index].startTime = param2;
                              this.sprites[index].state = 6;
                              if (this.playerSprite.facingLeft && this.playerSprite.frame == 12) {
                                 break;
                              }

                              this.gameState = 3;
                              code = 6;
                           }
                           break;
                        case 11:
                        case 12:
                        case 13:
                           // Struck sprites show frame 3, so they no longer end the round.
                           if (this.playerSprite.overlaps(this.sprites[index]) && this.sprites[index].frame < 3 && (this.engine.flags & 2) == 0) {
                              this.gameState = 3;
                              code = 6;
                           }
                           break;
                        default:
                           break;
                     }
                  }
               }

               if (!this.isPanicState() && !this.isHitState() && !this.flagJ) {
                  // Attack frames extend the boss hit box
                  int reach = 0;
                  if (this.bossSprite.frame == 8 || this.bossSprite.frame == 9) {
                     reach = 24;
                  }

                  // The reach is added only for the overlap test and taken back on both branches,
                  // so `hitReach` is unchanged afterwards.
                  this.bossSprite.hitReach += reach;
                  if (this.playerSprite.overlaps(this.bossSprite) && (this.engine.flags & 2) == 0) {
                     this.bossSprite.hitReach -= reach;
                     this.gameState = 2;
                     code = 6;
                  } else {
                     this.bossSprite.hitReach -= reach;
                  }
               }

               // Under `flagJ`, touching the boss sends it to 91 or 92 depending on which half it
               // stands in. -1 makes its default branch restart all boss clocks on the next
               // update.
               if (!this.isPanicState() && this.flagJ && this.playerSprite.overlaps(this.bossSprite)) {
                  if (this.isHitState() && !this.flagJ) {
                     GameScreen.releaseResources();
                  }

                  if (!this.isPanicState() && !this.isHitState()) {
                     if (this.playerSprite.x < this.bossSprite.x) {
                        this.bossSprite.facingLeft = true;
                        if (this.bossSprite.x > this.screenWidth << 7) {
                           this.bossSprite.state = 91;
                        } else {
                           this.bossSprite.state = 92;
                        }
                     } else {
                        this.bossSprite.facingLeft = false;
                        if (this.bossSprite.x < this.screenWidth << 7) {
                           this.bossSprite.state = 91;
                        } else {
                           this.bossSprite.state = 92;
                        }
                     }

                     // The boss is also lifted 24 px and shown on frame 15 for the start of its
                     // slide.
                     this.bossSprite.startTime = -1;
                     this.bossSprite.elapsed = 0;
                     this.bossSprite.baseX = this.bossSprite.x;
                     this.bossSprite.baseY = this.bossSprite.y = this.bossSprite.y - 6144;
                     this.bossSprite.frame = 15;
                     this.activeScene.recordEvent(20);
                     this.bossActive = false;
                  }

                  this.updateStates();
               }
            }

            // Slide the status panel in while sprites are visible
            int menuHeight = GameScreen.getMenuHeight();
            int viewX = GameScreen.getFreeSpace() + this.columnCount2;
            int viewY = this.screenHeight - menuHeight;
            int viewWidth = GameCanvas2.getViewWidth();
            // Panel slide per update: `param1` 33 with a menu 40 high moves 5.
            int slide = param1 * menuHeight >> 8;
            int visible = 0;
            if (this.activeFrames != null && this.bossSprite.checkVisible(true, viewX, viewY, viewWidth, menuHeight)) {
               visible++;
            }

            if (this.playerSprite.checkVisible(true, viewX, viewY, viewWidth, menuHeight)) {
               visible++;
            }

            if (this.sprites != null) {
               for (int index = 0; index < this.spriteCount; index++) {
                  if (this.sprites[index].checkVisible(false, viewX, viewY, viewWidth, menuHeight)) {
                     visible++;
                  }
               }
            }

            // Counts down by the slide amount until it settles at -1.
            if (this.lastIndex > 0) {
               this.lastIndex -= slide;
            } else {
               this.lastIndex = -1;
            }

            // With nothing visible in the panel area, `mode` slides back down by the same amount
            // and then rests at 0. The breaks leave the 509 case, so `code` is returned as set.
            if (visible == 0) {
               if (this.lastKey > 0) {
                  this.lastKey -= slide;
                  this.mode = this.lastKey;
                  break;
               }

               this.lastKey = -1;
               this.mode = 0;
               break;
            }

            // The first frame with something visible only arms the slide at 0; growth starts on
            // the next frame.
            if (this.lastKey == -1) {
               this.lastKey = 0;
               this.mode = 0;
               break;
            }

            // Grows by the slide amount while below the menu height and then stops. It can pass
            // the height by less than one slide step.
            if (this.lastKey < menuHeight) {
               this.lastKey += slide;
               this.mode = this.lastKey;
            }
            break;
         }
         default:
            break;
      }

      return code;
   }
}
