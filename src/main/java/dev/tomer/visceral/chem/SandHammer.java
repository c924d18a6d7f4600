/*
 * Handles a per-player sand hammer item through the state in SandPower.Power.hammer: 0 means
 * forming until hammerUntil, 1 means formed, and any other value, set to -1 by dissolve, means
 * none. ask starts a hammer forming or dissolves it. tick puts the stack into the selected slot
 * when forming ends, keeps its size and the reach modifier in step with scaleOf, and dissolves it
 * once SandHammerRules.keeps fails. dissolve resets the state, strips every copy and removes the
 * reach modifier. The event handlers cancel tosses, hammer item entities and hammer death drops,
 * and sweep the cursor and container slots each tick. landed and struck are hooks for hits.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.StrongHits;
import dev.tomer.visceral.item.SandHammerItem;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.SandPowerPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.item.ItemTossEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A sand hammer formed in the main hand, for as long as the wielder is sand.
 *
 * <p>The hammer never stays outside the player's own inventory: tossing,
 * dropping, putting it into an open container or carrying it on the cursor
 * all strip it ({@link #removeAll}), and death drops never include it.</p>
 *
 * <p>The hammer key toggles it: a tap forms it in the main hand after a short
 * wind-up, another tap dissolves it.</p>
 */
public final class SandHammer {

    private SandHammer() {}

    /**
     * The key of the nested compound that holds the owner's UUID and the size the hammer was made
     * at.
     */
    static final String TAG = "visceral_sand_hammer";
    static final String OWNER = "owner";
    static final String SIZE = "size";

    public static boolean isHammer(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof SandHammerItem;
    }

    // The scale is per player, so the attribute modifiers live on each
    // hammer's own stack, not the item prototype.

    /** Id of the reach modifier the hammer puts on its wielder. */
    static final UUID REACH = UUID.nameUUIDFromBytes(
            "visceral:sand_hammer:reach".getBytes(StandardCharsets.UTF_8));

    /**
     * The hammer scale for this entity, from its {@link SandPower} bonus.
     * Returns 1.0 when it has no power.
     */
    public static double scaleOf(LivingEntity p) {
        SandPower.Power pw = SandPower.existing(p);
        // The scale comes from the power's bonus through SandHammerRules.scale, so it tracks that
        // bonus rather than anything on the item.
        return pw == null ? 1.0 : SandHammerRules.scale(pw.bonus);
    }

    /** The size a hammer was made at, at least 1. */
    public static double size(ItemStack s) {
        // Returns 1 when there is no tag or no size, and raises stored values below 1 to 1, so a
        // stored 0.8 reads as 1.0.
        CompoundTag tag = ItemData.has(s, TAG) ? ItemData.read(s).getCompound(TAG) : null;
        return tag == null || !tag.contains(SIZE) ? 1f : Math.max(1f, tag.getFloat(SIZE));
    }

    @Nullable
    static UUID owner(ItemStack s) {
        CompoundTag tag = ItemData.has(s, TAG) ? ItemData.read(s).getCompound(TAG) : null;
        // Null when there is no owner, so any comparison with a player's UUID fails.
        return tag == null || !tag.hasUUID(OWNER) ? null : tag.getUUID(OWNER);
    }

    /** Which arm this player's main hand is, so a cut limb can't hold one. */
    static BodyRegion mainArm(Player p) {
        return p.getMainArm() == HumanoidArm.LEFT
                ? BodyRegion.LEFT_ARM
                : BodyRegion.RIGHT_ARM;
    }

    // ----- the summon

    /** Whether this player has a formed hammer in the main hand. */
    public static boolean holding(Player p) {
        SandPower.Power pw = SandPower.existing(p);
        // The owner isn't checked here; any SandHammerItem in the main hand counts when the state
        // is formed.
        return pw != null && pw.hammer == 1 && isHammer(p.getMainHandItem());
    }

