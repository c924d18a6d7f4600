/*
 * Checks that "/visceral armour" toggles armour reports for the operator who runs it. The first
 * call turns reports on, and ArmourDebug.noSpot then sends the player a line naming the target.
 * The second call turns them off, and the next report sends nothing beyond the toggle message.
 */
package dev.tomer.visceral.combat.armour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.Joined;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class ArmourReportsCommandTest {
    @Test
    void anOperatorTurnsArmourReportsOnAndOffForHisOwnBlows() {
        ServerPlayer p = Joined.player("Smith");
        Commands commands = p.getServer().getCommands();
        CommandSourceStack op = p.createCommandSourceStack().withPermission(2);
        // The zombie is never added to the level; only its name appears in the report.
        Zombie z = new Zombie(EntityType.ZOMBIE, p.level());
        // Discards what the player received on joining, so only the command's lines are compared.
        Joined.lines(p);

        // Each toggle returns 1 and announces the new state.
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral armour"));
        ArmourDebug.noSpot(p, z, false);
        assertEquals(List.of("Armour reports on", "[armour] " + z.getName().getString() + ": no spot and no piece over it"),
                Joined.lines(p));
        assertEquals(1, commands.performPrefixedCommand(op, "/visceral armour"));
        ArmourDebug.noSpot(p, z, true);
        // With reports off, the noSpot call adds no line after "Armour reports off".
        assertEquals(List.of("Armour reports off"), Joined.lines(p));
    }
}
