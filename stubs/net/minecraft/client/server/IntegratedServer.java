/*
 * Stand-in for the host's net.minecraft.client.server.IntegratedServer: only the members the mod calls.
 */
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    private boolean published;

    public IntegratedServer(RegistryAccess registryAccess, GameProfile singleplayerProfile) { super(registryAccess, singleplayerProfile); }

    public boolean isPublished() { return published; }
}
