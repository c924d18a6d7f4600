/*
 * Stand-in for the host's net.minecraft.core.component.DataComponentMap: only the members the mod calls.
 */
package net.minecraft.core.component;

public class DataComponentMap {
}
