/*
 * Runs a game frame loop on its own thread and gives subclasses resource, text, font and key
 * services. Chunked resource banks are read into one shared buffer, and openStream, loadResource
 * and loadImage slice that buffer; loadSpriteSheet builds Sprites from a chunk plus a PNG image
 * chunk. setBundle must run before lookupText, and setFont or useSystemFont decides how drawString
 * and stringWidth measure and draw. Input callbacks write a back key buffer that swapKeyStates
 * publishes. run turns hide and show events into delayed pause and resume calls to onStateChange,
 * paces frames to targetDelay, then calls tick and render.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses implement tick for logic and render for drawing; run calls both once per pass while
 * the canvas is shown.
 */
public abstract class GameCanvas2 extends GameCanvas implements Runnable {
   public static int instanceCount = 0;
   /**
    * Stamped at the top of each loop pass; if one pass takes over 4000 ms, run sends a hide and a
    * show.
    */
   private static long lastFrameTime = 0L;
   private Thread gameThread;
   private long lastTickTime;
   public MIDlet midlet;
   private boolean wasPlaying;
   /**
    * -1 means no bank, otherwise the key built by loadBank; readBank sets 0 while it reads.
    */
   private int loadedKey;
   /**
    * Byte length of each chunk. Chunks sit back to back in dataBuffer, so a chunk's start is the
    * sum of the sizes before it.
    */
   private int[] chunkSizes;
   private byte[] dataBuffer;
   private byte[] chunkFlags;
   /**
    * Holds 17 entries, but only 0..15 are filled from the 16 flag bits.
    */
   private boolean[] sheetFlags;
   /**
    * Distance from an image chunk's start to the bytes just after the PLTE length and type fields,
    * set by seekPalette.
    */
   private int chunkOffset;
   private byte[] textData;
   /**
    * Holds one entry per string plus one end entry, so string i spans textOffsets[i] up to
    * textOffsets[i + 1].
    */
   private char[] textOffsets;
   private byte[] fontDefaults;
   private Sprite[] fontGlyphs;
   /**
    * Scratch buffer shared by the measuring and drawing methods. Each call overwrites it, and it
    * grows but never shrinks.
    */
   private char[] charBuffer;
   private Font font;
   /**
    * Static and rebuilt by each constructor; the index is a key slot 1..63, the value a keyCode,
    * and 0 leaves the slot unmapped.
    */
   private static int[] keyMap;
   private byte[] keyStates;
   private byte[] pendingKeyStates;
   private boolean keyChanged;
   public boolean anyKeyPressed;
   /**
    * Frame length in ms; run keeps it between targetDelay and maxDelay.
    */
   public int currentDelay;
   public int targetDelay;
   public int maxDelay;
   private boolean resetTiming;
   /**
    * The logical screen is centred in a 240x320 area, with offsetX/offsetY as the margins.
    */
   private int logicalWidth;
   private int logicalHeight;
   private int offsetX;
   private int offsetY;
   private volatile boolean wasDirty;
   /**
    * Set when the letterbox bars need painting again; run copies it to wasDirty and clears it each
    * drawn frame.
    */
   private volatile boolean dirty;
   private boolean savedWasPlaying;
   private boolean pauseHandled;
   private long resumeTime;
   private volatile boolean running;
   private volatile boolean destroyed;
   private volatile long eventTime;
   /**
    * -1 means no event, 1 a hide and 2 a show, written by onVisibility and consumed by run.
    */
   private volatile int pendingEvent;
   /**
    * Last pause (1) or resume (2) state that run delivered, so each is sent only once per change.
    */
   private int eventState;
   public static volatile ResourceReader resourceReader = null;
   public static boolean downloadFinished = false;
   public static int waitTime;
   /**
    * When set, every shown frame sleeps an extra 200 ms.
    */
   volatile boolean yieldFrames;
   /**
    * Picks the language suffix loadBank adds for some sections.
    */
   public static int languageIndex = 0;

   public abstract void render(Graphics g);

   public abstract void tick();

   /**
    * Same as loadSpriteSheet with no palette swap.
    */
   public final Sprite[] loadSprites(int resId) {
      return this.loadSpriteSheet(resId, null);
   }

