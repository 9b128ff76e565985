// Stands for the SDK's API server: the suggested-videos search over videos.txt, the click events
// it records, and the solid-colour placeholder images that videos.txt names.
package com.galvera.Galvera.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Reads videos.txt rows at construction, then serves the search, click and image routes on a free
 * loopback port until stop; search answers and video() share one JSON builder.
 */
public final class ApiServer {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String[]> videos = new ArrayList<>();
    private final HttpServer http;

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("videos.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("#")) videos.add(line.trim().split("\\s+"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/search", ex -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : ex.getRequestURI().getQuery().split("&")) query.put(pair.split("=")[0], pair.split("=")[1]);
            int left = Integer.parseInt(query.get("limit"));
            StringJoiner answer = new StringJoiner(",", "[", "]");
            for (String[] v : videos) {
                // Skips the requested id and keeps at most limit other videos in file order, so
                // limit 2 with the first row's id gives rows two and three.
                if (!v[0].equals(query.get("id")) && left-- > 0) answer.add(video(v[0]));
            }
            send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/event/click", ex -> {
            events.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(ex, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/img/", ex -> {
            for (String[] v : videos) {
                if (ex.getRequestURI().getPath().equals("/img/" + v[2] + ".png")) {
                    BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                    for (int i = 0; i < 160 * 90; i++) image.setRGB(i % 160, i / 160, Integer.parseInt(v[2], 16));
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    send(ex, 200, png.toByteArray());
                    return;
                }
            }
            send(ex, 404, new byte[0]);
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The API's JSON of the video with this id, as the search answers it. */
    public String video(String id) {
        for (String[] v : videos) {
            if (v[0].equals(id)) {
                return String.format("{\"id\":%s,\"url\":\"%svideo/%1$s.mp4\",\"thumbnailBaseUrl\":\"%2$simg/\","
                        + "\"thumbnails\":{\"medium\":\"%s.png\"},\"game\":{\"packageName\":\"%s\","
                        + "\"icon\":{\"url\":\"%2$simg/%3$s.png\"}}}", v[0], url(), v[2], v[1]);
            }
        }
        return null;
    }

    public void stop() {
        http.stop(0);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
