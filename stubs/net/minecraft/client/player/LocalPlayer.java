/*
 * Stand-in for the host's net.minecraft.client.player.LocalPlayer: only the members the mod calls.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** Asks the server for a respawn; the stand-in has no server, so nothing answers. */
    public void respawn() { }

    public boolean isHandsBusy() { return false; }
}
