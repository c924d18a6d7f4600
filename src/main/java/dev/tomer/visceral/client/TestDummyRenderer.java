/*
 * Renders TestDummy entities as a humanoid built from the zombie model layer, with an armor layer
 * made from the zombie inner and outer armor layers. The body always uses the fixed Steve player
 * skin. The nested model keeps the standard humanoid posing, then re-poses the arms with the
 * zombie arm animation, driven by the dummy's aggressive flag and attack time.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.dummy.TestDummy;
import dev.tomer.visceral.platform.Ids;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

/** The test dummy draws on the zombie model and armor layers, with Steve's skin. */
public final class TestDummyRenderer extends HumanoidMobRenderer<TestDummy, HumanoidModel<TestDummy>> {
    private static final ResourceLocation TEXTURE = Ids.of("minecraft", "textures/entity/player/wide/steve.png");

    public TestDummyRenderer(EntityRendererProvider.Context context) {
        // 0.5F is the shadow radius handed to the mob renderer, and Stance replaces the plain
        // humanoid model so the arm animation below applies.
        super(context, new Stance(context.bakeLayer(ModelLayers.ZOMBIE)), 0.5F);
        // The armor layer uses its own inner and outer zombie armor models, so worn armor fits the
        // zombie-shaped body.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)),
                context.getModelManager()));
    }

    /** Zombies extend their arms; the doll holds them the way a bare zombie does. */
    private static final class Stance extends HumanoidModel<TestDummy> {
        Stance(ModelPart root) {
            super(root);
        }

        @Override
        public void setupAnim(TestDummy dummy, float limbSwing, float limbAmount, float age, float headYaw, float headPitch) {
            super.setupAnim(dummy, limbSwing, limbAmount, age, headYaw, headPitch);
            // Runs after super, so these arm rotations overwrite the ones the base humanoid pose
            // has just set.
            AnimationUtils.animateZombieArms(this.leftArm, this.rightArm, dummy.isAggressive(), this.attackTime, age);
        }
    }

    @Override
    public ResourceLocation getTextureLocation(TestDummy entity) {
        // Every dummy returns the same texture, whatever its state.
        return TEXTURE;
    }
}
