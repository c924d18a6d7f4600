/*
 * Stand-in for the host's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only the members the mod calls.
 */
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