    /**
     * Summon or dissolve a hammer: the hammer key. Tap with a usable main hand
     * to start forming one, tap while holding it to dissolve it. Returns whether
     * it did anything (false: not sand, dispersed or loose, still forming, no
     * hand, or no room to clear the main hand).
     */
    public static boolean ask(ServerPlayer p) {
        // The message goes to the action bar, as every message here does.
        if (MaterialForms.of(p) != MaterialForm.SAND) {
            p.displayClientMessage(
                    Component.translatable("visceral.form.sand.none"), true);
            return false;
        }
        // Starts a body when there is none, so the checks that follow read a real body.
        if (SandForm.body(p) == null) { SandForm.begin(p); }
        // Only a whole, shaped body can hold a hammer.
        if (SandForm.dispersed(p) || SandForm.looseShare(p) > 0f
                || !SandForm.mayBeLoose(p)) { return false; }

        SandPower.Power pw = SandPower.power(p);
        long now = p.level().getGameTime();

        // The forming state ignores taps until tick finishes it.
        if (pw.hammer == 0) return false;          // still forming
        if (pw.hammer == 1) { dissolve(p, pw, true); return true; }
        // A lost or cut-off hand can't hold one.
        BodyRegion arm = mainArm(p);
        // The arm is out when its bit is in the lost-limb mask or its cut level has taken the
        // hand.
        if ((Combat.lostLimbs(p) & arm.bit()) != 0
                || LimbCut.handGone(Combat.cutLevel(p, arm))) {
            p.displayClientMessage(
                    Component.translatable("visceral.form.sand.hammer.no_hand"), true);
            return false;
        }
        // Clearing the hand happens before any state changes, so a failure here leaves everything
        // as it was.
        if (!freeMainHand(p)) {
            p.displayClientMessage(
                    Component.translatable("visceral.form.sand.hammer.hand_full"), true);
            return false;
        }

        // Together with hammerUntil, this hands the rest to tick, which places the stack once game
        // time reaches now + 24.
        pw.hammer = 0;                   // forms after 24 ticks
        pw.hammerUntil = now + 24;
        // Clients get a state byte (0 forming, 1 formed, 2 dissolving), a tick count and the
        // current scale.
        VisceralNetwork.sendToTrackers(p, SandPowerPacket.hammer(p.getId(),
                (byte) 0, 24, scaleOf(p)));
        p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                SoundEvents.SAND_BREAK,
                SoundSource.PLAYERS, 0.6f, 0.6f);
        return true;
    }

    /**
     * Empty the main hand by moving the held item into a free inventory slot;
     * false when there is none, and it's left alone.
     */
    static boolean freeMainHand(Player p) {
        // Only inv.items is searched, and the whole held stack moves to the first empty slot other
        // than the selected one. An empty hand succeeds without any change.
        Inventory inv = p.getInventory();
        ItemStack held = inv.getSelected();
        if (held.isEmpty()) return true;
        for (int i = 0; i < inv.items.size(); i++) {
            if (i != inv.selected && inv.items.get(i).isEmpty()) {
                inv.items.set(i, held);
                inv.items.set(inv.selected, ItemStack.EMPTY);
                return true;
            }
        }
        return false;
    }

    // ----- maintenance

    static void tick(ServerPlayer p, SandPower.Power pw, long now, boolean sand) {
        // The same shape test that ask applies before forming.
        boolean shape = sand && !SandForm.dispersed(p)
                && SandForm.looseShare(p) <= 0f && SandForm.mayBeLoose(p);
        if (pw.hammer == 0) {
            // forming: no item yet
            if (!shape) { dissolve(p, pw, true); return; }
            if (now >= pw.hammerUntil) {
                // Forming succeeds only into an empty selected slot; anything put there meanwhile
                // wins, and the hammer dissolves.
                if (p.getInventory().getSelected().isEmpty()) {
                    p.getInventory().items.set(p.getInventory().selected,
                            stack(p, scaleOf(p)));
                    pw.hammer = 1;
                    // The reach modifier is added only once the item exists, to match the formed
                    // state.
                    reach(p, scaleOf(p));
                    VisceralNetwork.sendToTrackers(p, SandPowerPacket.hammer(p.getId(),
                            (byte) 1, 0, scaleOf(p)));
                    p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                            SoundEvents.SAND_PLACE,
                            SoundSource.PLAYERS, 0.8f, 0.6f);
                } else {
                    // the hand filled while forming: there is no room for the hammer
                    dissolve(p, pw, true);
                }
            }
            return;
        }
        // Any state other than forming or formed reaches this point.
        if (pw.hammer != 1) {
            // no hammer: clear a stale reach modifier
            if (p.getAttribute(Platform.services().entityReachAttribute()) != null
                    && AttributeMods.get(p.getAttribute(Platform.services().entityReachAttribute()), REACH) != null) reach(p, 0);
            return;
        }

        ItemStack held = p.getInventory().getSelected();
        // The hammer counts as ours only if it is a SandHammerItem owned by this player, so
        // another player's hammer in the hand fails.
        boolean ours = isHammer(held) && p.getUUID().equals(owner(held));
        // ours is passed as both ownership and being held, and dispersed is passed as false,
        // because shape already rules dispersion out.
        if (!SandHammerRules.keeps(true, ours, ours, shape, false, p.isAlive())) {
            dissolve(p, pw, true);
            return;
        }
        // Every 5 ticks, resize the held hammer to the current scale.
        if (now % 5 == 0 && Math.abs(size(held) - scaleOf(p)) >= 0.02) {
            double s = scaleOf(p);
            ItemData.update(held, t -> {
                    // The nested compound is read, changed and written back, so the owner stays
                    // next to the new size.
                    CompoundTag e = t.getCompound(TAG); e.putFloat(SIZE, (float) s); t.put(TAG, e); });
            // Damage is recomputed from the size just written, with the same -3.1 as stack uses.
            AttributeMods.mainHand(held,
                    SandHammerRules.damage(size(held)), -3.1);
            reach(p, s);
        }
    }

    /**
     * Replace the hammer's reach modifier on the player; a scale of 0 only
     * removes it.
     */
    static void reach(Player p, double scale) {
        // Null when the player has no such attribute, and then nothing changes.
        AttributeInstance inst = p.getAttribute(Platform.services().entityReachAttribute());
        if (inst == null) return;
        // Removing by the fixed id first means repeated calls replace the modifier instead of
        // stacking it.
        AttributeMods.remove(inst, REACH);
        if (scale > 0.0) {
            // The modifier is transient, so it lives only on the attribute instance and is kept up
            // to date by tick and dissolve.
            inst.addTransientModifier(AttributeMods.make(REACH,
                    "visceral sand hammer", SandHammerRules.reachBonus(scale),
                    AttributeMods.ADDITION));
        }
    }

    static ItemStack stack(Player p, double scale) {
        ItemStack s = new ItemStack(VisceralItems.SAND_HAMMER.get());
        // The owner and the size go into one compound under TAG, which owner and size read back.
        ItemData.update(s, t -> {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(OWNER, p.getUUID());
            tag.putFloat(SIZE, (float) scale);
            t.put(TAG, tag);
        });
        // Damage reads size(s), which is at least 1, so a scale of 0.7 is made with damage for
        // 1.0.
        AttributeMods.mainHand(s,
                SandHammerRules.damage(size(s)), -3.1);
        return s;
    }

    /**
     * @param tell  whether to send the dissolve to trackers and play its sound,
     *              when there was a hammer formed or forming.
     */
    static void dissolve(ServerPlayer p, SandPower.Power pw, boolean tell) {
        // had is true only for forming or formed. Dissolving with no hammer still strips copies
        // and the reach modifier, but stays silent.
        boolean had = pw.hammer >= 0;
        pw.hammer = -1;
        removeAll(p);
        reach(p, 0);
        if (had && tell) {
            VisceralNetwork.sendToTrackers(p,
                    SandPowerPacket.hammer(p.getId(), (byte) 2, 16, scaleOf(p)));
            p.level().playSound(null, p.getX(), p.getY() + 1, p.getZ(),
                    SoundEvents.SAND_BREAK,
                    SoundSource.PLAYERS, 0.6f, 0.9f);
        }
    }

    /**
     * Strip every copy: inventory, the cursor, and any open container menu.
     * Returns how many were removed.
     */
    static int removeAll(Player p) {
        int n = 0;
        var inv = p.getInventory();
        // getContainerSize covers every inventory slot, beyond the items list that freeMainHand
        // searches.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Any hammer is removed, whoever owns it.
            if (!isHammer(inv.getItem(i))) continue;
            inv.setItem(i, ItemStack.EMPTY);
            n++;
        }
        if (isHammer(p.containerMenu.getCarried())) {
            p.containerMenu.setCarried(ItemStack.EMPTY);
            n++;
        }
        // inventoryMenu's slots are the player's own inventory, which the loop above has already
        // cleared.
        if (p.containerMenu != p.inventoryMenu) {
            for (Slot s : p.containerMenu.slots) {
                // Slots backed by the player's inventory are skipped, because they were cleared
                // above.
                if (s.container == inv || !isHammer(s.getItem())) continue;
                s.set(ItemStack.EMPTY);
                n++;
            }
        }
        return n;
    }

    /** Whether an item in this player's hands keeps its reason to exist. */
    public static boolean keeps(Player p, ItemStack stack) {
        // next is true only in the formed state.
        SandPower.Power pw = SandPower.existing(p);
        boolean next = pw != null && pw.hammer == 1;
        // This is an identity check, so only the selected stack itself counts as held, not an
        // equal copy.
        boolean held = stack == p.getInventory().getSelected();
        boolean sand = MaterialForms.of(p) == MaterialForm.SAND;
        return SandHammerRules.keeps(next, p.getUUID().equals(owner(stack)),
                held, sand, SandForm.dispersed(p), p.isAlive());
    }

    // ----- invariants

    /** A tossed hammer is cancelled and dissolved. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onToss(ItemTossEvent event) {
        if (!isHammer(event.getEntity().getItem())) return;
        // The toss is cancelled for any hammer, but dissolving needs an existing Power.
        event.setCanceled(true);
        if (event.getPlayer() instanceof ServerPlayer p) {
            SandPower.Power pw = SandPower.existing(p);
            if (pw != null) dissolve(p, pw, true);
        }
    }

    /** A hammer item entity never joins a server level. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server levels are guarded, and any hammer item entity is refused, whatever spawned
        // it.
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof ItemEntity item && isHammer(item.getItem()))
            event.setCanceled(true);
    }

    /**
     * Removes any hammer from the drops, whoever owns it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        // it was never an inventory thing: nothing is to be dropped, ever.
        event.getDrops().removeIf(item -> isHammer(item.getItem()));
    }

    /**
     * Server side, each player tick: a hammer on the cursor or in an open
     * container's slots ends the hammer.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only for server players.
        if (event.phase != TickEvent.Phase.END
                || event.player.level().isClientSide()
                || !(event.player instanceof ServerPlayer p)) return;
        // Player.inventoryMenu holds the inventory too, so it isn't scanned.
        boolean stray = isHammer(p.containerMenu.getCarried());
        // The slot scan is skipped when the cursor already shows a stray, or when only the
        // player's own inventory menu is open.
        if (!stray && p.containerMenu != p.inventoryMenu)
            for (Slot s : p.containerMenu.slots)
                if (s.container != p.getInventory() && isHammer(s.getItem())) { stray = true; break; }
        // A hammer state that is still live gets a full dissolve with its packet and sound;
        // otherwise copies are stripped silently.
        if (stray) {
            SandPower.Power pw = SandPower.existing(p);
            if (pw != null && pw.hammer >= 0) dissolve(p, pw, true);
            else removeAll(p);
        }
    }

    /**
     * A hammer blow landed: plays its sounds, then flings a living mob that
     * can go down (30 ticks) when the rules allow, or staggers it when the
     * blow carried enough solid charge.
     */
    public static void landed(LivingEntity attacker, LivingEntity target, HitInfo hit,
                              BluntBlows.Blow blow, float lived) {
        // The scale comes from the held item's size, so it is at least 1.
        double scale = SandHammer.size(attacker.getMainHandItem());

        // Volume is min(1.6, 0.6 + 0.3 × scale), and pitch is 0.75 / √scale. Scale 1 gives 0.9 and
        // 0.75; scale 4 gives 1.5 and 0.375.
        target.level().playSound(null, hit.point().x, hit.point().y, hit.point().z,
                SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                SoundSource.PLAYERS,
                (float) Math.min(1.6, 0.6 + 0.3 * scale), (float) (0.75 / Math.sqrt(scale)));
        target.level().playSound(null, hit.point().x, hit.point().y, hit.point().z,
                SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.7f);


        // Nothing happens to a non-mob, a target that is already dead, one whose health minus
        // lived is at or below zero, or one already downed or crippled.
        if (!(target instanceof Mob mob) || !target.isAlive()
                || target.getHealth() - lived <= 0F
                || Knockdowns.isDowned(mob) || Crippled.isCrippled(mob)) return;
        // the charge, scaled down by how little knockback the hit carried
        double solid = blow.charge() * Math.min(1.0, hit.knockback() / 2.0);
        // The fling test uses the full charge and the size, and bosses are passed in;
        // Knockdowns.mayGoDown must also allow it.
        if (SandHammerRules.flings(scale, blow.charge(), Chemistry.boss(mob))
                && Knockdowns.mayGoDown(mob)) {
            // The horizontal speed follows the hit direction, and the lift is 0.25 + 0.1 × scale,
            // so scale 2 lifts by 0.45.
            Vec3 d = hit.direction();
            double speed = SandHammerRules.flingSpeed(scale);
            Knockdowns.fling(mob, 30,
                    new Vec3(d.x * speed, 0.25 + 0.1 * scale, d.z * speed));
        } else if (solid > 0.5) {
            // For example, a charge of 0.8 with knockback 1 gives solid 0.4, no stagger. Knockback
            // of 2 or more keeps the full 0.8, which staggers at 0.35 + 0.2 × scale.
            StrongHits.stagger(mob, hit, 0.35 + 0.2 * scale);
        }
    }

    /**
     * Striking a hot target (on fire, in lava, a blaze or a magma cube) turns
     * sand in the main arm to glass.
     */
    public static void struck(LivingEntity attacker, LivingEntity target) {
        // Only a player attacker, and only on the server.
        if (!(attacker instanceof Player p) || attacker.level().isClientSide()) return;
        boolean hot = target.isOnFire() || target.isInLava()
                || target instanceof Blaze
                || target instanceof MagmaCube;
        // A cool target, or a player with no sand body, leaves the arm unchanged.
        if (!hot || SandForm.body(p) == null) return;
        SandForm.hammerGlass(p, mainArm(p), 6);
    }
}
