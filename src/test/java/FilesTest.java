/*
 * Drives the reader's Files menu with the FilesBase helpers against one card filled in
 * startReader, and checks the outcome through the reader's static fields, the screen image and the
 * card folder itself. The tests share one running reader, so each first climbs to a known menu
 * with files() or dir() instead of assuming the screen the previous test left.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Files menu: browsing, opening by name, long names, deleting. */
public class FilesTest extends FilesBase {
	/**
	 * The zz- start sorts it after every other file in c/, so the long-name test reaches it as the
	 * menu's last item.
	 */
	static final String LONG = "zz-a-book-with-a-very-long-name.txt";

	@BeforeClass
	public static void startReader() throws Exception {
		start();
		// Every file holds one byte. The .idx, .IDY, .dat and .fnt files under books/ are the ones
		// the browse test expects to be hidden, and tale has only a .zip.
		for (String f : ("a.txt del.txt " + LONG + " books/story.txt books/story.zip books/tale.zip books/sub/s.txt "
				+ "books/i.idx books/y.IDY books/o.dat books/f.fnt").split(" "))
			write(new File(root, f), "x");
	}

	@Test
	public void browsesFoldersFirstWithoutDataFilesAndGoesBackUp() {
		files();
		while (!Common.CurDir.isEmpty())
			select(4);
		assertEquals("[c/]", items().toString());
		// the free space, under FREE: at the top right, as the reader would write it
		long kb = root.getFreeSpace() / 1024;
		// Integer division: 20480 KB gives "20Mb", while 9999 KB stays "9999Kb".
		String free = kb > 9999 ? kb / 1024 + "Mb" : kb + "Kb";
		int w = Displayable1.ScreenWidth, bw = TMenu.ButtonWidth, h = TMenu.font.height;
		Image im = Image.createImage(w, h);
		TMenu.font.DrawText(im.getGraphics(), w - 2 - bw / 2 - TMenu.font.TextWidth(free) / 2, 0, free);
		// The text is drawn centred in a button-wide strip 2 pixels in from the right edge. That
		// strip, less its last 4 columns, must match the screen one text line lower, at y 6 + h.
		assertArrayEquals(px(im, w - bw, 0, bw - 4, h), px(Displayable1.ScreenImage, w - bw, 6 + h, bw - 4, h));
		select(4);
		pick("books/");
		assertEquals("[../, sub/, story.txt, story.zip, tale.zip]", items().toString());
		select(4);
		assertEquals("c/", Common.CurDir);
		// Going up leaves the selection on books/, the folder just left. The index drops 4 because
		// items() skips the menu's first four entries.
		assertEquals("books/", items().get(TMenu.StartMenuItem + TMenu.MenuItem - 4));
	}

	@Test
	public void longNameScrollsWhileSelectedAndOpensAtItsFirstPage() {
		dir();
		to(TMenu.MenuItems.length - 1);
		// The selected row's top is 8 pixels plus one and a half text lines, then one line plus 1
		// pixel for each item above it on screen.
		int y = 8 + TMenu.font.height * 3 / 2 + TMenu.MenuItem * (TMenu.font.height + 1), w = TMenu.MenuLayoutWidth - 8;
		int[] row = px(Displayable1.ScreenImage, 4, y, w, 1);
		sleep(1000);
		assertTrue(TMenu.FileNameScroll > 0);
		// A changed row means the name was drawn shifted since the first capture.
		assertFalse(Arrays.equals(row, px(Displayable1.ScreenImage, 4, y, w, 1)));
		key('5');
		assertEquals("JSR75:c/" + LONG + " 0 1",
				Displayable1.CurrentFileName + " " + Displayable1.ReadOffsetStart + " " + Displayable1.ReadOffsetEnd);
		// the page shows nothing of the menu: that row is blank
		int[] page = px(Displayable1.ScreenImage, 4, y, w, 1);
		assertTrue(Arrays.stream(page).allMatch(p -> p == page[0]));
	}

	@Test
	public void opensByNameWithOrWithoutExtension() throws Exception {
		files();
		select(0);
		// An empty name opens nothing. The reader is back in task 3 step 1, the Files menu, where
		// select(0) shows the form again.
		answer("", true);
		assertEquals("3 1", Displayable1.Task + " " + Displayable1.TaskStep);
		select(0);
		answer("c/books/story", true);
		assertEquals("JSR75:c/books/story.txt", Displayable1.CurrentFileName);
		files();
		select(0);
		answer("c/books/tale", true);
		// With no tale.txt, the zip is entered as a folder and the Files menu stays up.
		assertEquals("c/books/tale.zip 3 1", Common.CurDir + " " + Displayable1.Task + " " + Displayable1.TaskStep);
		select(0);
		answer("c/a.txt", true);
		assertEquals("JSR75:c/a.txt", Displayable1.CurrentFileName);
		files();
		select(0);
		opening("c/gone");
		// A missing file shows the splash, which opening() checks, and the reader falls back to
		// the help text.
		assertEquals("resource:res/rmhelp.txt 0", Displayable1.CurrentFileName + " " + Displayable1.Task);
	}

	@Test
	public void keepsAnsweringKeysWhenTheFileIsCutShortWhileRead() throws Exception {
		File f = new File(root, "cut.txt");
		write(f, "word ".repeat(2000));
		files();
		select(0);
		answer("c/cut.txt", true);
		int second = Displayable1.ReadOffsetEnd;
		write(f, "word");
		key(DOWN); // the second page comes from the cache; the third can't be read
		assertEquals(second, Displayable1.ReadOffsetStart);
		int third = Displayable1.ReadOffsetEnd;
		key(DOWN); // an empty page where the third was
		assertEquals(third + " " + third, Displayable1.ReadOffsetStart + " " + Displayable1.ReadOffsetEnd);
		key('5');
		// The keys still work after the cut: '5' opens the menu (task 3) and '4' leaves it.
		assertEquals(3, Displayable1.Task);
		key('4');
	}

	@Test
	public void deletesAfterTheQuestionAndDeniesAFullFolder() throws Exception {
		dir();
		to(4 + items().indexOf("del.txt"));
		key('#');
		// 7 is the question form; cancelling it keeps the file.
		assertEquals(7, TInputForm.InputReturn);
		answer(null, false);
		assertTrue(new File(root, "del.txt").exists());
		key('#');
		answer(null, true);
		assertFalse(new File(root, "del.txt").exists());
		assertFalse(items().contains("del.txt"));
		assertFalse(splash());
		to(4 + items().indexOf("books/"));
		key('#');
		answer(null, true);
		// A folder with files in it is not deleted; a splash box appears instead.
		assertTrue(splash());
		assertTrue(new File(root, "books").exists());
	}
}
