// Stand-in for Forge's ModList: which mods are loaded. A mod counts as loaded when its stand-in declares itself
// through a `META-INF/mods.toml` on the class path (modId = "..." lines), as the real loader finds mods.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static ModList instance;
    private final Set<String> mods = new HashSet<>();

    private ModList() {
        try {
            Enumeration<URL> tomls = ModList.class.getClassLoader().getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) mods.add(m.group(1));
                }
            }
        } catch (IOException ignored) {
        }
        mods.add("minecraft");
        mods.add("forge");
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }
}
