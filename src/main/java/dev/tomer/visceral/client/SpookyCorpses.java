/*
 * Each tick first advances live wisps, then, if the Halloween mode is on and GAP seconds have
 * passed, scans the corpses. The first eligible corpse to win a 1-in-300 roll twitches, sits up,
 * or releases a wisp. DONE counts picks per corpse object and drops removed corpses, WISPS holds
 * wisp positions and end times for rise to draw, and last holds the time of the latest pick, which
 * the gap check compares against.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.SoundRefs;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3d;

/**
 * Halloween ambient weirdness: a resting corpse near the camera occasionally
 * does something - a limb twitch, a sit-up, or a wisp rising from the body,
 * each equally likely. The roll is cheap and rate-capped GLOBALLY, and only
 * sleeping corpses that have not been hit recently are picked.
 */
final class SpookyCorpses {

    private static final RandomSource RANDOM = RandomSource.create();
    /** at most one corpse does a thing per this many seconds, world-wide */
    private static final double GAP = 4;
    /** seconds a corpse must have gone since its last hit to be picked */
    private static final double CALM = 5;
    /**
     * NEAR is the camera distance in blocks; it is compared squared.
     */
    private static final double NEAR = 24;
    /** each body can be picked at most this many times in its whole life */
    private static final int MOST_PER_BODY = 2;

    private static double last = -1;
    /**
     * Keyed by identity, so each corpse object keeps its own count.
     */
    private static final Map<Corpse, Integer> DONE = new IdentityHashMap<>();
    /** wisps rising from their corpses for a moment */
    private static final List<double[]> WISPS = new ArrayList<>(); // x,y,z,endTime

    private SpookyCorpses() {}

    static void tick(List<Corpse> corpses, double now) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Wisps keep drawing even when the mode is off or the gap has not passed, so started ones
        // finish.
        rise(level, now);
        if (!Halloween.on((Halloween.Mode) VisceralConfig.CLIENT.spookyCorpses.get()) || now - last < GAP) return;
        DONE.keySet().removeIf(c -> c.invalid); // forget removed corpses
        for (Corpse c : corpses) {
            if (c.invalid || c.knockdown || c.jelly || c.frozen || c.entity instanceof Player) continue;
            if (now - c.born < 3) continue;
            // A negative lastHit means the corpse was never hit and does not block it.
            if (c.lastHit() >= 0 && now - c.lastHit() < CALM) continue;
            if (!c.ragdoll.isSleeping()) continue; // only corpses at rest
            if (DONE.getOrDefault(c, 0) >= MOST_PER_BODY) continue;
            if (c.mainBody().pos.distanceSquared(RenderState.cam) > NEAR * NEAR) continue;
            // Each eligible corpse gets a 1-in-300 chance per tick. The first success ends the
            // scan, so at most one corpse acts per tick.
            if (RANDOM.nextInt(300) != 0) continue; // even eligible corpses are rare
            last = now;
            DONE.merge(c, 1, Integer::sum);
            // Each of the three actions is equally likely.
            switch (RANDOM.nextInt(3)) {
                case 0 -> twitch(c);
                case 1 -> sitUp(c);
                default -> wisp(level, c, now);
            }
            return;
        }
    }

    /** Wakes the ragdoll and gives one random remaining arm or leg (or the main body if none
     * is left) a small mostly-upward impulse. */
    private static void twitch(Corpse c) {
        List<RigidBody> limbs = new ArrayList<>();
        if (c.rig != null) for (Bone b : c.rig.bones) {
            // Since && binds tighter than ||, a bone is skipped when it is neither an arm nor a
            // leg, or when its body is disabled.
            if (b.role != Bone.Role.ARM && b.role != Bone.Role.LEG || b.body.disabled) continue;
            limbs.add(b.body);
        }
        RigidBody who = limbs.isEmpty() ? c.mainBody()
            : limbs.get(RANDOM.nextInt(limbs.size()));
        // The mass is floored at 0.2 and scaled by a random 1.2 to 2.2.
        double mass = Math.max(0.2, who.mass) * (1.2 + RANDOM.nextDouble());
        c.ragdoll.wake();
        // A nudge scaled by the body's mass, just enough to get the ragdoll moving.
        c.ragdoll.applyImpulse(who, new Vector3d(who.pos),
            new Vector3d(RANDOM.nextGaussian(), 1.0, RANDOM.nextGaussian()).mul(m(mass)));
    }

    /**
     * Returns the mass unchanged.
     */
    private static double m(double mass) {
        return mass;
    }

    /** Head and torso get an upward push, with a moan (or rattle for skeletons). */
    private static void sitUp(Corpse c) {
        RigidBody head = null;
        if (c.rig != null) {
            Bone hb = c.rig.firstWithRole(Bone.Role.HEAD);
            // A disabled head is passed over; without a head, the main body takes both pushes.
            if (hb != null && !hb.body.disabled) head = hb.body;
        }
        RigidBody who = head != null ? head : c.mainBody();
        c.ragdoll.wake();
        // Upward impulses scaled by mass: a stronger one on the head, a lighter one on the torso.
        c.ragdoll.applyImpulse(who, new Vector3d(who.pos),
            new Vector3d(0, 3.2, 0).mul(Math.max(0.3, who.mass)));
        c.ragdoll.applyImpulse(c.mainBody(), new Vector3d(c.mainBody().pos),
            new Vector3d(0, 1.2, 0).mul(Math.max(0.3, c.mainBody().mass)));
        // Corpses flagged rattle get the skeleton sound, the rest the zombie one.
        Sounds.play(new Vector3d(who.pos),
            c.rattle ? SoundEvents.SKELETON_AMBIENT
                : SoundEvents.ZOMBIE_AMBIENT, 0.35f, 0.6f);
    }

    /** A wisp escapes the body: soul particles climbing off it for a moment, the
     * corpse itself undisturbed. */
    private static void wisp(ClientLevel level, Corpse c, double now) {
        Vector3d at = c.mainBody().pos;
        // The wisp starts 0.2 above the main body and lives 1.6 s. Its layout is x, y, z, end
        // time.
        WISPS.add(new double[] {at.x, at.y + 0.2, at.z, now + 1.6});
        Sounds.play(new Vector3d(at),
            SoundRefs.value(SoundEvents.SOUL_ESCAPE), 0.8f, 0.8f);
    }

    private static void rise(ClientLevel level, double now) {
        for (Iterator<double[]> it = WISPS.iterator(); it.hasNext(); ) {
            double[] w = it.next();
            if (now > w[3]) { it.remove(); continue; }
            // life runs from 1 to 0 over the wisp's 1.6 s, so particles climb up to 1.4 blocks.
            // For example, with 0.8 s left they appear 0.7 above the start.
            double life = (w[3] - now) / 1.6;
            double climbed = 1.0 - life;
            // About one particle in three is SOUL; the rest are soul fire flames.
            level.addParticle(RANDOM.nextInt(3) == 0
                ? ParticleTypes.SOUL
                : ParticleTypes.SOUL_FIRE_FLAME,
                w[0] + RANDOM.nextGaussian() * 0.08,
                w[1] + climbed * 1.4,
                w[2] + RANDOM.nextGaussian() * 0.08,
                0, 0.02, 0);
        }
    }

    /** Back to square one: no wisps, every corpse's pick count forgotten, and the global
     * gap reset. */
    static void clear() { DONE.clear(); WISPS.clear(); last = -1; }
}
