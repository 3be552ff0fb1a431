// Stand-in for Forge's FMLCommonSetupEvent: work enqueued here runs once the event has been handled.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        work.add(runnable);
        return CompletableFuture.completedFuture(null);
    }

    /** Runs the enqueued work (the host calls this after posting the event). */
    public void runEnqueuedWork() {
        work.forEach(Runnable::run);
        work.clear();
    }
}
