/*
 * Runs the /visceral command tree: register builds a brigadier tree whose help branch sends
 * translated help lines and whose limb branch hands a part word and an optional entity to run. run
 * picks the target, which is the given entity, else the living entity under the sender's crosshair
 * (found by lookedAt), else the sender. It then tries heal, head, partial cuts and whole-limb
 * removal in that order, each answering with a translated success or failure. Every branch returns
 * a positive count on success and 0 on failure, and brigadier reports that number as the command
 * result.
 */
package dev.tomer.visceral.combat;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.tomer.visceral.hit.ServerHitEvents;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /visceral limb <part> [target]} — severs a limb (or several), cuts part of
 * one, takes the head off a restless undead, or with {@code heal} regrows every part.
 * {@code /visceral help} lists the commands.
 *
 * <p>The whole tree sits behind permission level 2. The partial placements —
 * {@code hand}/{@code forearm} for the arms, {@code foot}/{@code shin} for the
 * legs — cut a limb down to a given level instead of removing it.
 */
public final class LimbCommand {

    /**
     * The tab-completions. "arms"/"legs" cover both limbs of a pair; "all" takes
     * all four limbs.
     */
    private static final List<String> PARTS = List.of(
            "left_arm", "right_arm", "left_leg", "right_leg",
            "arms", "legs", "all", "heal", "head",
            "left_hand", "right_hand", "left_forearm", "right_forearm",
            "left_foot", "right_foot", "left_shin", "right_shin");

    private LimbCommand() {
    }

    /**
     * The part argument is a single word, so names joined by underscores parse as one token. The
     * tree has two executes: without a target, run gets null and resolves the entity itself; with
     * one, EntityArgument supplies it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /visceral help lists the sibling commands (/revive, /cripple, etc.) too.
        dispatcher.register(Commands.literal("visceral").requires(s -> s.hasPermission(2))
                .then(Commands.literal("help")
                        .executes(c -> help(c.getSource())))
                .then(Commands.literal("limb")
                        .then(Commands.argument("part", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(PARTS, b))
                                .executes(c -> run(c.getSource(),
                                        StringArgumentType.getString(c, "part"),
                                        null))
                                .then(Commands.argument("target", EntityArgument.entity())
                                        .executes(c -> run(c.getSource(),
                                                StringArgumentType.getString(c, "part"),
                                                EntityArgument.getEntity(c, "target")))))));
    }

    /** Sends each command line as a chat/translatable mini-help block. */
    static int help(CommandSourceStack src) {
        // Each key is appended to visceral.command.help. to form a translation key, and the lines
        // are sent in this order.
        final String[] keys = {
                "help", "limb", "limb_heal", "limb_cut", "limb_head",
                "revive", "cripple", "heal_legs"
        };
        for (String key : keys) {
            // Passing false keeps these lines out of the operator broadcast that the other
            // messages get by passing true.
            src.sendSuccess(() -> Component.translatable("visceral.command.help." + key), false);
        }
        return 1;
    }

