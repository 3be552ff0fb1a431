// Stand-in for Forge's ModLoadingContext: where a mod registers its configs; the launcher lists them to load them
// (see ModConfig.loadAll).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private volatile String activeNamespace = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config kept in {@code <config dir>/<fileName>}; a config with the same file name is replaced. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, fileName);
        configs.removeIf(c -> c.getFileName().equals(config.getFileName()));
        configs.add(config);
    }

    /** Registers a config kept in {@code <config dir>/<active namespace>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        registerConfig(type, spec, activeNamespace + "-" + type.extension() + ".toml");
    }

    /** The registered configs, in registration order. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** Mod id of the mod being constructed ("minecraft" outside a mod); names default config files. */
    public String getActiveNamespace() {
        return activeNamespace;
    }

    /** Set by the launcher around the construction of a mod. */
    public void setActiveNamespace(String namespace) {
        activeNamespace = Objects.requireNonNull(namespace, "namespace");
    }
}
