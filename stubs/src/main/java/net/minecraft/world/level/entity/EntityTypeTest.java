// Stand-in for Minecraft's EntityTypeTest: selects entities of a class.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return () -> type;
    }

    Class<T> m_142225_();
}
