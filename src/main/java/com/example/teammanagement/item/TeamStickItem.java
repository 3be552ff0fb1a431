package com.example.teammanagement.item;

import com.example.teammanagement.util.NbtKeys;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stick bound to one team (given by /teamassign); holding it makes that team's mobs nearby glow. */
public class TeamStickItem extends Item {
    public TeamStickItem(Item.Properties properties) {
        super(properties);
    }

    /** Binds the stack to a team: id and name go into the stack's tag. */
    public static void setTeam(ItemStack stack, int teamId, String teamName) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(NbtKeys.TEAM_ID, teamId);
        tag.m_128359_(NbtKeys.TEAM_NAME, teamName == null ? "" : teamName);
    }
}
