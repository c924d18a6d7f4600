/*
 * Makes the syringe item, which is either empty or holds one Liquid, and injects that liquid after
 * a held use. A use started in the air goes through use(), which checks in turn that the liquid is
 * not retired, that the switch is on, that self-injection is allowed and, for HERO, that the hero
 * check passes, before it starts the hold. A use started on a mob goes through onEntityInteract
 * and beginOn, which store the target's entity id in the shared TARGETS map on the server. When
 * the hold completes, finishUsingItem takes that entry out and injects either the user or the
 * stored target, then used() plays the sound, starts the cooldown and hands back an empty syringe.
 * releaseUsing and onLogout clear the entry so that a stale target never carries over into a later
 * hold, and injectCorpse is a separate server path that needs no hold.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Recipes;
import dev.tomer.visceral.platform.Uses;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.sound.ServerSounds;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A syringe, empty when {@link #liquid} is null. A filled one is held for {@link #HOLD_TICKS} before the dose
 * goes in, either into the user or into the living entity the use was started on.
 */
public final class SyringeItem extends Item {
    /**
     * Returned by getUseDuration for filled syringes, so a dose lands after 20 ticks of holding.
     */
    public static final int HOLD_TICKS = 20;
    /**
     * Always compared squared, as 36.0, against distanceToSqr, both at finish time and in
     * injectCorpse.
     */
    private static final double REACH = 6.0;

    @Nullable
    public final Liquid liquid;

    /** Player to the id of the entity their current hold was started on; no entry means self-injection. */
    private static final Map<UUID, Integer> TARGETS = new ConcurrentHashMap<>();

