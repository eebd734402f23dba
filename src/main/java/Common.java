/*
 * Shared static state and helpers for the reader's user interface. The constructor fills the
 * default extensions, reads config switches and loads the string table `resstr`; most other
 * methods depend on that table. Directory and archive listings go into the fixed `FileList` array
 * and are then sorted. Drawing helpers paint into `Displayable1.ScreenGraphics` while holding
 * `screenLock`, then call `ForceRepaint`, which maps the changed area to the canvas orientation.
 * Global options are saved to and loaded from "options.dat" in a fixed field order that both sides
 * must keep.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Common {
	public static int SplashWidth;
	public static int SplashHeight;
	/**
	 * Fixed capacity of 100 entries; both listing methods stop at this limit, and only the first
	 * `FileListCount` slots are valid.
	 */
	public static String FileList[] = new String[100];
	public static int FileListCount;
	public static boolean bUpdateFileList = false;
	public static String []resstr;
	public static boolean colorScreen;
	public static String CurDir;
	public static String [] DefaultExt = new String[4];
	public static boolean ignoreCrashRecord;
	/**
	 * Monitor held while drawing into `Displayable1.ScreenGraphics`, so that splash, progress and
	 * blit drawing do not interleave.
	 */
	public static Integer screenLock = new Integer(0);
	/**
	 * When true, `GetRotatedImage` skips the whole-image buffer path and rotates row by row; any
	 * failure on the buffer path sets it permanently.
	 */
	private static boolean alternativeRotation = false;
	/**
	 * Reused between calls while the image's pixel count stays the same, so repeated rotations of
	 * same-sized images allocate nothing.
	 */
	public static int []rotateBuffer1 = null;
	public static int []rotateBuffer2 = null;
	public static int INITPHASE = 0;
	public static long spaceAvailable;
	
	Common()
	{
		DefaultExt[0] = ".txt";
		DefaultExt[1] = ".pdb";
		DefaultExt[2] = ".prc";
		DefaultExt[3] = ".zip";
		// Must run after `MIDlet1.instance` exists, since the display is looked up from it.
		colorScreen = Display.getDisplay(MIDlet1.instance).isColor();
		String val = hxshared.GetConfigProperty("IGNORECRASH");
		// Only a value of exactly "1", after trimming, enables the flag; a missing or any other
		// value leaves it false.
		ignoreCrashRecord = val != null && val.trim().equals("1");
		val = hxshared.GetConfigProperty("ALTERNATIVEROTATION");
		if(val != null)
		{
			alternativeRotation = val.trim().equals("1");
		}
		else
		{
			// With no config value, the buffer rotation is used only when the device reports the
			// vendor OS version property; otherwise the row-by-row path is chosen.
			alternativeRotation = System.getProperty("com.siemens.OSVersion") == null;
		}
		
		
		// `CurDir` starts empty, so `RefreshFileList` adds no "../" entry for the starting
		// directory.
		CurDir = "";
		try
		{
			LoadRes();
		}
		catch(Exception e)
		{
			// A failed load leaves `resstr` null, so every helper that indexes the string table
			// would then throw.
			resstr = null;
		}
	}

	/**
	 * Angle counts quarter turns: 1 maps source (x,y) to column h-1-y, row x; 3 maps it to column
	 * y, row w-1-x; 2 turns it 180 degrees. Odd angles swap width and height.
	 */
	public static Image GetRotatedImage(int angle,Image source,Graphics g)
	{
		if(angle == 0)
			return source;
		int w = source.getWidth();
		int h = source.getHeight();
		try
		{
			// Uses the total heap size: the fast path needs a heap above 600000 bytes and more
			// than 16 bytes per pixel, for example 176x208 pixels need more than 585728.
			long heapSize = Runtime.getRuntime().totalMemory();
			if(heapSize > 600000 && !alternativeRotation && w*h*4*4 < heapSize)
			{
				if(rotateBuffer1 == null || rotateBuffer1.length != w*h)
				{
					rotateBuffer1 = null;
					rotateBuffer2 = null;
					// Old buffers are dropped and collected first so that both new arrays can fit.
					System.gc();
					rotateBuffer1 = new int[w*h];
					rotateBuffer2 = new int[w*h];
				}
				source.getRGB(rotateBuffer1,0,w,0,0,w,h);
		
				int pixelIndex = 0;
				if(angle == 2)
				{
					// A 180-degree turn is the pixel array read backwards.
					for(int sourceIndex = w*h-1;sourceIndex >= 0;sourceIndex--)
					{
						rotateBuffer2[pixelIndex] = rotateBuffer1[sourceIndex];
						pixelIndex++;
					}
				}
				else
				{
					for(int y = 0;y < h;y++)
					{
						int rotatedIndex;
						int delta;
						if(angle == 1)
						{
							// For angle 1, source row y starts at destination index h-1-y and
							// steps down one destination row (h pixels) per source pixel.
							rotatedIndex = h-1-y;
							delta = h;
						}
						else
						{
							// For angle 3, source row y starts in the last destination row at
							// column y and steps up one row per pixel.
							rotatedIndex = y + (w-1)*h;
							delta = -h;
						}
						for(int x = 0;x < w;x++)
						{
							rotateBuffer2[rotatedIndex] = rotateBuffer1[pixelIndex];
							pixelIndex++;
							rotatedIndex += delta;
						}
					}		
				}
				if(angle == 2)
					return Image.createRGBImage(rotateBuffer2,w,h,false);
				else
					return Image.createRGBImage(rotateBuffer2,h,w,false);
			}
		}catch(OutOfMemoryError e){alternativeRotation = true;rotateBuffer1=null;rotateBuffer2=null;}catch(Exception e){alternativeRotation=true;rotateBuffer1=null;rotateBuffer2=null;}

		// Row-by-row path: one source row is held at a time, so memory use is only w ints plus the
		// target image.
		int rgb[] = new int[w];
				
		Image rotated;
		if(angle % 2 == 0)
			rotated = Image.createImage(w,h);
		else
			rotated = Image.createImage(h,w);
		Graphics rg = rotated.getGraphics();
		for(int i = 0;i < h;i++)
		{
			if(angle == 1 || angle == 2)
			{
				// Angles 1 and 2 read source rows bottom to top.
				source.getRGB(rgb,0,w,0,h-1-i,w,1);
			}
			else
			{
				source.getRGB(rgb,0,w,0,i,w,1);
			}
			if(angle == 2 || angle == 3)
			{
				// Angles 2 and 3 mirror each row in place by swapping ends toward the middle.
				for(int j = 0;j < w/2;j++)
				{
					int temp = rgb[j];
					rgb[j] = rgb[w-j-1];
					rgb[w-j-1] = temp;
				}				
			}
			if(angle == 2)
			{
				rg.drawRGB(rgb,0,w,0,i,w,1,false);
			}
			else
			{
				// Scan length 1 and height w draw the row as the vertical column i of the rotated
				// image.
				rg.drawRGB(rgb,0,1,i,0,1,w,false);
			}
		} 
		return rotated;
	}
	
	/**
	 * Appends one of two fixed strings from the string table, chosen by `val`.
	 */
	public static String GetBoolOption(String text,boolean val)
	{
		if(val)
			return text + resstr[9];
		else
			return text + resstr[10];
	}
	
	public static boolean isHiddenFile(String name)
	{
		// Index, data and font files are left out of listings, matched on the extension without
		// regard to case.
		name = name.toUpperCase();
		if(name.endsWith(".IDX"))return true;
		if(name.endsWith(".IDY"))return true;
		if(name.endsWith(".DAT"))return true;
		if(name.endsWith(".FNT"))return true;
		return false;
	}
	
	/**
	 * Bubble sort that repeats full passes until a pass makes no swap. Directory entries, starting
	 * with a backslash or ending in a slash, get a 100 bias that outweighs the name order, so they
	 * come before files; a left entry starting with ".." gets -200 so it stays first.
	 */
	public static void SortFileList()
	{
		boolean bSwapped;
		do
		{
			bSwapped = false;
			for(int i = 0;i < FileListCount-1;i++)
			{
				int correctionA = 0;
				if(FileList[i].startsWith("\\") || FileList[i].endsWith("/"))
					correctionA = -100;
				if(FileList[i].startsWith(".."))
					correctionA = -200;
				int correctionB = 0;
				if(FileList[i+1].startsWith("\\") || FileList[i+1].endsWith("/"))
					correctionB = 100;
				// Example: "a.txt" then "b/" gives -1 + 0 + 100 = 99 > 0, so the directory moves
				// up; when both are directories the two biases cancel and names order normally.
				// Only the sign of the name order counts, so that the biases also outweigh names
				// outside ASCII, such as Cyrillic ones, whose characters differ by far more than 100.
				if((FileList[i].compareTo(FileList[i+1]) > 0 ? 1 : -1) + correctionA + correctionB > 0)
				{
					String buf = FileList[i];
					FileList[i] = FileList[i+1];
					FileList[i+1] = buf;
					bSwapped = true;
				}
			}
		}while(bSwapped == true);
	}
	
	public static final void ZipList()
	{
		String fileList[] = TMyZipFile.List("JSR75:" + CurDir);
		// Slot 0 is kept for the parent entry, so at most 99 archive entries are listed.
		FileListCount = Math.min(100,fileList.length+1);
		FileList[0] = "\\..";
		for(int i = 1;i < FileListCount;i++)
			FileList[i] = fileList[i-1];
	}
	public static final void RefreshFileList() 
	{
		hxshared.gc();
		// Inside an archive, its entries are listed instead of the file system directory.
		if(TMyZipFile.isZipArchive(CurDir))
		{
			ZipList();
			SortFileList();
			return;
		}
		Vector v = TMyJSR75File.CreateFileList(CurDir);
		FileListCount = 0;
		if(CurDir.equals("")==false)
			FileList[FileListCount++] = "../";
		for(int i = 0;i < v.size();i++)
		{
			if(FileListCount >= 100)
				break;
			if(isHiddenFile((String)v.elementAt(i))==false)
			{
				FileList[FileListCount++] = (String)v.elementAt(i);
			}	
				
		}
		SortFileList();
	}
	
	public static void SetLight(int brightness)
	{
		// Scales a 0 to 10 level to 0 to 255: level 10 gives 255 and level 5 gives 127.
		TLightController.GetInstance(MIDlet1.instance).SetBrightness(255*brightness*10/100);
	}
	
	/**
	 * Minutes and seconds are zero-padded to two digits and hours are not, for example 9:05:03
	 * with `resstr[11]` as the separator between parts.
	 */
	public static String TimeString()
	{
		Calendar cal = Calendar.getInstance();
		int secs = cal.get(Calendar.SECOND);
		int mins = cal.get(Calendar.MINUTE);
		int hours = cal.get(Calendar.HOUR_OF_DAY);
		if(mins < 10 && secs < 10)
		{
			return hours + resstr[11] + "0" + mins + resstr[11] + "0" + secs;
		}
		if(mins < 10)
		{
			return hours + resstr[11] +  "0" + mins + resstr[11] + secs;
		}
		if(secs < 10)
		{
			return hours + resstr[11] +  mins + resstr[11] + "0" + secs;
		}
		return hours + resstr[11] +  mins + resstr[11] + secs;
	}
	
	public static final InputStream GetResourceStream(String name) throws IOException
	{
		InputStream is = null;
		try
		{
			// Tries the class loader first; a null stream or any exception falls back to a
			// "resource:" connector URL, whose failure is thrown to the caller.
			Class c = MIDlet1.instance.getClass();
			is = c.getResourceAsStream(name);
			if(is == null)
				throw new Exception();	
		}catch(Exception e)
		{
			is = Connector.openInputStream("resource:" +name);
		}
		
		return is;		
	}
	
	public static final void LoadRes() throws Exception
	{
		hxshared.gc();
		// "res/rm.dat" holds 135 records, each a length byte followed by that many bytes; each
		// record must fit the 100-byte buffer. Any read error aborts the whole load.
		resstr = new String[135];
		InputStream stream = GetResourceStream("res/rm.dat");
		DataInputStream dis = new DataInputStream(stream);
		byte []byteResBuf = new byte[100];
		for (int i = 0; i<135;i++)
		{
			dis.readFully(byteResBuf,0,1);
			byte size = byteResBuf[0];
			dis.readFully(byteResBuf,0,size);
			resstr[i] = hxshared.ByteArrayToString(byteResBuf,0,size);
			
		}	
		dis.close();		
	}
	
	public static final boolean isBinaryFile(String name)
	{		
		String file = name.toUpperCase();		
		// Any name not ending in ".TXT", ".HTM" or "HTML", case aside, counts as binary.
		return !(file.endsWith(".TXT") || file.endsWith(".HTM") || file.endsWith("HTML"));
	}
	
	/**
	 * Collects up to 10 link texts, so `urls` needs at least 10 slots. Phase 0 scans the current
	 * page plus 256 more bytes and moves 128 bytes back when the start is within 5 bytes of the
	 * end; phase 1 scans the file's first 384 bytes, but only when phase 0 found nothing. Any
	 * exception ends the scan and returns what was found.
	 */
	public static int GetURLList(String []urls)
	{
		int count = 0;
		try
		{
			for(int phase = 0;phase < 2;phase++)
			{
				int start,len;
				if(phase == 0)
				{
					start = Displayable1.ReadOffsetStart;
					if(start > Displayable1.TextFile.Length-5)
					{
						start -= 128;
					}
					if(start < 0)
						start = 0;				
					len = Displayable1.ReadOffsetEnd - Displayable1.ReadOffsetStart + 256;
				}
				else
				{
					start = 0;
					len = 128+256;
				}
				
				byte databuf[] = new byte[len];
				Displayable1.TextFile.Seek(start);
				int dataLength = Displayable1.TextFile.Read(databuf,0,len);
				String data = hxshared.ByteArrayToString(databuf,0,dataLength);
				String uData = data.toUpperCase();
				int pos = 0,lastPos = 0;
				do
				{
					// Matching runs on an upper-cased copy, while the text is cut from the
					// original so that case is kept.
					// The earlier of the two kinds comes first, so that no link before it is skipped.
					pos = uData.indexOf("HTTP://",lastPos);
					int wwwPos = uData.indexOf("WWW.",lastPos);
					if(pos < 0 || (wwwPos >= 0 && wwwPos < pos))
						pos = wwwPos;
	
					if(pos >= 0)
					{
						int urlEnd = pos;
						// A link ends at a control character or space, a comma, a parenthesis, or
						// after 159 characters.
						while(urlEnd < data.length() && (data.charAt(urlEnd) > ' ') && data.charAt(urlEnd) != ',' && data.charAt(urlEnd) != ')' && data.charAt(urlEnd) != '(' && urlEnd-pos < 159)
							urlEnd++;
						urls[count] = data.substring(pos,urlEnd);
						if(urls[count].toUpperCase().startsWith("HTTP://"))
							urls[count] = urls[count].substring(7,urls[count].length());
						// Links containing the fixed host text are left out: `count` does not
						// advance, so the next match overwrites that slot.
						if(urls[count].toUpperCase().indexOf("WWW.PUBLISHER.EXAMPLE") < 0)
							count++;
						lastPos = urlEnd;
					}
				}while(pos != -1 && count < 10);
				if(count != 0)
					return count;
			}
		}catch(Exception e){}
		return count;
	}
	
	public static final void DrawSplash(String text)
	{
		int x,y;
		int splashH = Common.SplashHeight;
		int lineCount;
		synchronized(Common.screenLock) {
		lineCount = hxshared.GetSubLineCount(text);
		// The default splash height fits one line; more lines get 5 pixels plus one font height
		// per line.
		if(lineCount > 1)
			splashH = 5+TMenu.font.height*lineCount;
		
		x = (Displayable1.ScreenWidth - Common.SplashWidth)/2;
		y = (Displayable1.ScreenHeight - splashH)/2;
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		Displayable1.ScreenGraphics.setGrayScale(255);
		Displayable1.ScreenGraphics.fillRect(x,y,Common.SplashWidth-1,splashH-1);
		Displayable1.ScreenGraphics.setGrayScale(0);
		for(int i = 0;i < lineCount;i++)
		{
			String line = hxshared.GetSubLine(text,i);
			TMenu.font.DrawText(Displayable1.ScreenGraphics,x+(Common.SplashWidth-TMenu.font.TextWidth(line))/2,y+3+i*TMenu.font.height,line);
		}
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		Displayable1.ScreenGraphics.drawRect(x,y,Common.SplashWidth-1,splashH-1);
		}
		// The repaint is requested only after the lock has been released.
		ForceRepaint(x,y,Common.SplashWidth,splashH);
	}
	
	public static final void DrawHourGlasses()
	{
		DrawSplash(Common.resstr[30]);
	}
	
	public static void DrawProgress(int percent,int readBytes,int totalBytes)
	{
		int x = (Displayable1.ScreenWidth - Common.SplashWidth)/2;
		// The progress box sits 9 pixels below the vertical center, under a splash box.
		int y = Displayable1.ScreenHeight/2+9;
		synchronized (screenLock) {
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		Displayable1.ScreenGraphics.setGrayScale(255);
		Displayable1.ScreenGraphics.fillRect(x,y,Common.SplashWidth-1,Common.SplashHeight-1);
		Displayable1.ScreenGraphics.setGrayScale(0);
		Displayable1.ScreenGraphics.drawRect(x,y,Common.SplashWidth-1,Common.SplashHeight-1);
		if(readBytes > 0)
		{
			String text;
			if(totalBytes > 0)
			{
				text = Integer.toString(readBytes)+"/"+Integer.toString(totalBytes)+"Kb";
			}
			else
			{
				text = Integer.toString(readBytes)+"Kb";
			}
			TMenu.font.DrawText(Displayable1.ScreenGraphics,x+(Common.SplashWidth-TMenu.font.TextWidth(text))/2,y+3,text);
		}
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		if(percent > 0)
		{
			// A positive `percent` fills from the left on a scale where 70 means the full width:
			// with `SplashWidth` 100, a value of 35 inverts 96*35/70 = 48 pixels.
			hxshared.InvertPixels(x+2,y+2,(Common.SplashWidth-4)*percent/70,Common.SplashHeight-4,Displayable1.ScreenImage,Displayable1.ScreenGraphics);	
		}
		else if(percent != 0)
		{
			// A negative value instead draws a 4-pixel marker at that position, for progress with
			// no known total.
			percent = -percent;
			int size = (Common.SplashWidth-4-4)*percent/70;
			int position = 2+size;
			hxshared.InvertPixels(x+position,y+2,4,Common.SplashHeight-4,Displayable1.ScreenImage,Displayable1.ScreenGraphics);
		}				
		}
		ForceRepaint();
	}
	
	/**
	 * `header` must already start at the scroll offset, so `len - FileNameScroll` is its length.
	 * Returns how many characters fit in width `w`, or -1 when the full name fits and no scroll is
	 * running. Whenever the scroll time has passed, it moves one character every 300 ms, or rests
	 * 2000 ms at the start once the rest fits.
	 */
	public static final int CalcScroll(String header,int len,int w)
	{
		int end = len-TMenu.FileNameScroll;
		boolean singlecutDone = true;
		while(TMenu.font.TextWidth(header.substring(0,end)) > w)
		{
			end--;
			singlecutDone = false;  
		}
		if(singlecutDone &&  TMenu.FileNameScroll == 0)
		{
			end = -1;
		}			
		else
		{	  
			long now = System.currentTimeMillis();
			if(TMenu.FileNameScrollTime < now)
			{
				// Rest of the name fits: restart from the beginning after a pause
				if(singlecutDone)
				{
					TMenu.FileNameScroll = 0;
					TMenu.FileNameScrollTime = now+2000;
					
				}
				else
				{
					TMenu.FileNameScroll++;					
					TMenu.FileNameScrollTime = now+300;
				}
			}
		}
		return end;
	}	
	
	private static final void DrawInfoBackground()
	{
		hxshared.ClearImage(Displayable1.ScreenImage,Displayable1.ScreenGraphics,0);
		Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
		Displayable1.ScreenGraphics.setGrayScale(255);
		// Fills the screen with white diagonal strokes 2 pixels apart on a black background; the
		// panel drawn next leaves a 3-pixel patterned frame.
		for(int y = 0;y < Displayable1.ScreenHeight+10;y+=10)
			for(int x = -10;x < Displayable1.ScreenWidth;x+=2)
			{
				Displayable1.ScreenGraphics.drawLine(x,y,x+10,y+10);
			}
		Displayable1.ScreenGraphics.setGrayScale(255);
		Displayable1.ScreenGraphics.fillRect(3,3,Displayable1.ScreenWidth-6,Displayable1.ScreenHeight-6);
		Displayable1.ScreenGraphics.setGrayScale(0);
		Displayable1.ScreenGraphics.drawRect(3,3,Displayable1.ScreenWidth-7,Displayable1.ScreenHeight-7);
		String text = Common.resstr[66] + TimeString();
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth - TMenu.font.TextWidth(text))/2,5,text);
		// Inverts the title row so the title and time show as light text on a dark bar.
		hxshared.InvertPixels(4,4,Displayable1.ScreenWidth-8,TMenu.font.height+2,Displayable1.ScreenImage,Displayable1.ScreenGraphics);
	}
	
	public static void ShowInfo()
	{
		DrawInfoBackground();		
		int stepY = 14;
		// When the info block does not fit vertically with 14-pixel line spacing, the spacing and
		// the block height are both halved.
		int y = (Displayable1.ScreenHeight - 4 - 74 - 2 - 11)/2;
		if(y < 0)
		{
			stepY = 7;
			y = (Displayable1.ScreenHeight - 4 - 37 - 2 - 11)/2;
		}		
		y += 9;
		String text = Common.resstr[67];
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2+1,y,text);
		y += stepY;

		int maxTextLength = Displayable1.ScreenWidth-6-5;
		String header = MIDlet1.CPMan.UniDecode(Displayable1.CurrentFileName);
		int w = TMenu.font.TextWidth(header);
		if(w <= maxTextLength)
		{
			TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth-w)/2+1,y,header);			
		}
		else
		{
			int len = header.length();
			// Wraps the scroll offset back to the start once it passes the last character.
			if(TMenu.FileNameScroll > len-1)
				TMenu.FileNameScroll = 0;
			header = header.substring(TMenu.FileNameScroll,len);
			int end = CalcScroll(header,len,maxTextLength);
			if(end != -1)
				TMenu.font.DrawText(Displayable1.ScreenGraphics,6,y,header.substring(0,end));
		}
		y += stepY;
		y++;
		text = Common.resstr[68];
		// Pages are 128-byte blocks counted from 1: offset 300 in a 1000-byte file shows page 3 of
		// 8.
		text = text + (Displayable1.ReadOffsetStart/128 + 1) + "/" + (Displayable1.TextFile.Length/128 + 1);
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2,y,text);
		y+=stepY;
		// calculate position in file, in hundredths of a percent
		long permyriad = 0;
		if(Displayable1.TextFile.Length > 0)
		{
			// Position is stored as hundredths of a percent and counts the current 128-byte page
			// as read: offset 372 in 1000 bytes gives 5000, shown as 50, `resstr[91]`, "00" and
			// "%"; an empty file shows 100.
			permyriad = (Displayable1.ReadOffsetStart + 128)*10000L/Displayable1.TextFile.Length;
			if(permyriad > 10000)
				permyriad = 10000;
		}
		else
			permyriad = 10000;

		text = Common.resstr[90]+ permyriad/100 + Common.resstr[91] + (permyriad%100)/10 + permyriad%10 + "%";
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2,y,text);
		y+=stepY;
		y++;
		// Rounds the size up to whole kilobytes, so a 1-byte file shows 1Kb.
		text = Common.resstr[69] + (Displayable1.TextFile.Length + 1023)/1024 + "Kb";
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2,y,text);
		y+=stepY; 

		text = Common.resstr[70] + spaceAvailable/1024 + "Kb";
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2,y,text);
		
		ForceRepaint();
	}
	
	public static void ShowLockScreen()
	{
		
		DrawInfoBackground();
		// Two text lines are placed around the middle of the screen.
		int y = (Displayable1.ScreenHeight - 4 - 11)/2+11;
		y -= 6 + TMenu.font.height;
		String text = "KEYBOARD LOCKED";
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2+1,y,text);
		y += TMenu.font.height + 3;
		text = "PRESS #, THAN *";
		TMenu.font.DrawText(Displayable1.ScreenGraphics,(Displayable1.ScreenWidth -TMenu.font.TextWidth(text))/2+1,y,text);
		ForceRepaint();
	}

	public static final int BlackColor()
	{
		// Negative mode swaps the gray levels used for black and white.
		if(MIDlet1.Canvas.g_Negative)
			return 255;
		else
			return 0;
	}
		

	public static final int WhiteColor()
	{
		if(MIDlet1.Canvas.g_Negative)
			return 0;
		else
			return 255;
	}
	public static final void CheckAutoSleepAndLight()
	{
		long now = System.currentTimeMillis();
		if(MIDlet1.instance.HasBeenPaused)
		{
			// Reset the idle timer when it has been paused 
			Displayable1.LastUserActivity = now;
		}
		// The limit is `g_AutoSleep` minutes after the last user activity; a value of 0 disables
		// the sleep.
		long sleepTime = Displayable1.LastUserActivity + Displayable1.g_AutoSleep*1000*60;
		
		if(Displayable1.g_AutoSleep > 0)
		{
			if(sleepTime < now)
			{
				Common.DrawSplash(Common.resstr[62]);	
			}
			// If there is still no activity 10 seconds after the warning splash, the MIDlet is
			// told to quit and the timer restarts.
			if(sleepTime+10000 < now)
			{
				MIDlet1.QuitMidletSerially();
				Displayable1.LastUserActivity = System.currentTimeMillis();
			}
		}				
		long eyeTime = Displayable1.g_EyeGuard*60*1000;
		if(Displayable1.EyeGuardTime+eyeTime < now)
		{
			if(Displayable1.g_EyeGuard != 0)
			{
				// Moving the reference forward by one interval, rather than to now, keeps
				// reminders every `g_EyeGuard` minutes.
				Displayable1.EyeGuardTime += eyeTime;
				Common.DrawSplash(Common.resstr[63]);
			}	
		}
		if(Displayable1.PagingSpeed == 0 && now - Displayable1.LastUserActivity > 180000)
		{
			// Turn the light off after three minutes without user activity when not paging
			Common.SetLight(0);
		}
	}
	
	public static final void ForceRepaint(int x,int y,int w,int h)
	{
		// Maps the logical rectangle to canvas coordinates for each screen rotation; modes 1 and 3
		// swap width and height. Any other mode requests no repaint, but pending repaints are
		// still served.
		switch(MIDlet1.Canvas.screenLandscapeMode)
		{
		case 0:
			MIDlet1.Canvas.repaint(x,y,w,h);
			break;
		case 1:
			MIDlet1.Canvas.repaint(Displayable1.ScreenHeight-y-h,x,h,w);
			break;
		case 2:
			MIDlet1.Canvas.repaint(Displayable1.ScreenWidth-x-w,Displayable1.ScreenHeight-y-h,w,h);
			break;
		case 3:
			MIDlet1.Canvas.repaint(y,Displayable1.ScreenWidth-x-w,h,w);
			break;
		}
		// Blocks until the pending paint is done, so the change shows before the caller goes on.
		MIDlet1.Canvas.serviceRepaints();
	}

	public static final void ForceRepaint()
	{
		MIDlet1.Canvas.repaint();
		MIDlet1.Canvas.serviceRepaints();
	}
	
	public static String GetSlideShowModeName()
	{
		// Mode 0 and 1 choose their own suffix; any other value uses the third one.
		switch(Displayable1.g_SlideShowMode)
		{
		case 0:
			return Common.resstr[128] + Common.resstr[129];
		case 1:
			return Common.resstr[128] + Common.resstr[130];
		}
		return Common.resstr[128] + Common.resstr[131];
	}
	
	public static void SaveGlobalOptions(boolean bFirstTime)
	{
		TMyFile myFile = null;
		try
		{
			// The record begins with format byte 68, and the fields follow in an order
			// `LoadGlobalOptions` reads back exactly; adding or moving a field means changing both
			// methods and the format byte. Any error is ignored, so a failed save is silent.
			myFile = TMyMMCFile.Open("options.dat");
			myFile.Write((byte)68);
			myFile.Write(Displayable1.g_AutoSleep);
			myFile.Write(Displayable1.g_EyeGuard);
			myFile.Write(Displayable1.g_YSpacing);
			myFile.Write(Displayable1.g_CodePage);
			myFile.Write(Displayable1.g_UpperCase);
			myFile.Write(Displayable1.g_FontId);
			myFile.Write(Displayable1.g_Font_ColorId);
			myFile.Write(Displayable1.g_Wave_ColorId);
			myFile.Write(Displayable1.g_Background_ColorId);
			myFile.Write(Displayable1.g_Background_ColorId2);
			myFile.Write(Displayable1.g_Light);
			myFile.Write(Displayable1.g_TrimCRLF);
			myFile.Write(Displayable1.g_TrimSpaces);
			myFile.Write(Displayable1.g_RemoveCuts);
			myFile.Write(Displayable1.g_CutWords);
			myFile.Write(Displayable1.g_ScrollBar);
			myFile.Write(Displayable1.g_StatusBar);
			// The stored length is the name's character count, and that many bytes of the decoded
			// name are written.
			int length = Displayable1.CurrentFileName.length();
			myFile.Write(length);
			byte []srcName = hxshared.StringToByteArray(MIDlet1.CPMan.UniDecode(Displayable1.CurrentFileName));
			myFile.Write(srcName,0,length);
			myFile.Write(Displayable1.g_Negative);
			myFile.Write(Displayable1.g_NoAccents);
			myFile.Write(Displayable1.g_LeftBorder);
			myFile.Write(Displayable1.g_TopBorder);			
			myFile.Write(Displayable1.g_XSpacing);
			myFile.Write(Displayable1.g_Indent);
			for(int i = 0;i < 3;i++)
				myFile.Write(Displayable1.g_AutoScrollSpeed[i]);
			myFile.Write(Displayable1.g_SlideShowMode);
			myFile.Write(Displayable1.g_R2L);
			myFile.Write(Displayable1.g_landscapeMode);
			myFile.Write(Displayable1.g_KeysRotate);
			myFile.Write(bFirstTime);
		}catch(Exception e){}
		finally
		{
			if(myFile != null)
				myFile.Close();
		}
	}
	public static boolean LoadGlobalOptions()
	{
		// The "PredefFlags" config value must be present and numeric, or an exception escapes. Its
		// bits set defaults: 1 trim CR/LF, 2 trim spaces, 4 remove cuts, 8 cut words, 16 X
		// spacing, 32 indent, 64 right-to-left, so 5 turns on CR/LF trimming and cut removal.
		String ls_PredefFlags = hxshared.GetConfigProperty("PredefFlags");
		int flags = Integer.parseInt(ls_PredefFlags.trim());
		Displayable1.g_AutoSleep = 10;
		Displayable1.g_EyeGuard = 30;
		Displayable1.g_XSpacing = (flags&16)!=0;
		Displayable1.g_FontId = TFontManager.DefaultFontId;
		Displayable1.g_Font_ColorId = 0;
		Displayable1.g_Wave_ColorId = 0;
		Displayable1.g_Background_ColorId = 1;
		Displayable1.g_Background_ColorId2 = 1;
		// Heaps under 300000 bytes default to font id 5.
		if(Runtime.getRuntime().totalMemory() < 300000)
		{
			Displayable1.g_FontId = 5;			
		}
		Displayable1.g_YSpacing = Byte.parseByte(hxshared.GetConfigProperty("YSpacing").trim());
		Displayable1.g_CodePage = 0;
		Displayable1.g_UpperCase = 0;
		Displayable1.g_Light = 10;
		Displayable1.g_TrimCRLF = (flags&1)!=0;
		Displayable1.g_TrimSpaces = (flags&2)!=0;
		Displayable1.g_RemoveCuts = (flags&4)!=0;
		Displayable1.g_CutWords = (flags&8)!=0;
		Displayable1.g_ScrollBar = true;
		Displayable1.g_StatusBar = 2;
		Displayable1.g_Negative = false;
		Displayable1.g_NoAccents = false;
		Displayable1.g_LeftBorder = true;
		Displayable1.g_TopBorder = false;
		Displayable1.g_Indent = (flags&32)!=0;
		Displayable1.g_R2L = (flags&64)!=0;
		Displayable1.g_AutoScrollSpeed[0] = 1200;
		Displayable1.g_AutoScrollSpeed[1] = 900;
		Displayable1.g_AutoScrollSpeed[2] = 600;
		Displayable1.g_landscapeMode = 0;
		Displayable1.g_KeysRotate = true;
		// With no saved name, the built-in help text is opened.
		Displayable1.CurrentFileName = "resource:res/rmhelp.txt";
		boolean bFirstTime = false;
		TMyFile myFile = null;
		try
		{
			myFile = TMyMMCFile.Open("options.dat");
			byte version = myFile.ReadByte();
			// A different format byte abandons the whole file and keeps every default.
			if(version != 68)
			{
				// The exception goes to the catch below, like any read failure; fields read before
				// a failure keep their loaded values and the rest keep defaults.
				throw new Exception();
			}
			Displayable1.g_AutoSleep = myFile.ReadByte();
			// Out-of-range values fall back to their defaults: auto sleep 0 to 20, eye guard 0 to
			// 60, Y spacing -2 to 3, code page 0 to 3, upper case 0 or 1.
			if(Displayable1.g_AutoSleep < 0 || Displayable1.g_AutoSleep > 20)
				Displayable1.g_AutoSleep = 10;
			Displayable1.g_EyeGuard = myFile.ReadByte();
			if(Displayable1.g_EyeGuard < 0 || Displayable1.g_EyeGuard > 60)
				Displayable1.g_EyeGuard = 30;				
			Displayable1.g_YSpacing = myFile.ReadByte();
			if(Displayable1.g_YSpacing < -2 || Displayable1.g_YSpacing > 3)
				Displayable1.g_YSpacing = 0;
			Displayable1.g_CodePage = myFile.ReadByte();
			if(Displayable1.g_CodePage < 0 || Displayable1.g_CodePage > 3)
				Displayable1.g_CodePage = 0;
			Displayable1.g_UpperCase = myFile.ReadByte();
			if(Displayable1.g_UpperCase < 0 || Displayable1.g_UpperCase > 1)
				Displayable1.g_UpperCase = 0;
			Displayable1.g_FontId = myFile.ReadInt();
			boolean knownFont = true;
			if(TFontManager.GetFontIndexById(Displayable1.g_FontId) == -1)
			{
				// An unknown font id resets the font and also turns negative mode off, also over
				// the negative flag stored further on.
				Displayable1.g_FontId = TFontManager.DefaultFontId;
				Displayable1.g_Negative = false;
				knownFont = false;
			}
			Displayable1.g_Font_ColorId = myFile.ReadByte();
			Displayable1.g_Wave_ColorId = myFile.ReadByte();
			Displayable1.g_Background_ColorId = myFile.ReadByte();
			Displayable1.g_Background_ColorId2 = myFile.ReadByte();
			Displayable1.g_Light = myFile.ReadByte();
			Displayable1.g_TrimCRLF = myFile.ReadBoolean();
			Displayable1.g_TrimSpaces = myFile.ReadBoolean();
			Displayable1.g_RemoveCuts = myFile.ReadBoolean();
			Displayable1.g_CutWords = myFile.ReadBoolean();
			Displayable1.g_ScrollBar = myFile.ReadBoolean();
			Displayable1.g_StatusBar = myFile.ReadByte();
			int length = myFile.ReadInt();
			// Only lengths from 1 to 254 are read; otherwise the help file name stays.
			if(length > 0 && length < 255)
			{
				byte []srcName = new byte[length];
				myFile.Read(srcName,0,length);
				Displayable1.CurrentFileName = MIDlet1.CPMan.Encode(0,false,(byte)0,srcName,0,length,false);
			}
			Displayable1.g_Negative = myFile.ReadBoolean() && knownFont;
			Displayable1.g_NoAccents = myFile.ReadBoolean();
			Displayable1.g_LeftBorder = myFile.ReadBoolean();
			Displayable1.g_TopBorder = myFile.ReadBoolean();
			Displayable1.g_XSpacing = myFile.ReadBoolean();
			Displayable1.g_Indent = myFile.ReadBoolean();
			for(int i = 0;i < 3;i++)
			{
				Displayable1.g_AutoScrollSpeed[i] = myFile.ReadInt();
				// Scroll speeds below 100 are raised to 100.
				if(Displayable1.g_AutoScrollSpeed[i] < 100)
					Displayable1.g_AutoScrollSpeed[i] = 100;
			}
			Displayable1.g_SlideShowMode = myFile.ReadByte();
			Displayable1.g_R2L = myFile.ReadBoolean();
			Displayable1.g_landscapeMode = myFile.ReadByte();
			Displayable1.g_KeysRotate = myFile.ReadBoolean();
			bFirstTime = myFile.ReadBoolean();
		}catch(Exception e){}
		finally
		{
			if(myFile != null)
				myFile.Close();
		}
		// Reading always restarts at the beginning of the file, and the stored light level is
		// applied whether or not loading worked.
		Displayable1.ReadOffsetStart = 0;
		Displayable1.FurthestOffset = 0;
		Common.SetLight(Displayable1.g_Light);		
		// False when the file was missing or could not be read up to this flag.
		return bFirstTime;
	}

	public static final void BlitToScreen(int x,int y,Image img)
	{
		synchronized(Common.screenLock)
		{
			Displayable1.ScreenGraphics.setClip(0,0,Displayable1.ScreenWidth,Displayable1.ScreenHeight);
			Displayable1.ScreenGraphics.drawImage(img,x,y,Graphics.LEFT|Graphics.TOP);
		}
		// Only the area covered by the image is repainted, mapped through `ForceRepaint` for the
		// current rotation.
		ForceRepaint(x,y,img.getWidth(),img.getHeight());
	}	
}
