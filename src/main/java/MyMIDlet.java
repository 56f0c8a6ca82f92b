/*
 * Entry point that creates a DictionaryMenu controller once on first start, and has it save
 * settings before the application exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet
{
	public boolean started = false;
	private Display display;
	public DictionaryMenu controller;

	public void destroyApp(boolean unconditional)
	{
		if(controller != null)
		{
			controller.saveSettings();
		}

		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public void pauseApp()		{	}

	public void startApp()
	{
		// startApp can be called again after a pause, so the flag keeps the controller from being
		// created twice.
		if(!started)
		{
			started = true;
			display = Display.getDisplay(this);
			controller = new DictionaryMenu(display, this);
		}
	}
}
