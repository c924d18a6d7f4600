/*
 * Stand-in for the host's net.minecraft.world.item.context.UseOnContext: an item used on a block, only the members the mod calls.
 */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    /**
     * This five-argument constructor is public in this stub, while the game's is protected, so
     * code compiled against the stub can call it from places the game would not allow.
     */
    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this.level = level; this.player = player; this.hand = hand; this.stack = stack; this.hit = hit; }
    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemInHand() { return stack; }
    public BlockPos getClickedPos() { return hit.getBlockPos(); }
    public Vec3 getClickLocation() { return hit.getLocation(); }
}
