/*
 * Draws the client-side team overlay: name and distance panels and ally markers above nearby
 * living entities, plus far ally markers, downed-cover markers and enemy health and shield bars
 * drawn in screen space. Forge events drive it. The client tick handles the toggle key, sync
 * requests, forced downed poses and EntityCulling keep-alive. The post-render entity event draws
 * near overlays in world space. The level-stage event projects far targets to screen positions,
 * and the GUI overlay pass draws only what the latest level-stage pass stored. Static maps keyed
 * by UUID carry smoothing, damage timing and line-of-sight results across frames.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.BatteryShieldCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class TeamInfoOverlay {
    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private TeamInfoOverlay() {}

    /**
     * Toggle position, used only when the mode is TOGGLE: 0 shows the info panel, 1 shows ally
     * markers and 2 hides both. toggleOverlay advances it modulo 3, so it stays in the range 0 to
     * 2.
     */
    private static int overlayCycle = 0;
    // Throttle for the entity-culling keep-alive pass
    private static long lastCullKeepAlive = 0L;

    // Reflective hooks into the optional EntityCulling mod
    private static boolean EC_INIT = false;
    /**
     * Null when the Cullable interface could not be loaded; keepAliveCull checks this before
     * calling any of the three methods below, so they are never invoked while it is null.
     */
    private static Class<?> CULLABLE_CLS = null;
    /**
     * Looked up once by initEntityCullingIntegration and set back to null together with the class
     * when any lookup fails.
     */
    private static Method EC_isCulled;
    private static Method EC_setCulled;
    private static Method EC_setTimeout;

    /**
     * Set only after the dynamic whitelist has been handed to EntityCulling; while it is false,
     * initEntityCullingDynamicWhitelistIfNeeded tries again on each client tick in which the
     * overlay is enabled.
     */
    private static boolean EC_DYNAMIC_INIT = false;

    // Entities already drawn near this tick; long-distance markers skip them
    private static long renderedFrameStamp = -1L;
    /**
     * Cleared whenever renderedFrameStamp no longer matches the current game time, so it covers
     * one game tick, which can span several rendered frames.
     */
    private static final java.util.HashSet<UUID> renderedThisFrame = new java.util.HashSet<>();

    /**
     * Unrounded info-panel scale from the previous frame for each entity, read back so the next
     * scale moves only part of the way toward its distance-based target.
     */
    private static final WeakHashMap<UUID, Float> markerScaleCache = new WeakHashMap<>();
    /**
     * Smoothed ally-marker height from the previous frame, so marker height changes ease in rather
     * than jump.
     */
    private static final WeakHashMap<UUID, Float> markerHeightCache = new WeakHashMap<>();
    private static final java.util.WeakHashMap<UUID, Float> longMarkerScaleCache = new java.util.WeakHashMap<>();
    /**
     * Ally-marker scale from the previous frame, smoothed like the panel scale but stored
     * separately so the two values do not pull on each other.
     */
    private static final WeakHashMap<UUID, Float> allyMarkerScaleCache = new WeakHashMap<>();

    /**
     * Screen positions of far teammates and allies, filled at the AFTER_TRANSLUCENT_BLOCKS stage
     * and drawn in the GUI pass; emptied each time that stage gets past its early exits.
     */
    private static final WeakHashMap<UUID, ScreenPos> longMarkerScreenPos = new WeakHashMap<>();
    /**
     * Enemy bar layouts in GUI coordinates, built by collectEnemyOverheadBars and read by
     * onRenderGuiOverlay.
     */
    private static final java.util.ArrayList<OverheadBarEntry> overheadBarEntries = new java.util.ArrayList<>();

    /**
     * Projected cover points keyed by the integer ids from the downed cover snapshot.
     */
    private static final java.util.HashMap<Integer, ScreenPos> coverMarkerScreenPos = new java.util.HashMap<>();

    /**
     * Rounded distance from the player to each cover point, under the same keys as
     * coverMarkerScreenPos; an id can be absent here when the distance computation throws, and
     * then no label is drawn.
     */
    private static final java.util.HashMap<Integer, Integer> coverMarkerDistanceBlocks = new java.util.HashMap<>();

    /**
     * Game time of the last debug log per entity id, which holds downed-pose logging to once per
     * 20 ticks per entity.
     */
    private static final java.util.HashMap<Integer, Long> downedPoseDebugLastTick = new java.util.HashMap<>();

    // Entities whose pose was forced to swimming while downed, so it can be restored later
    private static final java.util.Set<UUID> forcedDownedPose = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    /**
     * ALWAYS_ON and DISABLED decide outright; any other mode string, TOGGLE included, falls back
     * to the cycle and is off only at position 2. So in TOGGLE mode at cycle 1 this returns true
     * even though the info panel is hidden there.
     */
    public static boolean isOverlayEnabled() {
        String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
        if ("ALWAYS_ON".equals(mode)) return true;
        if ("DISABLED".equals(mode)) return false;
        return overlayCycle != 2;
    }

    /**
     * Game time of the most recent detected hit per entity, written by recordDamage and compared
     * against the display duration in shouldShowHealth.
     */
    private static final java.util.Map<UUID, Long> lastDamageTick = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * UUID of whoever last hurt each entity. recordDamage writes it only for a non-null source, so
     * a later hit with no known source keeps the earlier one.
     */
    private static final java.util.Map<UUID, UUID> lastDamageSource = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Health seen on the previous tracking pass, which updateHealthTracking compares against to
     * spot drops.
     */
    private static final java.util.Map<UUID, Float> lastKnownHealth = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Game time at which a clear line of sight was last confirmed, letting isEntityVisible skip
     * raycasts within the check interval.
     */
    private static final java.util.Map<UUID, Long> lastVisibleTick = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Long> lastOccludedTick = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Game time at which the player's team last damaged each entity, fed in through
     * onTeamMemberDamagedEnemy. It is the only damage signal that reveals an enemy's health, and
     * onRenderLiving prunes it periodically.
     */
    private static final java.util.Map<UUID, Long> teamDamageTick = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Damage-feedback animation state per entity for the screen-space health bars, created on
     * first draw and reused so the trailing damage span animates across frames.
     */
    private static final java.util.Map<UUID, BarRenderUtil.DamageFeedbackState> healthDamageFeedback =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Game time of the last prune of teamDamageTick; the next prune waits until more than
     * TEAM_DAMAGE_CLEANUP_INTERVAL ticks have passed.
     */
    private static long lastTeamDamageCleanup = 0;
    private static final long TEAM_DAMAGE_CLEANUP_INTERVAL = 200L;

    /**
     * Local player's team id reused between refreshes. -1 means unknown, and onRenderLiving draws
     * nothing while it is not positive.
     */
    private static int cachedPlayerTeamId = -1;
    private static long lastPlayerTeamCheck = 0;
    /**
     * Refresh interval in game ticks for cachedPlayerTeamId.
     */
    private static final int PLAYER_TEAM_CHECK_INTERVAL = 20;

    /**
     * Records a hit with no known source; any source stored earlier for this entity stays in
     * place.
     */
    public static void recordDamage(net.minecraft.world.entity.LivingEntity entity) {
        recordDamage(entity, null);
    }

    /**
     * Marks the entity as hit by the player's team at the given client time. An enemy shows health
     * only while the current time is within the configured duration of this stamp.
     */
    public static void onTeamMemberDamagedEnemy(UUID entityUuid, long clientGameTime) {
        teamDamageTick.put(entityUuid, clientGameTime);
    }

    /**
     * Stamps the hit with the current level time and records nothing when no level is loaded.
     * Example: a hit at time 1000 with a 100-tick duration keeps the entity eligible through time
     * 1100 and hides it from 1101.
     */
    public static void recordDamage(net.minecraft.world.entity.LivingEntity entity, UUID sourceUuid) {
        if (entity == null) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long gt = mc.f_91073_.m_46467_();
        lastDamageTick.put(entity.m_20148_(), gt);
        if (sourceUuid != null) {
            lastDamageSource.put(entity.m_20148_(), sourceUuid);
        }
    }

    /**
     * Decides whether a friendly's recent hit counts. A missing source, or a source with no team
     * (id 0 or less), counts as allowed; otherwise the source must be in the player's team or in a
     * team allied with it.
     */
    private static boolean wasDamagedByTeamOrAlly(net.minecraft.world.entity.LivingEntity entity, int playerTeamId) {
        UUID sourceUuid = lastDamageSource.get(entity.m_20148_());
        if (sourceUuid == null) {
            return true;
        }
        int sourceTeamId = ClientTeamView.teamId(sourceUuid);
        if (sourceTeamId <= 0) {
            return true;
        }
        return sourceTeamId == playerTeamId || AllianceManager.isAllied(playerTeamId, sourceTeamId);
    }

    /**
     * Uses team id -1, which turns off both the enemy classification and the damage-source filter
     * in the two-argument form.
     */
    private static boolean shouldShowHealth(net.minecraft.world.entity.LivingEntity entity) {
        return shouldShowHealth(entity, -1);
    }

    /**
     * Gates are checked in order, invisibility, occlusion, then the damage window, and the first
     * failing gate hides health. Passing playerTeamId -1 skips enemy handling and the source
     * filter.
     */
    private static boolean shouldShowHealth(net.minecraft.world.entity.LivingEntity entity, int playerTeamId) {
        if (TeamConfig.COMMON.overlayInfoHideWhenInvisible.get()) {
            boolean hasInvisibilityEffect = false;
            boolean invisibleFlag = false;

            // Each probe is guarded on its own, so a failure in one still lets the other one
            // count.
            try { hasInvisibilityEffect = entity.m_21023_(net.minecraft.world.effect.MobEffects.f_19609_); } catch (Throwable ignored) {}
            try { invisibleFlag = entity.m_20145_(); } catch (Throwable ignored) {}

            // The first argument is true because this branch is only entered when
            // hide-when-invisible is switched on.
            if (com.example.teammanagement.client.OverlayVisibilityPolicy.shouldHideForInvisibility(
                    true, hasInvisibilityEffect, invisibleFlag)) {
                return false;
            }
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Without a loaded level nothing is shown, even though the invisibility check has already
        // run.
        if (mc.f_91073_ == null) return false;

        long now = mc.f_91073_.m_46467_();

        if (TeamConfig.COMMON.overlayInfoHideWhenOccluded.get()) {
            // Occlusion is tested before the damage window, so an entity behind blocks stays
            // hidden even right after a hit.
            if (!isEntityVisible(mc, entity)) {
                return false;
            }
        }

        // With the damage-only option off, any entity passing the gates above shows health.
        if (!TeamConfig.COMMON.overlayInfoHealthOnDamageOnly.get()) {
            return true;
        }

        // Enemies only show health after the player's team hit them; friendlies after any recent damage
        int duration = TeamConfig.COMMON.overlayInfoHealthDisplayDurationTicks.get();
        int entityTeam = com.example.teammanagement.client.ClientTeamView.teamId(entity.m_20148_());
        // Friendlies are checked with playerTeamId -1 (no source filter below): they are never enemies here
        boolean isEnemy = playerTeamId > 0 && (entityTeam <= 0 || (entityTeam != playerTeamId && !com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, entityTeam)));

        // Enemies ignore lastDamageTick completely, so a hit from anyone outside the team does not
        // reveal them. Example: duration 100, team hit at 500, now 560 gives 60, which is within
        // 100, so health is shown.
        if (isEnemy) {
            Long teamDamage = teamDamageTick.get(entity.m_20148_());
            return teamDamage != null && now - teamDamage <= duration;
        }

        // Friendlies need a recorded hit within the window; with none recorded their health stays
        // hidden.
        Long lastDmg = lastDamageTick.get(entity.m_20148_());
        if (lastDmg == null) return false;

        if (now - lastDmg > duration) return false;

        // Applies only when a positive player team id is given and the entity is not an enemy,
        // that is, same-team or allied entities checked with the player's id.
        if (playerTeamId > 0 && !wasDamagedByTeamOrAlly(entity, playerTeamId)) {
            return false;
        }

        return true;
    }

    /**
     * Cached line-of-sight test. A sighting within the last interval ticks counts as visible with
     * no raycast; otherwise one block-collider ray from the player's eye to the centre of the
     * entity's bounding box decides. Fluids are ignored, so water does not hide an entity. Returns
     * false when there is no player or level.
     */
    private static boolean isEntityVisible(net.minecraft.client.Minecraft mc, net.minecraft.world.entity.LivingEntity entity) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;

        long now = mc.f_91073_.m_46467_();
        int interval = TeamConfig.COMMON.overlayInfoOcclusionCheckIntervalTicks.get();
        UUID uuid = entity.m_20148_();

        Long lastVisible = lastVisibleTick.get(uuid);
        Long lastOccluded = lastOccludedTick.get(uuid);

        // Recently seen: skip the raycast
        if (lastVisible != null && now - lastVisible < interval) {
            return true;
        }

        net.minecraft.world.phys.Vec3 playerEye = mc.f_91074_.m_20299_(1.0f);
        net.minecraft.world.phys.Vec3 entityCenter = entity.m_20191_().m_82399_();

        net.minecraft.world.phys.HitResult hitResult = mc.f_91073_.m_45547_(new net.minecraft.world.level.ClipContext(
            playerEye, entityCenter,
            net.minecraft.world.level.ClipContext.Block.COLLIDER,
            net.minecraft.world.level.ClipContext.Fluid.NONE,
            mc.f_91074_
        ));

        // A MISS means the ray reached the target point without hitting a block; any block hit
        // counts as occluded.
        boolean visible = hitResult.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS;

        // Only a positive result refreshes the cache, so an occluded entity is raycast again on
        // every call until it is seen.
        if (visible) {
            lastVisibleTick.put(uuid, now);
            lastOccludedTick.remove(uuid);
        } else {
            lastOccludedTick.put(uuid, now);

            if (lastVisible != null && now - lastVisible < interval) {
                return true;
            }
        }

        return visible;
    }

    /**
     * Hurt value from the previous tracking pass, used to detect a fresh hit even when health did
     * not drop.
     */
    private static final java.util.Map<UUID, Integer> lastHurtTime = new java.util.concurrent.ConcurrentHashMap<>();

    private static final int BAR_LIGHT = 0x00F000F0;

    // Detects damage from a health drop or a new hurt animation
    private static void updateHealthTracking(net.minecraft.world.entity.LivingEntity entity) {
        // Called every time the entity is considered for drawing. Both checks below can fire on
        // the same pass, which only records the same hit twice with the same time.
        Float lastHp = lastKnownHealth.get(entity.m_20148_());
        float currentHp = entity.m_21223_();

        // The 0.01 margin ignores tiny float changes, and the first pass only stores a baseline
        // because lastHp is null. Example: 20.0 to 17.5 records a hit, while 20.0 to 19.995 does
        // not.
        if (lastHp != null && currentHp < lastHp - 0.01f) {
            recordDamageWithSource(entity);
        }

        lastKnownHealth.put(entity.m_20148_(), currentHp);

        // A hurt value larger than on the previous pass records a hit; the same or a smaller value
        // does not, so one hit is not counted again on later passes.
        int hurt = entity.f_20916_;
        Integer lastHurt = lastHurtTime.get(entity.m_20148_());
        if (hurt > 0 && (lastHurt == null || hurt > lastHurt)) {
            recordDamageWithSource(entity);
        }
        lastHurtTime.put(entity.m_20148_(), hurt);
    }

    /**
     * Takes the source from the last attacker the client knows for the entity; with none, the hit
     * is recorded with a null source and any stored source is kept.
     */
    private static void recordDamageWithSource(net.minecraft.world.entity.LivingEntity entity) {
        net.minecraft.world.entity.LivingEntity lastHurtBy = entity.m_21188_();
        UUID sourceUuid = null;
        if (lastHurtBy != null) {
            sourceUuid = lastHurtBy.m_20148_();
        }
        recordDamage(entity, sourceUuid);
    }

    private static void renderBar(Matrix4f matrix, MultiBufferSource bufferSource, float x, float y, float width, float height, int bgColor, int fillColor, float fillPct) {
        BarRenderUtil.BarStyle style = configuredBarStyle();
        renderFrameContainer(matrix, bufferSource, x, y, width, height, style);
        renderPlainBar(matrix, bufferSource, x, y, width, height, bgColor, fillColor, fillPct);
    }

    private static void renderFrameContainer(Matrix4f matrix, MultiBufferSource bufferSource, float x, float y, float width, float height,
                                             BarRenderUtil.BarStyle style) {
        if (style == null || !style.frameEnabled()) return;

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_269508_());
        renderSlantedQuad(buffer, matrix, x - 1, y - 1, width + 2, height + 2,
                style.borderColor(), BarRenderUtil.BarLayer.FRAME);
        renderSlantedQuad(buffer, matrix, x, y, width, height,
                style.frameColor(), BarRenderUtil.BarLayer.FRAME);
    }

    private static void renderPlainBar(Matrix4f matrix, MultiBufferSource bufferSource, float x, float y, float width, float height, int bgColor, int fillColor, float fillPct) {
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_269508_());

        renderSlantedQuad(buffer, matrix, x, y, width, height, bgColor, BarRenderUtil.BarLayer.BACKGROUND);

        float fillWidth = BarRenderUtil.fillWidth(width, fillPct);
        if (fillWidth > 0) {
            renderSlantedQuad(buffer, matrix, x, y, fillWidth, height, fillColor, BarRenderUtil.BarLayer.FOREGROUND);
        }
    }

    private static void renderDamageFeedbackBar(Matrix4f matrix, MultiBufferSource bufferSource,
                                                float x, float y, float width, float height,
                                                int bgColor, int fillColor, float fillPct,
                                                BarRenderUtil.DamageFeedbackState state, long nowTick,
                                                int intervalTicks, int holdTicks, int catchupTicks) {
        BarRenderUtil.BarStyle style = configuredBarStyle();
        BarRenderUtil.DamageFeedbackFrame frame = BarRenderUtil.updateDamageFeedback(
                state, fillPct, nowTick, intervalTicks, holdTicks, catchupTicks);

        renderFrameContainer(matrix, bufferSource, x, y, width, height, style);

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_269508_());
        renderSlantedQuad(buffer, matrix, x, y, width, height,
                BarRenderUtil.damageFeedbackTrackColor(style, bgColor), BarRenderUtil.BarLayer.BACKGROUND);

        BarRenderUtil.FillSpan damageSpan = BarRenderUtil.damageFeedbackSpan(width, frame);
        if (damageSpan.width() > 0) {
            renderSlantedQuad(buffer, matrix, x + damageSpan.xOffset(), y, damageSpan.width(), height,
                    0xFFFF2020, BarRenderUtil.BarLayer.DAMAGE_FEEDBACK);
        }

        float currentWidth = BarRenderUtil.fillWidth(width, frame.currentPct());
        if (currentWidth > 0) {
            renderSlantedQuad(buffer, matrix, x, y, currentWidth, height,
                    BarRenderUtil.damageFeedbackForegroundColor(fillColor), BarRenderUtil.BarLayer.FOREGROUND);
        }
    }

    private static void renderSegmentedShieldBar(Matrix4f matrix, MultiBufferSource bufferSource, float x, float y, float width, float height, float shield, float maxShield, int bgColor, int fillColor) {
        renderPlainBar(matrix, bufferSource, x, y, width, height, bgColor, fillColor,
                maxShield > 0f ? (shield / maxShield) : 0f);

        int segments = BarRenderUtil.segmentCount(maxShield, 25f);
        if (segments <= 1) return;

        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_269508_());

        for (int i = 1; i < segments; i++) {
            float sx = x + width * (float) i / (float) segments;
            renderSlantedQuad(buffer, matrix, sx, y, 0.75f, height, 0xB0000000, BarRenderUtil.BarLayer.DIVIDER);
        }
    }

    private static void renderSlantedQuad(VertexConsumer buffer, Matrix4f matrix, float x, float y, float width, float height, int color, BarRenderUtil.BarLayer layer) {
        float slant = BarRenderUtil.defaultSlant(width, height);
        BarRenderUtil.SlantedQuad quad = BarRenderUtil.parallelogramQuad(x, y, width, height, slant);
        renderQuad(buffer, matrix, quad, color, BarRenderUtil.layerDepth(layer));
    }

    private static void renderQuad(VertexConsumer buffer, Matrix4f matrix, BarRenderUtil.SlantedQuad quad, int color, float z) {
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        buffer.m_252986_(matrix, quad.bottomLeftX(), quad.bottomLeftY(), z).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, quad.bottomRightX(), quad.bottomRightY(), z).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, quad.topRightX(), quad.topRightY(), z).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, quad.topLeftX(), quad.topLeftY(), z).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(BAR_LIGHT).m_5752_();
    }

    private static void renderQuad(VertexConsumer buffer, Matrix4f matrix, float x, float y, float width, float height, int color) {
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        buffer.m_252986_(matrix, x, y + height, 0).m_85950_(r, g, b, a).m_7421_(0, 1).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, x + width, y + height, 0).m_85950_(r, g, b, a).m_7421_(1, 1).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, x + width, y, 0).m_85950_(r, g, b, a).m_7421_(1, 0).m_85969_(BAR_LIGHT).m_5752_();
        buffer.m_252986_(matrix, x, y, 0).m_85950_(r, g, b, a).m_7421_(0, 0).m_85969_(BAR_LIGHT).m_5752_();
    }

    /**
     * Builds the bar style from config on every call, so config changes apply on the next frame;
     * if reading the config throws, the library default style is used instead.
     */
    private static BarRenderUtil.BarStyle configuredBarStyle() {
        try {
            return BarRenderUtil.style(
                    TeamConfig.COMMON.overlayInfoHealthBarFrameEnabled.get(),
                    TeamConfig.COMMON.overlayInfoHealthBarFrameColor.get(),
                    TeamConfig.COMMON.overlayInfoHealthBarBorderColor.get()
            );
        } catch (Throwable ignored) {
            return BarRenderUtil.defaultStyle();
        }
    }

    /**
     * Negative config values are raised to 0, and a failing config read yields 3.
     */
    private static int configuredDamageFeedbackIntervalTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackIntervalTicks.get());
        } catch (Throwable ignored) {
            return 3;
        }
    }

    /**
     * Negative config values are raised to 0, and a failing config read yields 8.
     */
    private static int configuredDamageFeedbackHoldTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackHoldTicks.get());
        } catch (Throwable ignored) {
            return 8;
        }
    }

    /**
     * Negative config values are raised to 0, and a failing config read yields 12.
     */
    private static int configuredDamageFeedbackCatchupTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackCatchupTicks.get());
        } catch (Throwable ignored) {
            return 12;
        }
    }

    // Registers a whitelist with EntityCulling so nearby teammates and allies are never culled while the overlay shows them
    private static void initEntityCullingDynamicWhitelistIfNeeded() {
        // Runs on each client tick while the overlay is enabled until registration succeeds. If
        // EntityCulling is missing or its instance is not set yet, the lookup throws or returns
        // early and is tried again on the next tick.
        if (EC_DYNAMIC_INIT) return;
        try {
            // Looked up by name, so nothing here links against EntityCulling; a missing class,
            // field or method ends in the catch below with the flag still false.
            Class<?> base = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase");
            java.lang.reflect.Field instField = base.getField("instance");
            Object inst = instField.get(null);
            if (inst == null) return;
            Method addDyn = base.getMethod("addDynamicEntityWhitelist", java.util.function.Function.class);

            // Predicate EntityCulling calls for each entity: true only for a living entity in the
            // player's team or an allied team that is not secretly hostile, within the near range,
            // while the info panel or the markers are currently shown. Any error answers false.
            java.util.function.Function<Object, Boolean> fn = obj -> {
                try {
                    if (!(obj instanceof net.minecraft.world.entity.Entity ent)) return false;
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                    if (mc == null || mc.f_91074_ == null) return false;
                    if (!(ent instanceof net.minecraft.world.entity.LivingEntity le) || !le.m_6084_()) return false;

                    int playerTeamId = com.example.teammanagement.client.ClientTeamView.teamId(mc.f_91074_.m_20148_());
                    if (playerTeamId <= 0) return false;

                    int et = com.example.teammanagement.client.ClientTeamView.teamId(ent.m_20148_());
                    if (et <= 0) return false;

                    boolean sameTeam = (playerTeamId == et);
                    boolean allied = com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, et);

                    // Secret hostility overrides the alliance, so such allies are treated as
                    // outsiders here.
                    if (allied && com.example.teammanagement.alliance.AllianceManager.isSecretHostile(playerTeamId, et)) return false;
                    if (!(sameTeam || allied)) return false;

                    // Compares squared distances to avoid a square root; for example, a range of
                    // 64 is compared against 4096.
                    double range = getNearOverlayRange(mc);
                    if (mc.f_91074_.m_20280_(ent) > (range * range)) return false;

                    // Mode and cycle are read on every call, so toggling takes effect without
                    // registering again. A mode other than ALWAYS_ON or TOGGLE shows neither the
                    // panel nor the markers.
                    String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
                    boolean infoEnabled = TeamConfig.COMMON.overlayInfoEnabled.get();
                    boolean markerEnabled = TeamConfig.COMMON.allyMarkerEnabled.get();
                    boolean infoShow = infoEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 0));
                    boolean markerShow = markerEnabled && ("ALWAYS_ON".equals(mode) || ("TOGGLE".equals(mode) && overlayCycle == 1));
                    if (!infoShow && !markerShow) return false;
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            };
            addDyn.invoke(inst, fn);
            // Set only after invoke succeeds, so a failed registration is retried on a later tick.
            EC_DYNAMIC_INIT = true;
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up the Cullable methods once. The finally block marks the attempt as done even on
     * failure, so a missing mod costs one failed lookup rather than one per call, and the fields
     * stay null.
     */
    private static void initEntityCullingIntegration() {
        if (EC_INIT) return;
        try {
            CULLABLE_CLS = Class.forName("dev.tr7zw.entityculling.access.Cullable");
            EC_isCulled = CULLABLE_CLS.getMethod("isCulled");
            EC_setCulled = CULLABLE_CLS.getMethod("setCulled", boolean.class);
            EC_setTimeout = CULLABLE_CLS.getMethod("setTimeout");
        } catch (Throwable t) {
            CULLABLE_CLS = null;
            EC_isCulled = null;
            EC_setCulled = null;
            EC_setTimeout = null;
        } finally {
            EC_INIT = true;
        }
    }

    private static boolean isEntityCulled(net.minecraft.world.entity.LivingEntity e) {
        try {
            initEntityCullingIntegration();
            if (CULLABLE_CLS == null || !CULLABLE_CLS.isInstance(e)) return true;
            Object r = EC_isCulled.invoke(e);
            return (r instanceof Boolean b) ? b : false;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Clears the culled flag and refreshes the timeout on an entity that implements Cullable;
     * other entities and any reflective failure are ignored. Each call is tried separately so one
     * failing does not skip the other.
     */
    private static void keepAliveCull(net.minecraft.world.entity.LivingEntity e) {
        try {
            initEntityCullingIntegration();
            if (CULLABLE_CLS == null || !CULLABLE_CLS.isInstance(e)) return;
            try { EC_setCulled.invoke(e, false); } catch (Throwable ignored) {}
            try { EC_setTimeout.invoke(e); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        }
    }

    private static void drawCircle(Matrix4f matrix, MultiBufferSource bufferSource, float cx, float cy, float radius, int argb, int segments) {
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_285907_());
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float step = (float)(Math.PI * 2 / segments);
        for (int i = 0; i < segments; i++) {
            float a0 = i * step;
            float a1 = (i + 1) * step;
            float x0 = cx + (float)Math.cos(a0) * radius;
            float y0 = cy + (float)Math.sin(a0) * radius;
            float x1 = cx + (float)Math.cos(a1) * radius;
            float y1 = cy + (float)Math.sin(a1) * radius;
            buf.m_252986_(matrix, cx, cy, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(matrix, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(matrix, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        }
    }

    private static void drawReverseTriangle(Matrix4f matrix, MultiBufferSource bufferSource, float cx, float cy, float size, int argb) {
        VertexConsumer buf = bufferSource.m_6299_(RenderType.m_285907_());
        float a = ((argb >> 24) & 0xFF) / 255f;
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        float half = size;

        float x0 = cx, y0 = cy + half;
        float x1 = cx - half, y1 = cy - half;
        float x2 = cx + half, y2 = cy - half;
        buf.m_252986_(matrix, x0, y0, 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(matrix, x1, y1, 0).m_85950_(r, g, b, a).m_5752_();
        buf.m_252986_(matrix, x2, y2, 0).m_85950_(r, g, b, a).m_5752_();
    }

    // Cycles info panel -> ally markers -> off
    public static void toggleOverlay() {
        // Outside TOGGLE mode the key does nothing, and the cycle keeps whatever position it had.
        String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
        if ("TOGGLE".equals(mode)) {
            // Example: position 2 becomes (2 + 1) % 3 = 0, back to the info panel.
            overlayCycle = (overlayCycle + 1) % 3;
        }
    }

    /**
     * Runs once per client tick. Order: drain toggle presses, register the culling whitelist,
     * request a sync if one is missing, update forced downed poses near the player, then keep
     * friendly entities from being culled, at most once every eleven ticks.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        if (Keybinds.TOGGLE_OVERHEAD_INFO != null) {
            // Loops because several presses can queue between ticks; each press advances the cycle
            // once and asks for an immediate sync.
            while (Keybinds.TOGGLE_OVERHEAD_INFO.m_90859_()) {
                toggleOverlay();
                ClientTeamView.requestSyncNow();
            }
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        if (isOverlayEnabled()) {
            initEntityCullingDynamicWhitelistIfNeeded();
        }
        if (mc.f_91073_ != null) {
            long now = mc.f_91073_.m_46467_();
            ClientTeamView.requestSyncIfMissing(now);

            // Apply or clear the downed pose on nearby non-player entities
            try {
                // Scans living entities in the player's bounding box grown by the near range. The
                // box is cubic, so its corners reach past the range.
                if (mc.f_91074_ != null) {
                    double range = getNearOverlayRange(mc);
                    net.minecraft.world.phys.AABB box = mc.f_91074_.m_20191_().m_82400_(range);
                    java.util.List<net.minecraft.world.entity.LivingEntity> list =
                            mc.f_91073_.m_142425_(net.minecraft.world.level.entity.EntityTypeTest.m_156916_(net.minecraft.world.entity.LivingEntity.class), box, e -> e != null && e.m_6084_());
                    for (net.minecraft.world.entity.LivingEntity le : list) {
                        if (le == null || !le.m_6084_()) continue;
                        // Players are skipped; only non-player entities get their pose forced in
                        // this loop.
                        if (le instanceof net.minecraft.world.entity.player.Player) continue;
                        DownedData dd = null;
                        try { dd = getClientDownedData(le.m_20148_()); } catch (Throwable ignored2) { dd = null; }
                        // A downed entity gets the forced pose again each tick; an entity that is
                        // no longer downed, or is missing from the sync, has a previously forced
                        // pose cleared.
                        if (dd != null && dd.downed) {
                            try { forceDownedPose(le); } catch (Throwable ignored) {}
                        } else {
                            clearForcedDownedPose(le);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // Same visibility rules as the whitelist predicate: the info panel follows cycle 0,
            // markers follow cycle 1, and ALWAYS_ON shows both.
            boolean infoEnabled = TeamConfig.COMMON.overlayInfoEnabled.get();
            boolean markerEnabled = TeamConfig.COMMON.allyMarkerEnabled.get();
            String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
            boolean infoShow = false;
            if (infoEnabled) {
                if ("ALWAYS_ON".equals(mode)) infoShow = true;
                else if ("TOGGLE".equals(mode)) infoShow = (overlayCycle == 0);
            }
            boolean markerShow = false;
            if (markerEnabled) {
                if ("ALWAYS_ON".equals(mode)) markerShow = true;
                else if ("TOGGLE".equals(mode)) markerShow = (overlayCycle == 1);
            }
            boolean needsKeepAlive = infoShow || markerShow;
            // More than 10 ticks must pass, so with one call per tick this runs on every eleventh
            // tick. It applies the same friendly filter as the whitelist, with no distance check
            // beyond the box.
            if (needsKeepAlive && mc.f_91074_ != null && (now - lastCullKeepAlive) > 10) {
                double range = getNearOverlayRange(mc);
                var box2 = mc.f_91074_.m_20191_().m_82400_(range);
                java.util.List<net.minecraft.world.entity.LivingEntity> list2 =
                        mc.f_91073_.m_142425_(net.minecraft.world.level.entity.EntityTypeTest.m_156916_(net.minecraft.world.entity.LivingEntity.class), box2, e -> e != null && e.m_6084_());
                int playerTeamId = ClientTeamView.teamId(mc.f_91074_.m_20148_());
                for (var e : list2) {
                    int et = ClientTeamView.teamId(e.m_20148_());
                    if (et <= 0) continue;
                    boolean sameTeam = (et == playerTeamId);
                    boolean allied = com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, et);
                    if (allied && com.example.teammanagement.alliance.AllianceManager.isSecretHostile(playerTeamId, et)) continue;
                    if (!(sameTeam || allied)) continue;
                    keepAliveCull(e);
                }
                // Stamped after the loop, so the interval counts from the end of this pass.
                lastCullKeepAlive = now;
            }
        }
    }

    /**
     * Applies or clears the forced downed pose right before each non-player living entity is
     * drawn, so the pose holds for that render even between ticks. With debug on it logs the pose
     * state at most once per 20 game ticks per entity id.
     */
    @SubscribeEvent
    public static void onRenderLivingPre(net.minecraftforge.client.event.RenderLivingEvent.Pre<?, ?> event) {
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        if (entity == null || !entity.m_6084_()) return;
        if (entity instanceof net.minecraft.world.entity.player.Player) return;

        try {
            DownedData dd = getClientDownedData(entity.m_20148_());
            if (dd != null && dd.downed) {
                try { forceDownedPose(entity); } catch (Throwable ignored) {}

                if (Boolean.TRUE.equals(TeamConfig.COMMON.debug.get())) {
                    long gt = 0L;
                    try {
                        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
                        if (mc.f_91073_ != null) gt = mc.f_91073_.m_46467_();
                    } catch (Throwable ignored) {}

                    // -1 is shared by every entity whose id lookup fails, so those entities share
                    // one throttle slot.
                    int id = -1;
                    try { id = entity.m_19879_(); } catch (Throwable ignored) {}

                    Long last = downedPoseDebugLastTick.get(id);
                    // Example: logged at 400, the next log for that id is allowed at 420 or later.
                    if (last == null || (gt - last) >= 20) {
                        downedPoseDebugLastTick.put(id, gt);

                        boolean swim = false, vSwim = false, inWater = false;
                        try { swim = entity.m_6069_(); } catch (Throwable ignored) {}
                        try { vSwim = entity.m_6067_(); } catch (Throwable ignored) {}
                        try { inWater = entity.m_20072_(); } catch (Throwable ignored) {}

                        try {
                            com.example.teammanagement.TeamManagementMod.LOGGER.info(
                                    "[DownedPoseDebug] id={} type={} pose={} isSwimming={} isVisuallySwimming={} inWaterOrBubble={} downedHp={}/{}",
                                    id,
                                    String.valueOf(entity.m_6095_()),
                                    String.valueOf(entity.m_20089_()),
                                    swim,
                                    vSwim,
                                    inWater,
                                    dd.downedHp,
                                    dd.downedMaxHp
                            );
                        } catch (Throwable ignored) {}
                    }
                }
            } else {
                clearForcedDownedPose(entity);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Records the entity first so clearForcedDownedPose knows to undo it, then applies the flag
     * and the SWIMMING pose; each setter is guarded on its own so one failure does not block the
     * other.
     */
    private static void forceDownedPose(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return;

        forcedDownedPose.add(entity.m_20148_());

        try { entity.m_20282_(true); } catch (Throwable ignored) {}
        try { entity.m_20124_(net.minecraft.world.entity.Pose.SWIMMING); } catch (Throwable ignored) {}
    }

    /**
     * Undoes only what forceDownedPose did. It resets the flag to false, sets STANDING and makes
     * one more call, each guarded so a failure does not stop the rest.
     */
    private static void clearForcedDownedPose(net.minecraft.world.entity.LivingEntity entity) {
        if (entity == null) return;

        java.util.UUID uuid;
        try { uuid = entity.m_20148_(); } catch (Throwable ignored) { return; }

        // remove returns false for an entity that was never forced, so repeated clears cost little
        // and entities posed by anything else are left alone.
        if (!forcedDownedPose.remove(uuid)) return;

        try { entity.m_20282_(false); } catch (Throwable ignored) {}
        try { entity.m_20124_(net.minecraft.world.entity.Pose.STANDING); } catch (Throwable ignored) {}
        try { entity.m_6210_(); } catch (Throwable ignored) {}
    }

    /**
     * Draws near overlays after each living entity is rendered: a name and distance panel for
     * non-enemies, and an ally marker glyph with distance and name. It also records the entity in
     * renderedThisFrame so its far marker is skipped, updates damage tracking and prunes
     * teamDamageTick from time to time. Nothing happens while the team management screen is open
     * or the player has no team.
     */
    @SubscribeEvent
    public static void onRenderLiving(net.minecraftforge.client.event.RenderLivingEvent.Post<?,?> event) {
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        if (entity == null || !entity.m_6084_()) return;

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        // While the team screen is open nothing is drawn and this entity is not recorded in
        // renderedThisFrame.
        if (mc.f_91080_ instanceof com.example.teammanagement.client.gui.TeamManagementScreen) return;

        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        double distSq = mc.f_91074_.m_20280_(entity);
        int entityTeamId = ClientTeamView.teamId(entity.m_20148_());

        // The player's own team id is refreshed only every few ticks
        long currentTime = mc.f_91073_.m_46467_();
        // Example: last check at 100 with an interval of 20; times 100 to 119 reuse the cached id
        // and time 120 refreshes it.
        int playerTeamId = -1;
        if (currentTime - lastPlayerTeamCheck >= PLAYER_TEAM_CHECK_INTERVAL) {
            cachedPlayerTeamId = ClientTeamView.teamId(mc.f_91074_.m_20148_());
            lastPlayerTeamCheck = currentTime;
        }
        playerTeamId = cachedPlayerTeamId;
        // Without a team the method returns before recording the entity or tracking its damage.
        if (playerTeamId <= 0) return;

        // An entity with no team (id 0 or less) is neither same-team nor allied, so it counts as
        // an enemy. Here an alliance alone counts as friendly; secret hostility is not checked.
        boolean isSameTeam = entityTeamId > 0 && entityTeamId == playerTeamId;
        boolean isAllied = entityTeamId > 0 && com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, entityTeamId);
        boolean isUnknownTeam = entityTeamId <= 0;
        boolean isEnemy = !isSameTeam && !isAllied;
        boolean renderAsEnemy = isEnemy || isUnknownTeam;

        // Enemies are dropped entirely when enemy health is off, before the frame set update and
        // damage tracking.
        if (renderAsEnemy && !TeamConfig.COMMON.overlayInfoShowEnemyHealth.get()) return;

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource bufferSource = event.getMultiBufferSource();
        long gt = mc.f_91073_.m_46467_();
        // The first entity rendered in a new game tick clears the set, so it only holds UUIDs seen
        // during the current tick.
        if (gt != renderedFrameStamp) {
            renderedThisFrame.clear();
            renderedFrameStamp = gt;
        }
        // Added before any range or mode check, so an entity rendered at any distance suppresses
        // its long-distance marker for this tick.
        renderedThisFrame.add(entity.m_20148_());

        boolean drewSomething = false;
        Font fontRenderer = mc.f_91062_;

        // The role falls back to MEMBER if the lookup throws; a null role simply fails the
        // DESERTER test below.
        TeamRole roleForRange = com.example.teammanagement.team.TeamRole.MEMBER;
        try { roleForRange = ClientTeamView.role(entity.m_20148_()); } catch (Throwable t) { roleForRange = com.example.teammanagement.team.TeamRole.MEMBER; }
        double horizon = TeamConfig.COMMON.teamInfoOverlayRange.get();
        double infoRange = getNearOverlayRange(mc);
        double deserterMarkerRange = TeamConfig.COMMON.allyMarkerDeserterRange.get();
        // Friendly deserters use the deserter marker range and everyone else uses the near range.
        // Example: near range 64 and deserter range 32; a deserter at 40 blocks gives 1600 against
        // 1024, so no near marker.
        double markerRange = ((isSameTeam || isAllied) && roleForRange == com.example.teammanagement.team.TeamRole.DESERTER) ? deserterMarkerRange : infoRange;
        boolean inInfoRange = distSq <= infoRange * infoRange;
        boolean inMarkerRange = distSq <= markerRange * markerRange;

        // Panel visibility: first the config switch, then the mode. DISABLED turns it off, TOGGLE
        // shows it only on cycle 0, ALWAYS_ON shows it, and an unknown mode keeps the config
        // value.
        boolean renderInfoPanel = TeamConfig.COMMON.overlayInfoEnabled.get();
        if (renderInfoPanel) {
            String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
            if ("DISABLED".equals(mode)) {
                renderInfoPanel = false;
            } else if ("TOGGLE".equals(mode)) {
                renderInfoPanel = (overlayCycle == 0);
            } else if ("ALWAYS_ON".equals(mode)) {
                renderInfoPanel = true;
            }
        }

        renderInfoPanel = renderInfoPanel && inInfoRange;

        // Runs for every entity past the team checks, even when the panel is off, so the damage
        // window starts from the first hit seen.
        updateHealthTracking(entity);

        // Enemies are checked against the player's team so only the team's own hits reveal them;
        // friendlies pass -1 and show on any recent hit.
        int checkTeamId = renderAsEnemy ? playerTeamId : -1;
        boolean shouldShowHealthBars = shouldShowHealth(entity, checkTeamId);

        boolean overlayEnabled = renderInfoPanel;
        // Without the damage-only option this result is ignored, so invisibility and occlusion
        // only hide the panel when that option is on.
        if (TeamConfig.COMMON.overlayInfoHealthOnDamageOnly.get()) {
            overlayEnabled = overlayEnabled && shouldShowHealthBars;
        }

        if (overlayEnabled) {

        TeamRole role = ClientTeamView.role(entity.m_20148_());
        String roleText = role != null ? role.name() : "NONE";

        ClientTeamDisplayUtil.currentTask(entity, entityTeamId);

        // Anchor is 0.8 above the entity height, truncated to a 1/20 step so small height changes
        // do not make it jitter. Example: 1.83 + 0.8 = 2.63, times 20 gives 52.6, truncated to 52,
        // giving 2.6.
        float entityHeight = entity.m_20206_() + 0.8f;
        entityHeight = (int)(entityHeight * 20) / 20f;

        // Scale grows with distance so the panel keeps a readable size; smoothed against the previous frame
        double dist = Math.sqrt(distSq);
        // Example: at 40 blocks the target is 0.0025 * 40 = 0.1; below 1 block the distance factor
        // is held at 1, giving 0.0025.
        double k = 0.0025;
        float infoScale = (float) (k * Math.max(1.0, dist));

        UUID uuid = entity.m_20148_();
        Float prevScale = markerScaleCache.get(uuid);
        if (prevScale != null) {
            // Moves 10% of the way toward the target on each rendered frame. Example: previous
            // 0.08 and target 0.1 give 0.08 + 0.02 * 0.1 = 0.082.
            float smoothing = 0.1f;
            infoScale = prevScale + (infoScale - prevScale) * smoothing;
        }
        // The unrounded value is cached so rounding does not build up across frames; the copy used
        // for drawing is truncated to three decimals and then clamped to the configured min and
        // max.
        markerScaleCache.put(uuid, infoScale);
        infoScale = (int)(infoScale * 1000) / 1000f;

        float minScale = (float) TeamConfig.COMMON.overlayInfoHealthBarMinScale.get().doubleValue();
        float maxScale = (float) TeamConfig.COMMON.overlayInfoHealthBarMaxScale.get().doubleValue();
        infoScale = Math.max(minScale, Math.min(maxScale, infoScale));

        // Starts from the entity's pose, lifts to the anchor, applies the rotation from the render
        // dispatcher, then scales with X and Y negated so text built in screen orientation comes
        // out upright.
        Matrix4f matrix = new Matrix4f(poseStack.m_85850_().m_252922_())
            .translate(0, entityHeight, 0)
            .rotate(Minecraft.m_91087_().m_91290_().m_253208_())
            .scale(-infoScale, -infoScale, infoScale);

        Font font = fontRenderer;

        float health = entity.m_21223_();
        float maxHealth = entity.m_21233_();
        boolean isDowned = false;
        try {
            DownedData dd = getClientDownedData(entity.m_20148_());
            if (dd != null && dd.downed && dd.downedMaxHp > 0) {
                isDowned = true;
                health = Math.max(0, dd.downedHp);
                maxHealth = Math.max(1, dd.downedMaxHp);
            }
        } catch (Throwable ignored) {}

        boolean isReviving = false;
        try {
            long now = 0L;
            try { now = mc.f_91073_.m_46467_(); } catch (Throwable ignored) {}
            int[] rp = ClientState.getReviveProgressFor(entity.m_19879_(), now);
            isReviving = rp != null && rp.length >= 2 && rp[0] > 0;
        } catch (Throwable ignored) {}

        float healthPercent = (maxHealth > 0.01f && health >= 0f) ? Math.min(1f, Math.max(0f, health / maxHealth)) : 0f;

        int yOffset = 0;

        // Depth testing is off while the text is drawn, together with the SEE_THROUGH display
        // mode, and is turned back on after the panel.
        RenderSystem.disableDepthTest();

        // Enemies get no name or distance here; their health is drawn as screen-space bars
        // collected by collectEnemyOverheadBars.
        if (!renderAsEnemy) {
            String nameLabel;
            if (entity instanceof net.minecraft.world.entity.player.Player p) {
                nameLabel = p.m_7755_().getString();
            } else {
                // Non-player entities use their custom name when one is set, otherwise the name of
                // their entity type.
                nameLabel = entity.m_8077_() ? entity.m_5446_().getString() : entity.m_6095_().m_20676_().getString();
            }
            if (nameLabel != null && !nameLabel.isEmpty()) {
                int nameWidth = font.m_92895_(nameLabel);
                font.m_271703_(nameLabel, -nameWidth / 2f, yOffset, 0xFFFFFFFF, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                // Each drawn line moves the next one down 10 units in the scaled panel space.
                yOffset += 10;
            }

            if (TeamConfig.COMMON.overlayInfoShowDistance.get()) {
                int distBlocks = (int)Math.round(Math.sqrt(distSq));
                int cap = TeamConfig.COMMON.overlayInfoMaxDistance.get();
                // Distances above the cap show as the cap with a plus sign. Example: cap 999 and
                // 1200 blocks give "999+m".
                String distStr = (distBlocks > cap) ? (cap + "+") : Integer.toString(distBlocks);
                String distText = distStr + "m";
                int distColor = TeamConfig.COMMON.overlayInfoDistanceColor.get();
                // The configured alpha is replaced by full opacity, so a zero alpha in config
                // cannot make the text invisible.
                distColor = (distColor & 0x00FFFFFF) | 0xFF000000;
                int distWidth = font.m_92895_(distText);
                font.m_271703_(distText, -distWidth / 2f, yOffset, distColor, false, matrix, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            }
        }

        RenderSystem.enableDepthTest();
        drewSomething = true;
        }

        // Drawn independently of the panel, so in ALWAYS_ON mode one entity can get both the panel
        // and a marker.
        if (TeamConfig.COMMON.allyMarkerEnabled.get()) {
            boolean allowMarker = false;
            String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
            if ("DISABLED".equals(mode)) {
                allowMarker = false;
            } else if ("ALWAYS_ON".equals(mode)) {
                allowMarker = true;
            } else if ("TOGGLE".equals(mode)) {
                allowMarker = (overlayCycle == 1);
            }

            // Only same-team or allied entities within marker range qualify; enemies and team-less
            // entities never get a near marker.
            boolean showMarker = allowMarker && (isSameTeam || isAllied) && inMarkerRange;
            if (showMarker) {
            float offset = (float)Math.max(0.0, TeamConfig.COMMON.allyMarkerHeightOffset.get());
            // Uses the true distance rather than its square, both for the scale and for the
            // distance label.
            double dist = mc.f_91074_ != null ? mc.f_91074_.m_20270_(entity) : 8.0;
            float desiredPx = (float) Math.max(2.0, TeamConfig.COMMON.allyMarkerSize.get());

            float k = 0.0025f;
            // Same scale rule as the panel: 0.0025 per block with a floor of one block, eased 10%
            // per frame and truncated to three decimals; no min or max clamp is applied here.
            float dScale = k * (float) Math.max(1.0, dist);

            UUID uuid = entity.m_20148_();
            Float prevScale = allyMarkerScaleCache.get(uuid);
            if (prevScale != null) {
                float smoothing = 0.1f;
                dScale = prevScale + (dScale - prevScale) * smoothing;
            }
            allyMarkerScaleCache.put(uuid, dScale);
            dScale = (int)(dScale * 1000) / 1000f;

            // Height target is the entity height plus the offset, eased 20% per frame and rounded
            // to hundredths. Example: previous 2.5 and target 3.0 give 2.6.
            float baseTarget = entity.m_20206_() + offset;
            Float prevH = markerHeightCache.get(uuid);
            if (prevH != null) {
                float hSmoothing = 0.2f;
                baseTarget = prevH + (baseTarget - prevH) * hSmoothing;
            }
            markerHeightCache.put(uuid, baseTarget);
            float baseY = (float)(Math.round(baseTarget * 100.0)/100.0);

            int baseColor = TeamConfig.COMMON.allyMarkerColor.get();
            int deserterColor = TeamConfig.COMMON.allyMarkerDeserterColor.get();
            int argb = baseColor;

            // Name color wins over the deserter color; the deserter color only applies when its alpha is set
            boolean deserter = false;
            // A thrown lookup leaves deserter false and the base color in place, so the marker
            // still draws.
            try {
                TeamRole r = ClientTeamView.role(entity.m_20148_());
                deserter = ((isSameTeam || isAllied) && (r == TeamRole.DESERTER));
                if (deserter) {
                    // A configured deserter size of 0 or less keeps the normal marker size;
                    // otherwise it is floored at 2.
                    double ds = TeamConfig.COMMON.deserterMarkerSize.get();
                    if (ds > 0) desiredPx = (float) Math.max(2.0, ds);
                }

                int nameColor = 0;
                // Name color is looked up only when syncing is enabled; 0 means no color was
                // found, and then the deserter or base color applies.
                if (TeamConfig.COMMON.overlaySyncNameColor.get()) nameColor = getNameColor(entity);
                if (nameColor != 0) {
                    argb = 0xFF000000 | nameColor;
                } else if (deserter) {
                    if (((deserterColor >>> 24) & 0xFF) != 0) argb = deserterColor;
                }
            } catch (Throwable ignored) {}
            // Alpha is forced to full whichever source supplied the color.
            argb = (argb & 0x00FFFFFF) | 0xFF000000;

            String shape = TeamConfig.COMMON.allyMarkerShape.get();

            Matrix4f markerMtx = new Matrix4f(poseStack.m_85850_().m_252922_())
                .translate(0, baseY, 0)
                .rotate(mc.m_91290_().m_253208_())
                .scale(-dScale, -dScale, dScale);

            RenderSystem.disableDepthTest();

            Font font = mc.f_91062_;
            // One glyph for REVERSE_TRIANGLE, compared case-insensitively, and another for any
            // other shape; if the font gives the glyph no width, "v" is used instead.
            String glyph = "REVERSE_TRIANGLE".equalsIgnoreCase(shape) ? "\u25BC" : "\u25CF";
            int glyphWidth = font.m_92895_(glyph);
            if (glyphWidth <= 0) {
                glyph = "v";
                glyphWidth = font.m_92895_(glyph);
            }
            boolean showDist = TeamConfig.COMMON.overlayInfoShowDistance.get();
            // Deserters can have their distance hidden by config even when distances are shown for
            // others.
            if (showDist && deserter && TeamConfig.COMMON.overlayInfoHideDeserterDistance.get()) {
                showDist = false;
            }
            String distDisplay = null;
            int distColor = 0;
            if (showDist) {
                int cap = TeamConfig.COMMON.overlayInfoMaxDistance.get();
                int distBlocks = (int)Math.round(dist);
                String distStr = (distBlocks > cap) ? (cap + "+") : Integer.toString(distBlocks);
                distDisplay = distStr + "m";
                distColor = TeamConfig.COMMON.overlayInfoDistanceColor.get();
                distColor = (distColor & 0x00FFFFFF) | 0xFF000000;
            }
            // Scales the glyph so its width becomes twice desiredPx, and Math.max guards against a
            // zero width. Example: desiredPx 8 and a 5-unit glyph give 16 / 5 = 3.2.
            float glyphScale = (2f * desiredPx) / Math.max(1, glyphWidth);
            Matrix4f glyphMtx = new Matrix4f(markerMtx).scale(glyphScale, glyphScale, 1f);
            float gx = -glyphWidth / 2f;
            float gy = -desiredPx;
            font.m_271703_(glyph, gx, gy, argb, false, glyphMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            if (distDisplay != null) {
                int gap = 3;
                float baseDx = (glyphWidth / 2f) + gap;
                float distScale = (float) Math.max(0.25, TeamConfig.COMMON.overlayInfoDistanceScale.get());
                // At a distance scale of 1 the label reuses the glyph matrix; otherwise a new
                // matrix multiplies the glyph scale by it. Either way the offset of half the glyph
                // width plus 3 is in those scaled units.
                Matrix4f distMtx = glyphMtx;
                float dx = baseDx;
                if (distScale != 1.0f) {
                    distMtx = new Matrix4f(markerMtx).scale(glyphScale * distScale, glyphScale * distScale, 1f);
                }
                font.m_271703_(distDisplay, dx, gy, distColor, false, distMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            }

            try {
                String label;
                if (entity instanceof net.minecraft.world.entity.player.Player p) {
                    label = p.m_7755_().getString();
                } else {
                    label = entity.m_8077_() ? entity.m_5446_().getString() : entity.m_6095_().m_20676_().getString();
                }
                if (label != null && !label.isEmpty()) {
                    float nameScale = (float) Math.max(0.25, TeamConfig.COMMON.allyMarkerNameScale.get());
                    try {
                        if (deserter) {
                            double ds = TeamConfig.COMMON.deserterMarkerNameScale.get();
                            if (ds > 0) nameScale = (float) Math.max(0.25, ds);
                        }
                    } catch (Throwable ignored2) {}

                    Matrix4f nameMtx = new Matrix4f(markerMtx).scale(nameScale, nameScale, 1f);

                    int lw = font.m_92895_(label);
                    float lx = -lw / 2f;
                    // Works out to -0.35 * desiredPx, measured in name-scaled units from the
                    // marker origin.
                    float ly = -desiredPx + (desiredPx * 0.65f);
                    font.m_271703_(label, lx, ly, argb, false, nameMtx, bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                }
            } catch (Throwable ignored) {}
            RenderSystem.enableDepthTest();
            drewSomething = true;
            }
        }

        // Periodically drop expired team-damage entries
        if (mc.f_91073_ != null) {
            long gameTime = mc.f_91073_.m_46467_();
            // Example: interval 200 and last prune at 1000; the next prune runs at 1201. Entries
            // older than the display duration are dropped, since shouldShowHealth would reject
            // them anyway.
            if (gameTime - lastTeamDamageCleanup > TEAM_DAMAGE_CLEANUP_INTERVAL) {
                int duration = TeamConfig.COMMON.overlayInfoHealthDisplayDurationTicks.get();
                teamDamageTick.entrySet().removeIf(e -> gameTime - e.getValue() > duration);
                lastTeamDamageCleanup = gameTime;
            }
        }
    }

    /**
     * Called at every level render stage. The config and mode checks run first, so disabled
     * features clear stale screen entries even on stages that are otherwise ignored. Only
     * AFTER_TRANSLUCENT_BLOCKS collects: enemy bars near the player, far teammate and ally markers
     * from the synced state, and downed cover points, each projected to GUI coordinates.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        boolean allowLongDistanceMarkers = TeamConfig.COMMON.longDistanceMarkersEnabled.get() && TeamConfig.COMMON.allyMarkerEnabled.get();
        boolean allowCoverMarkers = TeamConfig.COMMON.downedEnabled.get();
        boolean allowEnemyBars = TeamConfig.COMMON.overlayInfoEnabled.get() && TeamConfig.COMMON.overlayInfoShowEnemyHealth.get();
        if (!allowLongDistanceMarkers && !allowCoverMarkers && !allowEnemyBars) {
            clearCollectedScreenEntries();
            return;
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        // Returns without clearing, so entries from the last collection stay until a later call
        // clears or refills them.
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return;

        if (mc.f_91080_ instanceof com.example.teammanagement.client.gui.TeamManagementScreen) return;

        String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
        boolean allowMarker;
        if ("DISABLED".equals(mode)) {
            allowMarker = false;
        } else if ("ALWAYS_ON".equals(mode)) {
            allowMarker = true;
        } else if ("TOGGLE".equals(mode)) {
            allowMarker = (overlayCycle == 1);
        } else {
            allowMarker = false;
        }

        // Cover markers follow isOverlayEnabled, so in TOGGLE mode they show on cycles 0 and 1 and
        // hide only on cycle 2.
        boolean allowCoverMarker = isOverlayEnabled();

        // Unlike allowMarker, an unknown mode counts as allowing the info panel here.
        boolean allowInfoPanel;
        if ("DISABLED".equals(mode)) {
            allowInfoPanel = false;
        } else if ("TOGGLE".equals(mode)) {
            allowInfoPanel = (overlayCycle == 0);
        } else {
            allowInfoPanel = true;
        }

        // Clears and exits when no feature is both enabled in config and allowed by the current
        // mode.
        if ((!allowMarker || !allowLongDistanceMarkers)
                && (!allowCoverMarker || !allowCoverMarkers)
                && (!allowInfoPanel || !allowEnemyBars)) {
            clearCollectedScreenEntries();
            return;
        }

        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Synced state is fetched only when long-distance markers are enabled; without it far
        // markers are skipped while bars and cover markers still run.
        S2CSyncTeamState sync = allowLongDistanceMarkers ? ClientState.get() : null;
        boolean canRenderSync = allowMarker && allowLongDistanceMarkers && sync != null;
        boolean canRenderEnemyBars = allowInfoPanel && allowEnemyBars;
        boolean canRenderCoverMarkers = allowCoverMarker && allowCoverMarkers;
        if (!canRenderSync && !canRenderEnemyBars && !canRenderCoverMarkers) {
            clearCollectedScreenEntries();
            return;
        }

        long gt = mc.f_91073_.m_46467_();
        // Same stamp logic as onRenderLiving: a new tick resets the set, while entities already
        // rendered in this tick stay recorded.
        if (gt != renderedFrameStamp) {
            renderedThisFrame.clear();
            renderedFrameStamp = gt;
        }

        // Screen positions are computed here and drawn later in the GUI overlay pass
        longMarkerScreenPos.clear();
        overheadBarEntries.clear();
        coverMarkerScreenPos.clear();
        coverMarkerDistanceBlocks.clear();

        // Dimension key as a string, compared against each synced member's dimension.
        String curDim = mc.f_91073_.m_46472_().m_135782_().toString();

        int playerTeamId = ClientTeamView.teamId(mc.f_91074_.m_20148_());
        // A player without a team collects nothing, and the lists have already been emptied above.
        if (playerTeamId <= 0) return;

        double horizon = TeamConfig.COMMON.teamInfoOverlayRange.get();
        double deserterMarkerRange = TeamConfig.COMMON.allyMarkerDeserterRange.get();
        double longRange = horizon;

        double nearRange = getNearOverlayRange(mc);
        double renderDistanceBlocks = getRenderDistanceBlocks(mc);
        // Far markers start just past the render distance in blocks, or at the near range when no
        // render distance is known. Example: 12 chunks give 192 + 0.5 = 192.5 blocks.
        double farStart = renderDistanceBlocks > 0.0 ? (renderDistanceBlocks + 0.5) : nearRange;

        // Matrices and camera come from this stage's event, so the projections match the frame
        // being rendered.
        Matrix4f modelView = event.getPoseStack().m_85850_().m_252922_();
        Matrix4f projection = event.getProjectionMatrix();
        net.minecraft.client.Camera camera = event.getCamera();

        if (canRenderEnemyBars) {
            collectEnemyOverheadBars(mc, playerTeamId, nearRange, modelView, projection, camera, gt, event.getPartialTick());
        }

        // Walks every synced team and keeps only the player's own team and allies that are not
        // secretly hostile.
        if (canRenderSync) for (var t : sync.teams) {
            int teamId = t.id;
            if (teamId <= 0) continue;
            boolean isSameTeam = teamId == playerTeamId;
            boolean isAllied = com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, teamId);
            if (isAllied && com.example.teammanagement.alliance.AllianceManager.isSecretHostile(playerTeamId, teamId)) continue;
            if (!(isSameTeam || isAllied)) continue;

            for (var m : t.members) {
                // Members in another dimension are skipped by comparing dimension id strings.
                if (!curDim.equals(m.dimension)) continue;
                if (renderedThisFrame.contains(m.uuid)) continue;

                // Members within render distance get the near marker instead
                double dx = m.x - mc.f_91074_.m_20185_();
                double dy = m.y - mc.f_91074_.m_20186_();
                double dz = m.z - mc.f_91074_.m_20189_();
                double distSq = dx*dx + dy*dy + dz*dz;
                // Example: with farStart 192.5, a member 150 blocks away is skipped here and one
                // 200 blocks away goes on.
                if (distSq <= farStart * farStart) continue;

                com.example.teammanagement.team.TeamRole role = ClientTeamDisplayUtil.parseRole(m.role);
                // Deserters are limited to the smaller of the deserter range and the overlay
                // range; other members use the overlay range. A range of 0 or less hides the
                // marker.
                double markerRange = (!(isSameTeam || isAllied) || role != com.example.teammanagement.team.TeamRole.DESERTER)
                    ? longRange
                    : Math.min(deserterMarkerRange, longRange);
                if (markerRange <= 0.0 || distSq > markerRange * markerRange) continue;

                float heightOffset = (float) Math.max(0.0, TeamConfig.COMMON.allyMarkerHeightOffset.get());
                // Places the marker 2 blocks plus the configured offset above the synced y.
                double baseY = m.y + 2.0 + heightOffset;

                net.minecraft.world.phys.Vec3 worldPos = new net.minecraft.world.phys.Vec3(m.x, baseY, m.z);
                ScreenPos sp = projectToScreen(worldPos, modelView, projection, camera);

                // A null projection (no window, no camera, or w of exactly 0) drops the member;
                // points behind the camera are stored and filtered out at draw time.
                if (sp != null) {
                    longMarkerScreenPos.put(m.uuid, sp);
                }
            }
        }

        if (canRenderCoverMarkers) {
            // Snapshot keyed by id with x, y, z arrays; entries with fewer than three values are
            // skipped, and each point is raised by 0.25.
            var cover = ClientState.getDownedCoverPosSnapshot(gt);
            if (cover != null && !cover.isEmpty()) {
                for (var e : cover.entrySet()) {
                    Integer id = e.getKey();
                    double[] p = e.getValue();
                    if (id == null || p == null || p.length < 3) continue;
                    net.minecraft.world.phys.Vec3 worldPos = new net.minecraft.world.phys.Vec3(p[0], p[1] + 0.25, p[2]);
                    ScreenPos sp = projectToScreen(worldPos, modelView, projection, camera);
                    if (sp != null) {
                        coverMarkerScreenPos.put(id, sp);

                        try {
                            // Distance is measured from the player's position to the raised point
                            // and rounded to whole blocks.
                            int dist = (int)Math.round(mc.f_91074_.m_20182_().m_82554_(worldPos));
                            coverMarkerDistanceBlocks.put(id, dist);
                        } catch (Throwable ignored) {}
                    }
                }
            }
        }
    }


    /**
     * Empties all four screen-space collections so the GUI pass has nothing stale to draw.
     */
    private static void clearCollectedScreenEntries() {
        longMarkerScreenPos.clear();
        overheadBarEntries.clear();
        coverMarkerScreenPos.clear();
        coverMarkerDistanceBlocks.clear();
    }

    /**
     * For each non-friendly living entity within the near range, sizes a health bar and an
     * optional shield bar by distance, filters it through shouldShowHealth, projects a point 0.8
     * above its interpolated top, and stores an OverheadBarEntry centred on that point with the
     * stack's bottom edge at it.
     */
    private static void collectEnemyOverheadBars(net.minecraft.client.Minecraft mc, int playerTeamId, double nearRange,
                                                 Matrix4f modelView, Matrix4f projection, net.minecraft.client.Camera camera,
                                                 long gt, float partialTick) {
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null || nearRange <= 0.0) return;

        net.minecraft.world.phys.AABB rangeBox = mc.f_91074_.m_20191_().m_82400_(nearRange);
        List<net.minecraft.world.entity.LivingEntity> entities;
        try {
            // Excludes the local player and dead entities; if the level query throws, nothing is
            // collected this frame.
            entities = mc.f_91073_.m_6443_(net.minecraft.world.entity.LivingEntity.class, rangeBox,
                    e -> e != null && e != mc.f_91074_ && e.m_6084_());
        } catch (Throwable ignored) {
            return;
        }

        float configuredBarWidth = (float) TeamConfig.COMMON.overlayInfoHealthBarWidth.get().doubleValue();
        float configuredBarHeight = (float) TeamConfig.COMMON.overlayInfoHealthBarHeight.get().doubleValue();
        float minScale = (float) TeamConfig.COMMON.overlayInfoHealthBarMinScale.get().doubleValue();
        float maxScale = (float) TeamConfig.COMMON.overlayInfoHealthBarMaxScale.get().doubleValue();
        float barGap = 0.0f;
        int healthBgColor = 0x55D3D3D3;
        // The enemy color goes through the same foreground transform that the damage-feedback bar
        // uses for its fill.
        int healthColor = BarRenderUtil.damageFeedbackForegroundColor(
                TeamConfig.COMMON.overlayInfoEnemyHealthBarColor.get());
        int shieldBgColor = 0x55D3D3D3;

        for (net.minecraft.world.entity.LivingEntity entity : entities) {
            int entityTeamId = ClientTeamView.teamId(entity.m_20148_());
            boolean isSameTeam = entityTeamId > 0 && entityTeamId == playerTeamId;
            boolean isAllied = entityTeamId > 0 && com.example.teammanagement.alliance.AllianceManager.isAllied(playerTeamId, entityTeamId);
            // Team-less entities fall through as enemies; secret hostility is not checked here.
            if (isSameTeam || isAllied) continue;

            double distSq = mc.f_91074_.m_20280_(entity);
            // The box query is cubic, so this spherical check drops entities in its corners.
            if (distSq > nearRange * nearRange) continue;

            // Scale comes from BarRenderUtil using the true distance and the configured min and
            // max; the bar height is kept at one pixel or more.
            float pixelScale = BarRenderUtil.overheadPixelScale(Math.sqrt(distSq), minScale, maxScale);
            float barWidth = configuredBarWidth * pixelScale;
            float barHeight = Math.max(1.0f, configuredBarHeight * pixelScale);

            // Tracking runs before the visibility filter so hits are noticed even while the bar is
            // hidden.
            updateHealthTracking(entity);
            if (!shouldShowHealth(entity, playerTeamId)) continue;

            float health = entity.m_21223_();
            float maxHealth = entity.m_21233_();
            try {
                DownedData dd = getClientDownedData(entity.m_20148_());
                if (dd != null && dd.downed && dd.downedMaxHp > 0) {
                    health = Math.max(0, dd.downedHp);
                    maxHealth = Math.max(1, dd.downedMaxHp);
                }
            } catch (Throwable ignored) {}

            float healthPercent = (maxHealth > 0.01f && health >= 0f) ? Math.min(1f, Math.max(0f, health / maxHealth)) : 0f;

            BatteryShieldCompat.ShieldData shieldData = null;
            int shieldColor = 0;
            if (TeamConfig.COMMON.overlayInfoShowShieldBar.get()) {
                java.util.Optional<BatteryShieldCompat.ShieldData> shieldOpt = BatteryShieldCompat.getShieldData(entity);
                // A shield row needs BatteryShieldCompat data with a max above 0.01; its color
                // comes from the tier for that max.
                if (shieldOpt.isPresent() && shieldOpt.get().max() > 0.01f) {
                    shieldData = shieldOpt.get();
                    BatteryShieldCompat.ShieldTier tier = BatteryShieldCompat.tierForMax(shieldData.max());
                    shieldColor = BatteryShieldCompat.colorForTier(tier);
                }
            }

            boolean showHealth = TeamConfig.COMMON.overlayInfoShowHealth.get();
            // An entity that would show neither a health row nor a shield row is skipped.
            if (!showHealth && shieldData == null) continue;

            // Shield row sits above the health row
            float stackHeight = 0.0f;
            // Example: bar height 4, gap 0 and both rows give a stack height of 8, so the top of
            // the stack starts 8 pixels above the projected point.
            if (shieldData != null) stackHeight += barHeight;
            if (showHealth) {
                if (shieldData != null) stackHeight += barGap;
                stackHeight += barHeight;
            }

            // Interpolates between the previous and current tick positions by the partial tick, so
            // the bar follows the entity smoothly between ticks.
            double interpX = BarRenderUtil.interpolate(entity.f_19854_, entity.m_20185_(), partialTick);
            double interpY = BarRenderUtil.interpolate(entity.f_19855_, entity.m_20186_(), partialTick);
            double interpZ = BarRenderUtil.interpolate(entity.f_19856_, entity.m_20189_(), partialTick);
            net.minecraft.world.phys.Vec3 worldPos = new net.minecraft.world.phys.Vec3(
                    interpX,
                    interpY + entity.m_20206_() + 0.8f,
                    interpZ
            );
            ScreenPos sp = projectToScreen(worldPos, modelView, projection, camera);
            // Points behind the camera are dropped here, whereas far markers keep them until
            // drawing.
            if (sp == null || sp.isBehindCamera()) continue;

            overheadBarEntries.add(new OverheadBarEntry(
                    entity.m_20148_(),
                    sp.x - barWidth * 0.5f,
                    sp.y - stackHeight,
                    barWidth,
                    barHeight,
                    barGap,
                    healthPercent,
                    showHealth,
                    healthBgColor,
                    healthColor,
                    shieldData,
                    shieldBgColor,
                    shieldColor,
                    gt
            ));
        }
    }

    /**
     * Immutable layout for one enemy's bar stack in GUI coordinates: x and y are the top-left of
     * the stack, width and height apply to each row, and gameTime drives the damage-feedback
     * animation.
     */
    private static final class OverheadBarEntry {
        final java.util.UUID uuid;
        final float x;
        final float y;
        final float width;
        final float height;
        final float gap;
        final float healthPercent;
        final boolean showHealth;
        final int healthBgColor;
        final int healthColor;
        /**
         * Null when no shield row is drawn.
         */
        final BatteryShieldCompat.ShieldData shieldData;
        final int shieldBgColor;
        final int shieldColor;
        final long gameTime;

        OverheadBarEntry(java.util.UUID uuid, float x, float y, float width, float height, float gap,
                         float healthPercent, boolean showHealth, int healthBgColor, int healthColor,
                         BatteryShieldCompat.ShieldData shieldData, int shieldBgColor, int shieldColor,
                         long gameTime) {
            this.uuid = uuid;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.gap = gap;
            this.healthPercent = healthPercent;
            this.showHealth = showHealth;
            this.healthBgColor = healthBgColor;
            this.healthColor = healthColor;
            this.shieldData = shieldData;
            this.shieldBgColor = shieldBgColor;
            this.shieldColor = shieldColor;
            this.gameTime = gameTime;
        }
    }

    /**
     * Projected point in GUI-scaled pixels, plus the distance in blocks from the camera used for
     * distance labels.
     */
    private static final class ScreenPos {
        final float x;
        final float y;
        // Clip-space w; non-positive means the point is behind the camera
        final float depth;
        /**
         * Straight-line distance from the camera position to the world point, computed before
         * projection.
         */
        final float dist;

        ScreenPos(float x, float y, float depth, float dist) {
            this.x = x;
            this.y = y;
            this.depth = depth;
            this.dist = dist;
        }

        boolean isBehindCamera() {
            return depth <= 0.0f;
        }
    }

    /**
     * Turns a world point into GUI pixel coordinates: subtracts the camera position, applies the
     * model-view then the projection matrix, divides by w, and maps x and y from the -1 to 1 range
     * onto the scaled window size with y flipped. Returns null with no window, no camera or a w of
     * exactly 0.
     */
    private static ScreenPos projectToScreen(net.minecraft.world.phys.Vec3 worldPos, Matrix4f modelView,
                                             Matrix4f projection, net.minecraft.client.Camera camera) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();

        if (mc != null && mc.m_91268_() == null) return null;
        if (camera == null) return null;

        net.minecraft.world.phys.Vec3 camPos = camera.m_90583_();
        double dist = camPos.m_82554_(worldPos);

        // Camera-relative position
        org.joml.Vector4f v = new org.joml.Vector4f(
            (float)camPos.m_82548_().m_82549_(worldPos).m_7096_(),
            (float)camPos.m_82548_().m_82549_(worldPos).m_7098_(),
            (float)camPos.m_82548_().m_82549_(worldPos).m_7094_(),
            1.0f
        );

        v.mul(modelView);
        v.mul(projection);

        float w = v.w;
        if (w == 0) return null;

        // Dividing by a negative w mirrors the point, which is why the draw loops check
        // isBehindCamera before using it.
        v.div(w);

        // NDC to GUI-scaled screen coordinates
        float sx = mc.m_91268_().m_85445_() * (0.5f + v.x * 0.5f);
        // Example: on a 480-wide scaled window, x 0.5 maps to 480 * 0.75 = 360, and y 0.5 maps to
        // a quarter of the height from the top because screen y grows downward.
        float sy = mc.m_91268_().m_85446_() * (0.5f - v.y * 0.5f);

        // w is kept as depth so that a point behind the camera reads as non-positive.
        return new ScreenPos(sx, sy, w, (float) dist);
    }

    /**
     * Draws the collected screen entries, hooked just before the vanilla vignette layer: enemy
     * bars first, then far ally markers with distance and name, then cover markers with distance.
     * It only reads what onRenderLevelStage stored, so entries reflect the latest collection.
     */
    @SubscribeEvent
    public static void onRenderGuiOverlay(net.minecraftforge.client.event.RenderGuiOverlayEvent.Pre event) {
        // Every other overlay returns here, so the drawing happens once per GUI render.
        if (event.getOverlay() != net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.VIGNETTE.type()) {
            return;
        }

        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null || mc.f_91074_ == null) return;

        if (mc.f_91080_ instanceof com.example.teammanagement.client.gui.TeamManagementScreen) return;

        boolean allowLongDistanceMarkers = TeamConfig.COMMON.longDistanceMarkersEnabled.get()
                && TeamConfig.COMMON.allyMarkerEnabled.get();
        boolean allowCoverMarkers = TeamConfig.COMMON.downedEnabled.get();
        // Cover markers also need the overlay enabled; bars need only a non-empty list, since
        // collection already applied their rules.
        boolean anyCover = allowCoverMarkers && !coverMarkerScreenPos.isEmpty() && isOverlayEnabled();
        boolean anyLong = allowLongDistanceMarkers && !longMarkerScreenPos.isEmpty();
        boolean anyBars = !overheadBarEntries.isEmpty();
        if (!anyCover && !anyLong && !anyBars) return;

        String mode = TeamConfig.COMMON.teamInfoOverlayMode.get();
        boolean allowMarker;
        if ("DISABLED".equals(mode)) {
            allowMarker = false;
        } else if ("ALWAYS_ON".equals(mode)) {
            allowMarker = true;
        } else if ("TOGGLE".equals(mode)) {
            allowMarker = (overlayCycle == 1);
        } else {
            allowMarker = false;
        }
        // Far markers are further gated by the current mode; bars and cover markers have already
        // passed their own checks.
        if (!allowMarker && !anyBars && !anyCover) return;

        net.minecraft.client.gui.GuiGraphics gg = event.getGuiGraphics();
        PoseStack poseStack = gg.m_280168_();
        MultiBufferSource.BufferSource bufferSource = gg.m_280091_();
        Font font = mc.f_91062_;

        // Screen markers use one fifth of the configured marker size, floored at 2 pixels.
        // Example: size 16 gives 3.2.
        float desiredPx = (float) Math.max(2.0, TeamConfig.COMMON.allyMarkerSize.get() * 0.2);
        float nameScaleCfg = (float) Math.max(0.25, TeamConfig.COMMON.allyMarkerNameScale.get());
        String shape = TeamConfig.COMMON.allyMarkerShape.get();
        RenderSystem.disableDepthTest();

        // Outer push, matched by the pop after all drawing, keeps every translate and scale below
        // off the caller's pose stack.
        poseStack.m_85836_();

        if (anyBars) {
            for (OverheadBarEntry entry : overheadBarEntries) {
                renderScreenOverheadBar(gg, entry);
            }
        }

        if (allowMarker && anyLong) {
            for (var e : longMarkerScreenPos.entrySet()) {
                UUID uuid = e.getKey();
                ScreenPos sp = e.getValue();
                if (sp == null || sp.isBehindCamera()) continue;

            float px = desiredPx;
            float nameScale = nameScaleCfg;
            // Role and name color come from the client team view by UUID, since only a UUID and
            // screen position are stored for far markers.
            TeamRole role = ClientTeamView.role(uuid);
            boolean deserter = role == com.example.teammanagement.team.TeamRole.DESERTER;
            double ds = TeamConfig.COMMON.deserterMarkerSize.get();
            // Deserter size overrides also use one fifth of the configured value, with the same
            // floor of 2.
            if (deserter && ds > 0) px = (float) Math.max(2.0, ds * 0.2);
            double dns = TeamConfig.COMMON.deserterMarkerNameScale.get();
            if (deserter && dns > 0) nameScale = (float) Math.max(0.25, dns);

            int baseColor = TeamConfig.COMMON.allyMarkerColor.get();
            int deserterColor = TeamConfig.COMMON.allyMarkerDeserterColor.get();
            int argb = baseColor;
            int nameColor = 0;
            if (TeamConfig.COMMON.overlaySyncNameColor.get()) nameColor = ClientTeamView.nameColor(uuid);
            if (nameColor != 0) {
                argb = 0xFF000000 | nameColor;
            } else if (deserter && ((deserterColor >>> 24) & 0xFF) != 0) {
                argb = deserterColor;
            }
            argb = (argb & 0x00FFFFFF) | 0xFF000000;

            String glyph = "REVERSE_TRIANGLE".equalsIgnoreCase(shape) ? "\u25BC" : "\u25CF";
            int glyphWidth = font.m_92895_(glyph);
            if (glyphWidth <= 0) {
                glyph = "v";
                glyphWidth = font.m_92895_(glyph);
            }


            // Per-marker push: translate to the projected point, then scale for the glyph; popped
            // when this marker is done.
            poseStack.m_85836_();
            poseStack.m_252880_(sp.x, sp.y, 0f);


            boolean showDistance = TeamConfig.COMMON.overlayInfoShowDistance.get();
            if (showDistance && deserter && TeamConfig.COMMON.overlayInfoHideDeserterDistance.get()) {
                showDistance = false;
            }

            String distDisplay = null;
            int distColor = 0;
            if (showDistance) {
                int cap = TeamConfig.COMMON.overlayInfoMaxDistance.get();
                // Distance here is the camera distance recorded at projection, rounded to whole
                // blocks.
                int distBlocks = Math.round(sp.dist);
                String distStr = (distBlocks > cap) ? (cap + "+") : Integer.toString(distBlocks);
                distDisplay = distStr + "m";

                distColor = TeamConfig.COMMON.overlayInfoDistanceColor.get();
                distColor = (distColor & 0x00FFFFFF) | 0xFF000000;
            }


            float glyphScale = (2f * px) / Math.max(1, glyphWidth);

            // Distance text shares the glyph scale, so its offset of half the glyph width plus 3
            // is in glyph units.
            poseStack.m_85841_(glyphScale, glyphScale, 1.0f);

            Matrix4f topMtx = poseStack.m_85850_().m_252922_();
            float gx = -glyphWidth / 2f;
            float gy = -px;
            font.m_271703_(glyph, gx, gy, argb, false, topMtx,
                bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);


            if (distDisplay != null) {
                int gap = 3;
                float dx = (glyphWidth / 2f) + gap;
                font.m_271703_(distDisplay, dx, gy, distColor, false, topMtx,
                    bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            }


            // Label comes from the synced member name; none is drawn when it is null or empty.
            var label = getClientMemberName(uuid);
            if (label != null && !label.isEmpty()) {

                poseStack.m_85836_();

                poseStack.m_85841_(nameScale, nameScale, 1.0f);
                Matrix4f nameMtx = poseStack.m_85850_().m_252922_();
                int lw = font.m_92895_(label);
                float lx = -lw / 2f;
                // Places the name 0.4 * px below the marker point, in name-scaled units.
                float ly = px * 0.4f;
                font.m_271703_(label, lx, ly, argb, false, nameMtx,
                    bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);

                poseStack.m_85849_();
            }

            poseStack.m_85849_();
            }
        }


        if (anyCover) {
        // Cover markers use a fixed color and a fixed 6-pixel size rather than config values,
        // falling back to "X" if the glyph has no width.
        final int argb = 0xFFFFD000;
        String glyph = "\u25C7";
        int glyphWidth = font.m_92895_(glyph);
        if (glyphWidth <= 0) {
            glyph = "X";
            glyphWidth = font.m_92895_(glyph);
        }
        float px = 6.0f;
        // Example: a 6-unit-wide glyph gives a scale of 12 / 6 = 2.
        float glyphScale = (2f * px) / Math.max(1, glyphWidth);

        for (var e : coverMarkerScreenPos.entrySet()) {
            Integer id = e.getKey();
            ScreenPos sp = e.getValue();
            if (sp == null || sp.isBehindCamera()) continue;

            poseStack.m_85836_();
            poseStack.m_252880_(sp.x, sp.y, 0f);


            // The glyph scale is pushed and popped on its own, so the distance text below is drawn
            // at unscaled GUI size.
            poseStack.m_85836_();
            poseStack.m_85841_(glyphScale, glyphScale, 1.0f);
            Matrix4f mtx = poseStack.m_85850_().m_252922_();
            float gx = -glyphWidth / 2f;
            float gy = -px;
            font.m_271703_(glyph, gx, gy, argb, false, mtx,
                bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
            poseStack.m_85849_();


            if (id != null) {
                Integer dist = coverMarkerDistanceBlocks.get(id);
                // A missing or negative distance skips the label.
                if (dist != null && dist >= 0) {
                    String distDisplay = dist + "m";
                    int distColor = 0xFFD0D0D0;
                    // Puts the label to the right of the glyph and one line above its top.
                    float dx = px + 2f;
                    // 9 = font line height
                    float dy = -px - 9.0f;
                    Matrix4f dm = poseStack.m_85850_().m_252922_();
                    font.m_271703_(distDisplay, dx, dy, distColor, false, dm,
                        bufferSource, Font.DisplayMode.SEE_THROUGH, 0, 0xF000F0);
                }
            }

            poseStack.m_85849_();
        }
        }

        poseStack.m_85849_();
        // Ends the batch for this render type before depth testing is turned back on.
        bufferSource.m_109912_(RenderType.m_285907_());
        RenderSystem.enableDepthTest();
    }

    /**
     * Draws one enemy stack: a shared frame when both rows exist, the shield row on top, then the
     * health row with damage feedback one row height plus the gap lower. Width and height are
     * floored at 1 and the gap at 0; a null graphics or entry draws nothing.
     */
    private static void renderScreenOverheadBar(net.minecraft.client.gui.GuiGraphics guiGraphics, OverheadBarEntry entry) {
        if (guiGraphics == null || entry == null) return;

        float x = entry.x;
        float y = entry.y;
        float width = Math.max(1.0f, entry.width);
        float height = Math.max(1.0f, entry.height);
        float gap = Math.max(0.0f, entry.gap);
        BarRenderUtil.BarStyle style = configuredBarStyle();

        boolean hasShield = entry.shieldData != null;
        boolean hasHealth = entry.showHealth;

        // A shared frame is drawn for the stacked pair; single rows draw their own frame
        if (hasShield && hasHealth) {
            renderGuiOverheadStackFrame(guiGraphics, x, y, width, height, gap, style);
        }

        if (hasShield) {
            // Shield row width comes from BarRenderUtil using the entry width and the max shield,
            // floored at 1. The row draws its own frame only when it stands alone; in a stack the
            // shared frame is used.
            float shieldWidth = Math.max(1.0f, BarRenderUtil.alignedShieldWidth(entry.width, entry.shieldData.max()));
            renderGuiSegmentedOverheadShieldBar(guiGraphics, x, y, shieldWidth, height,
                    entry.shieldData.shield(), entry.shieldData.max(), entry.shieldBgColor, entry.shieldColor,
                    hasHealth ? null : style);
            y += height + gap;
        }

        if (hasHealth) {
            // Created on first draw for this UUID and reused afterwards, so the trailing damage
            // span carries over between frames. hasShield selects the stacked health shape and
            // drops the row's own frame.
            BarRenderUtil.DamageFeedbackState damageState = healthDamageFeedback.computeIfAbsent(
                    entry.uuid, ignored -> new BarRenderUtil.DamageFeedbackState());
            renderGuiOverheadDamageFeedbackBar(guiGraphics, x, y, width, height, entry.healthBgColor,
                    entry.healthColor,
                    entry.healthPercent, damageState, entry.gameTime,
                    configuredDamageFeedbackIntervalTicks(),
                    configuredDamageFeedbackHoldTicks(),
                    configuredDamageFeedbackCatchupTicks(),
                    hasShield ? null : style,
                    hasShield);
        }
    }

    /**
     * Border then frame for a shield row stacked on a health row. The top piece uses the shield
     * shape and reaches through the gap with border on the top and sides; the bottom piece uses
     * the stacked health shape with border on the bottom and sides. Example: y 100, height 4, gap
     * 0; the top border spans 99 to 104 and the bottom border 104 to 109.
     */
    private static void renderGuiOverheadStackFrame(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                                    float width, float height, float gap,
                                                    BarRenderUtil.BarStyle style) {
        if (style == null || !style.frameEnabled()) return;

        float healthY = y + height + gap;
        renderGuiOverheadShapeFill(guiGraphics, x - 1.0f, y - 1.0f, width + 2.0f, height + 1.0f + gap,
                style.borderColor(), true);
        renderGuiOverheadShapeFill(guiGraphics, x - 1.0f, healthY, width + 2.0f, height + 1.0f, style.borderColor(),
                false, true);
        renderGuiOverheadShapeFill(guiGraphics, x, y, width, height + gap,
                style.frameColor(), true);
        renderGuiOverheadShapeFill(guiGraphics, x, healthY, width, height,
                style.frameColor(), false, true);
    }

    /**
     * Draws the border one pixel larger on every side and the frame over it at bar size, leaving a
     * one-pixel rim; draws nothing without a style or with the frame off.
     */
    private static void renderGuiOverheadFrame(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                               float width, float height, BarRenderUtil.BarStyle style,
                                               boolean shieldRow) {
        if (style == null || !style.frameEnabled()) return;
        renderGuiOverheadShapeFill(guiGraphics, x - 1.0f, y - 1.0f, width + 2.0f, height + 2.0f,
                style.borderColor(), shieldRow);
        renderGuiOverheadShapeFill(guiGraphics, x, y, width, height,
                style.frameColor(), shieldRow);
    }

    /**
     * Layers the frame, the background across the full width, then a fill whose width comes from
     * BarRenderUtil; a zero fill draws no foreground.
     */
    private static void renderGuiOverheadPlainBar(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                                  float width, float height, int bgColor, int fillColor, float fillPct,
                                                  BarRenderUtil.BarStyle style, boolean shieldRow) {
        renderGuiOverheadFrame(guiGraphics, x, y, width, height, style, shieldRow);
        renderGuiOverheadShapeFill(guiGraphics, x, y, width, height, bgColor, shieldRow);
        float fill = BarRenderUtil.fillWidth(width, fillPct);
        if (fill > 0.0f) {
            renderGuiOverheadShapeFill(guiGraphics, x, y, fill, height, fillColor, shieldRow);
        }
    }

    /**
     * Advances the damage-feedback state to nowTick, then draws the frame, the track, the trailing
     * damage span and the current fill on top. A null style skips the frame, as it does for
     * stacked rows.
     */
    private static void renderGuiOverheadDamageFeedbackBar(net.minecraft.client.gui.GuiGraphics guiGraphics, float x,
                                                           float y, float width, float height,
                                                           int bgColor, int fillColor, float fillPct,
                                                           BarRenderUtil.DamageFeedbackState state,
                                                           long nowTick, int intervalTicks, int holdTicks,
                                                           int catchupTicks, BarRenderUtil.BarStyle style,
                                                           boolean stackHealthRow) {
        // Must run before drawing, because the frame it returns holds both the current fill and
        // the damage span for this tick.
        BarRenderUtil.DamageFeedbackFrame frame = BarRenderUtil.updateDamageFeedback(
                state, fillPct, nowTick, intervalTicks, holdTicks, catchupTicks);
        renderGuiOverheadFrame(guiGraphics, x, y, width, height, style, false);
        renderGuiOverheadShapeFill(guiGraphics, x, y, width, height,
                BarRenderUtil.damageFeedbackTrackColor(style, bgColor), false, stackHealthRow);
        BarRenderUtil.FillSpan damageSpan = BarRenderUtil.damageFeedbackSpan(width, frame);
        float damageStart = damageSpan.xOffset();
        float damageWidth = damageSpan.width();
        if (damageWidth > 0.0f) {
            renderGuiOverheadShapeFill(guiGraphics, x + damageStart, y, damageWidth, height,
                    0xFFFF2020, false, stackHealthRow);
        }
        float currentFill = BarRenderUtil.fillWidth(width, frame.currentPct());
        if (currentFill > 0.0f) {
            renderGuiOverheadShapeFill(guiGraphics, x, y, currentFill, height,
                    BarRenderUtil.damageFeedbackForegroundColor(fillColor), false, stackHealthRow);
        }
    }

    /**
     * Plain shield bar plus dividers at segment boundaries; with one segment or fewer no dividers
     * are drawn, and a max shield of 0 or less gives an empty fill.
     */
    private static void renderGuiSegmentedOverheadShieldBar(net.minecraft.client.gui.GuiGraphics guiGraphics, float x,
                                                            float y, float width, float height,
                                                            float shield, float maxShield,
                                                            int bgColor, int fillColor,
                                                            BarRenderUtil.BarStyle style) {
        renderGuiOverheadPlainBar(guiGraphics, x, y, width, height, bgColor, fillColor,
                maxShield > 0.0f ? (shield / maxShield) : 0.0f, style, true);

        int segments = BarRenderUtil.segmentCount(maxShield, 25.0f);
        if (segments <= 1) return;

        for (int i = 1; i < segments; i++) {
            // Divider x comes from BarRenderUtil, so the slanted dividers line up with the bar's
            // slanted shape.
            float sx = x + BarRenderUtil.shieldDividerTopX(width, height, i, segments);
            renderGuiSlantedDivider(guiGraphics, sx, y, height, 0xB0000000, 0x40FFFFFF);
        }
    }

    /**
     * Shorthand for the full form with stackHealthRow false.
     */
    private static void renderGuiOverheadShapeFill(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                                   float width, float height, int color, boolean shieldRow) {
        renderGuiOverheadShapeFill(guiGraphics, x, y, width, height, color, shieldRow, false);
    }

    /**
     * Chooses the outline: right-beveled for shield rows, the stacked health shape for a health
     * row under a shield, otherwise a parallelogram. Zero or negative sizes draw nothing.
     */
    private static void renderGuiOverheadShapeFill(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                                   float width, float height, int color, boolean shieldRow,
                                                   boolean stackHealthRow) {
        if (guiGraphics == null || width <= 0.0f || height <= 0.0f) return;

        float slant = BarRenderUtil.defaultSlant(width, height);
        BarRenderUtil.SlantedQuad quad = shieldRow
                ? BarRenderUtil.rightBeveledQuad(x, y, width, height, slant)
                : stackHealthRow
                ? BarRenderUtil.overheadHealthStackQuad(x, y, width, height, slant)
                : BarRenderUtil.parallelogramQuad(x, y, width, height, slant);
        BarRenderUtil.renderSlantedQuadFill(guiGraphics, quad, color);
    }

    /**
     * Draws a one-pixel shadow strip and, when the row is taller than 2 pixels, a one-pixel
     * highlight inset by one pixel at top and bottom, with the slant reduced by 2 but kept at 1 or
     * more.
     */
    private static void renderGuiSlantedDivider(net.minecraft.client.gui.GuiGraphics guiGraphics, float x, float y,
                                                float height, int shadowColor, int highlightColor) {
        float slant = BarRenderUtil.defaultSlant(Math.max(2.0f, height * 2.0f), height);
        BarRenderUtil.renderSlantedQuadFill(guiGraphics,
                BarRenderUtil.slantedDividerQuad(x, y, 1.0f, height, slant), shadowColor);
        if (height > 2.0f) {
            BarRenderUtil.renderSlantedQuadFill(guiGraphics,
                    BarRenderUtil.slantedDividerQuad(x + 1.0f, y + 1.0f, 1.0f, height - 2.0f, Math.max(1.0f, slant - 2.0f)),
                    highlightColor);
        }
    }

    private static void fillRect(Matrix4f matrix, MultiBufferSource bufferSource, int x, int y, int width, int height, int color) {
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_285907_());
        float a = ((color >> 24) & 0xFF) / 255f;
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        buffer.m_252986_(matrix, x, y + height, 0).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x + width, y + height, 0).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x + width, y, 0).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x, y, 0).m_85950_(r, g, b, a).m_5752_();
    }


    /**
     * Render distance in chunks times 16; 0 when the options are missing, the value is not
     * positive or the read throws. Example: 10 chunks give 160 blocks.
     */
    private static double getRenderDistanceBlocks(net.minecraft.client.Minecraft mc) {
        try {
            if (mc == null || mc.f_91066_ == null) return 0.0;
            int chunks = mc.f_91066_.m_231984_().m_231551_();
            if (chunks <= 0) return 0.0;
            return chunks * 16.0;
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    // Overlay range capped at the client's render distance
    private static double getNearOverlayRange(net.minecraft.client.Minecraft mc) {
        // Example: an overlay range of 256 with 12 chunks (192 blocks) gives 192; if the distance
        // cannot be read, the full overlay range is used.
        double horizon = TeamConfig.COMMON.teamInfoOverlayRange.get();
        double near = horizon;
        try {
            if (mc != null && mc.f_91066_ != null) {
                int chunks = mc.f_91066_.m_231984_().m_231551_();
                if (chunks > 0) {
                    double rd = chunks * 16.0;
                    near = Math.min(horizon, rd);
                }
            }
        } catch (Throwable ignored) {}
        return near;
    }

    /**
     * Tries three sources in order, the scoreboard team's formatting color, then the custom name's
     * style color, then the display name's style color, and the first non-null value wins. Returns
     * 0 when none has a color or anything throws, so a genuine color value of 0 is
     * indistinguishable from none.
     */
    private static int getNameColor(net.minecraft.world.entity.LivingEntity entity) {
        try {
            if (entity == null) return 0;
            net.minecraft.world.scores.Team team = entity.m_5647_();
            if (team != null) {
                net.minecraft.ChatFormatting fmt = team.m_7414_();
                if (fmt != null && fmt.m_126665_() != null) {
                    return fmt.m_126665_();
                }
            }

            net.minecraft.network.chat.Component custom = entity.m_7770_();
            if (custom != null && custom.m_7383_() != null && custom.m_7383_().m_131135_() != null) {
                return custom.m_7383_().m_131135_().m_131265_();
            }

            net.minecraft.network.chat.Component name = entity.m_5446_();
            if (name != null && name.m_7383_() != null && name.m_7383_().m_131135_() != null) {
                return name.m_7383_().m_131135_().m_131265_();
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private static String getClientMemberName(java.util.UUID uuid) {
        return ClientTeamView.memberName(uuid);
    }


    /**
     * Downed flag and downed health of one member, as found in the synced team state.
     */
    private static final class DownedData {
        final boolean downed;
        final int downedHp;
        final int downedMaxHp;

        private DownedData(boolean downed, int downedHp, int downedMaxHp) {
            this.downed = downed;
            this.downedHp = downedHp;
            this.downedMaxHp = downedMaxHp;
        }
    }

    /**
     * Linear search through every member of every synced team, returning the first match, or null
     * when there is no synced state or the UUID is not a member. It runs per entity from several
     * render paths, so its cost grows with the total member count.
     */
    private static DownedData getClientDownedData(java.util.UUID uuid) {
        S2CSyncTeamState sync = ClientState.get();
        if (sync == null) return null;
        for (S2CSyncTeamState.Team t : sync.teams) {
            for (S2CSyncTeamState.Member m : t.members) {
                // uuid must be non-null because equals is called on it.
                if (uuid.equals(m.uuid)) {
                    return new DownedData(m.downed, m.downedHp, m.downedMaxHp);
                }
            }
        }
        return null;
    }


    /**
     * Makes the next onRenderLiving refresh the player's team id once game time reaches the check
     * interval; until then nothing is drawn, since the cached id is -1.
     */
    public static void resetCache() {
        cachedPlayerTeamId = -1;
        lastPlayerTeamCheck = 0;
    }
}
