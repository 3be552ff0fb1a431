// Stand-in for Minecraft's DefaultPlayerSkin: the default skin of a player id.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {
    }

    /** getDefaultSkin: steve or alex, by the id's hash as Minecraft chooses. */
    public static ResourceLocation m_118627_(UUID id) {
        boolean slim = (id.hashCode() & 1) == 1;
        return new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
    }
}
