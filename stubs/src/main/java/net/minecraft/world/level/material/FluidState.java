// Stand-in for Minecraft's FluidState: the fluid in a block, if any.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    private final TagKey<Fluid> tag;

    public FluidState(TagKey<Fluid> tag) {
        this.tag = tag;
    }

    /** is(TagKey). */
    public boolean m_205070_(TagKey<Fluid> fluidTag) {
        // A state holds one tag here; a real fluid can be in several tags.
        return tag != null && tag.equals(fluidTag);
    }

    public boolean m_76178_() {
        return tag == null;
    }
}
