/*
 * Gives dead bodies their reactions to the world. It provides the death push scale, the crumple
 * impulse, the fade fraction and the landing sounds, plus a per-tick pass that handles splashes,
 * charring, burning sounds and fly buzzing. Sound timers and per-limb wet flags live in a State
 * object for each corpse. That State sits in a weak map keyed by the corpse, so it goes away with
 * the corpse, and clear empties it explicitly. tick creates the State lazily and must run every
 * tick so that wet flags track entry into fluid.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.client.gore.SoundMaterial;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.RigidBody;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * What a dead body does with the world around it: death push, fading out, crumpling,
 * landing, splashing, burning and drawing flies.
 */
final class BodyFeel {

    private static final RandomSource RANDOM = RandomSource.create();

    /** Per-corpse sound and splash state. */
    private static final class State {
        /** Was each body submerged last tick, so a dunk plays once, not every tick it stays there. */
        boolean[] wet = new boolean[0];
        /** Last time any body of this corpse splashed. Shared across the limbs. */
        double lastSplash = -10;
        /** When the next crackle is due. */
        double nextCrackle;
        /** When the next fly call is due. */
        double nextBuzz;
    }

    /**
     * Weak keys let the state of a corpse that is no longer referenced be collected without
     * explicit removal.
     */
    private static final Map<Corpse, State> STATES = new WeakHashMap<>();

    /** Seconds a fade-out takes. */
    static final double FADE_SECONDS = 1.5;

    /** Minimum speed for entering water or lava to splash. */
    static final double SPLASH_SPEED = 1.2;

    private BodyFeel() {
    }

    /** Death push multiplier for the kind of hit and the weapon that made it. */
    static double deathPush(HitKind kind, WeaponType weapon) {
        // Melee hits are scaled by weapon type and other hits by hit kind. For example, a blunt
        // melee hit gives 1.4 and a projectile gives 0.85.
        if (kind == HitKind.MELEE) {
            return switch (weapon) {
                case BLUNT -> 1.4;
                case CHOP -> 1.2;
                case PIERCE -> 0.8;
                default -> 1.0;
            };
        }
        return switch (kind) {
            case PROJECTILE -> 0.85;
            case HITSCAN -> 1.1;
            default -> 1.0;
        };
    }

    /** Whether the body crumples: no hit info, an explosion, or some other kind of hit. */
    static boolean crumples(@Nullable HitInfo hit) {
        return hit == null || hit.kind() == HitKind.OTHER || hit.kind() == HitKind.EXPLOSION;
    }

    /**
     * How far through the fade-out a body is, as 0 (whole) to 1 (gone): the later of the
     * fade by age near the end of its life and the fade since it was marked.
     */
    static double looseFade(double age, double life, double sinceMarked) {
        // With life 10, byAge stays negative until age 8.5 and reaches 0.5 at age 9.25.
        double byAge = (age - (life - FADE_SECONDS)) / FADE_SECONDS;
        // A negative sinceMarked means the body is unmarked, so it adds no fade.
        double byMark = sinceMarked < 0 ? 0 : sinceMarked / FADE_SECONDS;
        // Takes whichever fade is further along, clamped to 0 to 1.
        return Math.max(0, Math.min(1, Math.max(byAge, byMark)));
    }

