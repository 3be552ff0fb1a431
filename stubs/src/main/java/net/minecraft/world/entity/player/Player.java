// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>("minecraft:player", null, 0.6F, 1.8F);
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private Pose forcedPose;

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** Forge: a pose that overrides the one the player would take; null clears it. */
    public void setForcedPose(Pose pose) {
        forcedPose = pose;
    }

    @Override
    public Pose m_20089_() {
        return forcedPose != null ? forcedPose : super.m_20089_();
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }
}
