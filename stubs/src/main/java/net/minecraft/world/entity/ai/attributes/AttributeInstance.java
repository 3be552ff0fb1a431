// Stand-in for Minecraft's AttributeInstance: a base value and modifiers, combined as Minecraft does.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AttributeInstance {
    private double baseValue;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Attribute attribute) {
        this.baseValue = attribute.m_22082_();
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        baseValue = value;
    }

    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    /** addTransientModifier. */
    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }

    /**
     * Recomputes on each call and never clamps, unlike Minecraft, which caches the value and
     * clamps it to the attribute's range.
     */
    public double m_22135_() {
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        }
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0D + m.m_22218_();
        }
        return value;
    }
}
