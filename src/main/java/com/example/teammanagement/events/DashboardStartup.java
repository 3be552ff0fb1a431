/*
 * Starts the cortex dashboard server on the configured port when the dashboard config flag is on,
 * then logs that port; ServerStartupEvents calls it after server start.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.CortexDashboardServer;

final class DashboardStartup {
    private DashboardStartup() {}

    static void startIfEnabled() {
        if (!TeamConfig.COMMON.dashboardEnabled.get()) return;

        int port = TeamConfig.COMMON.tacticalCortexDashboardPort.get();
        CortexDashboardServer.start(port);
        TeamManagementMod.LOGGER.info("[Dashboard] Auto-started on port {}", port);
    }
}
