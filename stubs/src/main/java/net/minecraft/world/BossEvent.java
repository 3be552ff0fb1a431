// Stand-in for Minecraft's BossEvent: a boss bar's name, progress, colour and overlay.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    /**
     * Unlike this stub, Minecraft's BossEvent constructor also takes a UUID identifying the bar,
     * and this stub keeps no id.
     */
    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component m_18861_() {
        return name;
    }

    public void m_6456_(Component name) {
        this.name = name;
    }

    public float m_142717_() {
        return progress;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public void m_6451_(BossBarColor color) {
        this.color = color;
    }

    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE
    }

    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
    }
}
