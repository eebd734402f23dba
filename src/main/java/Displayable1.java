import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The reader screen. Key presses and form commands only record what was asked and wake the worker
 * thread, which runs every `Task`: menus (TMenu.KeyDown), opening files, paging, autoscroll,
 * search, downloads and input forms. Pages come from the page loader's cache into `ScreenImage`,
 * which paint turns to the screen's rotation.
 */
public class Displayable1 extends Canvas implements CommandListener, Runnable {
	public static Image ScreenImage;
	public static Graphics ScreenGraphics;
	public static int ScreenWidth;
	public static int ScreenHeight;
	public static byte screenLandscapeMode = 0;
	public static TPageLoader PageLoader;
	public static TMyFile TextFile;
	public static TMyFile IndexFile;
	public static String CurrentFileName;
	public static int ReadOffsetStart;
	public static int ReadOffsetEnd;
	public static int FurthestOffset;
	public static int Task = 0;
	public static int TaskStep = 0;
	public static int KeyAction = 0;
	public static TEvent TaskAssignedEvent = new TEvent();
	public static long LastUserActivity;
	public static long EyeGuardTime;
	public static long RedrawPageTime = 0;
	public static int PagingSpeed = 0;

	public static byte g_AutoSleep;
	public static byte g_EyeGuard;
	public static byte g_YSpacing;
	public static byte g_CodePage;
	public static byte g_UpperCase;
	public static int g_FontId;
	public static byte g_Font_ColorId;
	public static byte g_Wave_ColorId;
	public static byte g_Background_ColorId;
	public static byte g_Background_ColorId2;
	public static byte g_Light;
	public static boolean g_TrimCRLF;
	public static boolean g_TrimSpaces;
	public static boolean g_RemoveCuts;
	public static boolean g_CutWords;
	public static boolean g_ScrollBar;
	public static byte g_StatusBar;
	public static boolean g_Negative;
	public static boolean g_NoAccents;
	public static boolean g_LeftBorder;
	public static boolean g_TopBorder;
	public static boolean g_XSpacing;
	public static boolean g_Indent;
	public static int g_AutoScrollSpeed[] = new int[3];
	public static byte g_SlideShowMode;
	public static boolean g_R2L;
	public static byte g_landscapeMode;
	public static boolean g_KeysRotate;

	public static int BookMark[] = new int[10];
	public static String BookMarkText[] = new String[10];
	public static boolean BookmarksReturnToMenu;
	public static boolean NeedReindex = false;
	public static boolean ErrorErase = false;
	public static String URL;
	public static String DestFName;
	public static boolean binaryDownload;
	public static boolean DelSearch;
	public static String LastSearchString = "";
	public static int SearchStartPos = 0;

	private static final String HELPFILE = "resource:res/rmhelp.txt";
	// Reading-mode key actions are the index in this list plus one; any other key is OTHERKEY.
	private static final String READKEYS[] = {"NEXTPAGE","PREVPAGE","MENU","BOOKMARKS","INFO","LOCK","SCROLL1","SCROLL2","SCROLL3"};
	private static final int OTHERKEY = 10;
	private static final String MENUKEYS[] = {"UP","DOWN","RIGHT","SELECT","BACK","FILE"};
	private static final int MENUACTIONS[] = {1,3,2,5,4,8};
	// The direction key codes (up, right, down, left) in clockwise order, turned by the rotation when g_KeysRotate is on.
	private static final int DIRECTIONS[] = {-1,-4,-2,-3};

	private static Thread worker;
	// The command chosen on an input form: 1 OK, 2 cancel, handled by the worker.
	private static int formResult = 0;
	// The last key's action, handed to KeyAction by the worker, so that a key pressed while TMenu
	// clears KeyAction is not lost.
	private static int pendingKey = 0;
	private static boolean openAborted;
	private static int shownSlot;
	private static int scrollStep;
	private static long nextScrollTime;

	Displayable1()
	{
		setFullScreenMode(true);
	}

	public void Start()
	{
		worker = new Thread(this);
		worker.start();
	}

	public void Stop()
	{
		worker = null;
		TaskAssignedEvent.FireEvent();
	}

