// Stand-in for Minecraft's EntityDataSerializers.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    /**
     * Writes and reads nothing, unlike Minecraft's boolean serializer.
     */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
