/*
 * Turns server-side damage into blood. onHit puts blood on the skin, notes wounding hits, and adds
 * blood to the water or a ground pool for heavy hits. onDamage does the same for bleeding damage,
 * and onDeath leaves blood where a recently wounded or bleeding body dies. The wound times in
 * WOUNDED link onHit to onDeath through bleedsWhereItDies, and register hooks this class and the
 * other blood handlers into the event system.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.compat.create.MachineBlood;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;

import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Server-side bridge from damage to blood: skin blood on hits, blood in the water,
 * and pools on the ground. */
public final class BloodEvents {

    private BloodEvents() {}

    /** Called directly by the damage hook with a fresh seed and spray. Server side only. */
    public static void onHit(LivingEntity target, HitInfo hit, DamageSource source, float amount) {
        // The short form always sprays and draws a new seed from ImpactPacket.
        onHit(target, hit, source, amount, ImpactPacket.newSeed(), true);
    }

    public static void onHit(LivingEntity target, HitInfo hit, DamageSource source, float amount,
            int seed, boolean spray) {
        // Non-positive or NaN amounts fail the test and leave no blood.
        if (target.level().isClientSide() || !(amount > 0F)) return;
        SkinBlood.onHit(target, hit, source, amount, seed, spray);
        if (wounding(hit.kind(), hit.burning(), source.getEntity() instanceof LivingEntity)) {
            // Stores the game time of the latest wounding hit, which bleedsWhereItDies reads back.
            WOUNDED.put(target, target.level().getGameTime());
        }
        LogOnce.guard("blood on the ground and in the water", () -> {
            int colour = WeaponBlood.bloodOf(target);
            // A negative colour means the target has no blood.
            if (colour < 0) return;
            // The larger of the event amount and the hit's own damage sets the size: a blow of 10
            // puts 1.2 into the water.
            float blow = Math.max(amount, hit.damage());
            if (target.isInWater()) {
                BloodWater.add(target.level(), target.getBoundingBox().getCenter(),
                    blow * 0.12F, colour);
            } else if (target.onGround() && amount >= 5F
                    && hit.kind() != HitKind.FALL) {
                // Heavy hits on the ground spread a pool over the body's footprint.
                BloodPools.spread(target.level(), target.position(), target.getBbWidth(),
                    Math.min(0.6F, blow * 0.05F), colour, SkinBlood.idOf(target), target.getId());
            }
        });
    }

    /** Bleeding damage leaves blood in the water or on the ground. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity e = event.getEntity();
        // Lowest priority, so a cancellation by other handlers is already visible here; only the
        // bleeding damage source counts.
        if (event.isCanceled() || e.level().isClientSide() || !(event.getAmount() > 0F)
                || !event.getSource().is(Combat.BLEEDING)) return;
        LogOnce.guard("bleeding into the water", () -> {
            int colour = WeaponBlood.bloodOf(e);
            if (colour < 0) return;
            if (e.isInWater()) {
                BloodWater.add(e.level(), e.getBoundingBox().getCenter(),
                    event.getAmount() * 0.12F * 2F, colour);
            } else if (e.onGround()) {
                // Two points of bleeding give 0.16; from 3.75 points up the pool amount stays at
                // 0.3.
                BloodPools.add(e.level(), e.position(), Math.min(0.3F, 0.08F * event.getAmount()),
                    colour, SkinBlood.idOf(e), e.getId());
            }
        });
    }

    /** Whether a hit opens a wound: not while burning; rays, explosions, crushing, and other
     * hits by a living attacker do.
     * @return whether the hit wounds
     */
    static boolean wounding(HitKind kind, boolean burning, boolean byLiving) {
        return !burning && (kind.isRay() || kind == HitKind.EXPLOSION
            || kind == HitKind.CRUSH
            || (kind == HitKind.OTHER && byLiving));
    }

    private static final Map<LivingEntity, Long> WOUNDED = EntityKeys.weakMap();

    /** How long after a wounding hit a body still bleeds where it dies (30 s of game time). */
    static final long WOUND_BLEEDS_TICKS = 600L;

    /** True when the body was wounded recently enough or is bleeding.
     * @return whether the body leaves blood where it dies
     */
    public static boolean bleedsWhereItDies(LivingEntity e) {
        Long at = WOUNDED.get(e);
        long now = e.level().getGameTime();
        // For a hit at 1000, the body still bleeds at 1600 but no longer at 1601; a game time
        // earlier than the hit also counts as not wounded.
        return at != null && now - at <= WOUND_BLEEDS_TICKS && now >= at
            || Combat.bleedingMask(e) != 0;
    }

    /** A bleeding body leaves blood in the water or a pool on the ground where it dies. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        if (event.isCanceled() || e.level().isClientSide() || !bleedsWhereItDies(e)) return;
        LogOnce.guard("blood where it died", () -> {
            int colour = WeaponBlood.bloodOf(e);
            if (colour < 0) return;
            // A body 0.6 wide and 1.95 tall has size 1.17, which gives 1.755 in water or a pool
            // amount of about 0.85; sizes from about 1.67 up reach the cap of 1.
            float size = (float) Math.min(3.0, e.getBbWidth() * e.getBbHeight());
            if (e.isInWater()) {
                BloodWater.add(e.level(), e.getBoundingBox().getCenter(), 1.5F * size, colour);
            } else {
                BloodPools.spread(e.level(), e.position(),
                e.getBbWidth(), Math.min(1.0F, 0.5F + 0.3F * size), colour,
                    SkinBlood.idOf(e), e.getId());
            }
        });
    }

    /** Registers the blood event handlers. */
    public static void register() {
        VisceralEvents.register(SkinBlood.class);
        VisceralEvents.register(BloodWater.class);
        VisceralEvents.register(BloodPools.class);
        VisceralEvents.register(BloodWash.class);
        VisceralEvents.register(BloodEvents.class);
        VisceralEvents.register(MachineBlood.class);
    }
}
