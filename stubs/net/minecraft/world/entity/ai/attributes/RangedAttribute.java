/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.RangedAttribute: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute {
}
