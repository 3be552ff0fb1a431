// Stand-in for Forge's PlayerInteractEvent: a player uses an item.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Unlike Forge's, it keeps no block position, face, side or cancellation result, only the hand.
 */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;

    public PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return getEntity().m_21120_(hand);
    }

    public Level getLevel() {
        return getEntity().m_9236_();
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }
    }
}
