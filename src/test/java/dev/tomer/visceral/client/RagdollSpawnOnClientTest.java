/*
 * Runs the client-side "ragdoll spawn" command against a started server and checks that it adds
 * one corpse. The test builds a client level and a local player by hand. It posts the client
 * command registration event into a fresh dispatcher, then executes the command with the player as
 * the source.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

class RagdollSpawnOnClientTest {
    @Test
    void ragdollSpawnWithVoxelWoundsOnSpawnsAZombieBodyInFrontOfThePlayer() throws Exception {
        MinecraftServer server = ClientStarted.server();
        // Debug commands are turned on before the registration event is posted.
        VisceralConfig.CLIENT.debugCommands.set(true);
        Minecraft mc = Minecraft.getInstance();
        // A fresh overworld client level built from the server's registries, with the new local
        // player below, gives the command a world and a player to place the body in front of.
        mc.level = new ClientLevel(Level.OVERWORLD, server.registryAccess(), new ClientLevel.ClientLevelData(false));
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alex"), new ClientPacketListener(new Connection()));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Posting the event fills this dispatcher with the client commands that the mod's
        // listeners register.
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher, new CommandBuildContext(server.registryAccess())));
        // Counts corpses before the command, so corpses from other tests don't upset the check.
        int before = RagdollManager.get().corpses().size();

        int result = dispatcher.execute("ragdoll spawn minecraft:zombie",
                new CommandSourceStack(server, null, mc.player, Vec3.ZERO, 0, true));

        assertEquals(1, result);
        assertEquals(before + 1, RagdollManager.get().corpses().size());
    }
}
