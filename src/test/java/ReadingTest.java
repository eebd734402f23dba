/*
 * Pages the help text from its start to its end and back with DOWN and UP, checking that each page
 * starts where the last one ended.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first start shows the help text; the page keys page through it to EOF and back. */
public class ReadingTest extends ReaderHarness {
	@BeforeClass
	public static void startReader() throws Exception {
		start();
	}

	@Test
	public void pagesThroughTheHelpTextAndBack() {
		assertEquals("resource:res/rmhelp.txt", Displayable1.CurrentFileName);
		assertEquals(0, Displayable1.ReadOffsetStart);
		assertEquals(0, Displayable1.Task);
		int firstEnd = Displayable1.ReadOffsetEnd;
		int pages = 0;
		while (Displayable1.ReadOffsetStart < Displayable1.TextFile.Length) {
			int end = Displayable1.ReadOffsetEnd;
			key(DOWN);
			assertEquals(end, Displayable1.ReadOffsetStart);
			pages++;
		}
		assertTrue(pages > 3);
		assertEquals(Displayable1.TextFile.Length, Displayable1.ReadOffsetEnd);
		// At the end, DOWN stays put.
		key(DOWN);
		assertEquals(Displayable1.TextFile.Length, Displayable1.ReadOffsetStart);
		// Two extra UPs check that the first page stays first.
		for (int i = 0; i < pages + 2; i++)
			key(UP);
		assertEquals(0, Displayable1.ReadOffsetStart);
		assertEquals(firstEnd, Displayable1.ReadOffsetEnd);
		// FurthestOffset keeps the end that was reached.
		assertEquals(Displayable1.TextFile.Length, Displayable1.FurthestOffset);
	}
}
