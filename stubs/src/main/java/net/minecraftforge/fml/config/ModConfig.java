// Stand-in for Forge's ModConfig: a registered config (type, spec, file name) and the loading of its TOML file
// with night-config: created with defaults and comments when missing, corrected, saved and bound to the spec.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = Objects.requireNonNull(type, "type");
        this.spec = Objects.requireNonNull(spec, "spec");
        this.fileName = Objects.requireNonNull(fileName, "fileName");
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /** File name relative to the config directory, e.g. {@code team_management/sat-team-common.toml}. */
    public String getFileName() {
        return fileName;
    }

    /**
     * Loads {@code configDir/<file name>} into the spec: creates the file (and its folders) when missing, fills in
     * missing values with defaults and comments, replaces wrong ones with defaults, saves, and binds the spec.
     * An unreadable file is moved aside to {@code <file name>.bak} and replaced by defaults.
     *
     * @return the path of the loaded file
     */
    public Path load(Path configDir) {
        Path file = configDir.resolve(fileName);
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the folder of " + file, e);
        }
        CommentedFileConfig config = open(file);
        try {
            config.load();
        } catch (ParsingException e) {
            config.close();
            try {
                Files.move(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException io) {
                throw new UncheckedIOException("Cannot move aside unreadable config " + file, io);
            }
            config = open(file);
            config.load();
        }
        spec.correct(config);
        config.save();
        spec.setConfig(config);
        return file;
    }

    /** Loads every config registered through {@link ModLoadingContext} from {@code configDir}. */
    public static List<ModConfig> loadAll(Path configDir) {
        List<ModConfig> configs = ModLoadingContext.get().getConfigs();
        for (ModConfig config : configs) config.load(configDir);
        return configs;
    }

    private static CommentedFileConfig open(Path file) {
        return CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().autosave().build();
    }
}
