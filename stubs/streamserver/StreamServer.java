/*
 * Stand-in for the broadcaster's stream servers, which can't be had here. A small HTTP server on
 * 127.0.0.1 that serves the files of one folder byte for byte (Content-Length, Range), and under
 * /live/NAME an endless stream of the file NAME with ICY metadata whose StreamTitle cycles through
 * the titles given, one title each time the audio starts over.
 *
 * Run: java stubs/streamserver/StreamServer.java PORT FOLDER [TITLE ...]
 */
package streamserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

public class StreamServer implements Closeable {
    /** Audio bytes between two ICY metadata blocks. */
    static final int META_INTERVAL = 8000;

    private final ServerSocket socket;
    private final Path folder;
    private final String[] titles;

    public StreamServer(int port, Path folder, String... titles) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder.toAbsolutePath().normalize();
        this.titles = titles;
        Thread acceptor = new Thread(this::accept, "stream-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Serving " + server.folder + " on http://127.0.0.1:" + server.port() + "/ (live: /live/FILE)");
        Thread.currentThread().join();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "stream-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            // Only the path is taken from the request line, so the method is ignored and a HEAD
            // request gets the whole body, unlike an HTTP server, which sends the headers only;
            // any query string also stays part of the file name.
            String path = in.readLine().split(" ")[1];
            String range = null;
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("range: bytes=")) range = line.substring("range: bytes=".length());
                if (lower.startsWith("icy-metadata: 1")) icy = true;
            }
            OutputStream out = client.getOutputStream();
            boolean live = path.startsWith("/live/");
            Path file = folder.resolve(path.substring(live ? "/live/".length() : 1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                head(out, "404 Not Found", "Content-Length: 0");
            } else if (live) {
                stream(out, Files.readAllBytes(file), icy);
            } else {
                send(out, Files.readAllBytes(file), range, file.toString().endsWith(".png") ? "image/png" : "audio/mpeg");
            }
        } catch (IOException | RuntimeException e) {
            // The client went away.
        }
    }

    private static void head(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n" + headers + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** An on-demand file, whole or the one byte range asked for. */
    private static void send(OutputStream out, byte[] data, String range, String type) throws IOException {
        int start = 0;
        int end = data.length - 1;
        String status = "200 OK";
        String headers = "Content-Type: " + type + "\r\nAccept-Ranges: bytes";
        if (range != null) {
            String[] bounds = range.trim().split("-", -1);
            // A suffix range such as bytes=-500 fails to parse here, and the connection closes
            // with no response, where an HTTP server sends either the last 500 bytes or the whole
            // file.
            start = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
            if (start > end) {
                head(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + data.length);
                return;
            }
            status = "206 Partial Content";
            headers += "\r\nContent-Range: bytes " + start + "-" + end + "/" + data.length;
        }
        head(out, status, headers + "\r\nContent-Length: " + (end - start + 1));
        out.write(data, start, end - start + 1);
    }

    /** The audio over and over, with a StreamTitle block every META_INTERVAL bytes when asked for. */
    private void stream(OutputStream out, byte[] audio, boolean icy) throws IOException {
        head(out, "200 OK", "Content-Type: audio/mpeg" + (icy ? "\r\nicy-metaint: " + META_INTERVAL : ""));
        String sentTitle = null;
        for (long sent = 0; ; ) {
            int offset = (int) (sent % audio.length);
            int length = audio.length - offset;
            if (icy) length = Math.min(length, META_INTERVAL - (int) (sent % META_INTERVAL));
            out.write(audio, offset, length);
            sent += length;
            if (icy && sent % META_INTERVAL == 0) {
                String title = titles.length == 0 ? "" : titles[(int) (sent / audio.length % titles.length)];
                if (title.equals(sentTitle)) {
                    out.write(0);
                } else {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    byte[] block = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
                    out.write(block.length / 16);
                    out.write(block);
                    sentTitle = title;
                }
            }
        }
    }
}
