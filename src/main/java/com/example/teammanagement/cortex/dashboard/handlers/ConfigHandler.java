/*
 * Serves the tactical-cortex settings over HTTP as JSON. A GET answers with the current switch,
 * learning and exploration values, plus a nested map of reward weights read from
 * TeamConfig.COMMON. A POST reads a JSON object, sets whichever known keys it contains, saves the
 * config spec and answers {"status":"ok"}; if anything in that path throws, it answers 400 with
 * the exception message instead. Only GET and POST are acted on.
 */
package com.example.teammanagement.cortex.dashboard.handlers;

import com.example.teammanagement.config.TeamConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigHandler implements HttpHandler {
    /**
     * Pretty printing shapes the GET body; the same instance also parses POST bodies and escapes
     * error messages.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            // LinkedHashMap keeps insertion order, so the JSON keys come out in the order they are
            // put here.
            Map<String, Object> config = new LinkedHashMap<>();
            // These top-level values are read without safeGet, so if one of these reads throws,
            // the exception propagates out of handle.
            config.put("enabled", TeamConfig.COMMON.enableTacticalCortex.get());
            config.put("tick_interval", TeamConfig.COMMON.tacticalCortexTickInterval.get());
            config.put("learning_rate", TeamConfig.COMMON.tacticalCortexAlpha.get());
            config.put("initial_epsilon", TeamConfig.COMMON.tacticalCortexEpsilon.get());
            config.put("epsilon_decay", TeamConfig.COMMON.tacticalCortexEpsilonDecay.get());
            config.put("min_epsilon", TeamConfig.COMMON.tacticalCortexMinEpsilon.get());

            Map<String, Object> rewards = new LinkedHashMap<>();
            // Each reward goes through safeGet, so if reading it throws, the literal beside it is
            // reported instead of failing the request.
            rewards.put("reward_high_ground", safeGet(() -> TeamConfig.COMMON.cortexRewardHighGround.get(), 2.0D));
            rewards.put("penalty_enemy_looking", safeGet(() -> TeamConfig.COMMON.cortexPenaltyEnemyLooking.get(), -0.5D));
            rewards.put("reward_shield_break", safeGet(() -> TeamConfig.COMMON.cortexRewardShieldBreak.get(), 25.0D));
            rewards.put("penalty_health_lost_mult", safeGet(() -> TeamConfig.COMMON.cortexPenaltyHealthLostMult.get(), 100.0D));
            rewards.put("reward_revive_success", safeGet(() -> TeamConfig.COMMON.cortexRewardReviveSuccess.get(), 15.0D));
            rewards.put("reward_revive_progress", safeGet(() -> TeamConfig.COMMON.cortexRewardReviveProgress.get(), 2.0D));
            rewards.put("penalty_revive_false", safeGet(() -> TeamConfig.COMMON.cortexPenaltyReviveFalse.get(), -5.0D));
            rewards.put("reward_weapon_match", safeGet(() -> TeamConfig.COMMON.cortexRewardWeaponMatch.get(), 50.0D));
            rewards.put("penalty_weapon_mismatch", safeGet(() -> TeamConfig.COMMON.cortexPenaltyWeaponMismatch.get(), -20.0D));
            rewards.put("reward_range_fallback", safeGet(() -> TeamConfig.COMMON.cortexRewardRangeFallback.get(), 1.0D));
            rewards.put("reward_floor_clip", safeGet(() -> TeamConfig.COMMON.cortexRewardFloorClip.get(), -50.0D));
            rewards.put("penalty_time_pressure", safeGet(() -> TeamConfig.COMMON.cortexPenaltyTimePressure.get(), -0.05D));
            config.put("rewards", rewards);

            String response = GSON.toJson(config);
            // The length sent below is the UTF-8 byte count, not the string length, so non-ASCII
            // text still matches the body.
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);

            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Headers must be set before sendResponseHeaders, and with a positive length the body
            // must then be exactly that many bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } else if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                // The body is read as a generic JsonObject, so any key may appear and only the
                // known ones below are acted on. A body that is not a JSON object throws and ends
                // in the 400 reply.
                JsonObject json = GSON.fromJson(reader, JsonObject.class);

                // POST uses the keys "alpha" and "decay" for the settings that GET reports as
                // "learning_rate" and "epsilon_decay". The other GET top-level values have no POST
                // key.
                if (json.has("alpha")) {
                    TeamConfig.COMMON.tacticalCortexAlpha.set(json.get("alpha").getAsDouble());
                }
                if (json.has("decay")) {
                    TeamConfig.COMMON.tacticalCortexEpsilonDecay.set(json.get("decay").getAsDouble());
                }
                // Rewards are read only when "rewards" is a JSON object, and each key uses the
                // same name that GET reports. A value that getAsDouble cannot read throws into the
                // 400 reply.
                if (json.has("rewards") && json.get("rewards").isJsonObject()) {
                    JsonObject r = json.getAsJsonObject("rewards");
                    if (r.has("reward_high_ground")) TeamConfig.COMMON.cortexRewardHighGround.set(r.get("reward_high_ground").getAsDouble());
                    if (r.has("penalty_enemy_looking")) TeamConfig.COMMON.cortexPenaltyEnemyLooking.set(r.get("penalty_enemy_looking").getAsDouble());
                    if (r.has("reward_shield_break")) TeamConfig.COMMON.cortexRewardShieldBreak.set(r.get("reward_shield_break").getAsDouble());
                    if (r.has("penalty_health_lost_mult")) TeamConfig.COMMON.cortexPenaltyHealthLostMult.set(r.get("penalty_health_lost_mult").getAsDouble());
                    if (r.has("reward_revive_success")) TeamConfig.COMMON.cortexRewardReviveSuccess.set(r.get("reward_revive_success").getAsDouble());
                    if (r.has("reward_revive_progress")) TeamConfig.COMMON.cortexRewardReviveProgress.set(r.get("reward_revive_progress").getAsDouble());
                    if (r.has("penalty_revive_false")) TeamConfig.COMMON.cortexPenaltyReviveFalse.set(r.get("penalty_revive_false").getAsDouble());
                    if (r.has("reward_weapon_match")) TeamConfig.COMMON.cortexRewardWeaponMatch.set(r.get("reward_weapon_match").getAsDouble());
                    if (r.has("penalty_weapon_mismatch")) TeamConfig.COMMON.cortexPenaltyWeaponMismatch.set(r.get("penalty_weapon_mismatch").getAsDouble());
                    if (r.has("reward_range_fallback")) TeamConfig.COMMON.cortexRewardRangeFallback.set(r.get("reward_range_fallback").getAsDouble());
                    if (r.has("reward_floor_clip")) TeamConfig.COMMON.cortexRewardFloorClip.set(r.get("reward_floor_clip").getAsDouble());
                    if (r.has("penalty_time_pressure")) TeamConfig.COMMON.cortexPenaltyTimePressure.set(r.get("penalty_time_pressure").getAsDouble());
                }

                // Saved once, after every key in this request has been set.
                TeamConfig.SPEC.save();

                String response = "{\"status\":\"ok\"}";
                byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } catch (Exception e) {
                // The message is JSON-escaped so quotes in it cannot break the response
                String error = "{\"status\":\"error\", \"message\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}";
                byte[] bytes = error.getBytes(StandardCharsets.UTF_8);
                // Any exception from parsing, setting or saving ends here, and the reply is 400
                // whatever its cause.
                exchange.sendResponseHeaders(400, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }
    }

    /**
     * Returns the getter's value, or fallback if the getter throws anything; Errors are included,
     * since Throwable is caught.
     */
    private static double safeGet(ConfigGetter getter, double fallback) {
        try {
            return getter.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Lets safeGet take a lambda that returns a primitive double.
     */
    @FunctionalInterface
    private interface ConfigGetter {
        double get();
    }
}
