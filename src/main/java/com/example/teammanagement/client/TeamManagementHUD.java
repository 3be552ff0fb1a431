/*
 * Draws a client-side panel listing the members of the player's team, or of an allied team the
 * player has selected. Each row shows a head or icon, a role icon, the name, a health bar with
 * damage feedback, an optional shield bar, a health percentage and a task label. The END-phase
 * client tick handles the toggle key, clears every cache when the level key changes, refreshes the
 * entity cache every 10 ticks and the FPS mode every 40 ticks. Drawing enters through
 * renderHUDDirect or the overlay-event fallback. Both build a HudRenderContext and call
 * renderTeamPanel, which reads the staggered per-team member cache that collectTeamMembers fills.
 * All state is static and shared by the tick and render handlers.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.compat.BatteryShieldCompat;
import com.example.teammanagement.compat.PlayerReviveCompat;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Customizable HUD system for the Team Management mod.
 * 
 * Features:
 * - Configurable position (4 corners or relative)
 * - Adaptive rendering based on FPS
 * - Team role indicators (crown for leader, eye for edge commander)
 * - Entity item icons for spawn eggs
 * - Hide/show toggle with keybind
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamManagementHUD {
    /**
     * Only static handlers and static state live here, so instances are never needed.
     */
    private TeamManagementHUD() {}

    // ========== State Management ==========
    private static boolean hudEnabled = true;
    /**
     * Makes the first-overlay debug lines print only once; resetCache does not clear it.
     */
    private static boolean debugInitLogged = false;
    /**
     * Only createRenderContext sets this, after its own log line; the anchor-match log lines in
     * onRenderOverlay read it but never set it.
     */
    private static boolean debugRenderLogged = false;
    /**
     * Once markOverlayRegistered sets this, onRenderOverlay returns early; no code shown sets it
     * back to false.
     */
    private static boolean overlayRegistered = false; // Whether overlay is using registered system

    // ========== Constants ==========
    private static final int PANEL_WIDTH = 120;
    private static final int ENTRY_HEIGHT = 16;
    private static final int PADDING = 3;
    private static final int HEAD_SIZE = 8;
    private static final int HEALTH_BAR_WIDTH = 35;
    private static final int HEALTH_BAR_HEIGHT = 6;

    // ========== Caching ==========
    private static final Map<UUID, LivingEntity> entityCache = new HashMap<>();
    /**
     * Level time of the last entity refresh; resetCache sets it to 0, so the next tick refreshes
     * as long as the level time is at least 10.
     */
    private static long lastCacheUpdate = 0;
    private static final int CACHE_UPDATE_INTERVAL = 10; // Every 10 ticks
    /**
     * Null forces a reset on the next tick; any later change of key means a dimension change and
     * clears every cache.
     */
    private static ResourceKey<Level> lastLevelKey = null;
    /**
     * Member lists per team id, paired with teamCacheTimestamp, which holds the level time each
     * list was built; the two maps are always cleared together.
     */
    private static final Map<Integer, List<MemberEntry>> teamMemberCache = new HashMap<>();
    private static final Map<Integer, Long> teamCacheTimestamp = new HashMap<>();
    /**
     * Per-member damage feedback state, created lazily in renderMemberEntry and kept across
     * team-cache rebuilds so an animation is not cut short; only resetCache drops entries.
     */
    private static final Map<UUID, BarRenderUtil.DamageFeedbackState> healthDamageFeedback = new HashMap<>();
    private static final int TEAM_CACHE_INTERVAL = 20; // Update team members every second (20 ticks)
    private static int cacheUpdateOffset = 0; // Stagger cache updates

    // ========== Icon Cache ==========
    private static final Map<String, ItemStack> iconCache = new HashMap<>();

    // ========== Adaptive Rendering ==========
    private static boolean useSimpleRendering = false;
    /**
     * Hysteresis: simple mode turns on below 80 FPS and off only above 90, so a rate between 80
     * and 90 keeps whichever mode is active.
     */
    private static final int FPS_THRESHOLD = 80; // Switch to simple mode below 80 FPS
    private static long lastFpsCheck = 0;
    private static final int FPS_CHECK_INTERVAL = 40; // Check every 2 seconds

    // Unicode characters for info display
    private static final String CROWN_ICON = "\u265b";
    private static final String EYE_ICON = "\ud80c\udc80";
    private static final String MEMBER_ICON = "\ud800\udc2a";

    /**
     * Toggle HUD visibility.
     */
    public static void toggleHUD() {
        // While disabled, the tick handler stops after key handling and both render paths return
        // at once.
        hudEnabled = !hudEnabled;
        TeamManagementMod.LOGGER.info("[HUD] HUD toggled: {}", hudEnabled ? "ENABLED" : "DISABLED");
    }

    /**
     * Check if HUD is enabled.
     */
    public static boolean isHUDEnabled() {
        return hudEnabled;
    }

    /**
     * Mark that the overlay has been successfully registered.
     */
    public static void markOverlayRegistered() {
        overlayRegistered = true;
    }

    /**
     * Convert config anchor string to VanillaGuiOverlay.
     */
    private static VanillaGuiOverlay getOverlayFromConfig(String anchor) {
        // Callers pass an upper-cased string, so config "health" becomes "HEALTH" and maps to
        // PLAYER_HEALTH; any unknown value falls back to HOTBAR.
        return switch (anchor) {
            case "HOTBAR" -> VanillaGuiOverlay.HOTBAR;
            case "CHAT" -> VanillaGuiOverlay.CHAT_PANEL;
            case "CROSSHAIR" -> VanillaGuiOverlay.CROSSHAIR;
            case "EXPERIENCE_BAR" -> VanillaGuiOverlay.EXPERIENCE_BAR;
            case "FOOD_LEVEL" -> VanillaGuiOverlay.FOOD_LEVEL;
            case "HEALTH" -> VanillaGuiOverlay.PLAYER_HEALTH;
            case "AIR_LEVEL" -> VanillaGuiOverlay.AIR_LEVEL;
            default -> VanillaGuiOverlay.HOTBAR;
        };
    }

    /**
     * Client tick handler for caching and FPS monitoring.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both phases; handling only END runs this work once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Handle keybinding to toggle HUD
        if (Keybinds.TOGGLE_TEAM_HUD != null) {
            // Loops while the call keeps returning true, toggling and requesting a sync on each
            // true result, so an even number of true results in one tick leaves visibility
            // unchanged.
            while (Keybinds.TOGGLE_TEAM_HUD.m_90859_()) {
                // Toggle HUD
                toggleHUD();
                // Request a sync for fresh team state
                ClientTeamView.requestSyncNow();
            }
        }

        // Key handling sits above this return so the key can turn a hidden HUD back on.
        if (!hudEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        // Caching needs both a level and a player; without them the timers are left untouched.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Check if dimension changed and reset cache if needed
        ResourceKey<Level> currentKey = mc.f_91073_.m_46472_();
        // True on the first tick and after any resetCache; the reset clears lists and entities
        // from the old dimension before anything can render them.
        if (lastLevelKey == null || !lastLevelKey.equals(currentKey)) {
            resetCache();
            lastLevelKey = currentKey;
        }

        // Both timers compare level time differences; for example, with lastCacheUpdate 100 the
        // entity refresh skips at 109 and runs at 110.
        long currentTime = mc.f_91073_.m_46467_();

        // Update entity cache periodically
        if (currentTime - lastCacheUpdate >= CACHE_UPDATE_INTERVAL) {
            updateEntityCache(mc);
            lastCacheUpdate = currentTime;
        }

        // Check FPS for adaptive rendering
        if (currentTime - lastFpsCheck >= FPS_CHECK_INTERVAL) {
            updateRenderingMode(mc);
            lastFpsCheck = currentTime;
        }
        // Request team state if it is still missing
    ClientTeamView.requestSyncIfMissing(currentTime);
    }

    /**
     * Reset all caches (useful for dimension changes and HUD resets).
     */
    public static void resetCache() {
        // useSimpleRendering and the debug flags are left alone; setting lastLevelKey to null
        // makes the next tick call resetCache once more before storing the new key.
        entityCache.clear();
        teamMemberCache.clear();
        teamCacheTimestamp.clear();
        healthDamageFeedback.clear();
        iconCache.clear();
        TeamAvatarResolver.clearCache();
        lastLevelKey = null;
        lastCacheUpdate = 0;
        lastFpsCheck = 0;
    }

    /**
     * Invalidate only team-state derived caches.
     * Keeps icon and entity caches intact for smoother updates.
     */
    public static void invalidateTeamStateCache() {
        // With no timestamp, the next getCachedTeamMembers call rebuilds at once without waiting
        // for its stagger slot.
        teamMemberCache.clear();
        teamCacheTimestamp.clear();
    }

    /**
     * FALLBACK: Render HUD after the specified overlay.
     * Only used when the overlay has not been registered.
     */
    @SubscribeEvent
    public static void onRenderOverlay(RenderGuiOverlayEvent.Post event) {
        if (!hudEnabled) return;
        
        // If overlay was successfully registered, don't use event-based rendering (avoid double-render)
        if (overlayRegistered) return;

        // Get configured anchor overlay from config
        String anchorConfig = TeamConfig.COMMON.hudOverlayAnchor.get().toUpperCase();
        VanillaGuiOverlay targetOverlay = getOverlayFromConfig(anchorConfig);

        // Debug log first overlay seen (only once)
        if (TeamConfig.COMMON.debug.get() && !debugInitLogged) {
            TeamManagementMod.LOGGER.info("[HUD] Overlay event: {}", event.getOverlay().id());
            TeamManagementMod.LOGGER.info("[HUD] Config: {}, Waiting for: {}", anchorConfig, targetOverlay.id());
            debugInitLogged = true;
        }

        // Render if HUD is enabled and overlay matches config
        if (hudEnabled && event.getOverlay().id().equals(targetOverlay.id())) {
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] {} overlay detected, proceeding to render", anchorConfig);
            }
            renderHUD(event);
        } 
        // Fallback: also render after the hotbar
        else if (hudEnabled && event.getOverlay().id().toString().equals("minecraft:hotbar")) {
            if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
                TeamManagementMod.LOGGER.info("[HUD] FALLBACK: Rendering after hotbar instead of {}", anchorConfig);
            }
            renderHUD(event);
        }
    }

    /**
     * Main HUD rendering logic.
     */
    private static void renderHUD(RenderGuiOverlayEvent.Post event) {
        // Passes false, so a BOTTOM position in relative mode keeps its relative y instead of
        // being recomputed from the list height.
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics guiGraphics = event.getGuiGraphics();
        HudRenderContext context = createRenderContext(guiGraphics, mc, false, "event");
        if (context == null) return;

        renderTeamPanel(guiGraphics, context.poseStack(), context.x(), context.y(),
                context.displayTeamId(), context.isOwnTeam(), mc);
    }

    /**
     * Direct HUD rendering method - can be called from other code.
     */
    public static void renderHUDDirect(GuiGraphics guiGraphics) {
        // Passes true, so BOTTOM positions are recomputed from the member count even when relative
        // positioning is on.
        if (!hudEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        HudRenderContext context = createRenderContext(guiGraphics, mc, true, "overlay");
        if (context == null) return;

        renderTeamPanel(guiGraphics, context.poseStack(), context.x(), context.y(),
                context.displayTeamId(), context.isOwnTeam(), mc);
    }

    /**
     * The resolved draw origin, the team to show and whether it is the player's own team, which
     * controls the border color and the header suffix.
     */
    private record HudRenderContext(PoseStack poseStack, int x, int y, int displayTeamId, boolean isOwnTeam) {}

    /**
     * Returns null when nothing should be drawn: no player or level, or the player's team id is 0
     * or below.
     */
    private static HudRenderContext createRenderContext(GuiGraphics guiGraphics, Minecraft mc,
                                                        boolean adjustBottomForRelativePosition, String source) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[HUD] Player or level is null ({})", source);
            }
            return null;
        }

        PoseStack poseStack = guiGraphics.m_280168_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        String position = TeamConfig.COMMON.hudPosition.get().toUpperCase();
        int panelWidth = TeamConfig.COMMON.hudPanelWidth.get();
        int x = 0;
        // These defaults hold when the position string matches none of the four corner names.
        int y = 10;
        if (TeamConfig.COMMON.hudUseRelativePosition.get()) {
            // Fractions are clamped to [0, 1] and scaled by the free space; for example, width
            // 480, panel 120 and rx 0.5 gives x = round(0.5 * 360) = 180, and a panel wider than
            // the screen gives x = 0.
            double rx = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeX.get()));
            double ry = Math.max(0.0, Math.min(1.0, TeamConfig.COMMON.hudRelativeY.get()));
            x = (int) Math.round(rx * Math.max(0, screenWidth - panelWidth));
            y = (int) Math.round(ry * Math.max(0, screenHeight - 10));
        } else {
            switch (position) {
                case "TOP_LEFT" -> {
                    x = 0;
                    y = 10;
                }
                case "TOP_RIGHT" -> {
                    // Right corners use screenWidth - panelWidth, putting the panel flush with the
                    // right edge.
                    x = screenWidth - panelWidth;
                    y = 10;
                }
                case "BOTTOM_LEFT" -> {
                    x = 0;
                    // A provisional bottom y; shouldAdjustBottom replaces it once the member list
                    // is known to be non-empty.
                    y = screenHeight - 100;
                }
                case "BOTTOM_RIGHT" -> {
                    x = screenWidth - panelWidth;
                    y = screenHeight - 100;
                }
            }
        }

        // The team id is read from the synced client view, not from TeamManager.
        int playerTeamId = ClientTeamView.teamId(mc.f_91074_.m_20148_());
        if (playerTeamId <= 0) {
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.debug("[HUD] Player not in a team ({}, teamId={})", source, playerTeamId);
            }
            return null;
        }

        if (TeamConfig.COMMON.debug.get() && !debugRenderLogged) {
            TeamManagementMod.LOGGER.info("[HUD] Rendering HUD ({}) for team {} at position: {} (x={}, y={})",
                    source, playerTeamId, position, x, y);
            debugRenderLogged = true;
        }

        // A selected team replaces the player's own only when it is positive, different and
        // allied; otherwise the own team is shown with isOwnTeam true.
        int commandingTeamId = TeamSelector.getSelectedTeamId();
        int displayTeamId = playerTeamId;
        boolean isOwnTeam = true;
        if (commandingTeamId > 0 && commandingTeamId != playerTeamId && AllianceManager.isAllied(playerTeamId, commandingTeamId)) {
            displayTeamId = commandingTeamId;
            isOwnTeam = false;
        }

        // May rebuild the member cache; the renderTeamPanel call in the same frame then sees the
        // new timestamp and reuses the list.
        List<MemberEntry> previewMembers = getCachedTeamMembers(displayTeamId, mc);
        // Height is padding * 2 + one header row + one row per member; padding 3, entry 16 and 4
        // members give 86, so y = screenHeight - 96. The header row is counted even when
        // hudShowHeader is off.
        boolean shouldAdjustBottom = position.startsWith("BOTTOM") &&
            (!TeamConfig.COMMON.hudUseRelativePosition.get() || adjustBottomForRelativePosition);
        if (shouldAdjustBottom && !previewMembers.isEmpty()) {
            int padding = TeamConfig.COMMON.hudPadding.get();
            int entryHeight = TeamConfig.COMMON.hudEntryHeight.get();
            int panelHeight = padding * 2 + entryHeight + previewMembers.size() * entryHeight;
            y = screenHeight - panelHeight - 10;
        }

        return new HudRenderContext(poseStack, x, y, displayTeamId, isOwnTeam);
    }

    /**
     * Render the team info panel.
     */
    private static int renderTeamPanel(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, int teamId, boolean isOwnTeam, Minecraft mc) {
        // Returns the y just below the panel, or the unchanged y when the list is empty and
        // nothing is drawn.
        List<MemberEntry> members = getCachedTeamMembers(teamId, mc);
        if (members.isEmpty()) return y;

        // Calculate panel height based on config
        int PANEL_WIDTH_V = TeamConfig.COMMON.hudPanelWidth.get();
        int PADDING_V = TeamConfig.COMMON.hudPadding.get();
        int ENTRY_HEIGHT_V = TeamConfig.COMMON.hudEntryHeight.get();
        int HEAD_SIZE_V = TeamConfig.COMMON.hudHeadSize.get();
        int HEALTH_BAR_WIDTH_V = TeamConfig.COMMON.hudHealthBarWidth.get();
        int HEALTH_BAR_HEIGHT_V = TeamConfig.COMMON.hudHealthBarHeight.get();

        // For example, padding 3, entry 16 and 3 members give 70 with the header and 54 without.
        int panelHeight = TeamConfig.COMMON.hudShowHeader.get()
            ? PADDING_V * 2 + ENTRY_HEIGHT_V + members.size() * ENTRY_HEIGHT_V
            : PADDING_V * 2 + members.size() * ENTRY_HEIGHT_V;

        // Draw subtle border at top; green for own team, gray otherwise
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        int borderAlpha = 64; // Very soft: ~25% opacity
        // 64 << 24 is 0x40000000, so the own-team color becomes 0x404CAF50.
        int borderColor = isOwnTeam ? (borderAlpha << 24) | 0x4CAF50 : (borderAlpha << 24) | 0x606060;
        guiGraphics.m_280024_(x, y, x + PANEL_WIDTH_V, y + 1, borderColor, borderColor);
        RenderSystem.disableBlend();

        // Team header - optional and configurable
        int currentY = y + PADDING_V;
        if (TeamConfig.COMMON.hudShowHeader.get()) {
            // For example, "Team 3 [4/8]", plus " [TAB]" for an allied team; the count is taken
            // after filtering, so hidden self or skipped deserters are not included.
            String teamName = "Team " + teamId;
            int memberCount = members.size();
            int maxMembers = TeamConfig.COMMON.maxTeamSize.get();
            String headerText = teamName + " [" + memberCount + "/" + maxMembers + "]";

            if (!isOwnTeam) {
                headerText += " [TAB]";
            }

            guiGraphics.m_280056_(mc.f_91062_, headerText, x + PADDING_V, currentY + 2, 0xFFFFFFFF, true);
            currentY += ENTRY_HEIGHT_V;

            // Separator line
            guiGraphics.m_280509_(x + PADDING_V, currentY, x + PANEL_WIDTH_V - PADDING_V, currentY + 1, 0xFF404040);
            currentY += 2;
        }

        // Entity entries
        for (MemberEntry member : members) {
            renderMemberEntry(guiGraphics, poseStack, x + PADDING_V, currentY, member, mc);
            currentY += ENTRY_HEIGHT_V;
        }

        return y + panelHeight;
    }

    /**
     * Render a single team member entry.
     */
    private static void renderMemberEntry(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, MemberEntry member, Minecraft mc) {
        // Each row splits into a top half for the name and a bottom half for the bars; with entry
        // height 16, halfH is 8 and centerY is y + 8.
        int currentX = x;

        // Vertical layout: head on left (spanning two rows), names+icons on right
        int entryH = TeamConfig.COMMON.hudEntryHeight.get();
        int centerY = y + entryH / 2;
        // At least 1, so entry heights of 0 or 1 still give the two halves a non-zero size.
        int halfH = Math.max(1, entryH / 2);
        int HEAD_SIZE_V = TeamConfig.COMMON.hudHeadSize.get();
        // Entity head: center vertically within the entry
        renderEntityHead(guiGraphics, poseStack, currentX, y + Math.max(0, (entryH - HEAD_SIZE_V) / 2), HEAD_SIZE_V, member.entity);
        // The x cursor moves past the head plus a 4 px gap even when renderEntityHead draws
        // nothing for a null entity.
        currentX += HEAD_SIZE_V + 4;

        // Role indicator (icon) - color-coded
        String roleIcon = getRoleIcon(member.role);
        // getRoleIcon returns a config string for every role, so only an empty config value falls
        // to the 2 px gap instead of the 12 px icon slot.
        if (!roleIcon.isEmpty()) {
            guiGraphics.m_280056_(mc.f_91062_, roleIcon, currentX, centerY - 4, getRoleColor(member.role), true);
            currentX += 12;
        } else {
            currentX += 2;
        }

        // Health bar state/text and name layout
    int HEALTH_BAR_WIDTH_V = TeamConfig.COMMON.hudHealthBarWidth.get();
    int HEALTH_BAR_HEIGHT_V = TeamConfig.COMMON.hudHealthBarHeight.get();
    // A downed flag with downedMaxHp 0 or less is drawn as a normal health bar.
    boolean isDowned = member.downed && member.downedMaxHp > 0;
    // Name: use server-provided override when entity is missing; otherwise use local entity
    String nameLabel = member.nameOverride;
    if (nameLabel == null || nameLabel.isEmpty()) {
        try {
            if (member.entity instanceof net.minecraft.world.entity.player.Player p) nameLabel = p.m_7755_().getString();
            else if (member.entity != null) nameLabel = member.entity.m_8077_() ? member.entity.m_5446_().getString() : member.entity.m_6095_().m_20676_().getString();
            else nameLabel = "";
        } catch (Throwable ignored) { nameLabel = ""; }
    }
    // First line: name (top).
    int nameY = y + Math.max(0, (halfH - mc.f_91062_.f_92710_) / 2);
    if (nameLabel != null && !nameLabel.isEmpty()) {
        guiGraphics.m_280056_(mc.f_91062_, nameLabel, currentX, nameY, 0xFFFFFFFF, false);
        if (isDowned) {
            // The DOWN tag sits 4 px after the measured name width, in the same amber as the
            // downed bar.
            int nx = currentX + mc.f_91062_.m_92895_(nameLabel) + 4;
            guiGraphics.m_280056_(mc.f_91062_, "DOWN", nx, nameY, 0xFFFFA000, false);
        }
    }

    // Second line: health bar (bottom row)
    int barY = y + halfH + Math.max(0, (halfH - HEALTH_BAR_HEIGHT_V) / 2);
    float hp = member.health;
    float maxHp = member.maxHealth;
    // Downed members show downed HP against downed max; clamping max to at least 1 keeps the
    // division below finite.
    if (isDowned) {
        hp = Math.max(0.0f, member.downedHp);
        maxHp = Math.max(1.0f, member.downedMaxHp);
    }
    // Capped at 1 only from above; for example, 15 of 20 gives 0.75.
    float healthPercent = Math.min(1.0f, hp / maxHp);
    int healthColor = isDowned ? 0xFFFFA000 : ClientTeamDisplayUtil.healthColor(healthPercent);
    BarRenderUtil.BarStyle barStyle = configuredBarStyle();
    // Draw shield first so the main health frame/fill can be rendered over it.
    BatteryShieldCompat.ShieldData shieldData = null;
    int shieldX = currentX;
    int shieldY = barY;
    int shieldWidth = 0;
    // At least 3 px tall; with a bar height of 6 the shield is 4 px.
    int shieldHeight = Math.max(3, HEALTH_BAR_HEIGHT_V - 2);
    int shieldColor = 0;
    if (TeamConfig.COMMON.hudShowShieldBar.get()) {
        java.util.Optional<BatteryShieldCompat.ShieldData> so = BatteryShieldCompat.getShieldData(member.entity);
        if (so.isPresent()) {
            BatteryShieldCompat.ShieldData data = so.get();
            // A shield whose max is 0.01 or less counts as absent and nothing is drawn for it.
            if (data.max() > 0.01f) {
                String place = "BELOW";
                int ox = 0;
                int oy = 0;
                // Each read is guarded on its own, so one failing value still leaves the defaults
                // BELOW and 0 for the others.
                try { place = TeamConfig.COMMON.hudShieldBarPlacement.get(); } catch (Throwable ignored) {}
                try { ox = TeamConfig.COMMON.hudShieldBarOffsetX.get(); } catch (Throwable ignored) {}
                try { oy = TeamConfig.COMMON.hudShieldBarOffsetY.get(); } catch (Throwable ignored) {}
                // ABOVE puts the shield's top shieldHeight + 2 above the bar; otherwise it starts
                // 2 px below the bar's bottom. With barY 9, bar 6 and shield 4 this gives 3 or 17,
                // before offsets.
                int shieldYBase = (place != null && place.equalsIgnoreCase("ABOVE")) ?
                        (barY - shieldHeight - 2) : (barY + HEALTH_BAR_HEIGHT_V + 2);
                shieldX = currentX + ox;
                shieldY = shieldYBase + oy;
                // Width is at least 1 px; the color comes from the tier computed for the shield's
                // max.
                shieldWidth = Math.max(1, Math.round(BarRenderUtil.shieldVisualWidth(HEALTH_BAR_WIDTH_V, data.max(), 25.0f, 5)));
                BatteryShieldCompat.ShieldTier tier = BatteryShieldCompat.tierForMax(data.max());
                shieldColor = BatteryShieldCompat.colorForTier(tier);
                shieldData = data;
            }
        }
    }

    if (shieldData != null) {
        BarRenderUtil.renderSegmentedShieldBar(guiGraphics, shieldX, shieldY, shieldWidth, shieldHeight,
                shieldData.shield(), shieldData.max(), shieldColor, barStyle);
    }

    // Then draw the main health frame and fill over the shield.
    long nowTick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    // Keyed by member UUID, so feedback state persists from frame to frame while health changes.
    BarRenderUtil.DamageFeedbackState damageState = healthDamageFeedback.computeIfAbsent(
            member.uuid,
            ignored -> new BarRenderUtil.DamageFeedbackState()
    );
    BarRenderUtil.renderDamageFeedbackBar(
            guiGraphics,
            currentX,
            barY,
            HEALTH_BAR_WIDTH_V,
            HEALTH_BAR_HEIGHT_V,
            healthPercent,
            healthColor,
            damageState,
            nowTick,
            configuredDamageFeedbackIntervalTicks(),
            configuredDamageFeedbackHoldTicks(),
            configuredDamageFeedbackCatchupTicks(),
            barStyle
    );
        // The cursor advances past the health bar only; the shield's width does not move the text
        // that follows.
        currentX += HEALTH_BAR_WIDTH_V + 4;

        // Optional health percentage text
        if (TeamConfig.COMMON.hudShowHealthPercentage.get()) {
            // Truncates toward zero, so 0.999 shows as 99%; textY sets the 8 px text roughly level
            // with the bar's middle.
            String healthText = (int) (healthPercent * 100) + "%";
            int textY = barY + HEALTH_BAR_HEIGHT_V / 2 - 4;
            guiGraphics.m_280056_(mc.f_91062_, healthText, currentX, textY, healthColor, true);
            // A fixed 32 px is reserved for the percent text whatever its width.
            currentX += 32;
        }

        // Optional task display (show entity's current task if present)
        if (TeamConfig.COMMON.hudShowTaskDisplay.get()) {
            // An unknown task is displayed as given, while its color comes from a separate
            // lower-case match in getTaskColor.
            String taskName = getTaskDisplayName(member.task);
            if (taskName != null && !taskName.isEmpty()) {
                int taskColor = getTaskColor(member.task);
                int textY = barY + HEALTH_BAR_HEIGHT_V / 2 - 4;
                guiGraphics.m_280056_(mc.f_91062_, taskName, currentX, textY, taskColor, false);
            }
        }
    }

    /**
     * Any exception while reading the three style values yields BarRenderUtil.defaultStyle().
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
     * Negative config values clamp to 0; an exception during the read gives 3 ticks.
     */
    private static int configuredDamageFeedbackIntervalTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackIntervalTicks.get());
        } catch (Throwable ignored) {
            return 3;
        }
    }

    /**
     * Same pattern as the interval: clamped at 0, 8 ticks if the read throws.
     */
    private static int configuredDamageFeedbackHoldTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackHoldTicks.get());
        } catch (Throwable ignored) {
            return 8;
        }
    }

    /**
     * Same pattern again: clamped at 0, 12 ticks if the read throws.
     */
    private static int configuredDamageFeedbackCatchupTicks() {
        try {
            return Math.max(0, TeamConfig.COMMON.hudDamageFeedbackCatchupTicks.get());
        } catch (Throwable ignored) {
            return 12;
        }
    }

    /**
     * Render entity head as a square.
     * On low FPS, renders as a simple colored square.
     */
    private static void renderEntityHead(GuiGraphics guiGraphics, PoseStack poseStack, int x, int y, int size, LivingEntity entity) {
        // Members known only from sync data have no entity, so their head slot stays blank.
        if (entity == null) return;

        // Ensure minimum size
        int headSize = Math.max(1, size);
        // The head is drawn from -half to -half + headSize around a translated center, so half
        // sets the centering.
        int half = Math.max(1, headSize / 2);

        // Save pose stack
        poseStack.m_85836_();
        // Moves the origin to the head's center; for size 9, half is 4 and the translation is 4.5.
        poseStack.m_252880_(x + headSize / 2.0F, y + headSize / 2.0F, 0.0F);
        if (entity instanceof AbstractClientPlayer player) {
            poseStack.m_85841_(1.0F, 1.0F, 1.0F);
            ResourceLocation skinLocation = player.m_108560_();
            RenderSystem.setShaderTexture(0, skinLocation);
            RenderSystem.enableBlend();
            // In the standard 64x64 skin layout, the 8x8 region at (8, 8) is the face and the one
            // at (40, 8) is the hat layer, which is blended over it.
            guiGraphics.m_280411_(skinLocation, -half, -half, headSize, headSize, 8.0F, 8.0F, 8, 8, 64, 64);
            guiGraphics.m_280411_(skinLocation, -half, -half, headSize, headSize, 40.0F, 8.0F, 8, 8, 64, 64);
            RenderSystem.disableBlend();
        } else {
            // The resolver's cache uses level time; 0 is used when the time can't be read.
            long avatarCacheTick = 0L;
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91073_ != null) {
                    avatarCacheTick = mc.f_91073_.m_46467_();
                }
            } catch (Throwable ignored) {}
            // A resolved mob skin is drawn with the same two-region layout as a player skin.
            Optional<TeamAvatarResolver.AvatarSkin> skin = TeamAvatarResolver.resolveMobSkinCached(entity, avatarCacheTick);
            if (skin.isPresent()) {
                ResourceLocation skinLocation = skin.get().texture();
                RenderSystem.setShaderTexture(0, skinLocation);
                RenderSystem.enableBlend();
                guiGraphics.m_280411_(skinLocation, -half, -half, headSize, headSize, 8.0F, 8.0F, 8, 8, 64, 64);
                guiGraphics.m_280411_(skinLocation, -half, -half, headSize, headSize, 40.0F, 8.0F, 8, 8, 64, 64);
                RenderSystem.disableBlend();
            } else if (useSimpleRendering) {
                // Simple mode: just render a colored square
                int mobColor = getMobColor(entity);
                // Simple mode only applies when no mob skin resolves; it draws a flat color square
                // instead of an item.
                guiGraphics.m_280509_(-half, -half, -half + headSize, -half + headSize, mobColor);
            } else {
                // Normal mode: try to render item icon
                ItemStack iconItem = getCachedMobIcon(entity);
                if (iconItem != null && !iconItem.m_41619_()) {
                    // Items draw at 16 px, so head size 8 gives scale 0.5; drawing at (-8, -8)
                    // centers the scaled item on the origin.
                    float itemScale = headSize / 16.0F;
                    poseStack.m_85841_(itemScale, itemScale, 1.0F);
                    guiGraphics.m_280480_(iconItem, -8, -8);
                } else {
                    // Fallback: render colored square
                    int mobColor = getMobColor(entity);
                    guiGraphics.m_280509_(-half, -half, -half + headSize, -half + headSize, mobColor);
                }
            }
        }

        poseStack.m_85849_();
    }

    /**
     * Get cached mob icon item.
     */
    private static ItemStack getCachedMobIcon(LivingEntity entity) {
        // All entities of one type share one cached icon, computed once per type until resetCache.
        String entityType = entity.m_6095_().toString();
        return iconCache.computeIfAbsent(entityType, k -> getMobIcon(entity));
    }

    /**
     * Get appropriate item icon for a mob type.
     * Prioritizes mob heads > Spawn eggs > Fallback
     */
    private static ItemStack getMobIcon(LivingEntity entity) {
        // Uses the lower-cased toString of the entity type both for the head-block name lookup and
        // for the keyword checks.
        String entityName = entity.m_6095_().toString().toLowerCase();
        
        // Try to find a matching mob head first (better visual representation)
        Block headBlock = getMobHeadBlock(entityName);
        // Heads come before spawn eggs; if neither is found the result is ItemStack.f_41583_,
        // which the caller treats as having no icon.
        if (headBlock != null && headBlock != Blocks.f_50016_) {
            return new ItemStack(headBlock.m_5456_());
        }
        
        // Fall back to spawn egg if no head found
        Item spawnEgg = getSpawnEgg(entity);
        if (spawnEgg != null && spawnEgg != Items.f_41852_) {
            return new ItemStack(spawnEgg);
        }
        
        return ItemStack.f_41583_;
    }

    /**
     * Get mob head block for a specific entity type.
     * Falls back to null if not found (will use spawn egg fallback).
     */
    private static Block getMobHeadBlock(String entityName) {
        // Common mob head mappings
        String[] headSuffixes = {"_head", "_skull"};
        
        // Tries the name with each suffix as a block id; malformed ids throw and are ignored so
        // the next suffix and the keyword checks still run.
        for (String suffix : headSuffixes) {
            try {
                var headId = ResourceLocation.m_135820_(entityName + suffix);
                if (headId != null) {
                    Block headBlock = BuiltInRegistries.f_256975_.m_7745_(headId);
                    if (headBlock != null && headBlock != Blocks.f_50016_) {
                        return headBlock;
                    }
                }
            } catch (Exception ignored) {}
        }
        
        // Try specific named mobs
        if (entityName.contains("zombie")) return Blocks.f_50314_;
        if (entityName.contains("wither_skeleton")) return Blocks.f_50312_;
        if (entityName.contains("skeleton")) return Blocks.f_50310_;
        if (entityName.contains("creeper")) return Blocks.f_50318_;
        if (entityName.contains("dragon")) return Blocks.f_50320_;
        if (entityName.contains("piglin")) return Blocks.f_260630_;
        
        return null;
    }

    /**
     * Get spawn egg for a mob type.
     */
    private static Item getSpawnEgg(LivingEntity entity) {
        try {
            // Dynamically look up the spawn egg based on the entity type
            // Spawn eggs follow the naming pattern: namespace:entity_name_spawn_egg
            var entityId = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (entityId != null) {
                String namespace = entityId.m_135827_();
                String path = entityId.m_135815_() + "_spawn_egg";
                var eggId = ResourceLocation.fromNamespaceAndPath(namespace, path);
                Item egg = BuiltInRegistries.f_257033_.m_7745_(eggId);
                if (egg != null && egg != Items.f_41852_) {
                    return egg;
                }
            }
        } catch (Exception e) {
            // Lookup failed: no spawn egg
        }
        // Null covers both a missing egg and a failed lookup.
        return null;
    }

    /**
     * Update rendering mode based on FPS.
     */
    private static void updateRenderingMode(Minecraft mc) {
        // For example, 75 FPS switches to simple mode, 85 leaves the mode unchanged and 95
        // switches back to normal.
        int currentFps = mc.m_260875_();

        if (currentFps < FPS_THRESHOLD && !useSimpleRendering) {
            useSimpleRendering = true;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[HUD] FPS below {}. Switching to simple rendering mode.", FPS_THRESHOLD);
            }
        } else if (currentFps > FPS_THRESHOLD + 10 && useSimpleRendering) {
            useSimpleRendering = false;
            if (TeamConfig.COMMON.debug.get()) {
                TeamManagementMod.LOGGER.info("[HUD] FPS recovered. Switching to normal rendering mode.");
            }
        }
    }

    /**
     * Get color for a mob type (for simple rendering mode).
     */
    private static int getMobColor(LivingEntity entity) {
        // Substring checks in order, first match wins: "cave_spider" gets the spider color,
        // "wither_skeleton" the skeleton gray, and anything unmatched gets 0xFF808080.
        String entityName = entity.m_6095_().toString().toLowerCase();
        
        if (entityName.contains("zombie")) return 0xFF00AA00;
        if (entityName.contains("skeleton")) return 0xFFCCCCCC;
        if (entityName.contains("spider")) return 0xFF8B0000;
        if (entityName.contains("creeper")) return 0xFF00FF00;
        if (entityName.contains("enderman")) return 0xFF800080;
        if (entityName.contains("villager")) return 0xFF8B4513;
        if (entityName.contains("piglin")) return 0xFFFFAA88;
        if (entityName.contains("blaze")) return 0xFFFFAA00;
        if (entityName.contains("witch")) return 0xFF551A8B;
        
        return 0xFF808080;
    }

    /**
     * Update entity cache with all living entities in the world.
     */
    private static void updateEntityCache(Minecraft mc) {
        // Entries that fail the m_6084_ check or are removed are pruned first, then every living
        // entity of the level is put back by UUID; stored references can lag by up to 10 ticks.
        entityCache.entrySet().removeIf(e -> {
            LivingEntity entity = e.getValue();
            return entity == null || !entity.m_6084_() || entity.m_213877_();
        });
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_104735_().forEach(entity -> {
                if (entity instanceof LivingEntity && entity.m_6084_()) {
                    entityCache.put(entity.m_20148_(), (LivingEntity) entity);
                }
            });
        }
    }

    /**
     * Get cached team members for a team ID.
     * Update cache every TEAM_CACHE_INTERVAL ticks with staggered timing to reduce lag spikes.
     */
    private static List<MemberEntry> getCachedTeamMembers(int teamId, Minecraft mc) {
        // Callers check for a level first, because this dereferences it without a null check.
        long currentTime = mc.f_91073_.m_46467_();
        Long lastUpdate = teamCacheTimestamp.get(teamId);

        // Stagger updates based on team ID to spread load across ticks
        int teamOffset = (teamId * 7) % TEAM_CACHE_INTERVAL;
        long timeSinceUpdate = lastUpdate == null ? TEAM_CACHE_INTERVAL : (currentTime - lastUpdate);

        // Only refresh if cache expired and timing matches this team's offset
        if (lastUpdate == null || (timeSinceUpdate >= TEAM_CACHE_INTERVAL && (currentTime % TEAM_CACHE_INTERVAL) == teamOffset)) {
            List<MemberEntry> entries = collectTeamMembers(teamId, mc);
            teamMemberCache.put(teamId, entries);
            teamCacheTimestamp.put(teamId, currentTime);
        }

        // Returns a new empty list when nothing is cached yet; a rebuilt list can itself be empty.
        return teamMemberCache.getOrDefault(teamId, new ArrayList<>());
    }

    /**
     * Collect live team member entries from sync data and entity cache.
     * Works with or without network sync.
     */
    private static List<MemberEntry> collectTeamMembers(int teamId, Minecraft mc) {
        // The leader is added even when absent from the sync list; the set removes duplicate
        // UUIDs.
        List<MemberEntry> entries = new ArrayList<>();
        java.util.UUID leaderUuid = ClientTeamView.leaderUuid(teamId);
        java.util.Set<java.util.UUID> allUuids = new java.util.HashSet<>();
        if (leaderUuid != null) allUuids.add(leaderUuid);

        // Build quick lookup from server-provided team members if available
        com.example.teammanagement.network.msg.S2CSyncTeamState sync = ClientState.get();
        java.util.Map<java.util.UUID, com.example.teammanagement.network.msg.S2CSyncTeamState.Member> syncMembers = new java.util.HashMap<>();
        // With sync data, only the first team whose id matches is used; without it, membership
        // comes from TeamManager for entities in the entity cache.
        if (sync != null) {
            for (com.example.teammanagement.network.msg.S2CSyncTeamState.Team t : sync.teams) {
                if (t.id == teamId) {
                    for (com.example.teammanagement.network.msg.S2CSyncTeamState.Member m : t.members) {
                        allUuids.add(m.uuid);
                        syncMembers.put(m.uuid, m);
                    }
                    break;
                }
            }
        } else {
            // Fallback when no sync data is available: use locally known team membership.
            for (Map.Entry<UUID, LivingEntity> entry : entityCache.entrySet()) {
                if (TeamManager.getTeamId(entry.getKey()) == teamId) {
                    allUuids.add(entry.getKey());
                }
            }
        }

        // Data from a loaded entity beats sync HP, and sync data also supplies a name when no
        // entity is loaded; a UUID with neither is skipped.
        for (java.util.UUID uuid : allUuids) {
            LivingEntity e = entityCache.get(uuid);
            com.example.teammanagement.network.msg.S2CSyncTeamState.Member m = syncMembers.get(uuid);
            boolean down = false;
            int downedHp = 0;
            int downedMax = 0;
            float hp = 0f;
            float maxHp = 1f;
            String nameOverride = null;
            if (e != null && e.m_6084_()) {
                hp = e.m_21223_(); maxHp = e.m_21233_();
            } else if (m != null) {
                hp = m.hp; maxHp = m.maxHp; nameOverride = m.name;
            } else {
                continue;
            }
            // Downed state comes from sync when present; otherwise a bleeding player counts as
            // downed with HP rounded up and max fixed at 10, so 3.2 health shows as 4 of 10.
            if (m != null) {
                down = m.downed; downedHp = m.downedHp; downedMax = m.downedMaxHp;
            } else {
                try {
                    if (e instanceof Player pl && PlayerReviveCompat.isPlayerBleeding(pl)) {
                        down = true; downedHp = (int) Math.ceil(pl.m_21223_()); downedMax = 10;
                    }
                } catch (Throwable ignored) {}
            }
            TeamRole role = ClientTeamView.role(uuid);
            // Task is looked up even when the entity is null.
            String task = com.example.teammanagement.client.ClientTeamDisplayUtil.currentTask(e, teamId);
            boolean isSelf = mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(uuid);
            // Filtering runs after each entry is built: self is hidden when hudShowSelfInfo is
            // off, others when hudShowTeamInfo is off, and deserters are always dropped.
            if (!TeamConfig.COMMON.hudShowSelfInfo.get() && isSelf) continue;
            if (!TeamConfig.COMMON.hudShowTeamInfo.get() && !isSelf) continue;
            if (role == TeamRole.DESERTER) continue;
            entries.add(new MemberEntry(uuid, e, role, hp, maxHp, down, downedHp, downedMax, task, nameOverride));
        }

        // List.sort is stable, but entries come from a HashSet with no defined order, so order
        // within one role priority is not fixed.
        entries.sort((a, b) -> {
            int roleA = getRolePriority(a.role);
            int roleB = getRolePriority(b.role);
            return Integer.compare(roleA, roleB);
        });

        return entries;
    }

    /**
     * Get role priority for sorting (lower = higher priority).
     */
    private static int getRolePriority(TeamRole role) {
        // LEADER sorts first, EDGE second, and every other role, including null, last.
        if (role == TeamRole.LEADER) return 0;
        if (role == TeamRole.EDGE) return 1;
        return 2;
    }

    /**
     * Get icon character for team role.
     */
    private static String getRoleIcon(TeamRole role) {
        // Icons come from config strings, so null and any other role get the member icon.
        if (role == TeamRole.LEADER) {
            return TeamConfig.COMMON.hudCrownIcon.get();
        } else if (role == TeamRole.EDGE) {
            return TeamConfig.COMMON.hudEyeIcon.get();
        } else {
            return TeamConfig.COMMON.hudMemberIcon.get();
        }
    }

    /**
     * Get color for role icon (ARGB).
     */
    private static int getRoleColor(TeamRole role) {
        // ARGB colors for the role icon; any role other than LEADER or EDGE gets white.
        if (role == TeamRole.LEADER) {
            return 0xFFFFD700; // Gold
        } else if (role == TeamRole.EDGE) {
            return 0xFF00BFFF; // Cyan
        } else {
            return 0xFFFFFFFF; // White for regular members
        }
    }

    /**
     * Get color for task name display.
     */
    private static int getTaskColor(String task) {
        // Matches in lower case; null or empty gets the same dark gray as "idle", and unknown
        // tasks get light gray.
        if (task == null || task.isEmpty()) return 0xFF606060;
        String lower = task.toLowerCase();
        return switch (lower) {
            case "march", "marching" -> 0xFF4CAF50;       // Green - proceeding
            case "attack", "attacking", "onslaught", "fight", "fighting" -> 0xFFFF5722;       // Red - active combat
            case "ambush", "ambushing" -> 0xFF9C27B0;     // Purple - special encounter
            case "retreat", "retreating", "flee", "fleeing" -> 0xFFFFC107;   // Yellow - fleeing
            case "hold" -> 0xFF808080;      // Gray - waiting
            case "scout", "scouting", "lookout" -> 0xFF2196F3;       // Blue - movement
            case "follow", "following" -> 0xFF00BCD4;    // Cyan - following
            case "idle" -> 0xFF606060;        // Dark gray
            case "active" -> 0xFF90CAF9;      // Light blue
            default -> 0xFFB0B0B0;   // Light gray - neutral/unknown
        };
    }

    /**
     * Get display name for task.
     */
    private static String getTaskDisplayName(String task) {
        // Matches in upper case, so "onslaught" and "ONSLAUGHT" both show "Attack"; any other
        // value, including "attacking", is shown exactly as given.
        if (task == null || task.isEmpty()) return "";
            return switch (task.toUpperCase()) {
                case "MARCH" -> "March";
                case "ATTACK", "ONSLAUGHT" -> "Attack";
                case "RETREAT" -> "Retreat";
                case "AMBUSH" -> "Ambush";
                case "HOLD" -> "Hold";
                case "IDLE" -> "Idle";
                case "SCOUT", "LOOKOUT" -> "Scout";
                default -> task;
        };
    }

    /**
     * Data structure for team member display.
     */
    private static class MemberEntry {
        /**
         * A snapshot built at cache refresh: health and downed numbers are copied, so they change
         * at most once per 20-tick cycle, while entity stays a live reference that is null when
         * the member is known only from sync.
         */
        final java.util.UUID uuid;
        final LivingEntity entity;
        final TeamRole role;
        final float health;
        final float maxHealth;
        final boolean downed;
        final int downedHp;
        final int downedMaxHp;
        final String task;
        final String nameOverride;

        /**
         * Plain field assignment; the caller supplies every value, including nulls for entity,
         * task and nameOverride.
         */
        MemberEntry(java.util.UUID uuid, LivingEntity entity, TeamRole role, float health, float maxHealth, boolean downed, int downedHp, int downedMaxHp, String task, String nameOverride) {
            this.uuid = uuid;
            this.entity = entity;
            this.role = role;
            this.health = health;
            this.maxHealth = maxHealth;
            this.downed = downed;
            this.downedHp = downedHp;
            this.downedMaxHp = downedMaxHp;
            this.task = task;
            this.nameOverride = nameOverride;
        }
    }
}
