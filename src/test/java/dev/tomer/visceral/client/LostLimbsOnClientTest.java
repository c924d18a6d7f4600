/*
 * Checks that a zombie whose left arm was already lost when it first came into view throws no arm
 * off when it is drawn. The limb packet arrives before any draw, a level render stage is posted,
 * and one body draw runs begin, pose and end. The test then expects the loose debris list to be
 * empty.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.draw.BodyDraw;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.net.LimbPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LostLimbsOnClientTest {
    /** A zombie that comes into view already one-armed throws no arm off when it is first drawn. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aLimbLostBeforeTheEntityCameIntoViewIsNotThrownAgain() {
        ClientLevel level = ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        // Clears debris from earlier tests so that the empty check at the end only sees what this
        // draw throws.
        RagdollManager.get().loose.clear();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 64, 2);
        level.addFreshEntity(zombie);
        // The loss reaches the client by packet, as for an entity that enters view already hurt,
        // before any frame has drawn it.
        VisceralHooks.client().onLimbPacket(new LimbPacket(zombie.getId(), BodyRegion.LEFT_ARM.bit()));
        // Only the low four bits are compared, and the left arm must be the one set.
        assertEquals(BodyRegion.LEFT_ARM.bit(), Combat.lostLimbs(zombie) & 0xF);

        HumanoidModel model = (HumanoidModel) ((LivingEntityRenderer<?, ?>) mc.getEntityRenderDispatcher().getRenderer(zombie)).getModel();
        // Posts the AFTER_SKY level stage with identity matrices, a fresh frustum and partial tick
        // 1, so the draw runs inside a level pass.
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, mc.levelRenderer,
                new Matrix4f(), new Matrix4f(), 0, 1F, mc.gameRenderer.getMainCamera(), new Frustum()));
        // begin and end are paired in try/finally, so BodyDraw's current context is closed even if
        // posing throws.
        BodyDraw.begin(BodyDraw.context(zombie));
        try {
            model.setupAnim(zombie, 0F, 0F, 0F, 0F, 0F);
            // Flipped as the living renderer flips a model before posing it.
            PoseStack stack = new PoseStack();
            stack.scale(-1F, -1F, 1F);
            BodyDraw.posed(BodyDraw.current(), model, stack);
        } finally {
            BodyDraw.end(BodyDraw.current());
        }
        // Any loose piece here would be the arm, thrown again although it was lost before the
        // first draw.
        assertTrue(RagdollManager.get().loose.isEmpty(), "an arm lost on arrival was thrown as debris");
    }
}
