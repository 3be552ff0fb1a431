/*
 * Holds a snapshot of one mob's planning inputs. IntentPlanner.buildContext fills it, and the
 * planner and the role cost model read it.
 */
package com.example.teammanagement.ai.intent;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class IntentContext {
    public final Mob mob;
    public final Vec3 target;
    public final boolean inCombat;
    public final boolean targetInBuilding;
    public final int stuckTicks;
    public final boolean targetMovedSignificantly;
    public final boolean groundAStarFailedRecently;
    /**
     * Target y minus mob y; a positive value means the target is above the mob.
     */
    public final double targetVerticalDiff;
    /**
     * Distance in the XZ plane only.
     */
    public final double targetHorizontalDist;
    /**
     * The only mutable field. buildContext sets it to "cooldown", intentWanted sets "disabled" or
     * "not_wanted", and selectPlanner passes it on when it picks ground A*.
     */
    public String skipReason;

    public IntentContext(Mob mob, Vec3 target, boolean inCombat, boolean targetInBuilding,
                         int stuckTicks, boolean targetMovedSignificantly, boolean groundAStarFailedRecently,
                         double targetVerticalDiff, double targetHorizontalDist) {
        this.mob = mob;
        this.target = target;
        this.inCombat = inCombat;
        this.targetInBuilding = targetInBuilding;
        this.stuckTicks = stuckTicks;
        this.targetMovedSignificantly = targetMovedSignificantly;
        this.groundAStarFailedRecently = groundAStarFailedRecently;
        this.targetVerticalDiff = targetVerticalDiff;
        this.targetHorizontalDist = targetHorizontalDist;
    }

    // Not supported; contexts are built by IntentPlanner.buildContext
    public static IntentContext from(Mob mob, Vec3 target) {
        throw new UnsupportedOperationException("Use IntentPlanner.buildContext instead");
    }
}
