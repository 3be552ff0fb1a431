// Stand-in for Minecraft's Path: nodes to follow and the index of the next one.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target) {
        this.nodes = nodes;
        this.target = target;
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    public int m_77398_() {
        return nodes.size();
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public void m_77393_(int index) {
        nextNodeIndex = index;
    }

    public void m_77374_() {
        nextNodeIndex++;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node m_77401_() {
        return m_77392_() ? null : nodes.get(nextNodeIndex);
    }

    public BlockPos m_77406_() {
        return target;
    }
}
