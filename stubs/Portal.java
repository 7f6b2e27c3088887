// Stand-in for the optics portal (https://portal.example), which can't be had here: only its workspace
// API, the one call the app's Api makes. Run with no build: java stubs/Portal.java <port> <token>...
// Listens on 127.0.0.1 only; port 0 takes a free one. The port bound is printed on the first line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

public class Portal {
    // The workspace's modules, the kinds the app's icons draw.
    static final List<String> VIEWS = List.of("dashboard", "exams", "sales", "orders", "cash");
    static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        List<String> tokens = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        // GET /api/mobile/workspace?view=<view> with Authorization: Bearer <token>
        server.createContext("/api/mobile/workspace", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization"), view = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&"))
                if (pair.startsWith("view=")) view = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
                answer(exchange, 401, "{\"message\":\"Tu sesión terminó. Inicia sesión de nuevo.\"}");
            else if (!VIEWS.contains(view))
                answer(exchange, 404, "{\"message\":\"Este módulo no existe en tu espacio de trabajo.\"}");
            else {
                // A new portal session for every answer.
                byte[] id = new byte[16]; RANDOM.nextBytes(id);
                answer(exchange, 200, "{\"url\":\"https://portal.example/mobile?view=" + view + "\",\"cookie\":\"mioptica_session="
                        + HexFormat.of().formatHex(id) + "; Path=/; Secure; HttpOnly\"}");
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
