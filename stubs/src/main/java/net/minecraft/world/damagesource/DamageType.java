// Stand-in for Minecraft's DamageType (only used as a tag type).
package net.minecraft.world.damagesource;

public class DamageType {
}
