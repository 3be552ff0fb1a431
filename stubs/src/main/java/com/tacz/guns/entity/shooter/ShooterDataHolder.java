// Stand-in for TACZ's ShooterDataHolder: the server's gun state of a shooter, and what the server does with it.
// A gun newly in the main hand is drawn (drawTimestamp); it fires when drawn, not reloading or bolting, its rate
// allows, the shooter is not sprinting (sprint time 0) and the magazine (the stack's `GunCurrentAmmoCount`; a gun
// without it is full) has a round; a bolt-action gun then bolts. A reload refills a magazine that is not full.
// While its holder sprints the sprint time grows to the gun's, and shrinks after. Each tick the state is written
// to ModSyncedEntityData. Timestamps are milliseconds of game time (50 a tick); -1 is none.
package com.tacz.guns.entity.shooter;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.entity.EntityKineticBullet;
import com.tacz.guns.entity.sync.ModSyncedEntityData;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ShooterDataHolder {
    public long drawTimestamp = -1L;
    public float sprintTimeS;
    public long sprintTimestamp = -1L;
    public long shootTimestamp = -1L;
    public long reloadTimestamp = -1L;
    public long boltTimestamp = -1L;
    private ItemStack drawn = ItemStack.f_41583_;

    public void tick(LivingEntity shooter) {
        long now = now(shooter);
        ItemStack held = shooter.m_21205_();
        GunData gun = GunMod.gunData(held);
        if (held != drawn) {
            drawn = held;
            drawTimestamp = gun == null ? -1L : now;
            reloadTimestamp = boltTimestamp = shootTimestamp = -1L;
        }
        if (gun != null && reloadTimestamp >= 0L && now - reloadTimestamp >= ms(gun.getReloadTime())) {
            held.m_41784_().m_128405_(GunMod.AMMO_TAG, gun.getAmmoAmount());
            reloadTimestamp = -1L;
        }
        if (boltTimestamp >= 0L && (gun == null || now - boltTimestamp >= ms(gun.getBoltActionTime()))) boltTimestamp = -1L;
        if (gun != null && shooter.m_20142_()) {
            sprintTimeS = Math.min(gun.getSprintTime(), sprintTimeS + 0.05F);
            sprintTimestamp = now;
        } else {
            sprintTimeS = Math.max(0.0F, sprintTimeS - 0.05F);
        }
        ModSyncedEntityData.RELOAD_STATE_KEY.setValue(shooter, reloadTimestamp < 0L ? new ReloadState()
                : new ReloadState(ReloadState.StateType.RELOADING, ms(gun.getReloadTime()) - (now - reloadTimestamp)));
        ModSyncedEntityData.IS_BOLTING_KEY.setValue(shooter, boltTimestamp >= 0L);
        ModSyncedEntityData.SPRINT_TIME_KEY.setValue(shooter, sprintTimeS);
        ModSyncedEntityData.DRAW_COOL_DOWN_KEY.setValue(shooter, drawCoolDown(now, gun));
        ModSyncedEntityData.SHOOT_COOL_DOWN_KEY.setValue(shooter, shootCoolDown(now, gun));
    }

    /** A shot of the gun in the main hand; true when a bullet left. */
    public boolean shoot(LivingEntity shooter) {
        long now = now(shooter);
        ItemStack held = shooter.m_21205_();
        GunData gun = GunMod.gunData(held);
        if (gun == null || held != drawn || reloadTimestamp >= 0L || boltTimestamp >= 0L || sprintTimeS > 0.0F
                || drawCoolDown(now, gun) > 0L || shootCoolDown(now, gun) > 0L) return false;
        int ammo = GunMod.ammo(held, gun);
        if (ammo <= 0) return false;
        held.m_41784_().m_128405_(GunMod.AMMO_TAG, ammo - 1);
        shootTimestamp = now;
        if (gun.getBoltActionTime() > 0.0F) boltTimestamp = now;
        shooter.m_9236_().m_7967_(new EntityKineticBullet(shooter.m_9236_(), shooter, shooter.m_146892_(),
                shooter.m_20154_().m_82490_(gun.getBulletData().getSpeed() / 20.0F), gun.getBulletData().getDamage()));
        return true;
    }

    /** Starts reloading the gun in the main hand unless its magazine is full; true when it started. */
    public boolean reload(LivingEntity shooter) {
        ItemStack held = shooter.m_21205_();
        GunData gun = GunMod.gunData(held);
        if (gun == null || held != drawn || reloadTimestamp >= 0L || GunMod.ammo(held, gun) >= gun.getAmmoAmount()) return false;
        reloadTimestamp = now(shooter);
        return true;
    }

    private long drawCoolDown(long now, GunData gun) {
        return gun == null || drawTimestamp < 0L ? 0L : Math.max(0L, ms(gun.getDrawTime()) - (now - drawTimestamp));
    }

    private long shootCoolDown(long now, GunData gun) {
        return gun == null || shootTimestamp < 0L ? 0L : Math.max(0L, 60000L / gun.getRoundsPerMinute() - (now - shootTimestamp));
    }

    private static long now(LivingEntity shooter) {
        return shooter.m_9236_().m_46467_() * 50L;
    }

    private static long ms(float seconds) {
        return (long) (seconds * 1000.0F);
    }
}
