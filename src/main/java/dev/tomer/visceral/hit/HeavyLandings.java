/*
 * Reacts to a living entity's fall on the server. A mob's own fall damage is first scaled by its
 * size. A fast, hard landing out of water then crushes the living bodies just below the faller,
 * and afterwards shakes the ground with dust, sound and cracks. Two weakly keyed maps hold the
 * shared state. CRUSHED records when each body was last crushed, which spares a faller just
 * crushed and a victim hit moments ago. MET holds each faller's latest victim and tick, so one
 * descent cannot strike that victim twice. A size crush from Crush takes the place of this one per
 * victim; met, crushed and crushedWithin expose the same records, and clear empties both.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.size.Crush;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A falling body bears down on whatever it lands on. A fast enough landing
/// crushes the living things beneath the faller (damage, and a knock-down for a
/// hard enough blow), and a heavy landing shakes the ground: dust, sound and
/// cracks spreading out from the point of impact.
public final class HeavyLandings {

    private HeavyLandings() {}

    /// A faller crushed within this many ticks does not crush what it lands on.
    static final int CRUSHED_TICKS = 60;
    /// Don't re-crush the same pair within this many ticks: a landing faller can keep
    /// falling a moment before it settles, so one descent would otherwise strike
    /// twice.
    static final int PAIR_TICKS = 40;
    /// A victim crushed within this many ticks is not crushed again.
    static final int VICTIM_TICKS = 10;
    /// Landings whose fall damage multiplier is below this do not crush.
    static final float SOFT = 0.5f;

    /// When each body was last crushed.
    private static final Map<LivingEntity, Long> CRUSHED =
            Collections.synchronizedMap(EntityKeys.<LivingEntity, Long>weakMap());

    /// One crush in one descent: the victim and the tick it landed.
    private record Met(int victimId, long time) {}
    /// Each faller's most recent crush.
    private static final Map<LivingEntity, Met> MET =
            Collections.synchronizedMap(EntityKeys.<LivingEntity, Met>weakMap());

    /**
     * Base of the breaker ids used for ground cracks; adding the counter masked by CRACKS − 1
     * cycles through 1024 ids, and the mask keeps the offset in 0..1023 even after nextCrack wraps
     * negative.
     */
    private static final int CRACK_IDS = 0xC0000000;
    private static final int CRACKS = 1024;
    /**
     * Shared across all levels; each cracked block advances it by one.
     */
    private static int nextCrack;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFall(LivingFallEvent event) {
        LogOnce.guard("a heavy landing", () -> HeavyLandings.fall(event));
    }
    private static void fall(LivingFallEvent event) {
        LivingEntity faller = event.getEntity();
        // Only the server level runs crushes and ground effects.
        if (faller.level().isClientSide() || !(faller.level() instanceof ServerLevel level)) {
            return;
        }
        // These exits come before the size scaling, so skipped bodies keep their unscaled fall
        // damage.
        if (!VisceralConfig.setting(VisceralConfig.COMMON.heavyFalls)
                || faller.isPassenger() || faller.isSpectator() || MobBlacklist.listed(faller)) {
            return;
        }
        double size = MobGrabs.sizeFactor(faller);
        // The multiplier before any size scaling decides whether the landing is soft.
        float ground = event.getDamageMultiplier();
        if (faller instanceof Mob) {
            // A mob's own fall damage scales with its size.
            event.setDamageMultiplier((float) (event.getDamageMultiplier() * FallWeight.selfScale(size)));
        }
        // Landing speed derives from fall distance alone; under 6, a soft multiplier, or water
        // ends here, but a mob's damage scaling has already been applied.
        double speed = FlingSpeed.landingSpeed(event.getDistance());
        if (speed < 6.0
                || ground < SOFT || faller.isInWater()) {
            return;
        }

        long now = level.getGameTime();
        // Strike whatever this body lands on, unless it was itself crushed just now
        // or is being bowled through the air.
        Long crushed = CRUSHED.get(faller);
        // The faller crushes only if it has no crush record or the last one is over 60 ticks old;
        // crushed at 100, it is still held back at 160 and strikes at 161.
        if ((crushed == null || now - crushed > CRUSHED_TICKS) && !HeroBowling.flying(faller)) {
            landOn(level, faller, size, speed, now);
        }
        // Then the ground the body came down on.
        groundFall(level, faller, size, speed, event.getDistance());
    }
    /// The crush as the faller comes down on the living bodies just beneath its feet.
    private static void landOn(ServerLevel level, LivingEntity faller, double size,
                               double speed, long now) {
        AABB box = faller.getBoundingBox();
        // Reaches from 0.1 below the feet up to at least 0.5, or 0.6 of the faller's height, above
        // them; a 1.8-tall faller searches 1.08 up, catching bodies it has sunk into.
        AABB under = new AABB(box.minX, box.minY - 0.1, box.minZ,
                box.maxX, box.minY + Math.max(0.5, box.getYsize() * 0.6), box.maxZ);
        // The filter rules out the faller itself, dead or spectating bodies, anything sharing or
        // forming its mount, creative players and armor stands.
        List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, under,
                // Only a living body that is not riding with the faller; creative
                // players and armor stands are spared.
                e -> e != faller && e.isAlive() && !e.isSpectator()
                        && !e.isPassengerOfSameVehicle(faller)
                        && e.getVehicle() != faller && faller.getVehicle() != e
                        && !(e instanceof Player p && p.isCreative())
                        && !(e instanceof ArmorStand));
        for (LivingEntity victim : hit) {
            Long last = CRUSHED.get(victim);
            // A victim crushed under 10 ticks ago, by anyone, is skipped.
            if (last != null && now - last < VICTIM_TICKS) {
                continue;
            }
            // Already crushed by this faller moments ago.
            Met met = MET.get(faller);
            // The same faller and victim pair within 40 ticks is one descent, so it strikes once.
            if (met != null && met.victimId() == victim.getId() && now - met.time() < PAIR_TICKS) {
                continue;
            }
            // A landing handled by the size crush takes the place of this one.
            if (Crush.feetLandedOn(level, faller, BodyWeight.ragdollMass(MobGrabs.weight(faller)),
                    speed, null, victim)) {
                MET.put(faller, new Met(victim.getId(), now));
                CRUSHED.put(victim, now);
                continue;
            }
            // Impact speed comes from the two bodies' size factors and the landing speed; a zero
            // or negative damage skips the victim without recording it.
            double dv = FallWeight.landingCrushSpeed(size, MobGrabs.sizeFactor(victim), speed);
            float damage = FallWeight.crushDamage(dv);
            if (damage <= 0.0f) {
                continue;
            }
            // The records are written before the damage is applied.
            MET.put(faller, new Met(victim.getId(), now));
            CRUSHED.put(victim, now);
            crush(level, faller, victim, dv, damage);
        }
    }
    /// The strike on a victim: crushing damage and, if the victim survives and the
    /// blow is hard enough, a knock-down read off the delivered force.
    static void crush(ServerLevel level, LivingEntity faller, LivingEntity victim,
                               double dv, float damage) {
        // Damage of the landed-on type with no direct entity and the faller as its cause.
        DamageSource crush = new DamageSource(Regs.holder(level.registryAccess(), Registries.DAMAGE_TYPE,
                Combat.LANDED_ON), null, faller);
        victim.hurt(crush, damage);
        // A victim killed by the crush gets no knock-down.
        if (!victim.isAlive() || victim.isDeadOrDying()) {
            return;
        }
        if (!floors(victim, dv)) {
            return;
        }
        int ticks = downTicks(victim, dv);
        if (victim instanceof ServerPlayer player) {
            // Players are downed 40 ticks longer than the computed duration.
            Knockdowns.downPlayerFor(player, ticks + 40);
        } else if (victim instanceof Mob mob && Knockdowns.canKnockDown(mob)) {
            // Knock the victim away from the faller, horizontally; a random direction
            // when they stand at the same spot.
            Vec3 out = victim.position().subtract(faller.position());
            out = new Vec3(out.x, 0.0, out.z);
            // A victim standing straight below the faller is pushed in a random horizontal
            // direction, and +X covers the rare near-zero random draw.
            Vec3 dir = out.lengthSqr() < 1.0e-6
                    ? new Vec3(faller.getRandom().nextGaussian(), 0.0,
                    faller.getRandom().nextGaussian())
                    : out;
            dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();
            // The blow lands on top of the victim and is tilted downward: (1, 0, 0) becomes about
            // (0.958, −0.287, 0).
            HitInfo hit = new HitInfo(victim.position().add(0, victim.getBbHeight(), 0),
                    dir.add(0, -0.3, 0).normalize(), null, HitKind.CRUSH, PartHint.NONE,
                    damage, 0.0f, 0.0f);
            // Knock-down strength is half the impact speed, capped at 6; 8 gives 4 and 15 gives 6.
            Knockdowns.down(mob, ticks, hit, Math.min(dv * 0.5, 6.0));
        }
    }
    /// The impact speed a victim must take for this landing to floor it: the
    /// knock-down threshold (for a player, read through the player settings),
    /// scaled by the victim's material knock-down resistance.
    static double threshold(LivingEntity victim) {
        VisceralConfig.Common cfg = VisceralConfig.COMMON;
        // Players go through KnockdownThresholds with three settings; other victims read the raw
        // configured threshold.
        double base = victim instanceof Player
                ? KnockdownThresholds.player(
                        VisceralConfig.setting(cfg.knockdownThreshold),
                        VisceralConfig.setting(cfg.playerKnockdownOwnThreshold),
                        VisceralConfig.setting(cfg.playerKnockdownThreshold), false)
                : cfg.knockdownThreshold.get();
        // A base of 10 with knockdownResistance 1.5 gives 15.
        return base * Materials.of(victim).knockdownResistance;
    }

    /// Whether a landing of this strength floors a victim: the threshold is met, and
    /// the victim is not already downed, crippled or painless.
    static boolean floors(LivingEntity victim, double dv) {
        // Also gates crush so that downTicks only sees speeds at or over the threshold.
        return dv >= threshold(victim) && !Knockdowns.isDowned(victim)
                && !Crippled.isCrippled(victim) && !Chemistry.painless(victim);
    }

    static int downTicks(LivingEntity victim, double dv) {
        // The surplus over the threshold moves the knock-down from the configured
        // minimum towards the maximum, reaching it 6 above the threshold.
        double over = Math.min(1.0, (dv - threshold(victim)) / 6.0);
        VisceralConfig.Common cfg = VisceralConfig.COMMON;
        double seconds = cfg.knockdownMinSeconds.get()
                + (Math.max(cfg.knockdownMinSeconds.get(), cfg.knockdownMaxSeconds.get())
                - cfg.knockdownMinSeconds.get()) * over;
        // Seconds become ticks at 20 per second, never under 10; 4 seconds gives 80.
        return Math.max(10, (int) Math.round(seconds * 20.0));
    }

    /// Whether this body was crushed within the last `ticks`.
    static boolean crushedWithin(LivingEntity e, long now, int ticks) {
        Long at = CRUSHED.get(e);
        // A record later than now is not counted, and the window is strict: crushed at 100 with
        // ticks 10 is within until 109.
        return at != null && now >= at && now - at < ticks;
    }

    /// Mark a crush of `victim` by `faller`.
    static void met(LivingEntity faller, LivingEntity victim, long now) {
        MET.put(faller, new Met(victim.getId(), now));
        CRUSHED.put(victim, now);
    }

    /// Mark a body as crushed without recording who crushed it.
    static void crushed(LivingEntity victim, long now) {
        CRUSHED.put(victim, now);
    }

    // ================== the ground the drop lands on ==========================
    ///
    /// The ground's answer to a heavy landing: a burst of block dust, the block's
    /// fall sound, a heavy landing sound for big drops, and cracks spreading out
    /// from the impact. A blow below 0.4 leaves the ground untouched.
    private static void groundFall(ServerLevel level, LivingEntity faller, double size,
                                   double speed, double distance) {
        // The ground's blow from size and speed; under 0.4 nothing happens.
        double blow = FallWeight.groundBlow(size, speed);
        if (blow < 0.4) {
            return;
        }
        // The block 0.2 below the feet is the landing surface; air there means nothing to shake.
        BlockPos below = BlockPos.containing(faller.getX(), faller.getY() - 0.2, faller.getZ());
        BlockState floor = level.getBlockState(below);
        if (floor.isAir()) {
            return;
        }
        // The dust spreads over the faller's footprint.
        double w = faller.getBbWidth();
        // 12 particles plus 24 per unit of blow, at most 160; blow 1 gives 36, spread a little
        // wider than the faller's footprint.
        int count = (int) Math.min(160, 12 + 24 * blow);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, floor),
                faller.getX(), faller.getY() + 0.1, faller.getZ(),
                count, w * 0.6 + 0.3, 0.05, w * 0.6 + 0.3, 0.15 + 0.05 * blow);
        SoundType sound = floor.getSoundType(level, below, faller);
        // Volume rises and pitch drops with the blow, capped at 2 and floored at 0.5; blow 2 gives
        // volume 1.0 and pitch 0.74.
        level.playSound(null, faller.getX(), faller.getY(), faller.getZ(),
                sound.getFallSound(), SoundSource.NEUTRAL,
                (float) Math.min(2.0, 0.5 + 0.25 * blow),
                (float) Math.max(0.5, 0.9 - 0.08 * blow));
        // FallCrash.volume decides the extra landing sound; zero or less plays none.
        float heavy = FallCrash.volume(distance, size);
        if (heavy > 0f) {
            level.playSound(null, faller.getX(), faller.getY(), faller.getZ(),
                    VisceralSounds.get("hero.landing"), SoundSource.NEUTRAL, heavy,
                    0.75f + faller.getRandom().nextFloat() * 0.1f);
        }
        // A negative stage from FallCrash makes crack return without touching blocks.
        crack(level, below, FallCrash.crackStage(distance, size), FallCrash.crackReach(distance, size, w));
    }
    /// Crack the ground around an impact: the crack stage falls off with distance
    /// from the centre, and each crack uses one of a rotating set of breaker ids.
    public static void crack(ServerLevel level, BlockPos centre, int stage, int reach) {
        if (stage < 0) {
            return;
        }
        // A square scan trimmed to a disc by the distance check.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double out = Math.sqrt(dx * dx + dz * dz);
                // The stage drops by 2.5 per block of distance, rounded; stage 6 gives 2 at one
                // block diagonally and 1 at two blocks straight out.
                int s = stage - (int) Math.round(out * 2.5);
                if (out > reach + 0.5 || s < 0) {
                    continue;
                }
                // Where nothing solid stands at the impact's level, crack the block
                // below instead, if that one is solid.
                BlockPos pos = centre.offset(dx, 0, dz);
                // Air or a block without a collision shape passes the crack down one block, and
                // nothing is cracked if that one also lacks a shape.
                if (level.getBlockState(pos).isAir()
                        || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                    pos = pos.below();
                    if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        continue;
                    }
                }
                // Each cracked block takes the next id in the rotating set, so old cracks are
                // overwritten only after 1024 newer ones.
                level.destroyBlockProgress(CRACK_IDS + (nextCrack++ & (CRACKS - 1)), pos, s);
            }
        }
    }

    /// Clear the per-entity crush records.
    public static void clear() {
        // Wipes every crush record at once, so all cooldowns restart.
        CRUSHED.clear();
        MET.clear();
    }
}
