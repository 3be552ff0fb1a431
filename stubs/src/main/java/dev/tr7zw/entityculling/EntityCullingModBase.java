// Stand-in for EntityCulling: the client culls (does not draw) a living entity that no line of sight from the camera
// reaches (rays to the middle and the top of its box are stopped by blocks), unless a dynamic whitelist keeps it or
// its Cullable timeout is fresh. Its state is set as each entity comes up to be drawn.
package dev.tr7zw.entityculling;

import dev.tr7zw.entityculling.access.Cullable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "entityculling", value = Dist.CLIENT)
public class EntityCullingModBase {
    public static EntityCullingModBase instance = new EntityCullingModBase();
    private final List<Function<Entity, Boolean>> dynamicWhitelist = new CopyOnWriteArrayList<>();

    public void addDynamicEntityWhitelist(Function<Entity, Boolean> whitelist) {
        dynamicWhitelist.add(whitelist);
    }

    private boolean whitelisted(Entity entity) {
        for (Function<Entity, Boolean> f : dynamicWhitelist) if (Boolean.TRUE.equals(f.apply(entity))) return true;
        return false;
    }

    private static boolean seen(Minecraft mc, LivingEntity entity) {
        Vec3 eye = mc.f_91074_.m_146892_();
        AABB box = entity.m_20191_();
        for (Vec3 to : new Vec3[] {box.m_82399_(), new Vec3(box.m_82399_().f_82479_, box.f_82292_, box.m_82399_().f_82481_)}) {
            ClipContext ray = new ClipContext(eye, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_);
            if (mc.f_91073_.m_45547_(ray).m_6662_() == HitResult.Type.MISS) return true;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity entity = event.getEntity();
        if (mc.f_91074_ == null || !(entity instanceof Cullable cullable)) return;
        cullable.setCulled(!cullable.isForcedVisible() && !instance.whitelisted(entity) && !seen(mc, entity));
        if (cullable.isCulled()) event.setCanceled(true);
    }
}
