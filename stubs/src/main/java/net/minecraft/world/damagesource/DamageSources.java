// Stand-in for Minecraft's DamageSources: the damage sources the mod deals.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;

public class DamageSources {
    /** genericKill: bypasses armor and invulnerability. */
    public DamageSource m_287172_() {
        return new DamageSource("genericKill", Set.of(DamageTypeTags.f_268490_, DamageTypeTags.f_268738_), null, null);
    }

    /** outOfBorder: the world border's damage, which bypasses armor. */
    public DamageSource m_269515_() {
        return new DamageSource("outOfBorder", Set.of(DamageTypeTags.f_268490_), null, null);
    }
}
