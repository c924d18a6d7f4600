/*
 * Stand-in for the host's net.minecraftforge.event.entity.living.LivingEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.living;

public class LivingEvent {
}
