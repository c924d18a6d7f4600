/*
 * The /visceral armour command and the reports it turns on. The command toggles the running
 * player in WATCHING; while on, every blow that player deals or takes is told in chat as armour
 * resolved it: the cell struck and its integrity before and after, the tier, the share reaching
 * the flesh, the force felt, the wound, and whether the blow went through a hole, or why no spot
 * was found. WATCHING is emptied when the server stops.
 */
package dev.tomer.visceral.combat.armour;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** {@code /visceral armour}: tells the running player how armour met each blow. */
public final class ArmourDebug {
    private ArmourDebug() {}

    /** The players who have reports on. */
    private static final Set<UUID> WATCHING = ConcurrentHashMap.newKeySet();

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("visceral").requires(s -> s.hasPermission(2))
                .then(Commands.literal("armour").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // add returns false when the player was already watching, which turns it off.
                    boolean on = WATCHING.add(p.getUUID()) || !WATCHING.remove(p.getUUID());
                    c.getSource().sendSuccess(() -> Component.literal("Armour reports " + (on ? "on" : "off")), false);
                    return 1;
                })));
    }

    /**
     * A blow met at a located spot.
     *
     * @param cell the cell struck, or null where no plate stood
     * @param holed whether it went through an open hole
     * @param tier the plate's tier, or null
     */
    public static void report(@Nullable Entity by, LivingEntity target, @Nullable ArmourCells.Cell cell, int before,
                              int after, ArmourCells.Outcome o, boolean holed, @Nullable String tier) {
        if (cell == null) {
            tell(by, target, "no plate there, the flesh takes it");
            return;
        }
        tell(by, target, cellLine(cell, before, after, tier) + outcome(o) + (holed ? ", through a hole" : ""));
    }

    /** A blow met where the piece's cell was worked out from the blow's direction, with no spot. */
    public static void spotless(@Nullable Entity by, LivingEntity target, ArmourCells.Cell cell, int before, int after,
                                ArmourCells.Outcome o, String tier) {
        tell(by, target, cellLine(cell, before, after, tier) + outcome(o) + " (no spot: cell from the blow's direction)");
    }

    /**
     * A blow no spot was found for.
     *
     * @param covered whether a piece covers it, judged as a whole
     */
    public static void noSpot(@Nullable Entity by, LivingEntity target, boolean covered) {
        tell(by, target, covered ? "no spot, the piece over it is judged whole" : "no spot and no piece over it");
    }

    /** The wound the blow is shown with. */
    public static void shown(@Nullable Entity by, LivingEntity target, ArmourCells.Gore gore) {
        tell(by, target, "shown as " + gore.name().toLowerCase(Locale.ROOT));
    }

    private static String cellLine(ArmourCells.Cell cell, int before, int after, @Nullable String tier) {
        return cell.label() + " " + before + " -> " + after + (tier != null ? " (" + tier + ")" : "");
    }

    private static String outcome(ArmourCells.Outcome o) {
        return String.format(Locale.ROOT, ", flesh %.0f%%, force %.0f%%, %s%s", o.flesh() * 100, o.force() * 100,
                o.gore().name().toLowerCase(Locale.ROOT), o.deflect() ? ", glanced off" : "");
    }

    /** Sends the line to the attacker and to the one struck, each only while watching. */
    private static void tell(@Nullable Entity by, LivingEntity target, String line) {
        if (WATCHING.isEmpty()) return;
        Component text = Component.literal("[armour] " + target.getName().getString() + ": " + line);
        if (by instanceof ServerPlayer p && WATCHING.contains(p.getUUID())) p.sendSystemMessage(text);
        if (target != by && target instanceof ServerPlayer p && WATCHING.contains(p.getUUID())) p.sendSystemMessage(text);
    }
}
