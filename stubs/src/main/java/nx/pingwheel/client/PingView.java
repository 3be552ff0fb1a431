// Stand-in for Ping Wheel's client: the pings this client received are shown for 7 seconds (140 ticks of its level's
// game time, until it leaves the world), one line each on the HUD with the pinged position and its distance from
// the player.
package nx.pingwheel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import nx.pingwheel.common.network.PingLocationS2CPacket;

@Mod.EventBusSubscriber(modid = "pingwheel", value = Dist.CLIENT)
public final class PingView {
    private static final long SHOWN_TICKS = 140L;
    private static final List<Shown> PINGS = new ArrayList<>();

    private record Shown(PingLocationS2CPacket ping, long until) {
    }

    private PingView() {
    }

    public static synchronized void add(PingLocationS2CPacket ping) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) PINGS.add(new Shown(ping, mc.f_91073_.m_46467_() + SHOWN_TICKS));
    }

    @SubscribeEvent
    public static synchronized void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        PINGS.clear();
    }

    @SubscribeEvent
    public static synchronized void onRenderGui(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getOverlay() != VanillaGuiOverlay.CROSSHAIR.type() || mc.f_91073_ == null || mc.f_91074_ == null) return;
        PINGS.removeIf(p -> p.until() < mc.f_91073_.m_46467_());
        int y = 4;
        for (Shown p : PINGS) {
            String text = String.format(Locale.ROOT, "Ping %.1f %.1f %.1f (%dm)", p.ping().pos().f_82479_, p.ping().pos().f_82480_,
                    p.ping().pos().f_82481_, Math.round(Math.sqrt(mc.f_91074_.m_20238_(p.ping().pos()))));
            event.getGuiGraphics().m_280056_(mc.f_91062_, text, mc.m_91268_().m_85445_() - 120, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }
}
