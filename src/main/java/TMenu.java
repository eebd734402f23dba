/*
 * Draws and drives the reader's full-screen menus: the main menu and its file browser, options,
 * bookmarks, font, formatting, layout, code page and autoscroll submenus. All of them share one
 * static list (MenuItems), a scroll offset (StartMenuItem) and a selected visible row (MenuItem).
 * Each menu builder fills the item strings, records the submenu in Displayable1.TaskStep through
 * SetMenuItems, draws the frame with DrawMenuLayout and the rows with DrawMenuItems. KeyDown reads
 * Displayable1.KeyAction and, by TaskStep, moves the selection, changes a global setting and
 * redraws its row, or switches menus. PrepareMenuLayout must have painted the borrowed background
 * image before DrawMenuLayout copies it, and CloseMenu drops that image and applies the changed
 * settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TMenu {
	
	/**
	 * Row index of the Back entry in the layout menu, set by SwitchToLayoutMenu to 11 on colour
	 * screens and 7 otherwise.
	 */
	private static byte MENU_LAYOUT_BACK;
	/**
	 * Row indices in the options menu, assigned in order by SwitchToOptionsMenu after the five
	 * fixed submenu rows 0-4. With light control they are 5, 6, 7 and 8, with a count of 9.
	 * Without it LIGHT becomes 127, a row that never exists, and the others shift down to 5, 6 and
	 * 7, with a count of 8.
	 */
	public static byte MENU_OPTIONS_LIGHT;
	public static byte MENU_OPTIONS_SLEEP;
	public static byte MENU_OPTIONS_EYEGUARD;
	public static byte MENU_OPTIONS_BACK;
	public static byte MENU_OPTIONS_COUNT;
	
	/**
	 * Row of the Back entry in the autoscroll menu, after three speed rows and the slideshow mode
	 * row.
	 */
	public static byte MENU_SLIDESHOW_BACK = 4;

	/**
	 * Single-byte glyph codes drawn through font.DrawText; the right-arrow code is also appended
	 * as a char to file names that were cut short.
	 */
	public static final byte[] CHAR_ARROWUP = new byte[] {(byte) 134} ;
	public static final byte[] CHAR_ARROWDN = new byte[] {(byte) 135} ;
	private static final byte[] CHAR_ARROWRIGHT = new byte[] {(byte) 136} ;
	private static final byte[] CHAR_ARROWLEFT = new byte[] {(byte) 137} ;
	
	public static TMyFont font;
	
	/**
	 * Slot of the page loader's image cache taken by DoBorrowGraphics; it holds the fixed menu
	 * background and is released by CloseMenu.
	 */
	private static Image MenuBackImage;
	private static Graphics MenuBackGraphics;
	
	/**
	 * Name of the directory just left through an up entry; SwitchToFileMenu preselects the list
	 * entry equal to it, and activating a file row clears it.
	 */
	public static String ReturnDirectory="";
	
	/**
	 * Time after which KeyDown redraws the rows to remove the access-denied splash; 0 means
	 * nothing is pending.
	 */
	private static long RedrawMenuTime = 0;
	
	/**
	 * MenuLayoutWidth is the right edge of the menu panel; ButtonWidth is the width of the buttons
	 * drawn along the right screen edge.
	 */
	public static int MenuLayoutWidth;
	public static int ButtonWidth;
	
	/**
	 * MenuItem is the selected row counted from the top of the visible window and StartMenuItem
	 * the index of the first visible entry, so the selected entry is
	 * MenuItems[StartMenuItem+MenuItem].
	 */
	public static int MenuItem=0;
	public static int StartMenuItem=0;
	public static String[] MenuItems;
	public static int MaxVisibleMenuItems;
	
	
	/**
	 * Row of Back in the font menu, which moves with the number of fonts.
	 */
	private static int BackMenuItem;
	
	/**
	 * When true, Back in the bookmarks menu closes it at once instead of acting on the selected
	 * row.
	 */
	private static boolean CancelIsTakeDown;
	
	
	/**
	 * Takes a cache slot from the page loader, keyed by the current read offset, and keeps both
	 * its image and its graphics context for the menu background.
	 */
	private static final void DoBorrowGraphics() {
		int ImIndex = Displayable1.PageLoader.BorrowGraphics(Displayable1.ReadOffsetStart);
		MenuBackImage = Displayable1.PageLoader.Cache_Image[ImIndex];
		MenuBackGraphics = Displayable1.PageLoader.Cache_Graphics [ImIndex];	
	}
	
	/**
	 * Character offset from which ScrollFileName draws the selected file name; it is reset to 0
	 * when the selection moves or the file list is rebuilt.
	 */
	public static int FileNameScroll = 0;
	public static long FileNameScrollTime = 0;
	
	
	/**
	 * Switches to portrait, borrows a cache image and paints into it everything that stays fixed
	 * while menus change: a hatched backdrop, a white panel with a black frame and a shadow up to
	 * MenuLayoutWidth, and two empty button frames at the bottom right. The button Y positions
	 * must equal ButtonY1 and ButtonY2 in DrawMenuLayout, which prints the captions into them.
	 */
	private static final void PrepareMenuLayout() {		
		Displayable1.SetLandscapeMode((byte)0,false);
		Displayable1.RedrawPageTime = 0;
		DoBorrowGraphics();
		
		MenuBackGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		
		hxshared.ClearImage(MenuBackImage,MenuBackGraphics,0 );
		
			
		MenuBackGraphics.setGrayScale(255);
		// Diagonal lines every 10 pixels down and every 2 pixels across start at x=-10 and run
		// past the bottom, so the hatching also covers the edges.
		for (int y=0; y<Displayable1.ScreenHeight+10; y+=10)
			for (int x=-10; x<Displayable1.ScreenWidth; x+=2)
				MenuBackGraphics.drawLine(x,y,x+10,y+10);
		
		MenuBackGraphics.setGrayScale(255);
		// White panel body; the black lines that follow frame it, and the two short lines at the
		// bottom right cut its corner.
		MenuBackGraphics.fillRect(2, 4, MenuLayoutWidth-2, Displayable1.ScreenHeight - 6);
		MenuBackGraphics.fillRect(2,2, MenuLayoutWidth-3,2);
		MenuBackGraphics.setGrayScale(0);
		MenuBackGraphics.drawLine(2,2,MenuLayoutWidth-2,2);
		MenuBackGraphics.drawLine(2,2,2,Displayable1.ScreenHeight-3);
		MenuBackGraphics.drawLine(2,Displayable1.ScreenHeight-3,MenuLayoutWidth-5,Displayable1.ScreenHeight-3);
		MenuBackGraphics.drawLine(MenuLayoutWidth-2,2,MenuLayoutWidth - 2, Displayable1.ScreenHeight - 6);
		MenuBackGraphics.drawLine(3,Displayable1.ScreenHeight-2,MenuLayoutWidth-2,Displayable1.ScreenHeight-2);
		MenuBackGraphics.drawLine(MenuLayoutWidth-6,Displayable1.ScreenHeight-2,MenuLayoutWidth-2,Displayable1.ScreenHeight-6);
		MenuBackGraphics.drawLine(MenuLayoutWidth-7,Displayable1.ScreenHeight-2,MenuLayoutWidth-3,Displayable1.ScreenHeight-6);
		
		// Two-pixel shadow along the right side and the bottom-right corner of the panel, drawn
		// just outside MenuLayoutWidth.
		MenuBackGraphics.drawLine(MenuLayoutWidth-1,4,MenuLayoutWidth+1,4);
		MenuBackGraphics.drawLine(MenuLayoutWidth-1,5,MenuLayoutWidth+1,5);
		MenuBackGraphics.drawLine(MenuLayoutWidth,4,MenuLayoutWidth,Displayable1.ScreenHeight - 5);
		MenuBackGraphics.drawLine(MenuLayoutWidth+1,4,MenuLayoutWidth+1,Displayable1.ScreenHeight - 5);
		MenuBackGraphics.drawLine(MenuLayoutWidth-2,Displayable1.ScreenHeight-2,MenuLayoutWidth+1,Displayable1.ScreenHeight - 5);
		MenuBackGraphics.drawLine(MenuLayoutWidth-3,Displayable1.ScreenHeight-2,MenuLayoutWidth,Displayable1.ScreenHeight - 5);
		MenuBackGraphics.drawLine(MenuLayoutWidth-4,Displayable1.ScreenHeight-2,MenuLayoutWidth-1,Displayable1.ScreenHeight - 5);
		
		
		// The two bottom buttons: the lower one sits font.height+6 pixels below the upper one,
		// just above the screen's bottom edge.
		DrawButtonBackground( MenuBackGraphics, Displayable1.ScreenHeight-15-font.height*2);
		DrawButtonBackground( MenuBackGraphics, Displayable1.ScreenHeight-9-font.height);
	}
	

	/**
	 * Copies the prepared background to the screen, centres caption T2 in the upper button and T3
	 * in the lower one, and prints title T1 at the top left. It then inverts the title strip so
	 * the title shows light on dark. Drawing happens under Common.screenLock, the same lock that
	 * DrawMenuItems and MenuInvert take.
	 */
	private static final void DrawMenuLayout(String T1, String T2, String T3) {
		
		synchronized (Common.screenLock) {
		
			Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
			Displayable1.ScreenGraphics.drawImage(MenuBackImage, 0, 0, Graphics.LEFT|Graphics.TOP);
			
			
			int ButtonY1 = Displayable1.ScreenHeight-15-font.height*2;
			int ButtonY2 = Displayable1.ScreenHeight-9-font.height;

			// ScreenWidth-2-ButtonWidth/2 is the middle of the button, and half the text width is
			// taken off it. Example: ScreenWidth 176, ButtonWidth 40 and text 24 pixels wide give
			// x = 176-2-20-12 = 142.
			font.DrawText( Displayable1.ScreenGraphics,
				Displayable1.ScreenWidth-2-ButtonWidth/2-font.TextWidth(T2)/2, ButtonY1+2, T2 );
			
			font.DrawText( Displayable1.ScreenGraphics,
				Displayable1.ScreenWidth-2-ButtonWidth/2-font.TextWidth(T3)/2, ButtonY2+2, T3 );
			
			font.DrawText( Displayable1.ScreenGraphics, 4, 4, T1 );
				
			hxshared.InvertPixels(3,3, MenuLayoutWidth-5, font.height+2, 
					Displayable1.ScreenImage, Displayable1.ScreenGraphics);
		
		}

	}
	
	
	
	/**
	 * Clears the list area and prints up to MaxVisibleMenuItems entries, starting from
	 * StartMenuItem, one row every font.height+1 pixels from y=8+font.height. It adds an up arrow
	 * when entries are hidden above and a down arrow when some are hidden below, then highlights
	 * the selected row and repaints the screen.
	 */
	public static final void DrawMenuItems() {
		
		synchronized (Common.screenLock) {
		
			int N=0;
			Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
			Displayable1.ScreenGraphics.setGrayScale(255);
			
			Displayable1.ScreenGraphics.fillRect(4, 6+font.height, 
					MenuLayoutWidth-7,
					Displayable1.ScreenHeight-11 - font.height);
			
			// Two one-pixel strips near the bottom, each one pixel shorter than the one above,
			// clear down to the frame without touching the panel's cut corner.
			Displayable1.ScreenGraphics.fillRect(4,Displayable1.ScreenHeight-5,MenuLayoutWidth-8,1);
			Displayable1.ScreenGraphics.fillRect(4,Displayable1.ScreenHeight-4,MenuLayoutWidth-9,1);
			
			
			while ((N < MaxVisibleMenuItems) && (N+StartMenuItem<MenuItems.length)) {
				
				font.DrawText(
						Displayable1.ScreenGraphics,
						6,
						8+font.height+N*(font.height+1),
						MenuItems[N+StartMenuItem]);
				
				N++;
			}
			
			// The arrows sit at the right end of the first and last visible rows. Example:
			// font.height 10 and MaxVisibleMenuItems 5 put the up arrow at y=18 and the down arrow
			// at y=18+11*4=62.
			if (StartMenuItem>0) {
				font.DrawText(Displayable1.ScreenGraphics,
						MenuLayoutWidth - 10,
						8+font.height,
						CHAR_ARROWUP,0,1,false,false);
			}
			if (StartMenuItem+MaxVisibleMenuItems < MenuItems.length) {
				font.DrawText(Displayable1.ScreenGraphics,
						MenuLayoutWidth - 10,
						8+font.height + (font.height+1)*(MaxVisibleMenuItems-1),
						CHAR_ARROWDN,0,1,false,false);
			}
			
			
		}
		
		MenuInvert();
		
		Common.ForceRepaint();
		
		// When Displayable1.ErrorErase is set, the splash covers the fresh rows and RedrawMenuTime
		// schedules a redraw three seconds later, which the first KeyDown after that time
		// performs.
		if (Displayable1.ErrorErase) {
			Displayable1.ErrorErase = false;
			RedrawMenuTime = System.currentTimeMillis()+3000;
			Common.DrawSplash("ACCESS DENIED");
		}

	}
	
	
	/**
	 * Moves the highlight by inverting the old row back, changing MenuItem and inverting the new
	 * row. Only a band of three rows, starting one row above the new selection, is repainted; this
	 * covers the old row as long as the move is by one row, as in KeyDown's calls. Example:
	 * MenuItem 2 with font.height 10 repaints from y=7+10+11=28, 33 pixels tall, which is rows 1
	 * to 3.
	 */
	public static final void ChangeMenuItem(int NewSelectedItem) {
		MenuInvert();
		MenuItem = NewSelectedItem;
		MenuInvert();
		Common.ForceRepaint( 4, 7+font.height+(font.height+1)*(MenuItem-1), MenuLayoutWidth-7, (font.height+1)*3 );
	}
	
	
	/**
	 * Records the new list and aborts the page loader's job; Task 3 with TaskStep ANewStep
	 * identifies the menu that KeyDown serves. An initial row beyond the visible window is reached
	 * by scrolling: with MaxVisibleMenuItems 5 and InitialMenuItem 7, the loop ends with MenuItem
	 * 4 and StartMenuItem 3, so entry 7 is selected on the bottom row.
	 */
	private static final void SetMenuItems(int ANewStep, 
			                               String[] NewItems,
			                               int InitialMenuItem) {
		  Displayable1.PageLoader.AbortCurrentJob();
		  Displayable1.Task = 3;
		  Displayable1.TaskStep = ANewStep;
		  MenuItems = NewItems;
		  MenuItem = InitialMenuItem;
		  StartMenuItem = 0;
		  while (MenuItem >= MaxVisibleMenuItems) {
			  MenuItem--;
			  StartMenuItem++;
		  }
	}
	
	
	/**
	 * Changes the text of one entry and redraws the whole list, which also highlights the
	 * selection again.
	 */
	public static final void ReplaceMenuItem(int AItemIndex, String ANewItemText) {
		MenuInvert();
		MenuItems[AItemIndex] = ANewItemText;
		DrawMenuItems();
	}
	
	
	
	/**
	 * Flips a boolean for display when the character at Index in resource string 118 is 'n', so
	 * each option's shown polarity can be set per index in the resources. For example, Enabled
	 * true with an 'n' at that index is shown as off.
	 */
	private static final boolean GetNegated(boolean Enabled, int Index) {		
		return (Enabled ^ ((Common.resstr[118].charAt(Index)) == 'n'));
	}
	
	
	
	/**
	 * Shows the six main menu entries, resources 0-5, with InitialRow selected. Page loading is
	 * aborted and Task 3 announced before PrepareMenuLayout repaints the background. The other
	 * builders draw on that background without repainting it, except for bookmarks opened from the
	 * reader.
	 */
	public static final void SwitchToMainMenu(int InitialRow){
		Displayable1.PageLoader.AbortCurrentJob();
		Displayable1.Task = 3;
		Displayable1.TaskAssignedEvent.FireEvent();
		Common.DrawHourGlasses();
		String[] Items = new String[6];
		Items[0] = Common.resstr[0];
		Items[1] = Common.resstr[1];
		Items[2] = Common.resstr[2];
		Items[3] = Common.resstr[3];
		Items[4] = Common.resstr[4];
		Items[5] = Common.resstr[5];
		SetMenuItems(0, Items, InitialRow);
		PrepareMenuLayout();
		DrawMenuLayout(Common.resstr[6],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();		
	}
	
	
	/**
	 * Builds the file browser: four fixed rows (resource entries 31, 32 and 104, then a
	 * separator), followed by one row per Common.FileList entry, so file i sits at row i+4. It
	 * preselects the directory just left or the file currently open. It adds a button for resource
	 * 34 when the folder is not a zip archive, and a box with resource 35 and the free space.
	 */
	public static final void SwitchToFileMenu() {	
		Common.DrawHourGlasses();
		
		FileNameScroll=0;
		
		Common.RefreshFileList();
		String[] Items = new String[Common.FileListCount+4];
		
		
		boolean isZipFile = TMyZipFile.isZipArchive(Common.CurDir);
		boolean isOpenedZip=false;
		if (isZipFile)
			isOpenedZip = Displayable1.CurrentFileName.startsWith("zipfile:"+Common.CurDir);
		
		// Names opened through the file system carry the six-character "JSR75:" prefix, as in the
		// OpenFile call in KeyDown, so the rest of the name is compared with the current
		// directory.
		boolean isOpenedJSR75 = Displayable1.CurrentFileName.length()>6 
            &&Displayable1.CurrentFileName.substring(6).startsWith(Common.CurDir);		
		
		int SelectedItem=0,idir=0;
		// Scans backwards and stops at the first match: the entry equal to ReturnDirectory, or the
		// open file when it lies in this folder or zip. In a one-character directory the whole
		// name is compared. Without a match SelectedItem stays 0, the first file.
		for  (idir = Common.FileListCount-1; idir >= 0; idir--) {
			
			if ( Common.FileList[idir].equals(ReturnDirectory) || 
				 ( isOpenedJSR75 && Displayable1.CurrentFileName.endsWith(Common.FileList[idir]) ) ||
				 ( isOpenedZip && Displayable1.CurrentFileName.endsWith(Common.FileList[idir]) ) ||
				 ( Common.CurDir.length()==1 && Common.FileList[idir].equals(Displayable1.CurrentFileName) ) 
			) {
			
				SelectedItem =  idir;
				break;
			}
			
		}
		
		Items[0] = Common.resstr[31];
		
		Items[1] = Common.resstr[32];
		Items[2] = Common.resstr[104];
		Items[3] = "-----------";
		
		// Names wider than the panel minus 10 pixels are shortened until they fit in that width
		// less the arrow glyph, and then the glyph is appended to mark the cut. Example: a panel
		// 120 pixels wide gives a limit of 110; with an 8-pixel arrow, characters are dropped
		// until the text is at most 102 pixels wide.
		int MaxFileNameLength = MenuLayoutWidth-10;
		MaxFileNameLength -= font.CharWidth(CHAR_ARROWRIGHT[0]);
		
		for (int I=0; I<Common.FileListCount; I++) {
			String FName = MIDlet1.CPMan.UniDecode(Common.FileList[I]);
			
			int FNameLength = FName.length();
			
			if (font.TextWidth(FName)>MenuLayoutWidth-10) {
				
				while (font.TextWidth(FName.substring(0,FNameLength)) > MaxFileNameLength)
					FNameLength--;
				FName = FName.substring(0,FNameLength) + (char)136 ;
			}
			Items[I+4] = FName;
		}
		
		// With no files the first row is selected; otherwise the found file's row is selected,
		// offset by the four fixed rows.
		if (Common.FileListCount == 0)
			SetMenuItems(1, Items, 0 );
		else
			SetMenuItems(1, Items, SelectedItem+4 );
			
		
		DrawMenuLayout(Common.resstr[33],Common.resstr[7],Common.resstr[8]);
		
		// The extra button is placed three text rows above the bottom buttons, but never higher
		// than y=23.
		if (! isZipFile) {
			int YY = Displayable1.ScreenHeight -21-font.height*3-5;
			if (YY<23)
				YY = 23;
			DrawButtonBackground( Displayable1.ScreenGraphics, YY);
			
			font.DrawText( Displayable1.ScreenGraphics,
					Displayable1.ScreenWidth-2-ButtonWidth/2-font.TextWidth(Common.resstr[34])/2, YY+2,
					Common.resstr[34]);	
		}
		
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		// A filled rectangle offset by one pixel, drawn in the current colour, forms a shadow; a
		// white box with a black frame, two text lines tall, is drawn over it.
		Displayable1.ScreenGraphics.fillRect(Displayable1.ScreenWidth-1-ButtonWidth, 5,
                                ButtonWidth-1, (font.height)*2+4);
        Displayable1.ScreenGraphics.setGrayScale(255);
        Displayable1.ScreenGraphics.fillRect(Displayable1.ScreenWidth-2-ButtonWidth, 4,
				ButtonWidth-2, (font.height)*2+3);
        Displayable1.ScreenGraphics.setGrayScale(0);
        Displayable1.ScreenGraphics.drawRect(Displayable1.ScreenWidth-2-ButtonWidth, 4,
				ButtonWidth-2, (font.height)*2+3);
        		
		font.DrawText( Displayable1.ScreenGraphics,
			Displayable1.ScreenWidth-2-ButtonWidth/2-font.TextWidth(Common.resstr[35])/2, 4+2,
			Common.resstr[35]);
		
		// Free space is converted to kilobytes and shown in megabytes once it is above 9999 KB,
		// using integer division: 20480 KB shows as 20Mb and 5000 KB as 5000Kb.
		long FreeSpace = TMyJSR75File.SpaceAvailable()/1024;
		String SpaceText;
		if (FreeSpace>9999)
			SpaceText = String.valueOf(FreeSpace/1024)+"Mb";
		else
			SpaceText = String.valueOf(FreeSpace)+"Kb";
		font.DrawText( Displayable1.ScreenGraphics,
				Displayable1.ScreenWidth-2-ButtonWidth/2-font.TextWidth(SpaceText)/2, 4+font.height+1+1,
				SpaceText);
				
		
		// DrawMenuItems comes last because it also repaints the screen.
		DrawMenuItems();
	}
	
	
	
	/**
	 * Text of the light option. With brightness control it shows the level times ten, so g_Light 7
	 * gives 70. Otherwise it shows resource 9 or 10 without its first character, chosen by whether
	 * g_Light is above zero.
	 */
	private static final String GetLightItem() {				 		
		
		if ( TLightController.GetInstance(MIDlet1.instance).CanControlBrightness() ) {					
				return Common.resstr[16] + String.valueOf(Displayable1.g_Light*10);
		}
		else {
			if (Displayable1.g_Light>0) {
				return Common.resstr[16]+Common.resstr[9].substring(1);
			}
			else {
				return Common.resstr[16]+Common.resstr[10].substring(1);
			}								
		}
							
	}
	
	
	/**
	 * Builds the options menu: five submenu entries at rows 0-4, then the light, sleep, eye-guard
	 * and Back rows. Their indices are recomputed on each call because the light row exists only
	 * when the light can be controlled.
	 */
	public static final void SwitchToOptionsMenu(int InitialRow) {		
		Common.DrawHourGlasses();
		byte NewIndex = 5;
		
		if ( TLightController.GetInstance(MIDlet1.instance).CanControl() )
			MENU_OPTIONS_LIGHT = NewIndex++;
		else
			MENU_OPTIONS_LIGHT = 127;
			
		MENU_OPTIONS_SLEEP = NewIndex++;
		MENU_OPTIONS_EYEGUARD = NewIndex++;
		MENU_OPTIONS_BACK = NewIndex++;
		MENU_OPTIONS_COUNT = NewIndex++;
		
		String[] Items = new String[MENU_OPTIONS_COUNT];
		Items[0] = Common.resstr[12];
		Items[1] = Common.resstr[13];
		Items[2] = Common.resstr[15];
		Items[3] = Common.resstr[14];
		Items[4] = Common.resstr[83];
		
		if ( TLightController.GetInstance(MIDlet1.instance).CanControl() ) {			
			Items[MENU_OPTIONS_LIGHT] = GetLightItem();
		}
		
		
		
		// A zero setting shows resource 89 instead of a number.
		if (Displayable1.g_AutoSleep != 0) {					
			Items[MENU_OPTIONS_SLEEP] = Common.resstr[17] + String.valueOf(Displayable1.g_AutoSleep);
		}
		else {
			Items[MENU_OPTIONS_SLEEP] = Common.resstr[17] + Common.resstr[89];
		}
		
		
		if (Displayable1.g_EyeGuard != 0) {					
			Items[MENU_OPTIONS_EYEGUARD] = Common.resstr[18] + String.valueOf(Displayable1.g_EyeGuard);
		}
		else {
			Items[MENU_OPTIONS_EYEGUARD] = Common.resstr[18] + Common.resstr[89];
		}		
		
		
		Items[MENU_OPTIONS_BACK] = Common.resstr[4];
		SetMenuItems(2, Items,InitialRow);
		DrawMenuLayout(Common.resstr[26],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();		
	}
	
	
	
	/**
	 * Five rows: three autoscroll speeds, the slideshow mode and Back.
	 */
	public static final void SwitchToAutoscrollMenu(int InitialRow) {
		
		Common.DrawHourGlasses();
		
		String[] Items = new String[MENU_SLIDESHOW_BACK + 1];
		for (int i=0; i< 3; i++)
			Items[i] = Common.resstr[80] + (i+1) + Common.resstr[81] + Displayable1.g_AutoScrollSpeed[i];
		
		Items[ 3] = Common.GetSlideShowModeName();
		Items[MENU_SLIDESHOW_BACK] = Common.resstr[4];
				
		SetMenuItems( 8 , Items,InitialRow);
		
		DrawMenuLayout(Common.resstr[82],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();		
	}	
	
	
	
	/**
	 * Sixteen rows: two commands, a separator, ten bookmark slots at rows 3-12, a separator,
	 * resource entry 22 at row 14 and Back at row 15. KeyDown relies on these fixed row numbers.
	 */
	public static final void SetBookmarksItems( int InitialRow) {
		String[] Items = new String[10+3+2+1]; 
		
		Items[0] = Common.resstr[19];
		Items[1] = Common.resstr[20];
		Items[2] = "-----------";
		for (int I=0; I<10; I++) {
				
			if (Displayable1.BookMarkText[I] != null) {
                // A saved bookmark shows a page number derived from its offset in 128-unit steps
                // (offset 300 gives [3]), followed by its text. The text is cut, without a marker,
                // to the panel width minus 10. Empty slots show resource 21 with the slot number
                // 1-10.
                String S = "[" + ((Displayable1.BookMark[I]/128)+1) + "] " + Displayable1.BookMarkText[I];
                
                int MaxLen = MenuLayoutWidth - 10;
                int SLen = S.length();
                if (font.TextWidth(S) > MaxLen) {
                	while (font.TextWidth(S.substring(0,SLen)) > MaxLen)
                		SLen--;							
                	S = S.substring(0,SLen);
                }
                Items[I+3] = S;
			} else {
				Items[I+3] = Common.resstr[21] + (I+1);
			}
		}
		Items[10+3] = "-----------";
		Items[10+3+1] = Common.resstr[22];
		Items[10+3+2] = Common.resstr[4];
		
		 
		SetMenuItems(3, Items,InitialRow);
		DrawMenuLayout(Common.resstr[23],Common.resstr[24],Common.resstr[25]);
		DrawMenuItems();
	}
	
	
	/**
	 * When the menu is opened from the reader, page loading stops and the background is rebuilt.
	 * BookmarksReturnToMenu records where Back and closing lead afterwards.
	 */
	public static final void SwitchToBookmarksMenu(boolean fromReader ) {
		if (fromReader) {
            Displayable1.PageLoader.AbortCurrentJob();
            Displayable1.Task = 3 ;
            Displayable1.TaskAssignedEvent.FireEvent();
            PrepareMenuLayout();
		}	    
		Common.DrawHourGlasses();
		Displayable1.BookmarksReturnToMenu = !fromReader;
		SetBookmarksItems( 0 );
	}
	
	
	/**
	 * Formatting options fill rows 0-7 and Back is at row 8. Each boolean is shown through
	 * GetNegated with its own index, 2-7, except right-to-left, which is shown as it is.
	 */
	public static final void SwitchToFormatingMenu() {
		
		Common.DrawHourGlasses();
		
		String[] Items = new String[9];
		Items[0] = Common.GetBoolOption( Common.resstr[36],
				 					GetNegated(Displayable1.g_TrimCRLF,2) );
		Items[1] = Common.GetBoolOption( Common.resstr[37],
							GetNegated(Displayable1.g_TrimSpaces,3) );
		Items[2] = Common.GetBoolOption( Common.resstr[38],
							GetNegated(Displayable1.g_RemoveCuts,4) );
		Items[3] = Common.GetBoolOption( Common.resstr[39],
				 			GetNegated(Displayable1.g_CutWords,5) );
		Items[4] = Common.GetBoolOption( Common.resstr[40],
							GetNegated(Displayable1.g_XSpacing,6) );
		Items[5] = (Common.resstr[41]) + (Displayable1.g_YSpacing);
		Items[6] = Common.GetBoolOption( Common.resstr[42],
							GetNegated(Displayable1.g_Indent,7) );
		Items[7] = Common.GetBoolOption( Common.resstr[133],
							(Displayable1.g_R2L));
		Items[8] = Common.resstr[4];
		SetMenuItems(5, Items,0);
		DrawMenuLayout(Common.resstr[43],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();
	}
	
	
	
	/**
	 * The layout menu has eight rows on monochrome screens and twelve on colour screens, where
	 * four colour rows (7-10) come before Back and DrawColors draws their swatches.
	 */
	public static final void SwitchToLayoutMenu(int InitialRow) {
		Common.DrawHourGlasses();					
		
		int PropsSize;
		if (Common.colorScreen) {
			MENU_LAYOUT_BACK = 11;
			PropsSize = MENU_LAYOUT_BACK + 1;
		} else {
			MENU_LAYOUT_BACK = 7;
			PropsSize = MENU_LAYOUT_BACK + 1;
		}
		
		String[] Items = new String[PropsSize];
		Items[0] = Common.GetBoolOption(Common.resstr[44], GetNegated(Displayable1.g_ScrollBar,8));
		Items[1] = TStatusBar.GetStatusOption();
		Items[2] = Common.GetBoolOption(
						Common.resstr[46] 
						+ hxshared.ByteArrayToString(CHAR_ARROWRIGHT,0,1),
						Displayable1.g_LeftBorder );				
		Items[3] = Common.GetBoolOption(
						Common.resstr[46] 
						+ hxshared.ByteArrayToString(CHAR_ARROWDN,0,1),
						Displayable1.g_TopBorder );
		Items[4] = Common.GetBoolOption(Common.resstr[47],
						GetNegated(Displayable1.g_Negative,9) );
				
		
		Items[5] = Common.resstr[125] + (Displayable1.g_landscapeMode*90);
		
		Items[6] = Common.GetBoolOption(Common.resstr[134],
				Displayable1.g_KeysRotate );
		
		int idx=6;
		if (Common.colorScreen) {
			Items[++idx] = Common.resstr[121];	
		    Items[++idx] = Common.resstr[122];	
		    Items[++idx] = Common.resstr[126];	
		    Items[++idx] = Common.resstr[132];			    
		}
		Items[MENU_LAYOUT_BACK] = Common.resstr[4];
		SetMenuItems(6, Items,InitialRow);
		
		DrawMenuLayout(Common.resstr[48],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();
	}
	
	
	/**
	 * Two toggles, a separator, one row per font from row 3 on, and Back. The current font's row
	 * is preselected, or row 0 if no font matches.
	 */
	public static final void SwitchToFontMenu() {
		Common.DrawHourGlasses();
		
		String[] Items = new String[TFontManager.FontsCount+1+3];
		
		Items[0] = Common.GetBoolOption(
				Common.resstr[99] ,
				GetNegated(Displayable1.g_UpperCase!=0,0));
		Items[1] = Common.GetBoolOption(
				Common.resstr[108] ,
				GetNegated(!Displayable1.g_NoAccents,1));
		
		Items[2] = "-----------";
		
		int SelectedItem=0;
		for (int F = 0; F<TFontManager.FontsCount; F++) {
			// The shown name drops any directory up to the last backslash and everything from the
			// first dot, so "fonts\small.fnt" gives "small".
			int I = TFontManager.FontList[F].indexOf(".",0);
			if (I<0)
				I = TFontManager.FontList[F].length();
			int LastDirSeparator = TFontManager.FontList[F].lastIndexOf('\\');
			if (LastDirSeparator<0) LastDirSeparator=0; else LastDirSeparator++;
			Items[F+3] = TFontManager.FontList[F].substring(LastDirSeparator,I);
			
			
			
			if (TFontManager.FontListId[F] == Displayable1.g_FontId)
				SelectedItem = F+3;
		}
		Items[3+TFontManager.FontsCount] = Common.resstr[4];
		BackMenuItem = 3+TFontManager.FontsCount;
		SetMenuItems(4, Items,SelectedItem);
		DrawMenuLayout(Common.resstr[49],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();
	}
	
	
	/**
	 * Four code page rows and Back, with the row equal to g_CodePage selected.
	 */
	public static final void SwitchToCodePageMenu() {
		Common.DrawHourGlasses();
		
		String[] Items = new String[5];
		
		Items[0] = Common.resstr[94];
		Items[1] = Common.resstr[95];
		Items[2] = Common.resstr[96];
		Items[3] = Common.resstr[97];
		Items[4] = Common.resstr[4];
		
		SetMenuItems(7, Items,Displayable1.g_CodePage );
		DrawMenuLayout(Common.resstr[27],Common.resstr[7],Common.resstr[8]);
		DrawMenuItems();
	}
	
	
	
	
	/**
	 * Leaves the menu: switches back to the landscape mode from the settings, releases the
	 * background image, and rebuilds the font when any font-related setting differs from the
	 * loaded font. If no text file is open, it calls OpenFile with an empty name and returns
	 * false, so callers resume reading only on true.
	 */
	public static final boolean CloseMenu() {
		Displayable1.SetLandscapeMode(Displayable1.g_landscapeMode,false);
		Common.DrawHourGlasses();
		TMyFont newFont = null;
		MenuBackImage = null;
		MenuBackGraphics = null;		
		
		int FColor;
		int BColor;
		// In negative mode the foreground and background colours swap before they are compared
		// with the loaded font.
		if (Displayable1.g_Negative) {
			FColor = hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId];
			BColor = hxshared.STDCOLORSLIST[Displayable1.g_Font_ColorId];
		}
		else {
			FColor = hxshared.STDCOLORSLIST[Displayable1.g_Font_ColorId];
			BColor = hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId];
		}
		
		// Colours count only for fonts of type 0. Any difference shows a splash, releases the old
		// font, creates a new one and forces a reindex.
		if ( (Displayable1.g_FontId != Displayable1.PageLoader.font.Id)
			||
			( (Displayable1.PageLoader.font.type==0) && 
			  ( (Displayable1.PageLoader.font.textColor != FColor   )
			  ||
			  ( (Displayable1.PageLoader.font.backgroundColor != BColor   ) )
			)		    
			)
			||
			( Displayable1.PageLoader.font.CodePage != Displayable1.g_CodePage )
			||
			( Displayable1.PageLoader.font.UpperCase != Displayable1.g_UpperCase )
			||
			( Displayable1.PageLoader.font.Negative != Displayable1.g_Negative )
			||
			( Displayable1.PageLoader.font.NoAccents != Displayable1.g_NoAccents )
			) {
			Common.DrawSplash(Common.resstr[50]);
			Displayable1.PageLoader.ReleaseFont();
			newFont = TFontManager.CreateFontByIndex( TFontManager.GetFontIndexById(Displayable1.g_FontId),
					Displayable1.g_UpperCase, Displayable1.g_CodePage );
			Displayable1.NeedReindex = true;			
		
		}
		
		
		// NeedReindex may also be set by formatting changes alone, in which case newFont is still
		// null when it is passed to SetNewParameters. Exceptions from that call are ignored, so
		// the options are still saved.
		if (Displayable1.NeedReindex) {			
			try {
				Displayable1.PageLoader.SetNewParameters(newFont);
			} catch (Exception e) {
			}
			
			Displayable1.SaveFileOptions();						
		}
		Common.SaveGlobalOptions(false);
		
		if (Displayable1.TextFile == null) {
			Displayable1.OpenFile("");			
			return false;			
		}		
		return true;				
	}
	
	
	/**
	 * Full path of the selected file row; only rows 4 and above give a file, because the first
	 * four rows are not files.
	 */
	public static final String GetSelectedFileNameFull() {
		return Common.CurDir + Common.FileList[StartMenuItem+MenuItem-4];		
	}
	
	/**
	 * Bookmarks opened from the main menu return to it with row 2, the bookmarks entry, selected.
	 * Otherwise the menu closes, and Task 11 resumes reading if CloseMenu returns true.
	 */
	public static final void CloseBookMarksMenu() {
		if (Displayable1.BookmarksReturnToMenu) 
			SwitchToMainMenu(2); 
		else {
			if (CloseMenu()) {
				Displayable1.SetLandscapeMode(Displayable1.g_landscapeMode,false);
				Displayable1.Task = 11;
				Displayable1.TaskStep = 0;
				Displayable1.TaskAssignedEvent.FireEvent();
			}
		}		
	}
	
	
	/**
	 * Works like CloseBookMarksMenu, but when the bookmarks came from the main menu it only sets
	 * Task 3 and repaints the canvas, without rebuilding the menu.
	 */
	public static final void CancelBookmarksMenu() {
		if (Displayable1.BookmarksReturnToMenu) {
			Displayable1.Task = 3;
			MIDlet1.Canvas.repaint();
		} else {
			if (CloseMenu()) {
				Displayable1.Task = 11;
				Displayable1.TaskStep = 0;
				Displayable1.TaskAssignedEvent.FireEvent();			
			}
		}		
	}
	
	
	
	/**
	 * Draws one button whose top is AY at the right screen edge: a white body, a black frame
	 * font.height+2 pixels tall, and shadow lines under its bottom and along its right side.
	 */
	public static final void DrawButtonBackground(Graphics G, int AY) {	
		G.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		G.setGrayScale(255);
		G.fillRect(Displayable1.ScreenWidth-1-ButtonWidth, AY+1, 
                                ButtonWidth-3, (font.height+1));
        G.setGrayScale(0);
        G.drawRect(Displayable1.ScreenWidth-2-ButtonWidth, AY, 
                                ButtonWidth-2, (font.height+2));
		G.drawLine(Displayable1.ScreenWidth-1-ButtonWidth, AY+3+font.height,
				Displayable1.ScreenWidth-6, AY+3+font.height);
		G.drawLine( Displayable1.ScreenWidth-3, AY, Displayable1.ScreenWidth-3, AY+font.height);
		G.drawLine(Displayable1.ScreenWidth-5, AY+1+font.height,
				Displayable1.ScreenWidth-5, AY+1+font.height);
	}
	
	
	
	/**
	 * On colour screens in the layout menu, draws a colour swatch at the right end of each visible
	 * row 7-10, showing the font, background, second background and wave colours. Each swatch is a
	 * square font.height+1 pixels wide with a black frame.
	 */
	private static final void DrawColors() {
		
		if ((Common.colorScreen) && (Displayable1.TaskStep==6)) {
			for (int N=0; (N<MaxVisibleMenuItems) && (N+StartMenuItem<MenuItems.length); N++) {
				
				boolean ApplicableItem=false;
				if ((N+StartMenuItem==7)) {
					Displayable1.ScreenGraphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Font_ColorId]);
					ApplicableItem = true;
				}
				if ((N+StartMenuItem==8)) {
					Displayable1.ScreenGraphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId]);
					ApplicableItem = true;
				}
				if (N+StartMenuItem==9) {
					Displayable1.ScreenGraphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Background_ColorId2]);
					ApplicableItem = true;
				}
				if (N+StartMenuItem==10) {
					Displayable1.ScreenGraphics.setColor(hxshared.STDCOLORSLIST[Displayable1.g_Wave_ColorId]);
					ApplicableItem = true;
				}
				
				if (ApplicableItem) {
					Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
					// Example: MenuLayoutWidth 120, font.height 10 and visible row 2 put the
					// swatch at x=104, y=8+10+22-1=39.
					int I = MenuLayoutWidth-font.height -6;
					int J = 8+font.height+(N)*(font.height+1)-1;
					Displayable1.ScreenGraphics.fillRect(I,
							J,
							font.height+1, font.height+1);
					Displayable1.ScreenGraphics.setGrayScale(0);
					Displayable1.ScreenGraphics.drawRect(I-1,J-1, font.height+2, font.height+2);
				}
					
									
			}
			
		}
		
	}
	
	
	
	/**
	 * Inverts visible row MenuItem; a second call on the same row undoes it, which ChangeMenuItem
	 * relies on. On the last visible row, one frame pixel at the cut corner is set black again
	 * after the inversion. DrawColors runs afterwards, so the swatches keep their true colours.
	 */
	public static final void MenuInvert() {
		synchronized (Common.screenLock) {
			hxshared.InvertPixels(4, 
					7+font.height+(font.height+1)*(MenuItem)  ,
					MenuLayoutWidth-7, (font.height+1),
					Displayable1.ScreenImage, Displayable1.ScreenGraphics);
			if (MenuItem==MaxVisibleMenuItems-1) {
				Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
				Displayable1.ScreenGraphics.setGrayScale(0);
				Displayable1.ScreenGraphics.drawLine(MenuLayoutWidth-4,
						Displayable1.ScreenHeight-5,
						MenuLayoutWidth-4,
						Displayable1.ScreenHeight-5);
			}			
		}
		
		DrawColors();
	}
	
	
	/**
	 * Draws the selected file row. FullDraw restores the row's listed text, resets the scroll
	 * offset and redraws the arrows that the cleared band may have covered. Otherwise it draws the
	 * decoded name from FileNameScroll on, cut by Common.CalcScroll, whose result of -1 makes it
	 * return before drawing. Rows 0-3 are ignored.
	 */
	public static final void ScrollFileName(boolean FullDraw) {
		if (MenuItem+StartMenuItem < 4) return;
		int MaxLen = MenuLayoutWidth - 10;
		
		synchronized (Common.screenLock) {
			String FName = MIDlet1.CPMan.UniDecode( Common.FileList[MenuItem+StartMenuItem-4] );
			int FNameLength = FName.length();
			// An offset at or past the end of the name wraps back to its start.
			if (FileNameScroll >= FNameLength) FileNameScroll = 0;
			String FName1 = FName.substring(FileNameScroll,FNameLength);
			int CuttedLength = Common.CalcScroll(FName1,		
			                        			   FNameLength,
			                        			   MaxLen);			
			if (CuttedLength==-1) return;
			
			Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
			Displayable1.ScreenGraphics.setGrayScale(255);
			Displayable1.ScreenGraphics.fillRect(4, 7+font.height+MenuItem*(font.height+1),
					MenuLayoutWidth-7, (font.height+1) );
			if (FullDraw) {
				font.DrawText(
						Displayable1.ScreenGraphics,
						6,
						8+font.height+MenuItem*(font.height+1),
						MenuItems[MenuItem+StartMenuItem]);
				FileNameScroll=0;
				
				if (StartMenuItem>0) {
					font.DrawText(Displayable1.ScreenGraphics,
							MenuLayoutWidth - 10,
							8+font.height,
							CHAR_ARROWUP,0,1,false,false);
				}
				
				if (StartMenuItem+MaxVisibleMenuItems < MenuItems.length) {
					font.DrawText(Displayable1.ScreenGraphics,
							MenuLayoutWidth - 10,
							8+font.height + (font.height+1)*(MaxVisibleMenuItems-1),
							CHAR_ARROWDN,0,1,false,false);
				}
				
				
			} else {
				font.DrawText(
						Displayable1.ScreenGraphics,
						6,
						8+font.height+MenuItem*(font.height+1),
						FName1.substring(0,CuttedLength));				
			}						
			
		}
		
		MenuInvert();
		
		if (!FullDraw) Common.ForceRepaint();
		
	}
	
	
	/**
	 * Colour changes are allowed only for fonts with ids 5-8. For other fonts a splash from
	 * resource 123 is shown, Task 20 is set and the page redraw is scheduled two seconds ahead.
	 */
	private static final boolean CheckStdFont() {
		if (
		    ( ( Displayable1.g_FontId >= 5 ) && ( Displayable1.g_FontId <= 8 ) )
		     
		   ) return true;
		
		Common.DrawSplash(Common.resstr[123]);
		Displayable1.RedrawPageTime = System.currentTimeMillis()+2000;
		Displayable1.Task = 20;
		return 		 false; 
	}
	
	
	
	/**
	 * Handles one key action for the active menu: 1 up, 3 down, 2 or 5 activate, 4 back and 8 file
	 * actions, each dispatched by TaskStep. Afterwards KeyAction is cleared, the file menu
	 * restarts the name scroll on the new row, and auto sleep and light are checked.
	 */
	public static final void KeyDown() {
		
		// The first key after its deadline clears a pending access-denied splash.
		if ((RedrawMenuTime!=0) && (RedrawMenuTime < System.currentTimeMillis()) ) {
			RedrawMenuTime = 0;
			DrawMenuItems();
		}
		
		switch (Displayable1.KeyAction) {
		
		// move selection up
		case 1:
	
			
			// Restores the full text of the current file row before the selection leaves it.
			if (Displayable1.TaskStep == 1) {
				FileNameScroll = 0;
				ScrollFileName(true);
			}
			
			// Up from the top visible row pages back. The window first moves by one entry so the
			// previous entry is selected, then by up to MaxVisibleMenuItems-1 more while MenuItem
			// follows, which leaves that entry on the bottom row. Example: 5 rows, StartMenuItem 7
			// and MenuItem 0 end with StartMenuItem 2 and MenuItem 4, which is entry 6.
			if (MenuItem>0) { 
				ChangeMenuItem(MenuItem-1);
			} else 
				if (StartMenuItem > 0) {
					StartMenuItem--; 
					int I=0;
					while ( (I < MaxVisibleMenuItems-1)  && (StartMenuItem>0) ){
						StartMenuItem--;
						MenuItem++;
						I++;
					}
					DrawMenuItems(); 
				} else {
					// Up from the first entry wraps to the last: with 16 entries and 5 rows,
					// StartMenuItem 11 and MenuItem 4 select entry 15. Lists shorter than the
					// window are clamped.
					StartMenuItem = MenuItems.length-MaxVisibleMenuItems;
					if (StartMenuItem<0)
						StartMenuItem=0;
					MenuItem = MaxVisibleMenuItems-1;
					if (MenuItem> (MenuItems.length-1))
						MenuItem = MenuItems.length-1;
					DrawMenuItems();									
				}
				
			Displayable1.KeyAction = 0;
			break;
			
		// move selection down
		case 3:
			if (Displayable1.TaskStep == 1) {
				FileNameScroll = 0;
				ScrollFileName(true);
			}
			
			// Down within the window moves one row, or wraps to the top from the last entry.
			if (MenuItem < MaxVisibleMenuItems-1) { 
				if (MenuItem+StartMenuItem < MenuItems.length-1 )
					ChangeMenuItem(MenuItem+1);
				else {
					StartMenuItem = 0;
					MenuItem = 0;
					DrawMenuItems();					
				}
			} else 
				if (StartMenuItem+MenuItem < MenuItems.length-1) {
					StartMenuItem++; 
					int I=0;
					while ( (I < MaxVisibleMenuItems-1) && (StartMenuItem < MenuItems.length-MaxVisibleMenuItems) ) {
						StartMenuItem++;
						MenuItem--;
						I++;
					}
					DrawMenuItems();
				} else {
					StartMenuItem = 0;
					MenuItem = 0;
					DrawMenuItems();					
				}					
			Displayable1.KeyAction = 0;
			break;
			
			
		// activate the selected item
		case 2:
		case 5:
			
			switch (Displayable1.TaskStep) {			
			
			case 0:
				
				// Main menu rows: 0 files, 1 options, 2 bookmarks, 3 help text, 4 resume reading,
				// 5 quit.
				switch(StartMenuItem+MenuItem) {
					case 0:
						SwitchToFileMenu(); break;
					case 1:
						SwitchToOptionsMenu(0);
						break;
					case 2:
						SwitchToBookmarksMenu(false);
						break;
					case 3:
						CloseMenu();
						Displayable1.OpenFile("resource:res/rmhelp.txt");
						break;
					case 4:
						if (CloseMenu()) {
							Displayable1.Task = 11;
							Displayable1.TaskStep = 0;
							Displayable1.TaskAssignedEvent.FireEvent();
						}
						break;
					case 5:
						MIDlet1.QuitMidletSerially();
						break;
				}
	
				Displayable1.KeyAction = 0;
				break;
	
			case 1:
							
				
				// Rows 0-2 open input forms with modes 1, 2 and 5; row 3 is the separator and does
				// nothing.
				if (StartMenuItem+MenuItem==0) {
					TInputForm.ShowInputForm(Common.resstr[53],TextField.URL,"",(byte)1);
					break;
				}				
				
				if (StartMenuItem+MenuItem==1) {
					TInputForm.ShowInputForm(Common.resstr[54],TextField.URL,"",(byte)2);
					break;
				}
				if (StartMenuItem+MenuItem==2) {
					TInputForm.ShowInputForm(Common.resstr[105],TextField.ANY,"",(byte)5);
					break;
				}				
				
				if (StartMenuItem+MenuItem==3)
					break;
				
				
				// FSlot is the index into Common.FileList, four less than the row.
				int FSlot = StartMenuItem+MenuItem-4;
				ReturnDirectory = "";
				
				String NewFileName = GetSelectedFileNameFull();
				
				// Inside a zip archive, the "\.." entry cuts Common.CurDir after its last '/'
				// before the final character, or empties it when there is none. ReturnDirectory
				// receives the cut-off part, or the whole former path, so that entry is
				// preselected. Any other entry opens as a "zipfile:" name made of the archive path
				// and the entry, joined by a comma.
				if (TMyZipFile.isZipArchive(Common.CurDir) ) {
					if (Common.FileList[FSlot].equals("\\.."))  {
						int i = Common.CurDir.lastIndexOf('/',Common.CurDir.length()-2); 
						if (i<0 )  {
							ReturnDirectory = Common.CurDir;
							Common.CurDir = "";
						} else {
							ReturnDirectory  = Common.CurDir.substring(i+1);
							Common.CurDir = Common.CurDir.substring(0,i+1);
						}
						SwitchToFileMenu(); 
						break;
					}
					
					CloseMenu();
					Displayable1.OpenFile("zipfile:"+Common.CurDir+","+Common.FileList[FSlot]);
					break;
				}
				
				
				
				// A zip archive is browsed like a directory by making it the current directory.
				if (TMyZipFile.isZipArchive(NewFileName)) {
					Common.CurDir = NewFileName;
					SwitchToFileMenu();
					break;
				}
					
				// Entries ending in '/' are directories. For "../" the last component is removed:
				// "e:/books/sub/" becomes "e:/books/" with ReturnDirectory "sub/". From "e:/" no
				// slash is found below index 2, so CurDir becomes "" and "e:/" is preselected.
				// Other files open under the "JSR75:" prefix.
				if (Common.FileList[FSlot].endsWith("/")) {
					if (Common.FileList[FSlot].equals("../")) {
						int i = Common.CurDir.lastIndexOf('/',Common.CurDir.length()-2); 
						if (i<1)  {
							ReturnDirectory = Common.CurDir;
							Common.CurDir = "";
						} else {
							ReturnDirectory  = Common.CurDir.substring(i+1,Common.CurDir.length());
							Common.CurDir = Common.CurDir.substring(0,i+1);
						}																		
					} else {
						Common.CurDir += Common.FileList[FSlot];
					}
					SwitchToFileMenu();
				} else {
					
					CloseMenu();
					Displayable1.OpenFile("JSR75:" + GetSelectedFileNameFull());
				} 				
				Displayable1.KeyAction = 0;											
				break;
	
			case 2:
	
				// Rows past 4 are compared with the indices computed in SwitchToOptionsMenu;
				// MENU_OPTIONS_LIGHT is 127 when the light row is absent, so it never matches.
				byte MenuSelected = (byte)(StartMenuItem+MenuItem);
				switch (StartMenuItem+MenuItem) {					
					case 0:
						SwitchToFontMenu(); break;
					case 1:
						SwitchToFormatingMenu(); break;
					case 2:
						SwitchToLayoutMenu(0); break;
					case 3:
						SwitchToCodePageMenu(); break;
					case 4:
						SwitchToAutoscrollMenu(0); break;
					default:
								
						
						if (MenuSelected == MENU_OPTIONS_LIGHT) {
													
							// Light cycles through 0-10, or only 0 and 1 without brightness
							// control, and the new level is applied at once.
							Displayable1.g_Light++;
							if (Displayable1.g_Light>10) Displayable1.g_Light=0;
							if ( ( ! TLightController.GetInstance(MIDlet1.instance).
								CanControlBrightness() ) && (Displayable1.g_Light>1) ) Displayable1.g_Light=0;																		
							ReplaceMenuItem(MENU_OPTIONS_LIGHT, GetLightItem());
							Common.SetLight(Displayable1.g_Light);
							break;
						}					
						
						if (MenuSelected == MENU_OPTIONS_SLEEP) {
							// Auto sleep cycles 0, 5, 10, 15, 20 and back to 0.
							Displayable1.g_AutoSleep += 5;
							if (Displayable1.g_AutoSleep>20)
								Displayable1.g_AutoSleep = 0;
							
							if (Displayable1.g_AutoSleep != 0) {					
								ReplaceMenuItem(MENU_OPTIONS_SLEEP,
										Common.resstr[17]+String.valueOf(Displayable1.g_AutoSleep));
							} else {
								ReplaceMenuItem(MENU_OPTIONS_SLEEP,
										Common.resstr[17]+ Common.resstr[89]);
							}
							break;
						}
						
						if (MenuSelected == MENU_OPTIONS_EYEGUARD ) {
							// Eye guard cycles 0-60 in steps of 10 and restarts its timer from the
							// current time.
							Displayable1.EyeGuardTime = System.currentTimeMillis();
							Displayable1.g_EyeGuard += 10;
							if (Displayable1.g_EyeGuard>60)
								Displayable1.g_EyeGuard = 0;
							
							if (Displayable1.g_EyeGuard != 0) {					
								ReplaceMenuItem(MENU_OPTIONS_EYEGUARD,
										Common.resstr[18]+String.valueOf(Displayable1.g_EyeGuard));
							} else {
								ReplaceMenuItem(MENU_OPTIONS_EYEGUARD,
										Common.resstr[18]+ Common.resstr[89]);
							}
							break;
						}					
						
						if (MenuSelected == MENU_OPTIONS_BACK) {
							// Back returns to the main menu with row 1, the options entry,
							// selected.
							SwitchToMainMenu(1);
							break;
						}
				}
				break;
	
			case 3:
	
				int BSlot = StartMenuItem+MenuItem;
				// Row 0 asks for a page number, prefilled with the current end offset in 128-unit
				// pages plus one; row 1 asks for a search string, prefilled with the last one.
				if (BSlot==0) {
					TInputForm.ShowInputForm( 
						Common.resstr[55],	
						TextField.NUMERIC,
						String.valueOf(Displayable1.ReadOffsetEnd/128 + 1),
		(byte)0);
					break;
				}
				
				if (BSlot==1) {
					TInputForm.ShowInputForm(
							Common.resstr[56],
							TextField.ANY,
							Displayable1.LastSearchString,
							(byte)4);
					break;
				}						
	
				// Slot rows 3-12 open the bookmark text form, row 14 jumps to the furthest read
				// place and row 15 closes the menu; the separator rows 2 and 13 do nothing.
				if ( (BSlot>=3)
					&& (BSlot<13) 
						) {						
					TInputForm.ShowInputForm("BOOKMARK:",
							TextField.ANY,
							Displayable1.GetBookmarkText(),
							(byte)8);					break;
				}
				
				if (BSlot==14) {
					Displayable1.GotoFurthestRead();
					break;
				}
				
				if (BSlot==15) {
					CloseBookMarksMenu();
					break;					
				}
					
				break;
				
	
			case 4:
				
				int FontNo = StartMenuItem+MenuItem;
				switch(FontNo) {
				
					case 0:
				
						// Uppercase is stored as 0 or 1; both this toggle and the accent toggle
						// mark the text for reindexing.
						if (Displayable1.g_UpperCase!=0)
							Displayable1.g_UpperCase=0;
						else
							Displayable1.g_UpperCase=1;
						ReplaceMenuItem(0,
								Common.GetBoolOption( Common.resstr[99] ,
								GetNegated(Displayable1.g_UpperCase!=0,0))
								);
						Displayable1.NeedReindex= true;
						break;
	
					case 1:
						Displayable1.g_NoAccents = ! Displayable1.g_NoAccents;
						ReplaceMenuItem(FontNo, Common.GetBoolOption(Common.resstr[108], GetNegated(! Displayable1.g_NoAccents,1) ) ) ;
						Displayable1.NeedReindex = true;
						break;
		
				
				
					case 2:
						
						break;
				
					default:
						if (FontNo==BackMenuItem) {
							SwitchToOptionsMenu(0);
							break;
						}
						// Font rows start at row 3. Choosing a font also turns negative mode off
						// if that font does not support it, then the options menu returns.
						Displayable1.g_FontId = TFontManager.FontListId[FontNo-3];
						Displayable1.g_Negative &= 
							TFontManager.FontSupportsNegative[FontNo-3];
						SwitchToOptionsMenu(0);
						break;
				}
				break;
			
			case 5:
				switch(StartMenuItem+MenuItem) {
					case 0:
						Displayable1.g_TrimCRLF = ! Displayable1.g_TrimCRLF;
						ReplaceMenuItem(0, Common.GetBoolOption(
								Common.resstr[36],  
								 GetNegated(Displayable1.g_TrimCRLF,2) ));												
						Displayable1.NeedReindex = true;
						break;
					case 1:
						Displayable1.g_TrimSpaces = ! Displayable1.g_TrimSpaces;
						ReplaceMenuItem(1, Common.GetBoolOption(
								Common.resstr[37],  
								GetNegated(Displayable1.g_TrimSpaces,3) ));												
						Displayable1.NeedReindex = true;
						break;
					case 2:
						Displayable1.g_RemoveCuts = ! Displayable1.g_RemoveCuts;
						ReplaceMenuItem(2, Common.GetBoolOption(
								Common.resstr[38],  
								GetNegated(Displayable1.g_RemoveCuts,4) ));						
						Displayable1.NeedReindex = true;
						break;
					case 3:
						Displayable1.g_CutWords = ! Displayable1.g_CutWords;
						ReplaceMenuItem(3, Common.GetBoolOption(
								Common.resstr[39],  
								GetNegated(Displayable1.g_CutWords,5) ));												
						Displayable1.NeedReindex = true;
						break;
					case 4:
						Displayable1.g_XSpacing = ! Displayable1.g_XSpacing;
						ReplaceMenuItem(4, Common.GetBoolOption(
								Common.resstr[40],  
								GetNegated(Displayable1.g_XSpacing,6) ));
						Displayable1.NeedReindex = true;
						break;
					case 5:
						// Line spacing cycles from -2 to 3, wrapping from 3 back to -2.
						Displayable1.g_YSpacing++; 
						if (Displayable1.g_YSpacing>3) Displayable1.g_YSpacing = -2;
						ReplaceMenuItem(5, Common.resstr[41] + Displayable1.g_YSpacing);
						Displayable1.NeedReindex = true;
						break;
					case 6:
						Displayable1.g_Indent = ! Displayable1.g_Indent;
						ReplaceMenuItem(6, Common.GetBoolOption(
								Common.resstr[42],  
								GetNegated(Displayable1.g_Indent,7) ));
						Displayable1.NeedReindex = true;
						break;
					case 7:
						Displayable1.g_R2L = ! Displayable1.g_R2L;
						ReplaceMenuItem(7, Common.GetBoolOption(
								Common.resstr[133],  
								(Displayable1.g_R2L) ));
						Displayable1.NeedReindex = true;
						break;
					case 8:
						SwitchToOptionsMenu(1);
						break;
				}
				break;
			
			case 6:
	
				  
	
				// Back is checked before the switch because on monochrome screens it is row 7,
				// which the switch also uses for the font colour.
				if (StartMenuItem+MenuItem==MENU_LAYOUT_BACK) {
					SwitchToOptionsMenu(2);
					break;
				}  
				
				switch(StartMenuItem+MenuItem) {
					case 0:
						Displayable1.g_ScrollBar = ! Displayable1.g_ScrollBar;
						ReplaceMenuItem(0, Common.GetBoolOption(
								Common.resstr[44],  
								GetNegated(Displayable1.g_ScrollBar,8) ));						
						Displayable1.NeedReindex = true;
						break;
						
					case 1:
						Displayable1.g_StatusBar++;
						if (Displayable1.g_StatusBar>2) Displayable1.g_StatusBar=0;
						ReplaceMenuItem(1, TStatusBar.GetStatusOption());						
						Displayable1.NeedReindex = true;
						break;
						
					case 2:
						Displayable1.g_LeftBorder = ! Displayable1.g_LeftBorder;
						ReplaceMenuItem(2, Common.GetBoolOption(
								Common.resstr[46]+hxshared.ByteArrayToString(CHAR_ARROWRIGHT,0,1),  
								Displayable1.g_LeftBorder ));						
						Displayable1.NeedReindex = true;
						break;
	
	
					case 3:
						Displayable1.g_TopBorder = ! Displayable1.g_TopBorder;
						ReplaceMenuItem(3, Common.GetBoolOption(
								Common.resstr[46]+hxshared.ByteArrayToString(CHAR_ARROWDN,0,1),  
								Displayable1.g_TopBorder ));						
						Displayable1.NeedReindex = true;
						break;
						
	
					case 4:
						// Negative mode is refused with a splash when the current font does not
						// support it; Task 18 is set and a redraw is scheduled two seconds ahead.
						if (!TFontManager.FontSupportsNegative[
                                   TFontManager.GetFontIndexById(Displayable1.g_FontId)]) {
							Common.DrawSplash(Common.resstr[120]);
							Displayable1.RedrawPageTime = System.currentTimeMillis()+2000;
							Displayable1.Task = 18;
							break;
						}
						Displayable1.g_Negative = ! Displayable1.g_Negative;
						ReplaceMenuItem(4, Common.GetBoolOption(
								Common.resstr[47],  
								GetNegated(Displayable1.g_Negative,9) ));												
						Displayable1.NeedReindex = true;
						break;					
						
					case 5:
						// Rotation steps through 0-3, shown as 0, 90, 180 and 270 degrees; neither
						// it nor key rotation forces a reindex.
						Displayable1.g_landscapeMode = 
							(byte)( (Displayable1.g_landscapeMode+1)  % 4);
						ReplaceMenuItem(5, Common.resstr[125] + (Displayable1.g_landscapeMode*90) );
						break;
						
					case 6:
						Displayable1.g_KeysRotate = ! Displayable1.g_KeysRotate;
						ReplaceMenuItem(6, Common.GetBoolOption(Common.resstr[134], 
								Displayable1.g_KeysRotate));
						break;
	
						
					case 7: 
						if (7==MENU_LAYOUT_BACK) break;
						
						if (!CheckStdFont() ) break;
						
						// Colour ids cycle through 16 values. The font, background and second
						// background colours need a standard font, while the wave colour does not.
						// Changing the background also sets the second background to match. The
						// second background can change only outside negative mode, and the page
						// cache is cleared when it does.
						Displayable1.g_Font_ColorId++;
						if (Displayable1.g_Font_ColorId>=16) 
							Displayable1.g_Font_ColorId=0;
						DrawMenuItems();						
						break;
					case 8:
						if (!CheckStdFont() ) break;
						
						Displayable1.g_Background_ColorId++;
						if (Displayable1.g_Background_ColorId>=16) 
							Displayable1.g_Background_ColorId=0;
						Displayable1.g_Background_ColorId2 = Displayable1.g_Background_ColorId;
						DrawMenuItems();
						break;
					case 9:
						if (!CheckStdFont() ) break;
						
						if (!Displayable1.g_Negative) {
							
							Displayable1.g_Background_ColorId2++;
							if (Displayable1.g_Background_ColorId2>=16) 
								Displayable1.g_Background_ColorId2=0;
							DrawMenuItems();
							Displayable1.PageLoader.ClearCache();
						} else {
							Common.DrawSplash(Common.resstr[127]);
							Displayable1.RedrawPageTime = System.currentTimeMillis()+2000;
							Displayable1.Task = 20;
						}						
						break;
					case 10:						
						Displayable1.g_Wave_ColorId++;
						if (Displayable1.g_Wave_ColorId>=16) 
							Displayable1.g_Wave_ColorId=0;					 
						DrawMenuItems();
						break;	
	
				}
				break;
	
			case 7:
	
				// Rows 0-3 set the code page; any row, including Back, returns to the options menu
				// on row 3.
				if (StartMenuItem+MenuItem<4) {
					Displayable1.g_CodePage = (byte)(StartMenuItem+MenuItem);
					Displayable1.NeedReindex = true;
				}
				
				SwitchToOptionsMenu(3);
				break;
				
			case 8:
				int I = StartMenuItem+MenuItem;
				if (I<3) {
					// Speeds rise by 100 and wrap to 100 above 3000, so 3000 becomes 100.
					// Slideshow mode cycles through 0-2, and row 4 returns to options row 4.
					Displayable1.g_AutoScrollSpeed[I] += 100;
					if (Displayable1.g_AutoScrollSpeed[I]>3000) Displayable1.g_AutoScrollSpeed[I]=100;
					ReplaceMenuItem(I,
							Common.resstr[80] + (I+1) + Common.resstr[81] + Displayable1.g_AutoScrollSpeed[I]);
				} else {
					if (I == 3) {										
						Displayable1.g_SlideShowMode++;
						if (Displayable1.g_SlideShowMode>2) Displayable1.g_SlideShowMode=0;
						ReplaceMenuItem(3, Common.GetSlideShowModeName());
					} else 
														
						{
							SwitchToOptionsMenu(4);
						}
				}
				
				break;
				
			}
			break;
	
		// go back
		case 4:
			
			// Back from a submenu returns to the row that opened it: main menu row 0 or 1, or
			// options rows 0-4. Back from the main menu resumes reading when CloseMenu returns
			// true.
			switch (Displayable1.TaskStep) {			
			case 0:
				if (CloseMenu()) {
					Displayable1.Task = 11;
					Displayable1.TaskStep = 0;
					Displayable1.TaskAssignedEvent.FireEvent();
				}
				
				break;
			case 1:
				SwitchToMainMenu(0);
				break;
			case 2:
				SwitchToMainMenu(1);
				break;
			case 3:
				if (CancelIsTakeDown) {
					CloseBookMarksMenu();
					break;
				}			
								
				// Back on a bookmark slot jumps to that bookmark (slot = row-3), on row 14 to the
				// furthest read place, and elsewhere it closes the bookmarks menu.
				int Item = (StartMenuItem+MenuItem);
				if ((Item >= 3) && (Item < 13)) {
					if (CloseMenu()) {
						Displayable1.GotoBookMark(Item-3);
					}
				} else {
					if (Item==14) {
						if (CloseMenu()) {
							Displayable1.GotoFurthestRead();
						}										
					} else {
						CloseBookMarksMenu();
					}		
				}
				break;
			case 4:
				SwitchToOptionsMenu(0);
				break;					
			case 5:
				SwitchToOptionsMenu(1);
				break;
			case 6:
				SwitchToOptionsMenu(2);
				break;
			case 7:
				SwitchToOptionsMenu(3);
				break;
			case 8:
				SwitchToOptionsMenu(4);
				break;				
			}
			Displayable1.KeyAction = 0;
			break;					
		
		// file actions dialog for the selected file
		case 8:
			// Only file rows of the file menu outside zip archives get this form. The constraint 4
			// is the value of MIDP's TextField.URL, and the prefilled text wraps the decoded file
			// name in resources 113 and 114.
			int FSlot = StartMenuItem+MenuItem-4;
			if ((Displayable1.TaskStep == 1) 
					&& (FSlot>=0)) {
			
				if (TMyZipFile.isZipArchive(Common.CurDir))     
					break;
				
				TInputForm.ShowInputForm(
						Common.resstr[112],
						4,
						Common.resstr[113]+MIDlet1.CPMan.UniDecode(Common.FileList[FSlot])+Common.resstr[114],
						(byte)7);
			}
			
			Displayable1.KeyAction = 0;
			break;			
		 	}
		
		Displayable1.KeyAction = 0;
		// Restarts the scrolling of the newly selected file name.
		if (Displayable1.TaskStep == 1)
			ScrollFileName(false);
		
		Common.CheckAutoSleepAndLight();
		
		
	}
}
