// Stand-in for Hyperslide's player variables: each player gets them (a capability) when it joins a level. A player
// whose crawl state from a slide is set crawls (swimming pose) each tick; SlidingHeldDown is whether its slide key
// is held. syncPlayerVariables sends the variables to the player's client (its copy of the player).
package hyperslide.network;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyperslide")
public class HyperslideModVariables {
    public static final Capability<PlayerVariables> PLAYER_VARIABLES_CAPABILITY = new Capability<>("hyperslide:player_variables");

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof Player player && !player.getCapability(PLAYER_VARIABLES_CAPABILITY).isPresent()) {
            player.attachCapability(PLAYER_VARIABLES_CAPABILITY, new PlayerVariables());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        PlayerVariables vars = event.player.getCapability(PLAYER_VARIABLES_CAPABILITY).orElse(null);
        if (vars != null && vars.Crawlstatefromslide) event.player.m_20124_(Pose.SWIMMING);
    }

    public static class PlayerVariables {
        public boolean Crawlstatefromslide;
        public boolean SlidingHeldDown;

        public void syncPlayerVariables(Entity entity) {
            Minecraft mc = Minecraft.m_91087_();
            Player copy = mc == null ? null : mc.f_91074_;
            if (copy == null || copy == entity || !copy.m_20148_().equals(entity.m_20148_())) return;
            PlayerVariables client = copy.getCapability(PLAYER_VARIABLES_CAPABILITY).orElse(null);
            if (client == null) copy.attachCapability(PLAYER_VARIABLES_CAPABILITY, client = new PlayerVariables());
            client.Crawlstatefromslide = Crawlstatefromslide;
            client.SlidingHeldDown = SlidingHeldDown;
        }
    }
}
