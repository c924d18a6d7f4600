/*
 * Carves damage into pumpkins worn by zombie and skeleton types, and hands some of them a pumpkin
 * when they spawn. A damage hit resolves where the blow landed, turns it into a blast or crater on
 * a CarvingMask read from the head stack, writes the mask back to the stack, and either plays a
 * carve sound or, once WornPumpkin.fallsOff agrees, strips the pumpkin and sends a burst packet to
 * tracking clients. Downed mobs are handled by moving the hit into the upright frame of their head
 * box. Separate join and periodic tick handlers strip worn pumpkins when the config mode is OFF.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.block.CarvingMask;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.item.CarvedPumpkinItem;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.PumpkinBurstPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;
import dev.tomer.visceral.platform.event.entity.living.MobSpawnEvent;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Pumpkins worn by zombies and skeletons that get carved up by hits. The damage is stored on the stack under
 * {@code VisceralPumpkinDamage}; once enough of it is gone the pumpkin falls off.
 *
 * Toggle it via config.
 */
public final class PumpkinHeads {

    /**
     * Ticks between checks for pumpkins to take off.
     */
    private static final int OFF_CHECK = 40;

    /**
     * Static-only holder; never instantiated.
     */
    private PumpkinHeads() {
    }

    /**
     * Any headgear that can be carved by hits - vanilla's pumpkins, jack-o-lanterns and our own {@link CarvedPumpkinItem}.
     */
    public static boolean isPumpkin(ItemStack stack) {
        // Vanilla carved pumpkins, jack-o-lanterns and the mod's hand-carved pumpkin count; a
        // plain uncarved pumpkin does not.
        return stack.is(Items.CARVED_PUMPKIN) || stack.is(Items.JACK_O_LANTERN) || stack.is(VisceralItems.HAND_CARVED_PUMPKIN.get());
    }

    /**
     * Accumulated damage stored on a worn pumpkin's stack.
     */
    public static CarvingMask damageOf(ItemStack stack) {
        // Reads the stack's tag through ItemData; a null tag or a missing key gives a fresh empty
        // mask.
        CompoundTag t = ItemData.read(stack);
        // A fresh mask is not attached to the stack, so changes made to it persist only when
        // written back, as onDamage does with ItemData.update.
        return t != null && t.contains("VisceralPumpkinDamage") ?
                CarvingMask.fromBytes(t.getByteArray("VisceralPumpkinDamage")) : new CarvingMask();
    }

    /**
     * The head's full shape - the hand carving if there is one, plus the damage taken so far.
     */
    public static CarvingMask shapeOf(ItemStack stack) {
        // Only the hand-carved item has a carving; for every other pumpkin the shape is just the
        // hit damage.
        CarvingMask carved = stack.is(VisceralItems.HAND_CARVED_PUMPKIN.get()) ? CarvedPumpkinItem.carving(stack) : null;
        CarvingMask damage = damageOf(stack);
        return carved == null ? damage : CarvingMask.union(carved, damage);
    }

    /**
     * Jack-o-lanterns are always lit; hand-carved pumpkins when lit.
     */
    public static boolean lit(ItemStack stack) {
        // && binds tighter than ||, so a jack-o-lantern is lit regardless, and a hand-carved
        // pumpkin only when its own lit flag is set.
        return stack.is(Items.JACK_O_LANTERN) || stack.is(VisceralItems.HAND_CARVED_PUMPKIN.get()) && CarvedPumpkinItem.lit(stack);
    }

