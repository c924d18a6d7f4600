/*
 * Stand-in for the host's net.minecraft.commands.arguments.EntityArgument: an entity or player argument: a selector (@s, @p, @a, @e, @r), a player name or an entity UUID.
 */
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() { return new EntityArgument(true, false); }
    public static EntityArgument players() { return new EntityArgument(false, true); }

    public static Entity getEntity(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<? extends Entity> found = context.getArgument(name, EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found", null, 0);
        // The first match is returned however many entities match. The game's single-entity lookup
        // throws when more than one entity matches.
        return found.get(0);
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found", null, 0);
        return found;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.allowsMany()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one", reader.getString(), start);
        }
        if (playersOnly && !selector.playersOnly()) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader.getString(), start);
        }
        return selector;
    }
}
