/*
 * Stand-in for the host's net.minecraftforge.client.event.AddGuiOverlayLayersEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

public class AddGuiOverlayLayersEvent {
}
