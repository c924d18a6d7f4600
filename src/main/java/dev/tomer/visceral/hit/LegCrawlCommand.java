/*
 * Registers the /visceral commands, gated at permission level 2, and carries them out through
 * LegCrawl. cripple pushes the chosen legs past the give-way line with setLegs and counts a target
 * only if it ends up down; the word off is routed to healLegs. healLegs clears every target with
 * LegCrawl.heal and counts those that had shares or were down. Both return their count as the
 * command result and report a failure when it is zero.
 */
package dev.tomer.visceral.hit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /visceral cripple <targets> [how]}: put players on the floor, by both
 * legs or one, or heal them with {@code off}; {@code /visceral heal_legs <targets>}
 * mends their legs.
 *
 * <p>Crippling refuses while leg crawling is off in the config.
 */
public final class LegCrawlCommand {
    private LegCrawlCommand() {}

    /**
     * The accepted how words; the same list feeds the suggestions and the failure message.
     */
    static final List<String> HOW = List.of("legs", "left", "right", "off");

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Without a how argument, cripple downs both legs.
        dispatcher.register(Commands.literal("visceral")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("cripple")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> cripple(c.getSource(),
                        EntityArgument.getPlayers(c, "targets"), "legs"))
                    .then(Commands.argument("how", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(HOW, b))
                        .executes(c -> cripple(c.getSource(),
                            EntityArgument.getPlayers(c, "targets"),
                            StringArgumentType.getString(c, "how"))))))
            // Not gated on the leg crawl config: healing works either way.
            .then(Commands.literal("heal_legs")
                .then(Commands.argument("targets", EntityArgument.players())
                    .executes(c -> healLegs(c.getSource(),
                        EntityArgument.getPlayers(c, "targets")))))
        );
    }

    public static int cripple(CommandSourceStack src, Collection<ServerPlayer> targets,
                              String how) {
        // Matching ignores case, so LEFT works like left.
        String which = how.toLowerCase(Locale.ROOT);
        if (!HOW.contains(which)) {
            src.sendFailure(Component.translatable(
                "visceral.command.cripple.which", String.join(", ", HOW)));
            return 0;
        }
        if (which.equals("off"))
            return healLegs(src, targets);
        // Checked after off, so healing still works while crawling is disabled.
        if (!LegCrawl.on()) {
            src.sendFailure(Component.translatable("visceral.command.cripple.off"));
            return 0;
        }
        int n = 0;
        for (ServerPlayer p : targets) {
            if (!p.isAlive())
                continue;
            // Push the chosen legs past the give-way line, keeping any worse share.
            float[] now = LegCrawl.shares(p);
            // 1.2 is above GIVES_WAY and below KEPT, so one leg alone goes down. Example: with
            // left at 1.5 and right at 0.2, the word legs sets 1.5 and 1.2.
            float through = 1.2f;
            float left = which.equals("right") ? now[0] : Math.max(now[0], through);
            float right = which.equals("left") ? now[1] : Math.max(now[1], through);
            LegCrawl.setLegs(p, left, right);
            // Counts the targets that are down after the change, including any that were already
            // down.
            if (LegCrawl.down(p)) {
                n++;
                src.sendSuccess(() -> Component.translatable(
                    "visceral.command.cripple.done", p.getDisplayName()), true);
            }
        }
        if (n == 0)
            src.sendFailure(Component.translatable("visceral.command.cripple.none"));
        return n;
    }

    /**
     * Heal the targets' legs. Every target is cleared, including its saved
     * shares, whether or not it was down; only hurt ones are counted.
     */
    public static int healLegs(CommandSourceStack src, Collection<ServerPlayer> targets) {
        int n = 0;
        for (ServerPlayer p : targets) {
            float[] now = LegCrawl.shares(p);
            // The hurt check is taken before heal, because the shares read zero afterwards.
            boolean hurt = now[0] > 0f || now[1] > 0f || LegCrawl.down(p);
            LegCrawl.heal(p);
            if (hurt) {
                n++;
                src.sendSuccess(() -> Component.translatable(
                    "visceral.command.heal_legs.done", p.getDisplayName()), true);
            }
        }
        if (n == 0)
            src.sendFailure(Component.translatable("visceral.command.heal_legs.none"));
        return n;
    }

}
