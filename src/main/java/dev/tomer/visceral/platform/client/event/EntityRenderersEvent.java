/*
 * Declares the client rendering hooks as abstract phases, each a subclass that a platform
 * implements and fires in turn: first model layer definitions are registered, then entity and
 * block-entity renderers, then the add-layers phase looks up the finished renderers and the baked
 * model set. None of the phases holds state here; every lookup and registration is left to the
 * implementing subclass.
 */
package dev.tomer.visceral.platform.client.event;

import dev.tomer.visceral.platform.event.Event;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Client entity-renderer, model-layer and render-layer hooks. */
public abstract class EntityRenderersEvent extends Event {

	/** Layer-definition registration phase. */
	public abstract static class RegisterLayerDefinitions extends EntityRenderersEvent {
		/**
		 * The definition comes as a Supplier, so when it is built is left to the implementation
		 * rather than done by the caller.
		 */
		public abstract void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition);
	}

	/** Entity / block-entity renderer registration phase. */
	public abstract static class RegisterRenderers extends EntityRenderersEvent {
		/**
		 * The wildcard lets a provider written for a supertype T serve an EntityType of any
		 * subtype of T.
		 */
		public abstract <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> renderer);

		/**
		 * The wildcard works the same way as for entities, so one provider for a BlockEntity
		 * supertype can be bound to a narrower BlockEntityType.
		 */
		public abstract <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType, BlockEntityRendererProvider<T> renderer);
	}

	/** Add-layers phase. */
	public abstract static class AddLayers extends EntityRenderersEvent {
		/** The names of the player skin renderers. */
		public abstract Set<String> getSkins();

		/**
		 * Returns null for a name the implementation does not know; valid names are those returned
		 * by getSkins.
		 */
		@Nullable
		public abstract EntityRenderer<? extends Player> getSkin(String skinName);

		/**
		 * R is inferred from the caller's target type and nothing here checks it, so the caller
		 * must know which renderer class the type uses; returns null when no renderer is found.
		 */
		@Nullable
		public abstract <T extends LivingEntity, R extends LivingEntityRenderer<T, ? extends EntityModel<T>>> R getRenderer(EntityType<? extends T> entityType);

		/**
		 * Gives access to the entity model set, from which new layers can bake their model parts.
		 */
		public abstract EntityModelSet getEntityModels();
	}
}
