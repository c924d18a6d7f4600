/*
 * Watches slime gibs after each ragdoll step and runs a small state machine for each one. A gib is
 * FLYING until its body reports an impact of at least SPLAT_SPEED; it is then LAID on a floor or
 * STUCK on a wall or ceiling, and a stuck gib either drops back to FLYING or goes SLIDING,
 * staining the wall until it lets go. strike reads the impact fields the physics step leaves on
 * the body, and splat shares one sound token bucket across all entries. The seeded Random picks
 * hold times and pitches, and the debris ragdoll is woken while any gib is stuck or sliding.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Gfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Slime gibs that splat where they land.
 * <p>
 * A gib hitting hard enough squashes along the hit normal and makes a splat sound. On a floor it
 * loses its motion and lies flat; on a wall or ceiling it sticks for a moment, then a ceiling gib
 * drops off while a wall gib slides down, leaving small stains, until it runs out of wall.
 */
final class SlimeSplats {

    /** Impact speed needed to splat. */
    private static final double SPLAT_SPEED = 3.0;

    /** Splat sounds a second, with a burst of up to 3; splats past the limit are silent. */
    private static final double SOUNDS_PER_SECOND = 9.0;

    /** How long a wall-struck gib sticks: HOLD plus up to HOLD_MORE seconds at random. */
    private static final double HOLD = 0.35;
    private static final double HOLD_MORE = 1.1;

    /** Slide speed down a wall (blocks/sec), and the farthest it slides. */
    private static final double SLIDE = 0.34;
    private static final double SLIDE_MOST = 0.9;

    /** How often a sliding gib leaves a stain (blocks slid), and the stain's size. */
    private static final double TRAIL_EVERY = 0.14;
    private static final float TRAIL_SIZE = 0.14f;

    /** Seconds to squash flat after a splat. */
    private static final double FLATTEN = 0.1;

    /**
     * LAID needs no further work; a FLYING gib can splat again after it is let go.
     */
    private enum State {
        FLYING, LAID, STUCK, SLIDING
    }

    private static final class Entry {
        final Gibs.Gib gib;
        State state = State.FLYING;
        /**
         * since is the time of the splat; slid and lastMark are distances in blocks.
         */
        double since;
        double holdFor;
        double slid;
        double lastMark;
        final Vector3d normal = new Vector3d();
        final Vector3d at = new Vector3d();

        Entry(Gibs.Gib gib) {
            this.gib = gib;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Random random;
    /**
     * The bucket starts full at the burst of 3; a negative soundTime means no splat has played
     * yet.
     */
    private double soundTokens = 3.0;
    private double soundTime = -1.0;

    SlimeSplats(long seed) {
        this.random = new Random(seed);
    }

    void add(Gibs.Gib gib) {
        entries.add(new Entry(gib));
    }

    void afterStep(double dt, double now, Ragdoll debris, int stain) {
        boolean busy = false;
        for (Entry e : entries) {
            RigidBody b = e.gib.body;
            // Squash grows in over FLATTEN seconds after the splat.
            if (e.state != State.FLYING) {
                // 0.05 s after a splat the squash is 0.5; it is full after 0.1 s.
                e.gib.squash = (float) Math.min(1.0, (now - e.since) / FLATTEN);
            }
            switch (e.state) {
                case FLYING -> {
                    // Disabled bodies never splat.
                    if (b.maxImpact >= SPLAT_SPEED && !b.disabled) {
                        strike(e, b, now);
                    }
                }
                case STUCK -> {
                    busy = true;
                    // holdFor lies between 0.35 and 1.45 seconds.
                    if (now - e.since >= e.holdFor) {
                        // A ceiling gib drops; a wall gib starts sliding down.
                        if (e.normal.y < -0.5) {
                            let(e, b);
                        } else {
                            e.state = State.SLIDING;
                        }
                    }
                }
                case SLIDING -> {
                    busy = true;
                    slide(e, b, dt, now, stain);
                }
                default -> {
                }
            }
        }
        if (busy) {
            debris.wake();
        }
    }

    private void strike(Entry e, RigidBody b, double now) {
        e.normal.set(b.impactNormal);
        e.at.set(b.impactPoint);
        e.since = now;
        e.slid = 0;
        e.lastMark = 0;
        e.gib.squashAxis.set((float) e.normal.x, (float) e.normal.y, (float) e.normal.z);

        splat(b, now);

        // Only normals above 0.6 count as floor; steeper hits and ceilings take the stuck path.
        if (e.normal.y > 0.6) {
            // Floor: kill most of the motion and let it lie.
            b.vel.mul(0.08);
            b.angVel.mul(0.05);
            b.restitution = 0;
            b.friction = 1.0;
            e.state = State.LAID;
        } else {
            b.vel.set(0, 0, 0);
            b.angVel.set(0, 0, 0);
            // Freezing holds the gib in place for physics while it is stuck.
            b.frozen = true;
            e.holdFor = HOLD + random.nextDouble() * HOLD_MORE;
            e.state = State.STUCK;
        }
    }

    /** Hands the gib back to plain physics. */
    private void let(Entry e, RigidBody b) {
        b.frozen = false;
        e.state = State.FLYING;
    }

    private void slide(Entry e, RigidBody b, double dt, double now, int stain) {
        double step = SLIDE * dt;
        // The body and its contact point move down together, e.g. 0.017 blocks in a 0.05 s step.
        b.pos.y -= step;
        e.at.y -= step;
        e.slid += step;

        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Falls off once it has slid far enough or there is no solid block behind it.
        Vector3d behind = new Vector3d(e.at).sub(e.normal.x * 0.1, e.normal.y * 0.1, e.normal.z * 0.1);
        BlockPos wall = BlockPos.containing(behind.x, behind.y, behind.z);
        if (e.slid > SLIDE_MOST || !level.hasChunkAt(wall)
                || level.getBlockState(wall).getCollisionShape(level, wall).isEmpty()) {
            let(e, b);
            return;
        }

        // A negative stain turns the trail off; over the 0.9-block limit a slide leaves at most 6
        // stains.
        if (stain >= 0 && e.slid - e.lastMark >= TRAIL_EVERY) {
            e.lastMark = e.slid;
            Direction face = Gfx.nearest(e.normal.x, e.normal.y, e.normal.z);
            // The stain is placed 0.05 above the contact point on the face nearest the hit normal.
            DecalManager.addSplat(new Vec3(e.at.x, e.at.y + 0.05, e.at.z), face, TRAIL_SIZE, stain, now);
        }
    }

    /** Plays the splat sound, rate-limited by a token bucket. */
    private void splat(RigidBody b, double now) {
        // Tokens refill at 9 a second up to 3, e.g. two splats 0.1 s apart leave 3 − 1 + 0.9
        // capped at 3, then 2.9 − 1 = 1.9.
        soundTokens = soundTime < 0 ? soundTokens : Math.min(3.0, soundTokens + (now - soundTime) * SOUNDS_PER_SECOND);
        soundTime = now;
        if (soundTokens < 1.0) {
            return;
        }
        soundTokens -= 1.0;
        // Volume is capped at 0.5, e.g. an impact of 4 with radius 0.2 gives 0.28; pitch ranges
        // from 0.85 to 1.25.
        float volume = (float) Math.min(0.5, 0.12 + b.maxImpact * 0.025 + b.boundingRadius * 0.3);
        Sounds.play(new Vector3d(b.impactPoint), "slime.splat", volume, 0.85f + random.nextFloat() * 0.4f);
    }
}
