package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CorpseGrabOnClientTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void buttonsUp() {
        mouse(mc.options.keyUse, GLFW.GLFW_RELEASE);
        mouse(mc.options.keyAttack, GLFW.GLFW_RELEASE);
        frame();
    }

    /** The use button coming up drops the corpse it grabbed. */
    @Test
    void aGrabbedCorpseIsLetGoWhenTheUseButtonComesUp() {
        grabbed();
        mouse(mc.options.keyUse, GLFW.GLFW_RELEASE);
        frame();
        assertFalse(CorpseDrag.isHolding());
    }

    /**
     * The attack button held on a held corpse over part of a charge keeps it held and charging, and its
     * release throws it harder than a bare click does.
     */
    @Test
    void aHeldAttackThrowsTheHeldCorpseHarderThanAClick() throws InterruptedException {
        double click = thrown(0);
        buttonsUp();
        double charged = thrown(6);
        assertTrue(charged > click, "thrown at " + charged + " after a hold, at " + click + " after a click");
    }

    /** The speed a grabbed corpse is thrown at, the attack button held over this many ticks of 50 ms. */
    private double thrown(int ticks) throws InterruptedException {
        Zombie zombie = grabbed();
        mouse(mc.options.keyAttack, GLFW.GLFW_PRESS);
        for (int tick = 0; tick < ticks; tick++) {
            Thread.sleep(50);
            frame();
            assertTrue(CorpseDrag.isHolding());
            assertTrue(ThrowCharge.charging());
        }
        mouse(mc.options.keyAttack, GLFW.GLFW_RELEASE);
        frame();
        assertFalse(CorpseDrag.isHolding());
        assertTrue(CorpseDrag.justThrown(zombie.getId()));
        return RagdollManager.get().corpseOf(zombie).mainBody().vel.length();
    }

    /** A zombie's corpse before the local player, grabbed with the use button held on it. */
    private Zombie grabbed() {
        ClientLevel level = ClientStarted.joined();
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.setPos(0, 65, 0);
        level.addFreshEntity(zombie);
        zombie.setHealth(0);
        VisceralHooks.client().onDyingTick(zombie);
        Corpse corpse = RagdollManager.get().corpseOf(zombie);
        assertNotNull(corpse);
        Vector3d at = corpse.mainBody().pos;
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, new Vec3(at.x, at.y, at.z));

        mouse(mc.options.keyUse, GLFW.GLFW_PRESS);
        MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, InteractionHand.MAIN_HAND));
        frame();
        assertTrue(CorpseDrag.isHolding());
        return zombie;
    }

    /** The mouse button bound to this mapping pressed or released, through the game's mouse handler. */
    private void mouse(KeyMapping mapping, int action) {
        mc.mouseHandler.onPress(mc.getWindow().getWindow(), mapping.getKey().getValue(), action, 0);
    }

}
