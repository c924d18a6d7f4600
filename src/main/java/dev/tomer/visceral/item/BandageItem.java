/*
 * Lets a player spend a bandage on bleeding, either on themselves or on another living target, by
 * holding use for HOLD_TICKS. The chosen target is carried from start to finish in the static
 * TARGETS map, keyed by player UUID. use() clears the entry for a self wrap, while
 * onEntityInteract or beginOn store a target id before startUsingItem. finishUsingItem removes the
 * entry, resolves the target (or falls back to the player) and passes it to Bandages.apply.
 * releaseUsing and onLogout drop the entry so a later finish never aims at an old target.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A bandage: treats bleeding - hold it and finish the wrap. Two ways
 * to apply:
 *
 * <ul>
 *   <li><b>Self</b>: right-click to start the ~1.5s "wrap"; the finish
 *       applies it unless there is nothing to treat.</li>
 *   <li><b>Heal others</b>: shift-right-click a player or a tamed animal
 *       (wolf, cat, parrot, horse) and hold - the finish bandages THEM
 *       (within reach at the end). Unowned animals are untouched here so
 *       feeding/mount logic works as usual.</li>
 * </ul>
 *
 * One bandage is used up on a successful finish (not in creative).
 */
public final class BandageItem extends Item {

    /** ~1.5s wrap. */
    public static final int HOLD_TICKS = 30;
    /** Reach for the heal-others finish (slightly past melee). */
    private static final double REACH = 5.0;

    /** playerUUID -> bandaged entity id, for heal-others (transient). */
    private static final Map<UUID, Integer> TARGETS = new ConcurrentHashMap<>();

    public BandageItem(Item.Properties props) { super(props); }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.translatable("item.visceral.bandage.desc").withStyle(ChatFormatting.GRAY));
        out.add(Component.translatable("item.visceral.bandage.hold").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return HOLD_TICKS; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BRUSH; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A stale entry from an earlier shift-click would otherwise redirect this wrap's finish to
        // that entity.
        TARGETS.remove(player.getUUID()); // self-heal mode
        player.startUsingItem(hand);
        if (!level.isClientSide()) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.7f, 1.1f);
        }
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingUseDuration) {
        // Fires on remaining counts that are multiples of ten, such as 20 and 10, but never on 0;
        // the pitch is randomised between 0.9 and 1.2.
        if (!level.isClientSide() && remainingUseDuration % 10 == 0 && remainingUseDuration > 0) {
            level.playSound(null, user.getX(), user.getY(), user.getZ(),
                    SoundEvents.WOOL_STEP, SoundSource.PLAYERS, 0.5f, 0.9f + level.random.nextFloat() * 0.3f);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // All treatment runs on the server and only for server players; the client and any other
        // user get the stack back unchanged.
        if (level.isClientSide() || !(user instanceof ServerPlayer player)) return stack;

        // Using remove rather than get makes each stored target single-use.
        Integer targetId = TARGETS.remove(player.getUUID());
        LivingEntity target = player;
        if (targetId != null) {
            Entity e = level.getEntity(targetId);
            // The target may have unloaded, died or moved off. Squared distance is compared with
            // REACH squared, 25, so 4.9 blocks (24.01) passes and 5.1 blocks (26.01) fails; a
            // failure shows no message and consumes nothing.
            if (!(e instanceof LivingEntity le) || !le.isAlive()
                    || le.distanceToSqr(player) > REACH * REACH) {
                return stack; // not applied; don't consume
            }
            target = le;
        }

        Bandages.Result r = Bandages.apply(target);
        // Shows an action-bar message, using the self key when the target is the player.
        if (!r.any()) {
            player.displayClientMessage(Component.translatable(
                    target == player ? "visceral.bandage.nothing_self" : "visceral.bandage.nothing",
                    target.getDisplayName()), true);
            return stack; // not consumed
        }

        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 0.8f, 1.0f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 0.5f, 1.3f);
        // The cooldown and consumption happen only after a successful apply; creative players
        // (instabuild) keep the bandage.
        player.getCooldowns().addCooldown(this, 10);
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return stack;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Runs when use stops before the hold completes, so finishUsingItem never gets to remove
        // the entry itself.
        TARGETS.remove(user.getUUID()); // cancelled wrap
    }

    /** A living target you may heal by bandaging: any player, or a tamed animal. */
    public static boolean bandageable(Entity target) {
        // Dead or non-living entities are rejected first; horses are checked through
        // AbstractHorse.isTamed because they are not TamableAnimal.
        if (!(target instanceof LivingEntity le) || !le.isAlive()) return false;
        return target instanceof Player
                || (target instanceof TamableAnimal t && t.isTame())
                || (target instanceof AbstractHorse h && h.isTamed());
    }

    /**
     * Shift-right-click someone with the bandage in hand -> start the
     * heal-others wrap on them. Replaces the vanilla tame/feed interaction.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        Player player = event.getEntity();
        // Each early return leaves the event untouched, so interactions without the bandage,
        // without sneaking or with a non-bandageable entity proceed normally.
        if (!(stack.getItem() instanceof BandageItem)) return;
        if (!player.isShiftKeyDown()) return;
        Entity target = event.getTarget();
        if (!bandageable(target)) return;

        // The target is recorded only on the server, where finishUsingItem reads it; both sides
        // still start using the item so the hold runs on each.
        if (!event.getLevel().isClientSide()) {
            TARGETS.put(player.getUUID(), target.getId());
            event.getLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.WOOL_HIT, SoundSource.PLAYERS, 0.7f, 1.1f);
        }
        player.startUsingItem(event.getHand());
        event.setCanceled(true);
        // Reports success on the client and consume on the server.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
    }

    /** Start a wrap on a specific entity. */
    public static void beginOn(Player player, InteractionHand hand, LivingEntity target) {
        // Skips onEntityInteract's sneak and bandageable checks, so the caller decides whether the
        // target is valid; reach and liveness are still checked at the finish.
        TARGETS.put(player.getUUID(), target.getId());
        player.startUsingItem(hand);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the pending target of a player who leaves, so the map keeps no entries for
        // offline players.
        TARGETS.remove(event.getEntity().getUUID());
    }
}
