// Stand-in for Minecraft's client Options: the vanilla key mappings and render distance the mod reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }
}
