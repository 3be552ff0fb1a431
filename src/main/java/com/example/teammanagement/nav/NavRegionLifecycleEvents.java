/*
 * Keeps the shared navigation state in step with the server lifecycle. It clears the state on
 * starting and restores persisted regions and valid graphs once the server has started. Each
 * server tick at END, it drives the scheduler per level, and on stopping it saves regions before
 * clearing everything. Graphs are not written here; they are upserted as they are built.
 */
package com.example.teammanagement.nav;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Restores and saves navigation regions and graphs across server lifecycle events. */
@Mod.EventBusSubscriber(modid = "teammanagement")
public final class NavRegionLifecycleEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRegionLifecycleEvents.class);

    private NavRegionLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Clearing before restore keeps regions, graphs, traffic state and jobs from an earlier
        // server in the same process from leaking in.
        NavRegionManager.clearForServerLifecycle();
        RegionalRoutePlanner.clearGraphs();
        RegionalTrafficCoordinator.clear();
        NavRegionBuildScheduler.clearForTest();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // Regions are restored before their graphs are registered. rebuildLoadedRegions runs
            // last, so freshly built graphs are registered over restored ones. Any failure skips
            // the remaining steps and is only logged.
            NavRegionManager.restoreSnapshot(NavRegionSavedData.get(event.getServer()).snapshot());
            for (PersistentRegionalNavGraph graph : NavGraphSavedData.validForRegions(NavGraphSavedData.get(event.getServer()).graphs())) {
                RegionalRoutePlanner.registerGraph(graph.metadata().dimensionKey(), graph.graph());
            }
            NavRegionGraphBuilder.rebuildLoadedRegions(event.getServer());
        } catch (Throwable t) {
            LOGGER.warn("Failed to restore persisted navigation regions or graphs", t);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each level's scheduler tick runs once per server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        for (ServerLevel level : event.getServer().m_129785_()) {
            NavRegionBuildScheduler.tick(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            // The region snapshot is saved before clearing. If the save fails it is only logged,
            // and the clearing below still runs.
            NavRegionSavedData.get(event.getServer()).replace(NavRegionManager.snapshot());
        } catch (Throwable t) {
            LOGGER.warn("Failed to save persisted navigation regions", t);
        }
        NavRegionManager.clearForServerLifecycle();
        RegionalRoutePlanner.clearGraphs();
        RegionalTrafficCoordinator.clear();
        NavRegionBuildScheduler.clearForTest();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NavRegionManager.clearForServerLifecycle();
        RegionalRoutePlanner.clearGraphs();
        RegionalTrafficCoordinator.clear();
        NavRegionBuildScheduler.clearForTest();
    }
}