    /**
     * Applies {@code part} to {@code given} when one is supplied, otherwise to the
     * living entity the sender is looking at, otherwise to the sender itself.
     */
    public static int run(CommandSourceStack src, String part, @Nullable Entity given) {
        // Resolution order: an explicit target first, then what a player sender is looking at,
        // then the sender. A sender that is not a player skips the look-up, so one with no entity
        // at all ends with e as null.
        Entity e = given;
        if (e == null) {
            Entity self = src.getEntity();
            e = self instanceof ServerPlayer p ? lookedAt(p) : null;
            // Nothing under the crosshair: fall back to the sender itself.
            if (e == null) {
                e = self;
            }
        }
        // The pattern test also rejects null, so a sender with no entity, or a non-living target
        // such as an item, fails here.
        if (!(e instanceof LivingEntity target)) {
            src.sendFailure(Component.translatable("visceral.command.limb.not_living"));
            return 0;
        }

        // Locale.ROOT makes LEFT_ARM match left_arm whatever the server's default locale is.
        String which = part.toLowerCase(Locale.ROOT);

        // Damage is measured before regrow, because regrow would leave nothing to detect. Either a
        // nonzero lostLimbs value or any limb region below WHOLE counts. Regrow still runs when
        // nothing was lost, and then the command reports heal_none and returns 0.
        if (which.equals("heal")) {
            boolean lost = Combat.lostLimbs(target) != 0;
            for (BodyRegion r : BodyRegion.values()) {
                // Only limb regions count as cut.
                lost |= r.isLimb() && Combat.cutLevel(target, r) != LimbCut.WHOLE;
            }
            Combat.regrow(target);
            if (!lost) {
                src.sendFailure(Component.translatable("visceral.command.limb.heal_none", target.getDisplayName()));
                return 0;
            }
            src.sendSuccess(() -> Component.translatable("visceral.command.limb.healed", target.getDisplayName()), true);
            return 1;
        }

        // `head` only applies to a restless undead.
        if (which.equals("head")) {
            // Any other target, including a restless undead that is not a Mob, gets
            // head_only_undead. An undead that is already headless gets head_gone instead, so it
            // is never decapitated twice.
            if (target instanceof Mob mob && RestlessUndead.restless(mob)) {
                if (RestlessUndead.isHeadless(mob)) {
                    src.sendFailure(Component.translatable("visceral.command.limb.head_gone", target.getDisplayName()));
                    return 0;
                }
                RestlessUndead.loseHead(mob, true);
                src.sendSuccess(() -> Component.translatable("visceral.command.limb.head_off", target.getDisplayName()), true);
                return 1;
            }
            src.sendFailure(Component.translatable("visceral.command.limb.head_only_undead"));
            return 0;
        }

        // Partial parts: `hand`/`foot` cut down to the hand level, `forearm`/`shin`
        // to the lower level.
        int cutLevel = which.endsWith("_hand") || which.endsWith("_foot")
                ? LimbCut.HAND_AT
                : (which.endsWith("_forearm") || which.endsWith("_shin") ? LimbCut.LOWER_AT : -1);
        if (cutLevel >= 0 && PARTS.contains(which)) {
            // The default branch covers right_foot and right_shin.
            BodyRegion region = switch (which) {
                case "left_hand", "left_forearm" -> BodyRegion.LEFT_ARM;
                case "right_hand", "right_forearm" -> BodyRegion.RIGHT_ARM;
                case "left_foot", "left_shin" -> BodyRegion.LEFT_LEG;
                default -> BodyRegion.RIGHT_LEG;
            };
            if (!Combat.cutLimb(target, region, cutLevel)) {
                src.sendFailure(Component.translatable("visceral.command.limb.already_gone", target.getDisplayName()));
                return 0;
            }
            // The underscore is swapped for a space, so left_forearm shows as "left forearm" in
            // the message.
            src.sendSuccess(() -> Component.translatable("visceral.command.limb.cut",
                    which.replace('_', ' '), target.getDisplayName()), true);
            return 1;
        }

        List<BodyRegion> regions = switch (which) {
            case "left_arm" -> List.of(BodyRegion.LEFT_ARM);
            case "right_arm" -> List.of(BodyRegion.RIGHT_ARM);
            case "left_leg" -> List.of(BodyRegion.LEFT_LEG);
            case "right_leg" -> List.of(BodyRegion.RIGHT_LEG);
            case "arms" -> List.of(BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM);
            case "legs" -> List.of(BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG);
            case "all" -> List.of(BodyRegion.LEFT_ARM, BodyRegion.RIGHT_ARM, BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG);
            default -> List.of();
        };
        if (regions.isEmpty()) {
            // An unknown word fails with the full PARTS list as a hint.
            src.sendFailure(Component.translatable("visceral.command.limb.which", String.join(", ", PARTS)));
            return 0;
        }

        // off counts only the regions whose removeLimb call returned true, so limbs already gone
        // are not counted. leg records whether any removed region is one the body stands on.
        // legGone is then called once after the loop, even when "all" took two legs.
        int off = 0;
        boolean leg = false;
        for (BodyRegion r : regions) {
            if (Combat.removeLimb(target, r)) {
                off++;
                leg |= BodyPlans.standsOn(target, r);
            }
        }
        if (leg) {
            ServerHitEvents.legGone(target);
        }
        if (off == 0) {
            src.sendFailure(Component.translatable("visceral.command.limb.none_off", target.getDisplayName()));
            return 0;
        }
        // off changes inside the loop, so the lambda needs this effectively final copy. Returning
        // n makes the command result the number of limbs taken, 1 to 4.
        int n = off;
        src.sendSuccess(() -> Component.translatable(
                n == 1 ? "visceral.command.limb.off_one" : "visceral.command.limb.off",
                n, target.getDisplayName()), true);
        return n;
    }

    @Nullable
    private static Entity lookedAt(ServerPlayer p) {
        // The ray runs 32 blocks from the eye along the view. The search box spans the ray and is
        // grown by 1 on every side. The filter skips the player and anything not living, so a miss
        // returns null and run falls back to the sender.
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1F).scale(32.0));
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(p.level(), p, eye, end,
                new AABB(eye, end).inflate(1D), x -> x instanceof LivingEntity && x != p);
        return hit == null ? null : hit.getEntity();
    }
}
