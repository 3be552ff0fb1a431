// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD layers, drawn in this order.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    /**
     * Forge lists more layers; only these eight exist here.
     */
    VIGNETTE("vignette"), CROSSHAIR("crosshair"), HOTBAR("hotbar"), PLAYER_HEALTH("player_health"),
    FOOD_LEVEL("food_level"), AIR_LEVEL("air_level"), EXPERIENCE_BAR("experience_bar"), CHAT_PANEL("chat_panel");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String path) {
        this.type = new NamedGuiOverlay(new ResourceLocation("minecraft", path));
    }

    public ResourceLocation id() {
        return type.id();
    }

    public NamedGuiOverlay type() {
        return type;
    }
}
