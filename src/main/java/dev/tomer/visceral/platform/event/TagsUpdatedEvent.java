/*
 * Fired once tags have been loaded or received. The flags tell whether the tags came in a packet
 * to the client, and whether that packet came from the integrated server of the same game.
 */
package dev.tomer.visceral.platform.event;

import net.minecraft.core.RegistryAccess;

/** Tags were bound anew, so anything cached from them is stale. */
public class TagsUpdatedEvent extends Event {
	private final RegistryAccess registries;
	private final boolean fromClientPacket;
	private final boolean integratedServer;

	public TagsUpdatedEvent(RegistryAccess registries, boolean fromClientPacket, boolean integratedServer) {
		this.registries = registries;
		this.fromClientPacket = fromClientPacket;
		this.integratedServer = integratedServer;
	}
}
