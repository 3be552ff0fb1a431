// The stand-in host's launcher (not part of Minecraft or Forge): does the host's part of starting the mod, in one
// process, as an integrated server with one client (single player). It boots the mods once (constructs each @Mod
// class, registers the @Mod.EventBusSubscriber classes on their bus, loads the registered configs, posts common
// and client setup), then starts a server on a world folder and lets a player join. Lines typed at the console are
// commands run by that player (an operator), except the host's own: summon, tick, key, hud, sprint, player, respawn,
// stop. It runs inside the game's class loader (GameLoader), which applies the mixins.
package standin;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Launcher {
    public static final String PLAYER_NAME = "Dev";
    private static Launcher booted;
    private final Path gameDir;
    private final ClassLoader loader;
    private final ModScanner scan;
    private final Map<String, KeyMapping> keys = new HashMap<>();
    private Consumer<String> out = System.out::println;

    private Launcher(Path gameDir, ClassLoader loader) throws IOException {
        this.gameDir = gameDir;
        this.loader = loader;
        this.scan = ModScanner.scan(loader);
    }

    /** Boots the mods once per process (as the game does); later calls return the booted launcher. */
    public static synchronized Launcher boot(Path gameDir) throws Exception {
        if (booted != null) return booted;
        FMLPaths.setGameDir(gameDir);
        Launcher launcher = new Launcher(gameDir, Launcher.class.getClassLoader());
        launcher.loadMods();
        booted = launcher;
        return launcher;
    }

    public ModScanner scan() {
        return scan;
    }

    public ClassLoader loader() {
        return loader;
    }

    private void loadMods() throws Exception {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (String modClass : scan.modClasses) {
            Class.forName(modClass, true, loader).getDeclaredConstructor().newInstance();
        }
        for (ModScanner.Subscriber s : scan.subscribers) {
            if (!s.dists().isEmpty() && !s.dists().contains("CLIENT")) continue;
            Class<?> type = Class.forName(s.className(), true, loader);
            (s.modBus() ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        // Every registered config is loaded from the config folder at boot, whatever its type;
        // Forge loads SERVER configs per world from the world's serverconfig folder when a server
        // starts, and CLIENT configs only on a client.
        ModConfig.loadAll(FMLPaths.CONFIGDIR.get());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        // Posted on this thread, with the enqueued work run right after; Forge dispatches common
        // setup to the mods on worker threads and runs the enqueued work on the main thread
        // afterwards. No FMLClientSetupEvent is posted here.
        modBus.post(setup);
        setup.runEnqueuedWork();
        RegisterKeyMappingsEvent keyEvent = new RegisterKeyMappingsEvent();
        modBus.post(keyEvent);
        for (KeyMapping k : keyEvent.getMappings()) keys.put(k.m_90860_(), k);
        Minecraft mc = new Minecraft();
        keys.put(mc.f_91066_.f_92095_.m_90860_(), mc.f_91066_.f_92095_);
        keys.put(mc.f_91066_.f_92096_.m_90860_(), mc.f_91066_.f_92096_);
    }

    /** Where console output goes (the player's messages, command feedback, host answers). */
    public void setOutput(Consumer<String> sink) {
        out = sink;
    }

    /** Starts the integrated server on {@code <game dir>/<world name>} and lets the player join. */
    public Session startServer(String worldName) throws IOException {
        Path worldDir = gameDir.resolve(worldName);
        Files.createDirectories(worldDir);
        return new Session(new MinecraftServer(worldDir));
    }

    public final class Session {
        private final MinecraftServer server;
        private final ServerLevel overworld;
        private ServerPlayer player;
        private boolean running = true;

        Session(MinecraftServer server) throws IOException {
            this.server = server;
            this.overworld = server.m_129783_();
            ServerLifecycleHooks.setCurrentServer(server);
            World.load(server);
            // In the game, RegisterCommandsEvent and the overworld's LevelEvent.Load are posted
            // while the server's resources and levels are created, before ServerStartingEvent;
            // here both come after it, and the level's load even comes after ServerStartedEvent.
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getDispatcher()));
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
            World.loadEntities(server);
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
            GameProfile profile = new GameProfile(id, PLAYER_NAME);
            player = playerAtSpawn(profile);
            World.loadPlayer(server, player);
            server.m_6846_().op(profile);
            server.m_6846_().add(player);
            overworld.m_7967_(player);
            Minecraft mc = Minecraft.m_91087_();
            mc.f_91073_ = new ClientLevel(Level.f_46428_, overworld);
            mc.f_91074_ = new LocalPlayer(mc.f_91073_, profile, this::show);
            syncLocalPlayer();
            SimpleChannel.connectClient(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }

        /** A new server player of the profile at the world spawn, what is sent to it printed. */
        private ServerPlayer playerAtSpawn(GameProfile profile) {
            ServerPlayer p = new ServerPlayer(server, overworld, profile);
            p.f_8906_ = new ServerGamePacketListenerImpl(this::show);
            // Always the same spot, facing yaw 0 and pitch 0; the game instead places a new player
            // within the spawn radius around the world spawn.
            p.m_7678_(0.5D, Level.GROUND_Y, 0.5D, 0.0F, 0.0F);
            return p;
        }

        private void show(Component msg, boolean actionBar) {
            out.accept((actionBar ? "[action bar] " : "[chat] ") + msg.getString());
        }

        public MinecraftServer server() {
            return server;
        }

        public ServerPlayer player() {
            return player;
        }

        public boolean running() {
            return running;
        }

        /** Runs one console line. */
        public void run(String line) {
            String cmd = line.trim();
            if (cmd.isEmpty() || !running) return;
            String[] w = cmd.split("\\s+");
            try {
                switch (w[0]) {
                    case "summon" -> summon(w);
                    case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                    case "key" -> key(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                    case "hud" -> Frame.draw(out);
                    case "click" -> click(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    case "type" -> type(cmd.substring(4).trim());
                    case "stop" -> stop();
                    case "respawn" -> respawn();
                    case "sprint" -> {
                        player.m_6858_(w.length < 2 || !w[1].equals("off"));
                        Minecraft.m_91087_().f_91074_.m_6858_(player.m_20142_());
                    }
                    case "player" -> out.accept(String.format(java.util.Locale.ROOT, "[player] at %.1f %.1f %.1f hp %.1f pose %s sprinting %s client %s hand %s %s data %s",
                            player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_21223_(), player.m_20089_(), player.m_20142_(),
                            Minecraft.m_91087_().f_91074_.m_20142_(), BuiltInRegistries.f_257033_.m_7981_(player.m_21205_().m_41720_()),
                            player.m_21205_().m_41783_(), player.getPersistentData()));
                    case "test" -> GameTests.runAll(scan, loader, overworld, this::tick, out);
                    case "entities" -> {
                        for (Entity e : overworld.m_6443_(Entity.class, player.m_20191_().m_82400_(64.0D), e -> e != player)) {
                            net.minecraft.world.entity.LivingEntity t = e instanceof Mob m ? m.m_5448_() : null;
                            List<String> goals = new ArrayList<>();
                            if (e instanceof Mob m) for (var g : m.f_21346_.m_25386_()) goals.add(g.m_26015_().getClass().getSimpleName());
                            if (e instanceof Mob m) for (var g : m.f_21345_.m_25386_()) goals.add(g.m_26015_().getClass().getSimpleName());
                            List<String> effects = new ArrayList<>();
                            if (e instanceof net.minecraft.world.entity.LivingEntity l) for (var fx : l.m_21220_()) effects.add(fx.m_19544_().toString());
                            out.accept(String.format(java.util.Locale.ROOT, "[entity] %d %s at %.1f %.1f %.1f hp %.1f tags %s target %s goals %s data %s effects %s team %s",
                                    e.m_19879_(), BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()), e.m_20185_(), e.m_20186_(), e.m_20189_(),
                                    e instanceof net.minecraft.world.entity.LivingEntity l ? l.m_21223_() : 0.0F, new java.util.TreeSet<>(e.m_19880_()),
                                    t == null ? "-" : t.m_19879_(), goals, e.getPersistentData(), effects, e.m_5647_() == null ? "-" : e.m_5647_().m_5758_()));
                        }
                    }
                    default -> command(cmd.startsWith("/") ? cmd.substring(1) : cmd);
                }
            } catch (RuntimeException e) {
                out.accept("Error: " + e);
            }
        }

        private void command(String cmd) {
            CommandSourceStack source = new CommandSourceStack(server, overworld, player, player.m_20182_(), 4,
                    msg -> out.accept(msg.getString()));
            try {
                server.getDispatcher().execute(cmd, source);
            } catch (CommandSyntaxException e) {
                out.accept(e.getMessage());
            }
        }

        private void summon(String[] w) {
            if (w.length < 5) {
                out.accept("Usage: summon <type> <x> <y> <z>");
                return;
            }
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(w[1]));
            Entity entity = type == null ? null : type.m_20615_(overworld);
            if (entity == null) {
                out.accept("Unknown entity type: " + w[1]);
                return;
            }
            entity.m_7678_(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0.0F, 0.0F);
            if (entity instanceof Mob mob) mob.m_6518_(overworld, overworld.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
            if (overworld.m_7967_(entity)) out.accept("Summoned new " + w[1] + " " + entity.m_20148_());
            else out.accept("Unable to summon entity");
        }

        /** n server ticks (tick events, levels, entities, goals), each followed by a client tick. */
        public void tick(int n) {
            for (int i = 0; i < n && running; i++) {
                server.tickServer(() -> {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
                    for (ServerLevel level : server.m_129785_()) {
                        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
                    }
                }, () -> {
                    for (ServerLevel level : server.m_129785_()) {
                        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
                    }
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
                });
                // The game's client ticks on its own thread at its own pace; here exactly one
                // client tick follows each server tick, so client and server handlers run in
                // lockstep.
                clientTick();
            }
        }

        private void clientTick() {
            syncLocalPlayer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            Minecraft.m_91087_().f_91074_.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }

        /**
         * Copies position, rotation, selected hotbar slot and hand items straight onto the client
         * player; in the game these reach the client through packets, and the client chooses the
         * selected slot and sends it to the server.
         */
        private void syncLocalPlayer() {
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            local.m_150109_().f_35977_ = player.m_150109_().f_35977_;
            local.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, player.m_21205_());
            local.m_8061_(net.minecraft.world.entity.EquipmentSlot.OFFHAND, player.m_21206_());
        }

        /** The death screen's Respawn button: the dead player is replaced by a new one (fresh data and capabilities,
         *  empty inventory) at the world spawn with full health, as the game's player list respawns it. */
        private void respawn() {
            if (!player.m_21224_()) {
                out.accept("The player is not dead");
                return;
            }
            ServerPlayer dead = player;
            overworld.removeEntity(dead);
            server.m_6846_().remove(dead);
            // The game's respawn copies state from the old player (ServerPlayer.restoreFrom),
            // Forge posts PlayerEvent.Clone, and the player's respawn point is honored; here none
            // of this happens, and the new player starts at the fixed spot from playerAtSpawn.
            player = playerAtSpawn(dead.m_36316_());
            server.m_6846_().add(player);
            overworld.m_7967_(player);
            SimpleChannel.connectClient(player);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        }

        /** The key is down for one client tick, or held for n ticks, with every mapping bound to the same key. */
        private void key(String name, int ticks) {
            KeyMapping key = keys.get(name);
            if (key == null) {
                out.accept("Unknown key mapping: " + name + " (known: " + String.join(", ", keys.keySet()) + ")");
                return;
            }
            List<KeyMapping> bound = keys.values().stream().filter(key::same).toList();
            bound.forEach(k -> k.m_7249_(true));
            if (ticks > 0) tick(ticks);
            else clientTick();
            bound.forEach(k -> k.m_7249_(false));
        }

        /** A left click at GUI coordinates on the open screen. */
        private void click(int x, int y) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen == null) out.accept("No screen is open");
            else screen.m_6375_(x, y, 0);
        }

        /** Characters typed into the open screen's focused field. */
        private void type(String text) {
            Screen screen = Minecraft.m_91087_().f_91080_;
            if (screen == null) out.accept("No screen is open");
            else for (char c : text.toCharArray()) screen.m_5534_(c, 0);
        }

        /** Stops the server: stopping events, the level is saved, the world written, stopped events. */
        public void stop() {
            if (!running) return;
            running = false;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.m_91087_().f_91074_));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(overworld));
            try {
                World.save(server);
            } catch (IOException e) {
                out.accept("Failed to save the world: " + e);
            }
            overworld.removeEntity(player);
            server.m_6846_().remove(player);
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            SimpleChannel.connectClient(null);
            ServerLifecycleHooks.setCurrentServer(null);
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91152_(null);
            mc.f_91073_ = null;
            mc.f_91074_ = null;
            out.accept("Stopped.");
        }
    }

    /** The game: {@code [game dir]} (default run/); reads console lines until stop or end of input. Run from outside
     *  the game's loader, it starts again inside it (the game runs with the mixins applied, see GameLoader). */
    public static void main(String[] args) throws Exception {
        if (!(Launcher.class.getClassLoader() instanceof GameLoader)) {
            GameLoader.call(Class.forName(Launcher.class.getName(), true, GameLoader.get()), "main", (Object) args);
            return;
        }
        Path gameDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        Launcher launcher = boot(gameDir);
        PrintStream console = System.out;
        launcher.setOutput(console::println);
        Session session = launcher.startServer("world");
        console.println("Started: " + launcher.scan.modClasses + " in " + gameDir + " (type stop to quit)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (session.running() && (line = in.readLine()) != null) {
            console.println("> " + line);
            session.run(line);
        }
        session.stop();
        System.exit(0);
    }
}
