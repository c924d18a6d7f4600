/*
 * Wraps the map of baked models in an event so listeners can read or replace entries before the
 * models are used. The map is held by reference, so every change a listener makes lands in the
 * caller's own map.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;

/** Model lifecycle hooks. */
public abstract class ModelEvent extends Event {

	/** Exposes the baked models so they can be swapped. */
	public static class ModifyBakingResult extends ModelEvent {

		/**
		 * The key type is left open because only the values, the baked models, are typed here.
		 */
		private final Map<?, BakedModel> models;
		private final ModelBakery modelBakery;

		public ModifyBakingResult(Map<?, BakedModel> models, ModelBakery modelBakery) {
			this.models = models;
			this.modelBakery = modelBakery;
		}

		/**
		 * The unchecked cast widens the key type to Object so listeners can put entries; it
		 * returns the same map instance passed to the constructor.
		 */
		@SuppressWarnings("unchecked")
		public Map<Object, BakedModel> getModels() {
			return (Map<Object, BakedModel>) models;
		}

		public ModelBakery getModelBakery() {
			return modelBakery;
		}
	}
}
