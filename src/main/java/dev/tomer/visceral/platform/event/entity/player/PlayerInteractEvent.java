/*
 * A player uses a hand on something: an entity, a block or the air. Canceling stops the use, and
 * the cancellation result is what the use then answers. Clicks on blocks also say whether the
 * block and the held item may still act.
 */
package dev.tomer.visceral.platform.event.entity.player;

import dev.tomer.visceral.platform.event.Cancelable;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Each subclass fills pos and face its own way: entity uses give the target's block position and
 * no face, an item use gives the player's own block position and no face, and block clicks give
 * the clicked block and its side.
 */
public class PlayerInteractEvent extends PlayerEvent
{
    private final InteractionHand hand;
    private final BlockPos pos;
    @Nullable
    private final Direction face;
    /**
     * Defaults to PASS, so a listener that cancels without setting it leaves the use answering
     * PASS.
     */
    private InteractionResult cancellationResult = InteractionResult.PASS;

    public PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, @Nullable Direction face)
    {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand()
    {
        return hand;
    }

    /** The stack in the hand used. */
    public ItemStack getItemStack()
    {
        // Read from the player on each call rather than stored, so it reflects the hand's current
        // contents; a listener that changes the held stack sees that change on the next call.
        return getEntity().getItemInHand(hand);
    }

    public BlockPos getPos()
    {
        return pos;
    }

    @Nullable
    public Direction getFace()
    {
        return face;
    }

    public Level getLevel()
    {
        // Likewise taken from the player each time instead of being stored with the event.
        return getEntity().level();
    }

    public InteractionResult getCancellationResult()
    {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result)
    {
        this.cancellationResult = result;
    }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent
    {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target)
        {
            // An entity use has no block or face of its own, so pos is the block the target stands
            // in and face is null; a target at x 3.7, y 64.0, z -1.2 floors to pos 3, 64, -2.
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget()
        {
            return target;
        }
    }

    /** A use on one point of an entity; localPos is that point, relative to the entity. */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent
    {
        private final Entity target;
        private final Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos)
        {
            // Same pos and face rule as EntityInteract; the precise point lives only in localPos.
            super(player, hand, target.blockPosition(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public Entity getTarget()
        {
            return target;
        }
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent
    {
        private final BlockHitResult hitVec;
        /**
         * Both start at DEFAULT and are set independently of each other and of cancellation, so a
         * listener can change one without touching the other.
         */
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec)
        {
            // The face is the clicked side taken from the hit result, unlike the entity and item
            // uses that pass null.
            super(player, hand, pos, hitVec.getDirection());
            this.hitVec = hitVec;
        }

        public Result getUseBlock()
        {
            return useBlock;
        }

        public void setUseBlock(Result useBlock)
        {
            this.useBlock = useBlock;
        }

        public Result getUseItem()
        {
            return useItem;
        }

        public void setUseItem(Result useItem)
        {
            this.useItem = useItem;
        }
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent
    {
        public RightClickItem(Player player, InteractionHand hand)
        {
            // Using an item in the air has no target block, so pos is the player's own block
            // position and face is null.
            super(player, hand, player.blockPosition(), null);
        }
    }

    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent
    {
        /**
         * Same DEFAULT-started pair as RightClickBlock, kept as separate fields because the two
         * classes share only the base.
         */
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        public LeftClickBlock(Player player, BlockPos pos, Direction face)
        {
            // A left click always uses the main hand, so getItemStack here always returns the
            // main-hand stack.
            super(player, InteractionHand.MAIN_HAND, pos, face);
        }

        public Result getUseBlock()
        {
            return useBlock;
        }

        public void setUseBlock(Result useBlock)
        {
            this.useBlock = useBlock;
        }

        public Result getUseItem()
        {
            return useItem;
        }

        public void setUseItem(Result useItem)
        {
            this.useItem = useItem;
        }
    }
}
