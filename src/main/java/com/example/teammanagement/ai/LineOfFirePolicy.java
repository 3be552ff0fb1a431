/*
 * Decides whether a mob's direct shot at a target is blocked by a configured block. A ray is
 * clipped from host to target and the first colliding block is found. Its registry id and tags are
 * matched against configured id and tag lists. The result is classified as clear, breakable glass,
 * or route-around. Glass listed by id may be shot only when mobGriefing is on; any other id or tag
 * match forces a route around. Config or world failures fall back to empty lists or CLEAR.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.util.NbtKeys;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LineOfFirePolicy {

    public static final long DIRECT_FIRE_BLOCKED_TICKS = 40L;

    private LineOfFirePolicy() {
    }

    public enum DirectFireObstruction {
        CLEAR,
        SHOOT_BREAKABLE_GLASS,
        ROUTE_AROUND_OBSTRUCTION
    }

    /**
     * evaluateDirectFire only builds (true, false, "clear") or (false, true, ...), so clear and
     * routeAround are always opposites there.
     */
    public record DirectFireResult(boolean clear, boolean routeAround, String reason) {
        public static DirectFireResult clearResult() {
            return new DirectFireResult(true, false, "clear");
        }
    }

    /**
     * Passes false for the tag match, so through this overload only configured block ids can
     * trigger routing around.
     */
    public static boolean shouldRouteAroundBlock(String blockId, boolean mobGriefing) {
        return shouldRouteAroundBlock(blockId, mobGriefing, configuredBlockingBlocks(), false);
    }

    public static boolean shouldRouteAroundBlock(String blockId, boolean mobGriefing,
                                                 Collection<? extends String> configuredBlockIds,
                                                 boolean matchesConfiguredTag) {
        // When mobGriefing is on, this is false even for configured blocks; with it off, a
        // configured "minecraft:iron_bars" gives true.
        return !mobGriefing && (matchesConfiguredBlockId(blockId, configuredBlockIds) || matchesConfiguredTag);
    }

    public static DirectFireObstruction classifyDirectFireObstruction(String blockId, boolean mobGriefing,
            Collection<? extends String> configuredBlockIds, boolean matchesConfiguredTag) {
        boolean configuredBlock = matchesConfiguredBlockId(blockId, configuredBlockIds);
        // The glass exception below needs an id match: a glass block matched only by tag still
        // routes around.
        if (!configuredBlock && !matchesConfiguredTag) return DirectFireObstruction.CLEAR;
        // Example: "minecraft:glass" in the id list gives SHOOT_BREAKABLE_GLASS with mobGriefing
        // true and ROUTE_AROUND_OBSTRUCTION with it false.
        if (configuredBlock && isGlassBlockId(blockId)) {
            return mobGriefing
                    ? DirectFireObstruction.SHOOT_BREAKABLE_GLASS
                    : DirectFireObstruction.ROUTE_AROUND_OBSTRUCTION;
        }
        return DirectFireObstruction.ROUTE_AROUND_OBSTRUCTION;
    }

    public static boolean matchesConfiguredBlockId(String blockId, Collection<? extends String> configuredBlockIds) {
        String normalizedBlock = normalizeConfigId(blockId);
        if (normalizedBlock.isEmpty() || configuredBlockIds == null) return false;
        // Both sides are trimmed and lowercased, so " Minecraft:Glass " matches "minecraft:glass";
        // a null or blank block id matches nothing.
        for (String configured : configuredBlockIds) if (normalizedBlock.equals(normalizeConfigId(configured))) return true;
        return false;
    }

    public static boolean matchesConfiguredTagId(String tagId, Collection<? extends String> configuredTagIds) {
        // Tag ids additionally drop leading '#', so "#minecraft:foo" in config matches
        // "minecraft:foo".
        String normalizedTag = normalizeConfigTagId(tagId);
        if (normalizedTag.isEmpty() || configuredTagIds == null) return false;
        for (String configured : configuredTagIds) if (normalizedTag.equals(normalizeConfigTagId(configured))) return true;
        return false;
    }

    public static boolean isTeamExposureTag(String tag, int teamId) {
        return TeamVisibilityExposure.isExposureTagForTeam(tag, teamId);
    }

    public static boolean isVisibleToTeamThroughWall(LivingEntity target, int teamId, long nowTick) {
        // A teamId of zero or below means no team and is never exposed.
        if (target == null || teamId <= 0) return false;
        try {
            CompoundTag data = NbtKeys.persistent(target);
            // Expired exposure entries are removed from the persistent data before the check, so
            // this read also mutates the target's data.
            TeamVisibilityExposure.cleanupExpired(data, target.m_19880_(), nowTick);
            return TeamVisibilityExposure.isExposedToTeam(data, target.m_19880_(), teamId, nowTick);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static DirectFireResult evaluateDirectFire(Mob host, LivingEntity target) {
        DirectFireObstruction obstruction = classifyFirstDirectFireObstruction(host, target);
        // SHOOT_BREAKABLE_GLASS falls through to a clear result, so callers must ask
        // isBreakableGlassDirectFire to tell glass apart from open air.
        if (obstruction == DirectFireObstruction.ROUTE_AROUND_OBSTRUCTION) {
            return new DirectFireResult(false, true, "unbreakable direct-fire obstruction");
        }
        return DirectFireResult.clearResult();
    }

    public static boolean isBreakableGlassDirectFire(Mob host, LivingEntity target) {
        // Runs its own ray clip; calling both public checks clips twice.
        return classifyFirstDirectFireObstruction(host, target) == DirectFireObstruction.SHOOT_BREAKABLE_GLASS;
    }

    private static DirectFireObstruction classifyFirstDirectFireObstruction(Mob host, LivingEntity target) {
        if (host == null || target == null || host.m_9236_() == null) return DirectFireObstruction.CLEAR;
        try {
            Vec3 from = host.m_20299_(1.0f);
            Vec3 to = target.m_20299_(1.0f);
            // Collider shapes are used and fluids ignored; only the first block hit is judged, and
            // anything behind it is not checked.
            BlockHitResult hit = host.m_9236_().m_45547_(new ClipContext(
                    from,
                    to,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    host
            ));
            // No hit means nothing solid lies between the two points.
            if (hit == null || hit.m_6662_() == HitResult.Type.MISS) return DirectFireObstruction.CLEAR;
            BlockState state = host.m_9236_().m_8055_(hit.m_82425_());
            ResourceLocation key = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            // An unresolved id becomes "", which matches no configured id and leaves only tag
            // matches to decide.
            String blockId = key != null ? key.toString() : "";
            boolean mobGriefing = host.m_9236_().m_46469_().m_46207_(GameRules.f_46132_);
            return classifyDirectFireObstruction(
                    blockId,
                    mobGriefing,
                    configuredBlockingBlocks(),
                    matchesConfiguredBlockTag(state)
            );
        } catch (Throwable ignored) {
            return DirectFireObstruction.CLEAR;
        }
    }

    private static boolean matchesConfiguredBlockTag(BlockState state) {
        if (state == null) return false;
        // Returns on the first matching tag; ids that fail to parse are skipped, and a lookup that
        // throws moves on to the next tag.
        for (String tagId : configuredBlockingBlockTags()) {
            ResourceLocation location = ResourceLocation.m_135820_(normalizeConfigTagId(tagId));
            if (location == null) continue;
            try {
                if (state.m_204336_(TagKey.m_203882_(Registries.f_256747_, location))) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static List<? extends String> configuredBlockingBlocks() {
        // If the config is unavailable, the empty list means no block id can match.
        try {
            return TeamConfig.COMMON.directFireBlockingBlocks.get();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static List<? extends String> configuredBlockingBlockTags() {
        try {
            return TeamConfig.COMMON.directFireBlockingBlockTags.get();
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static String normalizeConfigId(String id) {
        if (id == null) return "";
        return id.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isGlassBlockId(String blockId) {
        String normalized = normalizeConfigId(blockId);
        // "minecraft:glass" needs its own check because it ends in ":glass", not "_glass"; the
        // suffix rules catch variants such as "minecraft:red_stained_glass_pane".
        return normalized.equals("minecraft:glass")
                || normalized.equals("minecraft:tinted_glass")
                || normalized.equals("minecraft:glass_pane")
                || normalized.endsWith("_glass")
                || normalized.endsWith("_glass_pane");
    }

    private static String normalizeConfigTagId(String tagId) {
        String normalized = normalizeConfigId(tagId);
        while (normalized.startsWith("#")) normalized = normalized.substring(1).trim();
        return normalized;
    }
}
