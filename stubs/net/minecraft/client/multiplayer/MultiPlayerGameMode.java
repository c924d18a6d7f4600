/*
 * Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: only the members the mod calls.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.GameType;

/** The player's actions as sent to the server; the stand-in has no server, so the actions go nowhere. */
public class MultiPlayerGameMode {
    private final GameType localPlayerMode;

    public MultiPlayerGameMode(GameType localPlayerMode) { this.localPlayerMode = localPlayerMode; }

    public GameType getGameModeForPlayer() { return localPlayerMode; }
    public boolean canHurtPlayer() { return true; }
    public void attack(Player player, Entity target) { }
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) { return InteractionResult.PASS; }
    public void releaseUsingItem(Player player) { }
    public void handleInventoryMouseClick(int containerId, int slot, int button, ClickType clickType, Player player) { }
}
