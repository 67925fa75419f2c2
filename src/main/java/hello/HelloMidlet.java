/*
 * Starts the application: it creates an InfoCanvas on this MIDlet's display and shows it full
 * screen, then on a background thread waits half a second before calling initLayout on it.
 */
package hello;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.InfoCanvas;

public class HelloMidlet extends MIDlet implements Runnable, CommandListener 
{
	public InfoCanvas canvas = null;
	public void startApp() 
	{
		
		System.gc();
		canvas = new InfoCanvas(Display.getDisplay(this),this);
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
	    canvas.setFullScreenMode(true);
		canvas.repaint();
		(new Thread(this)).start();
	}	
	public void pauseApp() 
	{
	}
	public void destroyApp(boolean unconditional) 
	{
	}
	
	public void commandAction(Command c, Displayable d) 
	{
	}
   public void run()
   {
     try
     {
       // Gives the canvas time to be shown; if the sleep is interrupted, the layout still goes
       // ahead.
       Thread.sleep(500);
     }
     catch (Exception e){}
     canvas.initLayout();
     return;
   }
}
