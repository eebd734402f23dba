import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts MIDlet1 in MicroEmulator's Headless mode with a temporary folder as the memory card
 * (`root` is its first JSR-75 root), presses keys and answers forms as a user would. Every test
 * class runs in a JVM of its own. `restart()` quits the reader and starts it again in a new JVM,
 * which prints the reader's static state back.
 */
public class ReaderHarness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
	public static File card;
	public static File root;

	public static void start() throws Exception {
		start(Files.createTempDirectory("card").toFile());
	}

	public static void start(File folder) throws Exception {
		card = folder;
		root = new File(card, "c");
		root.mkdirs();
		Map<String, String> fs = new HashMap<>();
		fs.put("fsRoot", card.getPath() + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs);
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "MIDlet1"});
		waitFor(() -> Displayable1.PageLoader != null);
		settle();
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The reader's worker waits for work, with no key pending and the page loader idle. */
	static boolean idle() {
		if (Displayable1.KeyAction != 0 || !Displayable1.PageLoader.isIdle())
			return false;
		for (StackTraceElement[] st : Thread.getAllStackTraces().values())
			for (int i = 0; i + 1 < st.length; i++)
				if (st[i].getClassName().equals("TEvent") && st[i + 1].getMethodName().equals("run")
						&& st[i + 1].getClassName().equals("Displayable1"))
					return true;
		return false;
	}

	public static void settle() {
		sleep(150);
		waitFor(() -> idle());
		sleep(50);
		waitFor(() -> idle());
	}

	public static void key(int... codes) {
		for (int code : codes) {
			long t = Displayable1.LastUserActivity;
			MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess().keyPressed(code);
			waitFor(() -> Displayable1.LastUserActivity != t); // the key is queued: wait until the screen has it
			settle();
		}
	}

	/** Selects the menu item at `index` (0 = top) of the menu shown, by moving from the top. */
	public static void select(int index) {
		for (int i = 0; TMenu.StartMenuItem + TMenu.MenuItem > 0; i++) {
			assertTrue("no menu shown", i < 40);
			key(UP);
		}
		for (int i = 0; i < index; i++)
			key('8');
		key('5');
	}

	public static Object current() {
		return Display.getDisplay(MIDlet1.instance).getCurrent();
	}

	/** Answers the input form shown: its text field gets `text` (null leaves it), then OK or cancel. */
	public static void answer(String text, boolean ok) {
		waitFor(() -> Displayable1.Task == 21 && current() instanceof javax.microedition.lcdui.Form);
		if (text != null)
			TInputForm.textField1.setString(text);
		MIDlet1.Canvas.commandAction(new Command("", ok ? Command.OK : Command.BACK, 1), null);
		settle();
	}

	public static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	public static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/**
	 * Quits the reader as Exit does, starts it again on the same card in a new JVM and returns its state;
	 * `answer` "ok" or "cancel" first answers the form that the restarted reader shows.
	 */
	public static Map<String, String> restart(String... answer) throws Exception {
		MIDlet1.QuitMidletSerially();
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "ReaderHarness", card.getPath()));
		cmd.addAll(Arrays.asList(answer));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Map<String, String> state = new HashMap<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			if (line.startsWith("STATE "))
				state.put(line.substring(6, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		p.waitFor();
		assertTrue("the restarted reader printed no state", state.size() > 0);
		return state;
	}

	public static void main(String[] args) throws Exception {
		try {
			start(new File(args[0]));
			if (args.length > 1)
				answer(null, args[1].equals("ok"));
		} catch (Throwable e) {
			// the reader's threads would keep this JVM alive
			e.printStackTrace();
			System.exit(1);
		}
		for (Field f : Displayable1.class.getFields())
			if (Modifier.isStatic(f.getModifiers())) {
				Object v = f.get(null);
				if (v instanceof int[])
					v = java.util.Arrays.toString((int[]) v);
				if (v instanceof Object[])
					v = java.util.Arrays.toString((Object[]) v);
				System.out.println("STATE " + f.getName() + "=" + v);
			}
		System.out.println("STATE LineCount=" + TPageLoader.LineCount);
		System.out.println("STATE Current=" + (current() == MIDlet1.Canvas ? "Canvas" : String.valueOf(current())));
		System.exit(0);
	}
}
