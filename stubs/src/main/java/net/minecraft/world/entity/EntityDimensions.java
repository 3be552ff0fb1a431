// Stand-in for Minecraft's EntityDimensions: an entity's width and height.
package net.minecraft.world.entity;

public class EntityDimensions {
    public final float f_20377_;
    public final float f_20378_;

    public EntityDimensions(float width, float height) {
        this.f_20377_ = width;
        this.f_20378_ = height;
    }

    /** scalable. */
    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height);
    }
}
