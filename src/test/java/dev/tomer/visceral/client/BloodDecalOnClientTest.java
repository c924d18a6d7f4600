package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.dummy.TestDummy;
import dev.tomer.visceral.dummy.VisceralEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BloodDecalOnClientTest {
    /** A punch at a test dummy's corpse on a stone floor throws blood drops, which fall as the particle engine ticks and stain the floor. */
    @Test
    void aPunchedCorpsesBloodLeavesADecalOnTheBlocks() {
        ClientLevel level = ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        TestDummy dummy = new TestDummy(VisceralEntities.TEST_DUMMY.get(), level);
        dummy.setPos(0, 64, 0);
        level.addFreshEntity(dummy);
        dummy.setHealth(0);
        VisceralHooks.client().onDyingTick(dummy);
        Corpse corpse = RagdollManager.get().corpseOf(dummy);
        assertNotNull(corpse);
        frame();
        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));
        int stains = DecalManager.count();

        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        for (int tick = 0; tick < 60; tick++) mc.particleEngine.tick();
        assertTrue(DecalManager.count() > stains);
    }

    /** Blood run down a wall falls onto a glass ledge under it while pools are at their cap: the splat it lands as wraps over the ledge and starts a drip there, in the tick that runs the drips. */
    @Test
    void aDripFallingOntoALedgeAtThePoolCapLeavesTheTickRunning() {
        ClientLevel level = ClientStarted.joined();
        level.setBlock(new BlockPos(0, 65, 0), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1, 64, 0), Blocks.GLASS.defaultBlockState(), 3);
        for (int x = -6; x <= -3; x++) for (int z = 3; z <= 6; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        double now = RenderState.now();
        for (int tick = 0; tick < 200; tick++, now += 0.05) {
            for (int pool = 0; pool < 160; pool++) DecalManager.addPool(new Vec3(-5.5 + pool % 3, 64, 3.5 + pool / 3 % 3), 2F, 0x8A0303, now);
            if (tick < 40) DecalManager.addSplat(new Vec3(1, 65.1, 0.03), Direction.EAST, 0.5F, 0x8A0303, now);
            // Called as the client tick calls it, without the guard that would log and swallow a failure.
            DecalManager.tick(now);
        }
        assertTrue(DecalManager.count() > 0);
    }
}
