// Stand-in for Pehkui's ScaleTypes: the kinds of scale; BASE scales an entity as a whole.
package virtuoel.pehkui.api;

public final class ScaleTypes {
    public static final ScaleType BASE = new ScaleType();

    private ScaleTypes() {
    }
}
