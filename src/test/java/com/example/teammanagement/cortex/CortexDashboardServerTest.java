/*
 * Drives the cortex dashboard through the running game. qlearning start opens an HTTP server on
 * Game.DASHBOARD_PORT, and each test talks to it through request with plain HttpURLConnection
 * calls. The tests cover reading config and writing it back, with the write persisted to the
 * common TOML. They also cover metrics counting arena deaths, and a start that fails when the port
 * is already bound. Each test stops the dashboard and the game in finally, so the port is free for
 * the next test.
 */
package com.example.teammanagement.cortex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** The cortex dashboard started by /qlearning in the running game, asked over real HTTP. */
class CortexDashboardServerTest {
    @Test
    void configAndMetricsAnswerAndAPostIsSaved() throws IOException {
        Game game = Game.start("dashboard_world");
        String started = game.run("qlearning start", "qlearning status");
        try {
            String config = request("GET", "/api/config", null);
            // Posting alpha 0.42 must be acknowledged and must also reach the TOML file as
            // tactical_cortex_alpha, which is checked below.
            String posted = request("POST", "/api/config", "{\"alpha\": 0.42}");
            String metrics = request("GET", "/api/metrics", null);
            assertTrue(started.contains("started successfully") && started.contains("RUNNING"), started);
            assertTrue(config.contains("\"learning_rate\"") && config.contains("\"rewards\""), config);
            assertTrue(posted.contains("\"ok\""), posted);
            assertTrue(metrics.contains("\"totalDecisions\""), metrics);
            assertTrue(Files.readString(Game.DIR.resolve("config/team_management/sat-team-common.toml"))
                    .contains("tactical_cortex_alpha = 0.42"));
        } finally {
            // Status after stop must read STOPPED. The check sits in finally, so it runs even when
            // an earlier assertion fails.
            String stopped = game.run("qlearning stop", "qlearning status");
            game.stop();
            assertTrue(stopped.contains("STOPPED"), stopped);
        }
    }

    /** Arena deaths reach the cortex's terminal rewards, which the dashboard's metrics count. */
    @Test
    void aTrainingDeathIsCountedWithItsPenalty() throws IOException {
        Game game = Game.start("dashboard_training_world");
        game.run("qlearning start", "tmtrain build", "tmtrain start");
        try {
            Pattern death = Pattern.compile("\"deaths\":\\s*[1-9]");
            String metrics = "";
            // Polls at most 60 times, 100 ticks apart, so up to 6000 ticks. It stops as soon as
            // the deaths count is nonzero.
            for (int i = 0; i < 60 && !death.matcher(metrics).find(); i++) {
                game.run("tick 100");
                metrics = request("GET", "/api/metrics", null);
            }
            // The average death penalty must be printed as a negative number.
            assertTrue(death.matcher(metrics).find() && metrics.contains("\"avgDeathPenalty\": -"), metrics);
        } finally {
            game.run("tmtrain stop", "qlearning stop");
            game.stop();
        }
    }

    @Test
    void aBusyPortIsReported() throws IOException {
        Game game = Game.start("dashboard_busy_world");
        // This process holds the port open, so the dashboard cannot bind it and status stays
        // STOPPED.
        try (ServerSocket taken = new ServerSocket(Game.DASHBOARD_PORT)) {
            String out = game.run("qlearning start", "qlearning status");
            assertTrue(out.contains("STOPPED") && !out.contains("started successfully"), out);
        } finally {
            game.stop();
        }
    }

    /**
     * Sends one request and returns the response body decoded as UTF-8. When a body is given, it
     * is written before the response is read. An error status makes getInputStream throw, which
     * fails the calling test with IOException.
     */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Game.DASHBOARD_PORT + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
