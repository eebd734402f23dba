import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.*;

import org.junit.*;
import org.microemu.MIDletBridge;

/** ZIP entries and PalmDOC books open from the Files menu, unpacked by BuildIndex, and read like plain files. */
public class ArchiveTest extends ReaderHarness {
	static String text = "";

	@BeforeClass
	public static void startReader() throws Exception {
		for (int i = 0; text.length() < 6000; i++)
			text += "Line " + i + " of the zipped book.\n";
		start();
		zip("books.zip", "a.txt", text, "dir/", "", "dir/b.txt", "Stored text");
		byte[] big = new byte[1 << 26];
		Arrays.fill(big, (byte) 'x');
		zip("big.zip", "big.txt", new String(big, "ISO-8859-1"));
		zip("broken.zip", "c.txt", text);
		byte[] b = Files.readAllBytes(new File(root, "broken.zip").toPath());
		b[35] = 7; // a deflate block of the reserved type
		Files.write(new File(root, "broken.zip").toPath(), b);
		write(new File(root, "bad.zip"), "not an archive");
		pdb("book.pdb", 1, 15, "Plain ", "book text");
		pdb("book.prc", 2, 15, "abc\u0080\u001b\u00f8yz\u0002\u00e9!");
		pdb("bad.prc", 2, 9, "ab\u0080\u001b");
		pdb("cut.pdb", 1, 9, "");
		write(new File(root, "cut.pdb"), text(new File(root, "cut.pdb")).substring(0, 90));
	}

