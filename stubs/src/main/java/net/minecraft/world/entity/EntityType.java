// Stand-in for Minecraft's EntityType: the registered kinds of entity, each with its id, size and factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> f_20532_ = new EntityType<>("minecraft:player", null, 0.6F, 1.8F);
    public static final EntityType<Pillager> f_20513_ = new EntityType<>("minecraft:pillager", Pillager::new, 0.6F, 1.95F);
    public static final EntityType<Zombie> f_20501_ = new EntityType<>("minecraft:zombie", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<ArmorStand> f_20529_ = new EntityType<>("minecraft:armor_stand", ArmorStand::new, 0.5F, 1.975F);
    public static final EntityType<ArmorStand> ARMOR_STAND = f_20529_;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final float width;
    private final float height;
    private final String descriptionId;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        ResourceLocation key = new ResourceLocation(id);
        this.descriptionId = "entity." + key.m_135827_() + "." + key.m_135815_();
        Registry.register(BuiltInRegistries.f_256780_, key, this);
    }

    /** create: a new entity of this type in the level, or null if the type has no factory. */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public float m_20678_() {
        return width;
    }

    public float m_20679_() {
        return height;
    }

    /** is(TagKey): whether this type is in the entity type tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return tag.contains(BuiltInRegistries.f_256780_.m_7981_(this));
    }

    public String m_20675_() {
        return descriptionId;
    }

    /** getDescription: the type's English name, as en_us gives it for vanilla types ("armor_stand" -> "Armor Stand"). */
    public Component m_20676_() {
        StringBuilder name = new StringBuilder();
        for (String word : descriptionId.substring(descriptionId.lastIndexOf('.') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.m_237113_(name.toString());
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