    /**
     * A body meeting the floor: its material's landing sound, a heavier one for statues,
     * and the floor block's fall sound.
     */
    static void landed(Corpse c, RigidBody hardest, double speed, float volume, boolean pile) {
        // A pile always sounds like bone. Otherwise the sound comes from the corpse's gore.
        SoundMaterial m = pile ? SoundMaterial.BONE : SoundMaterial.of(c.gore);
        Vector3d at = hardest.pos;
        // Hard landings above speed 11 play at full volume and softer ones at 80%. Pitch varies
        // from 0.85 to 1.15.
        Sounds.play(at, SoundMaterial.landing(m),
                volume * (speed > 11 ? 1.0f : 0.8f),
                0.85f + RANDOM.nextFloat() * 0.3f);

        SoundEvent heavy = statueLanding(c.form());
        if (heavy != null) {
            Sounds.play(at, heavy, Math.min(1.0f, volume * 1.1f), 0.55f + RANDOM.nextFloat() * 0.15f);
        }

        // A single bone body gets no floor sound. Piles still get one.
        if (m == SoundMaterial.BONE && !pile) return;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Probes the block just under the lowest point of the hardest body, 0.2 below its bounding
        // radius.
        BlockPos below = BlockPos.containing(at.x, at.y - hardest.boundingRadius - 0.2, at.z);
        BlockState floor = level.getBlockState(below);
        // If that block is air, looks one block lower so that landings across block edges still
        // find the floor.
        if (floor.isAir()) {
            floor = level.getBlockState(below.below());
            below = below.below();
        }
        // No floor sound when the body lands over open air or in fluid. The splash logic covers
        // fluid.
        if (floor.isAir() || !floor.getFluidState().isEmpty()) return;

        SoundType type = floor.getSoundType(level, below, null);
        Sounds.play(at, type.getFallSound(), volume * 0.6f * type.getVolume(),
                type.getPitch() * (0.7f + RANDOM.nextFloat() * 0.15f));
    }

    /** The extra landing sound for a statue of the given material, or null if it has none. */
    @Nullable
    static SoundEvent statueLanding(@Nullable MaterialForm form) {
        if (form == null) return null;
        return switch (form) {
            case STONE -> SoundEvents.DEEPSLATE_BREAK;
            case IRON -> SoundEvents.NETHERITE_BLOCK_FALL;
            case DIAMOND -> SoundEvents.AMETHYST_BLOCK_BREAK;
            default -> null;
        };
    }

    /**
     * Buckle the body: push the root down and forward, drop and bend the legs, tip the head,
     * then wake the ragdoll.
     */
    static void crumple(Corpse c, LivingEntity entity) {
        if (c.rig == null) return;

        // Directions in the entity's body frame.
        float yaw = entity.yBodyRot * (float) (Math.PI / 180.0);
        Vector3d fwd = new Vector3d(-Mth.sin(yaw), 0, Mth.cos(yaw));
        // Up crossed with forward gives the sideways axis. Spin about it tips the body forward or
        // back.
        Vector3d side = new Vector3d(0, 1, 0).cross(fwd, new Vector3d()).normalize();
        double splay = (RANDOM.nextDouble() - 0.5) * 0.6;

        for (Bone b : c.rig.bones) {
            // Limbs that are broken or cut off keep their own motion.
            if (b.shattered || b.isDetached()) continue;
            RigidBody body = b.body;

            if (b == c.rig.root) {
                body.vel.add(fwd.x * 0.5, -1.4, fwd.z * 0.5);
                body.angVel.fma(1.6, side).add(0, splay, 0); // tilt fore-and-aft, then splay
                continue;
            }

            if (b.role == Bone.Role.LEG) {
                body.vel.add(0, -0.8, 0);
                // Negative spin, opposite to the root's, folds the legs under the body.
                body.angVel.fma(-3.5, side);
            } else if (b.role == Bone.Role.HEAD) {
                body.angVel.fma(2.2, side);
            }
        }
        // Woken last so a sleeping ragdoll actually picks up the velocities set above.
        c.ragdoll.wake();
    }

