// Stand-in for Minecraft's StructurePlaceSettings (the stand-in places templates unrotated and unmirrored).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
