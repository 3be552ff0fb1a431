// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, loaded from <world>/data/<name>.dat on first
// use and written back by save.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(dataFolder, name + ".dat");
            if (file.exists()) {
                // A read failure throws here, whereas Minecraft logs it and falls back to create;
                // no data upgrade is applied either.
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            } else {
                data = create.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(new File(dataFolder, name + ".dat")));
    }
}
