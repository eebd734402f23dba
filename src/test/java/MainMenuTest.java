/*
 * Walks the main menu from a page. The first three items open steps 1 to 3, and '4' returns to the
 * same item. Item 4 goes back to the page it left, and item 3 opens the help text. The last keys
 * end the MIDlet, which leaves options.dat written.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's items each do what TMenu calls; Exit ends the MIDlet. */
public class MainMenuTest extends ReaderHarness {
	@Test
	public void everyItemOfTheMainMenu() throws Exception {
		start();
		key(DOWN, DOWN);
		int page = Displayable1.ReadOffsetStart;
		key('5');
		assertEquals(3, Displayable1.Task);
		assertEquals(6, TMenu.MenuItems.length);
		int[] steps = {1, 2, 3};
		for (int i = 0; i < 3; i++) {
			select(i);
			assertEquals(steps[i], Displayable1.TaskStep);
			key('4');
			assertEquals(0, Displayable1.TaskStep);
			assertEquals(i, TMenu.StartMenuItem + TMenu.MenuItem);
		}
		select(4);
		assertEquals(0, Displayable1.Task);
		assertEquals(page, Displayable1.ReadOffsetStart);
		key('5');
		select(3);
		assertEquals("resource:res/rmhelp.txt", Displayable1.CurrentFileName);
		assertEquals(0, Displayable1.Task);
		key('5');
		key(UP);
		// key() is not used here because it then waits for an idle worker, and the reader is
		// ending.
		MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess().keyPressed('5');
		waitFor(() -> MIDletBridge.getMIDletContext(MIDlet1.instance) == null);
		assertTrue(text(new java.io.File(root, "options.dat")).length() > 40);
	}
}
