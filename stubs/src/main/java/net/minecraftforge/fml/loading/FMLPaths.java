// Stand-in for Forge's FMLPaths: the game directory (set by the launcher, default "run") and its config directory.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.util.Objects;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("run");

    /** Sets the game directory; CONFIGDIR is its {@code config} folder. */
    public static void setGameDir(Path dir) {
        gameDir = Objects.requireNonNull(dir, "dir");
    }

    public Path get() {
        Path game = gameDir.toAbsolutePath().normalize();
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
