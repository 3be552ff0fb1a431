package com.example.teammanagement.cortex;

import com.example.teammanagement.ai.CoverFinder;
import com.example.teammanagement.ai.WorldBorderHelper;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.close.CloseCombatObservation;
import com.example.teammanagement.cortex.sensors.EnemyWeaponObserver;
import com.example.teammanagement.cortex.terrain.StrategicClassifier;
import com.example.teammanagement.cortex.terrain.StrategicPositionType;
import com.example.teammanagement.cortex.terrain.VolumetricData;
import com.example.teammanagement.cortex.terrain.VolumetricScanner;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.training.TrainingIsolation;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * World perception system for the Cortex.
 *
 * <p>The sensory layer provides the Cortex with ground truth
 * about the battlefield state. It includes physical state sensing
 * (health, shield) and world-perception fields (downed allies, crowd density, terrain).</p>
 *
 * <h3>Sensed state:</h3>
 * <ul>
 *   <li><b>Health %:</b> Current health as a 0-1 fraction.</li>
 *   <li><b>Ammo status:</b> Currently always assumed available.</li>
 *   <li><b>Enemy proximity:</b> Distance to the current target.</li>
 *   <li><b>Enemy facing:</b> Whether enemy is facing the mob.</li>
 *   <li><b>Enemy shielded:</b> Whether enemy has an active battery shield.</li>
 *   <li><b>Enemy reloading:</b> Whether enemy is currently reloading.</li>
 *   <li><b>Touching water:</b> Whether mob is in water.</li>
 *   <li><b>Near border:</b> Whether mob is near the world border.</li>
 *   <li><b>Weapon Type:</b> Active weapon category (e.g. "sniper").</li>
 *   <li><b>Downed Allies:</b> Proximity and ID of nearby incapacitated teammates.</li>
 *   <li><b>Outnumbered:</b> Whether enemies within 15 blocks exceed allies by more than one.</li>
 * </ul>
 */
public class CortexSensors {

    /**
     * Sensory state container representing "what the mob sees" right now.
     */
    public static class State {
        public double healthPercent;
        public double shieldPercent;
        public boolean hasAmmo;
        public double enemyDistance;
        public boolean enemyLookingAtMe;
        public boolean enemyShielded;
        public boolean enemyReloading;
        
        // terrain awareness flags
        public boolean isTouchingWater;
        public boolean isNearBorder;
        public boolean hasHighGround;
        
        // weapon and team perception fields
        public String weaponType = "unknown";
        public boolean isAllyDownedNearby;
        public double optimalRangeMin = 0.0;
        public double optimalRangeMax = 999.0;
        public double downedAllyDistance = -1.0;
        public UUID downedAllyId = null;
        public boolean isOutnumbered;
        
        public boolean isChasingScent;
        public int enclosureLevel; // enclosed sides around the ground below the mob

        // VOLUMETRIC PERCEPTION FIELDS
        public StrategicPositionType strategicPositionType = StrategicPositionType.OPEN_FIELD;
        public int coverDirections = 0;        // volumetric
        public int enclosedSides = 0;         // volumetric
        public boolean hasCeiling = false;    // volumetric flag
        public double nearestCoverDistance = 10.0; // volumetric distance
        public boolean isInSniperPosition = false; // volumetric flag

        // RAYCAST PERCEPTION FIELDS
        public double[] raycastDistances = null; // 8 directions: N, NE, E, SE, S, SW, W, NW (null = not scanned)
        public boolean isInCorridor = false; // true if one axis is open and the crossing axis is blocked on a side
        public double raycastCorridorThreshold = 5.0; // distance threshold for corridor detection

        private int cachedHash = 0;

