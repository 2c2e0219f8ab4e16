import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Holds lookup tables, grids, actors and per-frame counters for one scene. Fields without an
 * initializer start as null, zero or false.
 */
public final class GameScene {
   private short[] shortTable1;
   private short[] shortTable2;
   private short[] shortTable3;
   private short[] shortTable4;
   private byte[] byteTable1;
   private short[] shortTable5;
   private short[] shortTable6;
   private short[] shortTable7;
   private short[] shortTable8;
   private short[] shortTable9;
   private short[] shortTable10;
   private short[] shortTable11;
   private short[] shortTable12;
   private short[] shortTable13;
   private short[] shortTable14;
   private short[] shortTable15;
   private short[] shortTable16;
   private byte[] byteTable2;
   private byte[] byteTable3;
   private byte[] byteTable4;
   private byte[] byteTable5;
   private byte[] byteTable6;
   private byte[] byteTable7;
   private byte[] byteTable8;
   private byte[] byteTable9;
   private byte[] byteTable10;
   private byte[] byteTable11;
   private byte[] byteTable12;
   private byte[] byteTable13;
   private byte[] byteTable14;
   private byte[] byteTable15;
   private byte[] byteTable16;
   private byte[] byteTable17;
   private byte[] byteTable18;
   private byte[] byteTable19;
   private byte[] byteTable20;
   private byte[] byteTable21;
   private byte[] byteTable22;
   private byte[] byteTable23;
   private short[] shortTable17;
   private short[] shortTable18;
   private short[] shortTable19;
   private byte[] byteTable24;
   private byte[] byteTable25;
   private byte[][] byteGrid1;
   private byte[][] byteGrid2;
   private byte[][] byteGrid3;
   private byte[][] byteGrid4;
   private short[][] shortGrid1;
   private short[][] shortGrid2;
   private short[][] shortGrid3;
   private short[][] shortGrid4;
   private short[][] shortGrid5;
   private short[][] shortGrid6;
   private short[][] shortGrid7;
   private short[][] shortGrid8;
   private short[][] shortGrid9;
   private short[][] shortGrid10;
   private short[][] shortGrid11;
   private short[][] shortGrid12;
   private short[][] shortGrid13;
   private short[][] shortGrid14;
   private short[][] shortGrid15;
   private short[][] shortGrid16;
   private short[][] shortGrid17;
   private short[][] shortGrid18;
   private int[][] intGrid;
   /**
    * 15 is only the starting capacity. The buffer grows when longer text is appended.
    */
   private final StringBuffer textBuffer = new StringBuffer(15);
   Actor actor;
   private Actor spriteA;
   private Actor spriteB;
   private byte[] byteTable26;
   private byte[] byteTable27;
   private Image image;
   private Random random;
   private boolean redrawPending;
   private int screenWidth = 240;
   private int screenHeight = 320;
   int stage = 1;
   private int value1;
   private int value2;
   private int value3;
   private int value4;
   private int value5;
   private int value6;
   private int value7;
   private int value8;
   private int value9;
   private int value10;
   private int value11;
   private int value12;
   private int activeCount;
   boolean flag1;
   private int value13;
   private int value14;
   private int value15;
   private int value16;
   private int value17;
   private int value18;
   private int value19;
   private int value20;
   private boolean flag2 = false;
   Actor activeScene = null;
   private int phase2;
   private boolean flag3;
   private boolean flag4 = false;
   private boolean flag5 = false;
   private int value21 = -1;
   private int value22 = -1;
   public int value23 = 0;
   private boolean button1Held;
   private boolean button2Held;
   private boolean button3Held;
   private boolean button4Held;
   private Actor actor1;
   private Actor actor2;
   private Actor actor3;
   private Actor actor4;
   private Actor actor5;
   private Actor actor6;
   private int value24;
   private int value25 = 1;
   private boolean flag6;
   private int value26;
   private byte[] byteTable28 = null;
   private int value27;
   private int value28 = -1;
   private int value29 = 0;
   private int value30;
   private int value31;
   private boolean flag7 = false;
   private int value32;
   private int value33;
   private int value34;
   private int value35;
   private int value36;
   private int value37;
   private boolean flag8;
   private byte[][] byteGrid5;
   private int value38 = -1;
   private int value39;
   private boolean flag9;
   private boolean flag10;
   private int value40;
   private int value41;
   private int value42;
   private boolean flag11;
   private int value43;
   private int value44 = 0;
   private int value45 = -1;
   private Actor[] actors = null;
   private int value46;
   private int value47;
   private int value48;
   private int value49;
   private int value50;
   private int value51;
   private int value52;
   private long longValue1;
   private boolean flag12;
   private int value53;
   private int value54;
   private boolean flag13;
   private int value55;
   private int value56;
   private boolean[] flags;
   private int[] intArray1;
   private int value57 = -1;
   private int value58 = -1;
   private int value59 = -1;
   private boolean flag14 = false;
   private int value60;
   private int value61;
   private int value62 = -1;
   private Actor actor7;
   private Actor actor8;
   private int value63;
   private int value64;
   private int value65;
   private boolean flag15;
   private boolean flag16;
   private int value66;
   private Actor actor9;
   private Actor actor10;
   private Actor actor11;
   private int value67 = 0;
   private int value68 = 0;
   private int value69 = 0;
   private long longValue2;
   private int value70;
   private int value71 = 4;
   private short[] shortTable20 = null;
   private short[] shortTable21 = null;
   private int[] intArray2 = null;
   private int[] intArray3 = null;
   private int[] intArray4 = null;
   private int[] intArray5 = null;
   private int[] intArray6 = null;
   private int[] intArray7 = null;
   private int columnCount;
   private int value72;
   private int value73;
   private int value74;
   private int value75;
   private int value76;
   private int value77;
   private int value78;
   private int value79;
   private int value80;
   private int value81;
   private int value82;
   private int value83;
   public Controller controller = null;
   private Image cachedImage;
   private boolean flag17;

