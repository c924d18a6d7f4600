/*
 * Stand-in for the host's net.minecraftforge.event.level.BlockEvent: only the members the mod calls.
 */
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class BlockEvent extends Event {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }

    /** Posted before a player breaks a block; canceling it keeps the block. */
    @Cancelable
    public static class BreakEvent extends BlockEvent {
        private final Player player;
        /**
         * The experience to drop stays 0 here unless a listener sets it, unlike Forge, whose
         * constructor works it out from the block's experience drop when the player can harvest
         * the block.
         */
        private int exp;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() { return player; }
        public int getExpToDrop() { return exp; }
        public void setExpToDrop(int exp) { this.exp = exp; }
    }

    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent {
        private final BlockState placedAgainst;
        private final Entity entity;

        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
            super(level, pos, placed);
            this.placedAgainst = placedAgainst;
            this.entity = entity;
        }

        public BlockState getPlacedBlock() { return getState(); }
        public BlockState getPlacedAgainst() { return placedAgainst; }
        public Entity getEntity() { return entity; }
    }
}
