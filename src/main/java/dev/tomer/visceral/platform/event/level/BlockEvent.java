/*
 * Events about one block in a level: a player breaking it, with the experience it will drop, and
 * an entity placing it. Canceling either keeps the level as it was.
 */
package dev.tomer.visceral.platform.event.level;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.Event;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The level, position and block state are set once by the constructor and have no setters.
 * Subclasses share them.
 */
public class BlockEvent extends Event
{
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    public BlockEvent(LevelAccessor level, BlockPos pos, BlockState state)
    {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public LevelAccessor getLevel()
    {
        return level;
    }

    public BlockPos getPos()
    {
        return pos;
    }

    public BlockState getState()
    {
        return state;
    }

    /**
     * exp is the only field that can change, so a listener can rewrite the experience through
     * setExpToDrop.
     */
    @Cancelable
    public static class BreakEvent extends BlockEvent
    {
        private final Player player;
        private int exp;

        public BreakEvent(LevelAccessor level, BlockPos pos, BlockState state, Player player, int exp)
        {
            super(level, pos, state);
            this.player = player;
            this.exp = exp;
        }

        public Player getPlayer()
        {
            return player;
        }

        public int getExpToDrop()
        {
            return exp;
        }

        /**
         * The value is stored as given, with no clamping; a negative number is kept as it is. Any
         * getExpToDrop call after this one returns the new value.
         */
        public void setExpToDrop(int exp)
        {
            this.exp = exp;
        }
    }

    /** An entity, or nothing, places a block against another. */
    @Cancelable
    public static class EntityPlaceEvent extends BlockEvent
    {
        private final BlockState placedAgainst;
        @Nullable
        private final Entity entity;

        /**
         * placedBlock is passed up as the base state, so getState returns the block being placed,
         * not the one it was placed against.
         */
        public EntityPlaceEvent(LevelAccessor level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst, @Nullable Entity entity)
        {
            super(level, pos, placedBlock);
            this.placedAgainst = placedAgainst;
            this.entity = entity;
        }

        /**
         * Returns null when no entity placed the block.
         */
        @Nullable
        public Entity getEntity()
        {
            return entity;
        }
    }
}
