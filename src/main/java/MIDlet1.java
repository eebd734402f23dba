import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The reader's MIDlet: the first startApp makes the code page tables, the shared state and the
 * reader screen; later calls only resume.
 */
public class MIDlet1 extends MIDlet {
	static MIDlet1 instance;
	static TCPMan CPMan;
	static Displayable1 Canvas;
	boolean HasBeenPaused = false;
	private static boolean quitting = false;

	protected void startApp()
	{
		if(instance == this)
		{
			HasBeenPaused = false;
			Canvas.repaint();
			return;
		}
		instance = this;
		quitting = false;
		try
		{
			CPMan = new TCPMan();
		}catch(Exception e){}
		new Common();
		Canvas = new Displayable1();
		Display.getDisplay(this).setCurrent(Canvas);
		Canvas.Start();
	}

	protected void pauseApp()
	{
		HasBeenPaused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		QuitMidletSerially();
	}

	/**
	 * Saves the file and global options, stops the page loader and the screen's worker, then ends
	 * the MIDlet; a second call does nothing.
	 */
	static void QuitMidletSerially()
	{
		synchronized(MIDlet1.class)
		{
			if(quitting)
				return;
			quitting = true;
		}
		Displayable1.SaveFileOptions();
		Common.SaveGlobalOptions(false);
		Displayable1.PageLoader.Shutdown();
		Canvas.Stop();
		instance.notifyDestroyed();
	}
}
