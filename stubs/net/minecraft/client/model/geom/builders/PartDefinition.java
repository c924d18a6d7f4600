/*
 * Stand-in for the host's net.minecraft.client.model.geom.builders.PartDefinition: only the members the mod calls.
 */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) { this.cubes = cubes; this.pose = pose; }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        List<ModelPart.Cube> list = new ArrayList<>();
        for (CubeListBuilder.Box b : cubes.boxes) {
            list.add(new ModelPart.Cube(b.u(), b.v(), b.x(), b.y(), b.z(), b.w(), b.h(), b.d(), texWidth, texHeight));
        }
        ModelPart part = new ModelPart(list, baked);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
