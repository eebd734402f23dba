import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/** Ways through the Files menu, shared by the file tests. */
public class FilesBase extends ReaderHarness {
	/** The Files menu, from reading or from the Files menu. */
	static void files() {
		key(Displayable1.Task == 0 ? '5' : '4');
		select(0);
	}

	/** The Files menu at c/: from the roots "c/" is item 4, from below it "../" is. */
	static void dir() {
		files();
		while (!"c/".equals(Common.CurDir))
			select(4);
	}

	static List<String> items() {
		return Arrays.asList(TMenu.MenuItems).subList(4, TMenu.MenuItems.length);
	}

	static void to(int item) {
		while (TMenu.StartMenuItem + TMenu.MenuItem != item)
			key('8');
	}

	static void pick(String name) {
		to(4 + items().indexOf(name));
		key('5');
	}

	static int[] px(Image im, int x, int y, int w, int h) {
		int[] p = new int[w * h];
		im.getRGB(p, 0, w, x, y, w, h);
		return p;
	}

	/** A splash box is shown: its top border, across the screen's middle, is black. */
	static boolean splash() {
		int w = Common.SplashWidth - 1;
		int[] row = px(Displayable1.ScreenImage, (Displayable1.ScreenWidth - w) / 2,
				(Displayable1.ScreenHeight - Common.SplashHeight) / 2, w, 1);
		return Arrays.stream(row).allMatch(p -> (p & 0xFFFFFF) == 0);
	}

	/** OKs the open-file form with `name`; returns options.dat as it is while that file opens. */
	static byte[] opening(String name) throws Exception {
		waitFor(() -> TInputForm.textField1 != null);
		TInputForm.textField1.setString(name);
		MIDlet1.Canvas.commandAction(new Command("", Command.OK, 1), null);
		waitFor(() -> Displayable1.Task == 9);
		sleep(300);
		byte[] options = Files.readAllBytes(new File(root, "options.dat").toPath());
		assertTrue(splash());
		settle();
		return options;
	}
}
