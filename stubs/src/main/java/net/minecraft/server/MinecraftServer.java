// Stand-in for Minecraft's MinecraftServer: the integrated server's levels, players, scoreboard, world folder,
// structure templates, command dispatcher and tick count. The launcher drives it.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Scoreboard scoreboard = new Scoreboard();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    protected int tickCount;
    private long lastTickNanos;
    private float averageTickTime;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        // Only the overworld exists, so m_129880_ returns null for the nether or end key, which a
        // vanilla server does load.
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        // Only these seven commands are registered; Minecraft's server registers its full vanilla
        // command set.
        net.minecraft.server.commands.DamageCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.ItemCommands.register(dispatcher);
        net.minecraft.server.commands.WorldBorderCommand.register(dispatcher);
        net.minecraft.server.commands.AttributeCommand.register(dispatcher);
        net.minecraft.server.commands.TagCommand.register(dispatcher);
        net.minecraft.server.commands.FillCommand.register(dispatcher);
    }

    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public Scoreboard m_129896_() {
        return scoreboard;
    }

    public StructureTemplateManager m_236738_() {
        return structureManager;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public int m_129921_() {
        return tickCount;
    }

    /** getAverageTickTime in milliseconds, over the recent ticks. */
    public float m_129903_() {
        return averageTickTime;
    }

    public float getAverageTickTime() {
        return m_129903_();
    }

    /** execute: runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        // The task is always queued; Minecraft's execute runs it at once when called on the server
        // thread and queues it only from other threads.
        tasks.add(task);
    }

    /** One server tick of every level. */
    public void tickServer(Runnable beforeLevels, Runnable afterLevels) {
        long start = System.nanoTime();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        beforeLevels.run();
        for (ServerLevel level : levels.values()) level.tick();
        afterLevels.run();
        lastTickNanos = System.nanoTime() - start;
        averageTickTime = averageTickTime * 0.8F + lastTickNanos / 1.0E6F * 0.2F;
    }
}
