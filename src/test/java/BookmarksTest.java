import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bookmarks menu on a book of 14 pages (128 bytes) in windows-1251; the restart runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookmarksTest extends ReaderHarness {
	static String book = "";

	@BeforeClass
	public static void openBook() throws Exception {
		start();
		for (int i = 0; i < 60; i++)
			book += "Line " + i + (i == 5 ? " ЖУК" : i == 30 ? " жук" : i == 50 ? " Жук" : "") + " of the quiet book.\r\n";
		Files.write(new File(root, "book.txt").toPath(), book.getBytes("windows-1251"));
		write(new File(root, "other.txt"), "Another book.");
		open("c/book.txt");
	}

	static void open(String name) {
		key('5');
		sel(0);
		sel(0);
		answer(name, true);
	}

	static void go(String page) {
		key('0');
		sel(0);
		answer(page, true);
	}

	/** Moves to menu item i without selecting it. */
	static void at(int i) {
		assertEquals(3, Displayable1.Task);
		while (TMenu.StartMenuItem + TMenu.MenuItem > 0)
			key(UP);
		for (; i > 0; i--)
			key('8');
	}

	static void sel(int i) {
		at(i);
		key('5');
	}

	static void reading(int offset) {
		assertEquals(0, Displayable1.Task);
		assertEquals(offset, Displayable1.ReadOffsetStart);
	}

	/** Page 3 shows offset 256; no number returns to reading; Cancel from the main menu's Bookmarks returns to that menu. */
	@Test
	public void a_goToPage() {
		go("3");
		reading(256);
		go("");
		reading(256);
		key('5');
		sel(2);
		sel(0);
		answer(null, false);
		assertEquals(3, Displayable1.Task);
		assertEquals(3, Displayable1.TaskStep);
		key('4', '4');
		reading(256);
	}

	/** From page 3 the first match (line 5) is behind; the same text again finds the next; then none: splash, page stays;
	 * the same text from page 1 again searches from there. */
	@Test
	public void b_searchFromThePageShownAndAgain() {
		go("3");
		key('0');
		sel(1);
		answer("жУк", true);
		reading(book.indexOf("жук"));
		key('0');
		sel(1);
		answer(null, true);
		reading(book.indexOf("Жук"));
		key('0');
		sel(1);
		answer(null, true);
		reading(book.indexOf("Жук"));
		assertTrue(Displayable1.RedrawPageTime > System.currentTimeMillis());
		go("1");
		key('0');
		sel(1);
		answer(null, true);
		reading(book.indexOf("ЖУК"));
	}

	/** Slot 3 takes page 4 and its first words; the back key goes to it; on an empty slot the page stays. */
	@Test
	public void c_bookmarkSlots() {
		go("4");
		key('0');
		at(5);
		key('5');
		String words = book.substring(384, 416).replaceAll("\\s", " ").trim();
		words = words.substring(0, words.lastIndexOf(' ')).trim();
		answer(null, true);
		assertEquals(384, Displayable1.BookMark[2]);
		assertEquals(words, Displayable1.BookMarkText[2]);
		assertTrue(TMenu.MenuItems[5].length() > 12 && ("[4] " + words).startsWith(TMenu.MenuItems[5]));
		key('4', DOWN, DOWN);
		key('0');
		at(5);
		key('4');
		reading(384);
		key('0');
		at(12);
		key('4');
		reading(384);
	}

	/** Furthest read; Back returns to reading or to the main menu, where the menu was opened from. */
	@Test
	public void d_furthestReadAndBack() {
		go("14");
		go("1");
		key('0');
		sel(14);
		reading(1664);
		key('0');
		sel(15);
		reading(1664);
		key('5');
		sel(2);
		sel(15);
		assertEquals(3, Displayable1.Task);
		assertEquals(0, Displayable1.TaskStep);
		assertEquals(2, TMenu.StartMenuItem + TMenu.MenuItem);
		key('4');
		reading(1664);
	}

	@Test
	public void e_bookmarksKeptPerFileAndAcrossRestart() throws Exception {
		go("2");
		key('0');
		sel(3);
		answer("first", true);
		key('4');
		open("c/other.txt");
		assertNull(Displayable1.BookMarkText[0]);
		open("c/book.txt");
		assertEquals(128, Displayable1.BookMark[0]);
		assertEquals("first", Displayable1.BookMarkText[0]);
		Map<String, String> state = restart();
		assertEquals("JSR75:c/book.txt", state.get("CurrentFileName"));
		assertTrue(state.get("BookMark").startsWith("[128, 0, 384,"));
		assertTrue(state.get("BookMarkText").startsWith("[first, null, Line 14 "));
	}
}
