package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.client.draw.BodyDraw;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LayerAnchorsOnClientTest {
    /**
     * A zombie that lost its left arm, drawn in the level pass with the hooks its renderer's mixins reach: an item a
     * layer places on the lost arm is skipped, one on the right arm is drawn.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void anItemPlacedOnALostArmIsSkippedAndOneOnAShownArmIsDrawn() {
        ClientLevel level = ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 64, 2);
        level.addFreshEntity(zombie);
        Combat.setClientLost(zombie, BodyRegion.LEFT_ARM.bit());
        HumanoidModel model = (HumanoidModel) ((LivingEntityRenderer<?, ?>) mc.getEntityRenderDispatcher().getRenderer(zombie)).getModel();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, mc.levelRenderer,
                new Matrix4f(), new Matrix4f(), 0, 1F, mc.gameRenderer.getMainCamera(), new Frustum()));

        PoseStack stack = new PoseStack();
        BodyDraw.begin(BodyDraw.context(zombie));
        model.setupAnim(zombie, 0F, 0F, 0F, 0F, 0F);
        BodyDraw.posed(BodyDraw.current(), model, stack);
        BodyDraw.baseDraw(true, null);
        BodyDraw.baseDraw(false, stack);
        BodyDraw.layerStarts();
        try {
            assertFalse(drawnOn(model.leftArm, stack));
            assertTrue(drawnOn(model.rightArm, stack));
        } finally {
            BodyDraw.end(BodyDraw.current());
        }
    }

    /** A layer moves to the part and draws an item there, with LayerAnchors told as ModelPartRenderMixin and LayerAnchorDrawMixin tell it. */
    private static boolean drawnOn(ModelPart part, PoseStack stack) {
        stack.pushPose();
        part.translateAndRotate(stack);
        LayerAnchors.translated(part, stack.last());
        boolean drawn = LayerAnchors.beforeDraw(stack, false);
        if (drawn) LayerAnchors.afterDraw(stack.last());
        stack.popPose();
        return drawn;
    }
}