    /**
     * Runs at LOW priority and may lower the event's damage amount. Returns early on the client,
     * when the pumpkinHeads mode is not on, for blacklisted mobs, or when the head slot holds no
     * pumpkin.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.level() instanceof ServerLevel level) || !Halloween.on(VisceralConfig.setting(VisceralConfig.COMMON.pumpkinHeads)) || MobBlacklist.listed(target)) {
            return;
        }
        ItemStack head = target.getItemBySlot(EquipmentSlot.HEAD);
        if (!isPumpkin(head)) {
            return;
        }
        HitInfo hit = ServerHitEvents.resolveWithHint(target, event.getSource(), event.getAmount());
        // Divides the damage by Combat's last multiplier for this mob, floored at 0.05 so a zero
        // multiplier cannot divide by zero: 6 damage with multiplier 2 gives force 3, and with
        // multiplier 0 it gives 120.
        float force = (float) (event.getAmount() / Math.max(0.05, Combat.lastMultiplier(target)));

        Vec3 centre = centre(target);
        double half = half(target);
        float yaw = target.getYHeadRot();
        CarvingMask damage = damageOf(head);
        int taken;

        // a downed mob's head sits where its head box is, not at eye height
        HitShapes.WorldBox lying = Knockdowns.isDowned(target) ? headOf(target) : null;
        // For a downed mob with no head box, headAt stays at eye height.
        Vec3 headAt = lying == null ? centre : new Vec3(lying.center().x, lying.center().y, lying.center().z);

        WornPumpkin.Spot spot = null;
        // Explosions are always carved. Ray hits count only when Combat puts them in the head
        // region, or when the mob is downed and the ray, starting from its origin or else from the
        // hit point, reaches the head box within half. Every other hit returns without touching
        // the pumpkin.
        if (hit.kind() == HitKind.EXPLOSION) {
            // The direction runs from the eye-height centre to the hit point and is turned into
            // the head's frame by the head yaw.
            double[] toward = WornPumpkin.dirLocal(hit.point().subtract(centre), yaw);
            RandomSource shards = target.getRandom();
            taken = WornPumpkin.blast(damage, toward, force, shards::nextDouble);
        } else if (hit.kind().isRay() && (Combat.regionOf(target) == BodyRegion.HEAD
                || lying != null && WornPumpkin.rayReaches(hit.rayOrigin() != null ? hit.rayOrigin() : hit.point(), hit.direction(), headAt, half))) {
            // hits on a lying mob are turned into the head's upright frame
            spot = lying == null ? WornPumpkin.spot(hit.point(), hit.direction(), hit.rayOrigin(), centre, yaw, half)
                    : WornPumpkin.spot(
                    WornPumpkin.upright(hit.point().subtract(headAt), lying.rot()),
                    WornPumpkin.upright(hit.direction(), lying.rot()),
                    hit.rayOrigin() == null ? null : WornPumpkin.upright(hit.rayOrigin().subtract(headAt), lying.rot()),
                    Vec3.ZERO, 0f, half);
            // where the shell is still shallow the pumpkin soaks up part of the hit
            if (shapeOf(head).depth(spot.face(), (int) spot.u(), (int) spot.v()) < 3) {
                // Depth is read from the shape before this hit's crater is added, and u and v are
                // truncated to whole cells. For example, 10 damage on a shallow spot becomes 6.
                event.setAmount(event.getAmount() * 0.6f);
            }
            // Crater size comes from the hit kind, weapon, projectile speed and the force worked
            // out above.
            WornPumpkin.Crater c = WornPumpkin.crater(hit.kind(), hit.weapon(), hit.projectileSpeed(), force);
            // Carves into the same mask in place and returns how much was removed; the seed comes
            // from the mob's random.
            taken = damage.crater(spot.face(), spot.u(), spot.v(), c.radius(), c.depth(), target.getRandom().nextLong());
        } else {
            return;
        }
        // A hit that removes nothing leaves no stored change and plays no sound.
        if (taken <= 0) {
            return;
        }

        // Damage is stored before the fall-off check, so the stack holds its final mask either
        // way.
        ItemData.update(head, t -> t.putByteArray("VisceralPumpkinDamage", damage.toBytes()));
        // where the carve sound plays
        Vec3 at = spot == null ? headAt : headAt.add(hit.direction().scale(-half));

        // A pumpkin that survives only plays the carve sound, with pitch between 0.7 and 1.0.
        if (!WornPumpkin.fallsOff(damage)) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PUMPKIN_CARVE, SoundSource.HOSTILE,
                    0.6f, 0.7f + target.getRandom().nextFloat() * 0.3f);
            return;
        }

        // The slot is cleared and no item is dropped; the old stack is still held in head, so
        // lit(head) below reads its state.
        target.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        level.playSound(null, centre.x, centre.y, centre.z, SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 0.7f, 0.8f);

        Vec3 d = hit.direction();
        VisceralNetwork.sendToTrackers(target, new PumpkinBurstPacket(target.getId(),
                centre.x, centre.y, centre.z, yaw, lit(head), (float) d.x, (float) d.y, (float) d.z));
    }

    /**
     * The mob's head box, if its hit shapes have one.
     */
    @Nullable
    private static HitShapes.WorldBox headOf(LivingEntity e) {
        // Returns the first box tagged HEAD; null when the mob has no hit shapes or none of them
        // is a head.
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        if (boxes != null) {
            for (HitShapes.WorldBox b : boxes) {
                if (b.region() == BodyRegion.HEAD) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Centre of the worn pumpkin, at eye height.
     */
    public static Vec3 centre(LivingEntity e) {
        // Uses eye height, so a downed mob needs the head box instead.
        return new Vec3(e.getX(), e.getEyeY(), e.getZ());
    }

    /**
     * Half the pumpkin's size, smaller on babies.
     */
    public static double half(LivingEntity e) {
        // 0.3125 for adults; a baby gets 0.3125 × 0.75 = 0.234375.
        return 0.3125 * (e.isBaby() ? 0.75 : 1.0);
    }

    /**
     * Gives some freshly spawned zombies and skeletons a pumpkin to wear.
     */
    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Skips the client, an inactive mode, types outside wearsPumpkins, blacklisted mobs and
        // mobs already wearing headgear.
        Mob mob = event.getEntity();
        if (mob.level().isClientSide() || !Halloween.on(VisceralConfig.setting(VisceralConfig.COMMON.pumpkinHeads)) || !wearsPumpkins(mob.getType()) || MobBlacklist.listed(mob)
                || !mob.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) {
            return;
        }
        RandomSource random = mob.getRandom();
        // 12% of eligible spawns get a pumpkin, and 10% of those a jack-o-lantern: 1.2% lanterns
        // and 10.8% carved pumpkins overall.
        if (random.nextFloat() < 0.12f) {
            mob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(random.nextFloat() < 0.1f ? Items.JACK_O_LANTERN : Items.CARVED_PUMPKIN));
        }
    }

    /**
     * Takes a worn pumpkin off a mob once the feature is switched off.
     */
    public static void offHead(Mob mob) {
        // Only the exact OFF mode clears pumpkins; any other mode leaves them in place. It removes
        // any pumpkin on these types, including one given by onSpawn.
        if (VisceralConfig.setting(VisceralConfig.COMMON.pumpkinHeads) == Halloween.Mode.OFF
                && wearsPumpkins(mob.getType()) && isPumpkin(mob.getItemBySlot(EquipmentSlot.HEAD))) {
            mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Handles mobs loaded after the mode was switched off.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) {
            offHead(mob);
        }
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // Checks mobs already in the world every 40 ticks, so a switch to OFF takes effect within
        // that many ticks.
        if (event.getEntity().tickCount % OFF_CHECK == 0 && !event.getEntity().level().isClientSide()
                && event.getEntity() instanceof Mob mob) {
            offHead(mob);
        }
    }

    /**
     * Matches exact types, so zombie and skeleton variants not named here never get pumpkins.
     */
    private static boolean wearsPumpkins(EntityType<?> t) {
        return t == EntityType.ZOMBIE || t == EntityType.HUSK || t == EntityType.DROWNED
                || t == EntityType.ZOMBIE_VILLAGER || t == EntityType.SKELETON || t == EntityType.STRAY;
    }
}
