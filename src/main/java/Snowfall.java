/*
 * Runs a falling-snow simulation on a grid of empty, wall and snow cells, drawn as one tile image
 * per cell. A background thread calls redraw() in a loop. Each frame either draws the menu or
 * advances the snow by one step, spawns new flakes, moves the cursor and paints under it. Key and
 * pointer handlers run on the event thread. They only change shared fields (cursor, direction,
 * paint mode, menu flags), which the next frame then acts on. The menu can save or load the grid
 * as a record store, with one record per row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class Snowfall extends GameCanvas implements Runnable
{
 /**
  * These codes are both the values stored in field and the indexes into tileColors and tileImages.
  */
 byte empty = 0;
 byte wall = 1;
 byte snow = 2;
 int[] tileColors = new int[]{0,0xff0000,0xffffff};
 boolean wall3d = true;
 /**
  * As a paint mode this shares snow's code 2. Paint modes index cursorColors: 0 erases, 1 draws
  * walls, 2 paints nothing.
  */
 byte none = 2;
 int[] cursorColors = new int[]{0x00ffff,0xffff00,0x00ff00};
 /**
  * snowAmount is an inverse rate: a flake spawns with chance 1/snowAmount per frame, and at
  * snowAmountMax none spawn.
  */
 int snowAmountMax = 10;
 /**
  * Frames a held direction key waits after its first step before the cursor repeats every frame.
  */
 int moveTimerMax = 15;
 int saveSlotMax = 9;
 int zoomMax=20;
 bxSnowfall parent;
 Random random;
 Graphics g;
 RecordStore recordStore=null;
 Image[] tileImages;
 byte[][] field;
 /**
  * needInit rebuilds the grid on the next frame. firstTime limits property reading and Graphics
  * setup to the first init().
  */
 boolean needInit=true;
 boolean firstTime=true;
 boolean isSaving=false;
 boolean saveFailed=false;
 boolean isLoading=false;
 boolean isPaused=false;
 boolean isMenu=false;
  int snowAmount=1;
  int zoom = 10;
  int saveSlot = 0;
  int delay=1;
  int fieldWidth;
  int fieldHeight;
  int fontHeight;
  /**
   * Percent of rows written or read so far, shown on the menu's status line by the frame thread
   * while a save or load runs.
   */
  int loadProgress=0;
  /**
   * Set to moveTimerMax on each direction press and counted down once per frame while a direction
   * is held.
   */
  int cursorMoveTimer;
  int cursorX;
  int cursorY;
  byte cursorDX =0;
  byte cursorDY =0;
  /**
   * The cursor is drawn in cursorColors[cursorPaintMode], so this must stay in 0..2.
   */
  byte cursorPaintMode =none;
  byte menuIndex=0;
 public Snowfall(bxSnowfall owner)
  {
   super(false);
   parent=owner;
  }
 public void start()
  {
   Thread t = new Thread(this);
   t.start();
  }
 /**
  * Never ends. delay is the pause in milliseconds between frames, so a larger delay slows both the
  * snow and cursor repeat.
  */
 public void run() 
  {
   while (true)
    {
     redraw();
     try
      {
       Thread.sleep(delay);
      }
     catch (InterruptedException exc) {}
    }
  }
 /**
  * Called every frame while a mode is set, so moving the cursor leaves a trail of walls or erased
  * cells.
  */
 public void cursorSetCell()
  {
   if (cursorPaintMode!=none)
    setCell(cursorX,cursorY,cursorPaintMode);
  }
 /**
  * Rebuilt whenever zoom changes, because each image is exactly one zoom-by-zoom cell.
  */
 public void createImages()
  {
   tileImages=new Image[3];
   Graphics gr;
   for (int i=0;i<3;i++)
    {
     tileImages[i]=Image.createImage(zoom, zoom);
     gr=tileImages[i].getGraphics();
     gr.setColor(tileColors[i]);
     gr.fillRect(0, 0, zoom, zoom);
	 if (i==1&&wall3d)
	  {
	   // Lighter shade halfway to white. This rectangle extends past the clip on the right and
	   // bottom, so only its top and left edges land inside: with zoom 10 it spans 0..11, and the
	   // image shows row 0 and column 0.
	   gr.setColor((gr.getRedComponent()+255)/2,(gr.getGreenComponent()+255)/2,(gr.getBlueComponent()+255)/2);
	   gr.drawRect(0,0,gr.getClipWidth()+1,gr.getClipHeight()+1);
	   gr.setColor(tileColors[i]);
	   // The colour is reset and then halved for the dark shade. The rectangle from -1 shows only
	   // its right and bottom edges at zoom-1.
	   gr.setColor(gr.getRedComponent()/2,gr.getGreenComponent()/2,gr.getBlueComponent()/2);
	   gr.drawRect(-1,-1,gr.getClipWidth(),gr.getClipHeight());
	  }
	}
  }
 /**
  * Clears to black, then redraws every cell. This also erases the cursor outline and any menu
  * text.
  */
 public void fullRepaint()
  {
   g.setColor(0);
   g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
   for (int j=0;j<fieldHeight;j++)
    for (int i=0;i<fieldWidth;i++)
     g.drawImage(tileImages[field[i][j]],i*zoom,j*zoom,Graphics.LEFT|Graphics.TOP);
  }
 public void drawCell(int x, int y, byte cell)
  {
   g.drawImage(tileImages[cell],x*zoom,y*zoom,Graphics.LEFT|Graphics.TOP);
  }
 /**
  * Keeps the model and the screen in step. Callers that change field directly follow up with
  * fullRepaint().
  */
 public void setCell(int x, int y, byte cell)
  {
   field[x][y]=cell;
   g.drawImage(tileImages[cell],x*zoom,y*zoom,Graphics.LEFT|Graphics.TOP);
  }
 /**
  * The bar marks position snowAmountMax-snowAmount. With max 10 and snowAmount 1 it gives
  * "---------|", so the mark sits further right for more snow.
  */
 public String snowAmountBar()
  {
   String s="";
   for (int i=0;i<snowAmountMax;i++)
    if (snowAmountMax-i==snowAmount)
     s=s+'|';
    else
     s=s+'-';
   return s;
  }
 public void drawMenu()
  {
   g.setColor(0);
   g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
   // Items 0..8 are selectable. Item 9 is a status line filled below while saving or loading, or
   // after a failed save.
   String[] menuItems = new String[]{"Продовжити","Масштаб: "+Integer.toString(zoom),"Кiлькiсть снiгу: "+snowAmountBar(),"Прибрати снiг","Стерти стiни","Зберегти","Завантажити","Номер збереження: "+Integer.toString(saveSlot),"Вийти",""};
   if (isSaving) menuItems[9]="Збереження... "+Integer.toString(loadProgress)+"%";
   else if (isLoading) menuItems[9]="Завантаження... "+Integer.toString(loadProgress)+"%";
   else if (saveFailed) menuItems[9]="Помилка збереження";
   else loadProgress=0;
   for (int i=0;i<menuItems.length;i++)
    {
     if (i==menuIndex) g.setColor(0xff0000);
     else g.setColor(0xffffff);
     g.drawString(menuItems[i],g.getClipWidth()/2,2+i*fontHeight,Graphics.HCENTER|Graphics.TOP);
    }
   flushGraphics();
  }
 /**
  * Runs on the first frame and again after a zoom change. Each rebuild discards the current grid
  * for a fresh empty one.
  */
 public void init()
  {
   needInit=false;
   if (firstTime)
    {
     firstTime=false;
     // Each property is optional: a missing or unparsable value keeps the field's default. Colours
     // are read as hexadecimal.
     try{moveTimerMax=Integer.parseInt(parent.getAppProperty("Parameter-Cursor-Move-Delay"));}
     catch (Exception exc) {}
     try{tileColors[0]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Tile-Empty"), 16);}
     catch (Exception exc) {}
     try{tileColors[1]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Tile-Wall"), 16);}
     catch (Exception exc) {}
     try{tileColors[2]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Tile-Snow"), 16);}
     catch (Exception exc) {}
     try{cursorColors[0]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Cursor-Delete"), 16);}
     catch (Exception exc) {}
     try{cursorColors[1]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Cursor-Draw"), 16);}
     catch (Exception exc) {}
     try{cursorColors[2]=Integer.parseInt(parent.getAppProperty("Parameter-Color-Cursor-Simple"), 16);}
     catch (Exception exc) {}
     // The property gives a slot count, while saveSlot is zero-based, so 9 slots allow indexes
     // 0..8.
     try{saveSlotMax=Integer.parseInt(parent.getAppProperty("Parameter-Save-Slots"))-1;}
     catch (Exception exc) {}
     try{zoomMax=Integer.parseInt(parent.getAppProperty("Parameter-Zoom-Max"));}
	 catch (Exception exc) {}
     try{zoom=Integer.parseInt(parent.getAppProperty("Parameter-Zoom"));}
	 catch (Exception exc) {}
     try{snowAmount=Integer.parseInt(parent.getAppProperty("Parameter-Snow-Amount"));}
	 catch (Exception exc) {}
     try{delay=Integer.parseInt(parent.getAppProperty("Parameter-Delay"));}
	 catch (Exception exc) {}
     // The 3D look is on only when the property equals "yes" in any letter case. A missing
     // property keeps the default.
     try{wall3d=parent.getAppProperty("Parameter-Walls-3D").toLowerCase().compareTo("yes")==0;}
	 catch (Exception exc) {}
     g=getGraphics();
     g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL));
     fontHeight=g.getFont().getHeight();
     random=new Random();
	}
   // The grid fills the screen in whole cells: a 240-pixel width at zoom 10 gives 24 columns.
   fieldWidth=g.getClipWidth()/zoom;
   fieldHeight=g.getClipHeight()/zoom;
   createImages();
   field=new byte[fieldWidth][fieldHeight];
   for (int j=0;j<fieldHeight-1;j++)
    for (int i=1;i<fieldWidth-1;i++)
     field[i][j]=empty;
   // The bottom row and both side columns become walls. The simulation loops skip the side
   // columns, so these cells are never read out of bounds.
   for (int i=0;i<fieldWidth;i++)
    field[i][fieldHeight-1]=wall;
   for (int j=0;j<fieldHeight;j++)
    {
     field[0][j]=wall;
     field[fieldWidth-1][j]=wall;
    }
   cursorX=fieldWidth/2;
   cursorY=fieldHeight/2;
   fullRepaint();
  }
 /**
  * One frame. Nothing is drawn or simulated while paused outside the menu.
  */
 public void redraw()
  {
   if (isMenu) drawMenu();
   else
    {
      if (this.needInit) this.init();
      if (!isPaused)
       {
        // Snow reaching the bottom row is removed. This only happens once "erase walls" has opened
        // gaps there, since the rows above never move snow into a wall.
        for (int i=1;i<fieldWidth-1;i++)
         if (field[i][fieldHeight-1]==snow)
          setCell(i,fieldHeight-1,empty);
        // Rows are scanned bottom-up, so a grain moved into row j+1 is not visited again this
        // frame and falls at most one row per frame.
        for (int j=fieldHeight-2;j>=0;j--)
         for (int i=1;i<fieldWidth-1;i++)
          if (field[i][j]==snow)
           if (field[i][j+1]==empty)
            {
             setCell(i,j,empty);
             setCell(i,j+1,snow);
            }
           else
            if (field[i-1][j+1]==empty&&field[i-1][j]==empty&&field[i+1][j+1]==empty&&field[i+1][j]==empty)
             {
              setCell(i,j,empty);
              setCell(i+(random.nextInt(2)==1?1:-1),j+1,snow);
             }
            else
             if (field[i-1][j+1]==empty&&field[i-1][j]==empty)
              {
               setCell(i,j,empty);
               setCell(i-1,j+1,snow);
              }
             else
              if (field[i+1][j+1]==empty&&field[i+1][j]==empty)
               {
                setCell(i,j,empty);
                setCell(i+1,j+1,snow);
			   }
		// nextInt(snowAmount) is valid because the menu keeps snowAmount at 1 or above. The flake
		// lands in row 0 at a column between 1 and fieldWidth-2.
		if (snowAmount<snowAmountMax&&random.nextInt(snowAmount)==0) setCell(random.nextInt(fieldWidth-2)+1,0,snow);
		if (cursorDX !=0||cursorDY !=0)
         {
		  // A step happens at the press (timer equal to max) and again once the timer reaches 0.
		  // With max 15, the cursor steps on frame 1, then on frame 16 and every frame after that.
		  // The old cell is redrawn first to erase the outline.
		  if (cursorMoveTimer==0||cursorMoveTimer==moveTimerMax)
		   {
    	    drawCell(cursorX,cursorY,field[cursorX][cursorY]);
	        // Limits keep the cursor in columns 1..fieldWidth-2 and rows 1..fieldHeight-1, off the
	        // side walls and the spawn row.
	        if (cursorDX ==1&&cursorX+2<fieldWidth) cursorX++;
    	    if (cursorDX ==-1&&cursorX>1) cursorX--;
        	if (cursorDY ==1&&cursorY+1<fieldHeight) cursorY++;
    	    if (cursorDY ==-1&&cursorY>1) cursorY--;
		   }
          if (cursorMoveTimer>0)
           cursorMoveTimer--;
		 }
        if (cursorPaintMode !=none) cursorSetCell();
	    // The cursor is a one-pixel outline on the cell's edges. It is drawn after the cell so it
	    // shows on top.
	    g.setColor(cursorColors[cursorPaintMode]);
        g.drawLine(cursorX*zoom,cursorY*zoom,cursorX*zoom+zoom-1,cursorY*zoom);
        g.drawLine(cursorX*zoom,cursorY*zoom,cursorX*zoom,cursorY*zoom+zoom-1);
        g.drawLine(cursorX*zoom,cursorY*zoom+zoom-1,cursorX*zoom+zoom-1,cursorY*zoom+zoom-1);
        g.drawLine(cursorX*zoom+zoom-1,cursorY*zoom,cursorX*zoom+zoom-1,cursorY*zoom+zoom-1);
  	    flushGraphics();
       }
	}
  }
 /**
  * In the menu, # or item 0 closes it and repaints the grid. Outside the menu, keys set a
  * direction or toggle painting, and the frame thread does the movement.
  */
 protected void keyPressed(int keyCode)
  {
   int act=getGameAction(keyCode);
   boolean n=true;
   if (isMenu)
    {
   	 switch(keyCode)
     { case KEY_POUND: 	//#:
		  isMenu=!isMenu; isPaused=isMenu; if (!isPaused) fullRepaint(); break;}
	 // Up and down move the selection over items 0..8 only, never onto the status line.
	 switch(act)
     { case UP: 		//--> up
		if (menuIndex>0) menuIndex--; break;
       case DOWN: {		//--> down
		if (menuIndex<8) menuIndex++; break;}
       case LEFT: {		//--> left
         // Left on the snow item raises snowAmount, which means less snow. A zoom change sets
         // needInit, so the grid is rebuilt when the menu closes.
         if (menuIndex==1) { if (zoom>2) {zoom--; needInit=true;}}
         if (menuIndex==2) { if (snowAmount<snowAmountMax) snowAmount++;}
         if (menuIndex==7) { if (saveSlot>0) saveSlot--;} break;}
       case RIGHT: {	//--> right
         if (menuIndex==1) { if (zoom<zoomMax) {zoom++; needInit=true;}}
         if (menuIndex==2) { if (snowAmount>1) snowAmount--;}
         if (menuIndex==7) { if (saveSlot<saveSlotMax) saveSlot++;} break;}
	   case FIRE: 		//--> action
        {
         if (menuIndex==0)
          { isMenu=!isMenu; isPaused=isMenu;if (!isPaused) fullRepaint(); }
         // Clearing skips the side columns, so the border walls stay. Snow and walls are removed
         // in place, then the screen is redrawn once.
         if (menuIndex==3)
          { for (int j=0;j<fieldHeight;j++)
             for (int i=1;i<fieldWidth-1;i++)
              if (field[i][j]==snow)
               field[i][j]=empty;
            fullRepaint();
           }
         if (menuIndex==4)
          { for (int j=0;j<fieldHeight;j++)
             for (int i=1;i<fieldWidth-1;i++)
              if (field[i][j]==wall)
               field[i][j]=empty;
            fullRepaint();
           }
         // Runs on the event thread. The flags tell the frame thread's menu drawing to show
         // progress meanwhile.
         if (menuIndex==5)
          { isSaving=true;
            saveState("bxsnowfallstate"+Integer.toString(saveSlot));
            isSaving=false;
           }
         if (menuIndex==6)
          { isLoading=true;
            loadState("bxsnowfallstate"+Integer.toString(saveSlot));
            fullRepaint();
            isLoading=false;
           }
		 if (menuIndex==8)
		  parent.quit();
         break;
		}
       default: break;
	  }
	}
   else
    {
	 // Keys 2, 4, 5, 6 and 8 clear n, so the game-action switch below does not handle them again.
	 // Diagonal keys and # leave n set.
	 switch(keyCode)
      { case KEY_NUM1:
         cursorMoveTimer=moveTimerMax;cursorDX =-1;cursorDY =-1; break;
        case KEY_NUM2:
         cursorMoveTimer=moveTimerMax;cursorDY=-1;n=false; break;
        case KEY_NUM3:
         cursorMoveTimer=moveTimerMax;cursorDX =1;cursorDY =-1; break;
        case KEY_NUM4:
         cursorMoveTimer=moveTimerMax;cursorDX=-1;n=false; break;
        case KEY_NUM5:
         {
          // Toggling picks its action from the cell under the cursor: on a wall it starts erasing,
          // elsewhere it starts drawing walls. A second press stops painting.
          if (cursorPaintMode ==none)
           { if (field[cursorX][cursorY]==wall) cursorPaintMode =empty;else cursorPaintMode =wall; }
          else cursorPaintMode =none;
          n=false;cursorSetCell();
          break;
		 }
        case KEY_NUM6:
         cursorMoveTimer=moveTimerMax;cursorDX =1;n=false; break;
        case KEY_NUM7:
         cursorMoveTimer=moveTimerMax;cursorDX =-1;cursorDY =1; break;
        case KEY_NUM8:
         cursorMoveTimer=moveTimerMax;cursorDY =1;n=false; break;
        case KEY_NUM9:
         cursorMoveTimer=moveTimerMax;cursorDX =1;cursorDY =1; break;
		case KEY_POUND: 	//#:
		 isMenu=!isMenu;isPaused=isMenu; if (!isPaused) fullRepaint(); break;
		}
	 if (n)
	  {
       switch(act)
        { case UP:
           cursorMoveTimer=moveTimerMax;cursorDY =-1;n=false; break;
          case DOWN:
           cursorMoveTimer=moveTimerMax;cursorDY =1;n=false; break;
          case RIGHT:
           cursorMoveTimer=moveTimerMax;cursorDX =1;n=false; break;
          case LEFT:
           cursorMoveTimer=moveTimerMax;cursorDX =-1;n=false; break;
          case FIRE:
           {
            if (cursorPaintMode ==none)
             { if (field[cursorX][cursorY]==wall) cursorPaintMode =empty;else cursorPaintMode =wall; }
            else cursorPaintMode =none;
            n=false;cursorSetCell();
            break;
		   }
		  default: break;
		}
      }
	}
  }
 /**
  * Stops movement for both the key code and its game action, matching the two ways keyPressed set
  * it. Axes not moved by that key stay as they are.
  */
 protected void keyReleased(int keyCode)
  {
   int act=getGameAction(keyCode);
   switch(keyCode)
    { case KEY_NUM1:
       cursorDX =0;cursorDY =0; break;
      case KEY_NUM2:
       cursorDY=0;break;
      case KEY_NUM3:
       cursorDX =0;cursorDY =0; break;
      case KEY_NUM4:
       cursorDX=0; break;
      case KEY_NUM6:
       cursorDX =0; break;
      case KEY_NUM7:
       cursorDX =0;cursorDY =0; break;
      case KEY_NUM8:
       cursorDY =0;break;
      case KEY_NUM9:
       cursorDX =0;cursorDY =0; break;
	}
   switch(act)
    { case UP:
       cursorDY =0; break;
      case DOWN:
       cursorDY =0; break;
      case RIGHT:
       cursorDX =0; break;
      case LEFT:
       cursorDX =0; break;
      default: break;
	}
  }
 /**
  * A tap maps pixels to a cell by dividing by zoom, clamps it to the same range the keys allow,
  * and starts painting there. The old cursor cell is redrawn first to erase its outline.
  */
 protected void pointerPressed(int x,int y)
  {
   if (!isMenu)
    {
     drawCell(cursorX,cursorY,field[cursorX][cursorY]);
     int cx=x/zoom;
     int cy=y/zoom;
	 // The top-right cell is a touch shortcut to the menu. It is checked before clamping, because
	 // clamping would move it off the side wall.
	 if (cx==fieldWidth-1&&cy==0) 
	  { isMenu=true; isPaused=true; }
     while (cx>=fieldWidth-1) cx--;
     while (cx<1) cx++;
     while (cy>=fieldHeight) cy--;
     while (cy<1) cy++;
     // Only a cell inside the field reaches the cursor, which the frame thread reads meanwhile.
     cursorX=cx; cursorY=cy;
     // The tap that opens the menu paints nothing.
     if (isMenu) return;
     if (field[cursorX][cursorY]==wall) cursorPaintMode =empty;else cursorPaintMode =wall;
     cursorSetCell();
    }
  }
 /**
  * Dragging keeps the paint mode set at the press, so it draws or erases along the path.
  */
 protected void pointerDragged(int x,int y)
  {
   if (!isMenu)
    {
     int oldX=cursorX;
     int oldY=cursorY;
     int cx=x/zoom;
     int cy=y/zoom;
     while (cx>=fieldWidth-1) cx--;
     while (cx<1) cx++;
     while (cy>=fieldHeight) cy--;
     while (cy<1) cy++;
     cursorX=cx; cursorY=cy;
     // Only a move to a new cell erases the old outline and paints. Small drags inside one cell do
     // nothing.
     if (cursorX!=oldX||cursorY!=oldY)
      {
  	   drawCell(oldX,oldY,field[oldX][oldY]);
       cursorSetCell();
      }
    }
  }
 /**
  * Ends painting and redraws the cell, removing the cursor outline until the next frame draws it
  * again.
  */
 protected void pointerReleased(int x,int y)
  {
   if (!isMenu)
    {
     int cx=x/zoom;
     int cy=y/zoom;
     while (cx>=fieldWidth-1) cx--;
     while (cx<1) cx++;
     while (cy>=fieldHeight) cy--;
     while (cy<1) cy++;
     cursorX=cx; cursorY=cy;
     cursorPaintMode =none;
   	 drawCell(cursorX,cursorY,field[cursorX][cursorY]);
    }
  }
 public void saveState(String name)
  {
   // Deleting first makes record IDs start at 1, so row j is record j+1. Record 1 also carries
   // width and height before row 0. A failure stays on the menu's status line until the next save.
   saveFailed=false;
   try {RecordStore.deleteRecordStore(name);}
   catch (Exception exc) {}
   try {recordStore=RecordStore.openRecordStore(name, true);}
   catch (Exception exc) {saveFailed=true; return;}
   loadProgress=0;
   ByteArrayOutputStream baos=new ByteArrayOutputStream();
   DataOutputStream ds=new DataOutputStream(baos);
   try
    {
     // Record 1 holds width, height, then row 0. Each later record holds one row of fieldWidth
     // bytes, stored column by column.
     ds.writeInt(fieldWidth);
     ds.writeInt(fieldHeight);
     for(int j=0;j<fieldHeight;j++)
      {
       for(int i=0;i<fieldWidth;i++)
        ds.writeByte(field[i][j]);
       ds.flush();
       byte[] record = baos.toByteArray();
       recordStore.addRecord(record, 0, record.length);
       baos.reset();
       // Progress is measured before counting the finished row: 32 rows report 0 to 96.
       loadProgress=100*j/fieldHeight;
      }
    }
   catch (Exception exc) {saveFailed=true;}
   try{baos.close();}
   catch (Exception exc) {}
   try{ds.close();}
   catch (Exception exc) {}
   try{recordStore.closeRecordStore();}
   catch (Exception exc) {}
  }
 /**
  * Adopts the saved grid size and picks the largest zoom that fits it. A missing slot or any other
  * failure is ignored without setting saveFailed.
  */
 public void loadState(String name)
  {
   try
    {
     recordStore=RecordStore.openRecordStore(name, false);
     loadProgress=0;
     // Every record is copied into this one buffer, and the stream reads it from the start.
     byte[] recData = new byte[100000];
     ByteArrayInputStream bais=new ByteArrayInputStream(recData);
     DataInputStream ds=new DataInputStream(bais);
     // Record 1 is read here only for the header. The loop reads it again and continues after the
     // 8 header bytes, because the stream is not reset in between.
     recordStore.getRecord(1, recData, 0);
     fieldWidth=ds.readInt();
     fieldHeight=ds.readInt();
     // A 24×32 grid on a 240×320 screen gives 10 both ways, so zoom is 10.
     int zoomx=g.getClipWidth()/fieldWidth;
     int zoomy=g.getClipHeight()/fieldHeight;
     zoom=(zoomx<zoomy)?zoomx:zoomy;
     createImages();
     field=new byte[fieldWidth][fieldHeight];
     for(int j=0;j<fieldHeight;j++)
      {
       recordStore.getRecord(j+1, recData, 0);
       for(int i=0;i<fieldWidth;i++)
        field[i][j]=ds.readByte();
       // Returns the stream to offset 0 (its mark), so rows 2 onward are read from the buffer's
       // start.
       bais.reset();
       loadProgress=100*j/fieldHeight;
      }
     // The loaded field replaces any pending rebuild; the cursor starts in its middle as in init().
     needInit=false; cursorX=fieldWidth/2; cursorY=fieldHeight/2;
     bais.close();
     ds.close();
     recordStore.closeRecordStore();
    }
   catch (Exception exc) {}
  }
}
