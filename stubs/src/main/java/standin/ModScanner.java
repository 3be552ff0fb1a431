// Part of the stand-in host's launcher (not of Minecraft or Forge): finds each META-INF/mods.toml on the class
// path and reads the classes of that root with ASM, without loading them, for the annotations FML scans for:
// @Mod, @Mod.EventBusSubscriber (with its Dist values and bus) and @GameTestHolder.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * scan hands every class file of each mods.toml root to read, whose visitor fills the three public
 * lists in the order the files are met; only annotations on the class itself reach
 * visitAnnotation, so unlike FML's scan data no field or method annotations are recorded.
 */
public final class ModScanner {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final String GAME_TESTS = "Lnet/minecraftforge/gametest/GameTestHolder;";

    public final List<String> modClasses = new ArrayList<>();
    public final List<Subscriber> subscribers = new ArrayList<>();
    public final List<String> gameTestHolders = new ArrayList<>();

    /** A subscriber class: the Dist values it is for (empty = both) and whether it is on the MOD bus. */
    public record Subscriber(String className, List<String> dists, boolean modBus) {
    }

    public static ModScanner scan(ClassLoader loader) throws IOException {
        ModScanner scanner = new ModScanner();
        Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        JarEntry entry = e.nextElement();
                        if (entry.getName().endsWith(".class")) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                scanner.read(in);
                            }
                        }
                    }
                }
            } else {
                Path root;
                try {
                    root = Paths.get(url.toURI()).getParent().getParent();
                } catch (java.net.URISyntaxException ex) {
                    throw new IOException(ex);
                }
                Files.walkFileTree(root, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.toString().endsWith(".class")) {
                            try (InputStream in = Files.newInputStream(file)) {
                                scanner.read(in);
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
        return scanner;
    }

    private void read(InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                switch (descriptor) {
                    case MOD -> modClasses.add(name);
                    case GAME_TESTS -> gameTestHolders.add(name);
                    case SUBSCRIBER -> {
                        List<String> dists = new ArrayList<>();
                        boolean[] modBus = {false};
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visitEnum(String key, String desc, String value) {
                                if (key.equals("bus")) modBus[0] = value.equals("MOD");
                            }

                            @Override
                            public AnnotationVisitor visitArray(String key) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String k, String desc, String value) {
                                        // The outer key names the array, so only the `value`
                                        // array's Dist constants are kept; if the array is left
                                        // out, dists stays empty.
                                        if (key.equals("value")) dists.add(value);
                                    }
                                };
                            }

                            @Override
                            public void visitEnd() {
                                subscribers.add(new Subscriber(name, dists, modBus[0]));
                            }
                        };
                    }
                    default -> {
                    }
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
