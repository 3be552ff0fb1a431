// Stand-in for EntityCulling's Cullable, which its mixin gives every entity: whether the client culls it (draws
// nothing of it), and a short time in which it is kept visible whatever the culling finds.
package dev.tr7zw.entityculling.access;

public interface Cullable {
    /** Keeps the entity visible for the next 20 ticks. */
    void setTimeout();

    boolean isForcedVisible();

    void setCulled(boolean value);

    boolean isCulled();
}
