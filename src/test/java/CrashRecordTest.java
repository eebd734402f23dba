import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Test;

/**
 * options.dat holds the crash flag while a file opens. A start on the options.dat of a reader that
 * died while reading opens its file; one that died while opening opens nothing but asks whether to
 * erase the reader's data files (form 6).
 */
public class CrashRecordTest extends FilesBase {
	@Test
	public void startAfterACrashWhileOpeningAsksToEraseTheData() throws Exception {
		start();
		write(new File(root, "a.txt"), "Some text.");
		dir();
		pick("a.txt");
		Path options = new File(root, "options.dat").toPath();
		byte[] reading = Files.readAllBytes(options);
		files();
		select(0);
		byte[] opening = opening("c/gone");
		String[] data = root.list((d, n) -> n.endsWith(".idx"));
		MIDlet1.QuitMidletSerially();
		Files.write(options, reading);
		Map<String, String> s = restart();
		assertEquals("0 JSR75:c/a.txt", s.get("Task") + " " + s.get("CurrentFileName"));
		Files.write(options, opening);
		s = restart("cancel");
		assertEquals("3 0 null JSR75:c/gone", s.get("Task") + " " + s.get("TaskStep") + " " + s.get("TextFile")
				+ " " + s.get("CurrentFileName"));
		assertArrayEquals(data, root.list((d, n) -> n.endsWith(".idx")));
		assertTrue(data.length > 1);
		s = restart("ok");
		assertEquals("3 1", s.get("Task") + " " + s.get("TaskStep"));
		assertEquals(0, root.list((d, n) -> n.endsWith(".idx")).length);
		assertTrue(new File(root, "a.txt").exists());
	}
}
