// Stand-in for Minecraft's AttributeMap: the attribute instances of an entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public boolean m_22171_(Attribute attribute) {
        return true;
    }
}
