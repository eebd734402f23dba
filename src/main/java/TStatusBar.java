import javax.microedition.lcdui.Graphics;

/*
 * The status bar of reading mode, at the top or the bottom of the page: the time on the left and
 * the page of the file, counted in 128-byte pages like Common.ShowInfo, on the right.
 */
public class TStatusBar {
	public static int StatusBarHeight;

	public static String GetStatusOption()
	{
		if(Displayable1.g_StatusBar == 0)
			return Common.GetBoolOption(Common.resstr[45],false);
		return Common.resstr[45] + Common.resstr[50 + Displayable1.g_StatusBar];
	}

	public static void Draw()
	{
		if(Displayable1.g_StatusBar == 0 || Displayable1.TextFile == null)
			return;
		int y = 0;
		if(Displayable1.g_StatusBar == 2)
			y = Displayable1.ScreenHeight - StatusBarHeight;
		String page = (Displayable1.ReadOffsetStart/128 + 1) + "/" + (Displayable1.TextFile.Length/128 + 1);
		synchronized(Common.screenLock)
		{
			Graphics g = Displayable1.ScreenGraphics;
			g.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
			g.setGrayScale(255);
			g.fillRect(0,y,Displayable1.ScreenWidth,StatusBarHeight);
			g.setGrayScale(0);
			g.drawLine(0,y == 0 ? StatusBarHeight-1 : y,Displayable1.ScreenWidth,y == 0 ? StatusBarHeight-1 : y);
			TMenu.font.DrawText(g,2,y+1,Common.TimeString());
			TMenu.font.DrawText(g,Displayable1.ScreenWidth-2-TMenu.font.TextWidth(page),y+1,page);
		}
		Common.ForceRepaint(0,y,Displayable1.ScreenWidth,StatusBarHeight);
	}
}