        /**
         * This is built from the same binned values as bins(), so states that are equal under
         * equals() always share a hash.
         */
        @Override
        public int hashCode() {
            // The hash is computed once and cached, so every field must be set before the State is
            // first hashed or used as a map key. Later field changes are not reflected. A computed
            // value of 0 is simply recomputed on each call.
            if (cachedHash != 0) return cachedHash;
            int hBin = (int)(healthPercent * 4);
            int sBin = (int)(shieldPercent * 4);
            int eBin = enemyDistance < 0 ? 0 : enemyDistance < 8 ? 1 : enemyDistance < 20 ? 2 : 3;
            int aBits = isAllyDownedNearby ? 1 : 0;
            int boolBits = (hasAmmo ? 1 : 0) | (enemyLookingAtMe ? 2 : 0) | (enemyShielded ? 4 : 0) |
                    (hasHighGround ? 8 : 0) | (isOutnumbered ? 16 : 0) | (isNearBorder ? 32 : 0) | (hasCeiling ? 64 : 0) | (enemyReloading ? 128 : 0);
            int wHash = weaponType.hashCode();
            int rMin = (int)optimalRangeMin;
            int rMax = (int)optimalRangeMax;
            int dDist = downedAllyDistance < 0 ? 0 : downedAllyDistance < 8 ? 1 : 2;
            int chase = isChasingScent ? 1 : 0;
            int strat = strategicPositionType != null ? strategicPositionType.ordinal() : 0;
            int corridor = isInCorridor ? 1 : 0;
            int h = hBin + (sBin * 10) + (eBin * 100) + (aBits * 1000) + (boolBits * 10000) + wHash + rMin + rMax + dDist + (chase * 100000) + (enclosureLevel * 200000) + (strat * 400000) + (corridor * 800000);
            cachedHash = h;
            return h;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            return Arrays.equals(bins(), ((State) obj).bins());
        }

        /**
         * Only these binned values take part in equality. raycastDistances, coverDirections,
         * enclosedSides, nearestCoverDistance, isTouchingWater, isInSniperPosition and
         * downedAllyId are ignored, so states that differ only there compare equal. For example,
         * health 0.5 and 0.74 both fall in bin 2.
         */
        private Object[] bins() {
            // Distance bins: no target (-1) is 0, under 8 is 1, under 20 is 2, and anything
            // further is 3. For example, 12.0 gives 2.
            int eBin = enemyDistance < 0 ? 0 : enemyDistance < 8 ? 1 : enemyDistance < 20 ? 2 : 3;
            int boolBits = (hasAmmo ? 1 : 0) | (enemyLookingAtMe ? 2 : 0) | (enemyShielded ? 4 : 0) |
                    (hasHighGround ? 8 : 0) | (isOutnumbered ? 16 : 0) | (isNearBorder ? 32 : 0) | (hasCeiling ? 64 : 0) | (enemyReloading ? 128 : 0);
            // Downed ally bins: none (-1) is 0, under 8 is 1, and anything else is 2.
            int dDist = downedAllyDistance < 0 ? 0 : downedAllyDistance < 8 ? 1 : 2;
            int strat = strategicPositionType != null ? strategicPositionType.ordinal() : 0;
            return new Object[] { (int)(healthPercent * 4), (int)(shieldPercent * 4), eBin, isAllyDownedNearby, boolBits,
                    weaponType, (int)optimalRangeMin, (int)optimalRangeMax, dDist, isChasingScent, enclosureLevel, strat, isInCorridor };
        }
    }

