/*
 * Three tests share one reader and run from the page, task 0. Each presses keys through key(),
 * then reads the reader's task, offsets and screen image.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The info screen, the keyboard lock, autoscroll in each slideshow mode and the rotated keys. */
public class ReadingKeysTest extends ReaderHarness {
	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	@Test
	public void infoScreenAndKeyboardLock() {
		key('1');
		assertEquals(10, Displayable1.Task);
		assertTrue(Common.spaceAvailable > 0);
		key('8');
		assertEquals(0, Displayable1.Task);
		int page = Displayable1.ReadOffsetStart;
		key('*');
		assertEquals(12, Displayable1.Task);
		// While locked (task 12), the page and menu keys change nothing, and '*' with '#' in this
		// order does not unlock. Only '#' then '*' below unlocks.
		key('5', DOWN, '*', '#', '5', '*');
		assertEquals(12, Displayable1.Task);
		assertEquals(page, Displayable1.ReadOffsetStart);
		key('#', '*');
		assertEquals(0, Displayable1.Task);
	}

	@Test
	public void autoscrollInEachSlideshowMode() {
		// Each mode gets a distinct speed, so PagingSpeed shows which mode's speed was taken.
		Displayable1.g_AutoScrollSpeed = new int[] {100, 150, 200};
		Displayable1.g_Wave_ColorId = 10;
		int[] keys = {'7', '9', '3'};
		for (int mode = 0; mode < 3; mode++) {
			Displayable1.g_SlideShowMode = (byte) mode;
			int start = Displayable1.ReadOffsetStart, end = Displayable1.ReadOffsetEnd;
			key(keys[mode]);
			assertEquals(Displayable1.g_AutoScrollSpeed[mode], Displayable1.PagingSpeed);
			boolean wave = false;
			// Polls until autoscroll turns the page, looking for the red wave only in mode 1.
			while (Displayable1.ReadOffsetStart == start) {
				wave |= mode == 1 && redRow();
				sleep(20);
			}
			// One turn moves exactly one page on.
			assertEquals(end, Displayable1.ReadOffsetStart);
			assertEquals(mode == 1, wave);
			key('0');
			assertEquals(0, Displayable1.PagingSpeed);
			assertEquals(0, Displayable1.Task);
		}
	}

	/**
	 * A row counts as the wave when both its second pixel and its middle pixel are pure red.
	 */
	static boolean redRow() {
		int w = Displayable1.ScreenWidth;
		int[] row = new int[w];
		for (int y = 0; y < Displayable1.ScreenHeight; y++) {
			Displayable1.ScreenImage.getRGB(row, 0, w, 0, y, w, 1);
			if ((row[w / 2] & 0xFFFFFF) == 0xFF0000 && (row[1] & 0xFFFFFF) == 0xFF0000)
				return true;
		}
		return false;
	}

	@Test
	public void directionKeysTurnWithTheScreen() {
		key('5');
		select(1);
		select(2);
		select(5);
		key('4', '4', '4');
		assertEquals(1, Displayable1.screenLandscapeMode);
		int page = Displayable1.ReadOffsetStart;
		key(LEFT);
		// In this turned layout LEFT pages forward; after item 6 below, it pages back.
		assertTrue(Displayable1.ReadOffsetStart > page);
		key('5');
		select(1);
		select(2);
		select(6);
		key('4', '4', '4');
		page = Displayable1.ReadOffsetStart;
		key(LEFT);
		assertTrue(Displayable1.ReadOffsetStart < page);
	}
}
