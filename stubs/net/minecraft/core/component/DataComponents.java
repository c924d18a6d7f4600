/*
 * Stand-in for the host's net.minecraft.core.component.DataComponents: only the members the mod calls.
 */
package net.minecraft.core.component;

public class DataComponents {
}
