/*
 * Builds three server files (an HTML page, a 300-byte binary, a 4 MB page of tags between BEGIN
 * and END) and a links.txt whose addresses the download form offers. Each test reads links.txt,
 * walks the reader's forms through the harness, and compares the file the reader writes under root
 * with the expected SOURCE and SIZE header, separator and body. Text downloads lose their tags,
 * binaries keep every byte, and an aborted download ends with a link that resumes from the byte it
 * reached.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Files > Download and Files > Web search against stubs/SearchServer, reached as the JVM's http proxy. */
public class DownloadTest extends ReaderHarness {
	/**
	 * The line written between a download's header and its body.
	 */
	static final String SEP = "-------------------------\r\n\r\n";
	static SearchServer server;
	/**
	 * bin holds 0..255 and then 0..43, since (byte) i wraps; big is 4 MB.
	 */
	static byte[] bin = new byte[300], big = new byte[1 << 22];

	@BeforeClass
	public static void up() throws Exception {
		start();
		File srv = Files.createTempDirectory("srv").toFile();
		// The expected text shows each tag turned into a space, both &nbsp; entities dropped, and
		// the following bytes kept unchanged.
		write(new File(srv, "page.htm"), "<p>Alice&nbsp;&nbsp;in <b>Wonderland</b></p>\r\n\u00c0\u00eb\u00e8\u00f1\u00e0 is here.");
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) i;
		Files.write(new File(srv, "tiny.bin").toPath(), bin);
		Arrays.fill(big, (byte) 'x');
		// A '<' every 10000 bytes from offset 5, closed 9999 bytes later, so nearly all of big.htm
		// is inside tags; the bound keeps each '>' before the END marker.
		for (int i = 5; i + 10003 < big.length; i += 10000) {
			big[i] = '<';
			big[i + 9999] = '>';
		}
		System.arraycopy("BEGIN".getBytes(), 0, big, 0, 5);
		System.arraycopy("END".getBytes(), 0, big, big.length - 3, 3);
		Files.write(new File(srv, "big.htm").toPath(), big);
		server = new SearchServer(0, srv);
		server.throttle = 2;
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The reader's requests to search.example go to this local server through the proxy
		// settings.
		System.setProperty("http.proxyPort", "" + server.getPort());
		write(new File(root, "links.txt"), "Read http://search.example/files/page.htm or www.search.example/files/tiny.bin!7, (not search.example/x)");
	}

	@AfterClass
	public static void down() {
		server.stop();
	}

	/** Each test starts reading links.txt, opened through Files > Open file. */
	@Before
	public void openLinks() {
		// Up to five Back presses reach reading mode whatever state the previous test left.
		for (int i = 0; Displayable1.Task != 0 && i < 5; i++)
			key('4');
		files();
		select(0);
		answer("c/links.txt", true);
		assertEquals("JSR75:c/links.txt", Displayable1.CurrentFileName);
	}

	static void files() {
		key('5');
		select(0);
	}

	/** Files > Download from the file menu; returns the form's link commands. */
	static Vector<Command> download() throws Exception {
		select(1);
		waitFor(() -> Displayable1.Task == 21 && current() instanceof Form);
		// getDeclaredMethod plus setAccessible reach getCommands whatever its access.
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector<Command> links = new Vector<>();
		// Only ITEM commands are links; OK and Back are left out.
		for (Object c : (Vector<?>) m.invoke(current()))
			if (((Command) c).getCommandType() == Command.ITEM)
				links.add((Command) c);
		return links;
	}

	static void fields(String address, String offset) {
		assertEquals(address, TInputForm.textField1.getString());
		assertEquals(offset, TInputForm.textField2.getString());
	}

	/** big.htm's bytes from..to as the text download writes them: tags become a space, an unfinished one nothing. */
	static String strip(int from, int to) throws Exception {
		// "a<b>c" gives "a c", "a>b" gives "a b" and "a<b" gives "a".
		return new String(big, from, to - from, "ISO-8859-1").replaceAll("<[^>]*>|>", " ").replaceAll("<.*", "");
	}

	@Test
	public void downloadsALinkOfThePageAsText() throws Exception {
		files();
		Vector<Command> links = download();
		assertEquals(2, links.size());
		assertEquals("search.example/files/page.htm", links.get(0).getLabel());
		assertEquals("www.search.example/files/tiny.bin!7", links.get(1).getLabel());
		// The form starts filled from the first link, at offset 0.
		fields("search.example/files/page.htm", "0");
		answer(null, true);
		// The second form proposes the page name with .txt; the unchecked box means a text
		// download.
		assertEquals("page.txt", TInputForm.textField1.getString());
		assertFalse(TInputForm.checkBox1.isSelected(0));
		answer(null, true);
		assertEquals("JSR75:c/page.txt", Displayable1.CurrentFileName);
		// SIZE 60 equals page.htm's length, one byte per character.
		assertEquals("SOURCE: http://search.example/files/page.htm!0\r\n\r\nSIZE: 60 BYTES\r\n\r\n" + SEP
				+ " Alicein  Wonderland  \r\n\u00c0\u00eb\u00e8\u00f1\u00e0 is here.", text(new File(root, "page.txt")));
	}

	@Test
	public void downloadsBinaryAsItIs() throws Exception {
		files();
		Vector<Command> links = download();
		// Choosing the second link fills the fields from it, split at "!".
		MIDlet1.Canvas.commandAction(links.get(1), (Displayable) current());
		fields("www.search.example/files/tiny.bin", "7");
		answer(null, true);
		assertEquals("tiny.bin", TInputForm.textField1.getString());
		// For .bin the box comes checked, meaning a binary download.
		assertTrue(TInputForm.checkBox1.isSelected(0));
		answer(null, true);
		// The file holds all 300 bytes and no header.
		assertArrayEquals(bin, Files.readAllBytes(new File(root, "tiny.bin").toPath()));
		assertEquals(3, Displayable1.Task);
		assertEquals(1, Displayable1.TaskStep);
		// a failed binary download leaves no file
		download();
		// none.htm is not on the server; with the box forced on, Result is 2 and no file is
		// written.
		answer("search.example/files/none.htm", true);
		TInputForm.checkBox1.setSelectedIndex(0, true);
		answer(null, true);
		assertEquals(2, TDownloader.Result);
		assertFalse(new File(root, "none.txt").exists());
		assertEquals(1, Displayable1.TaskStep);
	}

	@Test
	public void searchesTheWeb() throws Exception {
		files();
		select(2);
		// The Cyrillic query goes out as windows-1251 bytes, as the charset and percent codes of
		// the expected URL show.
		answer("\u0410\u043b\u0438\u0441\u0430", true);
		assertEquals("JSR75:c/search.txt", Displayable1.CurrentFileName);
		// the answer has no Content-Length: no SIZE line
		String url = "search.example/cgi-bin/reader/search.cgi/rawsearch?charset=windows-1251&string=%c0%eb%e8%f1%e0!0";
		assertEquals("SOURCE: http://" + url + "\r\n\r\n" + SEP + "Search results for \"\u00c0\u00eb\u00e8\u00f1\u00e0\": 1 file(s)\r\n"
				+ "page.htm http://search.example/files/page.htm\r\n", text(new File(root, "search.txt")));
		files();
		Vector<Command> links = download();
		// The link in the result file is offered last by the next Download.
		assertEquals("search.example/files/page.htm", links.lastElement().getLabel());
		answer(null, false);
	}

	@Test
	public void abortsAndResumes() throws Exception {
		files();
		download();
		answer("search.example/files/big.htm", true);
		TInputForm.textField1.setString("big");
		// OK goes straight to the canvas; the test then polls the screen while the download runs.
		MIDlet1.Canvas.commandAction(new Command("", Command.OK, 1), null);
		// the progress bar has begun to fill from the left
		int x = (Displayable1.ScreenWidth - Common.SplashWidth) / 2 + 3, y = Displayable1.ScreenHeight / 2 + 9 + Common.SplashHeight / 2;
		int[] px = new int[1];
		waitFor(() -> {
			Displayable1.ScreenImage.getRGB(px, 0, 1, x, y, 1, 1);
			return (px[0] & 0xffffff) == 0;
		});
		// Key '1' during the download aborts it; the reader then opens the partial file.
		MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess().keyPressed('1');
		settle();
		assertEquals("JSR75:c/big.txt", Displayable1.CurrentFileName);
		String a = text(new File(root, "big.txt")), address = "search.example/files/big.htm";
		// n, the resume offset, is the number after the last '!', in the resume link.
		int n = Integer.parseInt(a.substring(a.lastIndexOf('!') + 1).trim());
		// The abort came before half of the 4 MB had arrived.
		assertTrue(n > 0 && n < big.length / 2);
		// The body runs 128 bytes past n, while the resume link restarts at n.
		assertEquals("SOURCE: http://" + address + "!0\r\n\r\nSIZE: " + big.length + " BYTES\r\n\r\nDOWNLOAD IS NOT COMPLETE!\r\n\r\n" + strip(0, n + 128)
				+ SEP + "DOWNLOAD ABORTED!\r\n" + Common.resstr[75] + "\r\n" + SEP + "http://" + address + "!" + n + "\r\n", a);
		// the resume address on the last page continues from byte n
		while (Displayable1.ReadOffsetEnd < Displayable1.TextFile.Length)
			key(DOWN);
		files();
		Vector<Command> links = download();
		MIDlet1.Canvas.commandAction(links.lastElement(), (Displayable) current());
		fields(address, "" + n);
		answer(null, true);
		// The second answer names the file, giving rest.txt.
		answer("rest", true);
		assertEquals("JSR75:c/rest.txt", Displayable1.CurrentFileName);
		assertEquals("SOURCE: http://" + address + "!" + n + "\r\n\r\nSIZE: " + big.length + " BYTES\r\n\r\nRESUMED FROM BYTE " + n + "\r\n\r\n"
				+ SEP + strip(n, big.length), text(new File(root, "rest.txt")));
	}

	@Test
	public void emptyAddressOrCancelReturnsToTheFileMenu() throws Exception {
		files();
		download();
		// Each exit (an empty address, Cancel on the first form, Cancel on the name form, Cancel
		// in Web search) returns to the file menu.
		answer("", true);
		assertEquals(3, Displayable1.Task);
		download();
		answer(null, false);
		assertEquals(3, Displayable1.Task);
		download();
		answer("search.example/files/cancel.htm", true);
		answer(null, false);
		assertEquals(3, Displayable1.Task);
		select(2);
		answer("Alice", false);
		assertEquals(3, Displayable1.Task);
		assertEquals(1, Displayable1.TaskStep);
		// The canvas is shown again, and the cancelled download wrote nothing.
		assertSame(MIDlet1.Canvas, current());
		assertFalse(new File(root, "cancel.txt").exists());
	}
}
