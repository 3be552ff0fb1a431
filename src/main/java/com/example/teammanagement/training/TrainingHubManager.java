package com.example.teammanagement.training;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager for the shared training hub area in the overworld.
 * 
 * The hub is a neutral zone where players can wait before being teleported to arenas.
 * Only one hub exists per game world.
 */
public final class TrainingHubManager {
    
    /**
     * Messages from this class are logged under the "TrainingHub" logger name.
     */
    private static final Logger LOGGER = LogManager.getLogger("TrainingHub");
    
    /**
     * Stays null until setHubPositionNearArena or buildHub assigns it. teleportPlayerToHub reads
     * it only after hubBuilt is true, and by then buildHub has set it.
     */
    private static BlockPos hubOrigin = null;
    private static ResourceKey<Level> hubDimension = null;
    /**
     * Nothing in this class ever resets this flag, so buildHub places blocks at most once while
     * the class is loaded.
     */
    private static boolean hubBuilt = false;
    
    /**
     * Stores the original position before teleporting to training hub
     */
    private static final Map<UUID, Vec3> PLAYER_ORIGINAL_POS = new ConcurrentHashMap<>();
    /**
     * Written and removed together with PLAYER_ORIGINAL_POS. returnPlayerToOriginalPosition needs
     * both entries before it moves a player.
     */
    private static final Map<UUID, ResourceKey<Level>> PLAYER_ORIGINAL_DIM = new ConcurrentHashMap<>();
    
    /**
     * Tracks which players are currently in the hub
     */
    private static final Map<UUID, Boolean> PLAYERS_IN_HUB = new ConcurrentHashMap<>();
    
    private static final String HUB_TEMPLATE_ID = "teammanagement:training_hub";
    private static final int HUB_SIZE_X = 32;
    private static final int HUB_SIZE_Z = 32;
    
    /**
     * Checks if the hub has been built
     */
    public static boolean isHubBuilt() {
        return hubBuilt;
    }
    
    /**
     * Checks if a player is currently in the training hub
     */
    public static boolean isPlayerInHub(UUID playerId) {
        // Unknown players read as false. teleportPlayerToArena stores false rather than removing
        // the entry, so an entry can exist and still be false.
        return PLAYERS_IN_HUB.getOrDefault(playerId, false);
    }
    
    /**
     * Builds the training hub in the overworld if it doesn't exist.
     * 
     * @param server The Minecraft server
     * @return true if hub was built successfully
     */
    public static boolean buildHub(MinecraftServer server) {
        if (server == null) return false;
        
        // Once built, this returns true at once. A later setHubPositionNearArena changes hubOrigin
        // but does not cause blocks to be placed again.
        if (hubBuilt) {
            return true; // Already built
        }
        
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        if (overworld == null) {
            LOGGER.error("Cannot build hub: overworld not available");
            return false;
        }
        
        // If hub position hasn't been set yet (no arenas built), calculate it
        if (hubOrigin == null) {
            // The result only decides whether to log a warning. hubOrigin is read again below
            // either way.
            boolean recalculated = TrainingArenaManager.recalculateHubPosition();
            if (!recalculated) {
                // No arenas yet - use a default far-away location
                LOGGER.warn("[TrainingHub] No arenas found, using default far location");
            }
        }
        
        // Use the calculated hub position, or fallback to default
        BlockPos hubPos = hubOrigin != null ? hubOrigin : new BlockPos(10000, 100, 10000);

        // Try to load from structure template
        StructureTemplateManager templateManager = overworld.m_215082_();
        StructureTemplate template = templateManager.m_230407_(
            ResourceLocation.parse(HUB_TEMPLATE_ID)
        ).orElse(null);
        
        // A missing template is not an error: orElse(null) sends the build to the stone platform,
        // and buildHub still returns true.
        if (template != null) {
            // Load from template
            StructurePlaceSettings settings = new StructurePlaceSettings();
            // hubPos is passed as both positions. The flag value 2 is the same one the fallback
            // platform uses for every block it sets.
            template.m_230328_(
                overworld,
                hubPos,
                hubPos,
                settings,
                overworld.f_46441_,
                2
            );
            LOGGER.info("Built training hub from template at {}", hubPos);
        } else {
            // Fallback: create simple platform
            createSimpleHubPlatform(overworld, hubPos);
            LOGGER.info("Built simple training hub platform at {}", hubPos);
        }
        
        // Set the origin AFTER building
        hubOrigin = hubPos;
        hubDimension = Level.f_46428_;
        // Set last, because teleportPlayerToHub checks only this flag before reading hubOrigin and
        // hubDimension. If placement above throws, the flag stays false and a later call tries
        // again.
        hubBuilt = true;
        
        return true;
    }
    
