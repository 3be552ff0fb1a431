// Stand-in for Minecraft's TagKey: a named tag of a registry. Membership is read, as Minecraft's data packs give
// it, from data/<namespace>/tags/<registry folder>/<path>.json on the class path ("values": ids, "#tag"
// references, or {"id", "required"} entries).
package net.minecraft.tags;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<?> registry, ResourceLocation location) {
    private static final Map<String, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();
    private static final Pattern ENTRY = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"|\"([^\"]+)\"");

    public static <T> TagKey<T> m_203882_(ResourceKey<?> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Whether the id is in this tag. */
    public boolean contains(ResourceLocation id) {
        // Vanilla's TagKey has no such method; membership there is checked through registry
        // holders.
        return id != null && members(folder(), location, new HashSet<>()).contains(id);
    }

    private String folder() {
        String name = registry.m_135782_().m_135815_();
        return name.equals("block") ? "blocks" : name.equals("item") ? "items" : name.equals("fluid") ? "fluids" : name + "s";
    }

    private static Set<ResourceLocation> members(String folder, ResourceLocation tag, Set<ResourceLocation> visiting) {
        String key = folder + "/" + tag;
        Set<ResourceLocation> cached = MEMBERS.get(key);
        if (cached != null || !visiting.add(tag)) return cached == null ? Set.of() : cached;
        Set<ResourceLocation> out = new HashSet<>();
        String path = "data/" + tag.m_135827_() + "/tags/" + folder + "/" + tag.m_135815_() + ".json";
        try {
            // Every matching file on the class path is merged and a replace flag is not read,
            // while vanilla data pack loading lets a file with "replace": true drop entries from
            // earlier packs.
            Enumeration<URL> files = TagKey.class.getClassLoader().getResources(path);
            while (files.hasMoreElements()) {
                String json;
                try (InputStream in = files.nextElement().openStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                int values = json.indexOf("\"values\"");
                if (values < 0) continue;
                String list = json.substring(json.indexOf('[', values) + 1, json.lastIndexOf(']'));
                Matcher m = ENTRY.matcher(list.replaceAll("\"required\"\\s*:\\s*(true|false)", ""));
                while (m.find()) {
                    String id = m.group(1) != null ? m.group(1) : m.group(2);
                    if (id.equals("id")) continue;
                    if (id.startsWith("#")) out.addAll(members(folder, new ResourceLocation(id.substring(1)), visiting));
                    else out.add(new ResourceLocation(id));
                }
            }
        } catch (IOException ignored) {
        }
        MEMBERS.put(key, out);
        return out;
    }
}
