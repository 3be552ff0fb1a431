// Stand-in for TACZ's interact key (O), which uses what the gun's holder looks at.
package com.tacz.guns.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class InteractKey {
    public static final KeyMapping INTERACT_KEY = new KeyMapping("key.tacz.interact.desc", InputConstants.Type.KEYSYM, 79, "key.category.tacz");

    private InteractKey() {
    }
}
