// Stand-in for Battery Shield's Config: the shield each core level adds.
package cc.xypp.battery_shield;

public final class Config {
    public static int shield_pre_level = 10;

    private Config() {
    }
}
