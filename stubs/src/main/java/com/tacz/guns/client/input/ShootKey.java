// Stand-in for TACZ's shoot key: the gun in hand fires while it is down. It is bound to the left mouse button, as
// the attack key is, so pressing that button sets both.
package com.tacz.guns.client.input;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;

public final class ShootKey {
    public static final KeyMapping SHOOT_KEY = new KeyMapping("key.tacz.shoot.desc", InputConstants.Type.MOUSE, 0, "key.category.tacz");

    private ShootKey() {
    }
}
