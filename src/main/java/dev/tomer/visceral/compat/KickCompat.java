/*
 * Turns strong kicks from players into ragdoll throws across three event stages. At lowest
 * priority, the attack event records a kick in STRUCK, keyed by target. The damage event claims
 * that record only when its source object and game tick match, and queues the hit in PENDING if
 * KickMath.floors judges it strong enough. At the end of each server tick, throwPending drains the
 * queue, flings each target through Knockdowns, and prunes STRUCK records whose damage event never
 * came. Both collections are synchronized wrappers, so each copy-and-clear happens under the
 * collection's own lock.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitResolver;
import dev.tomer.visceral.hit.KickMath;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Recognizes kicks, including those delivered by another kick mod, and throws
 * a strongly kicked target down as a ragdoll.
 */
public final class KickCompat {
    private KickCompat() {}

    /** A kick seen in the attack event, waiting for its damage event in the same tick. */
    private record Struck(DamageSource source, Player kicker, float amount, boolean airborne, long tick) {}
    /** A kick strong enough to throw, handled at the end of the server tick. */
    private record Pending(LivingEntity target, Player kicker, float amount, boolean airborne, long tick) {}

    /**
     * Holds at most one kick per target. A second attack on the same target before its damage
     * event replaces the first.
     */
    private static final Map<LivingEntity, Struck> STRUCK = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Filled only by onDamage and emptied only by throwPending, which copies and clears it under
     * its lock.
     */
    private static final List<Pending> PENDING = Collections.synchronizedList(new ArrayList<>());

    /** Whether a kick mod is loaded, cached after the first lookup. */
    @Nullable
    private static volatile Boolean kickMod;

    public static boolean kickModLoaded() {
        // Reading the volatile into a local keeps the null check and the return on the same value.
        Boolean k = kickMod;
        if (k == null) {
            boolean found = false;
            try {
                for (String id : ModList.get().modIds()) {
                    if (kickModId(id)) {
                        found = true;
                        break;
                    }
                }
            } catch (RuntimeException ignored) {
                // No mod list available; treat as absent.
            }
            kickMod = k = found;
        }
        return k;
    }

    /** A mod id that contains "kick" but not "kickstart". */
    public static boolean kickModId(@Nullable String id) {
        // For example, "kickfix" matches, and "mykickstarter" does not because it contains
        // "kickstart" once lowercased.
        return id != null && id.toLowerCase(Locale.ROOT).contains("kick")
            && !id.toLowerCase(Locale.ROOT).contains("kickstart");
    }

    /** A class name containing "kick" outside Visceral, Minecraft, Mojang and the JDK. */
    public static boolean kickClass(@Nullable String className) {
        if (className == null) return false;
        String n = className.toLowerCase(Locale.ROOT);
        // The prefixes are compared on the lowercased name. They keep Visceral's own classes, and
        // the game and JDK frames that sit under every call, from counting as another mod's kick.
        return n.contains("kick")
            && !n.startsWith("dev.tomer.visceral.") && !n.startsWith("net.minecraft")
            && !n.startsWith("com.mojang") && !n.startsWith("java.")
            && !n.startsWith("jdk.") && !n.startsWith("sun.");
    }

