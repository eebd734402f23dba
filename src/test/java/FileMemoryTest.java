import static org.junit.Assert.*;

import java.io.File;
import java.util.Map;

import org.junit.Test;

/** Each file keeps its position, furthest page and bookmarks, also after a restart. */
public class FileMemoryTest extends FilesBase {
	@Test
	public void keepsPositionFurthestPageAndBookmarksPerFile() throws Exception {
		start();
		String text = "";
		for (int i = 0; i < 200; i++)
			text += "Line " + i + " of a long story.\n";
		write(new File(root, "a.txt"), text);
		write(new File(root, "b.htm"), "<p>Short.</p>");
		dir();
		pick("a.txt");
		assertEquals(0, Displayable1.ReadOffsetStart);
		key(DOWN, DOWN, '0'); // page 3, then the bookmarks menu
		int at = Displayable1.ReadOffsetStart;
		select(3); // bookmark 1, named by the page's first words
		answer(null, true);
		key('4', DOWN, UP); // back at the bookmark; page 4 is the furthest read
		String mark = Displayable1.BookMarkText[0];
		int furthest = Displayable1.FurthestOffset;
		assertTrue(furthest > at && at > 0 && mark.startsWith("Line"));
		dir();
		pick("b.htm");
		assertEquals("0 13", Displayable1.ReadOffsetStart + " " + Displayable1.ReadOffsetEnd);
		dir();
		pick("a.txt");
		String kept = at + " " + furthest + " " + at + " " + mark;
		assertEquals(kept, Displayable1.ReadOffsetStart + " " + Displayable1.FurthestOffset + " "
				+ Displayable1.BookMark[0] + " " + Displayable1.BookMarkText[0]);
		Map<String, String> s = restart();
		assertEquals("JSR75:c/a.txt 0 " + at + " " + furthest, s.get("CurrentFileName") + " " + s.get("Task") + " "
				+ s.get("ReadOffsetStart") + " " + s.get("FurthestOffset"));
		assertTrue(s.get("BookMark").startsWith("[" + at + ", ") && s.get("BookMarkText").startsWith("[" + mark + ", "));
	}
}
