/*
 * Answers two conservative yes/no questions about a living target's held weapon: whether it is
 * reloading and whether it is plainly out of ammo. Both public checks go through getEntry, which
 * reuses a per-UUID cache entry younger than the configured TTL or else recomputes both flags
 * together. Reload detection tries crossbow, then bow, then reflective getters looked up on the
 * target's class. Those getters are resolved once and then shared by every target. Any exception
 * during a check is swallowed and reported as false.
 */
package com.example.teammanagement.cortex.sensors;

import com.example.teammanagement.config.TeamConfig;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * 敌人侧“武器状态观察器（装填/弹药状态缓存）”。
 *
 * 说明：
 * - 结果按实体 UUID 缓存，缓存 TTL（tick）取自配置，读取失败时使用默认值。
 *
 * 输出语义（保守）：
 * - isReloading：敌人当前疑似正在装填/栓动；
 * - isOutOfAmmo：敌人当前明显空膛且未处于使用中。
 *
 * 限制：
 * - 仅在能用可观测字段证明时才标记 outOfAmmo；无法观测时默认 false。
 */
public final class EnemyWeaponObserver {

    /**
     * 默认缓存 TTL（tick），在配置读取失败时使用。
     */
    private static final int DEFAULT_TTL_TICKS = 10;

    /**
     * Shared by all callers and threads. Entries are only replaced or dropped by clearCache, so
     * one entry stays for every UUID ever seen.
     */
    private static final ConcurrentHashMap<UUID, CacheEntry> CACHE = new ConcurrentHashMap<>();

    private EnemyWeaponObserver() {
    }

    /**
     * 敌人当前是否处于装填/栓动等阶段。
     */
    public static boolean isReloading(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;

        CacheEntry entry = getEntry(target);
        return entry.reloading;
    }

    /**
     * 敌人当前是否“明显空膛”（无法立即威胁）。
     *
     * 说明：
     * - 仅在能用可观测字段证明时才返回 true；
     * - 无法判定时默认 false。
     */
    public static boolean isOutOfAmmo(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;

        CacheEntry entry = getEntry(target);
        return entry.outOfAmmo;
    }

    /**
     * 清理观察缓存。
     */
    public static void clearCache() {
        CACHE.clear();
    }

    private static CacheEntry getEntry(LivingEntity target) {
        long now = target.m_9236_() != null ? target.m_9236_().m_46467_() : 0L;
        UUID id = target.m_20148_();

        int ttl = getTtlTicks();
        CacheEntry cached = CACHE.get(id);
        // Example with ttl 10 and an entry cached at tick 100: a read at tick 105 reuses it, while
        // a read at tick 110 recomputes, because 110-100 is not below 10. A ttl of 0 or less
        // forces a recompute on every read while time does not go backwards.
        if (cached != null && (now - cached.tick) < ttl) {
            return cached;
        }

        CacheEntry fresh = new CacheEntry();
        fresh.tick = now;

        // Each flag has its own try block, so a failure in one does not reset the other. A failed
        // flag is cached as false for the whole TTL.
        try {
            fresh.reloading = computeReloading(target);
        } catch (Throwable ignored) {
            fresh.reloading = false;
        }
        try {
            fresh.outOfAmmo = computeOutOfAmmo(target);
        } catch (Throwable ignored) {
            fresh.outOfAmmo = false;
        }

        // The whole entry is replaced. If two threads recompute the same id at once, the last put
        // wins.
        CACHE.put(id, fresh);
        return fresh;
    }

    /**
     * 计算装填态。
     *
     * - 原版弩（CrossbowItem）：使用中 && 未充能视为装填中；
     * - 原版弓（BowItem）：使用中视为装填中；
     * - 其他武器：尝试通过 TaC Z 同步字段判断，读取失败则 false。
     */
    private static boolean computeReloading(LivingEntity target) {
        ItemStack main = target.m_21205_();
        if (main == null || main.m_41619_()) return false;

        // For a crossbow, reloading needs both "in use" and "not charged". A charged crossbow that
        // is in use counts as not reloading.
        if (main.m_41720_() instanceof CrossbowItem) {
            boolean charged = CrossbowItem.m_40932_(main);
            boolean using = target.m_6117_();
            return using && !charged;
        }

        // 弓：使用中（拉弦/蓄力）视为装填中
        if (main.m_41720_() instanceof BowItem) {
            return target.m_6117_();
        }

        // TaC Z 等：通过同步字段判断装填/栓动阶段
        return computeTaczReloading(target);
    }

