// Stand-in for Minecraft's Attributes.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute f_22276_ = new Attribute("generic.max_health", 20.0D);
    /**
     * Minecraft's default is 0.7, not 0.35.
     */
    public static final Attribute f_22279_ = new Attribute("generic.movement_speed", 0.35D);
    public static final Attribute f_22284_ = new Attribute("generic.armor", 0.0D);

    private Attributes() {
    }
}
