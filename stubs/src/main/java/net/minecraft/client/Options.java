// Stand-in for Minecraft's client Options: the vanilla key mappings and render distance the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
