/*
 * Changes options through the menus with select(), then checks the reader's fields and its page
 * font. Finally it compares every g_ field before and after restart(), whose map holds the new
 * JVM's values as text.
 */
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/**
 * Every option of the Options menu and its submenus changes, shows on the page after leaving the
 * menu, and is back after a restart.
 */
public class OptionsTest extends ReaderHarness {
	/**
	 * Opens the main menu, then Options as its item 1, then `item` of the Options menu.
	 */
	static void options(int item) {
		key('5');
		select(1);
		select(item);
	}

	@Test
	public void everyOptionShowsAndIsKeptAcrossRestart() throws Exception {
		start();
		int lines = TPageLoader.LineCount;
		options(5);
		assertEquals(0, Displayable1.g_Light);
		select(6);
		select(7);
		assertEquals(15, Displayable1.g_AutoSleep);
		assertEquals(40, Displayable1.g_EyeGuard);
		select(0);
		select(0);
		select(1);
		select(5);
		assertEquals(1, Displayable1.g_UpperCase);
		assertTrue(Displayable1.g_NoAccents);
		assertEquals(7, Displayable1.g_FontId);
		select(1);
		for (int i = 0; i < 8; i++)
			select(i);
		key('4');
		select(2);
		for (int i : new int[] {0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 4})
			select(i);
		key('4');
		select(3);
		select(1);
		select(4);
		select(0);
		select(3);
		// Three presses of '4' climb back out of the nested menus to the page, task 0.
		key('4', '4', '4');
		assertEquals(0, Displayable1.Task);
		TMyFont font = Displayable1.PageLoader.font;
		assertEquals(7, font.Id);
		assertEquals(1, font.UpperCase);
		assertEquals(1, font.CodePage);
		assertTrue(font.Negative && font.NoAccents);
		assertEquals(hxshared.STDCOLORSLIST[2], font.textColor);
		assertEquals(1, Displayable1.screenLandscapeMode);
		assertEquals(220, Displayable1.ScreenWidth);
		// Turned to landscape, the screen is 220 wide and the page holds fewer lines than before.
		assertTrue(TPageLoader.LineCount < lines);
		Map<String, String> before = state();
		int rotatedLines = TPageLoader.LineCount;
		Map<String, String> after = restart();
		for (String name : before.keySet())
			assertEquals(name, before.get(name), after.get(name));
		// the first page after the restart is laid out and shown turned, with no menu in between
		assertEquals("1", after.get("screenLandscapeMode"));
		assertEquals("220", after.get("ScreenWidth"));
		assertEquals(String.valueOf(rotatedLines), after.get("LineCount"));
	}

	/**
	 * Formats values as ReaderHarness.main prints them: String.valueOf for plain fields and
	 * Arrays.toString for the speed array. This lets the two maps compare as strings.
	 */
	static Map<String, String> state() {
		Map<String, String> s = new java.util.HashMap<>();
		s.put("g_AutoScrollSpeed", java.util.Arrays.toString(Displayable1.g_AutoScrollSpeed));
		for (java.lang.reflect.Field f : Displayable1.class.getFields())
			if (f.getName().startsWith("g_") && !f.getType().isArray())
				try {
					s.put(f.getName(), String.valueOf(f.get(null)));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
		return s;
	}
}
