// Stand-in for Pillagers Gun's arming of its gunners: each mob of the entity-type tag `forge:pillager_gunner` gets
// the gun goals when it joins a server level, ahead of its own ranged goal; they run while it holds a gun
// (GunAttackGoal for Pillagers Gun's gun, TaczGunAttackGoal for a TACZ gun). The gun item `pillagers_gun:gun` is
// the stand-in's (the real mod's item ids are not known here); `/item replace entity ... weapon.mainhand with
// pillagers_gun:gun` arms a pillager.
package com.scarasol.pillagers_gun;

import com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal;
import com.scarasol.pillagers_gun.entity.goal.GunAttackGoal;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "pillagers_gun")
public final class PillagersGun {
    public static final Item GUN = Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("pillagers_gun", "gun"),
            new Item(new Item.Properties()));
    private static final TagKey<EntityType<?>> GUNNERS =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "pillager_gunner"));

    private PillagersGun() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob) || !mob.m_6095_().m_204039_(GUNNERS)) return;
        mob.f_21345_.m_25352_(2, new GunAttackGoal(mob, 1.0D, 16.0F));
        mob.f_21345_.m_25352_(2, new TaczGunAttackGoal(mob, 1.0D, 16.0F));
    }
}
