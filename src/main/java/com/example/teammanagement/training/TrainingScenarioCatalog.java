/*
 * Holds a fixed, ordered registry of training scenarios, filled once in a static initializer and
 * then only read. Each group helper fixes the scenario class and timeout for its group and builds
 * the structure id by putting the teammanagement namespace in front of the scenario id. All
 * helpers funnel into register, which keys entries by scenario id. Callers look scenarios up by id
 * or take a snapshot of all of them in registration order.
 */
package com.example.teammanagement.training;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * All training scenarios.
 */
public final class TrainingScenarioCatalog {

    /**
     * LinkedHashMap keeps registration order for all(); a duplicate id replaces the earlier
     * definition but keeps its original position.
     */
    private static final Map<String, TrainingScenarioDefinition> SCENARIOS = new LinkedHashMap<>();

    static {

        //
        // CLOSE QUARTERS
        //

        registerCloseQuarters("close_corridor", 30);
        registerCloseQuarters("close_open_field", 30);
        registerCloseQuarters("close_arena_corners", 35);

        // Registered directly because its class, vertical_close_quarters, differs from the
        // close_quarters class that the helper fixes; 800 ticks is 40 seconds at the helper's 20
        // ticks per second.
        register(
            new TrainingScenarioDefinition(
                "close_elevation_mix",
                ResourceLocation.parse("teammanagement:close_elevation_mix"),
                "vertical_close_quarters",
                800
            )
        );

        //
        // VERTICAL TRAINING
        //

        registerAwcapi("awcapi_wall");
        registerAwcapi("awcapi_stall");
        registerAwcapi("awcapi_nonteam");
        registerAwcapi("awcapi_multi_level");
        registerAwcapi("awcapi_diagonal_wall");
        registerAwcapi("awcapi_ladder_gap");
        registerAwcapi("awcapi_narrow_shaft");
        registerAwcapi("awcapi_overhang");

        //
        // TEAM COORDINATION
        //

        registerFlank("flank_parallel_cover");
        registerFlank("flank_triple_avenue");
        registerFlank("flank_deadend_trap");
        registerFlank("flank_high_ground");
        registerFlank("flank_pincer_choke");

        //
        // AMBUSH / SUPPRESSION
        //

        registerAmbushSuppression("ambush_forest_edge");
        registerAmbushSuppression("ambush_tunnel_mouth");
        registerAmbushSuppression("suppression_window_line");
        registerAmbushSuppression("suppression_partial_cover");

        //
        // COMMUNICATION
        //

        registerPing("ping_los_clear");
        registerPing("ping_los_blocked");
        registerPing("ping_multi_level");
        registerPing("ping_spam_zone");
    }

    /**
     * Timeouts are given in seconds and scaled by 20, so 30 becomes 600 ticks and 35 becomes 700.
     */
    private static void registerCloseQuarters(String id, int seconds) {
        register(
            new TrainingScenarioDefinition(
                id,
                ResourceLocation.parse("teammanagement:" + id),
                "close_quarters",
                20 * seconds // seconds to ticks
            )
        );
    }

    /**
     * Every climbing scenario shares an 800-tick timeout, which is 40 seconds.
     */
    private static void registerAwcapi(String id) {
        register(
            new TrainingScenarioDefinition(
                id,
                ResourceLocation.parse("teammanagement:" + id),
                "awcapi_climbing",
                800
            )
        );
    }

    /**
     * Team positioning gets the longest group timeout here: 900 ticks, or 45 seconds.
     */
    private static void registerFlank(String id) {
        register(
            new TrainingScenarioDefinition(
                id,
                ResourceLocation.parse("teammanagement:" + id),
                "team_positioning",
                900
            )
        );
    }

    /**
     * 800 ticks, which is 40 seconds, shared by the ambush and suppression entries.
     */
    private static void registerAmbushSuppression(String id) {
        register(
            new TrainingScenarioDefinition(
                id,
                ResourceLocation.parse("teammanagement:" + id),
                "ambush_suppression",
                800
            )
        );
    }

    /**
     * Ping scenarios use the shortest timeout, 600 ticks, or 30 seconds.
     */
    private static void registerPing(String id) {
        register(
            new TrainingScenarioDefinition(
                id,
                ResourceLocation.parse("teammanagement:" + id),
                "team_ping",
                600
            )
        );
    }

    private TrainingScenarioCatalog() {
    }

    /**
     * The definition's constructor has already checked it, so no null or blank id reaches the map.
     */
    private static void register(TrainingScenarioDefinition definition) {
        SCENARIOS.put(definition.scenarioId(), definition);
    }

    public static Collection<TrainingScenarioDefinition> all() {
        // Returns an unmodifiable copy, so callers cannot change the registry through it.
        return List.copyOf(SCENARIOS.values());
    }

    public static TrainingScenarioDefinition get(String scenarioId) {
        // A null or unknown id both yield null, so callers must null-check the result.
        return scenarioId == null
            ? null
            : SCENARIOS.get(scenarioId);
    }

    public static boolean isEmpty() {
        return SCENARIOS.isEmpty();
    }
}
