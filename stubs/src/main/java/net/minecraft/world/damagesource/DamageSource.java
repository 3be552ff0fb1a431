// Stand-in for Minecraft's DamageSource: the kind of damage (its message id and tags) and who caused it.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Set<TagKey<DamageType>> tags;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Set<TagKey<DamageType>> tags, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.tags = tags;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public static DamageSource mobAttack(Entity attacker) {
        return new DamageSource("mob", Set.of(), attacker, attacker);
    }

    public String m_19385_() {
        return msgId;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    /**
     * Checks the tags given to this source; vanilla checks the tags of the source's damage type.
     */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return tags.contains(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
