import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The backlight over MIDP 2.0 Display.flashBacklight, which can only switch it on or off, so
 * there is no brightness control.
 */
public class TLightController {
	private static TLightController instance;
	private Display display;

	public static TLightController GetInstance(MIDlet midlet)
	{
		if(instance == null)
		{
			instance = new TLightController();
			instance.display = Display.getDisplay(midlet);
		}
		return instance;
	}

	public boolean CanControl()
	{
		return true;
	}

	public boolean CanControlBrightness()
	{
		return false;
	}

	public void SetBrightness(int brightness)
	{
		display.flashBacklight(brightness > 0 ? Integer.MAX_VALUE : 0);
	}
}
