package com.example.teammanagement.ai;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;

/**
 * A team mob without a target turns its head toward a sound it has just heard.
 *
 * <p>The sound comes from Sound Attract (added only when it is present): its attraction goals
 * ({@code AttractionGoal}, {@code LeaderAttractionGoal}) keep the position of the sound they react to. That
 * position is read by reflection (a BlockPos or Vec3 field, preferring one named like "sound" or "target"). When
 * it changes, the mob has heard a new sound; for {@link #RECENT_SOUND_TICKS} after that it may look at it, for up
 * to {@link #LOOK_TICKS}, once per sound, even while busy with other (movement) goals. Gated by
 * {@code lookAtSoundEnabled}.
 */
public class LookAtSoundGoal extends Goal {
    private static final String[] SA_SOUND_GOALS = {
            "com.example.soundattract.ai.AttractionGoal",
            "com.example.soundattract.ai.LeaderAttractionGoal"
    };
    private static final int POLL_INTERVAL_TICKS = 5;
    private static final long RECENT_SOUND_TICKS = 60L;
    private static final int LOOK_TICKS = 40;
    private static final double MIN_LOOK_DIST_SQ = 1.5 * 1.5;

    /** Sound position field per goal class (empty when the class has none). */
    private static final Map<Class<?>, Optional<Field>> SOUND_FIELDS = new ConcurrentHashMap<>();

    private final Mob mob;
    private Vec3 lastSound;
    private long noticedTick;
    private Vec3 lookedAt;
    private Vec3 lookTarget;
    private int lookTicks;
    /**
     * Half of Long.MIN_VALUE keeps now - lastPollTick from overflowing, so the first poll always
     * passes.
     */
    private long lastPollTick = Long.MIN_VALUE / 2;

    public LookAtSoundGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (mob == null || mob.m_21525_() || mob.m_9236_() == null) return false;
        long now = mob.m_9236_().m_46467_();
        // Polls every POLL_INTERVAL_TICKS (5). If world time has gone back, it polls at once.
        if (now - lastPollTick < POLL_INTERVAL_TICKS && now >= lastPollTick) return false;
        lastPollTick = now;
        if (!enabled() || hasTarget()) return false;
        try { if (DownedManager.isDowned(mob)) return false; } catch (Throwable ignored) {}

        Vec3 sound = findHeardSound();
        if (sound == null) return false;
        // noticedTick moves only when the position changes. Hearing the same spot again does not
        // renew it.
        if (!sound.equals(lastSound)) {
            lastSound = sound;
            noticedTick = now;
        }
        // Each sound position is looked at only once, and only within RECENT_SOUND_TICKS (60) of
        // being noticed.
        if (now - noticedTick > RECENT_SOUND_TICKS || sound.equals(lookedAt)) return false;
        // Sounds within 1.5 blocks of that point are ignored.
        if (mob.m_146892_().m_82557_(sound) < MIN_LOOK_DIST_SQ) return false;
        lookTarget = sound;
        return true;
    }

    private static boolean enabled() {
        try {
            return TeamConfig.COMMON.lookAtSoundEnabled.get();
        } catch (Throwable ignored) {
            // If the config cannot be read, the goal counts as enabled.
            return true;
        }
    }

    private boolean hasTarget() {
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_();
    }

    /** The sound position held by the mob's Sound Attract attraction goal, or null. */
    private Vec3 findHeardSound() {
        try {
            // The first matching goal whose field holds a BlockPos or Vec3 wins.
            for (WrappedGoal w : mob.f_21345_.m_148105_()) {
                Goal g = w.m_26015_();
                if (g == null || !isSaSoundGoal(g.getClass())) continue;
                Field f = soundField(g.getClass());
                if (f == null) continue;
                Object v = f.get(g);
                if (v instanceof BlockPos bp) return Vec3.m_82512_(bp);
                if (v instanceof Vec3 vec) return vec;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean isSaSoundGoal(Class<?> cls) {
        // Matches by class name, so Sound Attract classes are never loaded from here. Subclasses
        // of those goals match too.
        for (Class<?> c = cls; c != null && c != Goal.class; c = c.getSuperclass()) {
            for (String name : SA_SOUND_GOALS) if (name.equals(c.getName())) return true;
        }
        return false;
    }

    private static Field soundField(Class<?> cls) {
        // Optional.empty caches "no field", so the reflection runs once per class; computeIfAbsent
        // would not store a null.
        return SOUND_FIELDS.computeIfAbsent(cls, k -> {
            Field first = null;
            for (Class<?> c = k; c != null && c != Goal.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (f.getType() != BlockPos.class && f.getType() != Vec3.class) continue;
                    String n = f.getName().toLowerCase(Locale.ROOT);
                    try { f.setAccessible(true); } catch (Throwable t) { continue; }
                    // A field named like "sound" or "target" wins at once. Otherwise the first
                    // BlockPos or Vec3 field found is used, searching subclass fields first.
                    if (n.contains("sound") || n.contains("target")) return Optional.of(f);
                    if (first == null) first = f;
                }
            }
            return Optional.ofNullable(first);
        }).orElse(null);
    }

    @Override
    public void m_8056_() {
        lookTicks = 0;
    }

    @Override
    public boolean m_8045_() {
        return lookTarget != null && lookTicks < LOOK_TICKS && enabled() && !hasTarget();
    }

    @Override
    public void m_8037_() {
        lookTicks++;
        if (lookTarget == null) return;
        mob.m_21563_().m_24950_(lookTarget.f_82479_, lookTarget.f_82480_, lookTarget.f_82481_, 30.0f, 30.0f);
    }

    @Override
    public void m_8041_() {
        // Only a sound looked at for at least one tick is marked as seen. Otherwise it may be
        // looked at later.
        if (lookTarget != null && lookTicks > 0) lookedAt = lookTarget;
        lookTarget = null;
        lookTicks = 0;
    }
}
