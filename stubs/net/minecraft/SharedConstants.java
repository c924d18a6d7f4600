/*
 * Stand-in for the host's net.minecraft.SharedConstants: only the members the mod calls.
 */
package net.minecraft;

public class SharedConstants {
}
