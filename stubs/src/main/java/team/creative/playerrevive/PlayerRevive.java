// Stand-in for the PlayerRevive mod: a player who would die starts bleeding instead (the death is canceled): it
// lies down (forced swimming pose) with the configured bleeding health for the bleeding time, then dies unless
// someone revives it first (PlayerReviveServer.revive). While it bleeds mobs do not damage it (disableMobDamage).
// The bleeding state is a capability each player gets when it joins a level (PlayerRevive.BLEEDING), mirrored in
// its persistent data as `playerrevive:bleeding` and sent to the player's client. A bleeding player who dies stops
// bleeding.
package team.creative.playerrevive;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import team.creative.playerrevive.api.IBleeding;

@Mod.EventBusSubscriber(modid = "playerrevive")
public final class PlayerRevive {
    public static final Capability<IBleeding> BLEEDING = new Capability<>("playerrevive:bleeding");
    public static final PlayerReviveConfig CONFIG = new PlayerReviveConfig();

    private PlayerRevive() {
    }

    public static final class PlayerReviveConfig {
        public final BleedingConfig bleeding = new BleedingConfig();
    }

    public static final class BleedingConfig {
        public boolean disableMobDamage = true;
        public int bleedingHealth = 10;
        public int bleedTime = 1200;
    }

    /** A player's bleeding: the ticks it has left (0 when not bleeding). */
    public static final class Bleeding implements IBleeding {
        private int ticksLeft;

        @Override
        public boolean isBleeding() {
            return ticksLeft > 0;
        }

        void start(Player player) {
            ticksLeft = CONFIG.bleeding.bleedTime;
            player.m_21153_(CONFIG.bleeding.bleedingHealth);
            player.setForcedPose(Pose.SWIMMING);
            player.getPersistentData().m_128379_("playerrevive:bleeding", true);
            sync(player);
        }

        public void stop(Player player) {
            ticksLeft = 0;
            player.setForcedPose(null);
            player.getPersistentData().m_128379_("playerrevive:bleeding", false);
            sync(player);
        }

        /** The server sends the bleeding state to the client, whose copy of the player (same UUID) then holds it. */
        private void sync(Player player) {
            Minecraft mc = Minecraft.m_91087_();
            Player copy = mc == null || player.m_9236_().m_5776_() ? null : mc.f_91074_;
            if (copy == null || copy == player || !copy.m_20148_().equals(player.m_20148_())) return;
            Bleeding client = new Bleeding();
            client.ticksLeft = ticksLeft;
            copy.attachCapability(BLEEDING, client);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Player player && !event.getLevel().m_5776_()
                && !player.getCapability(BLEEDING).isPresent()) {
            // Attached when the player joins a level, not through Forge's AttachCapabilitiesEvent;
            // a player that already has one keeps it.
            player.attachCapability(BLEEDING, new Bleeding());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) {
            player.getCapability(BLEEDING).ifPresent(b -> {
                if (!b.isBleeding()) {
                    ((Bleeding) b).start(player);
                    event.setCanceled(true);
                } else {
                    ((Bleeding) b).stop(player);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        IBleeding bleeding = event.getEntity().getCapability(BLEEDING).orElse(null);
        if (CONFIG.bleeding.disableMobDamage && event.getSource().m_7639_() instanceof Mob && bleeding != null && bleeding.isBleeding()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;
        Player player = event.player;
        player.getCapability(BLEEDING).ifPresent(b -> {
            Bleeding bleeding = (Bleeding) b;
            if (bleeding.isBleeding() && --bleeding.ticksLeft == 0) {
                // Left at 1 so the player still counts as bleeding when it dies, and onDeath ends
                // the bleeding instead of starting it again.
                bleeding.ticksLeft = 1;
                player.m_21153_(0.0F);
                player.m_6667_(player.m_269291_().m_287172_());
            }
        });
    }
}
