// Stand-in for Minecraft's CrossbowItem: charged when its tag says so.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) {
        super(properties);
    }

    public static boolean m_40932_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
