// Stand-in for Minecraft's BowItem.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }
}
