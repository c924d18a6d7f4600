/*
 * Stand-in for the host's net.minecraft.core.Holder: only the members the mod calls.
 */
package net.minecraft.core;

public interface Holder {
}
