/*
 * Turns activity from the tacz mod into shot reports on a player's PlayerSession, and only while
 * that mod is loaded. Two server-side paths feed onPlayerShot: a bullet projectile owned by a
 * ServerPlayer joining the level, and a right-click with any item from the tacz namespace. A
 * shared per-player timestamp map drops reports that come less than 50 ms apart, so a right-click
 * and its bullet arriving within that window count once. A bullet is recognised through a class
 * looked up by reflection in the static initializer, or through a registry-name match when that
 * class is absent.
 */
package com.example.teammanagement.events;

import com.example.teammanagement.cortex.player.PlayerSession;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TACZ shot event detection handler
 */
@Mod.EventBusSubscriber
public final class TaczShotEventHandler {

    private static final Logger LOGGER = LogManager.getLogger("TaczShotHandler");

    /**
     * Read once at class load; every handler returns at once when it is false, and reflection is
     * attempted only when it is true.
     */
    private static final boolean TACZ_LOADED = ModList.get().isLoaded("tacz");

    private static final Set<ResourceLocation> TACZ_PROJECTILE_TYPES = ConcurrentHashMap.newKeySet();

    /**
     * Last accepted shot time per player UUID, in milliseconds; entries are removed only by
     * cleanup(), which clears all of them.
     */
    private static final Map<UUID, Long> LAST_SHOT_TIME = new ConcurrentHashMap<>();

    private static final long SHOT_COOLDOWN_MS = 50;

    private static boolean reflectionInitialized = false;
    private static Class<?> taczGunFireEventClass;
    /**
     * Stays null when the class is missing, which switches isTaczBullet to the registry-name
     * check.
     */
    private static Class<?> taczAbstractBulletEntityClass;

    static {
        if (TACZ_LOADED) {
            initReflection();
        }
    }

    private static void initReflection() {
        // Prevents repeat lookups; the finally block sets the flag even if a lookup throws
        // something other than ClassNotFoundException.
        if (reflectionInitialized) return;
        
        try {
            // Each lookup has its own catch, so a missing event class does not stop the bullet
            // class lookup.
            try {
                taczGunFireEventClass = Class.forName("com.tacz.guns.api.event.common.GunFireEvent");
                LOGGER.info("TACZ GunFireEvent class found - will use direct event subscription");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("TACZ GunFireEvent not found, will use fallback detection");
            }

            try {
                taczAbstractBulletEntityClass = Class.forName("com.tacz.guns.entity.AbstractBulletEntity");
                LOGGER.info("TACZ AbstractBulletEntity class found - projectile detection available");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("TACZ AbstractBulletEntity not found");
            }

        } finally {
            reflectionInitialized = true;
        }
    }

    /**
     * Detects a shot when a TACZ bullet owned by a player enters the level.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!TACZ_LOADED) return;
        if (event.getLevel().f_46443_) return;

        Entity entity = event.getEntity();

        if (entity instanceof Projectile projectile) {

            if (isTaczBullet(projectile)) {
                // Only projectiles whose m_19749_ result is a ServerPlayer count; any other owner,
                // or none, is ignored.
                Entity owner = projectile.m_19749_();
                if (owner instanceof ServerPlayer player) {
                    onPlayerShot(player);
                }
            }
        }
    }

    /**
     * Fallback detection: right-clicking while holding any TACZ item counts as a shot.
     */
    @SubscribeEvent
    public static void onPlayerRightClick(PlayerInteractEvent.RightClickItem event) {
        if (!TACZ_LOADED) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().f_46443_) return;

        // Any item in the tacz namespace qualifies, not only guns, so the cooldown in onPlayerShot
        // is what limits repeated right-clicks.
        if (isHoldingTaczGun(player)) {
            onPlayerShot(player);
        }
    }

    /**
     * Uses the TACZ bullet class when available, otherwise matches the entity type id.
     */
    private static boolean isTaczBullet(Projectile projectile) {
        if (taczAbstractBulletEntityClass != null) {
            return taczAbstractBulletEntityClass.isInstance(projectile);
        }

        // Example of the fallback: an id of tacz:bullet matches, while tacz:ammo, or a bullet from
        // another namespace, does not.
        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (entityType == null) return false;

        String namespace = entityType.m_135827_();
        String path = entityType.m_135815_();

        return "tacz".equals(namespace) &&
               (path.contains("bullet") || path.contains("projectile"));
    }

    private static boolean isHoldingTaczGun(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        // Returns false when m_41619_ is true for the held stack, before any registry lookup.
        if (stack.m_41619_()) return false;

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return false;

        return "tacz".equals(itemId.m_135827_());
    }

    /**
     * Reports a shot to the player's active session, ignoring repeats within the cooldown.
     */
    private static void onPlayerShot(ServerPlayer player) {
        long now = System.currentTimeMillis();
        UUID playerId = player.m_20148_();

        Long lastShot = LAST_SHOT_TIME.get(playerId);
        // Example: after a shot at 1000 ms, one at 1030 ms is dropped because 30 < 50, and one at
        // 1050 ms is accepted; a dropped shot does not move the stored time.
        if (lastShot != null && (now - lastShot) < SHOT_COOLDOWN_MS) {
            return;
        }

        // The time is recorded even when the player has no session, so the cooldown applies
        // whether or not anything is being recorded.
        LAST_SHOT_TIME.put(playerId, now);

        PlayerSession session = PlayerSession.get(playerId);
        if (session != null) {
            session.onShotFired();
            LOGGER.debug("Detected shot from player {} (session active)", player.m_6302_());
        }
    }

    /**
     * Clears every player's cooldown timestamp at once.
     */
    public static void cleanup() {
        LAST_SHOT_TIME.clear();
    }
}
