// Stand-in for the Sound Attract mod's config: the values this mod reads, at Sound Attract's defaults (edge smart
// behaviour off).
package com.example.soundattract.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class SoundAttractConfig {
    public static final Common COMMON;
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        COMMON = new Common(builder);
        SPEC = builder.build();
    }

    public static class Common {
        public final ForgeConfigSpec.IntValue stealthCheckInterval;
        public final ForgeConfigSpec.IntValue stealthGracePeriodTicks;
        public final ForgeConfigSpec.DoubleValue mobMoveSpeed;
        public final ForgeConfigSpec.BooleanValue edgeMobSmartBehavior;

        Common(ForgeConfigSpec.Builder builder) {
            stealthCheckInterval = builder.defineInRange("stealthCheckInterval", 10, 1, 200);
            stealthGracePeriodTicks = builder.defineInRange("stealthGracePeriodTicks", 20, 0, 200);
            mobMoveSpeed = builder.defineInRange("mobMoveSpeed", 1.15D, 0.1D, 4.0D);
            edgeMobSmartBehavior = builder.define("edgeMobSmartBehavior", false);
        }
    }
}
