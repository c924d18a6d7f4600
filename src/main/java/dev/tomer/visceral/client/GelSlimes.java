/*
 * Keeps every client-side gel piece in two static lists and moves them through each frame. add
 * takes in new loose pieces and applies the cap. stepAll advances both lists each physics step.
 * tick drops faded loose pieces and refreshes the entity boxes that push them, and render draws
 * only the loose ones. Held pieces are stepped and counted by any, but they are never capped,
 * faded, bitten, blasted or drawn here. bite can split a piece and passes the new parts back
 * through add. The lists are plain ArrayLists and nothing here synchronises access to them.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.GelVoxels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The client-side gel pieces in the world, kept in two lists: loose pieces,
 * which are capped, faded and removed, and held pieces, which escape all of
 * that. Stepping and {@link #any} read both lists.
 */
final class GelSlimes {
    /** How many loose pieces may stay unfaded; older ones past this start to fade. */
    static final int MOST = 40;

    /** How long a piece takes to fade out. */
    static final double FADE_SECONDS = 2.0;

    /**
     * Pieces subject to the cap and the fade, oldest first, because add appends at the end and
     * trims from index 0.
     */
    private static final List<GelSlime> LOOSE = new ArrayList<>();

    /**
     * Pieces currently held; they leave this list only through release or clear.
     */
    private static final List<GelSlime> HELD = new ArrayList<>();

    private GelSlimes() {}

    /** Take ownership of fresh pieces, and shed the oldest while over the cap. */
    static void add(List<GelSlime> pieces, double now) {
        // Appending keeps LOOSE oldest-first, which the loop below relies on. After the loop, a
        // hard limit of MOST + 16 (56) pieces removes the oldest outright, even if they are still
        // fading.
        LOOSE.addAll(pieces);
        // Walks from newest to oldest, counting only pieces not yet fading (fadeFrom below zero).
        // Every such piece past the first MOST starts fading now. With 50 unfaded pieces, the 10
        // oldest get fadeFrom = now; pieces already fading are skipped and not counted.
        int live = 0;
        for (int i = LOOSE.size() - 1; i >= 0; i--) {
            GelSlime g = LOOSE.get(i);
            if (g.fadeFrom >= 0) continue;
            if (++live > MOST) g.fadeFrom = now;
        }
        while (LOOSE.size() > MOST + 16) LOOSE.remove(0);
    }

    /** A piece in hand: held, not loose. */
    static void hold(GelSlime g) {
        HELD.add(g);
    }

    /** Out of hand. */
    static void release(GelSlime g) {
        // Removes the first element equal to g; a piece that is not held leaves the list
        // unchanged.
        HELD.remove(g);
    }

    static boolean any() {
        return !LOOSE.isEmpty() || !HELD.isEmpty();
    }

    static int loose() {
        return LOOSE.size();
    }

    /** How long a piece lasts: the configured corpse lifetime, at least 12 seconds. */
    private static double life() {
        return Math.max(12, VisceralConfig.CLIENT.corpseLifetimeSeconds.get());
    }

    /** 0 solid → 1 gone. */
    static double fade(GelSlime g, double now) {
        // A piece not pushed into fading starts to fade at born + life() − FADE_SECONDS, so it is
        // fully gone exactly when its life ends. With life 12 and born 0, fade is 0 until 10, 0.5
        // at 11 and 1 from 12 on.
        double from = g.fadeFrom >= 0 ? g.fadeFrom : g.born + life() - FADE_SECONDS;
        return Math.max(0, Math.min(1, (now - from) / FADE_SECONDS));
    }

    // --- the world ---

    /** One world step for every piece within the simulation distance. */
    static void stepAll(CollisionWorld world, double dt, double gravity, double now) {
        if (LOOSE.isEmpty() && HELD.isEmpty()) return;
        // Distances are compared squared to avoid a square root. Pieces beyond the range are
        // frozen for this step, not removed.
        double far = VisceralConfig.CLIENT.simulationDistance.get().doubleValue();
        for (List<GelSlime> list : List.of(LOOSE, HELD)) {
            for (GelSlime g : list) {
                if (g.gel.centre.distanceSquared(RenderState.cam) > far * far) continue;
                Safe.run("gel step", () -> {
                    // landed runs after step, so it sees the position this step produced.
                    g.step(dt, gravity, world);
                    g.landed(now);
                });
            }
        }
    }

    /** Drops fully faded pieces and refreshes what may push each loose one. */
    static void tick(double now) {
        // Only loose pieces can fade out. A piece is removed once its fade reaches 1, whether its
        // fade was forced by the cap or came from its lifetime running out.
        LOOSE.removeIf(g -> fade(g, now) >= 1);
        // null as the excluded entity means no entity is skipped.
        for (GelSlime g : LOOSE) pushers(g, null);
    }