   /**
    * The chunk holds an image id char, a skipped byte, a short total, a flags char, a count char,
    * then metadata stored column by column: for each of 10 parameters, every sprite's value in
    * turn, 1 or 2 bytes wide or absent. Any exception gives null.
    */
   public final Sprite[] loadSpriteSheet(int resId, byte[] overrides) {
      Sprite[] result;
      try {
         DataInputStream stream = this.openStream(resId);
         char imageId = stream.readChar();
         stream.readByte();
         int spriteIndex = 0;
         // The total includes the flags and count chars, hence minus 4.
         int dataSize = stream.readShort() - 4;
         byte[] metaData = new byte[dataSize];
         char flagBits = stream.readChar();
         char numSprites = stream.readChar();
         stream.readFully(metaData);
         if (this.sheetFlags == null) {
            this.sheetFlags = new boolean[17];
         }

         // Only the low 12 bits count sprites.
         int spriteCount = numSprites & 4095;

         for(int i = 0; i < 16; ++i) {
            // A cleared bit turns a flag on, so flagBits 0 enables all 16.
            this.sheetFlags[i] = (flagBits >> i & 1) == 0;
         }

         // flags 0..2 enable a parameter group, flags from 5 on select 1- or 2-byte values
         int widthFlagIndex = 5;
         int pIdx = 0;
         int[] paramWidths = new int[10];

         // Group 0 covers 2 parameters and groups 1 and 2 cover 4 each, 10 in all. Only enabled
         // groups take width flags, in order from flag 5; with groups 0 and 2 enabled, parameters
         // 0-1 use flags 5-6 and parameters 6-9 use flags 7-10, while 2-5 stay 0.
         for(int i = 0; i < 3; ++i) {
            int count = i != 0 ? 4 : 2;

            for(int j = 0; j < count; ++j) {
               paramWidths[pIdx++] = this.sheetFlags[i] ? (this.sheetFlags[widthFlagIndex++] ? 2 : 1) : 0;
            }
         }

         // metaData is already copied out, so a bank switch during loadImage does not change it.
         Image sheet = this.loadImage(imageId, overrides);
         System.gc();
         short[] params = new short[10];
         byte[] pData = metaData;
         Sprite[] sprites = new Sprite[spriteCount];

         for(spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
            Sprite sp = new Sprite(sheet);
            sprites[spriteIndex] = sp;
            int pOffset = 0;

            for(int i = 0; i < params.length; ++i) {
               int value = 0;

               int bits;
               if ((bits = paramWidths[i] - 1) >= 0) {
                  // bits is 0 for 1-byte and 1 for 2-byte values, so sprite s in a column sits at
                  // pOffset + s * width.
                  int idx = pOffset + (spriteIndex << bits);
                  if (bits == 0) {
                     value = pData[idx];
                     // Single bytes stay signed for parameters 0, 1, 6 and 7 and are read as
                     // 0..255 for the rest.
                     if (i > 1 && i != 6 && i != 7) {
                        value &= 255;
                     }
                  } else {
                     // Big-endian pair; the short cast turns values above 32767 negative.
                     value = (pData[idx] & 255) << 8 | pData[idx + 1] & 255;
                  }

                  // Skips the remaining sprites' entries to the next column. With 3 sprites and
                  // width 2 from pOffset 0, sprite 1 reads bytes 2-3 and the next column starts at
                  // 2 + (3 - 1) * 2 = 6.
                  pOffset = idx + (spriteCount - spriteIndex << bits);
               }

               params[i] = (short)value;
            }

            sp.setRegion(params);
         }

         return sprites;
      } catch (Exception e) {
         result = null;
      }

      return result;
   }

   /**
    * The id's high bits choose the bank, and the low 10 bits choose the chunk. Overrides are
    * swapped into the palette only while the image is created.
    */
   private Image loadImage(int resId, byte[] overrides) {
      Image result = null;
      this.loadBank(resId);
      // Masked only after loadBank, which needs the section bits.
      resId &= 1023;
      System.gc();
      int imgOffset = this.dataOffset(resId);
      this.swapPalette(this.dataBuffer, imgOffset, overrides);

      try {
         // If creation fails the result stays null, but the second swap still runs, so both arrays
         // get their prior bytes back.
         result = Image.createImage(this.dataBuffer, imgOffset, this.chunkSizes[resId]);
      } catch (Exception e) {
      }

      // swapping again restores the original bytes
      this.swapPalette(this.dataBuffer, imgOffset, overrides);
      System.gc();
      return result;
   }

   /**
    * Exchanges overrides.length bytes starting where seekPalette left chunkOffset. Calling it
    * twice restores both arrays. It does nothing when overrides is null, and stops silently if the
    * chunk walk runs out of data.
    */
   private void swapPalette(byte[] data, int offset, byte[] overrides) {
      if (overrides != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));

