// Part of the stand-in host's launcher: draws one client frame (world stage, living entities near the player,
// each HUD layer with its Pre/Post events, the open screen) into a recording GuiGraphics and prints what was
// drawn.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

final class Frame {
    private static final double RENDER_DISTANCE = 64.0D;

    private Frame() {
    }

    static void draw(Consumer<String> out) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        Font.WORLD_TEXT.clear();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                new PoseStack(), new Matrix4f().perspective((float) Math.toRadians(70.0D), 854.0F / 480.0F, 0.05F, 512.0F), 0.0F, new Camera()));
        for (Entity e : mc.f_91073_.allEntities()) {
            if (!(e instanceof LivingEntity living) || e.m_20280_(mc.f_91074_) > RENDER_DISTANCE * RENDER_DISTANCE
                    || e.m_20148_().equals(mc.f_91074_.m_20148_())) continue;
            PoseStack pose = new PoseStack();
            if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(living, 0.0F, pose, buffers))) continue;
            MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(living, 0.0F, pose, buffers));
        }
        GuiGraphics gg = new GuiGraphics();
        for (VanillaGuiOverlay layer : VanillaGuiOverlay.values()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(gg, 0.0F, layer.type()))) continue;
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(gg, 0.0F, layer.type()));
        }
        if (mc.f_91080_ != null) {
            out.accept("[screen " + mc.f_91080_.m_96636_().getString() + "]");
            mc.f_91080_.m_88315_(gg, 0, 0, 0.0F);
        }
        for (String line : gg.drawn()) if (!line.startsWith("box ")) out.accept("[hud] " + line);
        for (String text : Font.WORLD_TEXT) out.accept("[world] " + text);
    }
}
