/*
 * Exposes the server player list's private list of connected players. The accessor returns the
 * field itself, not a copy.
 */
package dev.tomer.visceral.mixin;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerList.class)
public interface PlayerListAccessor {

    @Accessor("players")
    List<ServerPlayer> visceral$players();
}
