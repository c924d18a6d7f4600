/*
 * Checks DeathCamera.afterSetup on the live client camera. setUp runs vanilla Camera.setup and
 * then the hook, in that order, so each check sees the camera as the hook left it. While alive,
 * the camera sits at the player's eyes, level and attached. Once dead, with eyes closing at death
 * switched off, it is detached and pitched down past 30 degrees. A stone floor is laid under the
 * player first, and the setting is restored in finally.
 */
package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class DeathCameraOnClientTest {
    /** Camera.setup, then the death camera's hook as CameraDeathMixin calls it at setup's end. */
    private static Camera setUp() {
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera is set up in first person, not reversed, at partial tick 1, matching the
        // getEyePosition(1F) it is compared with.
        camera.setup(mc.level, mc.player, false, false, 1F);
        DeathCamera.afterSetup(camera, mc.player);
        return camera;
    }

    /** A standing player's view is vanilla's; once he dies, with the eyes closing at death off, the camera leaves him and looks down at his ragdoll. */
    @Test
    void theDeathCameraFollowsTheDeadPlayersRagdollAndLeavesAStandingPlayersView() {
        ClientLevel level = ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        for (int x = -4; x <= 4; x++) for (int z = -6; z <= 2; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        frame();
        Camera camera = setUp();
        assertEquals(mc.player.getEyePosition(1F), camera.getPosition());
        // The fresh player looks level, so a pitch of 0 shows the hook left the view untouched.
        assertEquals(0F, camera.getXRot());
        assertFalse(camera.isDetached());

        VisceralConfig.CLIENT.deathEyesClose.set(false);
        try {
            mc.player.setHealth(0);
            VisceralHooks.client().onDyingTick(mc.player);
            frame();
            setUp();
            assertTrue(camera.isDetached());
            // A positive pitch looks downward, so anything above 30 degrees means the camera aims
            // below the horizon at the body.
            assertTrue(camera.getXRot() > 30F, "looks down at the body: " + camera.getXRot());
        } finally {
            VisceralConfig.CLIENT.deathEyesClose.set(true);
        }
    }
}
