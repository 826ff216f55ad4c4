// Stand-in for the Literal API, which can't be had here. Run: java stubs/LiteralApiStub.java PORT
package ai.literal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LiteralApiStub {
    /** What the server took, a line each, as it prints them. */
    public static final List<String> received = new CopyOnWriteArrayList<>();
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private static final Pattern SESSION_PATH = Pattern.compile("/v1/sessions/([^/]+)/(insights|screens|videos)");
    private static final Pattern PART_TYPE = Pattern.compile("Content-Type: (\\S+)");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Literal API stub on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LiteralApiStub::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher session = SESSION_PATH.matcher(path);
        if (exchange.getRequestHeaders().getFirst("Literal-Access-Token-V1") == null) {
            reply(exchange, 401, "{\"error\":\"access token required\"}");
        } else if (path.equals("/v1/sdk/sessions")) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            log("session " + id + " " + new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, String.format("{\"sessionId\":\"%s\",\"sessionMapId\":\"%s\",\"appId\":\"%s\","
                    + "\"deviceId\":\"%s\",\"teamId\":\"%s\",\"initializationTime\":\"%s\"}", id, UUID.randomUUID(),
                    UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), java.time.Instant.now()));
        } else if (!session.matches() || !sessions.contains(session.group(1))) {
            reply(exchange, 404, "{\"error\":\"unknown session\"}");
        } else if (session.group(2).equals("insights")) {
            log("insights " + session.group(1) + " " + new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "{}");
        } else {
            Matcher type = PART_TYPE.matcher(new String(body, StandardCharsets.ISO_8859_1));
            String id = UUID.randomUUID().toString();
            log(session.group(2) + " " + session.group(1) + " " + id + " " + (type.find() ? type.group(1) : "?") + " " + body.length + " bytes");
            reply(exchange, 200, "{\"id\":\"" + id + "\"}");
        }
    }

    private static void log(String line) {
        received.add(line);
        System.out.println(line);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
