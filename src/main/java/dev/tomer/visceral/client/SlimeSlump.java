/*
 * Drives the slump of a dead slime's pieces after each ragdoll step. add() stores each gib with
 * its release time, an outward push scaled by how high the piece sat, and a tip axis across that
 * push, and freezes it until release. afterStep() then damps each released body for SECONDS,
 * pushes it outward, spins it over and drips goo every DRIP_EVERY seconds. It wakes the debris
 * ragdoll while any piece is waiting or slumping.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Pieces of a dead slime slumping outward: for a short while after each piece is released it is
 * damped, pushed outward from the middle and tipped over, dripping goo as it goes.
 */
final class SlimeSlump {

    /** How long the slump lasts for each piece after it is released. */
    private static final double SECONDS = 1.7;

    /** Damping rate of velocity and spin while slumping. */
    private static final double DRAG = 14.0;

    /** Outward push, scaled by the slime's width. */
    private static final double SLIDE = 9.0;
    /** Tipping spin around the horizontal axis across the outward direction. */
    private static final double TIP = 9.0;

    /** Seconds between goo drips of a piece. */
    private static final double DRIP_EVERY = 0.3;

    private static final class Entry {
        final Gibs.Gib gib;
        final double freeAt;
        final Vector3d out = new Vector3d();
        final Vector3d tip = new Vector3d();
        double lastDrip;

        Entry(Gibs.Gib gib, double freeAt) {
            this.gib = gib;
            this.freeAt = freeAt;
            this.lastDrip = freeAt;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final double width;

    SlimeSlump(double width) {
        this.width = width;
    }

    /** Adds a piece at {@code from} (relative to the slime's middle); it stays frozen for
     *  {@code delay} seconds before it starts to slump. */
    void add(Gibs.Gib gib, Vector3d from, double height, double delay, double now) {
        Entry e = new Entry(gib, now + delay);
        // The 0.0001 keeps the division finite for a piece on the vertical axis.
        double across = Math.sqrt(from.x * from.x + from.z * from.z) + 0.0001;
        // Maps y from −height/2 to height/2 onto 0 to 1, so the outward push runs from 0.35 at the
        // bottom to 1.25 at the top.
        double high = Math.max(0.0, Math.min(1.0, from.y / height + 0.5));
        // Higher pieces are pushed out harder.
        e.out.set(from.x / across, 0.0, from.z / across).mul(0.35 + 0.9 * high);
        // (z, 0, −x) is the outward direction turned a quarter turn about y, the horizontal axis
        // the piece tips around.
        e.tip.set(e.out.z, 0.0, -e.out.x);
        // A piece with no delay is never frozen and starts slumping on the next step.
        gib.body.frozen = delay > 0.0;
        entries.add(e);
    }

    void afterStep(double dt, double now, Ragdoll debris) {
        boolean busy = false;
        for (Entry e : entries) {
            RigidBody b = e.gib.body;
            if (now < e.freeAt) {
                busy = true;
                continue;
            }
            b.frozen = false;
            // left falls from 1 to 0 over the slump, e.g. 0.85 s after release it is 0.5, and
            // damping, push and spin all fade with it.
            double left = 1.0 - (now - e.freeAt) / SECONDS;
            if (left <= 0.0) {
                continue; // slump over; plain physics from here
            }
            busy = true;
            // At left 1 and dt 0.05 this keeps exp(−0.7), about half of the velocity and spin.
            double keep = Math.exp(-DRAG * left * dt);
            b.vel.mul(keep);
            b.angVel.mul(keep);
            b.vel.add(e.out.x * SLIDE * width * left * dt, 0.0, e.out.z * SLIDE * width * left * dt);
            b.angVel.add(e.tip.x * TIP * left * dt, 0.0,
                    e.tip.z * TIP * left * dt);
            // lastDrip starts at the release time, so the first drip comes just over 0.3 s after
            // release.
            if (now - e.lastDrip > DRIP_EVERY && e.gib.goo != null) {
                e.lastDrip = now;
                Jelly.gooAt(e.gib.goo, new Vector3d(b.pos), 2.0, b.boundingRadius);
            }
        }
        // Keep the debris awake only while something is still slumping.
        if (busy) {
            debris.wake();
        }
    }
}
