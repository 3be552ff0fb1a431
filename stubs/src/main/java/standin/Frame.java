// Part of the stand-in host's launcher: draws one client frame (world stage, the living entities near the player
// that are in view, each HUD layer with its Pre/Post events, the open screen) into a recording GuiGraphics and
// prints what was drawn. The camera is at the local player's eyes, turned by its yaw and pitch as Minecraft's
// GameRenderer turns the level's pose stack.
package standin;

import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Consumer;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.joml.Vector4f;

final class Frame {
    private static final double RENDER_DISTANCE = 64.0D;

    private Frame() {
    }

    static void draw(Consumer<String> out) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;
        Font.WORLD_TEXT.clear();
        BufferUploader.DRAWN.clear();
        Camera camera = new Camera();
        PoseStack view = new PoseStack();
        view.m_85850_().m_252922_().rotateX((float) Math.toRadians(mc.f_91074_.m_146909_()))
                .rotateY((float) Math.toRadians(mc.f_91074_.m_146908_() + 180.0F));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0D),
                mc.m_91268_().m_85445_() / (float) mc.m_91268_().m_85446_(), 0.05F, 512.0F);
        Matrix4f viewProjection = new Matrix4f(projection).mul(view.m_85850_().m_252922_());
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                view, projection, 0.0F, camera));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (Entity e : mc.f_91073_.allEntities()) {
            if (!(e instanceof LivingEntity living) || e.m_20280_(mc.f_91074_) > RENDER_DISTANCE * RENDER_DISTANCE
                    || e.m_20148_().equals(mc.f_91074_.m_20148_())
                    || !inView(viewProjection, e.m_20191_().m_82399_().m_82546_(camera.m_90583_()))) continue;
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
        for (String quad : BufferUploader.DRAWN) out.accept("[hud] " + quad);
        for (String text : Font.WORLD_TEXT) out.accept("[world] " + text);
    }

    /** Whether a point (relative to the camera) is in front of it and within the screen. */
    private static boolean inView(Matrix4f viewProjection, Vec3 p) {
        Vector4f clip = viewProjection.transform(new Vector4f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_, 1.0F));
        return clip.w > 0.0F && Math.abs(clip.x) <= clip.w && Math.abs(clip.y) <= clip.w;
    }
}
