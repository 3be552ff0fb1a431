/*
 * Finds a skin texture to draw as a team avatar for a living entity. It tries explicit texture
 * paths and player names stored in the entity's persistent data, then loosely named tag keys, then
 * the entity's custom name. resolveMobSkinCached wraps this lookup in a concurrent cache keyed by
 * the entity's UUID, its type and the first texture and name hints. An entry is reused for
 * AVATAR_CACHE_TTL_TICKS, and the last skin found is kept when a fresh lookup finds none. A player
 * name maps to the loaded player with the matching offline UUID, or else to the default skin for
 * that UUID.
 */
package com.example.teammanagement.client;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TeamAvatarResolver {
    /**
     * Every skin built in this class sets playerLayout to true.
     */
    public record AvatarSkin(ResourceLocation texture, boolean playerLayout) {}
    /**
     * Null parts are stored as empty strings by the static cacheKey, so two keys with the same
     * missing hints still compare equal.
     */
    public record AvatarCacheKey(String entityId, String entityType, String playerNameHint, String textureHint) {}

    /**
     * An entry stored at tick 1000 is reused through tick 1100 and resolved again from tick 1101.
     */
    public static final long AVATAR_CACHE_TTL_TICKS = 100L;

    /**
     * Tried in this order; because resolvePlayerName yields a skin for any valid name unless it
     * throws, the first key holding a valid name decides the result.
     */
    private static final String[] PLAYER_NAME_KEYS = new String[] {
            "tm_player_skin_name",
            "player_skin_name",
            "PlayerSkinName",
            "SkinName",
            "skinName",
            "playerName"
    };

    /**
     * Checked before any name key, so a valid texture path wins over a player name.
     */
    private static final String[] TEXTURE_KEYS = new String[] {
            "tm_player_skin_texture",
            "player_skin_texture",
            "PlayerSkinTexture",
            "SkinTexture",
            "skinTexture"
    };
    /**
     * Entries are overwritten when refreshed and removed only by clearCache.
     */
    private static final Map<AvatarCacheKey, AvatarCacheEntry> AVATAR_CACHE = new ConcurrentHashMap<>();

    private TeamAvatarResolver() {
    }

    private record AvatarCacheEntry(Optional<AvatarSkin> skin, long tick) {
    }

    /**
     * While the entry is fresh, returns the cached result, which may be an empty Optional.
     * Otherwise it resolves again, keeps the previous skin if the new lookup finds none, and
     * restamps the entry with gameTime.
     */
    public static Optional<AvatarSkin> resolveMobSkinCached(LivingEntity entity, long gameTime) {
        if (entity == null) {
            return Optional.empty();
        }
        AvatarCacheKey key = cacheKey(entity);
        AvatarCacheEntry cached = AVATAR_CACHE.get(key);
        if (cached != null && isCacheEntryFresh(cached.tick(), gameTime)) {
            return cached.skin();
        }
        Optional<AvatarSkin> resolved = resolveMobSkin(entity);
        Optional<AvatarSkin> stable = chooseStableAvatar(cached == null ? Optional.empty() : cached.skin(), resolved);
        AVATAR_CACHE.put(key, new AvatarCacheEntry(stable, gameTime));
        return stable;
    }

    public static void clearCache() {
        AVATAR_CACHE.clear();
    }

    static AvatarCacheKey cacheKey(String entityId, String entityType, String playerNameHint, String textureHint) {
        return new AvatarCacheKey(stable(entityId), stable(entityType), stable(playerNameHint), stable(textureHint));
    }

    static boolean isCacheEntryFresh(long cachedTick, long currentTick) {
        // A current tick below the stored one, as after game time moves back, counts as fresh
        // rather than stale.
        return currentTick < cachedTick || currentTick - cachedTick <= AVATAR_CACHE_TTL_TICKS;
    }

    /**
     * A lookup that finds nothing keeps showing the last known skin instead of blanking the
     * avatar; null arguments count as empty.
     */
    static Optional<AvatarSkin> chooseStableAvatar(Optional<AvatarSkin> cached, Optional<AvatarSkin> resolved) {
        if (resolved != null && resolved.isPresent()) {
            return resolved;
        }
        if (cached != null && cached.isPresent()) {
            return cached;
        }
        return Optional.empty();
    }

    public static Optional<AvatarSkin> resolveMobSkin(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }

        // Reading persistent data is guarded so that an entity which throws here still reaches the
        // custom-name fallback below.
        CompoundTag tag;
        try {
            tag = entity.getPersistentData();
        } catch (Throwable ignored) {
            tag = null;
        }
        if (tag != null) {
            for (String key : TEXTURE_KEYS) {
                String texture = normalizeTexturePath(readString(tag, key));
                if (texture != null) {
                    ResourceLocation id = ResourceLocation.m_135820_(texture);
                    if (id != null) {
                        return Optional.of(new AvatarSkin(id, true));
                    }
                }
            }

            for (String key : PLAYER_NAME_KEYS) {
                String playerName = normalizePlayerName(readString(tag, key));
                Optional<AvatarSkin> skin = resolvePlayerName(playerName);
                if (skin.isPresent()) {
                    return skin;
                }
            }

            // Only reached when no listed texture key or name key produced a skin.
            Optional<AvatarSkin> hintedSkin = resolveHintedSkin(tag);
            if (hintedSkin.isPresent()) {
                return hintedSkin;
            }
        }

        try {
            // The fallback is gated by m_8077_ and uses the name from m_7755_, which must also
            // pass the player-name pattern.
            if (entity.m_8077_()) {
                Optional<AvatarSkin> skin = resolvePlayerName(normalizePlayerName(entity.m_7755_().getString()));
                if (skin.isPresent()) {
                    return skin;
                }
            }
        } catch (Throwable ignored) {
        }

        return Optional.empty();
    }

    /**
     * Builds the key from the same inputs the lookup reads first: the first valid texture key,
     * then the first valid name key, or failing that the custom name. Parts that cannot be read
     * stay unknown or null.
     */
    private static AvatarCacheKey cacheKey(LivingEntity entity) {
        String entityId = "unknown";
        String entityType = "unknown";
        String playerNameHint = null;
        String textureHint = null;

        try {
            entityId = String.valueOf(entity.m_20148_());
        } catch (Throwable ignored) {
        }
        try {
            entityType = String.valueOf(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()));
        } catch (Throwable ignored) {
        }
        try {
            CompoundTag tag = entity.getPersistentData();
            for (String key : TEXTURE_KEYS) {
                textureHint = normalizeTexturePath(readString(tag, key));
                if (textureHint != null) {
                    break;
                }
            }
            for (String key : PLAYER_NAME_KEYS) {
                playerNameHint = normalizePlayerName(readString(tag, key));
                if (playerNameHint != null) {
                    break;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (playerNameHint == null && entity.m_8077_()) {
                playerNameHint = normalizePlayerName(entity.m_7755_().getString());
            }
        } catch (Throwable ignored) {
        }
        return cacheKey(entityId, entityType, playerNameHint, textureHint);
    }

    private static String stable(String value) {
        return value == null ? "" : value;
    }

    /**
     * Accepts 1 to 16 letters, digits or underscores after trimming: " Steve_1 " becomes
     * "Steve_1", while "a b" or a 17-character name gives null.
     */
    public static String normalizePlayerName(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (!trimmed.matches("[A-Za-z0-9_]{1,16}")) {
            return null;
        }
        return trimmed;
    }

    /**
     * Returns null for null or blank input, or when ResourceLocation.m_135820_ gives null for the
     * trimmed text; otherwise returns the parsed id's toString form.
     */
    public static String normalizeTexturePath(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(trimmed);
        return id == null ? null : id.toString();
    }

    /**
     * A missing key and any error while reading the tag both give null.
     */
    private static String readString(CompoundTag tag, String key) {
        try {
            return tag.m_128441_(key) ? tag.m_128461_(key) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Makes two case-insensitive passes over every tag key. The first reads keys that mention skin
     * or texture as texture paths; the second reads keys that mention player, skin or profile as
     * player names, so a skin key can be tried both ways.
     */
    private static Optional<AvatarSkin> resolveHintedSkin(CompoundTag tag) {
        try {
            for (String key : tag.m_128431_()) {
                String lower = key.toLowerCase(Locale.ROOT);
                if (!lower.contains("skin") && !lower.contains("texture")) {
                    continue;
                }
                String texture = normalizeTexturePath(readString(tag, key));
                if (texture == null) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.m_135820_(texture);
                if (id != null) {
                    return Optional.of(new AvatarSkin(id, true));
                }
            }
            for (String key : tag.m_128431_()) {
                String lower = key.toLowerCase(Locale.ROOT);
                if (!lower.contains("player") && !lower.contains("skin") && !lower.contains("profile")) {
                    continue;
                }
                Optional<AvatarSkin> skin = resolvePlayerName(normalizePlayerName(readString(tag, key)));
                if (skin.isPresent()) {
                    return skin;
                }
            }
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    /**
     * The UUID is the name-based UUID of "OfflinePlayer:" plus the name in UTF-8; a loaded client
     * player with that UUID supplies its own skin through m_108560_.
     */
    private static Optional<AvatarSkin> resolvePlayerName(String playerName) {
        if (playerName == null) {
            return Optional.empty();
        }
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null && mc.f_91073_ != null) {
                Player player = mc.f_91073_.m_46003_(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
                if (player instanceof AbstractClientPlayer acp) {
                    return Optional.of(new AvatarSkin(acp.m_108560_(), true));
                }
            }

            // Fall back to the default skin for the offline-mode UUID of this name
            UUID offlineId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(offlineId, playerName);
            // This path always yields a skin, so a non-null name gives an empty result only when
            // something above throws.
            return Optional.of(new AvatarSkin(DefaultPlayerSkin.m_118627_(profile.getId()), true));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }
}
