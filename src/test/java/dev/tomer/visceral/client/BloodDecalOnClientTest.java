package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.dummy.TestDummy;
import dev.tomer.visceral.dummy.VisceralEntities;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BloodDecalOnClientTest {
    /** A punch at a test dummy's corpse on a stone floor throws blood drops, which fall as the particle engine ticks and stain the floor. */
    @Test
    void aPunchedCorpsesBloodLeavesADecalOnTheBlocks() {
        ClientStarted.printed();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(new Connection()));
        mc.player.setPos(0, 64, -2);
        level.addFreshEntity(mc.player);
        TestDummy dummy = new TestDummy(VisceralEntities.TEST_DUMMY.get(), level);
        dummy.setPos(0, 64, 0);
        level.addFreshEntity(dummy);
        dummy.setHealth(0);
        VisceralHooks.client().onDyingTick(dummy);
        Corpse corpse = RagdollManager.get().corpseOf(dummy);
        assertNotNull(corpse);
        frame(mc);
        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));
        int stains = DecalManager.count();

        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        for (int tick = 0; tick < 60; tick++) mc.particleEngine.tick();
        assertTrue(DecalManager.count() > stains);
    }

    /** One frame as the host runs it, so the corpse is drawn and may be punched. */
    private static void frame(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, DeltaTracker.ONE));
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.level, mc.player, false, false, 1F);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, mc.levelRenderer, new Matrix4f(), new Matrix4f(),
                    0, 1F, camera, new Frustum()));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, DeltaTracker.ONE));
    }
}
