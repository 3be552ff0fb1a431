// Stand-in for the Battery Shield mod's events: a damage still marked for the shield when it is applied is taken
// by the shield first (LivingHurtEvent, before others see it); a worn chestplate that carries a shield
// (`shield_max`, `shield_value` in its tag) gives its wearer that shield when the wearer's maximum differs.
package cc.xypp.battery_shield;

import cc.xypp.battery_shield.api.IDamageSourceA;
import cc.xypp.battery_shield.api.ILivingEntityA;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "battery_shield")
public final class BatteryShield {
    private BatteryShield() {
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        IDamageSourceA source = (IDamageSourceA) event.getSource();
        if (!source.battery_shield$isByBatteryShield()) return;
        ILivingEntityA victim = (ILivingEntityA) event.getEntity();
        float taken = Math.min(Math.min(source.battery_shield$getShieldDamage(), victim.battery_shield$getShield()), event.getAmount());
        victim.battery_shield$setShield(victim.battery_shield$getShield() - taken);
        event.setAmount(event.getAmount() - taken);
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        CompoundTag tag = entity.m_6844_(EquipmentSlot.CHEST).m_41783_();
        if (entity.m_9236_().m_5776_() || tag == null || !tag.m_128441_("shield_max")) return;
        ILivingEntityA shielded = (ILivingEntityA) entity;
        if (shielded.battery_shield$getMaxShield() != tag.m_128457_("shield_max")) {
            shielded.battery_shield$setMaxShield(tag.m_128457_("shield_max"));
            shielded.battery_shield$setShield(tag.m_128457_("shield_value"));
        }
    }
}
