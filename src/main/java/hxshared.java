/*
 * Shared helpers for a MIDP application: image loading and drawing, byte/string conversion,
 * '|'-separated sub-lines, and key mapping read from a resource config file. Creating the static
 * instance at class load runs the constructor once. That constructor sets the low-memory flag and
 * picks the byte/string conversion mode, which later calls to gc, StringToByteArray and
 * ByteArrayToString depend on. Config text is read once into a cache and queried by "name: value"
 * lines.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class hxshared
{
	/**
	 * Sixteen 0xRRGGBB colours, starting with black and white.
	 */
	public static final int[] STDCOLORSLIST = { 0, 0xFFFFFF, 0x800000,
			0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0x808080,
			0xC0C0C0, 0xFF0000, 0x00FF00, 0xFFFF00,
			0x0000FF,
			0xFF00FF, 0x00FFFF };

	/**
	 * Set once at construction; gc() forces collection only when this is true.
	 */
	private static boolean LowMemorySystem = false;
	private final static hxshared instance = new hxshared();
	private static byte SupportsEncoding;//encoding mode can be: 0-default, 1-ISO-8859-1, 2-per-char conversion

	/**
	 * Decodes byte 178 and checks for '²'. Mode 1 uses ISO-8859-1 when it decodes correctly, mode
	 * 0 uses the default encoding when only that decodes correctly, and mode 2 otherwise falls
	 * back to per-char conversion.
	 */
	private final static void CheckEncoding()
	{
		byte[] testval = new byte[1];testval[0]=(byte)178;
		String test = null;
		try//проверка ISO-8859-1
		{
			test = new String(testval, 0, 1, "ISO-8859-1");
			if (test == null) throw new Exception();
			if (test.charAt(0)!='²') SupportsEncoding = 2;
			else SupportsEncoding = 1;
		}
		catch (Exception e)
		{
			test = new String(testval, 0, 1);//default encoding
			if (test != null && test.length()==1 && test.charAt(0)=='²')
				SupportsEncoding = 0;
			else
				SupportsEncoding = 2;
		}
	}

	hxshared()
	{
		long max = Runtime.getRuntime().totalMemory();
		// Total heap under 300000 bytes counts as a low-memory system.
		LowMemorySystem = (max < 300000);
		CheckEncoding();
	}

	/**
	 * Reads the whole resource into a buffer and decodes it as an image.
	 */
	public static Image LoadResImage(String file_name) throws Exception
	{
		TMyFile f = TMyResourceFile.Open(file_name);
		int i = f.Length;
		byte[] t = new byte[i];
		f.Read(t, 0, i);
		f.Close();
		return Image.createImage(t, 0, i);
	}

	public final static void ClearImage(Image img, Graphics g, int color)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		// Splits 0xRRGGBB into its three channels for setColor.
		g.setColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
		// The clip is reset to the full image so that earlier clipping cannot shrink the fill.
		g.setClip(0, 0, w, h);
		g.fillRect(0, 0, w, h);

	}

	public static final void gc()
	{
		if (LowMemorySystem)
			System.gc();
	}

	public final static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * Swaps the byte order, for example turning 0x11223344 into 0x44332211. The final mask drops
	 * the sign bits from the right shift.
	 */
	public static final int ReverseByteOrder(int i)
	{
		return ((i & 0xff) << 24) | ((i & 0xff00) << 8)
				| ((i & 0xff0000) >> 8)
				| ((i >> 24) & 0xff);
	}

	/**
	 * Counts '|' separators plus one, so "a|b|c" gives 3 and a string with no '|' gives 1.
	 */
	public static final int GetSubLineCount(String str)
	{
		int pos = -1;
		int len = 1;
		while ((pos = str.indexOf('|', pos + 1)) >= 0)
			len++;
		return len;

	}

	/**
	 * Walks the '|' separators until the id-th piece is reached. For "a|b|c", id 1 returns "b" and
	 * id 2 runs to the string end, returning "c". For id 3, pos wraps from -1 to 0, which ends the
	 * loop and returns null.
	 */
	public static final String GetSubLine(String str, int id)
	{
		int pos = 0;
		int count = 0;
		int start = 0;
		do
		{
			pos = str.indexOf('|', pos);
			if (count == id)
			{
				if (pos == -1) pos = str.length();
				return str.substring(start, pos);
			}
			count++;
			pos++;
			start = pos;
		}
		while (pos > 0);
		return null;
	}

	public static final byte[] StringToByteArray(String s) {
		switch (SupportsEncoding)
		{
		case 1:
			try
			{
				return s.getBytes("ISO-8859-1");
			} catch (Exception e)
			{
				return null;
			}
		case 2:
			// Keeps only the low 8 bits of each char, one byte per char.
			int len = s.length();
			byte[] buf = new byte[len];
			for (int i = 0; i < len; i++)
				buf[i] = (byte)s.charAt(i);
			return buf;
		default:
			return s.getBytes();
		}
	}
	public static final String ByteArrayToString(byte[] ba, int offset, int count) {
		switch (SupportsEncoding)
		{
		case 1:
			try
			{
				return new String(ba, offset, count, "ISO-8859-1");
			} catch (Exception e)
			{
				return null;
			}
		case 2:
			// Maps each byte to a char from 0 to 255, the inverse of the per-char branch above.
			StringBuffer sb = new StringBuffer(count);
			for (int i = 0; i < count; i++)
				sb.append((char)(ba[offset + i] & 0xFF));
			return sb.toString();
		default:
			return new String(ba, offset, count);
		}
	}

	/**
	 * Rounds up to a multiple of 8, so 13 becomes 16 and 16 stays 16.
	 */
	public static int ClampTo8(int num)
	{
		return ((num + 7) / 8) * 8;
	}

	public static void InvertPixels(int X, int Y, int w, int h, Image image,
			Graphics g)
	{
		int[] buf = new int[w * h];
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		image.getRGB(buf, 0, w, X, Y, w, h);
		for (int i = 0; i < buf.length; i++)
			buf[i] = (buf[i] ^ 0xFFFFFF) | 0xFF000000;
		g.drawRGB(buf, 0, w, X, Y, w, h, false);
	}

	/**
	 * Config text cached after the first successful load. A failed load returns null and is
	 * retried on the next call.
	 */
	private static String configStr = null;
	public static final String GetConfigProperty(String name)
	{
		if (configStr == null)
		{
			TMyFile f = null;
			try
			{
				f = TMyFile.OpenFile("resource:res/config.txt");
				int i = f.Length;
				byte[] t = new byte[i];
				f.Read(t, 0, i);
				configStr = new String(t, 0, i);
				f.Close();
			} catch (Exception e)
			{
				return null;
			}
		}
		// Finds "name: " and takes the value up to the earlier of '\r' and '\n', or to the end of
		// the text.
		int token = configStr.indexOf(name + ": ");
		if (token == -1) return null;
		token += name.length() + 2;
		int endl1 = configStr.indexOf('\r', token);
		int endl2 = configStr.indexOf('\n', token);
		if (endl2 != -1 && (endl1 == -1 || endl2 < endl1)) endl1 = endl2;
		if (endl1 == -1) endl1 = configStr.length();
		return configStr.substring(token, endl1);
	}
	/**
	 * Expects values like "KEY_FIRE: 53,35;8", with comma lists of key codes before ';' and game
	 * codes after it. Menu lookups use a "KEY_MENU" prefix. With that value, scode 35 matches
	 * through the ",35" suffix test. A match in either list returns true, and a missing entry
	 * returns false.
	 */
	public static boolean isKey(String s, int scode, int gcode, boolean inmenu)
	{
		if (inmenu) s = "MENU" + s;
		String val = GetConfigProperty("KEY_" + s);
		if (val == null) return false;
		val = val.trim();
		String keyval;
		String gameval;
		int temp = val.indexOf(";");
		if (temp >= 0)
		{
			keyval = val.substring(0, temp);
			gameval = val.substring(temp + 1);
		}
		else
		{
			keyval = val;
			gameval = "";
		}
		String scodeS = String.valueOf(scode);
		if (!keyval.equals(scodeS) && !keyval.startsWith(scodeS + ',')
				&& keyval.indexOf("," + scodeS + ",") < 0
				&& !keyval.endsWith("," + scodeS))
		{
			String gcodeS = String.valueOf(gcode);
			if (!gameval.equals(gcodeS) && !gameval.startsWith(gcodeS + ',')
					&& gameval.indexOf("," + gcodeS + ",") < 0
					&& !gameval.endsWith("," + gcodeS))
			{
				return false;
			}
		}
		return true;
	}
}