         try {
            this.seekPalette(in);
            int pos = 0;

            // offset moves past the PLTE length and type fields before the exchange.
            for(offset += this.chunkOffset; pos < overrides.length; ++offset) {
               byte tmp = data[offset];
               data[offset] = overrides[pos];
               overrides[pos++] = tmp;
            }
         } catch (Exception e) {
         }
      }

   }

   // Walks the PNG chunks; stops at PLTE (returns its size) or IEND (returns -1)
   private int seekPalette(DataInputStream in) throws IOException {
      // Skips the 8-byte signature; chunkOffset counts bytes from the image start.
      in.skip(8L);
      this.chunkOffset = 8;

      while(true) {
         int size = in.readInt();
         int magic = in.readInt();
         this.chunkOffset += 8;
         if (1347179589 == magic) {
            return size;
         }

         if (1229278788 == magic) {
            return -1;
         }

         // Skips the chunk payload and its 4-byte CRC.
         in.skip(size + 4);
         this.chunkOffset += size + 4;
      }
   }

   /**
    * Returns a copy, so the caller keeps the bytes after the bank is replaced.
    */
   public final byte[] loadResource(int resId) {
      this.loadBank(resId);
      resId &= 1023;
      System.gc();
      byte[] data = new byte[this.chunkSizes[resId]];
      System.arraycopy(this.dataBuffer, this.dataOffset(resId), data, 0, data.length);
      return data;
   }

   /**
    * The stream reads the bank array in place; a later readBank only swaps the field, so an open
    * stream keeps its old array.
    */
   public final DataInputStream openStream(int resId) {
      this.loadBank(resId);
      resId &= 1023;
      return new DataInputStream(new ByteArrayInputStream(this.dataBuffer, this.dataOffset(resId), this.chunkSizes[resId]));
   }

   /**
    * Sums the earlier sizes: with sizes {10, 20, 5}, index 2 gives 30.
    */
   private int dataOffset(int index) {
      int offset = 0;

      while(--index >= 0) {
         offset += this.chunkSizes[index];
      }

      return offset;
   }

   /**
    * resId bits above 10 select a section, where 0 keeps the current bank and a negative value
    * unloads it. The low 10 bits index a chunk. loadedKey holds the section plus (languageIndex + 1)
    * << 10 for level-specific files, so section 9 at languageIndex 2 loads "/RP9g" and stores 9 +
    * 3072 = 3081. A reload is skipped when the same plain section, or the same section for the
    * same level, is already loaded.
    */
   private void loadBank(int resId) {
      int variant = 0;
      int sectionId;
      if ((sectionId = resId >> 10) != 0) {
         // Reloads unless a plain section equal to sectionId is loaded, or a level-specific one
         // with the same section and the current languageIndex.
         if ((this.loadedKey >> 10 != 0 || sectionId != this.loadedKey) && (this.loadedKey >> 10 == 0 || sectionId != (this.loadedKey & 1023) || this.loadedKey >> 10 != languageIndex + 1)) {
            if (sectionId > 0) {
               try {
                  System.gc();
                  String suffix = "";
                  // Only these sections get a language suffix; the rest load as e.g. "/RP12".
                  if (9 == sectionId || 57 == sectionId || 57 == sectionId || 57 == sectionId || 57 == sectionId || 57 == sectionId || 54 == sectionId || 53 == sectionId || 23 == sectionId || 23 == sectionId || 14 == sectionId || 14 == sectionId || 5 == sectionId || 5 == sectionId) {
                     switch(languageIndex) {
                     case 1:
                        suffix = "f";
                        break;
                     case 2:
                        suffix = "g";
                        break;
                     case 3:
                        suffix = "i";
                        break;
                     case 4:
                        suffix = "s";
                        break;
                     default:
                        suffix = "e";
                     }

                     variant = languageIndex + 1;
                  }

                  String path = "/RP" + sectionId + suffix;
                  DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(path));
                  this.readBank(in);
                  in.close();
                  System.gc();
               } catch (Exception e) {
               }
            } else {
               // A negative section frees the bank, and the key below then records that negative
               // id.
               this.readBank(null);
            }

            if (variant != 0) {
               this.loadedKey = sectionId + (variant << 10);
            } else {
               this.loadedKey = sectionId;
            }

         }
      }
   }

   public final boolean unloadBank() {
      return this.readBank(null);
   }

   /**
    * Drops the old arrays before allocating new ones, so the collector can reclaim them first. The
    * bank format is a flag byte, a chunk count, sizes, one flag byte per chunk, an int total, then
    * the data. Null input leaves nothing loaded and returns false.
    */
   private boolean readBank(DataInputStream in) {
      this.chunkSizes = null;
      this.chunkFlags = null;
      this.dataBuffer = null;
      System.gc();
      if (in == null) {
         this.loadedKey = -1;
         return false;
      } else {
         this.loadedKey = 0;

         try {
            // Bit 0 of the first byte selects the size width: ((0 + 1) << 1) = 2 bytes, ((1 + 1)
            // << 1) = 4 bytes.
            int sizeBytes = (in.read() & 1) + 1 << 1;
            char chunkCount = in.readChar();
            byte[] sizeData = new byte[sizeBytes * chunkCount];
            in.readFully(sizeData);
            this.chunkSizes = new int[chunkCount];
            int idx = 0;

            for(int c = 0; c < chunkCount; ++c) {
               for(int s = sizeBytes - 1; s >= 0; --s) {
                  // Big-endian: 2-byte sizes 0x01 0x2C give 300.
                  this.chunkSizes[c] |= (255 & sizeData[idx++]) << (s << 3);
               }
            }

            this.chunkFlags = new byte[chunkCount];
            in.readFully(this.chunkFlags);
            this.dataBuffer = new byte[in.readInt()];
            in.readFully(this.dataBuffer);
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Needs a bundle from setBundle; an index outside it, or a decode error, gives null.
    */
   public final String lookupText(int index) {
      char begin = this.textOffsets[index];
      int len = this.textOffsets[index + 1] - begin;
      if (this.textOffsets[0] != 0) {
         len -= 2;
      }

      String result = null;

      try {
         int length = len;
         char start = begin;
         byte[] data = this.textData;
         char[] chars = new char[length];
         int out = 0;

         int i;
         int val;
         // Copies plain ASCII bytes directly until the first byte above 127.
         for(i = 0; i < length; chars[out++] = (char)val) {
            val = data[start + i] & 255;
            if (val > 127) {
               break;
            }

            ++i;
         }

         // UTF-8 decoding of the remaining bytes
         while(i < length) {
            val = data[start + i] & 255;
            switch(val >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               ++i;
               chars[out++] = (char)val;
               break;
            case 8:
            case 9:
            case 10:
            case 11:
            default:
               break;
            case 12:
            case 13:
               // Two-byte sequence: C3 A9 gives (3 << 6) | 41 = 233.
               chars[out++] = (char)((val & 31) << 6 | data[start + (i += 2) - 1] & 63);
               break;
            case 14:
               byte second = data[start + (i += 3) - 2];
               byte third = data[start + i - 1];
               // Three-byte sequence: the lead keeps 4 bits, and each continuation byte keeps 6.
               chars[out++] = (char)((val & 15) << 12 | (second & 63) << 6 | third & 63);
            }
         }

         // out can be below length, because each multibyte sequence yields one char.
         result = new String(chars, 0, out);
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * The chunk holds a short count n, then for each string a short length followed by its bytes.
    * textData gets the chunk size minus 2n + 2, which is exactly the count and length shorts.
    * Passing -1 only clears the bundle.
    */
   public final void setBundle(int resId) {
      this.textData = null;
      this.textOffsets = null;
      System.gc();
      if (resId != -1) {
         try {
            DataInputStream in = this.openStream(resId);
            this.textOffsets = new char[in.readShort() + 1];
            this.textData = new byte[this.chunkSizes[resId & 1023] - (this.textOffsets.length << 1)];
            char index = 0;
            int i = 0;

            while(i < this.textOffsets.length - 1) {
               this.textOffsets[i] = index;
               short len;
               // A zero length reads nothing, so that string starts where the next one does.
               if ((len = in.readShort()) > 0) {
                  in.readFully(this.textData, index, len);
               }

               index = (char)(index + len);
               ++i;
            }

            this.textOffsets[i] = index;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Glyphs must be sorted by character code for findGlyph. Glyphs 0, 1 and 2 carry line height,
    * baseline and the advance used for unknown characters. Null switches drawing back to the
    * system font.
    */
   public final void setFont(Sprite[] glyphs) {
      this.fontGlyphs = glyphs;
      // 255 in glyph 3 marks a set whose character codes are still stored as deltas
      if (this.fontGlyphs != null && glyphs[3].areaWidth == 255) {
         // Clearing the marker first means a second call does not decode again.
         glyphs[3].areaWidth = 0;
         short code = 0;

         for(int i = 0; i < glyphs.length; ++i) {
            Sprite glyph = glyphs[i];
            // areaX's low byte and areaY's low byte form a delta added to a running code. Then
            // areaHeight takes the code, areaX takes the old areaHeight and areaY the old
            // areaWidth. Deltas 32, 1, 1 give codes 32, 33, 34.
            code += (glyph.areaX << 8) + (glyph.areaY & 255);
            glyph.areaX = glyph.areaHeight;
            glyph.areaY = glyph.areaWidth;
            glyph.areaHeight = code;
         }

      }
   }

   public final void useSystemFont(int resId) {
      this.fontGlyphs = null;
      if (this.fontDefaults == null) {
         this.fontDefaults = new byte[]{8, 0, 16, 9, 1, 17};
      }

      byte faceStyle = this.fontDefaults[0];
      // The masks split the byte into face, style and size fields: 8 gives face 0, style 0, size
      // 8.
      this.font = Font.getFont(faceStyle & 96, faceStyle & 7, faceStyle & 24);
   }

   private void ensureCharBuffer(int length) {
      if (this.charBuffer == null || this.charBuffer.length < length) {
         this.charBuffer = new char[length];
      }

   }

   public final int stringWidth(StringBuffer buf) {
      int len = buf.length();
      this.ensureCharBuffer(len);

      for(int i = 0; i < len; ++i) {
         this.charBuffer[i] = buf.charAt(i);
      }

      return this.measureChars(this.charBuffer, 0, len);
   }

   public final int stringWidth(String str) {
      int len = str.length();
      this.ensureCharBuffer(len);

      for(int i = 0; i < len; ++i) {
         this.charBuffer[i] = str.charAt(i);
      }

      return this.measureChars(this.charBuffer, 0, len);
   }

   public final int charWidth(char ch) {
      this.ensureCharBuffer(1);
      this.charBuffer[0] = ch;
      return this.measureChars(this.charBuffer, 0, 1);
   }

   /**
    * The loop runs from offset up to count, so count acts as an end index; callers pass offset 0.
    * A char with no glyph adds glyph 2's advance.
    */
   private int measureChars(char[] chars, int offset, int count) {
      int i;
      if (this.fontGlyphs != null) {
         int total = 0;

         for(i = offset; i < count; ++i) {
            Sprite spr = this.findGlyph(chars[i]);
            total += spr == null ? this.fontGlyphs[2].areaWidth : spr.areaWidth;
         }

         return total;
      } else {
         i = 0;
         return count == 0 ? i : this.font.charsWidth(chars, 0, count);
      }
   }

   /**
    * Binary search over areaHeight, which holds the char code after setFont, so glyphs must be in
    * ascending code order. Returns null when none matches.
    */
   private Sprite findGlyph(char ch) {
      int lo = 0;
      int hi = this.fontGlyphs.length - 1;

      while(lo <= hi) {
         int mid = lo + hi >> 1;
         char midVal;
         if ((midVal = (char)this.fontGlyphs[mid].areaHeight) < ch) {
            lo = mid + 1;
         } else {
            if (midVal <= ch) {
               return this.fontGlyphs[mid];
            }

            hi = mid - 1;
         }
      }

      return null;
   }

   public final int getLineHeight() {
      // Glyph 0's areaWidth stores the line height.
      return this.fontGlyphs != null ? this.fontGlyphs[0].areaWidth : this.font.getHeight();
   }

   public final void drawString(Graphics g, String str, int x, int y, int anchor) {
      this.drawSubstring(g, str, 0, str.length(), x, y, anchor);
   }

   public final void drawSubstring(Graphics g, String str, int offset, int count, int x, int y, int anchor) {
      this.ensureCharBuffer(count);

      for(int i = 0; i < count; ++i) {
         this.charBuffer[i] = str.charAt(offset + i);
      }

      this.drawChars(g, this.charBuffer, 0, count, x, y, anchor);
   }

   public final void drawString(Graphics g, StringBuffer buf, int x, int y, int anchor) {
      int len = buf.length();
      this.ensureCharBuffer(len);
      buf.getChars(0, len, this.charBuffer, 0);
      this.drawChars(g, this.charBuffer, 0, len, x, y, anchor);
   }

   private void drawChars(Graphics g, char[] chars, int offset, int count, int x, int y, int anchor) {
      // BASELINE moves y up by glyph 1's value or the font baseline; BOTTOM moves it up by the
      // line height.
      if ((anchor & 64) != 0) {
         y -= this.fontGlyphs != null ? this.fontGlyphs[1].areaWidth : this.font.getBaselinePosition();
      } else if ((anchor & 32) != 0) {
         y -= this.getLineHeight();
      }

      if ((anchor & 9) != 0) {
         // HCENTER (bit 1) shifts by half the width and RIGHT (bit 8) by all of it, so a 60-pixel
         // string centred moves x left by 30.
         x -= this.measureChars(chars, 0, count) >> (anchor & 1);
      }

      int i;
      if (this.fontGlyphs != null) {
         for(i = offset; i < count; ++i) {
            Sprite sp;
            if ((sp = this.findGlyph(chars[i])) != null) {
               sp.draw(g, x, y, 0);
               x += sp.areaWidth;
            } else {
               x += this.fontGlyphs[2].areaWidth;
            }
         }

      } else {
         if (count != 0) {
            if (g.getFont() != this.font) {
               g.setFont(this.font);
            }

            // x and y are already adjusted, so the text is drawn anchored TOP|LEFT.
            g.drawChars(chars, 0, count, x, y, 20);
         }
      }
   }

   /**
    * Key byte layout: bits 0..5 count presses since the last swap (capped at 63), bit 64 means
    * held, and bit 128 means released while held. Input events write the back buffer
    * (pendingKeyStates), and this swap publishes it as keyStates.
    */
   public final synchronized void swapKeyStates() {
      byte[] tmp = this.keyStates;
      this.keyStates = this.pendingKeyStates;
      this.pendingKeyStates = tmp;

      // The new back buffer keeps only the held bit, so held keys stay down with a zero press
      // count. A press and release within one frame (0x81) publishes as 0xC1, which reads as both
      // down and pressed, and leaves 0 behind.
      for(int i = 0; i < 64; ++i) {
         this.pendingKeyStates[i] = (byte)(this.keyStates[i] & 64);
         if ((this.keyStates[i] & 63) != 0) {
            this.keyStates[i] = (byte)(this.keyStates[i] | 64);
         }
      }

      this.anyKeyPressed = this.keyChanged;
      this.keyChanged = false;
   }

   /**
    * Held keys get only the released bit (-128) in the back buffer; the front buffer is cleared.
    * Slot 0 is skipped.
    */
   public final synchronized void resetKeyStates() {
      for(int i = 1; i < 64; ++i) {
         if ((this.keyStates[i] & 64) != 0) {
            this.pendingKeyStates[i] = -128;
         } else {
            this.pendingKeyStates[i] = 0;
         }

         this.keyStates[i] = 0;
      }

      this.keyChanged = false;
      this.anyKeyPressed = false;
   }

   /**
    * True while bit 64 (held) is set in the published state.
    */
   public final boolean isKeyDown(byte key) {
      return this.checkKey(key, (byte)64);
   }

   /**
    * True when the published state has any press counted this frame.
    */
   public final boolean isKeyPressed(byte key) {
      return this.checkKey(key, (byte)63);
   }

   private boolean checkKey(byte key, byte mask) {
      int idx = key;
      // Key 0 and keys outside 0..63 always read as not set.
      if (key != 0 && idx < 64 && idx >= 0) {
         if (idx < 0) {
            idx = 63 - idx;
         }
      } else {
         idx = -1;
      }

      byte state = 0;
      if (idx >= 0) {
         state = this.keyStates[idx];
      }

      return (state & mask) != 0;
   }

   protected void keyPressed(int keyCode) {
      this.setKey(keyCode, true);
      super.keyPressed(keyCode);
   }

   protected void keyReleased(int keyCode) {
      this.setKey(keyCode, false);
      super.keyReleased(keyCode);
   }

   protected void keyRepeated(int keyCode) {
      super.keyRepeated(keyCode);
   }

   /**
    * Every slot mapped to keyCode is updated. A press also releases every other slot, so one key
    * is held at a time.
    */
   private synchronized void setKey(int keyCode, boolean pressed) {
      if (keyCode != 0) {
         if (pressed) {
            this.keyChanged = true;
         }

         for(int i = 1; i < 64; ++i) {
            if (keyMap[i] == keyCode) {
               this.setKeyState(i, pressed);
            } else if (pressed) {
               this.setKeyState(i, false);
            }
         }

      }
   }

   private void setKeyState(int idx, boolean pressed) {
      if (pressed) {
         this.keyChanged = true;
      }

      // The press count is capped at 63; e.g. a held key at count 2 (66) becomes 0x82 on release.
      byte state = (byte)(this.pendingKeyStates[idx] & 63);
      if (pressed) {
         if (state < 63) {
            ++state;
         }

         this.pendingKeyStates[idx] = (byte)(state | 64);
      } else {
         // A release only marks keys that were held.
         if ((this.pendingKeyStates[idx] & 64) != 0) {
            this.pendingKeyStates[idx] = (byte)(-128 | state);
         }

      }
   }

   public final void setClip(Graphics g) {
      g.setClip(0, 0, this.logicalWidth, this.logicalHeight);
   }

   /**
    * Adjusts only when there is a margin; a negative y is clamped to 0, e.g. y = -5, h = 20
    * becomes y = 0, h = 15, and h is cut at logicalHeight.
    */
   public final void clipRegion(Graphics g, int x, int y, int w, int h) {
      if ((this.offsetX | this.offsetY) != 0) {
         int right;
         if ((right = 240 - this.logicalWidth) > 0) {
            w = 240 - right;
         }

         if (y < 0) {
            h += y;
            y = 0;
         }

         int bottom;
         if ((bottom = y + h - this.logicalHeight) > 0) {
            h -= bottom;
         }
      }

      g.setClip(x, y, w, h);
   }

   public void onStateChange(int state) {
      // State 3 destroys once: it stops clips and notifies the MIDlet.
      if (state == 3) {
         if (this.destroyed) {
            return;
         }

         this.destroyed = true;
         GameScreen.stopAllClips();
         this.midlet.notifyDestroyed();
      }

      // Start, pause and resume force a full repaint, fresh timing and cleared keys.
      if (state == 0 || state == 1 || state == 2) {
         this.dirty = true;
         this.resetTiming = true;
         this.resetKeyStates();
      }

   }

   public final void hideNotify() {
      this.onVisibility(1);
   }

   public final void showNotify() {
      this.onVisibility(2);
      // The loop thread is created on the first show only.
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   public final void onVisibility(int state) {
      if (!this.destroyed) {
         if (state == 3) {
            this.onStateChange(state);
         } else {
            if (this.running && (state == 1 || state == 2)) {
               // Saves wasPlaying once per pause; run restores it 2000 ms after the resume.
               if (state == 1 && !this.pauseHandled) {
                  this.pauseHandled = true;
                  this.savedWasPlaying = this.wasPlaying;
                  this.wasPlaying = false;
               }

               // eventTime starts the 750 ms wait that run applies before resuming.
               this.pendingEvent = state;
               this.eventTime = System.currentTimeMillis();
            }

         }
      }
   }

   public final void openResource(String url) {
      startReader(url);
   }

   /**
    * Replaces any current reader and clears downloadFinished before the new one starts.
    */
   private synchronized void startReader(String url) {
      // Clears the old reference first, then resets downloadFinished before the new reader starts.
      stopReader();
      downloadFinished = false;
      resourceReader = new ResourceReader();
      resourceReader.owner = this;
      resourceReader.url = url;
      resourceReader.payload = null;
      resourceReader.result = null;
      resourceReader.start();
   }

   public static synchronized void stopReader() {
      // Only clears the static reference.
      resourceReader = null;
   }

   /**
    * Empty hook for subclasses.
    */
   public void receiveData(int length, byte[] data) {
   }

   public final void run() {
      this.running = true;
      // Sends the start state before the first frame.
      this.onStateChange(0);

      while(!this.destroyed) {
         try {
            lastFrameTime = System.currentTimeMillis();

            // Any pending event first sends pause once. A hide event is then consumed, while a
            // show waits until the canvas is shown and 750 ms have passed since the event before
            // it sends resume.
            while(this.pendingEvent != -1) {
               if (this.eventState != 1) {
                  GameScreen.stopSong();
                  this.onStateChange(1);
                  this.eventState = 1;
               }

               if (this.pendingEvent == 1) {
                  this.pendingEvent = -1;
               }

               while(this.pendingEvent == 2 && this.isShown()) {
                  this.resumeTime = System.currentTimeMillis();
                  // A show at time t is polled every 250 ms until t + 750.
                  if ((int)(System.currentTimeMillis() - this.eventTime) < 750) {
                     try {
                        Thread.sleep(250L);
                        Thread.yield();
                     } catch (Exception e) {
                     }
                     continue;
                  }

                  if (this.pendingEvent == 2) {
                     this.pendingEvent = -1;
                     GameScreen.stopSong();
                     this.onStateChange(2);
                     this.eventState = 2;
                  }
               }
            }

            // Two seconds after the resume it restores wasPlaying and sends state 5.
            if (this.pauseHandled && this.eventState == 2 && System.currentTimeMillis() - this.resumeTime > 2000L) {
               this.pauseHandled = false;
               this.wasPlaying = this.savedWasPlaying;
               this.onStateChange(5);
            }

            if (this.isShown()) {
               long now = System.currentTimeMillis();
               int delay;
               if (this.resetTiming) {
                  this.resetTiming = false;
                  this.currentDelay = this.targetDelay;
               } else {
                  // A gap above maxDelay, or negative after a clock change, counts as maxDelay.
                  if ((delay = (int)(now - this.lastTickTime)) > this.maxDelay || delay < 0) {
                     delay = this.maxDelay;
                  }

                  this.currentDelay = delay;
                  if (delay < this.targetDelay) {
                     // With targetDelay 50 and 30 ms elapsed, it sleeps 20 ms and currentDelay
                     // becomes 50. A gap under 10 still sleeps 10, but lastTickTime moves by the
                     // gap only.
                     if ((delay = this.targetDelay - this.currentDelay) < 10) {
                        delay = 10;
                     }

                     int gap = this.targetDelay - this.currentDelay;
                     this.currentDelay += gap;
                     now += gap;

                     try {
                        Thread.sleep(delay);
                     } catch (Exception e) {
                     }
                  }
               }

               this.lastTickTime = now;
               if (this.yieldFrames) {
                  Thread.yield();

                  try {
                     Thread.sleep(200L);
                  } catch (Exception e) {
                  }
               }

               this.tick();
               if (this.destroyed) {
                  return;
               }

               if (this.destroyed) {
                  return;
               }

               if (this.isShown()) {
                  this.wasDirty = this.dirty;
                  this.dirty = false;
                  Graphics g;
                  // No Graphics keeps dirty set, so the bars are repainted on the next frame.
                  if ((g = this.getGraphics()) == null) {
                     this.dirty = true;
                  } else {
                     if (this.logicalWidth != 240 || this.logicalHeight != 320) {
                        // paint the letterbox bars around the logical screen
                        if (this.wasDirty) {
                           int barHeight;
                           // Rounds up: a logical height of 301 gives (320 - 301 + 1) >>> 1 = 10.
                           // The top bar is offsetY high and the bottom bar barHeight.
                           if ((barHeight = 320 - this.logicalHeight + 1 >>> 1) > 0) {
                              g.setColor(0);
                              if (this.offsetY > 0) {
                                 g.fillRect(0, 0, 240, this.offsetY);
                              }

                              g.fillRect(0, 320 - barHeight, 240, barHeight);
                           }

                           int barWidth;
                           if ((barWidth = 240 - this.logicalWidth + 1 >>> 1) > 0) {
                              if (this.offsetX > 0) {
                                 g.fillRect(0, this.offsetY, this.offsetX, this.logicalHeight);
                              }

                              g.fillRect(240 - barWidth, this.offsetY, barWidth, this.logicalHeight);
                           }
                        }

                        // Translating lets render draw in logical coordinates.
                        g.translate(this.offsetX, this.offsetY);
                     }

                     this.setClip(g);
                     this.render(g);
                  }

                  this.flushGraphics();
               }
            } else {
               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
               }

               // Timing is reset so time spent hidden is not counted as one long frame.
               this.resetTiming = true;
            }

            Thread.yield();
            // A pass over 4000 ms is treated as a lost pause, and hide and show are sent again.
            if (System.currentTimeMillis() - lastFrameTime > 4000L) {
               this.onVisibility(1);
               this.onVisibility(2);
               if (this.gameThread == null) {
                  this.gameThread = new Thread(this);
                  this.gameThread.start();
               }
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * Maps key slots 1, 2, 3, 5, 6, 8, 10, 27 and 29 to fixed codes, and slots 16..25 to codes
    * 48..57.
    */
   public GameCanvas2(MIDlet midlet) {
      super(false);
      keyMap = new int[64];
      keyMap[1] = -1;
      keyMap[2] = -3;
      keyMap[3] = 35;
      keyMap[5] = -4;
      keyMap[6] = -2;
      keyMap[8] = -5;
      keyMap[10] = 42;

      for(int i = 0; i < 10; ++i) {
         keyMap[i + 16] = i + 48;
      }

      keyMap[27] = -6;
      keyMap[29] = -7;
      this.loadedKey = -1;
      this.font = Font.getFont(0, 0, 0);
      this.keyStates = new byte[64];
      this.pendingKeyStates = new byte[64];
      this.currentDelay = 10;
      this.targetDelay = 10;
      this.maxDelay = 100;
      this.pendingEvent = -1;
      // eventState starts at 2, so the first event sends pause.
      this.eventState = 2;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.dirty = true;

      {
         this.logicalWidth = 240;
         this.logicalHeight = 320;
         this.offsetX = 0;
         this.offsetY = 0;
         // Adding 1 to a negative margin before the shift halves it toward zero: -3 becomes -2,
         // then -1.
         if (this.offsetX < 0) {
            ++this.offsetX;
         }

         if (this.offsetY < 0) {
            ++this.offsetY;
         }

         this.offsetX >>= 1;
         this.offsetY >>= 1;
      }

   }

   /**
    * Allocates 31 slots, then clears them with clearAllSlots.
    */
   public static void initSlots() {
      GameScreen.slotCount = 31;
      GameScreen.slotResourceIds = new int[31];
      GameScreen.slotData = new Object[31];
      GameScreen.slotReleasePending = new boolean[31];
      GameScreen.clearAllSlots();
   }

   /**
    * Packs each int into 4 bytes at i * 4 via toBytes, reusing buf, and returns what saveRecord
    * returns.
    */
   public static boolean saveInts(int record, int[] values) {
      byte[] packed = new byte[values.length << 2];
      byte[] buf = null;

      for(int i = 0; i < values.length; ++i) {
         buf = GameScreen.toBytes(values[i], 4, buf);
         System.arraycopy(buf, 0, packed, i << 2, 4);
      }

      return Storage.saveRecord(record, packed);
   }

   public static void putItem(Sprite table, int key, Object value) {
      table.put(key, value);
   }

   /**
    * State 1 drops the image. State 2 builds one as wide as string 51's text plus 4 and as tall as
    * the menu. Other states do nothing.
    */
   public static void updateSoftKeyImage(int state) {
      switch(state) {
      case 1:
         GameScreen.rightSoftKeyImage = null;
         break;
      case 2:
         String title = GameScreen.getString(51);
         int barH = GameScreen.getMenuHeight();
         int headerW = GameScreen.getSharedScene().measureText(title, GameScreen.getSharedScene().getCache(false));
         headerW += 4;
         GameScreen.rightSoftKeyImage = Image.createImage(headerW, barH);
         Graphics g = GameScreen.rightSoftKeyImage.getGraphics();
         GameScreen.drawSoftKeys(g, GameScreen.leftSoftKey, 51, headerW, barH);
      }

   }

   /**
    * Uses the built image's width when present, otherwise the width computed from both soft keys.
    */
   public static int getOverlayWidth() {
      return GameScreen.rightSoftKeyImage != null ? GameScreen.rightSoftKeyImage.getWidth() : GameScreen.getSoftKeyWidth(GameScreen.leftSoftKey, GameScreen.rightSoftKey);
   }
}
