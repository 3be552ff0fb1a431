// Stand-in for Minecraft's MobEffects: the effects the mod applies or checks.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19597_ = new MobEffect("minecraft:slowness");
    public static final MobEffect f_19609_ = new MobEffect("minecraft:invisibility");
    public static final MobEffect f_19619_ = new MobEffect("minecraft:glowing");

    private MobEffects() {
    }
}
