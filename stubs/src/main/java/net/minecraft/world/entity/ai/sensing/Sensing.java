// Stand-in for Minecraft's Sensing: per-tick cache of which entities the mob can see.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob f_26784_;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) {
        this.f_26784_ = mob;
    }

    public void m_26789_() {
        seen.clear();
        unseen.clear();
    }

    public boolean m_148306_(Entity entity) {
        int id = entity.m_19879_();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean can = f_26784_.m_142582_(entity);
        (can ? seen : unseen).add(id);
        return can;
    }
}
