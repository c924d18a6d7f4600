/*
 * Stand-in for the host's net.minecraft.client.model.geom.ModelLayers: only the members the mod calls.
 */
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = of("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = of("player_slim", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = of("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = of("player", "outer_armor");
    public static final ModelLayerLocation ZOMBIE = of("zombie", "main");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = of("zombie", "inner_armor");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = of("zombie", "outer_armor");

    private static ModelLayerLocation of(String model, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(model), layer);
    }
}