    /** Whether a kick-mod class is among the top 96 frames of the current stack. */
    private static boolean fromKickMod() {
        try {
            // Only the 96 frames nearest the caller are checked, which bounds the cost of each
            // walk; a kick-mod class deeper than that goes unseen.
            return StackWalker.getInstance()
                .walk(frames -> frames.limit(96).anyMatch(f -> kickClass(f.getClassName())));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** The last stack-walk verdict, keyed weakly by the source it was made for. */
    private record Asked(WeakReference<DamageSource> source, boolean kick) {}
    /**
     * Starts with a cleared reference so the first query never matches. A new Asked is published
     * whole, so a source is never paired with another source's verdict.
     */
    private static volatile Asked lastAsked = new Asked(new WeakReference<>(null), false);

    /** A kick by Visceral's own reading, or a direct player hit made from inside a kick mod. */
    public static boolean isKick(@Nullable DamageSource source) {
        if (source == null) return false;
        // Visceral's own reading wins. The stack walk is only a fallback for direct player hits
        // while some kick mod is present.
        if (HitResolver.kick(source)) return true;
        if (source.getEntity() instanceof Player p
            && source.getDirectEntity() == p
            && kickModLoaded()) {
            Asked last = lastAsked;
            // Identity comparison, so only the very same source object reuses the last stack walk.
            if (last.source().get() == source) return last.kick();
            boolean kick = fromKickMod();
            lastAsked = new Asked(new WeakReference<>(source), kick);
            return kick;
        }
        return false;
    }

    /** Truly in the air: not on ground, riding, climbing, swimming, gliding, flying or spectating. */
    public static boolean airborne(Player p) {
        // The result is stored with the kick and passed to KickMath both for the strength floor
        // and for the throw motion.
        return !p.onGround() && !p.isPassenger() && !p.onClimbable()
            && !p.isInWater() && !p.isInLava() && !p.isFallFlying()
            && !p.getAbilities().flying && !p.isSpectator();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.level().isClientSide()) return;
        if (!(source.getEntity() instanceof Player kicker)) return;
        // Excludes self-hits, and also hits where the direct entity is not the player, such as
        // projectiles.
        if (kicker == target || source.getDirectEntity() != kicker) return;
        // The negated comparison also rejects a NaN amount.
        if (!(event.getAmount() > 0.0F)) return;
        if (!VisceralConfig.setting(VisceralConfig.COMMON.kickRagdolls)) return;

        LogOnce.guard("reading a kick", () -> {
            if (isKick(source)) {
                // The game time stamped here is what onDamage and throwPending compare against to
                // pair this record with its damage event.
                STRUCK.put(target, new Struck(source, kicker, event.getAmount(), airborne(kicker), target.level().getGameTime()));
            }
        });
    }

    /** LOWEST, so the amount judged is the amount that lands. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || STRUCK.isEmpty()) return;
        // The record is removed before it is checked, so a mismatched record is discarded rather
        // than left for a later damage event.
        Struck s = STRUCK.remove(target);
        // For example, a kick recorded at tick 100 whose damage event arrives at tick 101 is
        // dropped, as is one whose damage comes from a different source object.
        if (s == null || s.source != event.getSource() || s.tick != target.level().getGameTime()) return;
        // The amount judged is the one recorded in the attack event; kicks below the configured
        // strong-damage floor end here.
        if (!KickMath.floors(s.airborne, s.amount,
            VisceralConfig.setting(VisceralConfig.COMMON.kickStrongDamage))) return;
        PENDING.add(new Pending(target, s.kicker, s.amount, s.airborne, s.tick));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase acts, so every damage event of the tick has already queued its kick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        LogOnce.guard("a kick's throw", KickCompat::throwPending);
    }

    public static void throwPending() {
        List<Pending> now;
        synchronized (PENDING) {
            // Kicks queued while the throws run go into the emptied list and are handled next
            // tick, not iterated concurrently.
            now = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (Pending p : now) {
            throwDown(p.target, p.kicker, p.amount, p.airborne);
        }
        // Drop kicks whose damage event never arrived in their tick.
        if (!STRUCK.isEmpty()) {
            synchronized (STRUCK) {
                // Records whose stamped tick still equals the kicker's level time are kept; older
                // ones are removed.
                STRUCK.values().removeIf(s -> s.kicker.level().getGameTime() != s.tick);
            }
        }
    }

    /**
     * Throws the target down, scaled by the kick, its size, armor and (for mobs)
     * knockdown resistance.
     *
     * @return whether the target was thrown
     */
    public static boolean throwDown(LivingEntity target, Player kicker, float amount, boolean airborne) {
        // Dead or already downed targets are not thrown again.
        if (!target.isAlive() || Knockdowns.isDowned(target)) return false;
        if (!VisceralConfig.setting(VisceralConfig.COMMON.knockdowns)) return false;

        // Resistance below 1 is raised to 1, so it can only weaken the throw; non-mobs use 1.
        double resist = target instanceof Mob mob
            ? Math.max(1.0, Materials.of(mob).knockdownResistance) : 1.0;
        // For example, a computed speed of 1.2 against a mob resistance of 2 becomes 0.6 before
        // the floor check.
        double speed = KickMath.throwSpeed(
            amount, airborne,
            MobGrabs.sizeFactor(target), target.getArmorValue(),
            VisceralConfig.setting(VisceralConfig.COMMON.kickRagdollStrength)) / resist;

        if (!KickMath.throwFloors(speed)) return false;

        // Keep the target's own horizontal motion as the direction when it has any;
        // otherwise throw it away from the kicker.
        Vec3 had = target.getDeltaMovement();
        double hx, hz;
        // Horizontal motion above 0.05 blocks per tick counts as the target's own; squares are
        // compared to skip a square root.
        if (had.x * had.x + had.z * had.z > 0.05 * 0.05) {
            hx = had.x;
            hz = had.z;
            // Speed is raised to at least the target's own horizontal speed and capped at 2.5. A
            // computed 0.8 with motion 1.5 gives 1.5, and a computed 3.0 gives 2.5. The cap
            // applies only on this branch.
            speed = Math.min(2.5, Math.max(speed, Math.sqrt(hx * hx + hz * hz)));
        } else {
            // The offset from kicker to target gives the away direction; its length is left to
            // KickMath.motion.
            hx = target.getX() - kicker.getX();
            hz = target.getZ() - kicker.getZ();
        }
        Vec3 look = kicker.getLookAngle();
        double[] m = KickMath.motion(hx, hz, look.x, look.z, speed, airborne);

        VisceralConfig.Common cfg = VisceralConfig.COMMON;
        double seconds = KickMath.seconds(
            speed, cfg.knockdownMinSeconds.get(), cfg.knockdownMaxSeconds.get());
        // Converts to game ticks at 20 per second with a floor of 10. For example, 0.3 seconds
        // rounds to 6 and is raised to 10.
        int ticks = Math.max(10, (int) Math.round(seconds * 20));

        // The vertical component keeps any larger upward motion the target already had, and
        // fling's answer is returned as whether the target was thrown.
        return Knockdowns.fling(target, ticks, new Vec3(
            m[0], Math.max(m[1], had.y), m[2]));
    }
}
