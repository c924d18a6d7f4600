/*
 * Stand-in for the host's net.minecraftforge.client.event.EntityRenderersEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;

/** The mod bus events of entity rendering; each hands what a mod registers to the game's own tables. */
public class EntityRenderersEvent extends Event {
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final BiConsumer<ModelLayerLocation, Supplier<LayerDefinition>> sink;

        public RegisterLayerDefinitions(BiConsumer<ModelLayerLocation, Supplier<LayerDefinition>> sink) { this.sink = sink; }

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) { sink.accept(layer, supplier); }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        private final BiConsumer<EntityType<?>, EntityRendererProvider<?>> entities;
        private final BiConsumer<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities;

        public RegisterRenderers(BiConsumer<EntityType<?>, EntityRendererProvider<?>> entities,
                BiConsumer<BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntities) {
            this.entities = entities;
            this.blockEntities = blockEntities;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
            entities.accept(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
            blockEntities.accept(type, provider);
        }
    }

    /** Posted once the renderers are made, so mods can add layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRenderer<?>> renderers;
        private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins;
        private final EntityModelSet models;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?>> renderers, Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins, EntityModelSet models) {
            this.renderers = renderers;
            this.skins = skins;
            this.models = models;
        }

        public Collection<PlayerSkin.Model> getSkins() { return skins.keySet(); }
        public EntityRenderer<? extends Player> getPlayerSkin(PlayerSkin.Model model) { return skins.get(model); }
        public EntityRenderer<?> getEntityRenderer(EntityType<?> type) { return renderers.get(type); }
        public EntityModelSet getEntityModels() { return models; }
    }
}