    /** Splashing, charring, burning and buzzing for one corpse. */
    static void tick(Corpse c, ClientLevel level, double now) {
        // A corpse with no bodies has nothing to track, and returning here also avoids creating
        // State for it.
        if (c.invalid || c.ragdoll.bodies.isEmpty()) return;
        State s = STATES.computeIfAbsent(c, k -> new State());

        int n = c.ragdoll.bodies.size();
        // Rebuilt whenever the body count changes. The array is seeded from the current
        // submersion, so resizing never counts as a fresh dunk.
        if (s.wet.length != n) {
            boolean[] wet = new boolean[n];
            for (int i = 0; i < n; i++) wet[i] = c.ragdoll.bodies.get(i).submerged > 0.25;
            s.wet = wet;
        }
        boolean lava = false;
        // Distance to the camera, squared, which gates the splash (48), crackle (20) and buzz (10)
        // ranges below.
        double distSq = c.mainBody().pos.distanceSquared(RenderState.cam);

        for (int i = 0; i < n; i++) {
            RigidBody b = c.ragdoll.bodies.get(i);
            boolean wet = !b.disabled && b.submerged > 0.25;
            lava |= wet && b.inLava;
            // A splash needs all of these: a dry-to-wet change this tick, a body older than 0.05
            // s, at least 0.3 s since any limb splashed, enough speed, and the camera within
            // range.
            if (wet && !s.wet[i]
                    && now - c.born > 0.05 // not the fluid it was born into
                    && now - s.lastSplash > 0.3
                    && b.vel.length() > SPLASH_SPEED
                    && distSq < 48 * 48) {
                s.lastSplash = now;
                splash(level, b, now);
            }
            s.wet[i] = wet;
        }

        // Each body's char is the corpse's char level or its own lava char, whichever is higher.
        float scar = c.charLevel(now);
        // charred is overwritten on every tick, so it always follows the current levels.
        for (RigidBody b : c.ragdoll.bodies) b.charred = Math.max(scar, c.lavaChar(b));

        // SFX

        if (c.burning && now >= s.nextCrackle && distSq < 20 * 20) {
            // Lava sizzles more often than a fire crackles.
            s.nextCrackle = now + (lava ? 0.5 + RANDOM.nextDouble() * 0.6 : 1.1 + RANDOM.nextDouble() * 1.2);
            Sounds.play(c.mainBody().pos, lava ? "body.sizzle" : "body.burn",
                    lava ? 0.45f : 0.3f, 0.85f + RANDOM.nextFloat() * 0.3f);
        }

        // Corpses that age use their own fly rule. Others draw flies once rot is past 0.35.
        boolean flies = c.ages() ? c.drawsFlies(now) : c.rotLevel(now) > 0.35f;
        // After a buzz, the next one comes 3 to 7 seconds later.
        if (flies && now >= s.nextBuzz && distSq < 10 * 10) {
            s.nextBuzz = now + 3.0 + RANDOM.nextDouble() * 4.0;
            Sounds.play(c.mainBody().pos, "body.flies", 0.6f, 0.9f + RANDOM.nextFloat() * 0.2f);
        } else if (s.nextBuzz == 0) {
            // Runs only while no buzz is due or the camera is out of range. It gives each corpse's
            // first buzz a random start of up to 3 seconds.
            s.nextBuzz = now + RANDOM.nextDouble() * 3.0; // not all at once
        }
    }

    /**
     * A body entering water or lava: a sound scaled by its speed and mass, and a burst of
     * particles scaled by its speed.
     */
    private static void splash(ClientLevel level, RigidBody b, double now) {
        double research = b.vel.length();
        // Capped at 0.9. For example, speed 5 and mass 50 give 0.2 + 0.3 + 0.1 = 0.6.
        float volume = (float) Math.min(0.9, 0.2 + research * 0.06 + b.mass * 0.002);
        Vector3d at = new Vector3d(b.pos.x, b.pos.y + b.boundingRadius * 0.5, b.pos.z);

        Sounds.play(at, b.inLava ? "body.splash_lava" : "body.splash",
                volume, 0.85f + RANDOM.nextFloat() * 0.3f);

        // Speed 5 gives 16 particles, and the cap of 24 is reached from speed 9.
        int count = (int) Math.min(24, 6 + research * 2);
        for (int i = 0; i < count; i++) {
            double vx = RANDOM.nextGaussian() * 0.12;
            double vz = RANDOM.nextGaussian() * 0.12;
            double vy = 0.15 + RANDOM.nextDouble() * 0.25;

            if (b.inLava) {
                // Mostly smoke, every third particle lava.
                level.addParticle(i % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.SMOKE,
                        at.x, at.y, at.z, vx, vy * 0.5, vz);
            } else {
                // The horizontal offset is twice the drift, so the spray starts wider than its
                // motion.
                level.addParticle(ParticleTypes.SPLASH, at.x + vx * 2, at.y, at.z + vz * 2, vx, vy, vz);
                if (i % 2 == 0) {
                    level.addParticle(ParticleTypes.BUBBLE, at.x + vx, at.y - 0.2, at.z + vz, vx * 0.3, 0.05, vz * 0.3);
                }
            }
        }
    }

    /**
     * Drops all per-corpse sound state and the twitch state with it.
     */
    static void clear() {
        STATES.clear();
        Twitches.clear();
    }
}
