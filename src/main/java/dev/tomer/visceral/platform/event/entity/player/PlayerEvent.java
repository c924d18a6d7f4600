/*
 * The base of events about one player; getEntity is narrowed to Player. The nested events are a
 * player's clone on respawn or return from the End, log in and out, respawn, change of dimension,
 * starting to track another entity, and the speed at which a block is broken.
 */
package dev.tomer.visceral.platform.event.entity.player;

import dev.tomer.visceral.platform.event.Cancelable;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PlayerEvent extends LivingEvent
{
    private final Player player;

    public PlayerEvent(Player player)
    {
        super(player);
        this.player = player;
    }

    @Override
    public Player getEntity()
    {
        return player;
    }

    /** A new player object replaces the old one, after death or on return from the End. */
    public static class Clone extends PlayerEvent
    {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath)
        {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal()
        {
            return original;
        }

        public boolean isWasDeath()
        {
            return wasDeath;
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent
    {
        public PlayerLoggedInEvent(Player player)
        {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent
    {
        public PlayerLoggedOutEvent(Player player)
        {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent
    {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered)
        {
            super(player);
            this.endConquered = endConquered;
        }

        /** Whether the player comes back from the End rather than from death. */
        public boolean isEndConquered()
        {
            return endConquered;
        }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent
    {
        private final ResourceKey<Level> fromDim;
        private final ResourceKey<Level> toDim;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> fromDim, ResourceKey<Level> toDim)
        {
            super(player);
            this.fromDim = fromDim;
            this.toDim = toDim;
        }
    }

    /** The player's client starts to receive another entity, so its state should be sent. */
    public static class StartTracking extends PlayerEvent
    {
        private final Entity target;

        public StartTracking(Player player, Entity target)
        {
            super(player);
            this.target = target;
        }

        public Entity getTarget()
        {
            return target;
        }
    }

    /** How fast the player breaks a block; listeners may change the new speed, or cancel. */
    @Cancelable
    public static class BreakSpeed extends PlayerEvent
    {
        private final BlockState state;
        private final float originalSpeed;
        private float newSpeed;
        @Nullable
        private final BlockPos pos;

        public BreakSpeed(Player player, BlockState state, float originalSpeed, @Nullable BlockPos pos)
        {
            super(player);
            this.state = state;
            this.originalSpeed = originalSpeed;
            this.newSpeed = originalSpeed;
            this.pos = pos;
        }

        public BlockState getState()
        {
            return state;
        }

        public float getNewSpeed()
        {
            return newSpeed;
        }

        public void setNewSpeed(float newSpeed)
        {
            this.newSpeed = newSpeed;
        }
    }
}
