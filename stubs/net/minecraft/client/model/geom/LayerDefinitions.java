/*
 * Stand-in for the host's net.minecraft.client.model.geom.LayerDefinitions: the game's own model
 * layers that the mod's renderers bake, each a plain humanoid (head, hat, body, arms and legs; the
 * player's with sleeves, trousers and jacket over them). Armour and slim arms are not reshaped.
 */
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public class LayerDefinitions {
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        for (ModelLayerLocation layer : List.of(ModelLayers.ZOMBIE, ModelLayers.ZOMBIE_INNER_ARMOR, ModelLayers.ZOMBIE_OUTER_ARMOR,
                ModelLayers.PLAYER_INNER_ARMOR, ModelLayers.PLAYER_OUTER_ARMOR)) {
            roots.put(layer, LayerDefinition.create(humanoid(false), 64, 32));
        }
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(humanoid(true), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(humanoid(true), 64, 64));
        return roots;
    }

    /**
     * Sets no texture offset or inflation, so hat, jacket, sleeves and trousers lie exactly on
     * what they cover and all start at the same texture offset; the game's give each part its own
     * region and push overlays out.
     */
    private static MeshDefinition humanoid(boolean player) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", box(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        root.addOrReplaceChild("hat", box(-4, -8, -4, 8, 8, 8), PartPose.ZERO);
        for (String body : player ? List.of("body", "jacket") : List.of("body")) root.addOrReplaceChild(body, box(-4, 0, -2, 8, 12, 4), PartPose.ZERO);
        for (String side : List.of("right", "left")) {
            float x = side.equals("right") ? -1 : 1;
            for (String arm : player ? List.of("_arm", "_sleeve") : List.of("_arm")) {
                root.addOrReplaceChild(side + arm, box(x - 2, -2, -2, 4, 12, 4), PartPose.offset(5 * x, 2, 0));
            }
            for (String leg : player ? List.of("_leg", "_pants") : List.of("_leg")) {
                root.addOrReplaceChild(side + leg, box(-2, 0, -2, 4, 12, 4), PartPose.offset(1.9F * x, 12, 0));
            }
        }
        return mesh;
    }

    private static CubeListBuilder box(float x, float y, float z, float w, float h, float d) {
        return CubeListBuilder.create().addBox(x, y, z, w, h, d);
    }
}
