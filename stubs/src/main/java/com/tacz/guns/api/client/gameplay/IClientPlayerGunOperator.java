// Stand-in for TACZ's IClientPlayerGunOperator: the client player's side of its gun (its LocalPlayerDataHolder).
package com.tacz.guns.api.client.gameplay;

import com.tacz.guns.client.gameplay.LocalPlayerDataHolder;
import net.minecraft.client.player.LocalPlayer;

public interface IClientPlayerGunOperator {
    static IClientPlayerGunOperator fromLocalPlayer(LocalPlayer player) {
        return LocalPlayerDataHolder.of(player);
    }

    LocalPlayerDataHolder getDataHolder();

    /** Draws the gun in hand again. */
    void resetDraw();

    boolean isReadyToDraw();

    boolean isAim();

    boolean isCrawl();

    /** Milliseconds until the client's next shot at the held gun's rate. */
    long getClientShootCoolDown();
}
