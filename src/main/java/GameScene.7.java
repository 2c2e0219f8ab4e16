import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level-entry, per-frame handling and drawing for the two scenes of the game screen: each
// scene loads and releases its resources, sets up its tables and sprites, runs its timers
// and draws its placements and layers.
// Members used here and declared elsewhere in this class:
//   void loadSprites()
//   void releaseSprites()
//   void showControlHints()
//   void loadResources(int stage)
//   void scheduleAction(int delay, int a, int b, int c, int d, byte kind)
//   void placePlayer(int a, int b, int c, int d)
//   void drawSlotIcon(Graphics graphics, int a, int b, int c)
//   void drawPlacements(Graphics graphics, int a, int b, int c, int d)
//   int findPlacement(int a, int b)
//   boolean isPanicState()
//   boolean isHitState()
//   void tileGradientX(Image image, boolean flag, int a, int b, int c, int d, int e, int f, int g, int h)
//   void tileGradientY(Image image, boolean flag, int a, int b, int c, int d, int e, int f, int g, int h)
//   void drawStatusBar(Graphics graphics, int a, int b, int c, int d, int e, int f)
//   void drawClock(Graphics graphics, int a, int b, int c)
//   void drawLayers(Graphics graphics, int a, int b, int c)
public final class GameScene {
	private short[] spawnPoints;
	private short[] spawnTimes;
	private short[] animFrames;
	private short[] animTimes;
	private byte[] pieceOffsets;
	private short[] cellExtent;
	private short[] frameTable;
	private short[] cellGroup;
	private short[] routeNodes;
	private short[] routeTimes;
	private short[] layerOffsets;
	private short[] layerWidths;
	private short[] propPositions;
	private short[] propFrames;
	private short[] pickupPositions;
	private short[] pickupValues;
	private short[] hintPositions;
	private byte[] propKinds;
	private byte[] pickupKinds;
	private byte[] bobOffsets;
	private byte[] routeFlags;
	private byte[] layerKinds;
	private byte[] hintKinds;
	private byte[] spawnKinds;
	private byte[][] frameData;
	private byte[][] altFrameData;
	private final StringBuffer textBuffer = new StringBuffer(15);
	private Sprite currentFrame;
	private Sprite cameraSprite;
	private byte[] backIds;
	private byte[] slotImageIds;
	private Image backBuffer;
	private boolean imageLoaded;
	private int screenWidth = 240;
	int frameState = 1;
	private int activeCount;
	Sprite activeScene = null;
	private Sprite playerSprite;
	private Sprite chaserSprite;
	private Sprite bossSprite;
	private byte[][] activeFrames;
	private Sprite leftSprite;
	private Sprite headActor;
	private int fadeIn;
	private int fadeOut;
	private int dropTimer;
	private boolean dropped;
	private boolean bossChecked;
	private int dropDistance;
	private Sprite buttonSprite;
	private Sprite buttonSprite2;
	private Sprite buttonSprite3;
	private int moveX = 0;
	private int groundLevel = 0;
	private int moveZ = 0;
	private long lastTick2;
	private int alertTime;
	private int animSpeed = 4;
	private short[] mapLayout = null;
	private short[] placements = null;
	private int[] flashTimers = null;
	private int[] fadeTimers = null;
	private int[] hitTimers = null;
	private int[] slotX = null;
	private int[] slotY = null;
	private int[] slotOffset = null;
	private int columnCount;
	private int baseHeight;
	private int baseWidth;
	private int boardRight;
	private int driftRate;
	private int halfWidth;
	private int bonusY;
	private int gridStep;
	private int gridHalf;
	private int cameraX;
	private int cameraY;

