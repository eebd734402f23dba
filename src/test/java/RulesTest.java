/*
 * Calls the reader's helpers directly, with no key presses, inside the reader started once by
 * startReader. Tests that set shared static state work on that live reader. TextFile and configStr
 * are put back; the g_ fields, options.dat and alternativeRotation are left as the test sets them.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.norverio.midp.dynarray.*;

/** The rules under the reader's jobs: code pages, config keys, file lists, links, rotation, options.dat, block arrays. */
public class RulesTest extends ReaderHarness {
	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	/**
	 * Decodes the bytes of v with the given upper-case mode, accent stripping, code page and
	 * right-to-left flag.
	 */
	static String enc(int upper, boolean deacc, int cp, boolean r2l, int... v) {
		return MIDlet1.CPMan.Encode(upper, deacc, (byte) cp, b(v), 0, v.length, r2l);
	}

	@Test(timeout = 20000)
	public void codePageRules() {
		// In code page 0, a tab comes out as a space, 0xC0 as Cyrillic А, and 134 to 137 as the
		// four arrows.
		assertEquals("a bА↑↓→←", enc(0, false, 0, false, 'a', 9, 'b', 0xC0, 134, 135, 136, 137));
		assertEquals("AZЁЯ", enc(1, false, 0, false, 'a', 'z', 0xB8, 0xFF));
		// KOI8-R, CP866, ISO-8859-5 'А' and 'а'
		assertEquals("АаАаАа", enc(0, false, 1, false, 0xE1, 0xC1) + enc(0, false, 2, false, 0x80, 0xA0)
				+ enc(0, false, 3, false, 0xB0, 0xD0));
		assertEquals("еГе", enc(0, true, 0, false, 0xB8, 0x81) + enc(0, true, 1, false, 0xA3));
		// Right to left here reverses every character, Latin ones too: 0xE0, a, b gives b, a, а.
		assertEquals("baа", enc(0, false, 0, true, 0xE0, 'a', 'b'));
		// search upper-cases the query as the text is drawn in upper case
		for (int i = 33; i < 256; i++)
			assertEquals(enc(1, false, 0, false, i), MIDlet1.CPMan.UnicodeUpperCase(enc(0, false, 0, false, i)));
		assertEquals("a\u00C0\u0086 ", MIDlet1.CPMan.UniDecode("aА↑☺"));
		// Spaces become '+', while '%' and '~' are escaped in lower-case hex. Cyrillic goes out as
		// its code-page byte, and a char with no byte as %20.
		assertEquals("a+b%25.-%7e%09%c0%20", TCPMan.HTTPEncode("a b%.-~\tА☺"));
		// "ab, XY cd" right to left: Latin runs keep their order
		assertArrayEquals(b('c', 'd', ' ', 0xE1, 0xE0, ' ', ',', 'a', 'b'),
				TCPMan.ReverseR2L(b('a', 'b', ',', ' ', 0xE0, 0xE1, ' ', 'c', 'd'), 0, 9));
		// a fragment further on in the buffer, with a zero byte in it
		assertArrayEquals(b('b', 0, 'a'), TCPMan.ReverseR2L(b('x', 'a', 0, 'b'), 1, 3));
	}

	@Test
	public void subLinesConfigAndKeys() throws Exception {
		assertEquals(3, hxshared.GetSubLineCount("a||c"));
		assertEquals(1, hxshared.GetSubLineCount("a"));
		assertEquals("a", hxshared.GetSubLine("a", 0));
		assertEquals("", hxshared.GetSubLine("a||c", 1));
		assertEquals("c", hxshared.GetSubLine("a||c", 2));
		// The "||" parts count from 0. An empty part comes back empty, and one past the last part
		// is null.
		assertNull(hxshared.GetSubLine("a||c", 3));
		assertEquals("0", hxshared.GetConfigProperty("YSpacing"));
		assertEquals("35", hxshared.GetConfigProperty("KEY_MENUFILE"));
		assertNull(hxshared.GetConfigProperty("KEY_UP"));
		// KEY_NEXTPAGE: -2,-4,54,56;6,5
		for (int[] k : new int[][] {{-2, 0}, {54, 0}, {56, 0}, {0, 6}, {0, 5}})
			assertTrue(hxshared.isKey("NEXTPAGE", k[0], k[1], false));
		// 5 is only in the list after ';', so it does not match as the first argument; -5 with 8
		// matches neither list.
		assertFalse(hxshared.isKey("NEXTPAGE", 5, 0, false));
		assertFalse(hxshared.isKey("NEXTPAGE", -5, 8, false));
		assertTrue(hxshared.isKey("INFO", 49, 0, false));
		assertFalse(hxshared.isKey("INFO", 4, 0, false));
		assertTrue(hxshared.isKey("UP", -1, 0, true));
		assertFalse(hxshared.isKey("UP", -1, 1, false));
		// a key map saved with plain line ends
		Field config = hxshared.class.getDeclaredField("configStr");
		// configStr is private. The old value is put back before the assertion, so a failure still
		// leaves the reader's config as it was.
		config.setAccessible(true);
		Object saved = config.get(null);
		config.set(null, "KEY_A: 1\nKEY_B: 2\n");
		String a = hxshared.GetConfigProperty("KEY_A");
		config.set(null, saved);
		assertEquals("1", a);
	}

