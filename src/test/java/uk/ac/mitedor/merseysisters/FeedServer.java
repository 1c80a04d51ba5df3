/*
 * Serves one response per connection on a background thread: it reads the request line, skips the
 * headers, counts non-HEAD requests and writes the headers, then the body unless the request was
 * HEAD. A test can change the body and Last-Modified value between requests.
 */
package uk.ac.mitedor.merseysisters;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A one-file HTTP server on 127.0.0.1 that answers every path with the same body. Its headers are
 * lower case, as HTTP/2 servers send them, which is how JSONFeed looks up "last-modified".
 */
public class FeedServer implements Closeable {
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    public final AtomicInteger gets = new AtomicInteger();
    /**
     * Volatile so changes made on the test thread are seen by the serving thread.
     */
    public volatile byte[] body;
    public volatile String lastModified;

    public FeedServer(byte[] body, String lastModified) throws IOException {
        this.body = body;
        this.lastModified = lastModified;
        Thread t = new Thread(this::serve);
        // A daemon thread does not keep the JVM alive if a test never closes the server.
        t.setDaemon(true);
        t.start();
    }

    public FeedServer(String body, String lastModified) throws IOException {
        this(body.getBytes(StandardCharsets.UTF_8), lastModified);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + socket.getLocalPort() + path;
    }

    private void serve() {
        // close() makes accept throw; the exception is caught and this check then ends the loop.
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                boolean head = in.readLine().startsWith("HEAD");
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                if (!head) gets.incrementAndGet();
                OutputStream out = s.getOutputStream();
                // HEAD gets the same content-length as GET, and "connection: close" makes each
                // request use a new connection.
                out.write(("HTTP/1.1 200 OK\r\nlast-modified: " + lastModified + "\r\ncontent-length: " + body.length
                        + "\r\nconnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                if (!head) out.write(body);
            } catch (Exception e) {
                // the socket was closed, or a client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
