package com.torvara.songs.zahrahits;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the web host and the Shoutcast station that the app's track list names: a small
 * HTTP server on localhost. It serves the files of stubs/www, streams one of them endlessly at
 * /live, and answers /7.html with the station's status from its own state.
 */
public final class StubServer implements Closeable {
    private final ServerSocket socket;
    private final File folder;
    private final String streamFile;
    private final int maxListeners;
    private final int bitrate;
    private final Set<String> uniqueListeners = new HashSet<>();
    private final Thread acceptor;
    private int currentListeners;
    private int peakListeners;

    StubServer(int port, File folder, String streamFile, int maxListeners, int bitrate) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.streamFile = streamFile;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        acceptor = new Thread(this::accept, "StubServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Serves stubs/www (the project folder is the working directory) and streams hit.mp3. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File("stubs/www"), "hit.mp3", 32, 32);
    }

    @Override
    public void close() {
        try {
            socket.close();
            // The port still takes connections until the thread blocked in accept has left it.
            acceptor.join();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "StubServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            // Only the path of the request line is used; the method and headers are ignored. A
            // HEAD request therefore gets a body here as well, unlike HTTP, where the answer to
            // HEAD carries none.
            String request = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String path = request == null ? "/" : request.split(" ")[1];
            OutputStream out = c.getOutputStream();
            if (path.equals("/live")) {
                stream(c, out);
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    respond(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                } else {
                    respond(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** The song file again and again, at about the configured bitrate, while the client listens. */
    private void stream(Socket client, OutputStream out) throws IOException {
        File file = new File(folder, streamFile);
        synchronized (this) {
            if (!file.isFile() || currentListeners >= maxListeners) {
                respond(out, "503 Service Unavailable", "text/html", new byte[0]);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            byte[] song = Files.readAllBytes(file.toPath());
            int chunk = bitrate * 1000 / 8;
            while (!socket.isClosed()) {
                for (int at = 0; at < song.length; at += chunk) {
                    out.write(song, at, Math.min(chunk, song.length - at));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** The Shoutcast status page: current,status,peak,max,unique,bitrate,song title. */
    synchronized String statusPage() {
        // The status is 1 whenever the streamed file exists, whereas a Shoutcast server reports in
        // this field whether a source feeds the stream.
        int status = new File(folder, streamFile).isFile() ? 1 : 0;
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle() + "</body></html>";
    }

    /** The title that a playlist file of the folder gives the streamed file (#EXTINF), or its name. */
    private String songTitle() {
        File[] lists = folder.listFiles((dir, name) -> name.endsWith(".m3u"));
        for (File list : lists == null ? new File[0] : lists) {
            try {
                List<String> lines = Files.readAllLines(list.toPath(), StandardCharsets.UTF_8);
                for (int i = 1; i < lines.size(); i++) {
                    if (lines.get(i).trim().endsWith("/" + streamFile) && lines.get(i - 1).startsWith("#EXTINF:")) {
                        return lines.get(i - 1).substring(lines.get(i - 1).indexOf(',') + 1).trim();
                    }
                }
            } catch (IOException ignored) {
            }
        }
        return streamFile;
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }
}
