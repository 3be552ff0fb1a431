package com.example.teammanagement.integration;

import com.example.teammanagement.team.TeamManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Mob;

/**
 * Raid-prep hold: while a Sound Attract raid led by one of the team's mobs is scheduled but not yet advancing
 * (the state SoundAttractIntegrator.notifyRaidMessages reports as "[Raid] Scheduled ... in Ns"), the team holds
 * its attacks (TeamEnemyTargetGoal picks no targets; EDGE members are exempt there).
 *
 * <p>Sound Attract is read by reflection, like SoundAttractIntegrator does: its raid manager's static per-world
 * data map, each world's {@code leaderToRaid} map (leader mob to raid), and each raid's {@code ticksRemaining} and
 * {@code advancing}. Without Sound Attract (or if its raid data cannot be read) there is no hold.
 */
public final class RaidPrepHold {
    private static final String[] RAID_MANAGER_CLASSES = {
            "com.example.soundattract.ai.RaidManager",
            "com.example.soundattract.raid.RaidManager"
    };

    private static boolean resolved = false;
    private static Field fRaidData; // static Map<ResourceLocation, PerWorldData>
    /** Fields by declaring object class and name; a missing field is cached as absent. */
    private static final Map<String, Optional<Field>> FIELDS = new ConcurrentHashMap<>();

    private RaidPrepHold() {}

    /** True while the team holds fire before a scheduled raid. */
    public static boolean shouldSuppressAttacks(int teamId) {
        if (teamId <= 0) return false;
        if (!resolve()) return false;
        try {
            Map<?, ?> data = (Map<?, ?>) fRaidData.get(null);
            if (data == null || data.isEmpty()) return false;
            for (Object perWorld : data.values().toArray()) {
                Field fLeaderToRaid = field(perWorld, "leaderToRaid");
                if (fLeaderToRaid == null) continue;
                Map<?, ?> leaderToRaid = (Map<?, ?>) fLeaderToRaid.get(perWorld);
                if (leaderToRaid == null || leaderToRaid.isEmpty()) continue;
                for (Object o : leaderToRaid.entrySet().toArray()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    if (!(e.getKey() instanceof Mob leader)) continue;
                    if (TeamManager.getTeamId(leader.m_20148_()) != teamId) continue;
                    Object raid = e.getValue();
                    Field fTicks = field(raid, "ticksRemaining");
                    Field fAdvancing = field(raid, "advancing");
                    if (fTicks == null || fAdvancing == null) continue;
                    if (fTicks.getInt(raid) > 0 && !fAdvancing.getBoolean(raid)) return true;
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    private static synchronized boolean resolve() {
        if (resolved) return fRaidData != null;
        resolved = true;
        for (String cn : RAID_MANAGER_CLASSES) {
            try {
                Class<?> manager = Class.forName(cn);
                for (Field f : manager.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        fRaidData = f;
                        return true;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static Field field(Object owner, String name) {
        if (owner == null) return null;
        Class<?> cls = owner.getClass();
        return FIELDS.computeIfAbsent(cls.getName() + "#" + name, k -> {
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return Optional.of(f);
                } catch (Throwable ignored) {
                }
            }
            return Optional.empty();
        }).orElse(null);
    }
}
