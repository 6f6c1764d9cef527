// A stand-in OPDS server for the app's tests and tries: it serves the catalog
// folder (feeds, books, covers) on 127.0.0.1, answers /search from the feeds'
// entries and /get?book=NAME as an attachment. Plain JDK, raw sockets.
// Run: java stubs/opds/OpdsServer.java PORT stubs/catalog
package opds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpdsServer {
    private static final String ACQUISITION_FEED = "application/atom+xml;profile=opds-catalog;kind=acquisition";
    private static final Pattern ENTRY = Pattern.compile("<entry[\\s>].*?</entry>", Pattern.DOTALL);
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.DOTALL);

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket socket;
    private final File root;
    private final Thread acceptor;

    public OpdsServer(int port, File root) throws IOException {
        this.root = root;
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(this::acceptLoop, "opds-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/" + path;
    }

    public void close() {
        try {
            socket.close();
            acceptor.join(2000);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                Thread t = new Thread(() -> handle(s), "opds-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The method in the request line is never checked, so a HEAD request is answered with
            // a body, unlike HTTP, where a HEAD reply carries headers only.
            String[] line = String.valueOf(in.readLine()).split(" ");
            for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                // headers are read and ignored
            }
            // A missing or malformed request line is not answered with 400 as an HTTP server
            // would. It is served as /, which finds no file and gets 404.
            String target = line.length > 1 ? line[1] : "/";
            requests.add(target);
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceFirst("^/+", "");
            String query = q < 0 ? "" : target.substring(q + 1);
            OutputStream out = s.getOutputStream();
            if (path.equals("search")) {
                send(out, true, ACQUISITION_FEED, null, search(param(query, "q")));
            } else {
                String name = path.equals("get") ? param(query, "book") : null;
                File f = name == null ? find(path) : find("books/" + name);
                if (f == null) {
                    byte[] text = ("Not found: " + target + "\n").getBytes(StandardCharsets.UTF_8);
                    send(out, false, "text/plain; charset=utf-8", null, text);
                } else {
                    String disposition = name == null ? null : "attachment; filename=\"" + name + "\"";
                    send(out, true, contentType(f.getName()), disposition, Files.readAllBytes(f.toPath()));
                }
            }
        } catch (IOException ignored) {
        }
    }

    private File find(String path) {
        if (path.contains("..")) {
            return null;
        }
        File f = new File(root, path);
        if (!f.isFile()) {
            f = new File(root, path.replaceFirst("\\.(images|noimages)$", ""));
        }
        return f.isFile() ? f : null;
    }

    private byte[] search(String query) throws IOException {
        String needle = query.toLowerCase(Locale.ROOT);
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n  <id>urn:stub:search</id>\n"
                + "  <title>Search: " + query.replace("&", "&amp;").replace("<", "&lt;") + "</title>\n"
                + "  <updated>2024-01-01T00:00:00Z</updated>\n");
        File[] files = root.listFiles((dir, n) -> n.endsWith(".xml"));
        Arrays.sort(files);
        Set<String> seen = new HashSet<>();
        for (File f : files) {
            Matcher m = ENTRY.matcher(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            while (m.find()) {
                String entry = m.group();
                Matcher t = TITLE.matcher(entry);
                String title = t.find() ? t.group(1).trim() : "";
                if (entry.contains("http://opds-spec.org/acquisition")
                        && title.toLowerCase(Locale.ROOT).contains(needle) && seen.add(title)) {
                    feed.append("  ").append(entry).append('\n');
                }
            }
        }
        return feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "xml": return "application/atom+xml;profile=opds-catalog";
            case "png": return "image/png";
            case "epub": return "application/epub+zip";
            case "pdf": return "application/pdf";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    private static void send(OutputStream out, boolean found, String type, String disposition, byte[] body)
            throws IOException {
        StringBuilder h = new StringBuilder(found ? "HTTP/1.1 200 OK\r\n" : "HTTP/1.1 404 Not Found\r\n");
        h.append("Content-Type: ").append(type).append("\r\n");
        if (disposition != null) {
            h.append("Content-Disposition: ").append(disposition).append("\r\n");
        }
        h.append("Content-Length: ").append(body.length).append("\r\n");
        h.append("Connection: close\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        OpdsServer server = new OpdsServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println(server.url("root.xml"));
        Thread.currentThread().join();
    }
}
