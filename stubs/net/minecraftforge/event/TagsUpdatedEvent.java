/*
 * Stand-in for the host's net.minecraftforge.event.TagsUpdatedEvent: only the members the mod calls.
 */
package net.minecraftforge.event;

import net.minecraft.core.RegistryAccess;
import net.minecraftforge.eventbus.api.Event;

/** Posted when tags are bound anew: by the server's data load, or on a client from the server's packet. */
public class TagsUpdatedEvent extends Event {
    public enum UpdateCause { SERVER_DATA_LOAD, CLIENT_PACKET_RECEIVED }

    private final RegistryAccess registries;
    private final UpdateCause cause;
    private final boolean integratedServer;

    public TagsUpdatedEvent(RegistryAccess registries, boolean fromClientPacket, boolean integratedServer) {
        this.registries = registries;
        this.cause = fromClientPacket ? UpdateCause.CLIENT_PACKET_RECEIVED : UpdateCause.SERVER_DATA_LOAD;
        this.integratedServer = integratedServer;
    }

    public RegistryAccess getRegistryAccess() { return registries; }
    public UpdateCause getUpdateCause() { return cause; }
    /** False only for a client's packet on a game whose server runs in the same process. */
    public boolean shouldUpdateStaticData() { return cause == UpdateCause.SERVER_DATA_LOAD || !integratedServer; }
}
