/*
 * Stand-in for the host's net.minecraft.commands.arguments.selector.EntitySelector: a parsed entity selector, resolved against the command's source.
 */
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String token;

    private EntitySelector(String token) { this.token = token; }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String token = reader.readUnquotedString();
        if (token.isEmpty()) throw new CommandSyntaxException("Expected name or UUID", reader.getString(), start);
        if (token.startsWith("@") && (token.length() != 2 || "spaer".indexOf(token.charAt(1)) < 0)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type '" + token + "'", reader.getString(), start);
        }
        return new EntitySelector(token);
    }

    public boolean allowsMany() { return token.equals("@a") || token.equals("@e"); }

    /** Whether only players can match: every selector but @e, and a name (a UUID may be any entity). */
    public boolean playersOnly() { return !token.equals("@e") && uuid() == null; }

    /**
     * No permission is checked before a selector is resolved here. The game refuses @ selectors to
     * a source below permission level 2.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        UUID id = uuid();
        if (token.equals("@s")) return source.getEntity() == null ? List.of() : List.of(source.getEntity());
        if (!token.equals("@e") && id == null) return findPlayers(source);
        List<Entity> out = new ArrayList<>();
        for (ServerLevel level : source.getServer().getAllLevels())
            for (Entity e : level.getAllEntities())
                if (id == null || id.equals(e.getUUID())) out.add(e);
        return out;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        switch (token) {
            case "@a": return List.copyOf(all);
            case "@s": return source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            case "@r": return all.isEmpty() ? List.of() : List.of(all.get(ThreadLocalRandom.current().nextInt(all.size())));
            case "@p": return source.getLevel().players().stream()
                    .min(Comparator.comparingDouble(p -> p.distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case "@e": return findEntities(source).stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
            default:
                UUID id = uuid();
                return all.stream().filter(p -> id != null ? id.equals(p.getUUID()) : p.getGameProfile().getName().equalsIgnoreCase(token)).toList();
        }
    }

    private UUID uuid() {
        try {
            return token.length() == 36 ? UUID.fromString(token) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