    /**
     * Senses the current world state around a given mob.
     *
     * @param mob the Mob to perceive the world for
     * @return a newly populated State container
     */
    public static State sense(Mob mob) {
        State s = new State();
        // A null mob returns a State with its defaults. enemyDistance is 0, not -1, weaponType is
        // "unknown" and raycastDistances is null.
        if (mob == null) return s;
        
        // 1. Health
        s.healthPercent = mob.m_21223_() / mob.m_21233_();
        
        // 2. Shield (Battery Penetrator)
        if (mob.getPersistentData().m_128441_("battery_shield:value")) {
            float cur = mob.getPersistentData().m_128457_("battery_shield:value");
            float max = mob.getPersistentData().m_128457_("battery_shield:max");
            // A non-positive max yields 0 instead of being used as a divisor.
            s.shieldPercent = max > 0 ? cur / max : 0.0;
        } else {
            s.shieldPercent = 0.0;
        }

        // 3. Ammo: not tracked, assumed available
        s.hasAmmo = true; 
        
        // 4. Proximity & Facing
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()) {
            s.enemyDistance = Math.sqrt(mob.m_20280_(target));
            
            // Target looking at mob?
            Vec3 targetLook = target.m_20154_().m_82541_();
            Vec3 dirToMob = mob.m_20182_().m_82546_(target.m_20182_());
            // This avoids normalizing a near-zero vector. When the two positions coincide, the
            // target is treated as looking at the mob.
            if (dirToMob.m_82556_() > 1.0e-6) {
                dirToMob = dirToMob.m_82541_();
                s.enemyLookingAtMe = targetLook.m_82526_(dirToMob) > 0.8; // ~36 degree cone
            } else {
                s.enemyLookingAtMe = true;
            }
            
            // Terrain awareness
            s.hasHighGround = mob.m_20186_() > target.m_20186_() + 1.5;
            
            s.enemyShielded = target.getPersistentData().m_128457_("battery_shield:value") > 0;
            boolean dynReload = false;
            // Any failure while reading the config or the observer leaves enemyReloading false
            // instead of aborting the sense pass.
            try {
                if (TeamConfig.COMMON.cortexEnemyReloadAwareness.get()) {
                    dynReload = EnemyWeaponObserver.isReloading(target);
                }
            } catch (Throwable ignored) {
            }
            s.enemyReloading = dynReload;
        } else {
            // -1 marks "no live target", and the bins map every negative distance to 0. The other
            // enemy fields stay false.
            s.enemyDistance = -1.0;
        }
        
        // 5. Nearest Downed Ally & Outnumbered check
        int tid = TeamManager.getTeamId(mob.m_20148_());
        // Team id 0 skips the downed-ally and crowd checks. downedAllyDistance then stays -1,
        // downedAllyId stays null and isOutnumbered stays false.
        if (tid != 0) {
            scanForDownedAllies(mob, s, tid);
            
            // Count teammates and others within 15 blocks
            List<LivingEntity> allies = mob.m_9236_().m_45976_(LivingEntity.class, mob.m_20191_().m_82400_(15.0));
            int friends = 0;
            int enemies = 0;
            // The mob itself is excluded, and every other living entity not on the team counts as
            // an enemy. For example, 3 enemies against 1 teammate gives 3 > 2, so the mob is
            // outnumbered; 2 against 1 does not.
            for (LivingEntity le : allies) {
                if (le != mob && le.m_6084_() && !TrainingIsolation.shouldDenyCrossArenaInteraction(mob, le)) {
                    if (TeamManager.getTeamId(le.m_20148_()) == tid) friends++;
                    else enemies++;
                }
            }
            s.isOutnumbered = enemies > friends + 1;
        }

        // 6. Terrain Awareness
        s.isTouchingWater = mob.m_20069_();
        
        if (mob.m_9236_() instanceof ServerLevel sl) {
            WorldBorder border = sl.m_6857_();
            double rawDist = WorldBorderHelper.computeSignedDistance(border, mob.m_20185_(), mob.m_20189_());
            double distToEdge = rawDist;
            // Any value below 3 counts, including negative ones.
            s.isNearBorder = distToEdge < 3.0; 
        } else {
            s.isNearBorder = false;
        }

        // 7. Weapon type and preferred range
        s.weaponType = getGunType(mob);
        updateOptimalRanges(s);

        // Dynamic Scent
        s.isChasingScent = false;
        if (tid != 0) {
            TeamOrders.Order order = TeamOrders.getOrder(tid);
            // Scent chasing is reported only under PINCER or AMBUSH orders, and only when the
            // tracking flag is set on the mob.
            if ((order == TeamOrders.Order.PINCER || order == TeamOrders.Order.AMBUSH) && mob.getPersistentData().m_128471_("tm_tracking_scent")) {
                s.isChasingScent = true;
            }
        }

