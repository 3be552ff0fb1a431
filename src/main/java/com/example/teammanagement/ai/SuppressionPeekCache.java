package com.example.teammanagement.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;

/**
 * In-memory "peek" window of suppressing gunners: the game tick until which a gunner under a SUPPRESSION order
 * may navigate (TeamSuppressionGoal sets it, the gun goal mixin reads it every tick).
 *
 * <p>Mirrors the persistent NBT {@code TM_SuppressPeekUntil} written next to {@link #set}; a mob missing from the
 * cache (e.g. after a reload) is read from that NBT once.
 */
public final class SuppressionPeekCache {
    private static final String NBT_PEEK_UNTIL = "TM_SuppressPeekUntil";

    private static final Map<Mob, Long> PEEK_UNTIL = new WeakHashMap<>();

    private SuppressionPeekCache() {}

    public static synchronized void set(Mob mob, long peekUntilTick) {
        if (mob == null) return;
        PEEK_UNTIL.put(mob, peekUntilTick);
    }

    /** Game tick until which the mob may peek; 0 when unknown. */
    public static synchronized long get(Mob mob) {
        if (mob == null) return 0L;
        Long v = PEEK_UNTIL.get(mob);
        if (v != null) return v;
        long fromNbt = 0L;
        try { fromNbt = mob.getPersistentData().m_128454_(NBT_PEEK_UNTIL); } catch (Throwable ignored) { fromNbt = 0L; }
        PEEK_UNTIL.put(mob, fromNbt);
        return fromNbt;
    }

    /** Drops all entries (server start/stop). */
    public static synchronized void clear() {
        PEEK_UNTIL.clear();
    }
}
