// Stand-in for TACZ's LocalPlayerDataHolder: the client player's own gun state (timestamps are wall-clock
// milliseconds, -1 for none): isShootRecorded is false while a shot waits for the server's answer (in the one
// process of the stand-in host it comes at once); a locked state (clientStateLock, lockedCondition) is not ready to
// draw until resetDraw.
package com.tacz.guns.client.gameplay;

import com.tacz.guns.GunMod;
import com.tacz.guns.api.client.gameplay.IClientPlayerGunOperator;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

public class LocalPlayerDataHolder implements IClientPlayerGunOperator {
    private static final Map<LocalPlayer, LocalPlayerDataHolder> HOLDERS = new WeakHashMap<>();
    public boolean clientStateLock;
    public Object lockedCondition;
    public long lockTimestamp = -1L;
    public boolean isBolting;
    public boolean isShootRecorded = true;
    public long clientShootTimestamp = -1L;
    public long clientDrawTimestamp = -1L;
    private final LocalPlayer player;

    private LocalPlayerDataHolder(LocalPlayer player) {
        this.player = player;
    }

    public static synchronized LocalPlayerDataHolder of(LocalPlayer player) {
        return HOLDERS.computeIfAbsent(player, LocalPlayerDataHolder::new);
    }

    @Override
    public LocalPlayerDataHolder getDataHolder() {
        return this;
    }

    @Override
    public void resetDraw() {
        clientStateLock = false;
        lockedCondition = null;
        clientDrawTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean isReadyToDraw() {
        return !clientStateLock;
    }

    @Override
    public boolean isAim() {
        return false;
    }

    @Override
    public boolean isCrawl() {
        return false;
    }

    @Override
    public long getClientShootCoolDown() {
        ItemStack held = player.m_21205_();
        GunData gun = GunMod.gunData(held);
        if (gun == null || clientShootTimestamp < 0L) return 0L;
        return Math.max(0L, 60000L / gun.getRoundsPerMinute() - (System.currentTimeMillis() - clientShootTimestamp));
    }
}
