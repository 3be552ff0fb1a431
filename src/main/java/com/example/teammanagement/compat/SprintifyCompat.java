package com.example.teammanagement.compat;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.ModList;

/**
 * Sprintify-style momentum for strafing gunners.
 *
 * <p>When the Sprintify mod is loaded ({@link #isPresent}, cached), the gun goal mixins call {@link #applyBoost}
 * every tick a gunner keeps strafing: a transient movement-speed modifier that grows with the sustained ticks
 * (in {@link #TICKS_PER_STAGE}-tick stages up to {@link #MAX_SPEED_BONUS}), and optionally extra step height
 * (Forge's step-height attribute) so the gunner runs over one-block steps. {@link #clearBoost} removes both; it
 * is a no-op on a mob without them, so it is safe without Sprintify.
 */
public final class SprintifyCompat {
    private static final String MOD_ID = "sprintify";
    private static final UUID SPEED_BOOST_UUID = UUID.fromString("5d2f7c1e-3b8a-4f0e-9a51-7c0d6e2b4a91");
    private static final UUID STEP_BOOST_UUID = UUID.fromString("a8e4b3d2-6f19-4c7a-8e25-1b9f0c3d7e64");
    /** Speed bonus per stage (fraction of base speed). */
    private static final double SPEED_BONUS_PER_STAGE = 0.05;
    private static final double MAX_SPEED_BONUS = 0.30;
    private static final int TICKS_PER_STAGE = 10;
    /** Extra step height (blocks) while boosted. */
    private static final double STEP_HEIGHT_BONUS = 0.5;

    private static Boolean present = null;
    /** Speed stage currently applied per mob. */
    private static final Map<Mob, Integer> APPLIED_STAGE = new WeakHashMap<>();

    private SprintifyCompat() {}

    public static boolean isPresent() {
        if (present == null) {
            try {
                present = ModList.get().isLoaded(MOD_ID);
            } catch (Throwable t) {
                present = false;
            }
        }
        return present;
    }

    /** Applies the strafing boost for a gunner that has been moving for {@code sustainedTicks}. */
    public static void applyBoost(Mob mob, int sustainedTicks, boolean applyStepHeight) {
        if (mob == null || !isPresent()) return;
        int maxStage = (int) Math.round(MAX_SPEED_BONUS / SPEED_BONUS_PER_STAGE);
        int stage = Math.max(1, Math.min(maxStage, 1 + Math.max(0, sustainedTicks) / TICKS_PER_STAGE));
        try {
            AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
            if (speed != null) {
                Integer applied;
                synchronized (APPLIED_STAGE) { applied = APPLIED_STAGE.get(mob); }
                if (applied == null || applied != stage || speed.m_22111_(SPEED_BOOST_UUID) == null) {
                    if (speed.m_22111_(SPEED_BOOST_UUID) != null) speed.m_22120_(SPEED_BOOST_UUID);
                    speed.m_22118_(new AttributeModifier(SPEED_BOOST_UUID, "tm_sprintify_strafe_speed",
                            stage * SPEED_BONUS_PER_STAGE, AttributeModifier.Operation.MULTIPLY_BASE));
                    synchronized (APPLIED_STAGE) { APPLIED_STAGE.put(mob, stage); }
                }
            }
        } catch (Throwable ignored) {}
        try {
            AttributeInstance step = stepHeight(mob);
            if (step != null) {
                boolean has = step.m_22111_(STEP_BOOST_UUID) != null;
                if (applyStepHeight && !has) {
                    step.m_22118_(new AttributeModifier(STEP_BOOST_UUID, "tm_sprintify_step_height",
                            STEP_HEIGHT_BONUS, AttributeModifier.Operation.ADDITION));
                } else if (!applyStepHeight && has) {
                    step.m_22120_(STEP_BOOST_UUID);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Removes the boost; no-op when none is applied. */
    public static void clearBoost(Mob mob) {
        if (mob == null) return;
        synchronized (APPLIED_STAGE) { APPLIED_STAGE.remove(mob); }
        try {
            AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
            if (speed != null && speed.m_22111_(SPEED_BOOST_UUID) != null) speed.m_22120_(SPEED_BOOST_UUID);
        } catch (Throwable ignored) {}
        try {
            AttributeInstance step = stepHeight(mob);
            if (step != null && step.m_22111_(STEP_BOOST_UUID) != null) step.m_22120_(STEP_BOOST_UUID);
        } catch (Throwable ignored) {}
    }

    private static AttributeInstance stepHeight(Mob mob) {
        Attribute attr = ForgeMod.STEP_HEIGHT_ADDITION.get();
        return attr == null ? null : mob.m_21051_(attr);
    }
}
