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

}
