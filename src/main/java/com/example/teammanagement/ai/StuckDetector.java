package com.example.teammanagement.ai;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Detects when a mob is stuck based on collision frequency or low movement.
 * Tracks per-mob state via WeakHashMap keyed by mob reference.
 */
public final class StuckDetector {
  private StuckDetector() {}

  private static final class StuckState {
    int collisionTicks = 0;
    Vec3 lastPos = Vec3.f_82478_;
    int stillTicks = 0;
    long lastCheckTick = 0L;
  }

  /**
   * Weak keys let an entry go once its mob is no longer strongly referenced. clear() removes it
   * sooner.
   */
  private static final Map<Mob, StuckState> STATES = new WeakHashMap<>();

  /**
   * Check if a mob is currently stuck (collision/movement-based heuristic).
   * @param mob the mob to check
   * @return true if the mob appears stuck
   */
  public static boolean isStuck(Mob mob) {
    if (mob == null || mob.m_9236_() == null) {
      return false;
    }

    long now = mob.m_9236_().m_46467_();
    StuckState st = STATES.computeIfAbsent(mob, m -> new StuckState());

    // Only update once per tick
    if (st.lastCheckTick == now) {
      return st.collisionTicks >= 3 || st.stillTicks >= 5;
    }
    st.lastCheckTick = now;

    // collision heuristic
    boolean colliding = false;
    try {
      colliding = mob.f_19862_;
    } catch (Throwable ignored) {
    }

    if (colliding) st.collisionTicks++;
    else st.collisionTicks = 0;

    // movement heuristic (squared distance since last check)
    Vec3 currentPos = mob.m_20182_();
    // This compares by reference against the initial sentinel, so the first real call only records
    // the position.
    if (st.lastPos != Vec3.f_82478_) {
      double delta = currentPos.m_82557_(st.lastPos);
      // The distance is squared, so 0.01 means moving less than 0.1 blocks since the previous
      // counted call.
      if (delta < 0.01) {
        st.stillTicks++;
      } else {
        st.stillTicks = 0;
      }
    }
    st.lastPos = currentPos;

    // Decide stuck heuristics
    return st.collisionTicks >= 3 || st.stillTicks >= 5;
  }

  /**
   * Reset stuck tracking for a mob.
   * @param mob the mob to clear state for
   */
  public static void clear(Mob mob) {
    STATES.remove(mob);
  }
}
