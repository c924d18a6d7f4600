/*
 * Stand-in for the host's net.minecraftforge.common.MinecraftForge: only the members the mod calls.
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's event bus, beside each mod's own mod bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
