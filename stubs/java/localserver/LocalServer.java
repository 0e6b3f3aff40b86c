/*
 * Stand-in for the outside servers the app calls (licence, purchase reports, web image search,
 * downloads), on 127.0.0.1. Every URL the app calls is a setting (a string resource) that points
 * here. It serves what lies in the folder it is given; the licence server always refuses.
 */
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class LocalServer {

    /** The port that the app's settings point at. */
    public static final int PORT = 8765;

    private static final int THUMBNAIL_WIDTH = 160;

    private final File folder;
    private final HttpServer server;

    public LocalServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licence", exchange -> send(exchange, 403, "licence refused".getBytes()));
        server.createContext("/purchase", this::keepReport);
        server.createContext("/search", this::search);
        server.createContext("/thumb/", this::serveThumbnail);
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

    /**
     * The web image search: the images in the folder whose names hold every word of q, each with
     * its URL, its thumbnail's and its licence (the text of the .txt file of the same name, if any).
     */
    private void search(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/search")) {
            serveFile(exchange);
            return;
        }
        String raw = exchange.getRequestURI().getRawQuery();
        String query = raw == null || !raw.startsWith("q=") ? "" : URLDecoder.decode(raw.substring(2), "UTF-8");
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        List<Map<String, String>> photos = new ArrayList<>();
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (words.isEmpty() || !name.matches(".*\\.(jpe?g|png)") || !words.stream().allMatch(name::contains)) {
                continue;
            }
            Map<String, String> photo = new LinkedHashMap<>();
            String encoded = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            photo.put("url", base + encoded);
            photo.put("thumbnail", base + "thumb/" + encoded);
            File licence = new File(folder, file.getName().replaceFirst("\\.[^.]+$", ".txt"));
            if (licence.isFile()) {
                photo.put("licence", new String(Files.readAllBytes(licence.toPath()), StandardCharsets.UTF_8).trim());
            }
            photos.add(photo);
        }
        send(exchange, 200, new Gson().toJson(Collections.singletonMap("photos", photos)).getBytes(StandardCharsets.UTF_8));
    }

    /** A thumbnail of an image in the folder, THUMBNAIL_WIDTH wide, as JPEG. */
    private void serveThumbnail(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/thumb/".length()));
        BufferedImage image = file.getCanonicalPath().startsWith(folder.getCanonicalPath()) && file.isFile()
                ? ImageIO.read(file) : null;
        if (image == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
        BufferedImage thumbnail = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = thumbnail.createGraphics();
        graphics.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumbnail, "jpg", out);
        send(exchange, 200, out.toByteArray());
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
