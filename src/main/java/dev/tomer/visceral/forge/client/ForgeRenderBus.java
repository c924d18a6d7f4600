/*
 * Picks the bus that a render's Forge event posts go to. While PoseHooks reports a private render
 * it returns an empty bus built here, so the posts still happen but no listener sees them.
 */
package dev.tomer.visceral.forge.client;

import dev.tomer.visceral.client.PoseHooks;

import javax.annotation.Nullable;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Where the private render's Forge event posts go. The render posts to the bus it is handed, so keeping
 * listeners out of it is just which bus it gets: during a private render, a bus of our own that nothing
 * is registered on.
 */
public final class ForgeRenderBus {
	/**
	 * One, built on demand and kept.
	 */
	@Nullable
	private static IEventBus quietBus;

	private ForgeRenderBus() {}

	/**
	 * The bus the next post should go to: the real one, unless a private render is running.
	 */
	public static IEventBus renderEventBus(final IEventBus real) {
		if (!PoseHooks.isPrivateRender()) {
			return real;
		}
		// The bus is built on the first private render and the same one is reused for every later
		// one.
		IEventBus bus = quietBus;
		if (bus == null) {
			bus = BusBuilder.builder().build();
			quietBus = bus;
		}
		return bus;
	}
}