	@Test
	public void fileListOrderAndPageLinks() throws Exception {
		String[] l = {"b.txt", "книги/", "c/", "../", "B.TXT", "a/", "ё.txt"};
		System.arraycopy(l, 0, Common.FileList, 0, 7);
		Common.FileListCount = 7;
		Common.SortFileList();
		// The order puts '../' first, folders before files, Latin before Cyrillic, and B.TXT
		// before b.txt.
		assertEquals("[../, a/, c/, книги/, B.TXT, b.txt, ё.txt]", Arrays.toString(Arrays.copyOf(Common.FileList, 7)));

		// The run of x's makes 200..300 a page with no link and keeps the last link near the end
		// of the file.
		char[] x = new char[600];
		Arrays.fill(x, 'x');
		File f = new File(root, "links.txt");
		write(f, "see www.one.example/a, then http://Two.example/b(x) www.publisher.example/c http://three.example "
				+ new String(x) + " www.tail.example");
		TMyFile old = Displayable1.TextFile;
		// GetURLList reads the page from TextFile and ReadOffsetStart/End, so both are set here;
		// TextFile is put back afterwards.
		Displayable1.TextFile = TMyFile.OpenFile("JSR75:c/links.txt");
		String[] urls = new String[10];
		// the page at 0, a page with no link (the file's start is searched), the end (128 bytes back)
		int[][] pages = {{0, 50}, {200, 300}, {(int) f.length(), (int) f.length()}};
		String[] want = {"[www.one.example/a, Two.example/b, three.example]", "[www.tail.example]"};
		for (int i = 0; i < 3; i++) {
			Displayable1.ReadOffsetStart = pages[i][0];
			Displayable1.ReadOffsetEnd = pages[i][1];
			int n = Common.GetURLList(urls);
			// i / 2 gives the first list to the first two pages and the second list to the end
			// page.
			assertEquals(want[i / 2], Arrays.toString(Arrays.copyOf(urls, n)));
		}
		Displayable1.TextFile = old;
	}

	@Test
	public void rotatesOnBothPaths() throws Exception {
		Image src = Image.createRGBImage(new int[] {1, 2, 3, 4, 5, 6}, 3, 2, false);
		// Each row lists the expected pixels of one turned image, row by row. Angle 1 gives an
		// image 2 wide by 3 high, 4 1 / 5 2 / 6 3, and angle 2 reverses the whole order.
		int[][] want = {{4, 1, 5, 2, 6, 3}, {6, 5, 4, 3, 2, 1}, {3, 6, 2, 5, 1, 4}};
		// The private flag picks one of two rotation paths; both must give the same pixels.
		Field alt = Common.class.getDeclaredField("alternativeRotation");
		alt.setAccessible(true);
		for (boolean rowByRow : new boolean[] {false, true}) {
			alt.setBoolean(null, rowByRow);
			assertSame(src, Common.GetRotatedImage(0, src, null));
			for (int a = 1; a < 4; a++) {
				Image r = Common.GetRotatedImage(a, src, null);
				int w = a == 2 ? 3 : 2, got[] = new int[6];
				assertEquals(w, r.getWidth());
				r.getRGB(got, 0, w, 0, 0, w, 6 / w);
				for (int i = 0; i < 6; i++)
					got[i] &= 0xFFFFFF;
				assertArrayEquals("angle " + a + " row by row " + rowByRow, want[a - 1], got);
			}
			assertEquals(rowByRow, alt.getBoolean(null));
			if (!rowByRow)
				assertEquals(6, Common.rotateBuffer1.length);
		}
	}

	static String options() {
		return Displayable1.g_AutoSleep + "," + Displayable1.g_EyeGuard + "," + Displayable1.g_YSpacing + ","
				+ Displayable1.g_CodePage + "," + Displayable1.g_UpperCase + "," + Displayable1.g_FontId + ","
				+ Displayable1.g_Negative + "," + Arrays.toString(Displayable1.g_AutoScrollSpeed) + ","
				+ Displayable1.g_landscapeMode + "," + Displayable1.g_KeysRotate + "," + Displayable1.CurrentFileName;
	}

