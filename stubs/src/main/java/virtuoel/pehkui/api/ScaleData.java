// Stand-in for Pehkui's ScaleData: an entity's scale of one kind (1 is normal size).
package virtuoel.pehkui.api;

public class ScaleData {
    private float scale = 1.0F;

    public float getScale(float tickDelta) {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
