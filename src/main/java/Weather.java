/*
 * MIDlet that shows the Opening loading screen while weather data is fetched, then swaps to
 * WeatherCanvas. startApp creates the commands and the display before loadAndShow, which attaches
 * those commands to both canvases. commandAction handles the commands of both screens by their
 * label.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Weather extends MIDlet implements CommandListener 
{
	Display         display;
	Command         exitCommand;
	Command         returnCommand;
	Command         aboutCommand;
	Command         settingsCommand;
	WeatherCanvas wc;
  Opening       opening;
  Thread        openingThread;


	protected void destroyApp(boolean unconditional) 
	{
		display.setCurrent(null);
		this.notifyDestroyed();
	}

  
	protected void pauseApp() {}

  
	protected void startApp() 
	{
		exitCommand     = new Command("Exit", Command.EXIT, 0);
		returnCommand   = new Command("Back", Command.SCREEN, 0);
		aboutCommand    = new Command("About", Command.SCREEN, 0);
		settingsCommand = new Command("Settings", Command.SCREEN, 0);
		display         = Display.getDisplay(this);
		
		loadAndShow();
	}
	
	
	public void commandAction(Command c, Displayable d)
	{
		String label = c.getLabel();
		
		// Labels are compared by reference with literals equal to those used in startApp;
		// identical string literals are interned, so these constants match.
		if(label == "Exit")
		{
			destroyApp(false);
		}
		else
		if(label == "Back")
		{
			// Back does nothing here
		}
		else
		if(label == "About")
		{
			Alert alert = new Alert(
			  "World Wide Weather",
			  "World Wide Weather\n"  +
			  "(c)2001\n"             +
			  "Sample Works Inc.\n" +
			  "Ver. 1.8.31.01\n" +
			  "\n" +
			  "This application is provided \"as is\" "+
			  "without any warranty of any kind, express, "+
			  "implied, or statutory.\n\n"+
			  "\n\n\n\n\n\n\n\n"+
			  "(this place is deaaad any way)", null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			// Giving the current screen as the next displayable returns there once the alert is
			// dismissed.
			display.setCurrent(alert, display.getCurrent());
		}
	}
	

	void loadAndShow()
  {
		opening = new Opening();
    opening.addCommand(exitCommand);
    opening.addCommand(returnCommand);
    opening.addCommand(aboutCommand);
    opening.setCommandListener(this);
    openingThread = new Thread(opening);
    display.setCurrent(opening);
    openingThread.start();
    // Runs on the calling thread while openingThread animates; getData clears LOADING at its end,
    // which lets run() finish.
    opening.getData();
   	while(openingThread.isAlive());
	 	openingThread = null;
    opening = null;
    // Dropping both references first lets the loading images be reclaimed before the weather
    // canvas is built.
    System.gc();
		wc = new WeatherCanvas();
		wc.addCommand(exitCommand);
		wc.addCommand(returnCommand);
		wc.addCommand(aboutCommand);
		wc.setCommandListener(this);
		display.setCurrent(wc);
		Thread t = new Thread(wc);
		t.start();
	}
}
