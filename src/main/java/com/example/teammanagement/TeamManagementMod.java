package com.example.teammanagement;

import com.example.teammanagement.command.TeamCommands;
import com.example.teammanagement.commands.CortexCommands;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.integration.SoundAttractIntegrator;
import com.example.teammanagement.team.TeamCombatEvents;
import com.example.teammanagement.team.TeamGlowHighlighter;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamTargetingEvents;
import com.example.teammanagement.training.TrainingCommands;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Main Team Management Mod class
 */
@Mod("teammanagement")
public class TeamManagementMod {
    public static final String MOD_ID = "teammanagement";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Order matters: the file move runs before registerConfig, so an existing config is already
     * under the team_management/ path that the registration points to.
     */
    public TeamManagementMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // Register setup
        modEventBus.addListener(this::commonSetup);

        // Register mod items
        com.example.teammanagement.registry.ModItems.REGISTER.register(modEventBus);

        // Register custom sounds
        com.example.teammanagement.registry.ModSounds.REGISTER.register(modEventBus);

        // One-time migration: move sat-team-common.toml from config/ to config/team_management/
        migrateConfigFile();

        // Register config
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC,
                "team_management/sat-team-common.toml");

        // Register to forge event bus
        MinecraftForge.EVENT_BUS.register(this);
        // Passing a Class registers that class's static @SubscribeEvent methods; passing this
        // registers the instance methods of this mod.
        MinecraftForge.EVENT_BUS.register(TeamManager.class);
        MinecraftForge.EVENT_BUS.register(TeamCombatEvents.class);

        // Register Sound Attraction integration
        MinecraftForge.EVENT_BUS.register(SoundAttractIntegrator.class);

        // Register targeting guidance
        MinecraftForge.EVENT_BUS.register(TeamTargetingEvents.class);
        MinecraftForge.EVENT_BUS.register(TeamGlowHighlighter.class);
    }

    /**
     * migrateConfig reads a config value, so it runs in common setup, once the config is loaded,
     * rather than in the constructor.
     */
    private void commonSetup(final FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            com.example.teammanagement.network.NetworkHandler.init();
            SoundAttractIntegrator.initReflection();
            migrateConfig();
        });
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        TeamCommands.register(event.getDispatcher());
        CortexCommands.register(event.getDispatcher());
        TrainingCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Only LivingEntity joins that pass the level check reach TeamManager; le is bound only on
        // that path.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof net.minecraft.world.entity.LivingEntity le)) return;
        TeamManager.onEntityJoin(le);
    }

    // ==================== Config migration ====================
    /** Parse major.minor.patch into int[] {major, minor, patch}; returns zeros if any part fails to parse. */
    private static int[] parseVer(String v) {
        try {
            String[] p = v.split("\\.");
            int major = p.length > 0 ? Integer.parseInt(p[0]) : 0;
            int minor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            int patch = p.length > 2 ? Integer.parseInt(p[2]) : 0;
            return new int[]{major, minor, patch};
        } catch (Exception e) {
            return new int[]{0, 0, 0};
        }
    }

    /** True if version {@code first} is older than version {@code second}. */
    private static boolean lessThan(String first, String second) {
        // Compares part by part, not as text. "1.10.0" is not older than "1.6.1", because 10 > 6.
        // Unparseable versions count as 0.0.0, which is older than any real version.
        int[] firstVersion = parseVer(first);
        int[] secondVersion = parseVer(second);
        if (firstVersion[0] != secondVersion[0])
            return firstVersion[0] < secondVersion[0];
        if (firstVersion[1] != secondVersion[1])
            return firstVersion[1] < secondVersion[1];
        return firstVersion[2] < secondVersion[2];
    }

    /**
     * If the user's config_version string parses to a version older than 1.6.1, rewrite it to "1.6.1"
     */
    private static void migrateConfig() {
        String ver = TeamConfig.COMMON.configVersion.get();
        String target = "1.6.1";
        // Unparseable values become 0.0.0 and are rewritten too. Versions at or above 1.6.1 are
        // left alone.
        if (lessThan(ver, target)) {
            LOGGER.warn("[Config] Migrating config_version {} -> {}. New HUD/overlay options will auto-populate.", ver, target);
            TeamConfig.COMMON.configVersion.set(target);
        }
    }

    /**
     * One-time migration: move sat-team-common.toml from config/ to config/team_management/
     */
    private static void migrateConfigFile() {
        // Only IOException is caught. A failure is logged and startup continues.
        try {
            java.nio.file.Path configDir = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get();
            java.nio.file.Path oldConfig = configDir.resolve(CONFIG_FILENAME);
            java.nio.file.Path newConfigDir = configDir.resolve(CONFIG_SUBFOLDER);
            java.nio.file.Path newConfig = newConfigDir.resolve(CONFIG_FILENAME);

            // If a file already exists at the new path it wins, and any file still in config/ is
            // left untouched.
            if (java.nio.file.Files.exists(newConfig)) {
                // Already migrated, nothing to do
                return;
            }

            if (!java.nio.file.Files.exists(oldConfig)) {
                // No old config to migrate, Forge will create new one at new path on first start
                return;
            }

            // Create new config directory
            java.nio.file.Files.createDirectories(newConfigDir);

            // Move old config to new location
            java.nio.file.Files.move(oldConfig, newConfig, java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            // The .bak file is handled only after the main file has moved. If that later move
            // fails, the main move stays done and the catch still logs a failure.
            LOGGER.info("[Config] Migrated config file from {} to {}", oldConfig, newConfig);

            // Also move the old .bak file if it exists
            java.nio.file.Path oldBak = configDir.resolve(CONFIG_FILENAME + ".bak");
            if (java.nio.file.Files.exists(oldBak)) {
                java.nio.file.Files.move(oldBak, newConfigDir.resolve(CONFIG_FILENAME + ".bak"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (java.io.IOException e) {
            LOGGER.error("[Config] Failed to migrate config file: {}", e.getMessage());
        }
    }

    /**
     * These two must stay in step with the path passed to registerConfig, or the move targets a
     * location Forge never reads.
     */
    private static final String CONFIG_FILENAME = "sat-team-common.toml";
    private static final String CONFIG_SUBFOLDER = "team_management";
}
