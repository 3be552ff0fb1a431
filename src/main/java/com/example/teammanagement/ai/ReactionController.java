package com.example.teammanagement.ai;

import com.example.teammanagement.orders.TeamOrders;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Per-mob reaction latency: a mob does not act on a new enemy or a new team directive in the same tick it first
 * notices it, but only after a short reaction window.
 *
 * <p>Each mob keeps, per enemy (by UUID) and per directive, the game tick it was first noticed. A query returns
 * false until the window has passed since then. Something not asked about for {@link #FORGET_TICKS} is
 * forgotten, so noticing it again starts a new window. {@link #resetEnemy} forgets all enemies of a mob,
 * {@link #clear} drops the mob.
 */
public final class ReactionController {
    /** Ticks between first noticing an enemy and engaging it. */
    static final long ENEMY_REACTION_TICKS = 6L;
    /** Ticks between first noticing a team directive and acting on it. */
    static final long DIRECTIVE_REACTION_TICKS = 10L;
    /** An enemy or directive not asked about for this long is forgotten. */
    static final long FORGET_TICKS = 40L;

    /** First-noticed and last-asked ticks per key. */
    private static final class Latch {
        final Map<Object, long[]> seen = new HashMap<>();

        boolean ready(Object key, long now, long delay) {
            Iterator<long[]> it = seen.values().iterator();
            while (it.hasNext()) {
                long[] s = it.next();
                if (now - s[1] > FORGET_TICKS || now < s[1]) it.remove();
            }
            long[] s = seen.get(key);
            if (s == null) {
                s = new long[] { now, now };
                seen.put(key, s);
            }
            s[1] = now;
            return now - s[0] >= delay;
        }
    }

    private static final class State {
        final Latch enemies = new Latch();
        final Latch directives = new Latch();
    }

    private static final Map<Mob, State> STATES = new WeakHashMap<>();

    private ReactionController() {}

    /** True once the mob has had its reaction window for this enemy. */
    public static synchronized boolean canReactToEnemy(Mob mob, LivingEntity enemy) {
        if (mob == null || enemy == null || mob.m_9236_() == null) return true;
        UUID id = enemy.m_20148_();
        if (id == null) return true;
        long now = mob.m_9236_().m_46467_();
        return STATES.computeIfAbsent(mob, m -> new State()).enemies.ready(id, now, ENEMY_REACTION_TICKS);
    }

    /** True once the mob has had its reaction window for this directive. */
    public static synchronized boolean canReactToDirective(Mob mob, TeamOrders.Order order) {
        if (mob == null || order == null || mob.m_9236_() == null) return true;
        long now = mob.m_9236_().m_46467_();
        return STATES.computeIfAbsent(mob, m -> new State()).directives.ready(order, now, DIRECTIVE_REACTION_TICKS);
    }

    /** Forgets the mob's enemies: the next one it engages needs a fresh reaction window. */
    public static synchronized void resetEnemy(Mob mob) {
        if (mob == null) return;
        State st = STATES.get(mob);
        if (st != null) st.enemies.seen.clear();
    }

    /** Drops all reaction state of the entity (unassigned from its team). */
    public static synchronized void clear(LivingEntity entity) {
        if (entity == null) return;
        STATES.remove(entity);
    }
}
