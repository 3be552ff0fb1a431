/*
 * On the server, while a player holds a TeamStickItem, nearby mobs that TeamManager puts on a team
 * get a short glow effect. If the config allows it, each such mob is also moved into a per-team
 * scoreboard team named "tm_glow_<id>" and coloured from COLORS. The player tick scans at most
 * once every 10 ticks per player and gives each glowing mob an expiry 30 ticks ahead. The server
 * tick removes expired mobs, puts each one back into the scoreboard team it had before, and drops
 * scan timestamps older than 200 ticks. Four static maps keyed by UUID carry the state between
 * these handlers, and clear() empties all of them.
 */
package com.example.teammanagement.team;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.item.TeamStickItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teammanagement", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamGlowHighlighter {
    private TeamGlowHighlighter() {}

    /**
     * Maps a mob UUID to the tick at which its highlight ends. Each scan that still finds the mob
     * pushes this forward, so a mob that stays in range never expires.
     */
    private static final Map<UUID, Long> expiryTicks = new HashMap<>();
    /**
     * Holds the scoreboard team name the mob had before its first move into a glow team, or a null
     * value if it had none. The containsKey check keeps this first name across repeated scans, so
     * a glow team is never saved as the previous team.
     */
    private static final Map<UUID, String> prevScoreboardTeam = new HashMap<>();
    /**
     * Records the team id whose glow team the mob joined, so restoreScoreboardTeam knows which
     * team to take it out of.
     */
    private static final Map<UUID, Integer> highlightedTeam = new HashMap<>();
    /**
     * Maps a player UUID to the tick of that player's last scan, which is used for throttling.
     */
    private static final Map<UUID, Long> lastScanTick = new HashMap<>();

    /** Clears all transient highlight state. */
    public static void clear() {
        expiryTicks.clear();
        prevScoreboardTeam.clear();
        highlightedTeam.clear();
        lastScanTick.clear();
    }

    // Simple team-id -> chat color mapping.
    private static final ChatFormatting[] COLORS = new ChatFormatting[]{
            ChatFormatting.RED,
            ChatFormatting.BLUE,
            ChatFormatting.GREEN,
            ChatFormatting.GOLD,
            ChatFormatting.AQUA,
            ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.DARK_RED,
            ChatFormatting.DARK_BLUE,
            ChatFormatting.DARK_GREEN,
            ChatFormatting.DARK_AQUA,
            ChatFormatting.DARK_PURPLE,
            ChatFormatting.YELLOW,
            ChatFormatting.WHITE,
            ChatFormatting.GRAY
    };

    /**
     * floorMod keeps the index in 0..13 even for negative ids. For example, team 15 gives 15 mod
     * 14 = 1, which is BLUE, and team -1 gives 13, which is GRAY.
     */
    private static ChatFormatting colorForTeam(int teamId) {
        return COLORS[Math.floorMod(teamId, COLORS.length)];
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acting only in the END phase makes the scan run once per tick per player instead of
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        if (!(player instanceof ServerPlayer sp)) return;
        Level lvl = sp.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;

        boolean holdingStick = isHoldingStick(sp);
        long now = level.m_46467_();
        // Nothing is refreshed while the stick is not held, so existing highlights lapse through
        // onServerTick once their 30 ticks pass.
        if (!holdingStick) return;

        // Throttle scanning: run every 10 ticks (0.5s) per player
        Long last = lastScanTick.get(sp.m_20148_());
        // The timestamp is only written when a scan actually runs. For example, after a scan at
        // tick 100, ticks 101 to 109 return here and tick 110 scans again.
        if (last != null && (now - last) < 10) return;
        lastScanTick.put(sp.m_20148_(), now);

        // This is the distance by which the box around the player is grown before searching for
        // mobs.
        double scan = 48.0;
        AABB box = sp.m_20191_().m_82400_(scan);
        List<Mob> living = level.m_6443_(Mob.class, box, m -> m.m_6084_());

        for (Mob mob : living) {
            if (!mob.m_6084_()) continue;

            int tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            // Team id 0 means the mob is unmanaged. onEntityJoin gets one chance to assign a team,
            // and a mob still at 0 is skipped and does not glow.
            if (tmTeamId == 0) {
                // try to assign quickly
                TeamManager.onEntityJoin(mob);
                tmTeamId = TeamManager.getTeamId(mob.m_20148_());
            }
            if (tmTeamId == 0) continue;

            // apply real glow effect and a short visual color
            applyGlow(level, mob, tmTeamId);
            // The expiry is set 30 ticks out, the effect lasts 20 ticks and scans repeat every 10
            // ticks, so a mob in range keeps both renewed. For example, a scan at tick 100 gives
            // an effect until about 120 and scoreboard restoration at tick 130.
            expiryTicks.put(mob.m_20148_(), now + 30L); // 1.5s lifetime
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();

        Iterator<Map.Entry<UUID, Long>> it = expiryTicks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            // A value equal to now counts as expired, and only values strictly greater are kept.
            if (e.getValue() > now) continue;
            UUID id = e.getKey();

            // find entity and restore scoreboard if necessary
            Entity ent = findEntityByUUID(event.getServer(), id);
            if (ent instanceof Mob mob) {
                restoreScoreboardTeam(mob);
            }
            highlightedTeam.remove(id);
            prevScoreboardTeam.remove(id);
            // Removing through the iterator lets entries be deleted while the loop walks the same
            // map.
            it.remove();
        }
        // Cleanup stale lastScanTick entries to avoid unbounded growth (older than 200 ticks)
        lastScanTick.entrySet().removeIf(e -> e == null || e.getValue() == null || e.getValue() < (now - 200));
    }

    private static boolean isHoldingStick(ServerPlayer sp) {
        // Two held stacks are checked, and a TeamStickItem in either one counts.
        return sp.m_21205_().m_41720_() instanceof TeamStickItem || sp.m_21206_().m_41720_() instanceof TeamStickItem;
    }

    private static void applyGlow(ServerLevel level, Mob mob, int tmTeamId) {
        // Give a short glow effect (20 ticks = 1s) so vanilla outline appears.
        MobEffectInstance inst = new MobEffectInstance(MobEffects.f_19619_, 20, 0, true, false, false);
        mob.m_7292_(inst);

        // If configured, attempt to set a per-team scoreboard color so client shows a color outline.
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;

        Scoreboard sb = level.m_6188_();
        String glowTeamName = glowTeamName(tmTeamId);
        PlayerTeam glowTeam = sb.m_83489_(glowTeamName);
        // Each glow team is created the first time its team id is used. Its colour is set on
        // creation and set again on every later call.
        if (glowTeam == null) {
            glowTeam = sb.m_83492_(glowTeamName);
            glowTeam.m_83351_(colorForTeam(tmTeamId));
            glowTeam.m_83362_(false);
        } else {
            glowTeam.m_83351_(colorForTeam(tmTeamId));
        }

        // move entity to glow team (entry is the entity's scoreboard name)
        String entry = mob.m_20149_();
        PlayerTeam current = sb.m_83500_(entry);
        // The mob is only moved when it is not already in the glow team, so a mob that is already
        // inside keeps its saved previous team.
        if (current != glowTeam) {
            // save previous team name (null if none)
            if (!prevScoreboardTeam.containsKey(mob.m_20148_())) {
                prevScoreboardTeam.put(mob.m_20148_(), current == null ? null : current.m_5758_());
            }
            if (current != null) {
                // The mob leaves its current team before joining the glow team, because a
                // scoreboard entry sits in at most one team.
                sb.m_6519_(entry, current);
            }
            sb.m_6546_(entry, glowTeam);
        }
        // This is written even when no move happened, so the restore step can always find the glow
        // team.
        highlightedTeam.put(mob.m_20148_(), tmTeamId);
    }

    /**
     * Reverses applyGlow: the mob leaves the glow team recorded in highlightedTeam, then rejoins
     * its saved previous team if that team still exists. If there was no previous team, or it has
     * since been removed, the mob is left with no team. highlightedTeam is only read here, and
     * onServerTick removes its entry.
     */
    private static void restoreScoreboardTeam(Mob mob) {
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;
        Level lvl = mob.m_9236_();
        if (!(lvl instanceof ServerLevel level)) return;
        Scoreboard sb = level.m_6188_();
        String entry = mob.m_20149_();

        Integer tmTeamId = highlightedTeam.get(mob.m_20148_());
        if (tmTeamId != null) {
            PlayerTeam glowTeam = sb.m_83489_(glowTeamName(tmTeamId));
            if (glowTeam != null) {
                sb.m_6519_(entry, glowTeam);
            }
        }

        String prev = prevScoreboardTeam.remove(mob.m_20148_());
        if (prev != null) {
            PlayerTeam prevTeam = sb.m_83489_(prev);
            if (prevTeam != null) {
                sb.m_6546_(entry, prevTeam);
            }
        }
    }

    /**
     * For example, team id 3 gives "tm_glow_3", so every team id maps to exactly one glow team.
     */
    private static String glowTeamName(int tmTeamId) {
        return "tm_glow_" + tmTeamId;
    }

    /**
     * Returns the entity from the first level that holds this UUID, or null when no level does.
     */
    private static Entity findEntityByUUID(MinecraftServer server, UUID id) {
        for (ServerLevel lvl : server.m_129785_()) {
            Entity e = lvl.m_8791_(id);
            if (e != null) return e;
        }
        return null;
    }
}
