package dev.tomer.visceral.client;

import static dev.tomer.visceral.ClientStarted.frame;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;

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

class CorpseGrabOnClientTest {
    private final Minecraft mc = Minecraft.getInstance();

    @AfterEach
    void buttonsUp() {
        mc.options.keyUse.setDown(false);
        mc.options.keyAttack.setDown(false);
        frame();
    }

    /** The use button coming up drops the corpse it grabbed. */
    @Test
    void aGrabbedCorpseIsLetGoWhenTheUseButtonComesUp() {
        grabbed();
        mc.options.keyUse.setDown(false);
        frame();
        assertFalse(CorpseDrag.isHolding());
    }

    /** An attack while a corpse is held charges a throw, and the attack button's release throws it. */
    @Test
    void aChargedAttackThrowsTheHeldCorpse() {
        Zombie zombie = grabbed();
        mc.options.keyAttack.setDown(true);
        frame();
        assertFalse(CorpseDrag.isHolding());
        assertTrue(CorpseDrag.justThrown(zombie.getId()));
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

        mc.options.keyUse.setDown(true);
        MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, mc.options.keyUse, InteractionHand.MAIN_HAND));
        frame();
        assertTrue(CorpseDrag.isHolding());
        return zombie;
    }

}