	@Test
	public void optionsRoundTripAndFallbacks() throws Exception {
		// tail is what the fallback rows below must leave unchanged, apart from the first speed.
		String name = "JSR75:c/кн.txt", tail = ",[1200, 150, 600],3,false," + name;
		Displayable1.g_AutoSleep = 5;
		Displayable1.g_EyeGuard = 45;
		Displayable1.g_YSpacing = -2;
		Displayable1.g_CodePage = 2;
		Displayable1.g_UpperCase = 1;
		Displayable1.g_FontId = 8;
		Displayable1.g_Negative = true;
		Displayable1.g_AutoScrollSpeed[1] = 150;
		Displayable1.g_landscapeMode = 3;
		Displayable1.g_KeysRotate = false;
		Displayable1.CurrentFileName = name;
		Common.SaveGlobalOptions(true);
		assertTrue(Common.LoadGlobalOptions());
		assertEquals("5,45,-2,2,1,8,true" + tail, options());

		File opts = new File(root, "options.dat");
		byte[] saved = Files.readAllBytes(opts.toPath());
		int n = 25 + name.length(); // g_Negative; speeds from n+6
		// Rows 0 and 1 are rows 2 and 3 moved one step outwards. 21,61,4,4,2 is one past
		// 20,60,3,3,1, and -1,-1,-3,-1,-1 is one below 0,0,-2,0,0. The outer rows, which also
		// carry an unknown font, come back as the defaults 10,30,0,0,0, font 6, not negative. The
		// inner rows load as written.
		int[][] rows = {{21, 61, 4, 4, 2}, {-1, -1, -3, -1, -1}, {20, 60, 3, 3, 1}, {0, 0, -2, 0, 0}};
		String[] want = {"10,30,0,0,0,6,false", "10,30,0,0,0,6,false", "20,60,3,3,1,8,true", "0,0,-2,0,0,8,true"};
		for (int r = 0; r < 4; r++) {
			byte[] f = saved.clone();
			// Bytes 1 to 5 hold AutoSleep, EyeGuard, YSpacing, CodePage and UpperCase, in that
			// order.
			for (int i = 0; i < 5; i++)
				f[1 + i] = (byte) rows[r][i];
			if (r < 2)
				f[9] = 99; // unknown font id
			// These two bytes change the first speed, which then reads back as 100 in place of
			// 1200.
			f[n + 8] = 0;
			f[n + 9] = 99;
			Files.write(opts.toPath(), f);
			Common.LoadGlobalOptions();
			assertEquals(want[r] + tail.replace("1200", "100"), options());
		}
		// A changed first byte makes the load fail. Every field in options() then goes back to its
		// default, the file name included.
		saved[0] = 67;
		Files.write(opts.toPath(), saved);
		assertFalse(Common.LoadGlobalOptions());
		assertEquals("10,30,0,0,0,6,false,[1200, 900, 600],0,true,resource:res/rmhelp.txt", options());
	}

	@Test
	public void blockArraysCopyAcrossBorders() {
		byte_array a = new byte_array(1100);
		byte[] in = new byte[40];
		for (int i = 0; i < 40; i++)
			in[i] = (byte) (i + 1);
		// in[10..39] go to 500..529, and in[0..4] go to the array's last five bytes, 1095..1099.
		a.copyFrom(in, 10, 500, 30);
		a.copyFrom(in, 0, 1095, 5);
		byte[] out = new byte[701];
		Arrays.fill(out, (byte) -1);
		a.copyTo(400, out, 1, 700);
		// out[0] stays -1 because the copy starts at out[1]. After that, address 1095 holds in[0]
		// = 1 = 1095 - 1094, address 500 holds in[10] = 11 = 500 - 489, and the rest is 0.
		assertEquals(-1, out[0]);
		for (int addr = 400; addr < 1100; addr++)
			assertEquals(addr >= 1095 ? addr - 1094 : addr >= 500 && addr < 530 ? addr - 489 : 0, out[addr - 399]);
		byte_array c = new byte_array(600);
		byte_ArrayU.Copy(a, 505, c, 508, 10);
		// c[i] equals a[i - 3] for 508..517; 507 and 518 lie just outside the ten bytes and stay
		// 0.
		for (int i = 507; i < 519; i++)
			assertEquals(i == 507 || i == 518 ? 0 : a.get(i - 3), c.get(i));

		int_array ia = new int_array(1030);
		int[] iv = {7, 8, 9, 10};
		ia.copyFrom(iv, 1, 510, 3);
		assertEquals("0 8 9 10 0", ia.get(509) + " " + ia.get(510) + " " + ia.get(511) + " " + ia.get(512) + " " + ia.get(1029));
		int[] back = new int[6];
		int_arraywraper w = new int_arraywraper(back, 2, 4);
		w.copyFrom(iv, 0, 1, 3);
		// The wrapper starts at back[2], so its index 1 is back[3]; 7, 8 and 9 land in the last
		// three slots.
		assertArrayEquals(new int[] {0, 0, 0, 7, 8, 9}, back);
		assertEquals(8, w.get(2));
		// nothing to copy from the end of a whole number of blocks
		new byte_array(512).copyTo(512, new byte[4], 0, 0);
	}
}
