/*
 * Redirects the getDimensions call inside Entity.refreshDimensions so listeners on the local bus
 * can change the size an entity is about to take. The vanilla size is always computed first. If
 * something listens, an EntityEvent.Size carrying the old and new sizes and eye heights is posted.
 * The size left on the event is returned, with its eye height replaced when the event's eye height
 * differs.
 */
package dev.tomer.visceral.forge.mixin;

import dev.tomer.visceral.forge.ForgeEventBridge;
import dev.tomer.visceral.platform.SimpleEventBus;
import dev.tomer.visceral.platform.event.entity.EntityEvent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Posts a size event on the local bus where {@code refreshDimensions} computes the new size, and applies
 * whatever size and eye height the listeners leave on it.
 */
@Mixin(Entity.class)
public abstract class EntitySizeMixin {
	@Shadow
	private EntityDimensions dimensions;

	@Redirect(
		method = "refreshDimensions",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getDimensions(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;")
	)
	private EntityDimensions visceral$size(final Entity self, final Pose pose) {
        // The original call runs first, so vanilla's result stays the default when nothing
        // listens.
        final EntityDimensions newSize = self.getDimensions(pose);
        final SimpleEventBus bus = ForgeEventBridge.local();

        // Skip building the event when nothing listens.
        if (!bus.hasListeners(EntityEvent.Size.class))
            return newSize;

        // The shadowed field is read before refreshDimensions stores the returned value, so it
        // still holds the size being replaced.
        final EntityDimensions oldSize = dimensions;
        final EntityEvent.Size event = new EntityEvent.Size(
            self, pose, oldSize, newSize,
            oldSize.eyeHeight(), newSize.eyeHeight()
        );
        bus.post(event);

        final EntityDimensions size = event.getNewSize();
        // The event's eye height wins over the size's own. Example: a listener swaps in a size
        // whose eye height is 1.2 but leaves the event eye height at vanilla's 1.62; the result is
        // that size with 1.62. When the two match, the size object is returned as it is.
        return (event.getNewEyeHeight() == size.eyeHeight())
            ? size
            : size.withEyeHeight(event.getNewEyeHeight());
	}
}
