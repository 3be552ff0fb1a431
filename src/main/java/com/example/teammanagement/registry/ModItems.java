/*
 * Declares one item, team_stick, in a DeferredRegister for the teammanagement namespace, built as
 * a TeamStickItem with default properties. TEAM_STICK resolves only after REGISTER has been
 * registered on the mod event bus.
 */
package com.example.teammanagement.registry;

import com.example.teammanagement.item.TeamStickItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> REGISTER =
            DeferredRegister.create(ForgeRegistries.ITEMS, "teammanagement");

    public static final RegistryObject<Item> TEAM_STICK =
            REGISTER.register("team_stick", () -> new TeamStickItem(new Item.Properties()));

    private ModItems() {
    }
}
