/*
 * Holds the client's copy of server-sent team state, revive progress and downed cover positions in
 * static fields, all guarded by the class monitor because every accessor is static synchronized.
 * Full syncs replace the team snapshot, while deltas are merged into a new snapshot; both
 * invalidate the HUD team cache. Revive and cover entries are stamped with the tick the caller
 * passes in. They are pruned lazily on read once older than 14 and 200 ticks respectively. clear
 * drops everything and resets the HUD cache.
 */
package com.example.teammanagement.client;

import com.example.teammanagement.network.msg.S2CDownedCoverPos;
import com.example.teammanagement.network.msg.S2CReviveProgress;
import com.example.teammanagement.network.msg.S2CSyncTeamState;
import com.example.teammanagement.network.msg.S2CTeamDeltaState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ClientState {
    /**
     * Per-target revive progress plus the tick it was last updated; an entry more than 14 ticks
     * old is treated as absent and removed when read.
     */
    private static final class ReviveProg {
        int progress;
        int required;
        long lastTick;
    }

    /**
     * Last known cover position of a downed entity; hasPos is always true for stored entries,
     * because updateDownedCoverPos removes the entry instead of storing a false flag.
     */
    private static final class CoverPos {
        boolean hasPos;
        double x;
        double y;
        double z;
        long lastTick;
    }

    /**
     * Latest team snapshot; null until the first sync or delta arrives, and again after clear.
     */
    private static S2CSyncTeamState last;
    /**
     * Most recent revive message for any target, kept apart from REVIVE_PROGRESS and expired only
     * by the age check in getReviveProgress.
     */
    private static S2CReviveProgress lastRevive;
    private static long lastReviveTick;
    private static final Map<Integer, ReviveProg> REVIVE_PROGRESS = new HashMap<>();
    private static final Map<Integer, CoverPos> DOWNED_COVER_POS = new HashMap<>();

    public static synchronized void updateSync(S2CSyncTeamState msg) {
        last = msg;
        TeamManagementHUD.invalidateTeamStateCache();
    }

    public static synchronized void updateDelta(S2CTeamDeltaState msg) {
        if (msg == null)
            return;
        // A delta that arrives before any full sync starts from an empty team list rather than
        // being dropped.
        if (last == null) {
            last = new S2CSyncTeamState(new ArrayList<>());
        }
        List<S2CSyncTeamState.Team> base = new ArrayList<>(last.teams);
        Map<Integer, S2CSyncTeamState.Team> byId = new HashMap<>();
        for (S2CSyncTeamState.Team t : base) {
            if (t == null)
                continue;
            byId.put(t.id, t);
        }
        // Removals run before upserts, so an id that is both removed and upserted ends up present
        // with the upserted team.
        if (msg.removedTeamIds != null) {
            for (Integer id : msg.removedTeamIds) {
                if (id == null)
                    continue;
                byId.remove(id);
            }
        }
        if (msg.upserts != null) {
            for (S2CSyncTeamState.Team t : msg.upserts) {
                if (t == null)
                    continue;
                byId.put(t.id, t);
            }
        }
        // Example: base ids 1, 2, 3 with removed [2] and upserts [3', 5] give the new list 1, 3',
        // 5 after sorting by id; the previous snapshot's list is only read, and the snapshot is
        // then replaced.
        List<S2CSyncTeamState.Team> merged = new ArrayList<>(byId.values());
        merged.sort(Comparator.comparingInt(a -> a == null ? 0 : a.id));
        last = new S2CSyncTeamState(merged);
        TeamManagementHUD.invalidateTeamStateCache();
    }

    public static synchronized S2CSyncTeamState get() {
        return last;
    }

    public static synchronized void updateReviveProgress(S2CReviveProgress msg, long now) {
        lastRevive = msg;
        lastReviveTick = now;
        if (msg != null) {
            ReviveProg rp = REVIVE_PROGRESS.get(msg.targetEntityId);
            if (rp == null) {
                rp = new ReviveProg();
                REVIVE_PROGRESS.put(msg.targetEntityId, rp);
            }
            rp.progress = msg.progress;
            rp.required = msg.required;
            rp.lastTick = now;
        }
    }

    public static synchronized S2CReviveProgress getReviveProgress(long now) {
        if (lastRevive == null)
            return null;
        // Staleness is strict: with lastReviveTick 100, now 114 still returns the message and now
        // 115 returns null, though lastRevive itself is kept.
        if (now - lastReviveTick > 14)
            return null;
        return lastRevive;
    }

    public static synchronized int[] getReviveProgressFor(int targetEntityId, long now) {
        ReviveProg rp = REVIVE_PROGRESS.get(targetEntityId);
        if (rp == null)
            return null;
        // Expired entries are removed on read, so the map only shrinks when a caller asks for that
        // target or takes a snapshot.
        if (now - rp.lastTick > 14) {
            REVIVE_PROGRESS.remove(targetEntityId);
            return null;
        }
        return new int[] { rp.progress, rp.required };
    }

    /**
     * Prunes expired entries first, then returns new progress/required arrays so callers cannot
     * change stored state; the empty result is an immutable map, otherwise a new HashMap.
     */
    public static synchronized Map<Integer, int[]> getReviveProgressSnapshot(long now) {
        if (REVIVE_PROGRESS.isEmpty())
            return Collections.emptyMap();
        Iterator<Map.Entry<Integer, ReviveProg>> it = REVIVE_PROGRESS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ReviveProg> e = it.next();
            ReviveProg rp = e.getValue();
            if (rp == null || now - rp.lastTick > 14) {
                it.remove();
            }
        }
        if (REVIVE_PROGRESS.isEmpty())
            return Collections.emptyMap();
        Map<Integer, int[]> out = new HashMap<>();
        for (Map.Entry<Integer, ReviveProg> e : REVIVE_PROGRESS.entrySet()) {
            ReviveProg rp = e.getValue();
            if (rp == null) {
                continue;
            }
            out.put(e.getKey(), new int[] { rp.progress, rp.required });
        }
        return out;
    }

    public static synchronized void updateDownedCoverPos(S2CDownedCoverPos msg, long now) {
        if (msg == null)
            return;
        // A message without a position clears that entity's cover entry at once instead of waiting
        // for it to expire.
        if (!msg.hasPos) {
            DOWNED_COVER_POS.remove(msg.entityId);
            return;
        }
        CoverPos cp = DOWNED_COVER_POS.get(msg.entityId);
        if (cp == null) {
            cp = new CoverPos();
            DOWNED_COVER_POS.put(msg.entityId, cp);
        }
        cp.hasPos = true;
        cp.x = msg.x;
        cp.y = msg.y;
        cp.z = msg.z;
        cp.lastTick = now;
    }

    public static synchronized Map<Integer, double[]> getDownedCoverPosSnapshot(long now) {
        if (DOWNED_COVER_POS.isEmpty())
            return Collections.emptyMap();
        Iterator<Map.Entry<Integer, CoverPos>> it = DOWNED_COVER_POS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, CoverPos> e = it.next();
            CoverPos cp = e.getValue();
            // Cover positions stay valid for 200 ticks after their last update, much longer than
            // revive progress.
            if (cp == null || !cp.hasPos || now - cp.lastTick > 200) {
                it.remove();
            }
        }
        if (DOWNED_COVER_POS.isEmpty())
            return Collections.emptyMap();
        Map<Integer, double[]> out = new HashMap<>();
        for (Map.Entry<Integer, CoverPos> e : DOWNED_COVER_POS.entrySet()) {
            CoverPos cp = e.getValue();
            if (cp == null || !cp.hasPos) {
                continue;
            }
            out.put(e.getKey(), new double[] { cp.x, cp.y, cp.z });
        }
        return out;
    }

    public static synchronized void clear() {
        last = null;
        lastRevive = null;
        lastReviveTick = 0L;
        REVIVE_PROGRESS.clear();
        DOWNED_COVER_POS.clear();
        TeamManagementHUD.resetCache();
    }

    private ClientState() {
    }
}
