/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/** Finds each entity's renderer: by its type, and for players by their skin's model. */
public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    public Camera camera;
    private boolean renderHitBoxes;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() { return playerRenderers; }

    /** The stand-in keeps no light map: every entity is lit fully. */
    public <E extends Entity> int getPackedLightCoords(E entity, float partialTick) { return LightTexture.FULL_BRIGHT; }

    /**
     * Always false here because nothing sets the flag; the game toggles it from the debug key.
     */
    public boolean shouldRenderHitBoxes() { return renderHitBoxes; }

    public ItemInHandRenderer getItemInHandRenderer() { return itemInHandRenderer; }
}