    /** Collects the boxes of entities overlapping the piece, if it is within
     *  48 blocks of the camera, and wakes the piece when there are any. */
    static void pushers(GelSlime g, Entity self) {
        // Cleared first, so a piece that is out of range or has no level loaded ends with no
        // pushers rather than keeping last tick's boxes.
        g.pushers.clear();
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || g.gel.centre.distanceSquared(RenderState.cam) > 48.0 * 48.0) return;
        double[] b = g.bounds();
        AABB area = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
        // Items, experience orbs, projectiles, spectators and dead living entities are left out;
        // any other entity overlapping the piece's bounds pushes it. Each box is copied as six
        // doubles in min-x, min-y, min-z, max-x, max-y, max-z order, the same layout bounds() is
        // read in.
        for (Entity e : level.getEntities(self, area, x -> !x.isSpectator()
            && !(x instanceof ItemEntity) && !(x instanceof ExperienceOrb) && !(x instanceof Projectile)
            && (!(x instanceof LivingEntity l) || l.isAlive()))) {
            AABB eb = e.getBoundingBox();
            g.pushers.add(new double[] { eb.minX, eb.minY, eb.minZ, eb.maxX, eb.maxY, eb.maxZ });
        }
        // A piece is woken only when at least one entity overlaps it.
        if (!g.pushers.isEmpty()) g.gel.wake();
    }

    static void render(PoseStack poseStack, MultiBufferSource buffers, double alpha, double now) {
        if (LOOSE.isEmpty()) return;
        for (Iterator<GelSlime> it = LOOSE.iterator(); it.hasNext();) {
            GelSlime g = it.next();
            double[] b = g.bounds();
            // With no frustum set, every piece is drawn without culling.
            if (RenderState.frustum != null && !RenderState.frustum.isVisible(new AABB(b[0], b[1], b[2], b[3], b[4], b[5]))) continue;
            double a = fade(g, now);
            // A piece whose render throws is dropped from the world.
            boolean[] ok = { true };
            PoseStacks.run("gel piece", poseStack, () -> {
                try {
                    // The fourth argument falls from 1 at fade 0 to 0.15 at fade 1.
                    g.render(poseStack, buffers, alpha, 1 - 0.85 * a, 255);
                } catch (RuntimeException e) {
                    // The flag records the failure before the exception is rethrown. Removal then
                    // goes through the iterator after the call, because removing from LOOSE
                    // directly while iterating it would throw ConcurrentModificationException.
                    ok[0] = false;
                    throw e;
                }
            });
            if (!ok[0]) it.remove();
        }
    }

    /** What one bite delivered, and the material it came from. */
    record Bitten(double volume, @Nullable GoreMaterial gore) {}

    /** A jaw closing on any loose piece. Held gel is not bitten. */
    static Bitten bite(JawMath.Jaw jaw, double now) {
        // volume sums, over every piece the jaw hit, the voxels taken times that piece's voxel
        // volume. gore ends as the material of the last piece hit, or null when nothing was hit.
        double volume = 0;
        GoreMaterial gore = null;
        List<GelSlime> made = new ArrayList<>();
        for (Iterator<GelSlime> it = LOOSE.iterator(); it.hasNext();) {
            GelSlime g = it.next();
            int taken = g.biteOut(jaw);
            if (taken == 0) continue;
            volume += taken * g.voxelVolume();
            gore = g.shape.gore;
            // A piece that is all gone drops out of the world; one the bite
            // split parts into new loose pieces; otherwise it is rebuilt.
            GelSlime.Shape shape = g.shape;
            if (shape.count(g.id) == 0) { it.remove(); continue; }
            // split receives the shape's owner grid, its dimensions, this piece's id and the next
            // free id, and returns the ids it gave to detached parts.
            List<Integer> off = GelVoxels.split(shape.owner, shape.body.nx, shape.body.ny, shape.body.nz, g.id, shape.nextId);
            if (!off.isEmpty()) {
                // nextId is raised past the largest returned id, so later splits never reuse one.
                shape.nextId = Math.max(shape.nextId, Collections.max(off) + 1);
                made.addAll(g.partWith(off, now));
            } else g.rebuild();
        }
        // New parts are added only after the loop, since adding to LOOSE mid-iteration would throw
        // ConcurrentModificationException. Going through add also applies the cap to them.
        if (!made.isEmpty()) add(made, now);
        return new Bitten(volume, gore);
    }

    /** A detonation throws the loose pieces within its radius away from its centre. */
    static void blast(Vec3 center, float power, double radius) {
        for (GelSlime g : LOOSE) {
            Vector3d out = new Vector3d(g.gel.centre).sub(center.x, center.y, center.z);
            double d = out.length();
            if (d > radius) continue;
            // Falloff is quadratic in the remaining fraction. With power 4, a piece at the centre
            // gets speed 17, and one halfway out gets 4·4·0.25 + 1 = 5. Every piece in range gets
            // at least 1, and no piece gets more than 20.
            double f = 1 - d / radius;
            double speed = Math.min(20, power * 4 * f * f + 1);
            // A piece almost exactly at the centre has no direction, so it is thrown straight up.
            if (d < 1e-4) out.set(0, 1, 0); else out.div(d);
            // Speed becomes an impulse by multiplying by the piece's total mass, with an extra 0.3
            // × speed added upward. The last argument is the distance plus the piece's size.
            g.gel.push(center.x, center.y, center.z, out.x * speed * g.gel.totalMass(), (out.y * speed + speed * 0.3) * g.gel.totalMass(), out.z * speed * g.gel.totalMass(), d + g.size());
        }
    }

    static void clear() {
        LOOSE.clear();
        HELD.clear();
    }
}
