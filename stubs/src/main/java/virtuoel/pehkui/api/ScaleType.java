// Stand-in for Pehkui's ScaleType: a kind of scale, with each entity's scale data of that kind.
package virtuoel.pehkui.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.Entity;

public class ScaleType {
    private final Map<Entity, ScaleData> data = new WeakHashMap<>();

    public synchronized ScaleData getScaleData(Entity entity) {
        return data.computeIfAbsent(entity, e -> new ScaleData());
    }
}
