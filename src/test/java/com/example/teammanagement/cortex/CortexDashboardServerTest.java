package com.example.teammanagement.cortex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.config.TeamConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CortexDashboardServerTest {

    @AfterEach
    void tearDown() {
        CortexDashboardServer.stop();
        TeamConfig.SPEC.setConfig(null);
    }

    @Test
    void configGetAndPostSavesTheFile(@TempDir Path dir) throws IOException {
        Path file = new ModConfig(ModConfig.Type.COMMON, TeamConfig.SPEC, "cortex.toml").load(dir);
        int port = freePort();
        CortexDashboardServer.start(port);
        assertTrue(CortexDashboardServer.isRunning());

        JsonObject config = JsonParser.parseString(request(port, "GET", "/api/config", null)).getAsJsonObject();
        assertEquals(TeamConfig.COMMON.tacticalCortexAlpha.get(), config.get("learning_rate").getAsDouble());
        assertTrue(config.getAsJsonObject("rewards").has("reward_high_ground"));

        String answer = request(port, "POST", "/api/config", "{\"alpha\": 0.42}");
        assertEquals("ok", JsonParser.parseString(answer).getAsJsonObject().get("status").getAsString());
        assertEquals(0.42, TeamConfig.COMMON.tacticalCortexAlpha.get());
        assertTrue(Files.readString(file).contains("0.42"));
    }

    @Test
    void metricsAnswerWithTheGlobalMetrics() throws IOException {
        CortexSharedState.recordTerminalReward(true, 10.0);
        int port = freePort();
        CortexDashboardServer.start(port);
        CortexDashboardServer.start(port); // a second start is harmless

        JsonObject metrics = JsonParser.parseString(request(port, "GET", "/api/metrics", null)).getAsJsonObject();
        assertTrue(metrics.has("totalDecisions"));
        assertTrue(metrics.getAsJsonObject("terminalRewards").get("kills").getAsLong() >= 1);
        assertTrue(JsonParser.parseString(request(port, "GET", "/api/decisions", null)).isJsonArray());
        assertTrue(JsonParser.parseString(request(port, "GET", "/api/terrain", null)).getAsJsonObject().has("OPEN_FIELD"));

        CortexDashboardServer.stop();
        assertFalse(CortexDashboardServer.isRunning());
        new ServerSocket(port).close(); // the port is released
    }

    @Test
    void busyPortLeavesItStopped() throws IOException {
        try (ServerSocket taken = new ServerSocket(0)) {
            CortexDashboardServer.start(taken.getLocalPort());
            assertFalse(CortexDashboardServer.isRunning());
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String request(int port, String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
