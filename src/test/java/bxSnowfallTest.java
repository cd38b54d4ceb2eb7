/*
 * Starts the MIDlet once in a headless MicroEmulator host and builds a fresh Snowfall canvas
 * before each test, which is then driven by calling its key and pointer handlers directly and
 * stepping it with redraw(). Each test checks field cells, the cursor, menu state, settings or
 * drawn pixels. Helpers select a menu item and press a key, run frames, count wall cells, count
 * non-white pixels and rewrite descriptor attributes through reflection. The static MIDlet is
 * shared by all tests, and tests after job12 still use it to build their canvases.
 */
import static org.junit.Assert.*;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game started as the phone starts it, in MicroEmulator's headless host, one test a job of
 * ../shared/jobs.md (job01 ... job13, in that order: job12 ends the MIDlet), then the rules they
 * rest on. A Snowfall of each test's own is driven frame by frame through redraw().
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class bxSnowfallTest
{
 /**
  * Cell values the tests expect to find in the canvas's field array.
  */
 static final byte EMPTY=0, WALL=1, SNOW=2;
 /**
  * Set once in startHost; every test instance reads it.
  */
 static bxSnowfall m;
 Snowfall s;
 /**
  * Copied from the canvas in newGame; fire to right hold the key codes the canvas maps to those
  * game actions.
  */
 int w, h, fire, up, down, left, right;

 @BeforeClass public static void startHost() throws Exception
  {
   // Set before the host starts so AWT runs without a display.
   System.setProperty("java.awt.headless", "true");
   Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "bxSnowfall", "--propertiesjad", "bxSnowfall.jad"});
   m=(bxSnowfall)MIDletBridge.getCurrentMIDlet();
   // Waits at most 100 × 20 ms = 2 s for the MIDlet to set a current screen, stopping early once
   // it does.
   for (int i=0;i<100&&Display.getDisplay(m).getCurrent()==null;i++) Thread.sleep(20);
  }
 @Before public void newGame()
  {
   // Each test gets its own canvas, separate from the game's m.sc.
   s=new Snowfall(m);
   // The field and its size are read only after this first frame has built them.
   s.redraw();
   // Spawning is one in snowAmount per frame, so the maximum makes new flakes rarest during a
   // test.
   s.snowAmount=s.snowAmountMax;
   w=s.fieldWidth; h=s.fieldHeight;
   // Clears any flake the first frame spawned in the top row, skipping the side walls at columns 0
   // and w-1.
   for (int i=1;i<w-1;i++) s.field[i][0]=EMPTY;
   // Key codes come from game actions, so tests work with whatever keys the emulated device maps.
   fire=s.getKeyCode(Canvas.FIRE); up=s.getKeyCode(Canvas.UP); down=s.getKeyCode(Canvas.DOWN);
   left=s.getKeyCode(Canvas.LEFT); right=s.getKeyCode(Canvas.RIGHT);
  }
 /** Selects menu item i, as up and down do, and presses key. */
 void item(int i, int key)
  {
   // Sets the menu state directly instead of navigating; isPaused is set as well, as opening the
   // menu does.
   s.isMenu=true; s.isPaused=true; s.menuIndex=(byte)i;
   s.keyPressed(key);
  }
 void frames(int n)
  {
   for (int i=0;i<n;i++) s.redraw();
  }
 /**
  * Counts every wall cell, border included.
  */
 int walls()
  {
   int n=0;
   for (int i=0;i<w;i++) for (int j=0;j<h;j++) if (s.field[i][j]==WALL) n++;
   return n;
  }
 /**
  * Counts pixels in rows y0 to y1-1 whose RGB is not white; alpha is masked off.
  */
 static int notWhite(Image img, int y0, int y1)
  {
   int[] px=new int[img.getWidth()];
   int n=0;
   for (int y=y0;y<y1;y++)
    {
     // Reads one row of the image into px.
     img.getRGB(px, 0, px.length, 0, y, px.length, 1);
     for (int i=0;i<px.length;i++) if ((px[i]&0xffffff)!=0xffffff) n++;
    }
   return n;
  }
 static void property(String key, String value) throws Exception
  {
   // Reaches the private descriptor Manifest, so a canvas built afterwards reads the changed
   // setting; a null value removes the key.
   java.lang.reflect.Field f=Common.class.getDeclaredField("jad");
   f.setAccessible(true);
   Attributes a=((Manifest)f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
   if (value==null) a.remove(new Attributes.Name(key)); else a.putValue(key, value);
  }

 @Test public void job01StartShowsAboutWithLogoAndAuthorLinesFromTheBottom()
  {
   assertTrue(Display.getDisplay(m).getCurrent() instanceof About);
   Image img=Image.createImage(176, 220);
   m.ab.paint(img.getGraphics());
   assertEquals(143, m.ab.logo.getWidth());
   Font f=Font.getFont(0, 0, Font.SIZE_SMALL);
   int fh=f.getHeight();
   Image last=Image.createImage(176, 220);
   Graphics g=last.getGraphics();
   g.setFont(f);
   // Draws the last About line alone on a white image, centred at x 88 with its bottom at y 218.
   g.drawString(About.about[5], 88, 218, Graphics.HCENTER|Graphics.BOTTOM);
   // Equal counts in that fh-high band mean the About screen drew the same line in the same place.
   assertEquals(notWhite(last, 218-fh, 218), notWhite(img, 218-fh, 218));
   // With fh = 12 this checks that rows 30 to 145, above the six stacked lines, are blank.
   assertEquals(0, notWhite(img, 30, 220-2-6*fh));
  }
 @Test public void job02AnyKeyShowsTheGameAndItsFirstFrameBuildsTheField() throws Exception
  {
   m.ab.keyPressed(Canvas.KEY_NUM0);
   // Waits up to 2 s for the game's field to be built, then 100 ms more for the frame to finish.
   for (int i=0;i<100&&m.sc.field==null;i++) Thread.sleep(20);
   Thread.sleep(100);
   Snowfall c=m.sc;
   assertSame(c, Display.getDisplay(m).getCurrent());
   // At zoom 10 on a 176×220 screen: 176/10 gives 17 columns and 220/10 gives 22 rows.
   assertEquals(17, c.fieldWidth); assertEquals(22, c.fieldHeight);
   for (int j=0;j<22;j++) { assertEquals(WALL, c.field[0][j]); assertEquals(WALL, c.field[16][j]); }
   for (int i=0;i<17;i++) assertEquals(WALL, c.field[i][21]);
   // The cursor starts in the middle: 17/2 = 8 and 22/2 = 11.
   assertEquals(8, c.cursorX); assertEquals(11, c.cursorY);
  }
 @Test public void job03SnowFallsOneCellAFrameAndPiles()
  {
   s.field[5][0]=SNOW;
   s.redraw();
   assertEquals(EMPTY, s.field[5][0]); assertEquals(SNOW, s.field[5][1]);
   // h frames are enough for the flake to reach row h-2, just above the floor.
   frames(h);
   assertEquals(SNOW, s.field[5][h-2]);
   // The flake lands on the one below it with a wall on its left, so it slides right to column 6.
   s.field[5][h-3]=SNOW; s.field[4][h-2]=WALL;
   s.redraw();
   assertEquals(EMPTY, s.field[5][h-3]); assertEquals(SNOW, s.field[6][h-2]);
  }
 @Test public void job04CursorMovesOnPressThenAfterTheDelayEveryFrame()
  {
   int x=s.cursorX;
   // The press moves the cursor on the next frame; it then waits moveTimerMax-1 frames and moves
   // once on each of the next 2 frames.
   s.keyPressed(Canvas.KEY_NUM6);
   s.redraw();
   assertEquals(x+1, s.cursorX);
   frames(s.moveTimerMax-1);
   assertEquals(x+1, s.cursorX);
   frames(2);
   assertEquals(x+3, s.cursorX);
   s.keyReleased(Canvas.KEY_NUM6);
   s.redraw();
   assertEquals(x+3, s.cursorX);
  }
 @Test public void job05FiveOrFireDrawsWallsOrErases()
  {
   int x=s.cursorX, y=s.cursorY;
   // 5 turns drawing on, so both the old and new cells become walls; the second 5 turns it off.
   s.keyPressed(Canvas.KEY_NUM5);
   s.keyPressed(Canvas.KEY_NUM6); s.redraw(); s.keyReleased(Canvas.KEY_NUM6);
   assertEquals(WALL, s.field[x][y]); assertEquals(WALL, s.field[x+1][y]);
   s.keyPressed(Canvas.KEY_NUM5);
   s.keyPressed(Canvas.KEY_NUM6); s.redraw(); s.keyReleased(Canvas.KEY_NUM6);
   assertEquals(EMPTY, s.field[x+2][y]);
   s.keyPressed(Canvas.KEY_NUM4); s.redraw(); s.keyReleased(Canvas.KEY_NUM4);
   // Fire on the wall at x+1 erases it.
   s.keyPressed(fire);
   assertEquals(EMPTY, s.field[x+1][y]);
  }
 @Test public void job06TouchPressDragReleaseDrawsAndTheTopRightTapOpensTheMenu()
  {
   // With 10-pixel cells, (55,55) is cell (5,5) and (75,55) is (7,5); cell 6 stays empty because
   // only cells under pointer events are marked.
   s.pointerPressed(55, 55); s.pointerDragged(75, 55); s.pointerReleased(75, 55);
   assertEquals(WALL, s.field[5][5]); assertEquals(WALL, s.field[7][5]); assertEquals(EMPTY, s.field[6][5]);
   // A press and release on one cell erases the wall there.
   s.pointerPressed(55, 55); s.pointerReleased(55, 55);
   assertEquals(EMPTY, s.field[5][5]);
   int n=walls();
   // Pixel w*10-1 in the top row lies in the top-right corner.
   s.pointerPressed(w*10-1, 0);
   assertTrue(s.isMenu);
   s.keyPressed(Canvas.KEY_POUND);
   // Moving after the corner tap draws nothing, so the wall count stays n.
   s.keyPressed(Canvas.KEY_NUM4); frames(3);
   assertEquals(n, walls());
  }
 @Test public void job07MenuPausesAndContinues()
  {
   s.keyPressed(Canvas.KEY_POUND);
   assertTrue(s.isMenu&&s.isPaused);
   s.field[5][0]=SNOW;
   // A paused frame leaves the flake in place.
   s.redraw();
   assertEquals(SNOW, s.field[5][0]);
   s.keyPressed(down); s.keyPressed(down); s.keyPressed(up);
   assertEquals(1, s.menuIndex);
   // Back to item 0, where fire closes the menu and resumes.
   s.keyPressed(up); s.keyPressed(fire);
   assertFalse(s.isMenu||s.isPaused);
   // The GotoMenu command toggles the menu on m.sc each time.
   m.commandAction(m.GotoMenu, m.sc);
   assertTrue(m.sc.isMenu&&m.sc.isPaused);
   m.commandAction(m.GotoMenu, m.sc);
   assertFalse(m.sc.isMenu||m.sc.isPaused);
  }
 @Test public void job08ZoomRebuildsTheFieldOnLeavingTheMenu()
  {
   item(1, right);
   assertEquals(11, s.zoom);
   s.keyPressed(Canvas.KEY_POUND);
   s.redraw();
   // The field is rebuilt once the menu closes: 176/11 gives 16 columns.
   assertEquals(16, s.fieldWidth);
  }
 @Test public void job09SnowAmountBar()
  {
   // Right on item 2 lowers snowAmount by one, moving the bar's marker one place.
   item(2, right);
   assertEquals(s.snowAmountMax-1, s.snowAmount);
   assertEquals("-|--------", s.snowAmountBar());
   s.keyPressed(left);
   assertEquals("|---------", s.snowAmountBar());
  }
 @Test public void job10RemoveSnowThenWalls()
  {
   s.field[5][5]=SNOW; s.field[6][6]=WALL;
   item(3, fire);
   assertEquals(EMPTY, s.field[5][5]); assertEquals(WALL, s.field[6][6]);
   item(4, fire);
   // After item 3 clears snow, item 4 leaves 2*h wall cells.
   assertEquals(2*h, walls());
  }
 @Test public void job11SaveAndLoad()
  {
   s.field[5][5]=WALL;
   // Saves into slot 0, then zoom goes to 11 before loading.
   item(5, fire);
   s.field[5][5]=EMPTY;
   item(1, right);
   item(6, fire);
   s.keyPressed(Canvas.KEY_POUND); s.redraw();
   // The load brings back both the wall and zoom 10.
   assertEquals(WALL, s.field[5][5]); assertEquals(10, s.zoom);
   // From a smaller field, saved at zoom 20 in slot 1, the cursor lands inside it.
   for (int i=0;i<10;i++) item(1, right);
   // Zoom 20 gives 176/20, so 8 columns.
   s.keyPressed(Canvas.KEY_POUND); s.redraw();
   s.field[3][3]=WALL;
   item(7, right); item(5, fire);
   for (int i=0;i<10;i++) item(1, left);
   s.keyPressed(Canvas.KEY_POUND); s.redraw();
   // Column 15 lies outside the 8-wide field about to be loaded; moving afterwards must stay
   // inside it.
   s.cursorX=15;
   item(6, fire);
   s.keyPressed(Canvas.KEY_POUND);
   s.keyPressed(Canvas.KEY_NUM6); frames(2);
   assertEquals(8, s.fieldWidth); assertEquals(WALL, s.field[3][3]);
   // A slot never saved leaves the field as it was.
   byte[][] f=s.field;
   // Slot 2 was never saved.
   item(7, right);
   item(6, fire);
   assertSame(f, s.field); assertEquals(WALL, s.field[3][3]);
  }
 @Test public void job12QuitEndsTheMidlet()
  {
   item(8, fire);
   assertNotSame(m, MIDletBridge.getCurrentMIDlet());
  }
 @Test public void job13DescriptorSettingsAnd3dWalls()
  {
   assertEquals(40, s.delay);
   int[] px=new int[100];
   // Reads the 10×10 wall tile: the top-left corner is ff0000 moved halfway to white (7f7f), index
   // 55 (row 5, column 5) is the base colour and index 99 is halved to 7f.
   s.tileImages[WALL].getRGB(px, 0, 10, 0, 0, 10, 10);
   assertEquals(0xff7f7f, px[0]&0xffffff);
   assertEquals(0xff0000, px[55]&0xffffff);
   assertEquals(0x7f0000, px[99]&0xffffff);
  }

 @Test public void snowSpawnsWithChanceOneInAmountAndDrainsThroughAnErasedFloor()
  {
   // An amount of 1 gives a chance of one in one, so exactly one flake spawns in the top row.
   s.snowAmount=1;
   s.redraw();
   int n=0;
   for (int i=0;i<w;i++) if (s.field[i][0]==SNOW) n++;
   assertEquals(1, n);
   s.snowAmount=s.snowAmountMax;
   // A hole in the floor at column 5: the flake falls into the bottom row, then leaves the field.
   s.field[5][h-1]=EMPTY; s.field[5][h-2]=SNOW;
   s.redraw();
   assertEquals(SNOW, s.field[5][h-1]);
   s.redraw();
   assertEquals(EMPTY, s.field[5][h-1]);
  }
 @Test public void snowSlidesToARandomSideWhenBothAreFree()
  {
   s.field[5][h-2]=SNOW; s.field[5][h-3]=SNOW;
   s.redraw();
   assertEquals(EMPTY, s.field[5][h-3]);
   // XOR: the flake goes to exactly one side.
   assertTrue(s.field[4][h-2]==SNOW^s.field[6][h-2]==SNOW);
   // A flake with a wall beside it does not slide that way.
   s.field[10][h-2]=SNOW; s.field[10][h-3]=SNOW; s.field[9][h-3]=WALL; s.field[11][h-3]=WALL;
   s.redraw();
   assertEquals(SNOW, s.field[10][h-3]);
  }
 @Test public void cursorStaysOffTheSideWallsAndTheTopRow()
  {
   // 1 moves up and left; 40 frames reach the limits, where column 0 and row 0 stay out of reach.
   s.keyPressed(Canvas.KEY_NUM1); frames(40); s.keyReleased(Canvas.KEY_NUM1);
   assertEquals(1, s.cursorX); assertEquals(1, s.cursorY);
   s.keyPressed(right); s.keyPressed(down); frames(40); s.keyReleased(right); s.keyReleased(down);
   // The bottom row h-1 is reachable, but column w-1 is not.
   assertEquals(w-2, s.cursorX); assertEquals(h-1, s.cursorY);
  }
 @Test public void menuItemsStopAtTheirLimits()
  {
   item(0, up);
   assertEquals(0, s.menuIndex);
   item(8, down);
   assertEquals(8, s.menuIndex);
   // 30 steps each way pass every limit: zoom 2 to 20, snowAmount 1 to max, slot 0 to 9.
   for (int i=0;i<30;i++) { item(1, right); item(2, right); item(7, right); }
   assertEquals(20, s.zoom); assertEquals(1, s.snowAmount); assertEquals(9, s.saveSlot);
   for (int i=0;i<30;i++) { item(1, left); item(2, left); item(7, left); }
   assertEquals(2, s.zoom); assertEquals(s.snowAmountMax, s.snowAmount); assertEquals(0, s.saveSlot);
  }
 @Test public void missingOrUnparsableSettingsKeepTheirDefaults() throws Exception
  {
   // A removed delay falls back to 1 and an unparsable zoom to 10; colour and slot count take the
   // given values, so 3 slots give a top slot index of 2.
   property("Parameter-Delay", null); property("Parameter-Zoom", "x"); property("Parameter-Walls-3D", "no");
   property("Parameter-Color-Tile-Wall", "00ff00"); property("Parameter-Save-Slots", "3");
   try
    {
     newGame();
     assertEquals(1, s.delay); assertEquals(10, s.zoom); assertFalse(s.wall3d);
     assertEquals(0x00ff00, s.tileColors[WALL]); assertEquals(2, s.saveSlotMax);
    }
   finally
    {
     // Restored in finally so a failed assert does not carry these settings into later tests.
     property("Parameter-Delay", "40"); property("Parameter-Zoom", "10"); property("Parameter-Walls-3D", "yes");
     property("Parameter-Color-Tile-Wall", "ff0000"); property("Parameter-Save-Slots", "10");
    }
  }
}
