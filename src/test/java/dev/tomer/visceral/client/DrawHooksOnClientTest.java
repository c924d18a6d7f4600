package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.SizePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DrawHooksOnClientTest {
    /** A zombie grown by three doses is drawn at 2.83 between its draw's events and put back after; a normal one at 1. */
    @Test
    void aGrownBodyIsDrawnAtItsSize() {
        ClientLevel level = ClientStarted.joined();
        Zombie grown = new Zombie(EntityType.ZOMBIE, level), normal = new Zombie(EntityType.ZOMBIE, level);
        level.addFreshEntity(grown);
        level.addFreshEntity(normal);
        SizePacket.onClient.accept(new SizePacket(grown.getId(), 2.83F, Float.NaN));
        assertEquals(2.83F, drawnScale(grown), 1e-4F);
        assertEquals(1F, drawnScale(normal), 1e-4F);
    }

    /**
     * A slime, jelly by the mod's shipped profile, is drawn with its squash blanked and has it back after; a zombie is
     * drawn. (A slime gets its gel, which cancels its draw, only from a pose the game's model mixins capture.)
     */
    @Test
    void aJellySlimeIsDrawnUnsquashed() {
        ClientLevel level = ClientStarted.joined();
        Slime slime = new Slime(EntityType.SLIME, level);
        level.addFreshEntity(slime);
        slime.squish = 0.5F;
        slime.oSquish = 0.25F;
        float[] during = new float[2];
        assertTrue(draw(slime, new PoseStack(), () -> { during[0] = slime.squish; during[1] = slime.oSquish; }));
        assertArrayEquals(new float[] {0, 0}, during);
        assertArrayEquals(new float[] {0.5F, 0.25F}, new float[] {slime.squish, slime.oSquish});
        assertTrue(draw(new Zombie(EntityType.ZOMBIE, level), new PoseStack(), () -> {}));
    }

    /** A world pose stack left two poses deep is evened before the level renderer's check, and left with repairPoseStack off. */
    @Test
    void theWorldPoseStackIsEvenedBeforeTheCheck() {
        ClientStarted.printed();
        PoseStack poses = twoDeep();
        PoseStacks.evenBeforeCheck(poses);
        assertTrue(poses.clear());
        VisceralConfig.CLIENT.repairPoseStack.set(false);
        try {
            poses = twoDeep();
            PoseStacks.evenBeforeCheck(poses);
            assertFalse(poses.clear());
        } finally {
            VisceralConfig.CLIENT.repairPoseStack.set(true);
        }
    }

    private static PoseStack twoDeep() {
        PoseStack poses = new PoseStack();
        poses.pushPose();
        poses.pushPose();
        return poses;
    }

    /** The living draw as the game's renderer posts it: Pre, then, unless that is canceled, the draw and Post. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean draw(LivingEntity entity, PoseStack poses, Runnable body) {
        Minecraft mc = Minecraft.getInstance();
        LivingEntityRenderer renderer = (LivingEntityRenderer) mc.getEntityRenderDispatcher().getRenderer(entity);
        MultiBufferSource buffers = mc.renderBuffers().bufferSource();
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre(entity, renderer, 1F, poses, buffers, LightTexture.FULL_BRIGHT))) return false;
        body.run();
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post(entity, renderer, 1F, poses, buffers, LightTexture.FULL_BRIGHT));
        return true;
    }

    private static float drawnScale(LivingEntity entity) {
        PoseStack poses = new PoseStack();
        float[] scale = new float[1];
        assertTrue(draw(entity, poses, () -> scale[0] = poses.last().pose().getScale(new Vector3f()).x));
        assertTrue(poses.clear(), "the draw's pose is popped after it");
        return scale[0];
    }
}
