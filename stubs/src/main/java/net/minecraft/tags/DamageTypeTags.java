// Stand-in for Minecraft's DamageTypeTags.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> f_268490_ = TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", "bypasses_armor"));
    public static final TagKey<DamageType> f_268738_ = TagKey.m_203882_(Registries.DAMAGE_TYPE, new ResourceLocation("minecraft", "bypasses_invulnerability"));

    private DamageTypeTags() {
    }
}
