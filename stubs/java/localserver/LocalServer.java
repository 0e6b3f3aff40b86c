/*
 * Stand-in for the outside servers the app calls (licence, purchase reports, downloads), on
 * 127.0.0.1. Every URL the app calls is a setting (a string resource) that points here. It serves
 * what lies in the folder it is given; the licence server always refuses.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class LocalServer {

    /** The port that the app's settings point at. */
    public static final int PORT = 8765;

    private final File folder;
    private final HttpServer server;

    public LocalServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licence", exchange -> send(exchange, 403, "licence refused".getBytes()));
        server.createContext("/purchase", this::keepReport);
        server.createContext("/", this::serveFile);
    }

    public LocalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The purchase reports received, one JSON a line. */
    public File reportsFile() {
        return new File(folder, "purchase-reports.txt");
    }

    private void keepReport(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (this) {
            try (FileOutputStream out = new FileOutputStream(reportsFile(), true)) {
                out.write(body);
                out.write('\n');
            }
        }
        send(exchange, 200, new byte[0]);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new LocalServer(new File(args.length > 0 ? args[0] : "."), PORT).start();
        System.out.println("serving on http://127.0.0.1:" + PORT + "/");
    }
}
