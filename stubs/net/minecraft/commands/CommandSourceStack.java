/*
 * Stand-in for the host's net.minecraft.commands.CommandSourceStack: who runs a command, where, and with what permission level.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final Vec3 position;
    private final int permission;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, Vec3 position, int permission, boolean silent) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.position = position;
        this.permission = permission;
        this.silent = silent;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Entity getEntity() { return entity; }
    public Vec3 getPosition() { return position; }
    public boolean hasPermission(int level) { return permission >= level; }

    public CommandSourceStack withPermission(int level) { return new CommandSourceStack(server, this.level, entity, position, level, silent); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(server, level, entity, position, permission, true); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here", null, 0);
    }

    /**
     * allowLogging is ignored here; when it is true the game also relays the message to operators
     * and the log.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        if (!silent) tell(message.get());
    }

    /**
     * The message goes out without the red styling that the game adds to failures.
     */
    public void sendFailure(Component message) {
        if (!silent) tell(message);
    }

    /** A player gets the message; any other source writes it to the server log. */
    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else if (entity == null) LOGGER.info(message.getString());
    }
}
