/*
 * At the head of Entity.changeDimension, reads the transition's target level. When a non-player
 * entity on the server is moving to a different level, it posts an EntityTravelToDimensionEvent on
 * the local bus.
 */
package dev.tomer.visceral.forge.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.EntityTravelToDimensionEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Posts a travel event on the local bus when a non-player entity on the server changes to another
 * dimension. The transition's target may be missing, so that case posts nothing.
 */
@Mixin(Entity.class)
public abstract class EntityTravelMixin {
	/**
	 * With require = 0, the mixin still applies if this injection point is not found; in that case
	 * no travel event is ever posted.
	 */
	@Inject(method = "changeDimension", require = 0, at = @At("HEAD"))
	private void visceral$travels(final DimensionTransition transition, final CallbackInfoReturnable<Entity> cir) {
		visceral$tell(transition.newLevel());
	}

	private void visceral$tell(final ServerLevel to) {
		final Entity self = (Entity) (Object) this;
		// Players, client-side entities, a null target and a move back into the same level all
		// return early, so the event marks only real moves between server levels.
		if (self instanceof ServerPlayer || self.level().isClientSide() || to == null || to == self.level()) {
			return;
		}

		// The post runs inside LogOnce.guard under this description rather than being called
		// directly.
		LogOnce.guard("an entity going through a portal", () ->
			VisceralEvents.postLocal(new EntityTravelToDimensionEvent(self, to.dimension()))
		);
	}
}