	private void handleSceneOne(Graphics graphics, int event, int value, int dx, int dy, int x, int y) {
		switch (event) {
			case 301:
				Resources.beginLoad();
				if (currentFrame.isAltLayout()) {
					Resources.request(20, 11265);
					Resources.request(24, 11267);
					Resources.request(25, 11268);
					Resources.request(27, 59393);
					if (!currentFrame.isUnlocked()) {
						Resources.request(26, 15361);
					}
				} else {
					Resources.request(20, 11264);
					Resources.request(24, 11267);
					Resources.request(25, 11268);
					Resources.request(27, 59393);
					if (!currentFrame.isUnlocked()) {
						Resources.request(26, 15360);
					}
				}

				Resources.loadRequested();
				this.loadSprites();
				Resources.request(8, 23552);
				this.loadResources(1);
				break;
			case 302:
				this.backIds = new byte[1];
				this.flashTimers = new int[1];
				this.fadeTimers = new int[1];
				this.hitTimers = new int[1];
				if (currentFrame.isAltLayout()) {
					this.backIds[0] = -1;
					this.slotImageIds = new byte[3];
					this.slotX = new int[3];
					this.slotY = new int[3];
					this.slotOffset = new int[3];
					this.slotImageIds[0] = 24;
					this.slotImageIds[1] = 25;
					this.slotImageIds[2] = 27;
				} else {
					// The normal layout has five slots. The first two have no image, and the
					// shared slots sit at indexes 2..4.
					this.backIds[0] = -1;
					this.backIds[0] = -1;
					this.slotImageIds = new byte[5];
					this.slotX = new int[5];
					this.slotY = new int[5];
					this.slotOffset = new int[5];
					this.slotImageIds[0] = -1;
					this.slotImageIds[1] = -1;
					this.slotImageIds[2] = 24;
					this.slotImageIds[3] = 25;
					this.slotImageIds[4] = 27;
				}

				// Sized from animFrames, which therefore must already be loaded. 310 refills it on
				// every reset, so negating entry 0 there never touches animFrames.
				this.mapLayout = new short[this.animFrames.length];
				this.handleSceneOne(graphics, 310, value, dx, dy, x, y);
				break;
			case 303:
				this.animFrames = null;
				this.animTimes = null;
				this.frameData = null;
				this.backBuffer = null;
				this.releaseSprites();
				Resources.unload(8);
				Resources.unload(20);
				Resources.unload(24);
				Resources.unload(25);
				Resources.unload(27);
				// Image 26 is only requested while locked, so it is only released then.
				if (!currentFrame.isUnlocked()) {
					Resources.unload(26);
				}

				Resources.compact();
				break;
			case 304: {
				int elapsed;
				if (this.lastTick2 < 0L) {
					this.lastTick2 = value;
				}

				// The clock restarts on the first tick after a reset, since 310 sets lastTick2 to
				// -1. Negative gaps and gaps over 500 are dropped, and all time freezes unless
				// frameState is 5, so a pause or stall never makes the animations jump.
				if ((elapsed = (int) (value - this.lastTick2)) < 0) {
					elapsed = 0;
				}

				if (elapsed > 500) {
					elapsed = 0;
				}

				if (this.frameState != 5) {
					elapsed = 0;
				}

				this.lastTick2 = value;
				if (this.playerSprite.flipped && this.fadeOut == -1 && this.playerSprite.pose == 12 && this.playerSprite.overlaps(this.headActor)) {
					this.fadeOut = 0;
					this.scheduleAction(30, 0, value, this.headActor.x, this.headActor.y - 3072, (byte) 11);
					this.activeScene.playSound(15);
				}

				if (this.fadeOut != -1) {
					// fadeOut counts elapsed time, turned into frames at 60 per second. Frames
					// 0..17 move the head offset outward and 18..35 bring it back (36 - n). For
					// example, fadeOut 400 gives frame 24, which gives 12. The first frame past
					// the turn also starts the drop, but only once.
					this.fadeIn = this.fadeOut * 60 / 1000;
					if (this.fadeIn < 36) {
						if (this.fadeIn >= 18) {
							this.fadeIn = 36 - this.fadeIn;
							if (this.dropTimer == -1 && !this.dropped) {
								this.dropTimer = 0;
							}
						}

						// Frame 18 maps to 18, one past the 17-step scale, so it is capped.
						if (this.fadeIn > 17) {
							this.fadeIn = 17;
						}

						// The offset is the step's share of the horizontal gap between the two
						// sprites, in 1/256 pixel units. It is multiplied before dividing by 17 so
						// that small steps do not round to zero.
						this.fadeIn *= this.leftSprite.x + (this.leftSprite.halfWidth << 8) - (this.headActor.x + (this.headActor.sideOffset << 8));
						this.fadeIn /= 17;
						this.fadeOut += elapsed;
					} else {
						this.fadeOut = -1;
						this.fadeIn = 0;
					}
				}

				if (!this.dropped) {
					if (this.dropTimer != -1) {
						// The fall grows by 750 units (about 3 px) per 60 Hz frame. 75008 is the
						// floor (293 px). Once the fall reaches more than 12000 past the floor,
						// the drop ends. Before that, dropDistance is clamped so the sprite rests
						// on the floor.
						this.dropDistance = this.dropTimer * 60 / 1000;
						this.dropDistance *= 750;
						if (this.leftSprite.y + this.dropDistance > 75008) {
							this.leftSprite.pose = 3;
							if (12000 < this.dropDistance - (75008 - this.leftSprite.y)) {
								this.dropped = true;
								this.dropTimer = -1;
							}

							this.dropDistance = 75008 - this.leftSprite.y;
						} else {
							this.leftSprite.pose = 2;
							// The boss test runs only once per drop: bossChecked is set whether or
							// not the sprites overlap horizontally.
							if (!this.bossChecked && this.leftSprite.y + this.dropDistance > this.bossSprite.y + (this.bossSprite.topOffset << 8)) {
								// The sum of the half widths is shifted as a whole, because +
								// binds tighter than <<.
								int reach = this.bossSprite.halfWidth + this.leftSprite.halfWidth << 8;
								if (this.leftSprite.x + reach >= this.bossSprite.x && this.leftSprite.x - reach <= this.bossSprite.x) {
									if (!this.isPanicState() && !this.isHitState()) {
										this.dropped = true;
										this.bossSprite.startTime = -1;
										this.bossSprite.tick = 0;
										this.bossSprite.savedX = this.bossSprite.x;
										this.bossSprite.savedY = this.bossSprite.y;
										this.bossSprite.pose = 10;
										this.bossSprite.flipped = !this.bossSprite.flipped;
										this.bossSprite.action = 81;
									}

									// A deeper hit waits longer: 1000 by default, 2000 past 44544
									// and 3000 past 58368.
									int delay = 1000;
									if (this.leftSprite.y + this.dropDistance > 44544) {
										delay = 2000;
									}

									if (this.leftSprite.y + this.dropDistance > 58368) {
										delay += 1000;
									}

									this.activeScene.playSound(19);
									this.scheduleAction(delay, 1, value, this.screenWidth << 7, 21504, (byte) 12);
								}

								this.bossChecked = true;
							}
						}

						if (this.dropTimer != -1) {
							this.dropTimer += elapsed;
						}
					} else {
						this.leftSprite.pose = 1;
					}
				}
				break;
			}
			case 305:
				this.drawLayers(graphics, x + dx, y + dy, value);
				break;
			case 306:
				// Actors are drawn only above 999999. The falling sprite stops drawing once the
				// drop has ended.
				if (value > 999999) {
					this.drawSlotIcon(graphics, 0, this.headActor.x + this.fadeIn, this.headActor.y);
					if (!this.dropped) {
						this.drawSlotIcon(graphics, this.leftSprite.pose, this.leftSprite.x, this.leftSprite.y + this.dropDistance);
					}
				}

				this.drawPlacements(graphics, this.slotImageIds.length - 1, x, y, value);
				break;
			case 307: {
				// Pieces appear one per 80 units after value 1000. For example, 1400 gives 5. They
				// only fly in once every cell is active.
				int shown = (value - 1000) / 80;

				for (int index = 0; index < this.columnCount; index++) {
					int column = index >> 2;
					// Cells fill four rows per column. With 24 cells that makes columns 0..5, and
					// column 5 also draws its right edge.
					int row = index & 3;
					if (index < shown && this.activeCount == this.columnCount) {
						Resources.drawFrame(
								graphics,
								0,
								this.chaserSprite.x + (x + this.pieceOffsets[index + index] * 6 / 4 << 8),
								y + (-3 + this.pieceOffsets[index + index + 1] * 6 / 4) << 8
						);
					} else if (index < this.activeCount) {
						Resources.drawFrame(
								graphics,
								0,
								x + 16 + 4 + (column << 3) << 8,
								y + 67 + 8 - row * 9 << 8
						);
					} else if (!currentFrame.isAltLayout()) {
						graphics.setColor(82, 44, 0);
						graphics.drawLine(x + 16 + (column << 3), y + 64 - row * 9, x + 16 + (column << 3), y + 64 + 9 - row * 9);
						graphics.drawLine(x + 16 + (column << 3), y + 64 + 9 - row * 9, x + 16 + 8 + (column << 3), y + 64 + 9 - row * 9);
						if (column == 5) {
							graphics.drawLine(x + 16 + 8 + (column << 3), y + 64 - row * 9, x + 16 + 8 + (column << 3), y + 64 + 9 - row * 9);
						}
					}
				}
			}
			break;
			case 308:
				this.drawStatusBar(graphics, x, dx, dy, 4, 24, 97);
				break;
			case 309:
				this.drawClock(graphics, value, x, y);
				break;
			case 310:
				this.flashTimers[0] = 0;
				this.fadeTimers[0] = 0;
				this.hitTimers[0] = 0;
				if (currentFrame.isAltLayout()) {
					this.slotX[0] = 0;
					this.slotY[0] = 102;
					this.slotOffset[0] = 24;
					this.slotX[1] = 224;
					this.slotY[1] = 102;
					this.slotOffset[1] = 33;
					this.slotX[2] = 0;
					this.slotY[2] = 290;
					this.slotOffset[2] = -1000;
				} else {
					this.slotX[2] = 0;
					this.slotY[2] = 102;
					this.slotOffset[2] = 24;
					this.slotX[3] = 224;
					this.slotY[3] = 102;
					this.slotOffset[3] = 33;
					this.slotX[4] = 0;
					this.slotY[4] = 288;
					this.slotOffset[4] = -1000;
				}

				for (int index = 0; index < this.animFrames.length; index++) {
					this.mapLayout[index] = this.animFrames[index];
				}

				if (!currentFrame.isUnlocked()) {
					this.mapLayout[0] = (short) (-this.mapLayout[0]);
				}

				this.placements = this.animTimes;
				this.activeFrames = this.frameData;
				this.columnCount = 24;
				this.baseHeight = 25;
				this.baseWidth = 280;
				this.boardRight = this.baseWidth + 12;
				this.halfWidth = 64;
				this.driftRate = 48;
				this.bonusY = 74;
				this.gridStep = 8;
				this.gridHalf = 8;
				// The sprite position is taken from cameraX and cameraY just after this call, so
				// the call must come first.
				this.findPlacement(408, 0);
				// Sprite positions are in 1/256 pixel units.
				this.leftSprite.x = this.cameraX << 8;
				this.leftSprite.y = this.cameraY << 8;
				this.leftSprite.pose = 1;
				this.leftSprite.flipped = false;
				this.leftSprite.topOffset = -15;
				this.leftSprite.sideOffset = -6;
				this.leftSprite.parentIndex = -1;
				this.leftSprite.halfWidth = 6;
				this.leftSprite.speedY = 0;
				this.leftSprite.speedX = 0;
				this.findPlacement(407, 0);
				this.headActor.x = this.cameraX << 8;
				this.headActor.y = this.cameraY << 8;
				this.headActor.pose = 1;
				this.headActor.flipped = false;
				this.headActor.topOffset = -22;
				this.headActor.sideOffset = -4;
				this.headActor.parentIndex = -1;
				this.headActor.halfWidth = 4;
				this.headActor.speedY = 0;
				this.headActor.speedX = 0;
				// fadeOut, dropTimer and lastTick2 use -1 to mean not running.
				this.fadeOut = -1;
				this.fadeIn = 0;
				this.dropDistance = 0;
				this.dropTimer = -1;
				this.dropped = false;
				this.lastTick2 = -1L;
				break;
			case 311:
				if (currentFrame.isAltLayout()) {
					// The background is built once from image 20, and then 20 is released. This
					// step must come after 301 and before 303. The locked overlay is burnt in at a
					// y that differs by one pixel per layout.
					this.backBuffer = Image.createImage(Resources.getFrames(20)[0].width, Resources.getFrames(20)[0].height);
					this.tileGradientX(this.backBuffer, false, 68, 62, 68, 47, 267, 106, 127, 87);
					this.tileGradientY(this.backBuffer, true, 0, 179, 126, 282, 75, 109, 100, 221);
					Resources.getFrames(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					Resources.unload(20);
					if (!currentFrame.isUnlocked()) {
						Resources.getFrames(26)[0].draw(this.backBuffer.getGraphics(), 110, 195, 0);
						Resources.unload(26);
					}
				} else {
					this.backBuffer = Image.createImage(Resources.getFrames(20)[0].width, Resources.getFrames(20)[0].height);
					Resources.getFrames(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					Resources.unload(20);
					if (!currentFrame.isUnlocked()) {
						Resources.getFrames(26)[0].draw(this.backBuffer.getGraphics(), 110, 194, 0);
						Resources.unload(26);
					}
				}
				break;
			default:
				break;
		}
	}

	private void handleSceneTwo(Graphics graphics, int event, int value, int dx, int dy, int x, int y) {
		switch (event) {
			case 301:
				Resources.beginLoad();
				if (currentFrame.isAltLayout()) {
					Resources.request(20, 21505);
					Resources.request(22, 11267);
					Resources.request(23, 11268);
					Resources.request(24, 59393);
				} else {
					Resources.request(20, 21504);
					Resources.request(22, 11267);
					Resources.request(23, 11268);
					Resources.request(24, 59393);
				}

				this.loadSprites();
				this.showControlHints();
				Resources.request(8, 23552);
				this.loadResources(2);
				this.showControlHints();
				break;
			case 302:
				int count;
				if (currentFrame.isAltLayout()) {
					count = 1;
				} else {
					count = 2;
				}

				// The normal layout has a second back entry that uses image 20 directly. 311
				// therefore keeps 20 loaded there and builds a buffer only for the alt layout.
				this.backIds = new byte[count];
				this.flashTimers = new int[count];
				this.fadeTimers = new int[count];
				this.hitTimers = new int[count];
				if (currentFrame.isAltLayout()) {
					this.backIds[0] = -1;
				} else {
					this.backIds[0] = 20;
					this.backIds[1] = -1;
				}

				this.slotImageIds = new byte[3];
				this.slotX = new int[3];
				this.slotY = new int[3];
				this.slotOffset = new int[3];
				this.handleSceneTwo(graphics, 310, value, dx, dy, x, y);
				break;
			case 303:
				Resources.unload(20);
				Resources.unload(22);
				Resources.unload(23);
				Resources.unload(24);
				Resources.clearCache();
				this.cellExtent = null;
				this.frameTable = null;
				this.cellGroup = null;
				this.bobOffsets = null;
				this.altFrameData = null;
				this.backBuffer = null;
				this.releaseSprites();
				Resources.unload(8);
				break;
			case 304:
				this.animSpeed = 4;
				if (this.alertTime != -1) {
					// Each step is 16 time units after alertTime. At step 27 the player and boss
					// move to their next actions, each only if it is still in the expected one.
					// animSpeed ramps 4→0 over steps 0..7, stays at 0, rises 1..3 on steps 28..30,
					// and the alert ends at 31.
					int step = value - this.alertTime >> 4;
					int index = step;
					int phase = step;
					if (step >= 27) {
						if (this.playerSprite.action == 78) {
							this.placePlayer(79, this.playerSprite.x, this.playerSprite.y, value);
						}

						if (this.bossSprite.action == 62) {
							this.bossSprite.action = 63;
							this.bossSprite.startTime = value;
							this.bossSprite.tick = 0;
						}
					}

					if (phase >= 31) {
						this.alertTime = -1;
					} else if (phase >= 28) {
						this.animSpeed = phase - 27;
					} else if (phase < 3) {
						this.animSpeed = 4;
					} else if (phase < 5) {
						this.animSpeed = 3;
					} else if (phase < 7) {
						this.animSpeed = 2;
					} else if (phase < 8) {
						this.animSpeed = 1;
					} else {
						this.animSpeed = 0;
					}

					// bobOffsets is indexed by step. Any step outside the table leaves no offset.
					if (index >= 0 && index < this.bobOffsets.length) {
						this.moveX = this.bobOffsets[index] << 8;
					} else {
						this.moveX = 0;
					}
				}
				break;
			case 305:
				this.drawLayers(graphics, x + dx, y + dy, value);
				break;
			case 306: {
				int now = dx;
				// The moving pieces are drawn only from 60 on. Here dx carries the time.
				if (value >= 60) {
					if (this.lastTick2 < 0L) {
						this.lastTick2 = now;
					}

					int elapsed;
					if ((elapsed = (int) (now - this.lastTick2)) < 0) {
						elapsed = 0;
					}

					if (elapsed > 500) {
						elapsed = 0;
					}

					if (this.frameState != 5) {
						elapsed = 0;
					}

					this.lastTick2 = now;
					// groundLevel swings between 0 and 11008 (43 px), moving twice elapsed*1.5 per
					// tick, and reverses at each end.
					int step = elapsed * 6 / 4;
					if (this.moveZ < 0) {
						this.groundLevel -= step << 1;
						if (this.groundLevel <= 0) {
							this.moveZ = 1;
							this.groundLevel = 0;
						}
					} else {
						this.groundLevel += step << 1;
						if (this.groundLevel >= 11008) {
							this.moveZ = -1;
							this.groundLevel = 11008;
						}
					}

					// During action 81 the level follows the player instead, so top becomes player
					// y - 19712.
					if (this.playerSprite.action == 81) {
						this.groundLevel = this.playerSprite.y - 19712 - -2560;
					}

					// Masking with -256 drops the fraction, so the piece sits on a whole pixel.
					int top = this.groundLevel - 2560 & -256;
					this.buttonSprite2.drawFrame(graphics, 0, this.buttonSprite.x - 4608, this.buttonSprite.y + this.moveX - 2688, false);
					this.buttonSprite.drawFrame(graphics, this.animSpeed, this.buttonSprite.x, this.buttonSprite.y, false);
					this.buttonSprite.drawFrame(graphics, 5, this.buttonSprite.x, this.buttonSprite.y, false);
					// now>>9 changes every 512 time units. It gives a -2..1 jitter here and cycles
					// frames 2..4 below, offset by half a period.
					this.buttonSprite3.drawFrame(graphics, 0, this.buttonSprite.x + (3 & now >> 9) - 2, top, false);
					int base = top + 16128 - 7680;
					this.buttonSprite3.drawFrame(graphics, 1, this.buttonSprite.x, base, false);
					this.buttonSprite3.drawFrame(graphics, 2 + (now + 256 >> 9) % 3, this.buttonSprite.x, base, false);
				}

				this.drawPlacements(graphics, 2, x, y, value);
				break;
			}
			case 307: {
				int tick = (value - 10) / 80;

				for (int index = 0; index < this.columnCount; index++) {
					// cellGroup holds triples of x, y and frame offset per cell. Inactive cells
					// use the frame two further on.
					int frame = 10 + this.cellGroup[index * 3 + 2];
					if (index >= this.activeCount) {
						frame += 2;
					}

					int pieceY = y + this.cellGroup[index * 3 + 1] << 8;
					// Once all cells are active and dy is set, one cell at a time is shifted 768
					// units (3 px). The shift moves to the next cell every 320 value units.
					if (this.activeCount == this.columnCount && dy != 0 && index == (tick >> 2) % this.columnCount) {
						pieceY += 768;
					}

					Resources.drawFrame(graphics, frame, x + this.cellGroup[index * 3] << 8, pieceY);
				}
			}
			break;
			case 308:
				this.drawStatusBar(graphics, x, dx, dy, 4, 28, 97);
				break;
			case 309:
				this.drawClock(graphics, value, x, y);
				break;
			case 310:
				this.flashTimers[0] = 0;
				this.fadeTimers[0] = 0;
				this.hitTimers[0] = 0;
				if (!currentFrame.isAltLayout()) {
					// The second timer slot exists only in the normal layout.
					this.flashTimers[1] = 163;
					this.fadeTimers[1] = 12;
					this.hitTimers[1] = 41;
				}

				this.slotImageIds[0] = 22;
				this.slotX[0] = 0;
				this.slotY[0] = 156;
				this.slotOffset[0] = 24;
				this.slotImageIds[1] = 23;
				this.slotX[1] = 224;
				this.slotY[1] = 156;
				this.slotOffset[1] = 33;
				this.slotImageIds[2] = 24;
				this.slotX[2] = 0;
				this.slotY[2] = 288;
				this.slotOffset[2] = -1000;
				this.mapLayout = this.cellExtent;
				this.placements = this.frameTable;
				this.activeFrames = this.altFrameData;
				this.columnCount = 16;
				this.baseHeight = 42;
				this.baseWidth = 280;
				this.boardRight = this.baseWidth + 12;
				this.halfWidth = 64;
				this.driftRate = 48;
				this.bonusY = 111;
				this.gridStep = 4;
				this.gridHalf = 8;
				this.buttonSprite.action = 0;
				this.alertTime = -1;
				this.buttonSprite2.action = 0;
				this.moveX = 0;
				this.buttonSprite3.action = 0;
				this.groundLevel = 0;
				this.moveZ = 1;
				this.lastTick2 = -1L;
				this.findPlacement(415, 0);
				this.buttonSprite.x = this.cameraX << 8;
				this.buttonSprite.y = this.cameraY << 8;
				break;
			case 311:
				if (currentFrame.isAltLayout()) {
					this.backBuffer = Image.createImage(Resources.getFrames(20)[0].width, Resources.getFrames(20)[0].height);
					this.tileGradientX(this.backBuffer, true, 0, 0, 0, 64, 178, 101, 84, 238);
					Image strip = Image.createImage(74, 214);
					this.tileGradientY(strip, false, 0, 66, 0, 0, 214, 124, 0, 0);
					// Anchor 20 is TOP|LEFT.
					this.backBuffer.getGraphics().drawImage(strip, 29, 64, 20);
					Resources.getFrames(20)[0].draw(this.backBuffer.getGraphics(), 0, 0, 0);
					Resources.unload(20);
				}
				break;
			default:
				break;
		}
	}
}
