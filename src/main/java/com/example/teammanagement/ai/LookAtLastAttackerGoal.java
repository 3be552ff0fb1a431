/*
 * Turns a mob toward the entity that last hurt it while it has no living target, claiming only the
 * LOOK flag. m_8036_ checks config, the current target, downed state, the hurt-time window, range
 * and team or alliance, then stores the attacker. m_8045_ rechecks the window and range against
 * that stored attacker, m_8056_ and m_8037_ rotate toward it, and m_8041_ clears the state.
 */
package com.example.teammanagement.ai;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.team.TeamManager;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class LookAtLastAttackerGoal extends Goal {
    private final Mob mob;
    /**
     * Set only when m_8036_ succeeds; m_8045_ keeps using it even if a different entity hurts the
     * mob later.
     */
    private LivingEntity attacker;
    private int lastHurtTimestamp = Integer.MIN_VALUE;

    public LookAtLastAttackerGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    private static boolean enabled() {
        try {
            return TeamConfig.COMMON.lookAtAttackerEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }
    private static int windowTicks() {
        try {
            // Negative config values clamp to 0, which turns the window check off; on failure the
            // default is 40 ticks.
            return Math.max(0, TeamConfig.COMMON.lookAtAttackerWindowTicks.get());
        } catch (Throwable ignored) {
            return 40;
        }
    }
    private static double maxRange() {
        try {
            // Clamps to 0, which disables the range check; on failure the default is 8 blocks.
            return Math.max(0.0, TeamConfig.COMMON.lookAtAttackerMaxRange.get());
        } catch (Throwable ignored) {
            return 8.0;
        }
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_21525_()) return false;
        if (!enabled()) return false;
        LivingEntity currentTarget = null;
        try { currentTarget = mob.m_5448_(); } catch (Throwable ignored) { currentTarget = null; }
        // A living current target takes precedence, so this goal never competes with combat
        // targeting.
        if (currentTarget != null && currentTarget.m_6084_()) return false;
        LivingEntity lastAttacker = null;
        try { lastAttacker = mob.m_21188_(); } catch (Throwable ignored) { lastAttacker = null; }
        if (lastAttacker == null || !lastAttacker.m_6084_()) return false;
        // If the downed lookup throws, the goal proceeds as if not downed.
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}
        try { if (DownedManager.isDowned(lastAttacker)) return false; } catch (Throwable ignored) {}
        int window = windowTicks();
        if (window > 0) {
            int hurtTick = Integer.MIN_VALUE;
            try { hurtTick = mob.m_21213_(); } catch (Throwable ignored) { hurtTick = Integer.MIN_VALUE; }
            if (hurtTick == Integer.MIN_VALUE) return false;
            // With window 40 and f_19797_ at 1000, a hurtTick of 950 gives 50 and fails, while 970
            // gives 30 and passes; MIN_VALUE means no known hurt time.
            if (mob.f_19797_ - hurtTick > window) return false;
            lastHurtTimestamp = hurtTick;
        }
        double range = maxRange();
        if (range > 0.0) {
            double distSq;
            try { distSq = mob.m_20280_(lastAttacker); } catch (Throwable ignored) { distSq = Double.MAX_VALUE; }
            // Squared distances are compared: range 8 allows up to 64; a failed distance read
            // becomes MAX_VALUE and fails.
            if (distSq > range * range) return false;
        }
        int myTeam = 0;
        try { myTeam = TeamManager.getTeamId(mob.m_20148_()); } catch (Throwable ignored) { myTeam = 0; }
        // A mob with no team skips this block; an attacker with no team (0) always passes it.
        if (myTeam > 0) {
            int atkTeam = 0;
            try { atkTeam = TeamManager.getTeamId(lastAttacker.m_20148_()); } catch (Throwable ignored) { atkTeam = 0; }
            if (atkTeam == myTeam) return false;
            // Allies are ignored unless marked secret-hostile.
            if (atkTeam != 0 && AllianceManager.isAllied(myTeam, atkTeam)
                    && !AllianceManager.isSecretHostile(myTeam, atkTeam)) {
                return false;
            }
        }
        attacker = lastAttacker;
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (mob == null || mob.m_21525_()) return false;
        if (!enabled()) return false;
        if (attacker == null || !attacker.m_6084_()) return false;
        LivingEntity currentTarget = null;
        try { currentTarget = mob.m_5448_(); } catch (Throwable ignored) { currentTarget = null; }
        if (currentTarget != null && currentTarget.m_6084_()) return false;
        int window = windowTicks();
        if (window > 0) {
            int hurtTick = Integer.MIN_VALUE;
            try { hurtTick = mob.m_21213_(); } catch (Throwable ignored) { hurtTick = Integer.MIN_VALUE; }
            if (hurtTick == Integer.MIN_VALUE) return false;
            if (hurtTick != lastHurtTimestamp) lastHurtTimestamp = hurtTick;
            if (mob.f_19797_ - hurtTick > window) return false;
        }
        double range = maxRange();
        if (range > 0.0) {
            double distSq;
            try { distSq = mob.m_20280_(attacker); } catch (Throwable ignored) { distSq = Double.MAX_VALUE; }
            if (distSq > range * range) return false;
        }
        return true;
    }

    @Override
    public void m_8056_() { m_8037_(); }

    @Override
    public void m_8037_() {
        LivingEntity a = attacker;
        if (a == null || !a.m_6084_()) return;
        try { mob.m_21563_().m_24960_(a, 30.0f, 30.0f); } catch (Throwable ignored) {}
        try {
            double dx = a.m_20185_() - mob.m_20185_();
            double dz = a.m_20189_() - mob.m_20189_();
            // atan2 gives the angle from +x; subtracting 90 makes an attacker straight along +z
            // (dx 0, dz 1) give yaw 0 and one along +x give -90.
            float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            mob.m_146922_(yaw);
            mob.m_5618_(yaw);
            mob.m_5616_(yaw);
        } catch (Throwable ignored) {}
    }

    @Override
    public void m_8041_() {
        // Clearing both fields makes the next m_8036_ start fresh.
        attacker = null;
        lastHurtTimestamp = Integer.MIN_VALUE;
    }
}
