// Stand-in for Minecraft's StructureTemplateManager: loads data/<namespace>/structures/<path>.nbt from the class
// path (gzipped NBT), as the game loads them from mod jars.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, key -> {
            String path = "data/" + key.m_135827_() + "/structures/" + key.m_135815_() + ".nbt";
            // Only the class path is searched; Minecraft also reads the world's generated folder
            // and data packs.
            try (InputStream in = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
                return in == null ? Optional.empty() : Optional.of(new StructureTemplate(NbtIo.m_128939_(in)));
            } catch (IOException e) {
                return Optional.empty();
            }
        });
    }
}
