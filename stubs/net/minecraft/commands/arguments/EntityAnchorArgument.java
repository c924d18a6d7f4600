/*
 * Stand-in for the host's net.minecraft.commands.arguments.EntityAnchorArgument: the point of an entity that another looks at.
 */
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }
}
