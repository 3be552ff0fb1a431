// Stand-in for TACZ itself: its gun item, `tacz:modern_kinetic_gun` (which gun a stack is comes from its `GunId`
// tag, e.g. `{GunId:"tacz:ak47"}`, see TimelessAPI), its ammo item `tacz:ammo`, the server running each living
// entity's gun every tick (ShooterDataHolder), and the client's gun input: while the shoot key (the left button,
// which the attack key shares) is down the client shoots when its synced state allows, and the reload key
// (`key.tacz.reload`) reloads; while LocalPlayerSprint.stopSprint is set the client's player does not sprint. The
// client predicts a reload and the bolting after a bolt-action gun's shot (its synced state shows them at once);
// the server's state replaces them when that changes. The client's messages reach the server's player directly
// (one process).
package com.tacz.guns;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.AbstractGunItem;
import com.tacz.guns.client.gameplay.LocalPlayerDataHolder;
import com.tacz.guns.client.gameplay.LocalPlayerSprint;
import com.tacz.guns.client.input.InteractKey;
import com.tacz.guns.client.input.ShootKey;
import com.tacz.guns.entity.sync.ModSyncedEntityData;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "tacz")
public final class GunMod {
    public static final String AMMO_TAG = "GunCurrentAmmoCount";
    public static final AbstractGunItem GUN = Registry.register(BuiltInRegistries.f_257033_,
            new ResourceLocation("tacz", "modern_kinetic_gun"), new GunItem());
    public static final Item AMMO = Registry.register(BuiltInRegistries.f_257033_,
            new ResourceLocation("tacz", "ammo"), new Item(new Item.Properties()));

    private GunMod() {
    }

    /** The gun a stack is, or null. */
    public static GunData gunData(ItemStack stack) {
        if (stack == null || !(stack.m_41720_() instanceof IGun gun)) return null;
        return TimelessAPI.getCommonGunIndex(gun.getGunId(stack)).map(CommonGunIndex::getGunData).orElse(null);
    }

    /** Rounds in the gun's magazine (full when the stack does not say). */
    public static int ammo(ItemStack stack, GunData gun) {
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(AMMO_TAG) ? stack.m_41783_().m_128451_(AMMO_TAG) : gun.getAmmoAmount();
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().m_5776_()) {
            IGunOperator.fromLivingEntity(event.getEntity()).getDataHolder().tick(event.getEntity());
        }
    }

    public static final class GunItem extends AbstractGunItem {
        GunItem() {
            super(new Item.Properties());
        }
    }

    @Mod.EventBusSubscriber(modid = "tacz", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Keys {
        public static final KeyMapping RELOAD = new KeyMapping("key.tacz.reload", 82, "key.category.tacz");

        @SubscribeEvent
        public static void onRegister(RegisterKeyMappingsEvent event) {
            event.register(RELOAD);
            event.register(ShootKey.SHOOT_KEY);
            event.register(InteractKey.INTERACT_KEY);
        }
    }

    @Mod.EventBusSubscriber(modid = "tacz", value = Dist.CLIENT)
    public static final class Client {
        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            Minecraft mc = Minecraft.m_91087_();
            if (event.phase != TickEvent.Phase.END || mc == null || mc.f_91074_ == null) return;
            boolean reload = Keys.RELOAD.m_90859_();
            LocalPlayer player = mc.f_91074_;
            if (LocalPlayerSprint.stopSprint) player.m_6858_(false);
            GunData gun = gunData(player.m_21205_());
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer self = server == null ? null : server.m_6846_().m_11259_(player.m_20148_());
            if (gun == null || self == null || mc.f_91080_ != null) return;
            IGunOperator client = IGunOperator.fromLivingEntity(player);
            if (reload && !client.getSynReloadState().getStateType().isReloading()) {
                ModSyncedEntityData.RELOAD_STATE_KEY.setValue(player,
                        new ReloadState(ReloadState.StateType.RELOADING, (long) (gun.getReloadTime() * 1000.0F)));
                IGunOperator.fromLivingEntity(self).getDataHolder().reload(self);
            }
            if (ShootKey.SHOOT_KEY.m_90857_() && !client.getSynReloadState().getStateType().isReloading()
                    && !client.getSynIsBolting() && client.getSynDrawCoolDown() <= 0L && client.getSynShootCoolDown() <= 0L
                    && client.getSynSprintTime() <= 0.0F) {
                LocalPlayerDataHolder data = LocalPlayerDataHolder.of(player);
                data.isShootRecorded = false;
                data.clientShootTimestamp = System.currentTimeMillis();
                if (gun.getBoltActionTime() > 0.0F) ModSyncedEntityData.IS_BOLTING_KEY.setValue(player, true);
                IGunOperator.fromLivingEntity(self).getDataHolder().shoot(self);
                data.isShootRecorded = true;
            }
        }
    }
}
