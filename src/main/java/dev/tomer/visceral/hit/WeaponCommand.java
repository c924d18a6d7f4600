/*
 * Registers /visceral weapon for permission level 2 and above, and reports on the executing
 * player's main-hand item as plain text lines. lines gives the item id, any forced cut or player
 * setting, the reading's explanation, a blunt profile if one exists, then one line per layer vote
 * with its confidence.
 */
package dev.tomer.visceral.hit;

import com.mojang.brigadier.CommandDispatcher;

import dev.tomer.visceral.adapt.WeaponLook;
import dev.tomer.visceral.adapt.WeaponReading;
import dev.tomer.visceral.compat.LrTacticalMelee;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The {@code /visceral weapon} command: what is in the hand, what it was read as, and
 * why, layer by layer.
 */
public final class WeaponCommand {
    private WeaponCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("visceral")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("weapon").executes(c -> {
                    // getPlayerOrException makes the command fail for a source that is not a
                    // player, such as the console.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    for (String line : lines(p.getMainHandItem())) {
                        // Each line goes out as its own message; false keeps it from being
                        // broadcast to other operators.
                        c.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    return 1;
                })));
    }

    public static List<String> lines(ItemStack stack) {
        List<String> out = new ArrayList<>();
        if (stack.isEmpty()) {
            out.add("Bare hands: blunt (a fist's bruise).");
            return out;
        }
        // String.valueOf keeps a null registry key printable.
        out.add(ChatFormatting.GOLD + String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())) + ChatFormatting.RESET);

        WeaponType type = WeaponType.of(stack);
        WeaponOverrides.Cut forced = WeaponOverrides.of(stack);
        String lrMelee = LrTacticalMelee.meleeId(stack);
        // The lrtactical wording is used only when the override equals the cut LrTacticalMelee
        // reports for this item; any other override is named as a weaponOverrides setting, and a
        // player setting is shown only when there is no override.
        if (forced != null && lrMelee != null && LrTacticalMelee.cut(stack) == forced) {
            out.add("lrtactical melee weapon " + lrMelee + " (lrtacticalWeapons, else its name): "
                    + forced.name().toLowerCase(Locale.ROOT));
        } else if (forced != null) {
            out.add("weaponOverrides sets its cut: " + forced.name().toLowerCase(Locale.ROOT));
        } else if (WeaponType.playerSet(stack)) {
            out.add("Set in the Mobs and weapons screen: " + WeaponReading.typeWord(type));
        }

        WeaponReading.Reading r = WeaponLook.reading(stack);
        out.addAll(r.explain());
        // When the effective type differs from the reading, the reading's lines stay and this note
        // says which one wins.
        if (type != r.type()) {
            out.add("(it strikes as " + WeaponReading.typeWord(type) + ": the setting above wins)");
        }

        BluntMath.Profile p = BluntBlows.profile(stack);
        if (p != null) {
            out.add(String.format(Locale.ROOT,
                    "as a blunt weapon: %s head, weight %.2f%s%s",
                    p.head().name().toLowerCase(Locale.ROOT), p.weight(),
                    BluntMath.heavy(p) ? " (heavy)" : "",
                    BluntMath.punctures(p.head()) ? ", punctures and bleeds" : ""));
        }

        out.add(ChatFormatting.GRAY + "every layer:" + ChatFormatting.RESET);
        for (WeaponReading.Vote v : r.votes()) {
            StringBuilder b = new StringBuilder(" - ")
                    .append(v.layer().label)
                    .append(String.format(Locale.ROOT, " (%.0f%%): ", 100 * v.confidence()));
            if (v.type() != null) b.append(WeaponReading.typeWord(v.type())).append("; ");
            if (v.head() != null) b.append(v.head().name().toLowerCase(Locale.ROOT)).append(" head; ");
            // A NaN or infinite weight is left out of the line.
            if (Double.isFinite(v.weight())) b.append(String.format(Locale.ROOT, "weight %.2f; ", v.weight()));
            b.append(v.why());
            out.add(b.toString());
        }
        return out;
    }
}
