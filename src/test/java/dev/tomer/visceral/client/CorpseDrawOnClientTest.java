/*
 * Client tests of corpses made by running VisceralHooks.client().onDyingTick on an entity at zero
 * health, after which RagdollManager holds the corpse. The first renders two frames and expects
 * the corpse to have been drawn in the latest one, with the PoseStacks unwound count unchanged. It
 * then aims the player's eyes at the corpse's main body and clicks the left button through the
 * mouse handler, which must queue pending voxel damage. The second expects a slime's corpse to be
 * jelly and a zombie's not.
 */
package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseDrawOnClientTest {
    /** A zombie killed in the air before the local player: its corpse is drawn in the level render, and a punch at it is taken. */
    @Test
    void aCorpseMadeOnTheClientIsDrawnAndAPunchWoundsIt() {
        ClientLevel level = ClientStarted.joined();
        Minecraft mc = Minecraft.getInstance();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 66, 0);
        level.addFreshEntity(zombie);
        // Health must reach 0 before the dying-tick hook runs, since that hook is what makes the
        // corpse checked below.
        zombie.setHealth(0);
        VisceralHooks.client().onDyingTick(zombie);
        Corpse corpse = RagdollManager.get().corpseOf(zombie);
        assertNotNull(corpse);

        // The count is read before any frame, so any change made while drawing the corpse fails
        // the check below.
        int unwound = PoseStacks.unwound();
        frame();
        frame();
        // drawnFrame must equal the current RenderState.frame, which means the corpse was drawn in
        // the last rendered frame, not only an earlier one.
        assertEquals(RenderState.frame, corpse.drawnFrame);
        assertEquals(unwound, PoseStacks.unwound(), "a draw that went well put nothing right");

        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));
        // Nothing is pending before the click, so the pending damage found afterwards can only
        // come from the click.
        assertFalse(VoxelDamage.hasPending(zombie));
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
        assertTrue(VoxelDamage.hasPending(zombie));
    }

    /** A slime dying on the client gets a jelly corpse from the mod's shipped profile; a zombie beside it a plain one. */
    @Test
    void aSlimeDiesAsJellyAndAZombieAsAPlainBody() {
        ClientLevel level = ClientStarted.joined();
        Slime slime = new Slime(EntityType.SLIME, level);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        slime.setPos(0, 64, 2);
        zombie.setPos(2, 64, 2);
        // Both bodies pass through the same add, zero-health and dying-tick steps, so only their
        // entity type can decide the jelly flag.
        for (LivingEntity body : new LivingEntity[] {slime, zombie}) {
            level.addFreshEntity(body);
            body.setHealth(0);
            VisceralHooks.client().onDyingTick(body);
        }
        assertTrue(RagdollManager.get().corpseOf(slime).jelly);
        assertFalse(RagdollManager.get().corpseOf(zombie).jelly);
    }
}