        // 8. Enclosure Detection
        // Counts enclosed sides via CoverFinder at the ground position found below the mob
        s.enclosureLevel = 0;
        // enclosureLevel stays 0 outside a server level or when no ground position is found.
        if (mob.m_9236_() instanceof ServerLevel sl) {
            BlockPos mobPos = CoverFinder.findGroundForSensors(sl, mob.m_20183_());
            if (mobPos != null) {
                int enclosedSides = CoverFinder.countEnclosedSidesPublic(sl, mobPos);
                s.enclosureLevel = enclosedSides;
            }
        }

        // Volumetric perception
        if (shouldScanTerrain(mob)) {
            // The target is passed even when it is null or not alive.
            VolumetricData volumetric = VolumetricScanner.scan(mob, target);
            s.strategicPositionType = StrategicClassifier.classify(volumetric);
            s.coverDirections = volumetric.coverDirections;
            s.enclosedSides = volumetric.enclosedSides;
            s.hasCeiling = volumetric.hasCeiling;
            s.nearestCoverDistance = volumetric.nearestCoverDistance;
            s.isInSniperPosition = s.strategicPositionType == StrategicPositionType.SNIPER_NEST;
        }
        
        // 9. RAYCASTING: 8-direction distance probing (always scanned)
        s.raycastDistances = senseRaycastTerrain(mob, 16.0);
        // Only the four cardinal distances are compared; the diagonals are unused. A distance
        // exactly equal to the threshold counts as neither open nor blocked. For example, N 16, S
        // 16 and E 2 with threshold 5 gives a corridor.
        s.isInCorridor = isCorridor(s.raycastDistances, s.raycastCorridorThreshold);
        
