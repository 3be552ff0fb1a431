/*
 * Serves read-only JSON views of cortex state, plus the config endpoint, over the JDK's embedded
 * HttpServer on the loopback interface. start builds the server and attaches one handler per path.
 * getJson wraps a data source into a GET-only handler that serializes the result with the shared
 * Gson and turns any runtime exception into a 500 JSON error body. rejectMethod answers other
 * verbs with 405 and an Allow header. The volatile server field holds the running instance; start
 * and stop are synchronized, so their check-then-assign steps cannot interleave.
 */
package com.example.teammanagement.cortex;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.cortex.dashboard.handlers.ConfigHandler;
import com.example.teammanagement.cortex.terrain.TerrainQTable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Embedded HTTP dashboard of the Cortex, bound to the loopback address only.
 *
 * GET  /                -> list of the endpoints below
 * GET  /api/config      -> cortex settings (ConfigHandler); POST changes them and saves the config file
 * GET  /api/metrics     -> CortexSharedState.getGlobalMetrics()
 * GET  /api/decisions   -> CortexSharedState.getRecentDecisions(limit), newest first; ?limit=1..1000, default 50
 * GET  /api/terrain     -> TerrainQTable.getDashboardStats()
 */
public class CortexDashboardServer {

    /**
     * Special floating-point values let NaN or infinite metric values serialize; without it Gson
     * throws on them and the endpoint would answer 500.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .setPrettyPrinting()
            .create();
    private static final int DEFAULT_DECISION_LIMIT = 50;
    /**
     * Upper bound for ?limit; decisionLimit clamps into 1..1000.
     */
    private static final int MAX_DECISION_LIMIT = 1000;
    private static final List<String> ENDPOINTS =
            List.of("/api/config", "/api/metrics", "/api/decisions", "/api/terrain");

    /**
     * Volatile so isRunning, which takes no lock, sees the latest start or stop.
     */
    private static volatile HttpServer server;

    /** Starts the dashboard; does nothing if it is already running. A failure is logged and leaves it stopped. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            // A backlog of 0 asks for the system default; binding to loopback keeps the port off
            // other interfaces.
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // One ConfigHandler instance serves every config request.
            ConfigHandler config = new ConfigHandler();
            s.createContext("/api/config", exchange -> {
                String method = exchange.getRequestMethod();
                if ("GET".equals(method) || "POST".equals(method)) config.handle(exchange);
                else rejectMethod(exchange, "GET, POST");
            });
            s.createContext("/api/metrics", getJson(exchange -> CortexSharedState.getGlobalMetrics()));
            s.createContext("/api/decisions", getJson(exchange ->
                    CortexSharedState.getRecentDecisions(decisionLimit(exchange))));
            s.createContext("/api/terrain", getJson(exchange -> TerrainQTable.getDashboardStats()));
            HttpHandler index = getJson(exchange -> Map.of("endpoints", ENDPOINTS));
            // HttpServer picks the context with the longest matching path prefix, so "/" receives
            // every path outside the /api contexts; only the exact "/" gets the index, and
            // anything else, such as /api/unknown, gets a bodiless 404.
            s.createContext("/", exchange -> {
                if ("/".equals(exchange.getRequestURI().getPath())) {
                    index.handle(exchange);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            });
            s.start();
            // Assigned only after s.start() succeeds, so a failed start leaves server null and a
            // later start can retry.
            server = s;
            TeamManagementMod.LOGGER.info("[Dashboard] Listening on http://localhost:{}", port);
        } catch (IOException | RuntimeException e) {
            TeamManagementMod.LOGGER.error("[Dashboard] Could not start on port {}: {}", port, e.toString());
        }
    }

    /** Stops the dashboard and releases its port; does nothing if it is not running. */
    public static synchronized void stop() {
        HttpServer s = server;
        if (s == null) return;
        // Cleared before stopping so isRunning reports false at once; stop(0) does not wait for
        // open exchanges.
        server = null;
        s.stop(0);
        TeamManagementMod.LOGGER.info("[Dashboard] Stopped");
    }

    public static boolean isRunning() {
        return server != null;
    }

    private static HttpHandler getJson(Function<HttpExchange, Object> source) {
        return exchange -> {
            if (!"GET".equals(exchange.getRequestMethod())) {
                rejectMethod(exchange, "GET");
                return;
            }
            String json;
            int status = 200;
            try {
                json = GSON.toJson(source.apply(exchange));
            } catch (RuntimeException e) {
                TeamManagementMod.LOGGER.warn("[Dashboard] {} failed: {}", exchange.getRequestURI().getPath(), e.toString());
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("status", "error");
                // String.valueOf turns a null message into "null", so the key still appears, since
                // this Gson omits null values.
                error.put("message", String.valueOf(e.getMessage()));
                json = GSON.toJson(error);
                status = 500;
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Length is the UTF-8 byte count, not the character count, so multi-byte characters do
            // not truncate the body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        };
    }

    /**
     * A length of -1 sends headers with no body.
     */
    private static void rejectMethod(HttpExchange exchange, String allowed) throws IOException {
        exchange.getResponseHeaders().set("Allow", allowed);
        exchange.sendResponseHeaders(405, -1);
        exchange.close();
    }

    /**
     * The first limit parameter that parses wins and is clamped: limit=5000 gives 1000, limit=0
     * gives 1. An unparsable one such as limit=abc is skipped, and with none left the result is
     * 50.
     */
    private static int decisionLimit(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (!param.startsWith("limit=")) continue;
                try {
                    int limit = Integer.parseInt(param.substring("limit=".length()));
                    return Math.max(1, Math.min(MAX_DECISION_LIMIT, limit));
                } catch (NumberFormatException ignored) {}
            }
        }
        return DEFAULT_DECISION_LIMIT;
    }
}
