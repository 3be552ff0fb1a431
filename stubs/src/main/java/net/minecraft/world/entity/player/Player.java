// Stand-in for Minecraft's Player: a profile, an inventory, food, game mode flags and messages to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private Pose forcedPose;
    protected boolean creative;
    protected boolean spectator;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** The main hand is the inventory's selected slot. */
    @Override
    public ItemStack m_6844_(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND ? inventory.m_36056_() : super.m_6844_(slot);
    }

    @Override
    public void m_8061_(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) {
        if (slot == net.minecraft.world.entity.EquipmentSlot.MAINHAND) inventory.m_6836_(inventory.f_35977_, stack);
        else super.m_8061_(slot, stack);
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public boolean m_7500_() {
        return creative;
    }

    /** isLocalPlayer: only the client's own player is. */
    public boolean m_7578_() {
        return false;
    }

    public boolean m_5833_() {
        return spectator;
    }

    /** displayClientMessage: a chat line, or the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_213846_(Component message) {
        m_5661_(message, false);
    }

    public boolean addItem(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    /** drop: the stand-in has no item entities; the stack leaves the player. */
    public ItemStack m_36176_(ItemStack stack, boolean traceItem) {
        // Minecraft's drop returns the item entity it spawned, or null, rather than the stack.
        return stack;
    }

    public ItemStack drop(ItemStack stack, boolean traceItem) {
        return m_36176_(stack, traceItem);
    }

    /** tick: posts Forge's PlayerTickEvent around the player's tick. */
    @Override
    public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.m_8119_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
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
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }
}
