/*
 * On ServerStartedEvent, logs the verification banner first and then starts the dashboard if the
 * config enables it.
 */
package com.example.teammanagement.events;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 服务器启动后输出 Mixin 验证信息，并按配置启动 Dashboard。
 */
@Mod.EventBusSubscriber(modid = "teammanagement")
public final class ServerStartupEvents {

    private ServerStartupEvents() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MixinVerificationReporter.logVerified();
        DashboardStartup.startIfEnabled();
    }
}