    /**
     * Passing null builds the empty syringe, as VisceralItems.SYRINGE does.
     */
    public SyringeItem(@Nullable Liquid liquid, Properties props) {
        super(props);
        this.liquid = liquid;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The level can be null here, and then the "made with" line is skipped at the end.
        Level level = Platform.services().tooltipLevel(context);
        if (Experimental.is(liquid)) tooltip.add(Experimental.line());
        if (liquid != null && liquid.lethal()) {
            tooltip.add(Component.translatable("item.visceral.syringe.lethal").withStyle(ChatFormatting.RED));
        }
        // The per-liquid key is built from the id, so a liquid with id "x" reads
        // "item.visceral.syringe_x.desc".
        String key = liquid == null ? "item.visceral.syringe.desc" : "item.visceral.syringe_" + liquid.id + ".desc";
        tooltip.add(Component.translatable(key).withStyle(ChatFormatting.GRAY));
        if (liquid != null) {
            tooltip.add(Component.translatable(liquid.worksOnCorpses
                    ? "item.visceral.syringe.corpse_yes" : "item.visceral.syringe.corpse_no").withStyle(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.translatable("item.visceral.syringe.hold").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Looks up the item's recipe on every tooltip render, which madeWith makes cheap through
        // its cache.
        Component made = level == null ? null : madeWith(level, stack.getItem());
        if (made != null) {
            tooltip.add(Component.translatable("item.visceral.syringe.made_with", made).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * The ingredients of the first crafting recipe that yields the item, joined with " + ", or null when there
     * is none. Results are cached per recipe book; entries for any other book are dropped first.
     */
    @Nullable
    private static Component madeWith(Level level, Item item) {
        // The book object is used only as an identity key for the cache.
        Object book = Recipes.book(level);
        // Uses identity comparison, so at most the current book's map survives, and a recipe
        // reload that yields a new book object empties the cache.
        MADE.keySet().removeIf(cached -> cached != book);
        Map<Item, Component> known = MADE.computeIfAbsent(book, cached -> new ConcurrentHashMap<>());
        // Empty results are cached as well, so an item with no recipe is searched for only once
        // per book.
        Component made = known.computeIfAbsent(item, wanted -> {
            for (CraftingRecipe recipe : Recipes.crafting(level)) {
                // Only the first recipe whose result matches counts, in the order Recipes.crafting
                // returns them.
                if (!Recipes.result(recipe, level.registryAccess()).is(wanted)) continue;

                MutableComponent out = Component.empty();
                boolean first = true;
                for (Ingredient ingredient : Recipes.ingredients(recipe)) {
                    // Only the first item an ingredient accepts is shown, and blank ingredients
                    // are skipped.
                    ItemStack option = Recipes.firstItem(ingredient);
                    if (option.isEmpty()) continue;
                    // The separator goes before every name except the first, so ingredients A,
                    // blank, B give "A + B".
                    out.append(first ? Component.empty() : Component.literal(" + ")).append(option.getHoverName());
                    first = false;
                }
                // A recipe whose ingredients are all blank yields an empty component, the same as
                // having no recipe.
                return first ? Component.empty() : out;
            }
            return Component.empty();
        });
        // Empty results turn into null so that appendHoverText adds no line for them.
        return made.getString().isEmpty() ? null : made;
    }

    /**
     * Keyed weakly by recipe book; each inner map is concurrent because lookups may run from more
     * than one thread.
     */
    private static final Map<Object, Map<Item, Component>> MADE = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // Empty syringes report 0, so they never start a hold.
        return liquid == null ? 0 : HOLD_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Helpful liquids go in freely; anything else only while sneaking. */
    public static boolean maySelfInject(Player player, Liquid liquid) {
        // With a harmful liquid and no sneak this is false, and both use() and finishUsingItem
        // refuse.
        return liquid.helps() || player.isShiftKeyDown();
    }

    /** Swaps the held stack for as many empty syringes, for liquids that have been retired. */
    public static ItemStack emptied(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server swaps the stack; the client keeps showing the old one until it syncs.
        if (player.level().isClientSide()) return stack;

        // Keeps the stack size, with a floor of one, so eight retired syringes become eight empty
        // ones.
        ItemStack empty = new ItemStack(VisceralItems.SYRINGE.get(), Math.max(1, stack.getCount()));
        player.setItemInHand(hand, empty);
        player.displayClientMessage(Component.translatable("visceral.chem.retired"), true);
        return empty;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // An empty syringe passes, so the use falls through to other handling.
        if (liquid == null) return Uses.pass(stack);

        // Retirement is checked before the switch, so retired stacks are emptied even while the
        // switch is off.
        if (liquid.retired()) {
            return Uses.sidedSuccess(emptied(player, hand), level.isClientSide());
        }
        if (!SyringeSwitch.on()) {
            // Messages are sent from the server only, so each one shows once.
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("visceral.chem.refused.off"), true);
            }
            return Uses.fail(stack);
        }
        if (!maySelfInject(player, liquid)) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("visceral.chem.sneak_self"), true);
            }
            return Uses.fail(stack);
        }
        if (liquid == Liquid.HERO && !HeroSerum.mayUse(player)) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("visceral.chem.refused.hero"), true);
            }
            return Uses.fail(stack);
        }

        // A use started on the item itself is aimed at the user.
        TARGETS.remove(player.getUUID());
        // The hold then runs for getUseDuration ticks before finishUsingItem is called.
        player.startUsingItem(hand);
        return Uses.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Client calls, empty syringes and users that are not server players get the stack back
        // unchanged.
        if (level.isClientSide() || liquid == null || !(user instanceof ServerPlayer player)) return stack;

        InteractionHand hand = player.getUsedItemHand();
        // Removing the entry, not just reading it, ensures the next hold starts without a target
        // unless one is set again.
        Integer targetId = TARGETS.remove(player.getUUID());
        if (targetId == null) {
            // Consent is checked again because the sneak state may have changed during the hold;
            // the hand is read again because used() may have replaced the stack.
            if (maySelfInject(player, liquid) && Chemistry.inject(player, liquid, player)) used(player, hand);
            return player.getItemInHand(hand);
        }

        Entity entity = level.getEntity(targetId);
        // The negated test lets a target exactly 6 blocks away pass, since only a distance
        // strictly over the reach fails.
        if (entity instanceof LivingEntity target && target.isAlive() && !(target.distanceToSqr(player) > REACH * REACH)) {
            // The refusal check runs again at finish, because the target may have changed during
            // the hold; null means allowed.
            String no = Chemistry.refusal(target, liquid, player);
            if (no == null && Chemistry.inject(target, liquid, player)) {
                used(player, hand);
            } else {
                // When there is no refusal key but the injection still fails, the generic refusal
                // message is used with the target's name.
                player.displayClientMessage(Component.translatable(no == null ? "visceral.chem.refused" : no,
                        target.getDisplayName()), true);
            }
            return player.getItemInHand(hand);
        }
        // A target that has gone, died or moved out of reach ends the hold silently, with nothing
        // used up.
        return stack;
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
        // Letting go early drops the stored target, so it cannot be reused by the next hold.
        TARGETS.remove(user.getUUID());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // Anything other than a filled syringe on a living, unlisted target is left alone, and the
        // interaction goes on as normal.
        if (!(stack.getItem() instanceof SyringeItem syringe) || syringe.liquid == null) return;
        if (!(event.getTarget() instanceof LivingEntity target) || !target.isAlive() || MobBlacklist.listed(target)) return;

        Player player = event.getEntity();
        if (syringe.liquid.retired()) {
            // Retired syringes are emptied here too, and the event is canceled so that nothing
            // else handles the click.
            emptied(player, event.getHand());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
            return;
        }
        // The refusal is checked on the server only; the client starts the hold and relies on the
        // server's answer.
        if (!event.getLevel().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            String no = Chemistry.refusal(target, syringe.liquid, serverPlayer);
            if (no != null) {
                serverPlayer.displayClientMessage(Component.translatable(no, target.getDisplayName()), true);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                return;
            }
        }
        // Starting the hold and canceling the event means the target is remembered and no other
        // interaction runs.
        beginOn(player, event.getHand(), target);
        event.setCanceled(true);
        event.setCancellationResult(Uses.sidedSuccess(event.getLevel().isClientSide()));
    }

    /** Starts a hold aimed at {@code target}; the server remembers who it was for the finish. */
    public static void beginOn(Player player, InteractionHand hand, LivingEntity target) {
        // Only the server stores the target; on the client the call just starts the use.
        if (!player.level().isClientSide()) TARGETS.put(player.getUUID(), target.getId());
        player.startUsingItem(hand);
    }

    /**
     * Injects a dead body, known by id and position, without a hold; the reach check is measured
     * to that position, not to an entity.
     */
    public static void injectCorpse(ServerPlayer player, InteractionHand hand, int deadId, Vec3 at) {
        ItemStack stack = player.getItemInHand(hand);
        // Returns without a message when the hand holds no filled syringe, the position is out of
        // reach or the level is not a server level.
        if (!(stack.getItem() instanceof SyringeItem syringe) || syringe.liquid == null
                || player.distanceToSqr(at) > REACH * REACH
                || !(player.level() instanceof ServerLevel level)) return;

        if (!SyringeSwitch.on()) {
            player.displayClientMessage(Component.translatable("visceral.chem.refused.off"), true);
            return;
        }
        if (Chemistry.injectCorpse(level, deadId, at, syringe.liquid, player.getUUID())) {
            // Only LIFE, CURE and REANIMATION count toward the advancement, and only when the
            // injection succeeds.
            if (syringe.liquid == Liquid.LIFE || syringe.liquid == Liquid.CURE || syringe.liquid == Liquid.REANIMATION) {
                VisceralAdvancements.award(player, "bring_someone_back");
            }
            used(player, hand);
        } else {
            player.displayClientMessage(Component.translatable("visceral.chem.corpse_nothing"), true);
        }
    }

    /** Plays the sting, starts the cooldown and, outside creative, trades one filled syringe for an empty one. */
    private static void used(ServerPlayer player, InteractionHand hand) {
        ServerSounds.play(player.serverLevel(), player.getX(), player.getY(), player.getZ(), "syringe.inject",
                SoundEvents.BEE_STING, SoundSource.PLAYERS, 0.6F, 1.0F);
        // The 10-tick cooldown is applied to whatever item is in the hand at that moment.
        Uses.cooldown(player, player.getItemInHand(hand), 10);
        // In creative the filled syringe is kept and no empty one is given back.
        if (player.getAbilities().instabuild) return;

        ItemStack stack = player.getItemInHand(hand);
        stack.shrink(1);
        ItemStack empty = new ItemStack(VisceralItems.SYRINGE.get());
        // A single syringe is swapped in place; from a larger stack the empty one goes into the
        // inventory, or is dropped at the player's feet if the inventory is full.
        if (stack.isEmpty()) {
            player.setItemInHand(hand, empty);
        } else if (!player.getInventory().add(empty)) {
            player.drop(empty, false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears any pending target, so the map does not keep entries for players who have left.
        TARGETS.remove(event.getEntity().getUUID());
    }
}
