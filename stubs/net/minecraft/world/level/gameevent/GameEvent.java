/*
 * Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent: a vibration that listeners may hear, only the members the mod calls.
 */
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent());
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent());

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity source, BlockState state) { return new Context(source, state); }
    }
}
