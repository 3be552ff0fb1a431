// Stand-in for the Sound Attract mod's raids: a group leader that hears a sound schedules a raid on it; during the
// preparation (ticksRemaining counting down) its group gathers, then the raid advances (the leader goes there)
// until the leader arrives, gives up after 400 ticks or dies.
package com.example.soundattract.ai;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class RaidManager {
    public static final int PREP_TICKS = 60;
    private static final int ADVANCE_TICKS = 400;
    private static final Map<ResourceLocation, PerWorldData> raidData = new ConcurrentHashMap<>();

    private RaidManager() {
    }

    public static PerWorldData getData(ResourceLocation dimension) {
        return raidData.computeIfAbsent(dimension, d -> new PerWorldData());
    }

    public static void reset(ResourceLocation dimension) {
        raidData.remove(dimension);
    }

    public static Raid raidOf(Mob leader) {
        return getData(leader.m_9236_().m_46472_().m_135782_()).leaderToRaid.get(leader);
    }

    public static Raid schedule(Mob leader, BlockPos target) {
        Raid raid = new Raid(target);
        getData(leader.m_9236_().m_46472_().m_135782_()).leaderToRaid.put(leader, raid);
        return raid;
    }

    public static void tick(ServerLevel level) {
        PerWorldData data = raidData.get(level.m_46472_().m_135782_());
        if (data == null) return;
        data.leaderToRaid.entrySet().removeIf(e -> {
            Mob leader = e.getKey();
            Raid raid = e.getValue();
            if (!leader.m_6084_()) return true;
            if (!raid.advancing) {
                if (--raid.ticksRemaining <= 0) raid.advancing = true;
                return false;
            }
            return ++raid.advanceTicks > ADVANCE_TICKS || leader.m_20238_(Vec3.m_82512_(raid.target)) < 9.0D;
        });
    }

    public static final class PerWorldData {
        final Map<Mob, Raid> leaderToRaid = new ConcurrentHashMap<>();
    }

    public static final class Raid {
        public final BlockPos target;
        int ticksRemaining = PREP_TICKS;
        boolean advancing;
        int advanceTicks;

        Raid(BlockPos target) {
            this.target = target;
        }

        public boolean isAdvancing() {
            return advancing;
        }
    }
}
