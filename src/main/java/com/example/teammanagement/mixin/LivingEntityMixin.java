/*
 * Adds a synced "visual sliding" flag to every LivingEntity, plus a shrunken hitbox while sliding
 * or downed and server-side hooks that drive the mod's AI and climbing. Any change to the flag
 * triggers m_6210_, so getDimensions is consulted again and can return the 0.6x0.6 box. On each
 * server tick a Mob runs TacticalCortex.tick for itself, then StrategicClimbManager.tick and
 * GapJumpManager.tick, each wrapped so that a throw cannot break the entity tick. While climbing,
 * a mob's travel is replaced by the climb velocity or a gap-jump velocity. After aiStep, the mob's
 * rotation is updated by the same climb manager.
 */
package com.example.teammanagement.mixin;

import com.example.teammanagement.ai.StrategicClimbManager;
import com.example.teammanagement.ai.gap.GapJumpManager;
import com.example.teammanagement.cortex.TacticalCortex;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.util.ITmEntityMixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin extends Entity implements ITmEntityMixin {

    /**
     * The accessor is created against LivingEntity.class when the class loads, and it must be
     * defined in defineSynchedData before any get or set on it.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> TM_VISUAL_SLIDING =
            SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135035_);

    public LivingEntityMixin(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void tm_defineSynchedData(CallbackInfo ci) {
        // Injecting at TAIL defines this entry after the vanilla entries, with a default of false.
        this.f_19804_.m_135372_(TM_VISUAL_SLIDING, false);
    }

    @Inject(method = "onSyncedDataUpdated", at = @At("HEAD"))
    private void tm_onSyncedDataUpdated(EntityDataAccessor<?> key, CallbackInfo ci) {
        if (TM_VISUAL_SLIDING.equals(key)) {
            // Calling m_6210_ on every update of this key makes getDimensions below run again, so
            // the hitbox follows the synced value on whichever side receives the change.
            this.m_6210_();
        }
    }

    @Override
    public boolean tm_isVisualSliding() {
        return this.f_19804_.m_135370_(TM_VISUAL_SLIDING);
    }

    @Override
    public void tm_setVisualSliding(boolean sliding) {
        this.f_19804_.m_135381_(TM_VISUAL_SLIDING, sliding);
        // Only setting the flag to true also calls m_20282_ and m_6858_ with true; clearing the
        // flag leaves those states as they were.
        if (sliding) {
            ((LivingEntity)(Object)this).m_20282_(true);
            ((LivingEntity)(Object)this).m_6858_(true);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void tm_onTick(CallbackInfo ci) {
        LivingEntity self = (LivingEntity)(Object)this;
        if (self.m_9236_().m_5776_()) return;

        // MobのみTacticalCortex処理
        if ((Object)this instanceof Mob mob) {
            // The two manager ticks take no mob argument but run inside each Mob's tick, so they
            // run once per ticking mob rather than once per server tick.
            try { TacticalCortex.tick(mob); } catch (Throwable t) {}
            try { StrategicClimbManager.tick(); } catch (Throwable t) {}
            try { GapJumpManager.tick(); } catch (Throwable t) {}
        }
    }

    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void tm_getDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        LivingEntity self = (LivingEntity)(Object)this;
        boolean isTacticalSlide = this.tm_isVisualSliding();
        boolean isDowned = DownedManager.isDowned(self);
        // This overrides vanilla sizing for every pose, so a sliding or downed entity measures 0.6
        // wide and 0.6 tall whatever pose is passed in.
        if (isTacticalSlide || isDowned) {
            // ダウン時/スライディング時は極端な低姿勢(0.6x0.6)にする
            cir.setReturnValue(EntityDimensions.m_20398_(0.6f, 0.6f));
        }
    }

    @Inject(method = "travel(Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"), cancellable = true)
    private void tm_applyClimbPhysics(Vec3 travelInput, CallbackInfo ci) {
        try {
            LivingEntity self = (LivingEntity)(Object)this;
            if (!(self instanceof Mob mob)) return;
            
            LoggerFactory.getLogger(LivingEntityMixin.class)
                .debug("[GravityClimb][Mixin] ENTRY: mob={}, isClimbing={}", 
                    mob.m_7755_().getString(), StrategicClimbManager.isClimbing(mob));
            
            if (!StrategicClimbManager.isClimbing(mob)) return;
            
            Vec3 climbVel = StrategicClimbManager.getClimbVelocity(mob);
            LoggerFactory.getLogger(LivingEntityMixin.class)
                .debug("[GravityClimb][Mixin] climbVel={}, lengthSqr={}", climbVel, String.format("%.6f", climbVel.m_82556_()));
            
            // Climb velocities with a squared length of 0.0001 or less leave vanilla travel
            // running; for example (0.005, 0, 0.005) has a squared length of 0.00005 and is
            // ignored.
            if (climbVel.m_82556_() > 0.0001) {
                LoggerFactory.getLogger(LivingEntityMixin.class)
                    .debug("[GravityClimb][Mixin] applying velocity: x={}, y={}, z={}", 
                        String.format("%.3f", climbVel.f_82479_), String.format("%.3f", climbVel.f_82480_), String.format("%.3f", climbVel.f_82481_));
                
                // Apply the climb velocity directly and skip vanilla travel.
                self.m_20334_(climbVel.f_82479_, climbVel.f_82480_, climbVel.f_82481_);
                // The mob moves by the velocity just set, and then travel is cancelled so vanilla
                // travel does not move it a second time this tick.
                self.m_6478_(MoverType.SELF, self.m_20184_());
                ci.cancel();
            }
            
            // This is reached only for climbing mobs, because non-climbing ones returned above. A
            // non-trivial jump velocity replaces the mob's motion and cancels travel, which the
            // climb branch may already have done.
            if (GapJumpManager.isJumping(mob)) {
                Vec3 jumpVel = GapJumpManager.getJumpVelocity(mob);
                if (jumpVel.m_82556_() > 0.0001) {
                    self.m_20256_(jumpVel);
                    ci.cancel();
                }
            }
        } catch (Throwable t) {
            // When an exception is thrown, it is logged, and vanilla travel still runs unless
            // cancel was called before the throw.
            LoggerFactory.getLogger(LivingEntityMixin.class).error("Error in climb physics", t);
        }
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void tm_updateClimbRotation(CallbackInfo ci) {
        try {
            LivingEntity self = (LivingEntity)(Object)this;
            if (!(self instanceof Mob mob)) return;
            
            // This runs at the end of aiStep, after the travel call inside it, so the rotation
            // reflects this tick's climb movement.
            if (StrategicClimbManager.isClimbing(mob)) {
                StrategicClimbManager.updateClimbRotation(mob);
            }
        } catch (Throwable t) {
            LoggerFactory.getLogger(LivingEntityMixin.class).error("Error in climb rotation", t);
        }
    }
}
