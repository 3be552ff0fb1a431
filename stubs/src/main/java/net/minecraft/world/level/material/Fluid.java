// Stand-in for Minecraft's Fluid (only used as a tag type).
package net.minecraft.world.level.material;

public class Fluid {
}
