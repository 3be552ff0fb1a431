// Stand-in for Mojang's PoseStack: a stack of transformation matrices (JOML).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.add(new Pose(new Matrix4f()));
    }

    public Pose m_85850_() {
        return stack.getLast();
    }

    public void m_85836_() {
        stack.addLast(new Pose(new Matrix4f(stack.getLast().pose)));
    }

    public void m_85849_() {
        stack.removeLast();
    }

    public void m_252880_(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        stack.getLast().pose.scale(x, y, z);
    }

    /**
     * Holds only the position matrix; Mojang's Pose also keeps a normal matrix, which scale
     * updates.
     */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f m_252922_() {
            return pose;
        }
    }
}