	public void run()
	{
		boolean crashed;
		try
		{
			TMenu.font = TFontManager.CreateFontByIndex(0,(byte)0,(byte)0);
			TMenu.font.textColor = 0;
			SetLandscapeMode((byte)0,true);
			TMenu.ButtonWidth = ScreenWidth/3;
			TMenu.MenuLayoutWidth = ScreenWidth - TMenu.ButtonWidth - 5;
			TMenu.MaxVisibleMenuItems = (ScreenHeight - 12 - TMenu.font.height)/(TMenu.font.height + 1);
			Common.SplashWidth = ScreenWidth - 16;
			Common.SplashHeight = TMenu.font.height + 6;
			TStatusBar.StatusBarHeight = TMenu.font.height + 1;
			crashed = Common.LoadGlobalOptions();
			SetLandscapeMode(g_landscapeMode,false);
			PageLoader = new TPageLoader(ScreenWidth,ScreenHeight);
			PageLoader.SetNewParameters(TFontManager.CreateFontByIndex(TFontManager.GetFontIndexById(g_FontId),g_UpperCase,g_CodePage));
		}catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		LastUserActivity = EyeGuardTime = System.currentTimeMillis();
		if(crashed && !Common.ignoreCrashRecord)
		{
			TMenu.SwitchToMainMenu(0);
			TInputForm.ShowInputForm(Common.resstr[110],0,Common.resstr[111],(byte)6);
		}
		else
			OpenFile("");
		while(worker == Thread.currentThread())
		{
			if(pendingKey == 0 && formResult == 0)
				TaskAssignedEvent.WaitForEvent(Task == 0 && PagingSpeed == 0 && RedrawPageTime == 0 ? 1000 : 100);
			synchronized(TaskAssignedEvent)
			{
				if(pendingKey != 0)
					KeyAction = pendingKey;
				pendingKey = 0;
			}
			try
			{
				ServeTask();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static void ServeTask()
	{
		long now = System.currentTimeMillis();
		switch(Task)
		{
		case 3:
			TMenu.KeyDown();
			break;
		case 7:
			Download();
			break;
		case 11:
			Task = 0;
			ShowPage(ReadOffsetStart,false);
			break;
		case 15:
			TMyJSR75File.EraseFile("JSR75:" + TMenu.GetSelectedFileNameFull(),true);
			TMenu.SwitchToFileMenu();
			break;
		case 16:
			if(TMenu.CloseMenu())
			{
				Task = 0;
				ShowPage(ReadOffsetStart,false);
			}
			break;
		case 17:
			Search();
			break;
		case 18:
		case 20:
			if(RedrawPageTime < now || KeyAction != 0)
			{
				KeyAction = 0;
				Task = 3;
				TMenu.DrawMenuItems();
			}
			break;
		case 21:
			if(formResult != 0)
			{
				boolean ok = formResult == 1;
				formResult = 0;
				TInputForm.FinishInput(ok);
			}
			break;
		case 10:
			// the info screen, redrawn so that a long file name scrolls
			if(KeyAction != 0)
			{
				KeyAction = 0;
				Task = 0;
				ShowPage(ReadOffsetStart,false);
			}
			else
				Common.ShowInfo();
			Common.CheckAutoSleepAndLight();
			break;
		case 12:
		case 13:
			// locked: # then * unlocks
			if(KeyAction == Canvas.KEY_POUND)
				Task = 13;
			else if(KeyAction == Canvas.KEY_STAR && Task == 13)
			{
				Task = 0;
				ShowPage(ReadOffsetStart,false);
			}
			else if(KeyAction != 0)
				Task = 12;
			KeyAction = 0;
			Common.CheckAutoSleepAndLight();
			break;
		case 0:
			Reading(now);
			break;
		}
	}

	private static void Reading(long now)
	{
		int action = KeyAction;
		KeyAction = 0;
		if(action != 0 && PagingSpeed != 0)
		{
			// any key stops autoscroll
			PagingSpeed = 0;
			ShowPage(ReadOffsetStart,false);
			action = 0;
		}
		switch(action)
		{
		case 1:
			if(ReadOffsetStart < TextFile.Length)
				ShowPage(ReadOffsetEnd,false);
			break;
		case 2:
			if(ReadOffsetStart > 0)
				ShowPage(ReadOffsetStart,true);
			break;
		case 3:
			TMenu.SwitchToMainMenu(0);
			return;
		case 4:
			TMenu.SwitchToBookmarksMenu(true);
			return;
		case 5:
			Common.spaceAvailable = TMyJSR75File.SpaceAvailable();
			Common.ShowInfo();
			Task = 10;
			return;
		case 6:
			Common.ShowLockScreen();
			Task = 12;
			return;
		case 7:
		case 8:
		case 9:
			PagingSpeed = g_AutoScrollSpeed[action-7];
			scrollStep = 0;
			nextScrollTime = now + (g_SlideShowMode == 0 ? PagingSpeed*TPageLoader.LineCount : PagingSpeed);
			break;
		}
		if(PagingSpeed != 0 && nextScrollTime <= now)
			AutoScroll(now);
		if(RedrawPageTime != 0 && RedrawPageTime < now)
		{
			RedrawPageTime = 0;
			ShowPage(ReadOffsetStart,false);
		}
		else
			TStatusBar.Draw();
		Common.CheckAutoSleepAndLight();
	}

	/**
	 * Mode 0 turns the whole page after LineCount lines' time; mode 1 moves a line in the wave
	 * colour down the page a line at a time; mode 2 lays the next page over the shown one line by
	 * line from the top. Autoscroll stops at the end of the file.
	 */
	private static void AutoScroll(long now)
	{
		if(ReadOffsetStart >= TextFile.Length)
		{
			PagingSpeed = 0;
			return;
		}
		nextScrollTime = now + PagingSpeed;
		int lineHeight = PageLoader.font.height + g_YSpacing;
		int top = g_TopBorder ? 1 : 0;
		if(g_StatusBar == 1)
			top += TStatusBar.StatusBarHeight + 1;
		scrollStep++;
		if(g_SlideShowMode == 0 || scrollStep >= TPageLoader.LineCount)
		{
			scrollStep = 0;
			if(g_SlideShowMode == 0)
				nextScrollTime = now + PagingSpeed*TPageLoader.LineCount;
			ShowPage(ReadOffsetEnd,false);
			return;
		}
		Image page = PageLoader.Cache_Image[shownSlot];
		if(g_SlideShowMode == 2)
		{
			if(PageLoader.LoadNextPage(ReadOffsetEnd))
				WaitIdle();
			page = PageLoader.Cache_Image[PageLoader.Cache_Pointer];
		}
		synchronized(Common.screenLock)
		{
			ScreenGraphics.setClip(0,0,ScreenWidth,g_SlideShowMode == 2 ? top + scrollStep*lineHeight : ScreenHeight);
			ScreenGraphics.drawImage(page,0,0,Graphics.TOP|Graphics.LEFT);
			ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight);
			if(g_SlideShowMode == 1)
			{
				ScreenGraphics.setColor(hxshared.STDCOLORSLIST[g_Wave_ColorId]);
				ScreenGraphics.drawLine(0,top + scrollStep*lineHeight - 1,ScreenWidth,top + scrollStep*lineHeight - 1);
			}
		}
		Common.ForceRepaint();
	}

	private static void WaitIdle()
	{
		while(!PageLoader.isIdle())
			TaskAssignedEvent.WaitForEvent(50);
	}

	/**
	 * Shows the page that starts at `offset`, or with `back` the one that ends there, then has the
	 * page after it prepared in the background.
	 */
	private static void ShowPage(int offset,boolean back)
	{
		if(NeedReindex)
		{
			NeedReindex = false;
			PageLoader.ClearCache();
		}
		if(back ? PageLoader.LoadPrevPage(offset) : PageLoader.LoadNextPage(offset))
			WaitIdle();
		shownSlot = PageLoader.Cache_Pointer;
		ReadOffsetStart = PageLoader.Cache_OffsetStart[shownSlot];
		ReadOffsetEnd = PageLoader.Cache_OffsetEnd[shownSlot];
		if(ReadOffsetStart > FurthestOffset)
			FurthestOffset = ReadOffsetStart;
		synchronized(Common.screenLock)
		{
			ScreenGraphics.setClip(0,0,ScreenWidth,ScreenHeight);
			ScreenGraphics.drawImage(PageLoader.Cache_Image[shownSlot],0,0,Graphics.TOP|Graphics.LEFT);
		}
		TStatusBar.Draw();
		Common.ForceRepaint();
		PageLoader.LoadNextPage(ReadOffsetEnd);
	}

	private static void Search()
	{
		if(!TMenu.CloseMenu())
			return;
		// from the page shown, or past the last match when that page is the match's
		int from = ReadOffsetStart;
		if(SearchStartPos > from && SearchStartPos < ReadOffsetEnd)
			from = SearchStartPos;
		PageLoader.Search(LastSearchString,from);
		while(!PageLoader.isIdle())
		{
			Common.DrawProgress(TPageLoader.Progress,0,0);
			TaskAssignedEvent.WaitForEvent(200);
		}
		Task = 0;
		if(PageLoader.SearchPos >= 0)
		{
			SearchStartPos = PageLoader.SearchPos;
			ShowPage(SearchStartPos,false);
		}
		else
		{
			ShowPage(ReadOffsetStart,false);
			Common.DrawSplash(Common.resstr[57]);
			RedrawPageTime = System.currentTimeMillis() + 2000;
		}
	}

	private static void Download()
	{
		TMyFile file;
		try
		{
			// written fresh: an old file of that name is erased first
			file = TMyMMCFile.Open(DestFName);
			file.Close();
			TMyJSR75File.EraseFile("JSR75:" + file.fileName,false);
			file = TMyMMCFile.Open(DestFName);
		}catch(Exception e)
		{
			TDownloader.Result = 2;
			file = null;
		}
		if(file != null)
		{
			PageLoader.StartLoadURL(URL,file,binaryDownload);
			while(!PageLoader.isIdle())
			{
				Common.DrawProgress(TPageLoader.Progress,TPageLoader.ProgressKB,TPageLoader.TotalKB);
				TaskAssignedEvent.WaitForEvent(200);
			}
			if(!binaryDownload)
			{
				OpenFile("JSR75:" + file.fileName);
				return;
			}
		}
		TMenu.SwitchToFileMenu();
		if(TDownloader.Result != 0)
		{
			Common.DrawSplash(Common.resstr[57 + TDownloader.Result]);
			RedrawPageTime = System.currentTimeMillis() + 2000;
			Task = 18;
		}
	}

	private static void CloseFiles()
	{
		if(TextFile != null)
			TextFile.Close();
		if(IndexFile != null)
			IndexFile.Close();
		TextFile = null;
		IndexFile = null;
	}

	/**
	 * Opens `name` ("" reopens CurrentFileName) with its index file of position, furthest page and
	 * bookmarks. options.dat holds the crash flag while it opens. A key during the unpacking of an
	 * archive entry or book returns to the file list; a file that can't be opened gives a splash
	 * and the help text.
	 */
	public static void OpenFile(String name)
	{
		if(name.equals(""))
			name = CurrentFileName;
		PagingSpeed = 0;
		PageLoader.AbortCurrentJob();
		SaveFileOptions();
		CloseFiles();
		// the cached pages belong to the old file
		PageLoader.ClearCache();
		String oldName = CurrentFileName;
		CurrentFileName = name;
		Common.SaveGlobalOptions(true);
		openAborted = false;
		// opened from the Files menu, TMenu.KeyDown ends by drawing the selected name for TaskStep 1
		Task = 9;
		TaskStep = 0;
		try
		{
			TextFile = TMyFile.OpenFile(name);
			Common.DrawHourGlasses();
			PageLoader.BuildFileIndex();
			while(!PageLoader.isIdle())
			{
				Common.DrawProgress(TPageLoader.Progress,0,0);
				TaskAssignedEvent.WaitForEvent(200);
			}
			if(TextFile.Length < 0)
				throw new Exception();
			IndexFile = TMyMMCFile.Open(Integer.toHexString(name.hashCode()) + ".idx");
			ReadOffsetStart = 0;
			FurthestOffset = 0;
			for(int i = 0;i < 10;i++)
				BookMarkText[i] = null;
			if(IndexFile.Length > 0)
			{
				IndexFile.Seek(0);
				ReadOffsetStart = IndexFile.ReadInt();
				FurthestOffset = IndexFile.ReadInt();
				for(int i = 0;i < 10;i++)
				{
					BookMark[i] = IndexFile.ReadInt();
					int length = IndexFile.ReadInt();
					if(length >= 0)
					{
						byte text[] = new byte[length];
						IndexFile.Read(text,0,length);
						BookMarkText[i] = hxshared.ByteArrayToString(text,0,length);
					}
				}
			}
		}catch(Exception e)
		{
			CloseFiles();
			if(openAborted)
			{
				CurrentFileName = oldName;
				Common.SaveGlobalOptions(false);
				// the menu was closed to open the file: the main menu lays the menu screen out again
				TMenu.SwitchToMainMenu(0);
				TMenu.SwitchToFileMenu();
				return;
			}
			Common.DrawSplash(Common.resstr[60]);
			hxshared.sleep(2000);
			if(!name.equals(HELPFILE))
				OpenFile(HELPFILE);
			return;
		}
		Task = 0;
		ShowPage(ReadOffsetStart,false);
		Common.SaveGlobalOptions(false);
	}

	public static void SaveFileOptions()
	{
		if(IndexFile == null)
			return;
		try
		{
			IndexFile.Seek(0);
			IndexFile.Write(ReadOffsetStart);
			IndexFile.Write(FurthestOffset);
			for(int i = 0;i < 10;i++)
			{
				IndexFile.Write(BookMark[i]);
				if(BookMarkText[i] == null)
					IndexFile.Write(-1);
				else
				{
					byte text[] = hxshared.StringToByteArray(BookMarkText[i]);
					IndexFile.Write(text.length);
					IndexFile.Write(text,0,text.length);
				}
			}
		}catch(Exception e){}
	}

	/**
	 * Menus use mode 0 and reading uses g_landscapeMode; odd modes swap the logical width and
	 * height, and a changed size (or `force`) remakes the screen buffer and the page cache.
	 */
	public static void SetLandscapeMode(byte mode,boolean force)
	{
		screenLandscapeMode = mode;
		int w = MIDlet1.Canvas.getWidth();
		int h = MIDlet1.Canvas.getHeight();
		if(mode % 2 == 1)
		{
			int t = w;
			w = h;
			h = t;
		}
		if(force || w != ScreenWidth || h != ScreenHeight)
		{
			synchronized(Common.screenLock)
			{
				ScreenWidth = w;
				ScreenHeight = h;
				ScreenImage = Image.createImage(w,h);
				ScreenGraphics = ScreenImage.getGraphics();
			}
			if(PageLoader != null)
				PageLoader.SetNewScreenSize();
		}
	}

	public static void SetBookMark(int index,String text,int offset)
	{
		BookMark[index] = offset;
		BookMarkText[index] = MIDlet1.CPMan.UniDecode(text);
		SaveFileOptions();
	}

	/**
	 * The first words of the page shown, the default text of a new bookmark.
	 */
	public static String GetBookmarkText()
	{
		try
		{
			byte text[] = new byte[32];
			TextFile.Seek(ReadOffsetStart);
			int length = TextFile.Read(text,0,text.length);
			String words = MIDlet1.CPMan.Encode(0,false,PageLoader.font.CodePage,text,0,length,false).trim();
			int end = words.lastIndexOf(' ');
			if(length == text.length && end > 0)
				words = words.substring(0,end);
			return words;
		}catch(Exception e)
		{
			return "";
		}
	}

	/**
	 * The menu was closed by the caller; an empty slot returns to the page shown.
	 */
	public static void GotoBookMark(int index)
	{
		if(BookMarkText[index] != null)
			ReadOffsetStart = BookMark[index];
		Task = 11;
		TaskAssignedEvent.FireEvent();
	}

	public static void GotoFurthestRead()
	{
		ReadOffsetStart = FurthestOffset;
		Task = 16;
		TaskAssignedEvent.FireEvent();
	}

	public static void NotifyTaskDone()
	{
		TaskAssignedEvent.FireEvent();
	}

	protected void paint(Graphics g)
	{
		synchronized(Common.screenLock)
		{
			if(ScreenImage != null)
				g.drawImage(Common.GetRotatedImage(screenLandscapeMode,ScreenImage,g),0,0,Graphics.TOP|Graphics.LEFT);
		}
	}

	protected void keyPressed(int keyCode)
	{
		LastUserActivity = System.currentTimeMillis();
		Common.SetLight(g_Light);
		int key;
		switch(Task)
		{
		case 7:
			TDownloader.MustAbort = true;
			return;
		case 9:
			openAborted = true;
			if(TextFile != null)
				PageLoader.InformAbortCurrentJob();
			return;
		case 12:
		case 13:
			key = keyCode;
			break;
		case 3:
		case 18:
		case 20:
			key = Task == 3 ? 0 : OTHERKEY;
			for(int i = MENUKEYS.length - 1;i >= 0;i--)
				if(hxshared.isKey(MENUKEYS[i],keyCode,getGameAction(keyCode),true))
					key = MENUACTIONS[i];
			break;
		default:
			if(g_KeysRotate)
				for(int i = 0;i < 4;i++)
					if(DIRECTIONS[i] == keyCode)
					{
						keyCode = DIRECTIONS[(i + 4 - screenLandscapeMode) % 4];
						break;
					}
			key = OTHERKEY;
			for(int i = READKEYS.length - 1;i >= 0;i--)
				if(hxshared.isKey(READKEYS[i],keyCode,getGameAction(keyCode),false))
					key = i + 1;
		}
		synchronized(TaskAssignedEvent)
		{
			pendingKey = key;
		}
		TaskAssignedEvent.FireEvent();
	}

	public void commandAction(Command c,Displayable d)
	{
		if(c.getCommandType() == Command.ITEM)
			TInputForm.SetURL(c.getLabel());
		else
		{
			formResult = c.getCommandType() == Command.OK ? 1 : 2;
			TaskAssignedEvent.FireEvent();
		}
	}
}
