// Stand-in for Minecraft's Holder: a registered value and its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        public ResourceKey<T> m_205785_() {
            return key;
        }
    }
}
