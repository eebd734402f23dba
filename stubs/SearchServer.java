// A stand-in for the reader's web search service, written from its callers (TInputForm case 5,
// TCPMan.HTTPEncode, TDownloader, Common.GetURLList). The emulator is started with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so the address in TInputForm stays as it is
// and requests arrive here in absolute form ("GET http://search.example/... HTTP/1.1").
//   GET .../rawsearch?charset=C&string=Q  searches the folder's files for Q and lists the matches
//   GET /files/<name>                      serves one file of the folder, with "Range: bytes=N-"
// Usage: java stubs/SearchServer.java <port> <folder of text files>   (port 0 = any free port)

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.*;

public class SearchServer {
    private final ServerSocket server;
    private final File folder;
    /** Milliseconds of pause after each 8 KB of a served file (0: none), for a key press mid-download. */
    public volatile int throttle;

    public SearchServer(int port, File folder) {
        if (!folder.isDirectory()) throw new IllegalArgumentException("not a folder: " + folder);
        this.folder = folder;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::acceptLoop, "SearchServer-" + getPort());
        t.start();
    }

    public int getPort() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: java stubs/SearchServer.java <port> <folder of text files>");
            System.exit(2);
        }
        SearchServer s = new SearchServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(s.getPort());
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> handle(c), "SearchServer-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handle(Socket c) {
        try (c) {
            c.setSoTimeout(10000);
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] req = String.valueOf(r.readLine()).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = r.readLine()) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            if (req.length < 2) { send(out, "400 Bad Request", "text/plain", text("Bad request\r\n"), null, true); return; }
            boolean head = req[0].equals("HEAD");
            if (!head && !req[0].equals("GET")) { send(out, "405 Method Not Allowed", "text/plain", text("GET or HEAD only\r\n"), null, true); return; }
            String target = req[1], host = headers.get("host");
            int hash = target.indexOf('#');
            if (hash >= 0) target = target.substring(0, hash);
            if (target.regionMatches(true, 0, "http://", 0, 7)) { // absolute form, as sent through a proxy
                int end = target.indexOf('/', 7), q = target.indexOf('?', 7);
                if (end < 0 || (q >= 0 && q < end)) end = q;
                if (end < 0) end = target.length();
                host = target.substring(7, end);
                target = "/" + target.substring(end).replaceFirst("^/", "");
            }
            if (host != null) host = host.substring(host.indexOf('@') + 1);
            if (host == null || !host.matches("[A-Za-z0-9.:\\[\\]-]+")) host = "search.example";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? "" : target.substring(q + 1);
            if (path.endsWith("/rawsearch")) search(out, query, host, head);
            else if (path.startsWith("/files/")) file(out, path.substring(7), headers.get("range"), head);
            else send(out, "404 Not Found", "text/plain", text("Not found\r\n"), null, head);
        } catch (IOException e) {
            // client went away or timed out: nothing to answer
        }
    }

    private void search(OutputStream out, String rawQuery, String host, boolean head) throws IOException {
        String charsetName = null, raw = "";
        for (String p : rawQuery.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            if (k.equals("charset")) charsetName = v;
            else if (k.equals("string")) raw = v;
        }
        Charset cs;
        try { cs = Charset.forName(charsetName); } catch (RuntimeException e) { cs = StandardCharsets.ISO_8859_1; }
        String query = new String(httpDecode(raw), cs);
        String needle = query.toUpperCase(Locale.ROOT);
        StringBuilder list = new StringBuilder();
        int found = 0;
        File[] files = folder.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            String content = new String(Files.readAllBytes(f.toPath()), cs);
            if (!needle.isEmpty() && content.toUpperCase(Locale.ROOT).contains(needle)) {
                list.append(f.getName()).append(" http://").append(host).append("/files/")
                    .append(urlName(f.getName())).append("\r\n");
                found++;
            }
        }
        String body = "Search results for \"" + query + "\": " + found + " file(s)\r\n"
                + (found == 0 ? "Nothing found.\r\n" : list.toString());
        // no Content-Length, as a script's output: the reader's download of unknown size
        writeHead(out, "200 OK", "text/plain; charset=" + cs.name(), -1, null);
        if (!head) out.write(body.getBytes(cs));
        out.flush();
    }

    /** Undoes TCPMan.HTTPEncode: '+' is a space, "%xx" one byte, anything else literal. */
    static byte[] httpDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') b.write(' ');
            else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else b.write(c); // the request line was read as ISO-8859-1: one char per byte
        }
        return b.toByteArray();
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    /** A file name as it goes into an address: UTF-8, everything but [A-Za-z0-9._~-] as %XX. */
    private static String urlName(String name) {
        StringBuilder s = new StringBuilder();
        for (byte x : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (x & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "._~-".indexOf(c) >= 0) s.append(c);
            else s.append('%').append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }

    private void file(OutputStream out, String rawName, String range, boolean head) throws IOException {
        String name;
        try { name = URLDecoder.decode(rawName.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (RuntimeException e) { name = "/"; }
        File f = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile()) {
            send(out, "404 Not Found", "text/plain", text("Not found\r\n"), null, head);
            return;
        }
        long total = f.length(), from = 0, to = total - 1;
        String status = "200 OK", contentRange = null;
        if (range != null && range.toLowerCase(Locale.ROOT).matches("bytes=\\d+-\\d*")) {
            String[] ft = range.substring(6).split("-", -1);
            from = Long.parseLong(ft[0]);
            if (!ft[1].isEmpty()) to = Math.min(to, Long.parseLong(ft[1]));
            if (from >= total || from > to) {
                send(out, "416 Range Not Satisfiable", "text/plain", new byte[0], "Content-Range: bytes */" + total, head);
                return;
            }
            status = "206 Partial Content";
            contentRange = "Content-Range: bytes " + from + "-" + to + "/" + total;
        }
        long len = to - from + 1;
        writeHead(out, status, "application/octet-stream", len, contentRange);
        if (!head) try (InputStream in = Files.newInputStream(f.toPath())) {
            in.skipNBytes(from);
            byte[] buf = new byte[8192];
            for (int n; len > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, len))) > 0; len -= n) {
                out.write(buf, 0, n);
                if (throttle > 0) try { Thread.sleep(throttle); } catch (InterruptedException e) { return; }
            }
        }
        out.flush();
    }

    private static byte[] text(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    private static void send(OutputStream out, String status, String type, byte[] body, String extra, boolean head) throws IOException {
        writeHead(out, status, type, body.length, extra);
        if (!head) out.write(body);
        out.flush();
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String extra) throws IOException {
        String h = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\n" + (length < 0 ? "" : "Content-Length: " + length + "\r\n")
                + (extra == null ? "" : extra + "\r\n") + "Connection: close\r\n\r\n";
        out.write(h.getBytes(StandardCharsets.US_ASCII));
    }
}
