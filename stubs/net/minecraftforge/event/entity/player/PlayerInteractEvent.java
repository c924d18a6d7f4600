/*
 * Stand-in for the host's net.minecraftforge.event.entity.player.PlayerInteractEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;

/** The answer a canceled interaction gives is its cancellation result. */
public class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() { return hand; }
    public BlockPos getPos() { return pos; }
    public Direction getFace() { return face; }
    public InteractionResult getCancellationResult() { return cancellationResult; }
    public void setCancellationResult(InteractionResult result) { cancellationResult = result; }

    @Cancelable
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }

    /** An interaction at a spot on the entity, relative to its position. */
    @Cancelable
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;
        private final Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target, Vec3 localPos) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public Entity getTarget() { return target; }
        public Vec3 getLocalPos() { return localPos; }
    }

    @Cancelable
    public static class RightClickBlock extends PlayerInteractEvent {
        private final BlockHitResult hitVec;
        /**
         * Canceling this event leaves useBlock and useItem as they are in this stub, unlike Forge,
         * where canceling a RightClickBlock also sets both to DENY.
         */
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
            super(player, hand, pos, hitVec.getDirection());
            this.hitVec = hitVec;
        }

        public BlockHitResult getHitVec() { return hitVec; }
        public Result getUseBlock() { return useBlock; }
        public void setUseBlock(Result result) { useBlock = result; }
        public Result getUseItem() { return useItem; }
        public void setUseItem(Result result) { useItem = result; }
    }

    @Cancelable
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player, hand, player.blockPosition(), null); }
    }

    @Cancelable
    public static class LeftClickBlock extends PlayerInteractEvent {
        /**
         * Canceling this event leaves useBlock and useItem as they are in this stub, unlike Forge,
         * where canceling a LeftClickBlock also sets both to DENY.
         */
        private Result useBlock = Result.DEFAULT;
        private Result useItem = Result.DEFAULT;

        public LeftClickBlock(Player player, BlockPos pos, Direction face) { super(player, InteractionHand.MAIN_HAND, pos, face); }

        public Result getUseBlock() { return useBlock; }
        public void setUseBlock(Result result) { useBlock = result; }
        public Result getUseItem() { return useItem; }
        public void setUseItem(Result result) { useItem = result; }
    }
}
