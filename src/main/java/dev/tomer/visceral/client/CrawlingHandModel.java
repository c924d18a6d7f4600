/*
 * Builds and animates the model of a crawling severed hand. create defines a forearm laid flat,
 * with four fingers and a thumb parented to it, at a texture offset chosen by the caller. The
 * constructor looks up those parts by the same names. setupAnim drives the fingers, thumb and arm
 * each frame from the walk cycle and the entity's age.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.dummy.CrawlingHand;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.util.Mth;

/**
 * A hand dragging itself along: a forearm laid flat, four fingers and a thumb,
 * textured from the sheet offset given to {@link #create}.
 */
public final class CrawlingHandModel extends HierarchicalModel<CrawlingHand> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(Visceral.id("crawling_hand"), "main");
    /** The layer used for zombie villager hands. */
    public static final ModelLayerLocation VILLAGER_LAYER =
            new ModelLayerLocation(Visceral.id("crawling_hand"), "villager");

    private final ModelPart root;
    private final ModelPart arm;
    private final ModelPart[] fingers = new ModelPart[4];
    private final ModelPart thumb;

    public CrawlingHandModel(ModelPart root) {
        this.root = root;
        this.arm = root.getChild("arm");
        // These child names must match the ones given in create.
        for (int i = 0; i < 4; i++) fingers[i] = arm.getChild("finger" + i);
        this.thumb = arm.getChild("thumb");
    }

    public static LayerDefinition create(int u, int v) {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        // a 4x4x12 arm, turned to lie along the ground
        var arm = root.addOrReplaceChild("arm", CubeListBuilder.create()
                        .texOffs(u, v).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.offsetAndRotation(0.0F, 22.0F, 6.0F, -1.5707964F, 0.0F, 0.0F));
        // The fingers sit at x = -1.5, -0.5, 0.5 and 1.5, spread across the 4-wide arm at its far
        // end (y = 12).
        for (int i = 0; i < 4; i++)
            arm.addOrReplaceChild("finger" + i, CubeListBuilder.create()
                            .texOffs(u, v + 12).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                    PartPose.offset(-1.5F + i, 12.0F, 1.5F));
        // the thumb, on the side of the hand, a little short of the fingers
        arm.addOrReplaceChild("thumb", CubeListBuilder.create()
                        .texOffs(u, v + 12).addBox(-0.5F, 0.0F, -0.5F, 1.0F, 2.5F, 1.0F),
                PartPose.offset(2.0F, 9.5F, 1.5F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(CrawlingHand hand, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // fingers stride with the walk and wriggle slightly with age
        float walk = Math.min(1.0F, limbSwingAmount * 1.6F);
        float t = limbSwing * 1.8F;
        for (int i = 0; i < 4; i++) {
            // Each finger runs a quarter cycle behind the one before, so they ripple instead of
            // moving together.
            float phase = t + i * (float) Math.PI / 2.0F;
            fingers[i].xRot = Mth.sin(phase) * 0.8F * walk + Mth.sin(ageInTicks * 0.13F + i * 1.7F) * 0.12F;
            // This is a fixed fan of -0.21, -0.07, 0.07 and 0.21 radians from the first finger to
            // the last.
            fingers[i].zRot = (i - 1.5F) * 0.14F;
        }
        thumb.zRot = 0.75F + Mth.cos(t) * 0.3F * walk;
        // The thumb is half a cycle out of step with the first finger's stride.
        thumb.xRot = Mth.sin(t + (float) Math.PI) * 0.5F * walk;
        // the arm sways and bobs with each stride
        arm.yRot = Mth.sin(t * 0.5F) * 0.14F * walk;
        // 22 is the arm's rest height from create; the arm only lifts, by up to 0.7 at full walk,
        // twice per cycle of t.
        arm.y = 22.0F - Math.abs(Mth.sin(t)) * 0.7F * walk;
    }
}
