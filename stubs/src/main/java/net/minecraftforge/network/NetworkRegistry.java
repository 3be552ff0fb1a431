// Stand-in for Forge's NetworkRegistry: creates channels; the two sides' protocol versions must be accepted.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String v = version.get();
        // Forge tests these at connection time, but this stub tests its own version here and
        // throws.
        if (!clientAcceptedVersions.test(v) || !serverAcceptedVersions.test(v)) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + v);
        }
        return new SimpleChannel(name);
    }
}
