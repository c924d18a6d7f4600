/*
 * Stand-in for the host's net.minecraftforge.event.TickEvent: only the members the mod calls.
 */
package net.minecraftforge.event;

import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

/** Posted at the START and the END of each tick of what it names. */
public class TickEvent extends Event {
    public enum Phase { START, END }

    /**
     * Unlike Forge's TickEvent, whose base also holds the tick's type and logical side, this stub
     * keeps only the phase; here just LevelTickEvent has a side.
     */
    public final Phase phase;

    TickEvent(Phase phase) { this.phase = phase; }

    public static class ServerTickEvent extends TickEvent {
        private final BooleanSupplier haveTime;
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) {
            super(phase);
            this.haveTime = haveTime;
            this.server = server;
        }

        /** Whether the tick still has time left before the next is due. */
        public boolean haveTime() { return haveTime.getAsBoolean(); }
        public MinecraftServer getServer() { return server; }
    }

    public static class PlayerTickEvent extends TickEvent {
        public final Player player;

        public PlayerTickEvent(Phase phase, Player player) {
            super(phase);
            this.player = player;
        }
    }

    public static class LevelTickEvent extends TickEvent {
        public final LogicalSide side;
        public final Level level;
        private final BooleanSupplier haveTime;

        public LevelTickEvent(LogicalSide side, Phase phase, Level level, BooleanSupplier haveTime) {
            super(phase);
            this.side = side;
            this.level = level;
            this.haveTime = haveTime;
        }

        public boolean haveTime() { return haveTime.getAsBoolean(); }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) { super(phase); }
    }

    public static class RenderTickEvent extends TickEvent {
        private final DeltaTracker timer;

        public RenderTickEvent(Phase phase, DeltaTracker timer) {
            super(phase);
            this.timer = timer;
        }

        public DeltaTracker getTimer() { return timer; }
    }
}
