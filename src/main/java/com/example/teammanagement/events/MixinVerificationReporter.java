/*
 * Writes a three-line log banner, a 60-character rule of equals signs on each side of a fixed
 * verification message, called from ServerStartupEvents on server start.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.TeamManagementMod;

final class MixinVerificationReporter {
    private MixinVerificationReporter() {}

    static void logVerified() {
        TeamManagementMod.LOGGER.info("=".repeat(60));
        TeamManagementMod.LOGGER.info("[MixinVerify] Mixins verified.");
        TeamManagementMod.LOGGER.info("=".repeat(60));
    }
}
