/*
 * Sets up the application: on first start it shows an About screen and builds the Snowfall canvas
 * with a Menu command. afterAbout() shows that canvas and starts its frame thread. The command
 * toggles the canvas menu the same way the # key does.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class bxSnowfall extends MIDlet implements CommandListener
{
 Command GotoMenu=new Command("Menu", "Меню", Command.BACK,2);
 Snowfall sc;
 About ab;
  /**
   * Makes startApp build the screens only once, since startApp runs again on resume.
   */
  boolean init=true;
 public void afterAbout()
  {
   sc.setCommandListener(this);
   Display.getDisplay(this).setCurrent(sc);
   sc.start();
  }
 public void startApp()
  {
   if (this.init)
    {
    this.init=false;
     ab = new About(this);
     ab.setFullScreenMode(true);
     Display.getDisplay(this).setCurrent(ab);
     sc=new Snowfall(this);
     sc.addCommand(this.GotoMenu);
     sc.setFullScreenMode(true);

   }
  }
 public void pauseApp() {}
 public void destroyApp(boolean unconditional)
  {
   notifyDestroyed();
  }
 /**
  * Opening the menu pauses the simulation. Closing it repaints the whole grid over the menu text.
  */
 public void commandAction(Command c, Displayable d)
  {
   if (c == this.GotoMenu)
    {
     sc.isMenu= !sc.isMenu;
     sc.isPaused=sc.isMenu;
     if (!sc.isPaused) sc.fullRepaint();
    }
  }
 public void quit()
  {
   this.destroyApp(true);
  }
}
