/*
 * Handles a player's requests to treat their own injuries on the server. handle maps an action
 * code to an arrow pull in ArrowPulls or to bandage, turns the result into an outcome byte, and
 * always replies with an InjuryListPacket built by snapshot. Bandaging checks the region and the
 * player's state, finds a bandage stack, and asks Bandages to apply it. It then plays sounds, sets
 * the item cooldown and uses up one bandage unless the player has instabuild. The other helpers
 * gather the packet's data: the bandages carried and a bit mask of broken legs read from LegCrawl.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.item.BandageItem;
import dev.tomer.visceral.net.InjuryListPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server side handling of a player's actions on their own injuries: pulling arrows out
 * of yourself (delegated to {@link ArrowPulls}) and applying a bandage. The region sent
 * by the client is checked, and every other condition is read on the server. The outcome
 * byte in the snapshot sent back is only reported to the client.
 */
public final class SelfInjuries {

    /** Ticks of cooldown on the bandage item after a use. */
    static final int BANDAGE_COOLDOWN = 30;

    private SelfInjuries() {
    }

    /**
     * Runs {@code action} (1: pull an arrow, 2: bandage) with {@code arg} and always answers
     * with a snapshot of the player's injuries; an unknown action does nothing.
     */
    public static void handle(ServerPlayer player, byte action, int arg) {
        // Outcome codes: 0 unknown action, 1 pull done, 2 refused; bandage supplies 2 to 5. Every
        // pull result other than REFUSED counts as 1.
        byte outcome = switch (action) {
            case 1 ->
                    ArrowPulls.pullFromSelf(player, arg) == ArrowPulls.Result.REFUSED
                            ? (byte) 2 : (byte) 1;
            case 2 -> bandage(player, arg);
            default -> (byte) 0;
        };
        // Sent even for an unknown action or a refusal, so the client's list is redrawn from
        // server state after every request.
        VisceralNetwork.sendTo(player, snapshot(player, outcome));
    }

    /**
     * Applies a bandage to {@code regionOrdinal} (a {@link BodyRegion} ordinal). Creative
     * players need no bandage and use none up; a bandage that is present still gets its
     * cooldown.
     *
     * @return 2 refused or on cooldown, 3 applied, 4 nothing to bandage, 5 no bandage
     */
    public static byte bandage(ServerPlayer player, int regionOrdinal) {
        // The ordinal comes from the client, so it is range-checked before indexing values(); with
        // n regions, both -1 and n are refused.
        if (regionOrdinal < 0 || regionOrdinal >= BodyRegion.values().length
                || !player.isAlive() || player.isSpectator() || Dying.isDying(player)) {
            return 2;
        }

        ItemStack stack = bandageIn(player);
        // instabuild is the creative-mode ability; with it an empty stack is enough to go on.
        boolean free = player.getAbilities().instabuild;
        if (stack.isEmpty() && !free) {
            return 5;
        }
        // Only checked when a stack exists, since a creative player with no bandage has no item to
        // hold a cooldown.
        if (!stack.isEmpty() && player.getCooldowns().isOnCooldown(stack.getItem())) {
            return 2;
        }

        // Returning 4 here comes before any sound, cooldown or use, so a region with nothing to
        // bandage costs nothing.
        if (!Bandages.applyAt(player, BodyRegion.values()[regionOrdinal])) {
            return 4;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8F, 1.0F);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 0.5F, 1.3F);

        if (!stack.isEmpty()) {
            // The cooldown is keyed by item type, so it blocks every stack of this bandage item,
            // not only this one.
            player.getCooldowns().addCooldown(stack.getItem(), BANDAGE_COOLDOWN);
            if (!free) {
                // One bandage per application; an instabuild player keeps theirs.
                stack.shrink(1);
            }
        }
        return 3;
    }

    /** The first bandage stack found: main hand, then offhand, then the inventory. */
    static ItemStack bandageIn(Player player) {
        // Hands come first, so a held bandage is used before one stored elsewhere.
        for (ItemStack s : new ItemStack[]{player.getMainHandItem(), player.getOffhandItem()}) {
            if (s.getItem() instanceof BandageItem) {
                return s;
            }
        }
        // items holds the main inventory and hotbar, not the offhand or armor slots.
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof BandageItem) {
                return s;
            }
        }
        return ItemStack.EMPTY;
    }

    /** The total number of bandages in the player's inventory and offhand. */
    static int bandages(Player player) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof BandageItem) {
                n += s.getCount();
            }
        }
        ItemStack off = player.getOffhandItem();
        // The offhand is added separately because items does not contain it, while the main hand
        // is already counted among items. For example, 3 in a hotbar slot plus 2 in the offhand
        // gives 5.
        return off.getItem() instanceof BandageItem ? n + off.getCount() : n;
    }

    /** Bit mask of the legs whose share in {@link LegCrawl} has reached 1. */
    public static int brokenLegs(Player player) {
        int mask = 0;
        for (BodyRegion leg : new BodyRegion[]{BodyRegion.LEFT_LEG, BodyRegion.RIGHT_LEG}) {
            // A leg counts at a share of 1 or more; with both legs there the mask is
            // LEFT_LEG.bit() | RIGHT_LEG.bit().
            if (LegCrawl.share(player, leg) >= 1.0F) {
                mask |= leg.bit();
            }
        }
        return mask;
    }

    /**
     * The injury list sent to the player: arrows stuck in them, worn bandages, broken legs,
     * the number of bandages they carry, and the outcome of the last action.
     */
    public static InjuryListPacket snapshot(ServerPlayer player, byte outcome) {
        List<InjuryListPacket.Entry> stuck = new ArrayList<>();
        // Each stuck projectile becomes an entry with its id, region and looks, as ArrowPulls
        // reports them.
        for (ArrowPulls.InSelf s : ArrowPulls.stuckIn(player)) {
            stuck.add(new InjuryListPacket.Entry(s.projectileId(), s.region(), s.looks()));
        }
        // Everything but the outcome is read after the action has run, so the client sees its
        // effect.
        return new InjuryListPacket(stuck, Bandages.worn(player), brokenLegs(player),
                bandages(player), outcome);
    }
}
