/*
 * Shows one boss bar per region build job, kept in a static map by region id. `attach` creates a
 * blue bar for a player, and `tick` refreshes title, fill and colour from each job and removes
 * bars whose job has stayed finished long enough. `clear` removes every bar, and the map is shared
 * static state with no synchronisation.
 */
package com.example.teammanagement.nav;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/** Boss bars showing the progress of region build jobs. */
public final class NavRegionBossBarProgress {
    /**
     * Counted once per tick call in which the finished job is passed in; at 100 the bar is
     * removed.
     */
    private static final int TERMINAL_GRACE_TICKS = 100;
    private static final Map<UUID, Entry> BARS = new LinkedHashMap<>();

    private NavRegionBossBarProgress() {
    }

    /**
     * Attaching again for the same region replaces the map entry and resets its grace count to 0.
     */
    public static void attach(NavRegionBuildJob job, ServerPlayer player) {
        if (job == null || player == null) return;
        ServerBossEvent bar = new ServerBossEvent(title(job), BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS);
        bar.m_6543_(player);
        bar.m_142711_(job.progress().ratio());
        BARS.put(job.region().id(), new Entry(bar, 0));
    }

    public static void tick(Collection<NavRegionBuildJob> jobs) {
        if (jobs == null || jobs.isEmpty()) return;
        for (NavRegionBuildJob job : jobs) {
            Entry entry = BARS.get(job.region().id());
            // Jobs without an attached bar are skipped.
            if (entry == null) continue;
            entry.bar.m_6456_(title(job));
            entry.bar.m_142711_(job.progress().ratio());
            // Complete turns the bar green, failed or cancelled turns it red, and each such call
            // advances the grace count; running jobs stay blue.
            if (job.state() == NavRegionBuildJob.State.COMPLETE) {
                entry.bar.m_6451_(BossEvent.BossBarColor.GREEN);
                entry.terminalTicks++;
            } else if (job.state() == NavRegionBuildJob.State.FAILED || job.state() == NavRegionBuildJob.State.CANCELLED) {
                entry.bar.m_6451_(BossEvent.BossBarColor.RED);
                entry.terminalTicks++;
            } else {
                entry.bar.m_6451_(BossEvent.BossBarColor.BLUE);
            }
        }
        // The removal check covers every bar, including those whose job was not passed to this
        // call.
        Iterator<Map.Entry<UUID, Entry>> it = BARS.entrySet().iterator();
        while (it.hasNext()) {
            Entry entry = it.next().getValue();
            if (entry.terminalTicks >= TERMINAL_GRACE_TICKS) {
                entry.bar.m_7706_();
                it.remove();
            }
        }
    }

    public static void clear() {
        for (Entry entry : BARS.values()) {
            entry.bar.m_7706_();
        }
        BARS.clear();
    }

    private static Component title(NavRegionBuildJob job) {
        return Component.m_237113_("Nav region: " + job.region().name() + " [" + job.progress().summary() + "]");
    }

    private static final class Entry {
        private final ServerBossEvent bar;
        private int terminalTicks;

        private Entry(ServerBossEvent bar, int terminalTicks) {
            this.bar = bar;
            this.terminalTicks = terminalTicks;
        }
    }
}
