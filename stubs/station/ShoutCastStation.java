/*
 * Stand-in for the radio station's ShoutCast (v1) server, which cannot be had here. It streams an
 * audio file, looped, to any client, and answers a browser asking for /7.html with the status line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 *
 * Run: java stubs/station/ShoutCastStation.java PORT AUDIO_FILE "SONG TITLE"
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ShoutCastStation {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])), args[2]);
        System.out.println("Station on port " + args[0]);
    }

    public static HttpServer start(int port, byte[] audio, String title) throws IOException {
        AtomicInteger listeners = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", (HttpExchange exchange) -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().equals("/7.html") && agent != null && agent.startsWith("Mozilla")) {
                    int count = listeners.get();
                    // Status, max listeners and bitrate are fixed at 1, 100 and 128 here, whereas
                    // a real server reports its own.
                    byte[] page = ("<html><body>" + count + ",1," + count + ",100," + count + ",128," + title
                            + "</body></html>").getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, page.length);
                    out.write(page);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A real v1 server answers "ICY 200 OK" and can interleave titles, but this sends
                // chunked HTTP with neither.
                exchange.sendResponseHeaders(200, 0);
                listeners.incrementAndGet();
                try {
                    while (true) {
                        out.write(audio);
                    }
                } finally {
                    listeners.decrementAndGet();
                }
            }
        });
        server.start();
        return server;
    }
}
