/*
 * Carries a mob along after a blunt blow lands. start works out a speed and a flat heading from
 * the blow and stores a Carry per target. A new start on the same target replaces the running
 * carry. At the start of each server tick every carry is stepped once. Each step steers the
 * heading after the attacker's hand, fades the speed and writes the target's horizontal velocity,
 * until the carry's ticks run out or the target dies or is downed. state exposes progress and
 * forget drops the carry.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.platform.event.SubscribeEvent;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Carries a mob along after a landed blunt blow: for a few server ticks its horizontal velocity is set along the
 * blow's heading, steered by the attacker's hand and fading as the carry runs out.
 */
public final class BluntCarry {

    private BluntCarry() {
    }

    /**
     * The mutable way, tick and last fields are changed only by step, while start keeps the
     * original heading that carryWay steers against.
     */
    private static final class Carry {

        /** The current heading, steered each tick while the attacker is around. */
        Vec3 way;
        /**
         * How many steps have been applied so far; the carry ends when this reaches ticks.
         */
        int tick;
        /** The last velocity written to the target. */
        Vec3 last = Vec3.ZERO;

        final LivingEntity attacker;
        final Vec3 start;
        final double speed;
        final int ticks;

        Carry(LivingEntity attacker, Vec3 way, double speed, int ticks) {
            this.attacker = attacker;
            this.start = way;
            this.way = way;
            this.speed = speed;
            this.ticks = ticks;
        }
    }

    private static final Map<LivingEntity, Carry> CARRIES = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /** Whether blunt carries are enabled; on when the setting cannot be read. */
    public static boolean on() {
        try {
            return dev.tomer.visceral.config.VisceralConfig.setting(
                    dev.tomer.visceral.config.VisceralConfig.COMMON.bluntCarry);
        } catch (RuntimeException sixBooksRule) {
            return true;
        }
    }

    /**
     * Start carrying a target after a landed blunt blow.
     *
     * @param target the body that just took it
     * @param attacker the one who swung
     * @param hit the measured hit
     * @param blow what {@link BluntBlows#note} read off that hit
     * @param amount the damage about to be dealt: a blow that kills is not carried
     * @return whether a carry was started
     */
    static boolean start(LivingEntity target, LivingEntity attacker, HitInfo hit,
                         BluntBlows.Blow blow, float amount) {
        // A carry needs both settings on, a surviving non-player target and the server side, and
        // the lethality test uses the damage about to be dealt.
        if (!on() || !BluntBlows.on()
                || target instanceof Player || !target.isAlive()
                || target.getHealth() - amount <= 0.0f || target.level().isClientSide()) {
            return false;
        }
        if (target instanceof Mob mob && (Knockdowns.isDowned(mob) || Crippled.isCrippled(mob))) {
            return false;
        }

        boolean boss = dev.tomer.visceral.chem.Chemistry.boss(target);
        double size = BluntMath.sizeShare(MobGrabs.weight(target), boss, BluntBlows.bossScale());
        // Resistance is clamped to 0..1. At 0.6 the speed keeps 40 percent, and at 1.0 or above it
        // drops to zero, which fails the 0.02 check below.
        double resist = target.getAttributes().hasAttribute(Attributes.KNOCKBACK_RESISTANCE)
                ? target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0.0;
        // Knockback resistance takes its share off the carry speed.
        double speed = BluntMath.carrySpeed(blow.profile(), blow.charge(), size, BluntBlows.pushScale())
                * blow.heft() * (1.0 - Math.min(1.0, Math.max(0.0, resist)));
        // Flat direction from the attacker to the target.
        Vec3 away = target.position().subtract(attacker.position());
        away = new Vec3(away.x, 0.0, away.z);
        away = away.lengthSqr() < 1e-6 ? Vec3.ZERO : away.normalize();
        Vec3 way = BluntMath.flatPush(hit.direction(), away);
        // Too slow or no heading: nothing to carry.
        if (speed < 0.02 || way.lengthSqr() < 1e-6) return false;

        // Putting a new carry replaces any carry already running on the target, so the count
        // starts again at tick 0.
        Carry c = new Carry(attacker, way, speed, BluntMath.carryTicks(blow.profile()));
        CARRIES.put(target, c);
        EpicFightBlade.hand(attacker);
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(dev.tomer.visceral.platform.event.TickEvent.ServerTickEvent event) {
        // Stepping only in the START phase sets the velocity before the entities move on that
        // tick.
        if (event.phase != dev.tomer.visceral.platform.event.TickEvent.Phase.START || CARRIES.isEmpty()) return;
        // Step a snapshot so finished carries can be removed on the way; each carry is guarded on its own, so one
        // failing does not stop the rest.
        java.util.List<Map.Entry<LivingEntity, Carry>> all;
        // Iterating a synchronized map's entry set has to be done while holding the map's lock, so
        // the copy is taken under that lock.
        synchronized (CARRIES) {
            all = new java.util.ArrayList<>(CARRIES.entrySet());
        }
        for (Map.Entry<LivingEntity, Carry> e : all) {
            dev.tomer.visceral.LogOnce.guard("a blunt carry",
                    () -> { if (!step(e.getKey(), e.getValue())) CARRIES.remove(e.getKey()); });
        }
    }

    /** One tick of travel, or the end of the carry. Returns whether there is still travel to do. */
    private static boolean step(LivingEntity target, Carry c) {
        // Dead or removed targets and spent carries end here, which makes the caller remove them
        // from the map.
        if (!target.isAlive() || target.isRemoved() || c.tick >= c.ticks) return false;
        if (target instanceof Mob mob && (Knockdowns.isDowned(mob) || Crippled.isCrippled(mob))) {
            return false;
        }

        // Steer the heading after the attacker's hand while the attacker is still around.
        if (c.attacker.isAlive() && !c.attacker.isRemoved()) {
            EpicFightBlade.Hand hand = EpicFightBlade.hand(c.attacker);
            // Steering only happens while the attacker exists; otherwise the last heading is kept.
            c.way = BluntMath.carryWay(c.way, hand.travel(), c.start);
        }

        double v = c.speed * BluntMath.carryFade(c.tick, c.ticks);
        Vec3 current = target.getDeltaMovement();
        // Horizontal motion is replaced; vertical is kept, with a small lift when on the ground.
        Vec3 next = new Vec3(c.way.x * v, Math.max(current.y, target.onGround() ? 0.02 : current.y), c.way.z * v);
        target.setDeltaMovement(next);
        target.hurtMarked = true; // So the new velocity is sent to clients.
        // The velocity is kept only so that state can report the speed.
        c.last = next;
        c.tick++;
        return true;
    }

    /**
     * The carry on this target as {@code [tick, ticks, last horizontal speed, wayX, wayZ]}, or null if there is none.
     */
    @Nullable
    public static double[] state(LivingEntity target) {
        Carry c = CARRIES.get(target);
        // The tick counts are returned as doubles alongside the horizontal speed and the heading.
        return c == null ? null
                : new double[]{c.tick, c.ticks, Math.hypot(c.last.x, c.last.z), c.way.x, c.way.z};
    }

    /** Drops any carry on this target. */
    public static void forget(LivingEntity target) {
        CARRIES.remove(target);
    }
}
