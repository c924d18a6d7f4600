/*
 * Bounces fast ragdoll parts off living entities. afterStep skips corpses that are sleeping, held,
 * streamed or too slow, then gathers living entities near the ragdoll's bounds. For each mob and
 * each enabled part, turn adds outward velocity scaled by the size share and pushes the part out
 * by a capped depth. It moves renderPrevPos by the same amount. Any move unsettles the corpse; the
 * mob itself is never changed.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.physics.RigidBody;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

/**
 * Fast-moving ragdoll parts bump off the living entities they run into: the part is turned away from the
 * mob by a share of the clash set by their sizes ({@link MobGrabs#sizeFactor}), and nudged out of its box.
 * The mob itself is not moved.
 */
final class LivingBumps {
    private LivingBumps() {
    }

    /** Speed, blocks/s, a part needs relative to a mob before it bumps. */
    static final double MIN_SPEED = 2.0;
    /** Most a part is pushed out of a mob's box per step, in blocks. */
    static final double MOST_OUT = 0.04;
    /** Share of a part's downward speed onto a mob's top that is turned outward. */
    static final double SLIP = 0.6;
    /** Cap on that outward slip, blocks/s. */
    static final double MOST_SLIP = 4.0;

    /**
     * The body's share of a clash: the mob's size over both sizes. Zero if there is no size to compare.
     */
    static double share(double body, double mob) {
        // The negated comparisons also catch NaN sizes. Example: body 1 and mob 3 give 0.75; equal
        // sizes give 0.5.
        if (!(body > 0) || !(mob > 0)) return 0;
        return mob / (mob + body);
    }

    /**
     * Contact pass: turns and nudges every moving part of the body out of the living entities it overlaps.
     */
    static void afterStep(Corpse c) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || c.invalid || c.preview || c.ragdoll.isSleeping()
                || HeroHold.bound(c) || CorpseDrag.holds(c) || BodyStream.followsStream(c)
                || !moving(c)) return;
        double[] b = c.ragdoll.bounds();
        // Inflated by 0.3 so mobs just beyond the ragdoll's bounds are still checked.
        AABB area = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]).inflate(0.3);
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, area,
                e -> stands(c, e));
        if (near.isEmpty()) return;
        boolean any = false;
        for (LivingEntity e : near) {
            double share = share(c.size, MobGrabs.sizeFactor(e));
            AABB box = e.getBoundingBox();
            // Movement per tick is multiplied by 20 to give blocks/s, the unit of MIN_SPEED.
            Vector3d mobVel = new Vector3d(e.getDeltaMovement().x * 20, e.getDeltaMovement().y * 20,
                    e.getDeltaMovement().z * 20);
            for (RigidBody part : c.ragdoll.bodies) {
                if (part.disabled) continue;
                // Uses |= so every part is still processed after one has moved.
                any |= turn(part, box, mobVel, share, e.getId());
            }
        }
        // A shove wakes a settled body.
        if (any) c.unsettle(RenderState.now());
    }

    /**
     * Compares squared speeds, so no square root is needed.
     */
    private static boolean moving(Corpse c) {
        for (RigidBody part : c.ragdoll.bodies)
            if (!part.disabled && part.vel.lengthSquared() > MIN_SPEED * MIN_SPEED) return true;
        return false;
    }

    /** A living entity a body bumps off: anything alive and standing, except the corpse's own mob. */
    private static boolean stands(Corpse c, LivingEntity e) {
        return e != c.entity
                && e.isAlive()
                && !e.isSpectator()
                && !(e instanceof ArmorStand)
                && e.isPickable()
                && !Knockdowns.isDowned(e)
                && !Combat.isCrawling(e)
                // Entities that are themselves drawn as a corpse are skipped.
                && RagdollManager.get().corpseOf(e) == null;
    }

    /**
     * Turns one part away from a mob's box it overlaps and nudges it out. Returns whether the part was
     * moved.
     */
    private static boolean turn(RigidBody part, AABB box, Vector3d mobVel, double share, int salt) {
        // The smallest half extent is used as the part's margin around the box.
        double r = Math.min(part.halfExtents.x, Math.min(part.halfExtents.y, part.halfExtents.z));
        Vector3d p = part.pos;
        // Parts outside the box, above it, or down at its feet are left alone.
        if (p.x < box.minX - r || p.x > box.maxX + r || p.z < box.minZ - r || p.z > box.maxZ + r
                || p.y > box.maxY + r || p.y < box.minY + 0.25) return false;

        Vector3d rel = new Vector3d(part.vel).sub(mobVel);
        if (rel.lengthSquared() < MIN_SPEED * MIN_SPEED) return false;

        double cx = (box.minX + box.maxX) * 0.5;
        double cz = (box.minZ + box.maxZ) * 0.5;
        Vector3d out = new Vector3d(p.x - cx, 0, p.z - cz);
        // The push direction is chosen in order: the part's offset from the box centre, then its
        // horizontal drift, then a fixed angle.
        if (out.lengthSquared() < 1e-4) {
            out.set(rel.x, 0, rel.z);
            if (out.lengthSquared() < 1e-4) {
                // Dead centre and no drift: pick a stable horizontal side from the mob id and part index.
                double a = (salt * 0.618034 + part.index * 0.37) * Math.PI * 2.0;
                out.set(Math.cos(a), 0, Math.sin(a));
            }
        }
        out.normalize();

        // in is the horizontal speed toward the mob, and is positive when the part closes in.
        double in = -(rel.x * out.x + rel.z * out.z);
        // A part coming down onto the upper part of the box slips off it outward.
        boolean top = p.y > box.minY + box.getYsize() * 0.6 && rel.y < 0;
        if (in <= 0 && !top) return false;
        // Worked numbers: in = 4 with share 0.75 adds 3 blocks/s outward, leaving 1 blocks/s of
        // the inward speed.
        if (in > 0) part.vel.fma(in * share, out);
        // Worked numbers: rel.y = -5 gives min(4, 3) = 3, then times share.
        if (top) part.vel.fma(Math.min(MOST_SLIP, -rel.y * SLIP) * share, out);

        double halfX = box.getXsize() * 0.5 + r;
        double halfZ = box.getZsize() * 0.5 + r;
        // Depth is the smaller horizontal overlap, so the push uses the shallower axis.
        double depth = Math.min(halfX - Math.abs(p.x - cx), halfZ - Math.abs(p.z - cz));
        if (depth > 0) {
            // The push is capped at MOST_OUT and then scaled by share. With depth 0.1 and share
            // 0.5, the part moves 0.02 blocks.
            Vector3d step = new Vector3d(out).mul(Math.min(depth, MOST_OUT) * share);
            part.pos.add(step);
            part.renderPrevPos.add(step); // keep the visual through the correction (no pop)
        }
        // Returns true even when only the velocity changed and the part was not pushed.
        return true;
    }
}
