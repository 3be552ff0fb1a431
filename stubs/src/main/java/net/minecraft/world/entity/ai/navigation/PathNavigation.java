// Stand-in for Minecraft's PathNavigation: records where the mob was told to go as a straight path of block
// nodes (no obstacle search), and each tick steers the mob's move control toward the next node.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final int MAX_NODES = 256;
    protected final Mob f_26494_;
    protected Path f_26496_;
    protected double f_26497_;

    public PathNavigation(Mob mob) {
        this.f_26494_ = mob;
    }

    public Path m_26524_(double x, double y, double z, int accuracy) {
        return m_7864_(BlockPos.m_274561_(x, y, z), accuracy);
    }

    public Path createPath(BlockPos target, int accuracy) {
        return m_7864_(target, accuracy);
    }

    /** createPath: a straight line of block nodes from the mob's block to the target block. */
    public Path m_7864_(BlockPos target, int accuracy) {
        // accuracy is ignored; Minecraft lets the path end within that many blocks of the target.
        BlockPos start = f_26494_.m_20183_();
        int steps = Math.max(Math.abs(target.m_123341_() - start.m_123341_()), Math.abs(target.m_123343_() - start.m_123343_()));
        steps = Math.max(steps, Math.abs(target.m_123342_() - start.m_123342_()));
        // Gives null beyond 256 blocks on any axis; Minecraft bounds its search by the mob's
        // follow range instead.
        if (steps > MAX_NODES) return null;
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            nodes.add(new Node((int) Math.round(start.m_123341_() + (target.m_123341_() - start.m_123341_()) * t),
                    (int) Math.round(start.m_123342_() + (target.m_123342_() - start.m_123342_()) * t),
                    (int) Math.round(start.m_123343_() + (target.m_123343_() - start.m_123343_()) * t)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.m_123341_(), target.m_123342_(), target.m_123343_()));
        return new Path(nodes, target);
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return m_26536_(m_26524_(x, y, z, 1), speed);
    }

    public boolean m_5624_(Entity entity, double speed) {
        return m_26536_(m_7864_(entity.m_20183_(), 1), speed);
    }

    public boolean m_26536_(Path path, double speed) {
        if (path == null) {
            f_26496_ = null;
            return false;
        }
        f_26496_ = path;
        f_26497_ = speed;
        return true;
    }

    public Path m_26570_() {
        return f_26496_;
    }

    public boolean m_26571_() {
        return f_26496_ == null || f_26496_.m_77392_();
    }

    public boolean m_26572_() {
        return !m_26571_();
    }

    public void m_26573_() {
        f_26496_ = null;
    }

    public void stop() {
        m_26573_();
    }

    /** tick: passes reached nodes and steers toward the next one. */
    public void m_7638_() {
        if (m_26571_()) return;
        Vec3 pos = f_26494_.m_20182_();
        Node next = f_26496_.m_77401_();
        // A node counts as reached within 0.6 blocks sideways and 1.5 vertically; Minecraft's
        // reach depends on the mob's width.
        while (next != null && Math.abs(next.f_77271_ + 0.5D - pos.x) < 0.6D && Math.abs(next.f_77273_ + 0.5D - pos.z) < 0.6D
                && Math.abs(next.f_77272_ - pos.y) < 1.5D) {
            f_26496_.m_77374_();
            next = f_26496_.m_77401_();
        }
        if (next != null) f_26494_.m_21566_().m_6849_(next.f_77271_ + 0.5D, next.f_77272_, next.f_77273_ + 0.5D, f_26497_);
    }
}
