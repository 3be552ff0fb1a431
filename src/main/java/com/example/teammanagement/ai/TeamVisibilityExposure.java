/*
 * Records which teams an entity has been exposed to, in two places: a compound under
 * "tm_exposed_to_teams" mapping each team id string to an expiry tick, and an entity tag formed
 * from TAG_PREFIX plus the id. expose writes both, and isExposedToTeam accepts either.
 * cleanupExpired removes expired entries from both, so a tag keeps reporting exposure until
 * cleanup runs. The tag helpers parse and match the same prefix format.
 */
package com.example.teammanagement.ai;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Persistent per-entity record of the teams it has been exposed to, each with an expiry tick.
 */
public final class TeamVisibilityExposure {
    private static final String TAG_PREFIX = "tm_exposed_to_team_";

    private TeamVisibilityExposure() {}

    public static String exposureTag(int teamId) {
        return TAG_PREFIX + teamId;
    }

    public static void expose(CompoundTag persistentData,
                              Set<String> entityTags,
                              int teamId,
                              long nowTick,
                              int ttlTicks) {
        // Null data, non-positive team ids and non-positive TTLs are ignored. At tick 1000 with
        // TTL 200, the stored expiry is 1200.
        if (persistentData == null || teamId <= 0 || ttlTicks <= 0) return;

        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        exposures.m_128356_(Integer.toString(teamId), nowTick + Math.max(1, ttlTicks));
        persistentData.m_128365_("tm_exposed_to_teams", exposures);

        if (entityTags != null) {
            entityTags.add(exposureTag(teamId));
        }
    }

    public static boolean isExposedToTeam(CompoundTag persistentData,
                                          Set<String> entityTags,
                                          int teamId,
                                          long nowTick) {
        if (teamId <= 0) return false;

        // The tag alone reports exposure without any expiry check.
        if (entityTags != null && entityTags.contains(exposureTag(teamId))) {
            return true;
        }

        if (persistentData == null || !persistentData.m_128441_("tm_exposed_to_teams")) {
            return false;
        }

        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        String key = Integer.toString(teamId);
        if (!exposures.m_128441_(key)) {
            return false;
        }

        // Expiry is inclusive: with expiry 1200, tick 1200 counts as exposed and tick 1201 does
        // not.
        return nowTick <= exposures.m_128454_(key);
    }

    public static void cleanupExpired(CompoundTag persistentData, Set<String> entityTags, long nowTick) {
        if (persistentData == null || !persistentData.m_128441_("tm_exposed_to_teams")) {
            return;
        }

        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        // Iterates over a copied key array so entries can be removed inside the loop.
        for (String key : exposures.m_128431_().toArray(String[]::new)) {
            long expiry = exposures.m_128454_(key);
            if (nowTick > expiry) {
                exposures.m_128473_(key);
                if (entityTags != null) {
                    // Keys are Integer.toString ids, so prefix plus key equals the tag that
                    // exposureTag produced.
                    entityTags.remove(TAG_PREFIX + key);
                }
            }
        }

        // Drops the emptied compound so later lookups stop at the presence check.
        if (exposures.m_128456_()) {
            persistentData.m_128473_("tm_exposed_to_teams");
        } else {
            persistentData.m_128365_("tm_exposed_to_teams", exposures);
        }
    }

    public static boolean isExposureTagForTeam(String tag, int teamId) {
        return teamId > 0 && exposureTag(teamId).equals(tag);
    }

    /**
     * Returns 0 for null, for another prefix, and for a non-numeric or non-positive suffix. A
     * suffix of "7" gives 7, and "-3" gives 0.
     */
    public static int teamIdFromExposureTag(String tag) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) return 0;
        try {
            int parsed = Integer.parseInt(tag.substring(TAG_PREFIX.length()));
            return parsed > 0 ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
