// Stand-in for Forge's ForgeMod: the attributes Forge adds.
package net.minecraftforge.common;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeMod {
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION =
            RegistryObject.of(new net.minecraft.resources.ResourceLocation("forge", "step_height_addition"), new Attribute("forge.step_height_addition", 0.0D));

    private ForgeMod() {
    }
}
