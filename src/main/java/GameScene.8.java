import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

	public GameScreen engine = null;
	
	// resources
	private Image backBuffer;
	private Sprite[] sprites = null;
	private short[] shortTableA;
	private short[] shortTableB;
	private short[] shortTableO;
	private short[] animFrames;
	private short[] animTimes;
	private byte[][] byteGridA;
	private byte[] byteTableA;
	private short[] cellExtent;
	private short[] frameTable;
	private short[] cellGroup;
	private byte[][] altFrameData;
	private short[] frameTableH;
	private byte[][] byteGridC;
	private short[][] shortGridQ;
	private short[][] flagGrid;
	private int[][] intGridA;
	private short[] bendTable;
	private short[] curveTable;
	private byte[][] byteGridD;
	private short[] frameTableK;
	private short[] cellLimit;
	private byte[] animFramesD;
	private byte[] byteTableF;
	private byte[] byteTableC;
	private byte[] byteTableD;
	
	// common
	private Random random;
	private short[] mapLayout = null;
	private short[] placements = null;
	private int[] flashTimers = null;
	private int[] fadeTimers = null;
	private int[] hitTimers = null;
	private int[] slotX = null;
	private int[] slotY = null;
	private int[] intBufferF = null;
	private int columnCount;
	private int baseHeight;
	private int baseWidth;
	private int boardRight;
	private int halfWidth;
	private int driftRate;
	private int bonusY;
	private int gridStep;
	private int gridHalf;
	private int activeCount;
	private Sprite primarySprite;
	private Sprite secondarySprite;
	
	private byte[] backIds;
	private byte[] byteTableUpperA;
	private int bonus;
	private int combo;
	private int multiplier;
	private int bottomY;
	private int maxHealth;
	private byte[][] activeFrames;
	private long elapsed;
	private boolean flagM;
	private long lastTick2;
	
	private final StringBuffer textBuffer = new StringBuffer(15);
	private Sprite playerSprite;
	private int bonusEnd;
	
	private int screenWidth = 240;
	private int screenHeight = 320;
	
	int frameState = 1;
	boolean dirty;

	private boolean finished;
	
	/**
	 * Any failure, null or non-numeric text included, yields def.
	 */
	public static int parseIntOrDefault(String str, int def) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
		}
		return def;
	}

	private void enterLevelOne(Graphics g, int state, int currtime2, int timeleft, int delay, int xpos, int ypos) {
		switch (state) {
		case 301: // load a level
			GameScreen.resetCounters();
			if (primarySprite.isBonusMode()) {
				GameScreen.setSlot(20, 31746);
				GameScreen.setSlot(23, 31748);
				GameScreen.setSlot(25, 59393);
			} else {
				GameScreen.setSlot(20, 31745);
				GameScreen.setSlot(23, 31747);
				GameScreen.setSlot(24, 31750);
				GameScreen.setSlot(25, 59393);
			}
			// Skips the sprite load and slot 13 when finished is set. State 303 still marks slot
			// 13 dirty.
			if (!finished) {
				loadSprites(); // load the sprite data for the level
				GameScreen.setSlot(13, 31751);
			}
			GameScreen.setSlot(17, 31749);
			if (!finished && primarySprite.isBonusMode()) {
				GameScreen.setSlot(15, 31744);
			}
			loadResources(3);
			return;
		case 302:
			if (primarySprite.isBonusMode()) {
				backIds = new byte[1];
				flashTimers = new int[backIds.length];
				fadeTimers = new int[backIds.length];
				hitTimers = new int[backIds.length];
				backIds[0] = -1;
				byteTableUpperA = new byte[2];
				slotX = new int[byteTableUpperA.length];
				slotY = new int[byteTableUpperA.length];
				intBufferF = new int[byteTableUpperA.length];
				byteTableUpperA[0] = 23;
				byteTableUpperA[1] = 25;
			} else {
				backIds = new byte[1];
				flashTimers = new int[backIds.length];
				fadeTimers = new int[backIds.length];
				hitTimers = new int[backIds.length];
				backIds[0] = 20;
				byteTableUpperA = new byte[3];
				slotX = new int[byteTableUpperA.length];
				slotY = new int[byteTableUpperA.length];
				intBufferF = new int[byteTableUpperA.length];
				byteTableUpperA[0] = 23;
				byteTableUpperA[1] = 24;
				byteTableUpperA[2] = 25;
			}
			// Sized from frameTableH, so state 301 (loadResources(3)) must run before 302. After
			// 303 that table is null and 301 is needed again.
			mapLayout = new short[frameTableH.length];
			// State 310 fills slotX, slotY and intBufferF by fixed index, so the array lengths set
			// just above must match the indices it writes.
			enterLevelOne(g, 310, currtime2, timeleft, delay, xpos, ypos);
			return;
		case 303: // end level
			GameScreen.markSlotDirty(20);
			if (primarySprite.isBonusMode()) {
				GameScreen.markSlotDirty(23);
				GameScreen.markSlotDirty(25);
			} else {
				GameScreen.markSlotDirty(23);
				GameScreen.markSlotDirty(24);
				GameScreen.markSlotDirty(25);
			}
			// event here that resources can be released
			frameTableH = null;
			byteGridC = null;
			shortGridQ = null;
			flagGrid = null;
			backBuffer = null;
			releaseLevel();
			GameScreen.markSlotDirty(13);
			GameScreen.markSlotDirty(17);
			if (primarySprite.isBonusMode()) {
				GameScreen.markSlotDirty(15);
			}
			return;
		case 304: // update state
			int delta = currtime2;
			// lastTick2 is -1 right after state 310, so the first update after a level load takes
			// the current time as its start and adds a step of 0.
			if (0 > lastTick2) { 
				lastTick2 = delta;
			}
			delta = (int)(delta - lastTick2);
			if (0 > delta) {
				delta = 0;
			}
			// A gap over 500 ms, or a clock that went backwards, adds nothing, so a pause cannot
			// jump the platform to its far stop.
			if (delta > 500) {
				delta = 0;
			}
			// The platform timer only runs while frameState is 5. Otherwise the tick is still
			// recorded, so no backlog builds up.
			if (5 != frameState) {
				delta = 0;
			}
			lastTick2 = currtime2;
			elapsed += delta;
			int prevBonus = bonus;
			boolean idle = playerSprite.posX>>8 == 120 && 
				(61 == playerSprite.type || 
						62 == playerSprite.type);
			// maxHealth works here as the platform phase: 0 waits at multiplier, 1 moves down to
			// bottomY, 2 waits at bottomY, 3 moves back up. A wait ends when an idle player has
			// crossed the stop or after 8000 ms.
			switch (maxHealth) {
			case 0:
			if (idle) {
				// The shift applies to the whole sum: (141+17)<<8 = 40448, the same fixed-point
				// scale as posY.
				if (bottomY+17<<8 < playerSprite.posY) {
					maxHealth++;
				}
			} else if (elapsed > 8000) {
				maxHealth++;
			}
			break;
			case 1:
			// bonus is 8.8 fixed point. Adding delta<<4 moves 16/256 px per ms, so the 15 px
			// between 126 and 141 take 240 ms.
			bonus += delta<<4;
			if ((bonus>>8) >= bottomY) {
				maxHealth = 2;
				bonus = bottomY<<8;
				elapsed = 0;
				flagM = false;
			}
			// Entries 0 and 4 of the layout follow the platform 17 px either side of its pixel
			// row. At the start that gives 109 and 143.
			mapLayout[0] = (short) ((bonus>>8)-17);
			mapLayout[4] = (short) ((bonus>>8)+17);
			break;
			case 2:
			if (idle) {
				// Read as (multiplier-17)<<8: (126-17)<<8 = 27904.
				if (multiplier-17<<8 > playerSprite.posY) {
					maxHealth++;
				}
			} else if (elapsed > 8000) {
				maxHealth++;
			}
			break;
			case 3:
			bonus -= delta<<4;
			if ((bonus>>8) <= multiplier) {
				maxHealth = 0;
				bonus = multiplier<<8;
				elapsed = 0;
				flagM = false;
			}
			mapLayout[0] = (short) ((bonus>>8)-17);
			mapLayout[4] = (short) ((bonus>>8)+17);
			break;
			}
			// carry the player along with the moving platform
			if (flagM && playerSprite.posX>>8 < 147 && multiplier-17<<8 <= playerSprite.posY
					&& bottomY+17<<8 >= playerSprite.posY) {
				// Both values are 8.8 fixed point, so the player moves by exactly the platform's
				// step this tick.
				playerSprite.posY += bonus-prevBonus;
			}
			return;
		case 305: // render layers
			drawLayers(g, xpos+timeleft, ypos+delay, currtime2);
			return;
		case 306:
			drawCursor(g);
			drawPlacements(g, byteTableUpperA.length-1, xpos, ypos, currtime2);
			return;
		case 307: // render animated layers
			// Reveal progress from time, one step per 80 ms after the first second. For example
			// 2600 gives 20. A nonzero delay shows the full count.
			int initTimeLeft = (currtime2-1000)/80;
			if (0 != delay) {
				initTimeLeft = columnCount;
			}
			int shown;
			if ((shown = activeCount) == columnCount) {
				GameScreen.getSlotArray(byteTableUpperA[0])[0].draw(g, xpos+slotX[0], 
						ypos+slotY[0], 0);
			} else if (shown > 0) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				short safeHeight;
				int travel = (safeHeight = GameScreen.getSlotArray(byteTableUpperA[0])[0].height)-13;
				// The count is reduced by one and capped by time. Dividing by columnCount-2 (22
				// here) brings the clip top from slotY+height-5 at 0 down to slotY+8 at 22, so the
				// image is uncovered from the bottom up.
				if (--shown > initTimeLeft) {
					shown = initTimeLeft;
				}
				// clipRect intersects with the current clip, so the saved clip is restored right
				// after the draw.
				g.clipRect(0, slotY[0]+(safeHeight-5)-travel*shown/(columnCount-2)+ypos,
					screenWidth, screenHeight);
				GameScreen.getSlotArray(byteTableUpperA[0])[0].draw(g, xpos+slotX[0], 
						ypos+slotY[0], 0);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			if (currtime2 > 15) {
				drawCursor(g);
			}
			return;
		case 308: // render HUD
			drawStatusBar(g, xpos, timeleft, delay, 4, 28, 97);
			return;
		case 309:
			drawClock(g, currtime2, xpos, ypos);
			return;
		case 310:
			if (primarySprite.isBonusMode()) {
				flashTimers[0] = 0;
				fadeTimers[0] = 0;
				hitTimers[0] = 0;
				slotX[0] = 113;
				slotY[0] = 76;
				intBufferF[0] = -1;
				slotX[1] = 0;
				slotY[1] = 291;
				intBufferF[1] = -1000;
			} else {
				flashTimers[0] = 0;
				fadeTimers[0] = 0;
				hitTimers[0] = 0;
				slotX[0] = 113;
				slotY[0] = 76;
				intBufferF[0] = -1;
				slotX[1] = 90;
				slotY[1] = 61;
				intBufferF[1] = 50;
				slotX[2] = 0;
				slotY[2] = 288;
				intBufferF[2] = -1000;
			}
			for (int c = 0; c < frameTableH.length; c++) {
				mapLayout[c] = frameTableH[c];
			}
			placements = GameScreen.spriteData;
			activeFrames = byteGridC;
			columnCount = 24;
			baseHeight = 26;
			baseWidth = 280;
			boardRight = baseWidth+12;
			halfWidth = 64;
			driftRate = 48;
			bonusY = 74;
			gridStep = 4;
			gridHalf = 16;
			multiplier = 126;
			bottomY = 141;
			combo = 105;
			// 8064<<2 = 32256, and 32256>>8 = 126, so the platform starts at multiplier.
			bonus = 8064<<2;
			maxHealth = 0;
			elapsed = 0;
			mapLayout[0] = (short) ((bonus>>8)-17);
			mapLayout[4] = (short) ((bonus>>8)+17);
			lastTick2 = -1;
			return;
		case 311: // render bg
			if (primarySprite.isBonusMode()) {
				backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].width,
						GameScreen.getSlotArray(20)[0].height);
				Graphics tmp = backBuffer.getGraphics();
				tileGradientX(backBuffer, true, 0, 0, 0, 0, 242, 207, 235, 207);
				if (screenHeight > 242) {
					// Fills the strip below row 242 with a second gradient, 78 px high on a 320 px
					// screen.
					Image tmp2 = Image.createImage(screenWidth, screenHeight-242);
					tileGradientX(tmp2, false, 0, 189, 215, 189, 20, 52, 54, 116);
					tmp.drawImage(tmp2, 0, 242, Graphics.TOP | Graphics.LEFT);
				}
				// Once slot 20 is drawn into the back buffer it is marked dirty, since later
				// frames draw from the buffer.
				GameScreen.getSlotArray(20)[0].draw(tmp, 0, 0, 0);
				GameScreen.markSlotDirty(20);
			}
			return;
		}
		return;
	}
	
	private void enterLevelTwo(Graphics g, int state, int currtime2, int timeleft, int delay, int xpos, int ypos) {
		switch (state) {
		case 301:
			GameScreen.resetCounters();
			GameScreen.setSlot(20, 41984);
			GameScreen.setSlot(21, 11267);
			GameScreen.setSlot(22, 11268);
			GameScreen.setSlot(23, 59393);
			GameScreen.setSlot(24, 41985);
			if (!primarySprite.isHardMode()) {
				GameScreen.setSlot(25, 41986);
			}
			loadSprites();
			loadResources(4);
			return;
		case 302:
			backIds = new byte[1];
			flashTimers = new int[backIds.length];
			fadeTimers = new int[backIds.length];
			hitTimers = new int[backIds.length];			
			backIds[0] = -1;

			byteTableUpperA = new byte[5];
			slotX = new int[byteTableUpperA.length];
			slotY = new int[byteTableUpperA.length];
			intBufferF = new int[byteTableUpperA.length];
			
			mapLayout = new short[bendTable.length];
			enterLevelTwo(g, 310, currtime2, timeleft, delay, xpos, ypos);
			return;
		case 303:
			GameScreen.markSlotDirty(20);
			GameScreen.markSlotDirty(21);
			GameScreen.markSlotDirty(22);
			GameScreen.markSlotDirty(23);
			GameScreen.markSlotDirty(24);
			// event here that resources can be released
			bendTable = null;
			curveTable = null;
			byteGridD = null;
			backBuffer = null;
			releaseLevel();
			return;
		case 304:
			return;
		case 305:
			drawLayers(g, xpos+timeleft, ypos+delay, currtime2);
			return;
		case 306:
			drawPlacements(g, 4, xpos, ypos, currtime2);
			return;
		case 307:
			int offsetY = 0;
			if (activeCount < columnCount) {
				offsetY -= 4;
			}
			// The image rises 2 px per missing item and 4 px more while any are missing. For
			// example, 20 of 24 gives -12.
			int top = offsetY - 2*(columnCount-activeCount);
			GameScreen.getSlotArray(24)[0].draw(g, 
					xpos+34, ypos+top, 0);
			return;
		case 308:
			drawStatusBar(g, xpos, timeleft, delay, 4, 28, 97);
			return;
		case 309:
			drawClock(g, currtime2, xpos, ypos);
			return;
		case 310:
			flashTimers[0] = 0;
			fadeTimers[0] = 0;
			hitTimers[0] = 0;
			
			byteTableUpperA[0] = 21;
			slotX[0] = 0;
			slotY[0] = 102;
			intBufferF[0] = 24;
			
			byteTableUpperA[1] = 22;
			slotX[1] = 224;
			slotY[1] = 102;
			intBufferF[1] = 29;

			byteTableUpperA[2] = 21;
			slotX[2] = 0;
			slotY[2] = 156;
			intBufferF[2] = 33;
			
			byteTableUpperA[3] = 22;
			slotX[3] = 224;
			slotY[3] = 156;
			intBufferF[3] = 39;
			
			byteTableUpperA[4] = 23;
			slotX[4] = 0;
			slotY[4] = 288;
			intBufferF[4] = -1000;
			
			for (int c = 0; c < bendTable.length; c++) {
				mapLayout[c] = bendTable[c];
			}
			if (!primarySprite.isHardMode()) {
				// Outside hard mode the first layout entry is sign-flipped on the copy only.
				// bendTable is left as loaded.
				mapLayout[0] = (short) -mapLayout[0];
			}
			placements = curveTable;
			activeFrames = byteGridD;
			columnCount = 24;
			baseHeight = 25;
			baseWidth = 280;
			boardRight = baseWidth+12;
			halfWidth = 64;
			driftRate = 48;
			bonusY = 74;
			gridStep = 8;
			gridHalf = 8;
			return;
		case 311:
			backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].width,
					GameScreen.getSlotArray(20)[0].height);					
			tileGradientX(backBuffer, true, 0, 1, 0, 1, 158, 165, 
					0, 206);
			GameScreen.getSlotArray(20)[0].draw(backBuffer.getGraphics(), 
					0, 0, 0);
			GameScreen.markSlotDirty(20);
			if (!primarySprite.isHardMode()) {
				GameScreen.getSlotArray(25)[0].
					draw(backBuffer.getGraphics(), 115, 256, 0);
				GameScreen.markSlotDirty(25);
			}
			return;
		}
		return;
	}

	private void enterLevelThree(Graphics g, int state, int currtime2, int timeleft, int delay, int xpos, int ypos) {
		switch (state) {
		case 301:
			GameScreen.resetCounters();
			GameScreen.setSlot(20, 52224);
			GameScreen.setSlot(21, 11267);
			GameScreen.setSlot(22, 11268);
			GameScreen.setSlot(23, 59393);
			loadSprites();
			GameScreen.setSlot(14, 52225);
			loadResources(5);
			return;
		case 302:
			backIds = new byte[1];
			flashTimers = new int[backIds.length];
			fadeTimers = new int[backIds.length];
			hitTimers = new int[backIds.length];			
			backIds[0] = -1;

			byteTableUpperA = new byte[3];
			slotX = new int[byteTableUpperA.length];
			slotY = new int[byteTableUpperA.length];
			intBufferF = new int[byteTableUpperA.length];
			enterLevelThree(g, 310, currtime2, timeleft, delay, xpos, ypos);
			return;
		case 303:
			GameScreen.markSlotDirty(20);
			GameScreen.markSlotDirty(21);
			GameScreen.markSlotDirty(22);
			GameScreen.markSlotDirty(23);
			// event here that resources can be released
			frameTableK = null;
			cellLimit = null;
			backBuffer = null;
			releaseLevel();
			GameScreen.markSlotDirty(14);
			return;
		case 304:
			return;
		case 305:
			drawLayers(g, xpos+timeleft, ypos+delay, currtime2);
			return;
		case 306:
			drawPlacements(g, 2, xpos, ypos, currtime2);
			return;
		case 307:
			return;
		case 308:
			Sprite textSpr = GameScreen.getTextBox(3);
			Sprite scoreSpr = GameScreen.getTextBox(6);
			GameScreen.drawTextBuffer(g, 
				resetText().append('1').append('%').append('&'), 
				textSpr,	xpos+4, ypos);
			drawScore(g, timeleft, xpos+4+24, ypos, 4);
			GameScreen.drawTextBuffer(g, 
					resetText().append('T').append('O').append('P'), 
					scoreSpr,	xpos+97, ypos);
			drawScore(g, delay, xpos+122, ypos, 2);
			return;
		case 309:
			if (currtime2>=0) {
				// The shift covers the whole sum: (xpos+208)<<8, matching the fixed-point
				// coordinates drawPlayerHud takes.
				GameScreen.drawPlayerHud(g, 3, xpos+(143+65)<<8, ypos+(40+20)<<8);
			}
			if (currtime2>=1) {
				Sprite numberSpr = GameScreen.getTextBox(3);
				GameScreen.drawTextBuffer(g, resetText().append(':'), 
						numberSpr,	xpos+(147+65), ypos+32+20);
				GameScreen.drawTextBuffer(g, resetText().append(activeCount), 
						numberSpr,	xpos+(154+65), ypos+32+20);
			}
			if (currtime2>=3) {
				Sprite numberSpr = GameScreen.getTextBox(9);
				// remaining seconds of the 90 second limit
				int finalTimeBand = (90000-timeleft)/1000;
				if (0 != delay) {
					finalTimeBand = (90000-bonusEnd)/1000;
				}
				if (finalTimeBand < 0) {
					finalTimeBand = 0;
				}
				GameScreen.drawTextBuffer(g, resetText().append(finalTimeBand/60), 
						numberSpr,	xpos+(141+65), ypos+42+20);
				GameScreen.drawTextBuffer(g, resetText().append(':'), 
						numberSpr,	xpos+(141+6+65), ypos+42+20);
				finalTimeBand %= 60;
				GameScreen.drawTextBuffer(g, resetText().append((finalTimeBand/10)%10), 
						numberSpr,	xpos+(141+13+65), ypos+42+20);
				GameScreen.drawTextBuffer(g, resetText().append((finalTimeBand%10)), 
						numberSpr,	xpos+(141+13+8+65), ypos+42+20);
			}
			return;
		case 310:
			flashTimers[0] = 0;
			fadeTimers[0] = 0;
			hitTimers[0] = 0;
			
			byteTableUpperA[0] = 21;
			slotX[0] = 0;
			slotY[0] = 156;
			intBufferF[0] = 24;
			
			byteTableUpperA[1] = 22;
			slotX[1] = 224;
			slotY[1] = 156;
			intBufferF[1] = 33;
			
			byteTableUpperA[2] = 23;
			slotX[2] = 0;
			slotY[2] = 288;
			intBufferF[2] = -1000;
			
			// Assigns the loaded table itself rather than a copy, so writes through mapLayout
			// change frameTableK. State 302 allocates no layout for this level.
			mapLayout = frameTableK;
			placements = cellLimit;
			activeFrames = null;
			columnCount = 24;
			baseHeight = 20;
			baseWidth = 189;
			boardRight = baseWidth+7;
			halfWidth = 48;
			driftRate = 32;
			bonusY = 53;
			gridStep = 6;
			gridHalf = 8;
			// A fixed seed plus the seed offset makes the random sequence repeat for the same
			// offset.
			random.setSeed(4487140+100*primarySprite.getSeedOffset());
			return;
		case 311:
			backBuffer = Image.createImage(GameScreen.getSlotArray(20)[0].width,
					GameScreen.getSlotArray(20)[0].height);					
			tileGradientX(backBuffer, false, 0, 2, 2, 255, 119, 
					255, 246, 202);
			tileGradientY(backBuffer, true, 120,
					248, 139, 122, 281, 139, 9, 8);
			GameScreen.getSlotArray(20)[0].draw(backBuffer.getGraphics(), 
					0, 0, 0);
			GameScreen.markSlotDirty(20);
			return;
		}
		return;
	}
    
    private void loadResources(int type) {
		switch (type) {
		case 1:
			animFrames = loadShorts(62466);
			animTimes = loadShorts(62467);
			byteGridA = loadByteRows(62465);
			byteTableA = loadBytes(62464);	
			break;
		case 2:
			cellExtent = loadShorts(22530);
			frameTable = loadShorts(22531);
			cellGroup = loadShorts(22528);
			altFrameData = loadByteRows(22529);
			animFramesD = loadBytes(22532);
			break;
		case 3:
			byteGridC = loadByteRows(32770);
			frameTableH = loadShorts(32771);
			shortGridQ = loadShortRows(32768);
			flagGrid = loadShortRows(32769);
			break;
		case 4:
			bendTable = loadShorts(43009);
			curveTable = loadShorts(43010);
			byteGridD = loadByteRows(43008);
			break;
		case 5:
			frameTableK = loadShorts(53248);
			cellLimit = loadShorts(53249);
			break;
		}
		((GameCanvas2) engine).finishLoading();
    }

	private byte[] loadBytes(int id) {
		return ((GameCanvas2) engine).readBytes(id);
	}

	private byte[][] loadByteRows(int id) {
		// The stream starts with an int row size. The row count is the remaining bytes over that
		// size, so a trailing partial row is left unread. A size of 0 throws ArithmeticException,
		// which is not caught.
		DataInputStream dis = ((GameCanvas2) engine).openStream(id);
		byte[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			readRows = new byte[dis.available() / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readByte();
				}
			}
		} catch (IOException e) {
			((GameCanvas2) engine).reportError(3);
		}
		return readRows;
	}

	private int[][] loadIntRows(int id) {
		DataInputStream dis = ((GameCanvas2) engine).openStream(id);
		int[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			// Four bytes per int when counting rows.
			readRows = new int[(dis.available() / 4) / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readInt();
				}
			}
		} catch (IOException e) {
			((GameCanvas2) engine).reportError(3);
		}
		return readRows;
	}

	private short[] loadShorts(int id) {
		DataInputStream dis = ((GameCanvas2) engine).openStream(id);
		short[] readRow = null;
		try {
			// No header here: the whole stream is shorts, and an odd final byte is ignored.
			readRow = new short[dis.available()/2];
			for (int c = 0; c < readRow.length; c++) {
				readRow[c] = dis.readShort();
			}
		} catch (IOException e) {
			((GameCanvas2) engine).reportError(3);
		}
		return readRow;
	}
	
	private short[][] loadShortRows(int id) {
		DataInputStream dis = ((GameCanvas2) engine).openStream(id);
		short[][] readRows = null;
		try {
			int rowsize = dis.readInt();
			readRows = new short[(dis.available() / 2) / rowsize][rowsize];
			for (int c = 0; c < readRows.length; c++) {
				for (int d = 0; d < readRows[c].length; d++) {
					readRows[c][d] = dis.readShort();
				}
			}
		} catch (IOException e) {
			((GameCanvas2) engine).reportError(3);
		}
		return readRows;
	}

	/**
     * Loads the first pending slot into the cache. Returns true when no
     * pending slot is left after one garbage collection retry.
     */
    public static boolean claimSlot(GameCanvas2 game) {
        // Loads at most one pending slot (id set, cache empty) per call, so callers poll until it
        // returns true.
        int freeSlot = -1;
        for (int i = 0; i < GameScreen.slotIds.length; i++) {
            if (GameScreen.slotIds[i] != -1 && GameScreen.slotCache[i] == null) {
                GameScreen.bonusBase++;
                freeSlot = i;
                break;
            }
        }
        if (freeSlot != -1) {
            // The dirty flag is cleared before the load replaces the cache entry.
            GameScreen.dirty[freeSlot] = false;
            GameScreen.slotCache[freeSlot] = game.loadSlot(GameScreen.slotIds[freeSlot]);
        } else {
        	// With nothing pending, the first call runs a collection and returns false. Once
        	// gcRetries reaches 1, it returns true.
        	if (GameScreen.gcRetries >= 1) {
        		return true;
        	}
        	GameScreen.gcRetries++;
            System.gc();
        }
        return false;
    }

	public static Object getItem(Sprite currChar, int width) {
		return currChar.getFrame(width);
	}

	public static void releaseMemory() {
		GameScreen.clearAllSlots(); // best to get rid of image caches
		System.gc();
	}

}
