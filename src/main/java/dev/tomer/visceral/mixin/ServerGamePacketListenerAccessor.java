/*
 * Exposes private fields of the server's per-connection game packet listener. Both above-ground
 * tick counters, for the player and for a vehicle, can be set, but only the player's can be read
 * back. The awaitingTeleport field is only read.
 */
package dev.tomer.visceral.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {
    @Accessor("aboveGroundTickCount")
    void visceral$setAboveGroundTicks(int ticks);

    @Accessor("aboveGroundTickCount")
    int visceral$getAboveGroundTicks();

    @Accessor("aboveGroundVehicleTickCount")
    void visceral$setAboveGroundVehicleTicks(int ticks);

    @Accessor("awaitingTeleport")
    int visceral$awaitingTeleport();
}
