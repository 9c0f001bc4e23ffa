// Stand-in for the game's voice-clip server (a remote server that cannot be had here): a small JDK
// HTTP server on 127.0.0.1. A multipart POST (userfile, user_id, hash_key, gameId, os, location)
// stores the file under a new name and answers {"name":"..."}; a GET with name=... serves that
// file as application/octet-stream, or 404 when there is none. An upload without a file or a
// user id is refused with 400.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceServer {
    private final HttpServer server;
    private final File storeDir;
    private final AtomicInteger counter = new AtomicInteger();

    public VoiceServer(File storeDir) throws IOException {
        this.storeDir = storeDir;
        storeDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/voice";
    }

    public File file(String name) {
        return new File(storeDir, new File(name).getName());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> parts = parseMultipart(exchange.getRequestBody().readAllBytes(),
                    type == null ? "" : type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
            String user = parts.get("user_id");
            if (parts.get("userfile") == null || user == null || user.isEmpty()) {
                reply(exchange, 400, "application/json", "{\"error\":\"missing file or user\"}".getBytes());
                return;
            }
            String name = "voice_" + counter.incrementAndGet() + ".m4a";
            Files.write(file(name).toPath(), parts.get("userfile").getBytes(StandardCharsets.ISO_8859_1));
            System.out.println("[voice server] stored " + name + " from user " + user);
            reply(exchange, 200, "application/json", ("{\"name\":\"" + name + "\"}").getBytes());
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        String name = query == null ? "" : query.replaceAll("(^|.*&)name=([^&]*).*", "$2");
        File file = file(name);
        if (name.isEmpty() || !file.isFile()) {
            reply(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** Part name to content, kept byte for byte in ISO-8859-1. */
    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd || !part.endsWith("\r\n")) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            parts.put(name, part.substring(headerEnd + 4, part.length() - 2));
        }
        return parts;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