    /**
     * Creates a simple platform if no template is available
     */
    private static void createSimpleHubPlatform(ServerLevel level, BlockPos center) {
        // Create a simple stone platform
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                // The floor is one block below center and forms a 21 x 21 square (offsets -10 to
                // 10 inclusive).
                BlockPos floorPos = center.m_7918_(x, -1, z);
                level.m_7731_(floorPos, Blocks.f_50069_.m_49966_(), 2); // Stone
            }
        }
        
        // Border along the edges of the floor
        for (int x = -10; x <= 10; x++) {
            // These loops overwrite the outer ring of the stone floor placed above. The corner
            // blocks are written by both loops.
            level.m_7731_(center.m_7918_(x, -1, -10), Blocks.f_50375_.m_49966_(), 2);
            level.m_7731_(center.m_7918_(x, -1, 10), Blocks.f_50375_.m_49966_(), 2);
        }
        for (int z = -10; z <= 10; z++) {
            level.m_7731_(center.m_7918_(-10, -1, z), Blocks.f_50375_.m_49966_(), 2);
            level.m_7731_(center.m_7918_(10, -1, z), Blocks.f_50375_.m_49966_(), 2);
        }
    }
    
    /**
     * Teleports a player from any dimension to the hub.
     * Stores their original position for later return.
     */
    public static void teleportPlayerToHub(ServerPlayer player) {
        // The hub must be built first, because hubDimension and hubOrigin are assigned only then.
        if (player == null || !hubBuilt) return;
        
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        
        ServerLevel hubLevel = server.m_129880_(hubDimension);
        if (hubLevel == null) return;
        
        // Store original position before teleporting
        UUID playerId = player.m_20148_();
        // Only the first departure is kept. A player who goes hub, arena, then hub again still
        // returns to where training began.
        if (!PLAYER_ORIGINAL_POS.containsKey(playerId)) {
            PLAYER_ORIGINAL_POS.put(playerId, player.m_20182_());
            PLAYER_ORIGINAL_DIM.put(playerId, player.m_9236_().m_46472_());
        }
        
        // Calculate spawn position in hub (center, slightly elevated)
        Vec3 hubSpawn = new Vec3(
            hubOrigin.m_123341_() + 0.5,
            hubOrigin.m_123342_() + 1,
            hubOrigin.m_123343_() + 0.5
        );
        
        // Teleport player
        player.m_8999_(
            hubLevel,
            hubSpawn.f_82479_,
            hubSpawn.f_82480_,
            hubSpawn.f_82481_,
            player.m_146908_(),
            player.m_146909_()
        );
        
        // Restore health and hunger in hub
        player.m_21153_(player.m_21233_()); // Full health
        FoodData foodData = player.m_36324_();
        foodData.m_38705_(20); // Full hunger (20 = max food level)
        foodData.m_38717_(5.0f); // Reasonable saturation
        
        // The flag is set only after the teleport and the health and hunger restore.
        PLAYERS_IN_HUB.put(playerId, true);
        
        LOGGER.info("Player {} teleported to training hub (health and hunger restored)", player.m_6302_());
    }
    
    /**
     * Teleports a player from the hub to their assigned arena.
     */
    public static void teleportPlayerToArena(ServerPlayer player, TrainingArenaInstance arena) {
        if (player == null || arena == null) return;
        
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        
        ServerLevel arenaLevel = server.m_129880_(arena.dimension());
        if (arenaLevel == null) return;
        
        // Get spawn position (spawn point A)
        BlockPos spawnPos = arena.spawnPosA();
        // Without a spawn point the call returns before teleporting or changing the hub flag.
        if (spawnPos == null) return;
        
        Vec3 arenaSpawn = new Vec3(
            spawnPos.m_123341_() + 0.5,
            spawnPos.m_123342_() + 1,
            spawnPos.m_123343_() + 0.5
        );
        
        player.m_8999_(
            arenaLevel,
            arenaSpawn.f_82479_,
            arenaSpawn.f_82480_,
            arenaSpawn.f_82481_,
            player.m_146908_(),
            player.m_146909_()
        );
        
        // Only the hub flag changes here. The saved original position is kept until
        // returnPlayerToOriginalPosition.
        PLAYERS_IN_HUB.put(player.m_20148_(), false);
        
        LOGGER.info("Player {} teleported from hub to arena {}", 
            player.m_6302_(), arena.arenaId());
    }
    
    /**
     * Returns a player to their original position before training.
     */
    public static void returnPlayerToOriginalPosition(ServerPlayer player) {
        if (player == null) return;
        
        UUID playerId = player.m_20148_();
        // Entries are removed before the null and server checks. If the return fails, the saved
        // position is still gone, and the next call only logs the warning.
        Vec3 originalPos = PLAYER_ORIGINAL_POS.remove(playerId);
        ResourceKey<Level> originalDim = PLAYER_ORIGINAL_DIM.remove(playerId);
        PLAYERS_IN_HUB.remove(playerId);
        
        if (originalPos == null || originalDim == null) {
            LOGGER.warn("Player {} has no saved original position", player.m_6302_());
            return;
        }
        
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        
        ServerLevel originalLevel = server.m_129880_(originalDim);
        if (originalLevel == null) return;
        
        player.m_8999_(
            originalLevel,
            originalPos.f_82479_,
            originalPos.f_82480_,
            originalPos.f_82481_,
            player.m_146908_(),
            player.m_146909_()
        );
        
        LOGGER.info("Player {} returned to original position", player.m_6302_());
    }
    
    /**
     * Gets the original position of a player (before they teleported to hub)
     */
    public static Vec3 getOriginalPosition(UUID playerId) {
        return PLAYER_ORIGINAL_POS.get(playerId);
    }
    
    /**
     * Gets the original dimension of a player (before they teleported to hub)
     */
    public static ResourceKey<Level> getOriginalDimension(UUID playerId) {
        return PLAYER_ORIGINAL_DIM.get(playerId);
    }
    
    /**
     * Sets the hub position near the arenas (only if there's room above arenas).
     * 
     * Logic:
     * - If there's space above the arena (hub height + 10 below the height limit), place hub on top (20 blocks up)
     * - If arena is too high, place hub next to arena, one block above the arena's lower corner
     * 
     * @param arenaMin Minimum corner of the arena
     * @param arenaMax Maximum corner of the arena
     */
    public static void setHubPositionNearArena(BlockPos arenaMin, BlockPos arenaMax) {
        if (arenaMin == null || arenaMax == null) return;
        
        // Calculate center of arena
        int centerX = (arenaMin.m_123341_() + arenaMax.m_123341_()) / 2;
        int centerZ = (arenaMin.m_123343_() + arenaMax.m_123343_()) / 2;
        
        // Find the highest block level (arena ceiling/roof)
        int arenaTopY = Math.max(arenaMin.m_123342_(), arenaMax.m_123342_());
        
        // Calculate arena dimensions
        int arenaWidth = Math.abs(arenaMax.m_123341_() - arenaMin.m_123341_());
        int arenaLength = Math.abs(arenaMax.m_123343_() - arenaMin.m_123343_());
        
        BlockPos hubPos;
        // This is a fixed value and is not read from the level. buildHub places the hub only in
        // the overworld.
        int heightLimit = 319; // Minecraft overworld max height
        // Example: arenaTopY 100 gives hubHeight 120, and 130 < 319, so the hub goes on top. The
        // top branch holds only while arenaTopY <= 288.
        int hubHeight = arenaTopY + 20;
        
        // Check if there's room above the arena
        if (hubHeight + 10 < heightLimit)
        {
            // Place hub ON TOP of the arena (20 blocks above the ceiling)
            hubPos = new BlockPos(centerX, hubHeight, centerZ);
            LOGGER.info("[TrainingHub] Hub will be placed ON TOP of arena at {} (20 blocks above, arena top at {})", hubPos, arenaTopY);
        } else {
            // Arena is too high, place hub next to arena
            int offsetX = (arenaWidth / 2) + 25;
            hubPos = new BlockPos(centerX + offsetX, arenaMin.m_123342_() + 1, centerZ);
            LOGGER.info("[TrainingHub] Hub will be placed NEXT to arena at {} (height limit reached at {})", hubPos, arenaTopY);
        }
        
        // Only the position is stored here and nothing is built. buildHub places blocks only while
        // hubBuilt is false.
        hubOrigin = hubPos;
    }
}
