// Stand-in for the Sound Attract mod's mob groups: per dimension, each follower's leader, the leaders, each
// leader's edge mobs and the deserters (who belong to no group). Other mods fill these maps; the group goals
// read them.
package com.example.soundattract.ai;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public final class MobGroupManager {
    private static final Map<ResourceLocation, PerWorldData> DATA = new ConcurrentHashMap<>();

    private MobGroupManager() {
    }

    public static PerWorldData getData(ResourceLocation dimension) {
        return DATA.computeIfAbsent(dimension, d -> new PerWorldData());
    }

    public static void reset(ResourceLocation dimension) {
        DATA.remove(dimension);
    }

    private static PerWorldData dataOf(Mob mob) {
        return getData(mob.m_9236_().m_46472_().m_135782_());
    }

    /** The mob leaves its group for good. */
    public static void promoteToDeserter(Mob mob) {
        PerWorldData data = dataOf(mob);
        data.deserterUuids.add(mob.m_20148_());
        data.uuidToLeader.remove(mob.m_20148_());
    }

    /** The live leader the mob follows (not itself), or null for leaders, deserters and mobs in no group. */
    public static Mob leaderOf(Mob mob) {
        PerWorldData data = dataOf(mob);
        if (data.deserterUuids.contains(mob.m_20148_())) return null;
        Mob leader = data.uuidToLeader.get(mob.m_20148_());
        return leader == null || leader == mob || !leader.m_6084_() || leader.m_9236_() != mob.m_9236_() ? null : leader;
    }

    /** Whether other mobs follow this one. */
    public static boolean hasFollowers(Mob leader) {
        for (Map.Entry<UUID, Mob> e : dataOf(leader).uuidToLeader.entrySet()) {
            if (e.getValue() == leader && !e.getKey().equals(leader.m_20148_())) return true;
        }
        return false;
    }

    /** The leader whose edge mobs include this one, or null. */
    public static Mob edgeLeaderOf(Mob mob) {
        for (Map.Entry<Mob, Set<Mob>> e : dataOf(mob).lastEdgeMobMap.entrySet()) {
            if (e.getKey() != mob && e.getValue().contains(mob) && e.getKey().m_6084_()) return e.getKey();
        }
        return null;
    }

    public static final class PerWorldData {
        final Map<UUID, Mob> uuidToLeader = new ConcurrentHashMap<>();
        final List<WeakReference<Mob>> leaders = new CopyOnWriteArrayList<>();
        final Map<Mob, Set<Mob>> lastEdgeMobMap = new ConcurrentHashMap<>();
        final Set<UUID> deserterUuids = ConcurrentHashMap.newKeySet();
    }
}
