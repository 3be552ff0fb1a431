package com.example.teammanagement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.GameLoader;

/** The mod started through the stand-in host's launcher, in the test's game directory, driven by console lines.
 *  The game runs in its own class loader (with the mixins applied), so it is reached by reflection. */
public final class Game {
    /** The game directory (Surefire's working directory); before the first boot it holds an old-style config. */
    public static final Path DIR = Path.of("").toAbsolutePath();
    /** The dashboard's port, set in the config before the first boot. */
    public static final int DASHBOARD_PORT = freePort();
    /**
     * Booted once per test process and shared by every session; start sets it, while restart and
     * config assume a start has already run.
     */
    private static Object launcher;
    /**
     * Every session prints into this one list, so run clears it before it reads what a call
     * printed.
     */
    private static final List<String> OUTPUT = new ArrayList<>();
    private final Object session;

    private Game(Object session) {
        this.session = session;
    }

    public static synchronized Game start(String world) {
        try {
            // The config is written and the game booted only on the first start; later starts keep
            // that boot and its config.
            if (launcher == null) {
                Path config = DIR.resolve("config");
                // Emptied first so that no file from an earlier run sits beside the one written
                // below.
                deleteTree(config);
                Files.createDirectories(config);
                // An old-style config: config_version 1.5.0 with these values, which the first
                // boot reads.
                Files.writeString(config.resolve("sat-team-common.toml"),
                        "[general]\nconfig_version = \"1.5.0\"\n[cortex]\ntactical_cortex_tick_interval = 37\n"
                        + "tactical_cortex_dashboard_port = " + DASHBOARD_PORT + "\n"
                        + "[training]\ntraining_runtime_enabled = true\nmob_arena_shield_amount = 20\n");
                launcher = GameLoader.boot(DIR);
                // Registered once; every later session prints into the same OUTPUT.
                GameLoader.call(launcher, "setOutput", (java.util.function.Consumer<String>) OUTPUT::add);
            }
            // Each start gets a new world folder, while restart skips this to reuse a saved world.
            deleteTree(DIR.resolve(world));
            return new Game(GameLoader.call(launcher, "startServer", world));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A start on an existing world folder. */
    public static synchronized Game restart(String world) {
        try {
            return new Game(GameLoader.call(launcher, "startServer", world));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The README's start in a new process on {@code <DIR>/<folder>} (emptied first if fresh): the lines are typed at its
     *  console, and what it printed (the log lines too) is returned. */
    public static String process(String folder, boolean fresh, String... lines) {
        try {
            Path dir = DIR.resolve(folder);
            if (fresh) deleteTree(dir);
            Files.createDirectories(dir);
            // Uses the tests' own JVM and class path, so the child runs the same built classes.
            // Stderr is merged, so log lines come back with the output.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), "standin.Launcher", dir.toString())
                    .redirectErrorStream(true).start();
            // Closing stdin after the last line gives the child end of input, so its console does
            // not wait for more lines.
            try (var in = p.getOutputStream()) {
                in.write(String.join("\n", lines).concat("\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            // Read to the end before waitFor, because a child blocked on a full output pipe would
            // never exit.
            String out = new String(p.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the lines and returns what they printed, joined by newlines. */
    public synchronized String run(String... lines) {
        OUTPUT.clear();
        try {
            for (String line : lines) GameLoader.call(session, "run", line);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return String.join("\n", OUTPUT);
    }

    /** Sets a common config value in the running game, as the server owner editing its config would. */
    public static void config(String value, Object setting) {
        try {
            // The game's classes live in its own loader, so config is reached by reflection: value
            // names a public field of COMMON, and setting is passed to that field's set.
            Object common = gameClass("com.example.teammanagement.config.TeamConfig").getField("COMMON").get(null);
            GameLoader.call(common.getClass().getField(value).get(common), "set", setting);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of the state the tactical cortex senses for a mob now, as at each of its cortex ticks. */
    public static Object sensed(UUID mob, String field) {
        try {
            Object state = GameLoader.call(gameClass("com.example.teammanagement.cortex.CortexSensors"), "sense", entity(mob));
            return state.getClass().getField(field).get(state);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the client culled the entity when it last came up to be drawn (EntityCulling's Cullable state). */
    public static boolean culled(UUID id) {
        try {
            return (Boolean) GameLoader.call(entity(id), "isCulled");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object entity(UUID id) throws Exception {
        Object server = GameLoader.call(gameClass("net.minecraftforge.server.ServerLifecycleHooks"), "getCurrentServer");
        return GameLoader.call(GameLoader.call(server, "m_129783_"), "m_8791_", id);
    }

    private static Class<?> gameClass(String name) throws ClassNotFoundException {
        // Loaded and initialized through the game's loader, so this is the class the running game
        // uses.
        return Class.forName(name, true, GameLoader.get());
    }

    public void stop() {
        // Stopping is a console line; the launcher stays booted for the next start.
        run("stop");
    }

    private static int freePort() {
        // Port 0 lets the OS pick a port. The socket is closed at once, so the port is free when
        // chosen but not held for the boot.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (var paths = Files.walk(root)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : paths.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
