package com.example.teammanagement.client;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.C2SIssueOrder;
import com.example.teammanagement.network.msg.C2SLookoutOrder;
import com.example.teammanagement.network.msg.C2SReviveDowned;
import com.example.teammanagement.orders.TeamOrders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Order keys: each press sends C2SIssueOrder / C2SLookoutOrder, aimed at the team chosen with CYCLE_TEAM when that
 * is not the player's own team. Holding the use key on a downed teammate sends C2SReviveDowned each tick. Also keeps the last order text per team (from S2CShowOrderHud) for the HUD.
 */
@Mod.EventBusSubscriber(modid = "teammanagement", value = Dist.CLIENT)
public final class ClientInputHandler {
    private static final double LOOKOUT_RANGE = 64.0D;
    private static final double REVIVE_REACH = 3.5D;
    private static final Map<Integer, String> LAST_COMMAND = new ConcurrentHashMap<>();

    private ClientInputHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;

        if (consumeClicks(Keybinds.CYCLE_TEAM)) {
            TeamSelector.cycle();
            // Refreshes the list of controllable teams (the reply carries S2CControllableTeams)
            ClientTeamView.requestSyncNow();
        }

        issueOnClick(mc, Keybinds.RETREAT, TeamOrders.Order.RETREAT);
        issueOnClick(mc, Keybinds.ONSLAUGHT, TeamOrders.Order.ONSLAUGHT);
        issueOnClick(mc, Keybinds.AMBUSH, TeamOrders.Order.AMBUSH);
        issueOnClick(mc, Keybinds.MARCH, TeamOrders.Order.MARCH);
        issueOnClick(mc, Keybinds.SUPPRESSION, TeamOrders.Order.SUPPRESSION);
        issueOnClick(mc, Keybinds.PINCER, TeamOrders.Order.PINCER);

        if (consumeClicks(Keybinds.LOOKOUT)) {
            sendLookout(mc);
        }

        // Holding the use key on a living entity in reach asks the server to revive it (one request per tick)
        if (mc.f_91066_.f_92095_.m_90857_()) {
            LivingEntity aimed = aimedLiving(mc.f_91074_, REVIVE_REACH);
            if (aimed != null) NetworkHandler.sendToServer(new C2SReviveDowned(aimed.m_19879_()));
        }
    }

    private static LivingEntity aimedLiving(LocalPlayer player, double reach) {
        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        for (double d = 0.0D; d <= reach; d += 0.25D) {
            Vec3 p = eye.m_82549_(look.m_82490_(d));
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, new AABB(p, p).m_82400_(0.01D),
                    e -> e.m_6084_() && !e.m_20148_().equals(player.m_20148_()))) {
                return e;
            }
        }
        return null;
    }

    /** Leaving a server: what the client kept of it (team state, overlay caches, commanded teams) is dropped. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientState.clear();
        TeamInfoOverlay.resetCache();
        TeamSelector.setControllableTeams(null);
    }

    /** Last order text shown to this team, or null. */
    public static String getLastCommand(int teamId) {
        return LAST_COMMAND.get(teamId);
    }

    public static void setLastCommand(int teamId, String text) {
        if (teamId <= 0 || text == null) return;
        LAST_COMMAND.put(teamId, text);
    }

    /** Drains the key's clicks; true if there was at least one (several in one tick send one order). */
    private static boolean consumeClicks(KeyMapping key) {
        if (key == null) return false;
        boolean clicked = false;
        while (key.m_90859_()) {
            clicked = true;
        }
        return clicked;
    }

    private static void issueOnClick(Minecraft mc, KeyMapping key, TeamOrders.Order order) {
        if (!consumeClicks(key)) return;
        int target = targetTeamId(mc);
        NetworkHandler.sendToServer(target > 0
                ? new C2SIssueOrder(order.ordinal(), target)
                : new C2SIssueOrder(order.ordinal()));
    }

    private static void sendLookout(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(LOOKOUT_RANGE));
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS) return;
        Vec3 p = hit.m_82450_();
        int target = targetTeamId(mc);
        NetworkHandler.sendToServer(target > 0
                ? new C2SLookoutOrder(p.f_82479_, p.f_82480_, p.f_82481_, target)
                : new C2SLookoutOrder(p.f_82479_, p.f_82480_, p.f_82481_));
    }

    /** The selected team when it is not the player's own one, else 0 (= own team). */
    private static int targetTeamId(Minecraft mc) {
        int selected = TeamSelector.getSelectedTeamId();
        if (selected <= 0) return 0;
        int own = ClientTeamView.teamId(mc.f_91074_.m_20148_());
        return selected == own ? 0 : selected;
    }
}
