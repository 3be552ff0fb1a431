// Stand-in for Minecraft's GoalSelector, in vanilla order: stop running goals that may not continue, then start
// usable goals whose flags are free or held by a lower-priority interruptible goal, then tick running goals.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void addGoal(int priority, Goal goal) {
        m_25352_(priority, goal);
    }

    public void m_25363_(Goal goal) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_26015_() == goal) {
                if (w.m_7620_()) w.m_8041_();
                availableGoals.remove(w);
            }
        }
    }

    public void m_262460_(Predicate<Goal> filter) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (filter.test(w.m_26015_())) m_25363_(w.m_26015_());
        }
    }

    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    public List<WrappedGoal> m_25386_() {
        List<WrappedGoal> running = new ArrayList<>();
        for (WrappedGoal w : availableGoals) if (w.m_7620_()) running.add(w);
        return running;
    }

    /**
     * Unlike Minecraft, there are no disabled flags here: Minecraft's tick also stops running
     * goals, and skips starting ones, that hold a flag the mob has disabled.
     */
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && !w.m_8045_()) w.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() || !availableGoals.contains(w)) continue;
            boolean free = true;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null && !holder.m_26001_(w)) {
                    free = false;
                    break;
                }
            }
            if (!free || !w.m_8036_()) continue;
            for (Goal.Flag flag : w.m_7684_()) {
                WrappedGoal holder = lockedFlags.get(flag);
                if (holder != null) holder.m_8041_();
                lockedFlags.put(flag, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_()) w.m_8037_();
        }
    }
}
