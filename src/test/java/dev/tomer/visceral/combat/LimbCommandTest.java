/*
 * Drives the "/visceral limb" command through the server's command dispatcher and checks both its
 * return count and the limb state that Combat reports afterwards. The first test runs from a
 * source with no entity against a zombie named by its UUID. The second runs as a joined player
 * with no target, first without raised permission and then at level 2, so the command acts on what
 * the player faces. Started.level() supplies the running level. Joined.lines is called once up
 * front to discard the joining messages, and each later call is expected to hold only what arrived
 * since the previous call.
 */
package dev.tomer.visceral.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class LimbCommandTest {
    /**
     * Places a fresh zombie at the given spot with zero yaw and pitch and adds it to the level, so
     * the command can find it by UUID or by sight.
     */
    private static Zombie zombie(ServerLevel level, double x, double y, double z) {
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        zombie.moveTo(x, y, z, 0, 0);
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void anOperatorTakesLimbsOffANamedTargetAndHealsThem() {
        ServerLevel level = Started.level();
        Commands commands = level.getServer().getCommands();
        CommandSourceStack console = new CommandSourceStack(level.getServer(), level, null, Vec3.ZERO, 4, false);
        Zombie z = zombie(level, 40, 64, 40);
        // The leading space makes the UUID a separate argument after the part name.
        String target = " " + z.getUUID();

        // A part name the command does not take yields 0.
        assertEquals(0, commands.performPrefixedCommand(console, "/visceral limb lef_hand" + target));
        // "arms" returns 2, one for each arm taken, and the lost mask is then exactly the two arm
        // bits.
        assertEquals(2, commands.performPrefixedCommand(console, "/visceral limb arms" + target));
        assertEquals(BodyRegion.LEFT_ARM.bit() | BodyRegion.RIGHT_ARM.bit(), Combat.lostLimbs(z));
        // The arms are already gone, so "all" counts only the 2 limbs still on; the "legs" call
        // that follows returns 0, which shows these were the legs.
        assertEquals(2, commands.performPrefixedCommand(console, "/visceral limb all" + target));
        assertEquals(0, commands.performPrefixedCommand(console, "/visceral limb legs" + target));
        assertEquals(0, commands.performPrefixedCommand(console, "/visceral limb tail" + target));
        // "heal" returns 1 when anything was lost and clears the mask to 0; a second heal finds
        // nothing lost and returns 0.
        assertEquals(1, commands.performPrefixedCommand(console, "/visceral limb heal" + target));
        assertEquals(0, Combat.lostLimbs(z));
        assertEquals(0, commands.performPrefixedCommand(console, "/visceral limb heal" + target));
    }

    @Test
    void withNoTargetAPlayerCutsWhatHeLooksAtElseHimself() {
        ServerLevel level = Started.level();
        Commands commands = level.getServer().getCommands();
        ServerPlayer p = Joined.player("Cutter");
        p.moveTo(80, 64, 80, 0, 0);
        Zombie z = zombie(level, 80, 64, 83);
        // Only this source has level 2; the player's plain source below is refused with 0 and the
        // zombie stays whole.
        CommandSourceStack op = p.createCommandSourceStack().withPermission(2);
        Joined.lines(p);

        assertEquals(0, commands.performPrefixedCommand(p.createCommandSourceStack(), "/visceral limb right_leg"));
        assertEquals(0, Combat.lostLimbs(z));
        // At yaw 0 the player faces +z, where the zombie stands 3 blocks away, so with no target
        // the right leg comes off the zombie.
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral limb right_leg"));
        assertEquals(BodyRegion.RIGHT_LEG.bit(), Combat.lostLimbs(z));
        assertTrue(Joined.lines(p).contains("visceral.command.limb.off_one"));

        // Yaw 180 turns the player to face -z, away from the zombie, so the command falls back to
        // the player himself: his left arm is cut to LOWER_AT rather than lost, and the zombie's
        // arm stays WHOLE.
        p.moveTo(80, 64, 80, 180, 0);
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral limb left_forearm"));
        assertEquals(LimbCut.LOWER_AT, Combat.cutLevel(p, BodyRegion.LEFT_ARM));
        assertEquals(LimbCut.WHOLE, Combat.cutLevel(z, BodyRegion.LEFT_ARM));
        assertEquals(List.of("visceral.command.limb.cut"), Joined.lines(p));
    }
}