        return s;
    }
    
    /**
     * Determines whether to run the volumetric terrain scan; currently always.
     */
    private static boolean shouldScanTerrain(Mob mob) {
        return true;
    }

    /**
     * Returns the weapon category stored on the mob's gun attack goal. It returns "unknown" when
     * there is no such goal or when any reflective step fails.
     */
    private static String getGunType(Mob mob) {
        if (mob == null) return "unknown";
        try {
            // This first looks for a public field on the runtime class. If that throws, the catch
            // retries with the field declared on Mob. If the first lookup succeeds but no matching
            // goal is found, there is no retry and "unknown" is returned.
            Field gsField = mob.getClass().getField("f_21345_");
            gsField.setAccessible(true);
            GoalSelector gs = (GoalSelector) gsField.get(mob);
            for (WrappedGoal wrapped : gs.m_148105_()) {
                Goal goal = wrapped.m_26015_();
                // The goal is matched by a class name substring and its type is read reflectively,
                // so this class compiles without the goal class. The first matching goal holding a
                // String wins. A non-String value moves on to the next goal.
                if (goal.getClass().getName().contains("TaczGunAttackGoal")) {
                    Field typeField = goal.getClass().getDeclaredField("tm_taczType");
                    typeField.setAccessible(true);
                    Object val = typeField.get(goal);
                    if (val instanceof String val2) return val2;
                }
            }
        } catch (Throwable ignored) {
            try {
                Field gsField = Mob.class.getDeclaredField("f_21345_");
                gsField.setAccessible(true);
                GoalSelector gs = (GoalSelector) gsField.get(mob);
                for (WrappedGoal wrapped : gs.m_148105_()) {
                    Goal goal = wrapped.m_26015_();
                    if (goal.getClass().getName().contains("TaczGunAttackGoal")) {
                        Field typeField = goal.getClass().getDeclaredField("tm_taczType");
                        typeField.setAccessible(true);
                        Object val = typeField.get(goal);
                        if (val instanceof String val2) return val2;
                    }
                }
            } catch (Throwable e) {}
        }
        return "unknown";
    }

    /**
     * There is one entry per mob UUID. Expired entries are overwritten, not evicted; only
     * clearCache removes them.
     */
    private static final Map<UUID, CachedAllyScan> ALLY_CACHE = new ConcurrentHashMap<>();
    private static final int CACHE_TTL_TICKS = 20;

    /**
     * Holds the mob tick count at scan time, the distance (-1 if none) and the ally id (null if
     * none).
     */
    private static class CachedAllyScan {
        long timestamp;
        double distance;
        UUID allyId;
        CachedAllyScan(long ts, double d, UUID id) {
            this.timestamp = ts;
            this.distance = d;
            this.allyId = id;
        }
    }

    private static void scanForDownedAllies(Mob mob, State s, int tid) {
        // Check cache
        CachedAllyScan cached = ALLY_CACHE.get(mob.m_20148_());
        // Cached results, including "no downed ally" (-1), are reused for 20 ticks of the mob's
        // own tick counter. A newly downed ally can therefore go unseen for up to 20 ticks.
        if (cached != null && (mob.f_19797_ - cached.timestamp) < CACHE_TTL_TICKS) {
            s.downedAllyDistance = cached.distance;
            s.downedAllyId = cached.allyId;
            s.isAllyDownedNearby = cached.distance >= 0 && cached.distance <= 15.0;
            return;
        }
        
        // The search reaches 16 blocks, but an ally is flagged as nearby only at 15 or less. An
        // ally at 15.5 still sets downedAllyDistance and downedAllyId but leaves
        // isAllyDownedNearby false.
        List<LivingEntity> allies = mob.m_9236_().m_45976_(LivingEntity.class, mob.m_20191_().m_82400_(16.0));
        LivingEntity closest = null;
        double minDist = Double.MAX_VALUE;
        for (LivingEntity ally : allies) {
            if (ally == mob || !ally.m_6084_() || ally.m_213877_()) continue;
            if (TrainingIsolation.shouldDenyCrossArenaInteraction(mob, ally)) continue;
            if (TeamManager.getTeamId(ally.m_20148_()) == tid && DownedManager.isDowned(ally)) {
                double d = mob.m_20270_(ally);
                // The strict comparison keeps the first ally found when two are equally close.
                if (d < minDist) {
                    minDist = d;
                    closest = ally;
                }
            }
        }
        double finalDist = closest != null ? minDist : -1.0;
        UUID finalId = closest != null ? closest.m_20148_() : null;
        
        // Cache result
        ALLY_CACHE.put(mob.m_20148_(), new CachedAllyScan(mob.f_19797_, finalDist, finalId));
        
        s.downedAllyDistance = finalDist;
        s.downedAllyId = finalId;
        s.isAllyDownedNearby = finalDist >= 0 && finalDist <= 15.0;
    }

    private static void updateOptimalRanges(State s) {
        // Unknown weapons keep the defaults of 0 and 999.
        if ("unknown".equals(s.weaponType)) return;
        double minFrac = 0.0, maxFrac = 0.0;
        String type = s.weaponType;
        if ("shotgun".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeShotgunMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeShotgunMaxFrac.get(); }
        else if ("smg".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeSmgMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeSmgMaxFrac.get(); }
        else if ("pistol".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangePistolMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangePistolMaxFrac.get(); }
        else if ("rifle".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeRifleMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeRifleMaxFrac.get(); }
        else if ("mg".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeMgMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeMgMaxFrac.get(); }
        else if ("sniper".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeSniperMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeSniperMaxFrac.get(); }
        else if ("rpg".equals(type)) { minFrac = TeamConfig.COMMON.taczGunRangeRpgMinFrac.get(); maxFrac = TeamConfig.COMMON.taczGunRangeRpgMaxFrac.get(); }
        double absMin = TeamConfig.COMMON.taczGunPreferredRangeAbsMin.get();
        double absMax = TeamConfig.COMMON.taczGunPreferredRangeAbsMax.get();
        // The fractions scale a 32-block base for the minimum and a 64-block base for the maximum,
        // then the absolute bounds clamp the result. For example, fractions 0.25 and 0.5 give 8
        // and 32 blocks before clamping.
        s.optimalRangeMin = Math.max(absMin, 32.0 * minFrac);
        s.optimalRangeMax = Math.min(absMax, 64.0 * maxFrac);
    }

    public static CloseCombatObservation senseCloseCombatObservation(Mob mob, State state) {
        // A null mob or state is tolerated, and the missing values become false, 0 or -1.
        LivingEntity target = mob != null ? mob.m_5448_() : null;
        boolean playerVisible = target != null && target.m_6084_() && mob.m_142582_(target);
        
        // Here enclosure alone decides the result. Two or more enclosed sides count as a corridor,
        // and one or more count as nearby cover. This is separate from the raycast isInCorridor
        // flag.
        boolean corridor = state != null && state.enclosureLevel >= 2;
        boolean coverNearby = state != null && state.enclosureLevel >= 1;
        
        // This uses a 1.0 block margin, unlike the 1.5 used for hasHighGround in sense.
        boolean playerHigher = target != null && target.m_20186_() > mob.m_20186_() + 1.0;
        
        double selfHealthFraction = state != null ? state.healthPercent : 0.0;
        
        return new CloseCombatObservation(
            mob != null ? mob.f_19797_ : 0L,
            state != null ? state.enemyDistance : -1.0,
            playerVisible,
            false, // not sensed here
            false, // not sensed here
            false, // not sensed here
            corridor,
            coverNearby,
            playerHigher,
            false, // not sensed here
            selfHealthFraction,
            0.0 // not sensed here
        );
    }

    /**
     * Probes terrain in 8 directions by raycasting.
     * Returns array of block distances: [N, NE, E, SE, S, SW, W, NW].
     * Used by {@link #isCorridor(double[], double)} for corridor detection.
     *
     * @param mob the mob to perceive from
     * @param maxDistance maximum raycast distance in blocks
     * @return double array of 8 distances in cardinal/ordinal directions (about maxDistance if no block hit)
     */
    public static double[] senseRaycastTerrain(Mob mob, double maxDistance) {
        double[] distances = new double[8];
        Vec3 eyePos = mob.m_20299_(1.0f);
        
        // 8 cardinal/ordinal directions (N, NE, E, SE, S, SW, W, NW)
        Vec3[] directions = {
            new Vec3(0, 0, -1),  // N
            new Vec3(0.707, 0, -0.707),  // NE
            new Vec3(1, 0, 0),   // E
            new Vec3(0.707, 0, 0.707),   // SE
            new Vec3(0, 0, 1),   // S
            new Vec3(-0.707, 0, 0.707),  // SW
            new Vec3(-1, 0, 0),  // W
            new Vec3(-0.707, 0, -0.707)  // NW
        };
        
        for (int i = 0; i < 8; i++) {
            Vec3 dir = directions[i];
            // Diagonals use 0.707 per axis, which is close to unit length, so all eight rays reach
            // roughly maxDistance.
            Vec3 rayEnd = eyePos.m_82520_(dir.f_82479_ * maxDistance, dir.f_82480_ * maxDistance, dir.f_82481_ * maxDistance);
            ClipContext context = new ClipContext(
                eyePos, rayEnd,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                mob
            );
            BlockHitResult hit = mob.m_9236_().m_45547_(context);
            double distance = hit.m_82450_().m_82554_(eyePos);
            distances[i] = distance;
        }
        return distances;
    }
    
    /**
     * Detects if the mob is in a corridor: one axis is open in both
     * directions while the crossing axis is blocked on at least one side.
     *
     * @param distances raycast distances array [N, NE, E, SE, S, SW, W, NW]
     * @param corridorThreshold maximum distance to consider "blocked"
     * @return true if corridor detected
     */
    public static boolean isCorridor(double[] distances, double corridorThreshold) {
        // N-S axis open, E or W blocked
        if (distances[0] > corridorThreshold && distances[4] > corridorThreshold &&
            (distances[2] < corridorThreshold || distances[6] < corridorThreshold)) {
            return true;
        }
        
        // E-W axis open, N or S blocked
        if (distances[2] > corridorThreshold && distances[6] > corridorThreshold &&
            (distances[0] < corridorThreshold || distances[4] < corridorThreshold)) {
            return true;
        }
        
        return false;
    }

    /**
     * Removes the cached downed-ally scan for a specific mob UUID.
     * @param mobId The UUID of the mob to remove from cache
     */
    public static void clearCache(UUID mobId) {
        ALLY_CACHE.remove(mobId);
    }
}