   /**
    * Only stores the two sprites. All tables, grids and other actors are still null, and counters
    * are zero, when this returns.
    */
   public GameScene(Actor spriteA, Actor spriteB) {
      this.spriteB = spriteB;
      this.spriteA = spriteA;
   }

   /**
    * Only actions 0 and 1 do anything. Every other value is ignored without an error.
    */
   final void applyAction(int action) {
      switch (action) {
         case 0:
            // Points activeCount at the last column index. If columnCount is 0, this gives -1.
            this.activeCount = this.columnCount - 1;
            return;
         case 1:
            // Needs activeScene to be set, since it starts as null. The missing return falls into
            // the empty default, so nothing else runs after setState.
            this.activeScene.setState(3, 10);
         default:
      }
   }

   /**
    * Clears all four held flags together, so no button is still treated as held after this call.
    */
   final void releaseButtons() {
      this.button1Held = false;
      this.button2Held = false;
      this.button3Held = false;
      this.button4Held = false;
   }

   /**
    * Puts stage back to its starting value of 1 and phase2 to 0. All other scene state is left as
    * it is.
    */
   final void resetStage() {
      this.stage = 1;
      this.phase2 = 0;
   }

   /**
    * Replaces the 240 by 320 defaults. Neither value is checked, so zero or negative sizes are
    * stored as given.
    */
   final void setScreenSize(int screenWidth, int screenHeight) {
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
   }

   public final void close() {
      // The cached image is dropped before any pending redraw is handled. The redraw step runs
      // only while redrawPending is set.
      this.cachedImage = null;
      if (this.redrawPending) {
         this.consumeRedraw();
      }
   }

   // absolute value of the next random int
   private int nextNonNegativeInt() {
      int value;
      // Requires random to be set. A null field throws NullPointerException here.
      if ((value = this.random.nextInt()) < 0) {
         value = -value;
      }

      return value;
   }
}
