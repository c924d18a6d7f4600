/*
 * Turns server-side hurt, fall and footstep situations on hard-bodied entities into sounds and
 * particles. onHurt filters out client worlds, zero damage, falls, soft forms, and fire or acid
 * blows, then rate-limits knocks per entity through the shared LAST map. It then either plays the
 * form's knock or hands iron bodies to iron, which adds a clang and sends a spark packet to
 * trackers. onFall plays a landing sound scaled by fall distance, and giantStep reacts to the
 * scale and foot position its caller passes. The public counters SPARKS_SENT and GIANT_STEPS only
 * ever increase.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.armour.ArmourAnswer;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.net.ArmourHitPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * What hardness sounds and feels like: hard bodies knock when struck and
 * thud when they land, iron throws sparks, and scaled-up bodies make giant
 * footsteps.
 */
public final class HardFeel {
    private HardFeel() {}

    /** Minimum game ticks between two knocks on the same entity. */
    static final int KNOCK_TICKS = 3;

    /** Game tick of each entity's last knock. */
    private static final Map<Entity, Long> LAST = Collections.synchronizedMap(EntityKeys.weakMap());

    /** The sound a hard form makes when struck. */
    @Nullable
    public static SoundEvent knock(@Nullable MaterialForm form) {
        // Only STONE, IRON and DIAMOND have a knock. Any other form, or none, gives null, which
        // onHurt treats as no sound.
        if (form == null) return null;
        return switch (form) {
            case STONE -> SoundEvents.DEEPSLATE_HIT;
            case IRON -> SoundEvents.IRON_GOLEM_HURT;
            case DIAMOND -> SoundEvents.AMETHYST_BLOCK_HIT;
            default -> null;
        };
    }

    @Nullable
    public static SoundEvent landing(@Nullable MaterialForm form) {
        // landing covers the same three forms as knock, and onFall stays silent on null.
        if (form == null) return null;
        return switch (form) {
            case STONE -> SoundEvents.DEEPSLATE_FALL;
            case IRON -> SoundEvents.ANVIL_LAND;
            case DIAMOND -> SoundEvents.AMETHYST_BLOCK_FALL;
            default -> null;
        };
    }

    /** The shortest fall that makes a landing sound. */
    static final float LANDING_FALL = 1.5f;