    private static boolean computeOutOfAmmo(LivingEntity target) {
        ItemStack main = target.m_21205_();
        if (main == null || main.m_41619_()) return false;

        // 原版弩：未充能且未处于使用中，视为明显空膛
        if (main.m_41720_() instanceof CrossbowItem) {
            // This requires "not in use", while crossbow reloading requires "in use", so the two
            // flags are never both true for a crossbow.
            return !CrossbowItem.m_40932_(main) && !target.m_6117_();
        }

        // 其他武器：无法稳定判空，保守默认 false
        return false;
    }

    /**
     * Static fields that hold the methods found on the first target class to reach
     * initTaczReflection. They are reused for later targets; if a later target's class lacks them,
     * invoke throws and the check falls through to false.
     */
    private static volatile Method TACZ_GET_RELOAD_STATE;
    private static volatile Method TACZ_GET_IS_BOLTING;
    private static volatile Method TACZ_GET_DRAW_COOLDOWN;
    private static volatile boolean TACZ_REFLECTION_TRIED = false;

    /**
     * The three signals are tried in order and the first true one wins. Reaching the end means
     * none of them reported activity.
     */
    private static boolean computeTaczReloading(LivingEntity target) {
        if (!initTaczReflection(target)) {
            return false;
        }

        // 1) reloadState != NOT_RELOADING -> 装填阶段
        try {
            if (TACZ_GET_RELOAD_STATE != null) {
                Object reloadState = TACZ_GET_RELOAD_STATE.invoke(target);
                if (reloadState != null) {
                    // The state is compared by its string form, so any value whose text does not
                    // contain NOT_RELOADING counts as reloading.
                    String n = reloadState.toString();
                    if (n != null && !n.contains("NOT_RELOADING")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 2) synIsBolting -> 拉栓阶段
        try {
            if (TACZ_GET_IS_BOLTING != null) {
                Object v = TACZ_GET_IS_BOLTING.invoke(target);
                if (v instanceof Boolean b && b) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        // 3) drawCooldown != 0 -> 抽枪/准备阶段
        try {
            if (TACZ_GET_DRAW_COOLDOWN == null) return false;
            Object v = TACZ_GET_DRAW_COOLDOWN.invoke(target);
            if (!(v instanceof Number num)) return false;
            // Example: a cooldown of 3 returns true, and 0 returns false. A non-numeric result
            // returned false above.
            return num.longValue() != 0L;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean initTaczReflection(LivingEntity target) {
        // Once a full attempt has found none of the three methods, this returns false at once and
        // does not look them up again.
        if (TACZ_REFLECTION_TRIED && TACZ_GET_RELOAD_STATE == null && TACZ_GET_IS_BOLTING == null && TACZ_GET_DRAW_COOLDOWN == null) {
            return false;
        }

        // If any method is already resolved, reflection counts as ready without redoing the
        // lookup.
        if (TACZ_GET_RELOAD_STATE != null || TACZ_GET_IS_BOLTING != null || TACZ_GET_DRAW_COOLDOWN != null) {
            return true;
        }

        try {
            Class<?> cls = target.getClass();
            try {
                TACZ_GET_RELOAD_STATE = cls.getMethod("getSynReloadState");
            } catch (Throwable ignored) {
            }
            try {
                TACZ_GET_IS_BOLTING = cls.getMethod("getSynIsBolting");
            } catch (Throwable ignored) {
            }
            try {
                TACZ_GET_DRAW_COOLDOWN = cls.getMethod("getSynDrawCoolDown");
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }

        // The flag is set only after all three lookups, so the early false above only applies
        // after a complete attempt.
        TACZ_REFLECTION_TRIED = true;
        return TACZ_GET_RELOAD_STATE != null || TACZ_GET_IS_BOLTING != null || TACZ_GET_DRAW_COOLDOWN != null;
    }

    /**
     * Any exception while reading the configured TTL falls back to DEFAULT_TTL_TICKS.
     */
    private static int getTtlTicks() {
        try {
            return TeamConfig.COMMON.enemyReloadCacheTtlTicks.get();
        } catch (Throwable ignored) {
            return DEFAULT_TTL_TICKS;
        }
    }

    /**
     * Mutable holder whose fields are filled before it is put in CACHE and are not written
     * afterwards.
     */
    private static final class CacheEntry {
        long tick;
        boolean reloading;
        boolean outOfAmmo;
    }
}
