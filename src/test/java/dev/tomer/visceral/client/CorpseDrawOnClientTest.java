package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseDrawOnClientTest {
    /** A zombie killed in the air before the local player: its corpse is drawn in the level render, and a punch at it is taken. */
    @Test
    void aCorpseMadeOnTheClientIsDrawnAndAPunchWoundsIt() {
        ClientStarted.printed();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(new Connection()));
        mc.player.setPos(0, 64, -2);
        level.addFreshEntity(mc.player);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 66, 0);
        level.addFreshEntity(zombie);
        zombie.setHealth(0);
        VisceralHooks.client().onDyingTick(zombie);
        Corpse corpse = RagdollManager.get().corpseOf(zombie);
        assertNotNull(corpse);

        int unwound = PoseStacks.unwound();
        frame(mc);
        frame(mc);
        assertEquals(RenderState.frame, corpse.drawnFrame);
        assertEquals(unwound, PoseStacks.unwound(), "a draw that went well put nothing right");

        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));
        assertFalse(VoxelDamage.hasPending(zombie));
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        assertTrue(VoxelDamage.hasPending(zombie));
    }

    /** One frame as the host runs it: a client tick, then the render tick around the level render's stages. */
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