    /** Past the threshold a landing gets louder with distance, up to full volume. */
    public static float landingVolume(float distance) {
        // The negated >= also returns 0 for a NaN distance. Example: a 5-block fall gives 0.3 +
        // 3.5 * 0.11 = 0.685, and from about 7.86 blocks on the volume is capped at 1.
        if (!(distance >= LANDING_FALL)) return 0;
        return Math.min(1.0f, 0.3f + (distance - LANDING_FALL) * 0.11f);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST) // after the damage is decided
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity t = event.getEntity();
        if (t.level().isClientSide()) return;
        // The negated comparison also drops a NaN amount.
        if (!(event.getAmount() > 0)) return;
        if (event.getSource().is(DamageTypeTags.IS_FALL)) return; // falls have their own landing sound
        MaterialForm form = MaterialForms.of(t);
        SoundEvent s = MaterialForm.hard(form) ? knock(form) : null;
        if (s == null) return;
        // Fire and acid eat the stuff and say nothing about hardness.
        DamageKind kind = FormRules.kind(MaterialForms.blow(t, event.getSource()));
        // A null kind, from an absolute blow or an unhardened body, also ends here without a
        // knock.
        if (kind == null || kind == DamageKind.FIRE || kind == DamageKind.ACID) return;
        long now = t.level().getGameTime();
        Long last = LAST.get(t);
        // Example: a knock at tick 100 blocks knocks at ticks 101 and 102 and allows one at 103.
        // If the game time is earlier than the stored tick, the gap check is skipped and the knock
        // plays.
        if (last != null && now - last < KNOCK_TICKS && now >= last) return;
        // The tick is stored before the iron branch, so iron sparks fall under the same three-tick
        // limit.
        LAST.put(t, now);
        if (form == MaterialForm.IRON) {
            iron(t, event);
            return;
        }
        // Harder hits ring louder.
        float volume = Math.min(1.0f, 0.6f + event.getAmount() * 0.04f);
        float pitch = 0.85f + t.getRandom().nextFloat() * 0.15f;
        // The knock leaves from the chest.
        t.level().playSound(null, t.getX(), t.getY() + t.getBbHeight() * 0.60, t.getZ(),
                s, SoundSource.NEUTRAL, volume, pitch);
    }

    /** How loud an iron body's own voice is for a hit of {@code amount}. */
    public static float ironVolume(float amount) {
        // Example: 8 damage gives 1.1 + 0.4 = 1.5, and from 14 damage on the volume holds at 1.8.
        // Negative amounts count as zero.
        return Math.min(1.8f, 1.1f + Math.max(0, amount) * 0.05f);
    }

    /**
     * An iron body answers with its own voice, adds an anvil clang on hard
     * hits, and sends sparks to everyone tracking it.
     */
    private static void iron(LivingEntity t, LivingHurtEvent event) {
        float raw = event.getAmount();
        float pitch = 0.95f + t.getRandom().nextFloat() * 0.2f;
        double y = t.getY() + t.getBbHeight() * 0.60;
        t.level().playSound(null, t.getX(), y, t.getZ(),
                SoundEvents.IRON_GOLEM_HURT, SoundSource.NEUTRAL, ironVolume(raw), pitch);
        // Only hits of 8 or more add the higher-pitched anvil clang, at a fixed 0.45 volume.
        if (raw >= 8.0f) {
            t.level().playSound(null, t.getX(), y, t.getZ(),
                    SoundEvents.ANVIL_LAND, SoundSource.NEUTRAL, 0.45f,
                    1.4f + t.getRandom().nextFloat() * 0.2f);
        }
        HitInfo hit = Combat.hitOf(t);
        // The recorded hit point is used only if it is finite and near the body.
        Vec3 at = hit != null
                && java.lang.Double.isFinite(hit.point().x + hit.point().y + hit.point().z)
                && hit.point().distanceToSqr(t.position()) < 16.0
                ? hit.point() : new Vec3(t.getX(), y, t.getZ());
        Vec3 dir = hit != null && hit.direction().lengthSqr() > 1.0e-6
                ? hit.direction().normalize() : Vec3.ZERO;
        // This reference comparison works because the fallback above assigns Vec3.ZERO itself,
        // never a newly built zero vector.
        if (dir == Vec3.ZERO) {
            // No usable hit direction: point from the hit spot to the chest, or straight down.
            Vec3 away = new Vec3(t.getX(), y, t.getZ()).subtract(at);
            dir = away.lengthSqr() > 1.0e-6 ? away.normalize() : new Vec3(0, -1, 0);
        }
        // The packet carries the hit point, the direction both negated and as is, the IRON
        // armour-material ordinal, a zero byte, and the damage raised to at least 4.
        VisceralNetwork.sendToTrackers(t, new ArmourHitPacket(
                at.x, at.y, at.z,
                (float) -dir.x, (float) -dir.y, (float) -dir.z,
                (float) dir.x, (float) dir.y, (float) dir.z,
                (byte) ArmourAnswer.Material.IRON.ordinal(), (byte) 0, Math.max(4.0f, raw)));
        SPARKS_SENT++;
    }

    /** Iron spark packets sent. */
    public static int SPARKS_SENT;
    /** Giant footsteps answered. */
    public static int GIANT_STEPS;

    /**
     * A footstep of a body scaled past 1: louder and lower the bigger it is,
     * with bits of its material kicked up under the foot. Forms without a
     * footstep stay silent.
     */
    public static void giantStep(ServerLevel level, LivingEntity e, double s, Vec3 foot) {
        MaterialForm form = MaterialForms.of(e);
        // The negated comparison rejects NaN as well as scales of 1 or less, and the isFinite
        // check then rules out infinity.
        if (form == null || !(s > 1.0) || !java.lang.Double.isFinite(s)) return;
        // Example: scale 4 gives volume 0.8, pitch 1.1 / 2 = 0.55, spread 1 and 16 particles.
        // Scale 16 hits the caps: volume 2, pitch 0.5 and 48 particles. IRON then scales the
        // volume down further below.
        float volume = (float) Math.min(2.0, 0.3 + s / 8.0);
        float pitch = (float) Math.max(0.5, 1.1 / Math.sqrt(s));
        SoundEvent sound;
        BlockState bits;
        switch (form) {
            case STONE -> {
                sound = SoundEvents.DEEPSLATE_STEP;
                bits = Blocks.STONE.defaultBlockState();
            }
            case IRON -> {
                sound = SoundEvents.ANVIL_LAND;
                volume *= 0.4f; // the anvil is loud on its own
                bits = Blocks.IRON_BLOCK.defaultBlockState();
            }
            case SAND -> {
                sound = SoundEvents.SAND_BREAK;
                bits = Blocks.SAND.defaultBlockState();
            }
            // DIAMOND and every form not listed return before any sound or particle.
            default -> {
                return;
            }
        }
        level.playSound(null, foot.x, foot.y, foot.z, sound, SoundSource.NEUTRAL, volume, pitch);
        // Particle spread and count grow with scale; the count is capped. Sand
        // answers with a dust cloud, the rest with block bits.
        double r = Math.max(0.5, s * 0.25);
        int count = (int) Math.min(48, 4 + 3 * s);
        if (form == MaterialForm.SAND) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, bits),
                    foot.x, foot.y + e.getBbHeight() * 0.25, foot.z, count,
                    r * 0.5, e.getBbHeight() * 0.15, r * 0.5, 0.0);
        } else {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, bits),
                    foot.x, foot.y + 0.1, foot.z, count,
                    r * 0.4, 0.05, r * 0.4, 0.1);
        }
        GIANT_STEPS++;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFall(LivingFallEvent event) {
        LivingEntity t = event.getEntity();
        if (t.level().isClientSide()) return;
        // A canceled fall, or one that ends in water, plays nothing.
        if (event.isCanceled() || t.isInWater()) return;
        MaterialForm form = MaterialForms.of(t);
        SoundEvent s = MaterialForm.hard(form) ? landing(form) : null;
        float volume = landingVolume(event.getDistance());
        // Soft forms have no landing sound, and the volume is 0 below 1.5 blocks, so short falls
        // stay quiet.
        if (s == null || volume <= 0) return;
        // The anvil landing plays at half volume.
        float v = form == MaterialForm.IRON ? volume * 0.5f : volume;
        t.level().playSound(null, t.getX(), t.getY(), t.getZ(), s,
                SoundSource.NEUTRAL, v, 0.6f + t.getRandom().nextFloat() * 0.1f);
    }
}
