/*
 * Tick events, fired at the START and the END of each tick of the server, a level, a player, the
 * client and a rendered frame. The public final fields are what the listeners read.
 */
package dev.tomer.visceral.platform.event;

import dev.tomer.visceral.platform.LogicalSide;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A tick of some part of the game, before or after it runs. */
public class TickEvent extends Event {
	public enum Phase {
		START,
		END
	}

	public final Phase phase;

	public TickEvent(Phase phase) {
		this.phase = phase;
	}

	/** A tick of the server. */
	public static class ServerTickEvent extends TickEvent {
		private final BooleanSupplier haveTime;
		private final MinecraftServer server;

		public ServerTickEvent(Phase phase, BooleanSupplier haveTime, MinecraftServer server) {
			super(phase);
			this.haveTime = haveTime;
			this.server = server;
		}

		public MinecraftServer getServer() {
			return server;
		}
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
	}

	public static class ClientTickEvent extends TickEvent {
		public ClientTickEvent(Phase phase) {
			super(phase);
		}
	}

	/** A rendered frame; renderTickTime is the fraction of the game tick that has passed. */
	public static class RenderTickEvent extends TickEvent {
		public final float renderTickTime;

		public RenderTickEvent(Phase phase, float renderTickTime) {
			super(phase);
			this.renderTickTime = renderTickTime;
		}
	}
}
