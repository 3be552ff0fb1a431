/*
 * Computes where a mob should aim at a moving target and how fast its projectile travels.
 * getInterceptPoint solves for the time at which a projectile of the given speed meets a target
 * moving at constant velocity, and returns the target's position at that time. applyInaccuracy
 * adds a random offset whose length is at most a fixed fraction of the aim vector's length.
 * getProjectileSpeed reads a bullet speed from the held TaCZ gun through reflection looked up once
 * and cached in static fields, or falls back to the configured base speed.
 */
package com.example.teammanagement.util;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.config.TeamConfig;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class PredictiveAimingUtil {

    /**
     * Calculates the intercept point for a projectile given shooter, target position, target velocity, and projectile velocity.
     * Returns the Target Position if no valid intercept is found (fallback to direct aim).
     */
    public static Vec3 getInterceptPoint(Vec3 shooterPos, Vec3 targetPos, Vec3 targetVelocity, double projectileSpeed) {
        // A non-positive speed has no meaningful intercept, so the target is aimed at directly.
        if (projectileSpeed <= 0) return targetPos;

        Vec3 d = targetPos.m_82546_(shooterPos);
        double dSqr = d.m_82556_();
        double vSqr = targetVelocity.m_82556_();
        
        // Quadratic equation for t: (v^2 - s^2)t^2 + 2(d . v)t + d^2 = 0
        // a = v^2 - s^2
        // b = 2(d . v)
        // c = d^2
        
        double a = vSqr - projectileSpeed * projectileSpeed;
        double b = 2 * d.m_82526_(targetVelocity);
        double c = dSqr;
        
        double t;
        // When target speed matches projectile speed the quadratic term vanishes and bt + c = 0
        // gives t = -c/b; for example c = 100 and b = -20 give t = 5. If b is zero the division
        // yields infinity or NaN, which fails the t > 0 test and falls back to direct aim.
        if (Math.abs(a) < 1.0e-6) {
            // Linear case
            t = -c / b;
             if (t > 0) {
                return targetPos.m_82549_(targetVelocity.m_82490_(t));
            } else {
                return targetPos; // Cannot intercept?
            }
        } else {
            // A negative discriminant means no real meeting time exists.
            double det = b * b - 4 * a * c;
            if (det < 0) {
                return targetPos; // Cannot intercept
            }
            
            // Example: shooter at the origin, a stationary target at (10, 0, 0) and speed 2 give a
            // = -4, b = 0, c = 100 and det = 1600. The roots are -5 and 5, so t = 5, which is 10
            // blocks at 2 per unit of time.
            double t1 = (-b + Math.sqrt(det)) / (2 * a);
            double t2 = (-b - Math.sqrt(det)) / (2 * a);
            
            // Valid solution is positive time, prefer smallest positive
            // If both positive, take min. If one negative, take the positive.
            if (t1 > 0 && t2 > 0) t = Math.min(t1, t2);
            else if (t1 > 0) t = t1;
            else if (t2 > 0) t = t2;
            else return targetPos; // Both negative or zero
            
            // Safety fallback for crazy high times
            if (t > 60.0) t = 60.0;
            
            return targetPos.m_82549_(targetVelocity.m_82490_(t));
        }
    }

    /**
     * Applies bounded randomness to an aim vector.
     * inaccuracyPercent: 0.0 to 1.0 (e.g. 0.2 = 20%)
     */
    public static Vec3 applyInaccuracy(Vec3 aim, double inaccuracyPercent, RandomSource random) {
        // Near-zero inaccuracy and zero-length aims return the input unchanged and draw no random
        // numbers.
        if (inaccuracyPercent <= 0.0001) return aim;
        if (aim == null || aim.m_82556_() <= 1.0e-12) return aim;

        // The three samples are passed in explicitly, so the same offset can be reproduced from
        // fixed sample values.
        Vec3 offset = computeInaccuracyOffset(
                aim,
                inaccuracyPercent,
                random.m_188500_(),
                random.m_188500_(),
                random.m_188500_()
        );

        return aim.m_82549_(offset);
    }

    public static Vec3 computeInaccuracyOffset(Vec3 aim,
                                               double inaccuracyPercent,
                                               double magnitudeSample,
                                               double directionSampleA,
                                               double directionSampleB) {
        if (aim == null || inaccuracyPercent <= 0.0001 || aim.m_82556_() <= 1.0e-12) {
            return Vec3.f_82478_;
        }

        // The offset length scales with the aim length. For example, an aim of length 10 at 0.2
        // allows up to 2.0, and a magnitude sample of 0.5 gives 1.0.
        double maxMagnitude = aim.m_82553_() * inaccuracyPercent;
        double magnitude = clamp01(magnitudeSample) * maxMagnitude;
        if (magnitude <= 1.0e-12) {
            return Vec3.f_82478_;
        }

        // Drawing the height uniformly in [-1, 1] and the angle uniformly around the circle gives
        // a direction spread evenly over the unit sphere. For example, samples 0.5 and 0.25 give z
        // = 0 and theta = π/2, so the direction is (0, 0, 1).
        double z = clamp01(directionSampleA) * 2.0D - 1.0D;
        double theta = clamp01(directionSampleB) * Math.PI * 2.0D;
        // Math.max keeps rounding from producing a square root of a tiny negative number when z is
        // at ±1.
        double radial = Math.sqrt(Math.max(0.0D, 1.0D - z * z));

        double rx = Math.cos(theta) * radial;
        // The sampled height is placed on the Y axis, so the sphere's poles point straight up and
        // down.
        double ry = z;
        double rz = Math.sin(theta) * radial;

        return new Vec3(rx * magnitude, ry * magnitude, rz * magnitude);
    }

    private static double clamp01(double value) {
        // NaN fails every comparison below and would otherwise pass through unchanged, so it is
        // mapped to 0 explicitly.
        if (Double.isNaN(value)) {
            return 0.0D;
        }
        if (value < 0.0D) {
            return 0.0D;
        }
        if (value > 1.0D) {
            return 1.0D;
        }
        return value;
    }

    /**
     * The reflection handles are resolved once. After a failed first attempt the gun-index handle
     * stays null, and later calls return null immediately.
     */
    private static boolean taczInitTried = false;
    private static Method taczTimelessApiGetCommonGunIndex;
    private static Method taczGunIndexGetGunData;
    private static Method taczGunDataGetBulletData;
    private static Method taczBulletDataGetSpeed;

    private static Method taczGunItemGetGunId;

    /**
     * The TaCZ bullet speed takes precedence. A null mob, a non-TaCZ item or any lookup failure
     * uses the configured base speed.
     */
    public static double getProjectileSpeed(Mob mob) {
        if (mob == null) return getConfigBaseSpeed();

        Double taczSpeed = getTaczBulletSpeed(mob);
        if (taczSpeed != null) {
            return taczSpeed;
        }
        return getConfigBaseSpeed();
    }
    
    private static double getConfigBaseSpeed() {
        // Any throwable from reading the config value falls back to 3.0.
        try {
            return TeamConfig.COMMON.predictiveAimingBaseSpeed.get();
        } catch (Throwable t) {
            return 3.0;
        }
    }
    
    private static Double getTaczBulletSpeed(Mob mob) {
        if (taczInitTried) {
            if (taczTimelessApiGetCommonGunIndex == null) return null;
        }
        
        try {
            if (!taczInitTried) {
                // The flag is set before the lookups so that a failed initialisation is not
                // retried on later calls.
                taczInitTried = true;

                try {
                    Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
                    Class<?> iGun = Class.forName("com.tacz.guns.api.item.IGun");
                    Class<?> commonGunIndex = Class.forName("com.tacz.guns.resource.index.CommonGunIndex");
                    Class<?> gunData = Class.forName("com.tacz.guns.resource.pojo.data.gun.GunData");
                    Class<?> bulletData = Class.forName("com.tacz.guns.resource.pojo.data.gun.BulletData");
                    
                    taczTimelessApiGetCommonGunIndex = timelessApi.getMethod("getCommonGunIndex", ResourceLocation.class);
                    taczGunItemGetGunId = iGun.getMethod("getGunId", ItemStack.class);
                    taczGunIndexGetGunData = commonGunIndex.getMethod("getGunData");
                    taczGunDataGetBulletData = gunData.getMethod("getBulletData");
                    taczBulletDataGetSpeed = bulletData.getMethod("getSpeed");
                } catch (ClassNotFoundException e) {
                    // A missing TaCZ class means the library is absent, which is expected and not
                    // logged; other lookup errors are logged once.
                    return null;
                } catch (Exception e) {
                    TeamManagementMod.LOGGER.error("Failed to init TaCZ reflection for predictive aiming", e);
                    return null;
                }
            }
            
            if (taczTimelessApiGetCommonGunIndex == null) return null;
            
            ItemStack stack = mob.m_21205_();
            // An empty stack has no gun to query.
            if (stack.m_41619_()) return null;
            
            // Only TaCZ gun items are handled, recognised by their class name
            if (!stack.m_41720_().getClass().getName().contains("com.tacz.guns")) {
                return null;
            }

            // getGunId is called on the item as receiver with the stack as argument. Its result is
            // then passed to the static getCommonGunIndex, hence the null receiver.
            Object gunId = taczGunItemGetGunId.invoke(stack.m_41720_(), stack);
            if (gunId == null) return null;
            
            Object optIndex = taczTimelessApiGetCommonGunIndex.invoke(null, gunId);
            // Only a present Optional continues the chain; an empty one or any other return value
            // falls through to null.
            if (optIndex instanceof Optional<?> opt && opt.isPresent()) {
                Object index = opt.get();
                Object gData = taczGunIndexGetGunData.invoke(index);
                Object bData = taczGunDataGetBulletData.invoke(gData);
                Object speedVal = taczBulletDataGetSpeed.invoke(bData);
                
                if (speedVal instanceof Number n) {
                    // For example, a raw speed of 300 becomes 15 per tick.
                    double raw = n.doubleValue();
                    return raw / 20.0D; // Convert blocks per second to blocks per tick
                }
            }
            
        } catch (Throwable e) {
            // Any reflection failure falls back to the configured speed
        }
        // Reached when no index is found, when the speed is not a Number, or when any reflective
        // call throws.
        return null;
    }
}
