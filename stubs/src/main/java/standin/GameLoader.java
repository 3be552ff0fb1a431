// Part of the stand-in host's launcher (not of Minecraft or Forge): the class loader the game runs in, as Forge's
// runs the game in ModLauncher's. Booting it boots the real Mixin (through MixinHost) with the configs named by
// `MixinConfigs` in the manifest of each META-INF/mods.toml root (for a folder root without a manifest, such as
// target/classes, the `*.mixins.json` files at its top). Every class but the JDK's, ASM's, Mixin's and the
// loader's own is read from the class path, passed through Mixin's transformer and defined here (child first),
// so the game's classes (Minecraft's stand-ins, the mods, the launcher's session) are loaded with the mixins
// applied. Callers outside the loader reach the game by reflection (boot, call).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class GameLoader extends ClassLoader {
    private static final String[] PASS_THROUGH = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.",
            "org.spongepowered.", "standin.GameLoader", "standin.MixinHost"};
    private static GameLoader instance;
    private IMixinTransformer transformer;

    private GameLoader() {
        super("game", GameLoader.class.getClassLoader());
    }

    /** The game's loader, with Mixin booted on first use. */
    public static synchronized GameLoader get() {
        if (instance != null) return instance;
        instance = new GameLoader();
        MixinBootstrap.init();
        try {
            for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinHost service = (MixinHost) MixinService.getService();
        service.enterDefaultPhase();
        instance.transformer = service.createTransformer();
        return instance;
    }

    /** The names in `MixinConfigs` of each mods.toml root's manifest, or its top `*.mixins.json` files. */
    static List<String> mixinConfigs() throws IOException {
        List<String> configs = new ArrayList<>();
        Enumeration<URL> tomls = GameLoader.class.getClassLoader().getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Manifest manifest = null;
            Path root = null;
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                manifest = connection.getManifest();
            } else {
                try {
                    root = Paths.get(url.toURI()).getParent().getParent();
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                Path file = root.resolve("META-INF/MANIFEST.MF");
                if (Files.exists(file)) try (InputStream in = Files.newInputStream(file)) {
                    manifest = new Manifest(in);
                }
            }
            String named = manifest == null ? null : manifest.getMainAttributes().getValue("MixinConfigs");
            if (named != null) {
                for (String name : named.split(",")) if (!name.isBlank()) configs.add(name.trim());
            } else if (root != null) {
                try (Stream<Path> files = Files.list(root)) {
                    files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".mixins.json")).sorted().forEach(configs::add);
                }
            }
        }
        return configs;
    }

    /** A class file's bytes from the class path, or null. */
    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = GameLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PASS_THROUGH) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = transformer.transformClassBytes(name, name, classBytes(name));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Boots the mods in the game's loader ({@link Launcher#boot}) and returns its launcher. */
    public static Object boot(Path gameDir) throws Exception {
        return call(Class.forName("standin.Launcher", true, get()), "boot", gameDir);
    }

    /** Calls a public method of a game object (or a static one of a game class) with plain JDK arguments. */
    public static Object call(Object target, String method, Object... args) throws Exception {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target instanceof Class<?> ? null : target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method);
    }
}
