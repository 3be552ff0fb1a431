// Stand-in for TACZ's IGunOperator: the gun side of a living entity (TACZ mixes it into LivingEntity, as the
// stand-in does with com.tacz.guns.mixin.LivingEntityMixin). The getSyn* values are those synced to clients: each
// reads the entity's ModSyncedEntityData (on the server the server's state, on a client its copy). Cooldowns and
// countdowns are in milliseconds, sprint time in seconds.
package com.tacz.guns.api.entity;

import com.tacz.guns.entity.shooter.ShooterDataHolder;
import com.tacz.guns.entity.sync.ModSyncedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return (IGunOperator) entity;
    }

    /** The server's gun state of this shooter. */
    ShooterDataHolder getDataHolder();

    default ReloadState getSynReloadState() {
        return ModSyncedEntityData.RELOAD_STATE_KEY.getValue((Entity) this);
    }

    default boolean getSynIsBolting() {
        return ModSyncedEntityData.IS_BOLTING_KEY.getValue((Entity) this);
    }

    default boolean getSynIsAiming() {
        return false;
    }

    default long getSynDrawCoolDown() {
        return ModSyncedEntityData.DRAW_COOL_DOWN_KEY.getValue((Entity) this);
    }

    default long getSynShootCoolDown() {
        return ModSyncedEntityData.SHOOT_COOL_DOWN_KEY.getValue((Entity) this);
    }

    /** No melee attacks in the stand-in. */
    default long getSynMeleeCoolDown() {
        return 0L;
    }

    default float getSynSprintTime() {
        return ModSyncedEntityData.SPRINT_TIME_KEY.getValue((Entity) this);
    }
}