	/** Entries in "dir/" are stored, the others deflated. */
	static void zip(String name, String... entries) throws Exception {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(root, name)));
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = entries[i + 1].getBytes("ISO-8859-1");
			ZipEntry e = new ZipEntry(entries[i]);
			if (entries[i].startsWith("dir/")) {
				CRC32 c = new CRC32();
				c.update(data);
				e.setCrc(c.getValue());
				e.setSize(data.length);
				e.setMethod(0);
			}
			z.putNextEntry(e);
			z.write(data);
		}
		z.close();
	}

	/** A PalmDOC book: record 0 (compression, text length, record count) and the text records. */
	static void pdb(String name, int compression, int length, String... records) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.write(new byte[76]);
		d.writeShort(records.length + 1);
		int offset = 78 + 8 * records.length + 24;
		d.writeLong((long) (offset - 16) << 32);
		for (String r : records) {
			d.writeLong((long) offset << 32);
			offset += r.length();
		}
		d.writeShort(compression);
		d.writeShort(0);
		d.writeInt(length);
		d.writeShort(records.length);
		d.writeShort(4096);
		d.writeInt(0);
		for (String r : records)
			d.write(r.getBytes("ISO-8859-1"));
		Files.write(new File(root, name).toPath(), o.toByteArray());
	}

	/** The Files menu at "c/", from wherever the reader is. */
	static void files() {
		for (int i = 0; Displayable1.Task != 0 && i < 5; i++)
			key('4');
		key('5');
		select(0);
		for (int i = 0; !Common.CurDir.equals("c/") && i < 3; i++)
			select(4);
	}

	static void pick(String name) {
		int i = Arrays.asList(TMenu.MenuItems).indexOf(name);
		assertTrue(name, i >= 0);
		select(i);
	}

	static String body() throws Exception {
		byte[] b = new byte[Displayable1.TextFile.Length];
		Displayable1.TextFile.Seek(0);
		Displayable1.TextFile.Read(b, 0, b.length);
		return new String(b, "ISO-8859-1");
	}

	static void press(int code) {
		MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess().keyPressed(code);
	}

	@Test
	public void zipEntryFromTheFilesMenuReadsLikeAFile() throws Exception {
		files();
		select(4);
		assertEquals("", Common.CurDir);
		assertEquals("c/", TMenu.MenuItems[4]);
		select(4);
		pick("books.zip");
		assertEquals(Arrays.asList("\\..", "a.txt", "dir/b.txt"), Arrays.asList(TMenu.MenuItems).subList(4, 7));
		select(4);
		assertEquals("c/", Common.CurDir);
		assertEquals("books.zip", TMenu.MenuItems[TMenu.StartMenuItem + TMenu.MenuItem]);
		pick("books.zip");
		pick("a.txt");
		assertEquals("zipfile:c/books.zip,a.txt", Displayable1.CurrentFileName);
		assertEquals(0, Displayable1.Task);
		assertEquals(text, body());
		int end = Displayable1.ReadOffsetEnd;
		key(DOWN);
		assertEquals(end, Displayable1.ReadOffsetStart);
		key(UP);
		assertEquals(0, Displayable1.ReadOffsetStart);
		key('0');
		select(0);
		answer("3", true);
		assertEquals(256, Displayable1.ReadOffsetStart);
		key('0');
		select(1);
		answer("Line 150 ", true);
		int found = text.indexOf("Line 150 ");
		assertEquals(found, Displayable1.ReadOffsetStart);
		key('0');
		select(3);
		answer(null, true);
		assertEquals(found, Displayable1.BookMark[0]);
		key('4');
		key('5');
		select(3);
		assertEquals("resource:res/rmhelp.txt", Displayable1.CurrentFileName);
		files();
		pick("books.zip");
		pick("a.txt");
		assertEquals(found, Displayable1.ReadOffsetStart);
		assertTrue(Displayable1.BookMarkText[0].startsWith("Line 150 of"));
	}

	@Test
	public void keyDuringUnpackingReturnsToTheList() {
		files();
		pick("big.zip");
		key('8');
		assertEquals(5, TMenu.StartMenuItem + TMenu.MenuItem);
		String before = Displayable1.CurrentFileName;
		TPageLoader.Progress = 0;
		press('5');
		int[] px = {-1};
		waitFor(() -> TPageLoader.Progress > 0);
		// the progress bar fills from the left of the box under the screen's middle
		waitFor(() -> {
			Displayable1.ScreenImage.getRGB(px, 0, 1, 10, Displayable1.ScreenHeight / 2 + 11, 1, 1);
			return (px[0] & 0xFFFFFF) == 0;
		});
		assertEquals(9, Displayable1.Task);
		press('4');
		settle();
		assertTrue(TPageLoader.Progress < 60);
		assertEquals(3, Displayable1.Task);
		assertEquals(1, Displayable1.TaskStep);
		assertEquals("c/big.zip", Common.CurDir);
		assertEquals(before, Displayable1.CurrentFileName);
		key('4', '4');
		assertEquals(0, Displayable1.Task);
		assertEquals(before, Displayable1.CurrentFileName);
	}

	@Test
	public void openFormWithAZipPathListsTheArchive() {
		files();
		select(0);
		answer("c/books.zip", true);
		assertEquals(3, Displayable1.Task);
		assertEquals("c/books.zip", Common.CurDir);
		assertEquals("a.txt", TMenu.MenuItems[5]);
	}

	@Test
	public void palmDocBooksOpenAsTheirText() throws Exception {
		files();
		pick("book.pdb");
		assertEquals("JSR75:c/book.pdb", Displayable1.CurrentFileName);
		assertEquals("Plain book text", body());
		files();
		pick("book.prc");
		assertEquals("abcabcabc xyz\u00e9!", body());
	}

	@Test
	public void storedEntryInAFolderUnpacks() throws Exception {
		files();
		pick("books.zip");
		pick("dir/b.txt");
		assertEquals("Stored text", body());
	}

	@Test
	public void damagedArchivesAndBooksGiveASplashAndTheHelp() throws Exception {
		files();
		pick("bad.zip");
		assertEquals(5, TMenu.MenuItems.length);
		for (String f : new String[] {"broken.zip", "bad.prc", "cut.pdb"}) {
			files();
			pick(f);
			if (f.endsWith(".zip"))
				pick("c.txt");
			assertEquals("resource:res/rmhelp.txt", Displayable1.CurrentFileName);
			assertEquals(0, Displayable1.Task);
		}
	}
}
