// Stand-in for Forge's ModLoadingContext: where a mod registers its configs; the launcher lists them to load them
// (see ModConfig.loadAll).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config kept in {@code <config dir>/<fileName>}; a config with the same file name is replaced. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, fileName);
        configs.removeIf(c -> c.getFileName().equals(config.getFileName()));
        configs.add(config);
    }

    /** The registered configs, in registration order. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
