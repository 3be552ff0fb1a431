// Stand-in for Forge's RenderLivingEvent: posted around drawing a living entity.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class RenderLivingEvent<T extends LivingEntity, M> extends Event {
    private final LivingEntity entity;
    private final PoseStack poseStack;
    private final MultiBufferSource multiBufferSource;
    private final float partialTick;

    public RenderLivingEvent(LivingEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource multiBufferSource) {
        this.entity = entity;
        this.partialTick = partialTick;
        this.poseStack = poseStack;
        this.multiBufferSource = multiBufferSource;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public MultiBufferSource getMultiBufferSource() {
        return multiBufferSource;
    }

    public float getPartialTick() {
        return partialTick;
    }

    @Cancelable
    public static class Pre<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Pre(LivingEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
            super(entity, partialTick, poseStack, buffers);
        }
    }

    public static class Post<T extends LivingEntity, M> extends RenderLivingEvent<T, M> {
        public Post(LivingEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
            super(entity, partialTick, poseStack, buffers);
        }
    }
}
