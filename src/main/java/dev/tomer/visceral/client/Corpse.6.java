/*
 * Simulates a dead mob on the client: a ragdoll for the entity, an optional rig that ties bones to
 * model parts, and the gore state built up on it (wounds, loose gibs in a separate debris ragdoll,
 * hidden parts, stumps). Hard landings reach crash either from a detected ground strike or from
 * landedHard, which fakes a contact. crash damps motion, ranks bones by impact, bruises, wounds
 * and stains the leading ones, then may break limb joints. shatter removes one bone outright,
 * replacing its model parts with flung pieces and capping the joints it leaves. lastCrash
 * throttles repeat crashes, and hiddenParts marks parts that later carving or shattering must
 * skip.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.FallContact;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Corpse {

    /**
     * One random source shared by every corpse, used for spatter jitter, break spin and gib
     * flinging.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    public final LivingEntity entity;
    @Nullable
    public final Rig rig;
    public final Ragdoll ragdoll;
    public GoreMaterial gore;
    public boolean knockdown;
    public boolean frozen;
    @Nullable
    ItemStack[] gear;
    public boolean invalid;
    boolean preview;

    public final List<Wound> wounds = new ArrayList<>();

    public final Ragdoll debris = new Ragdoll();
    public final List<Gibs.Gib> gibs = new ArrayList<>();
    /**
     * Parts are compared by reference; splitOpen, contactWound and shatter all skip any part
     * already in here.
     */
    public final Set<Object> hiddenParts = Collections.newSetFromMap(new IdentityHashMap<>());
    public final List<Stump> stumps = new ArrayList<>();

    /**
     * Time of the last crash's bruising; stays -1 until the first crash.
     */
    private double lastBruise = -1.0;

    /**
     * NaN means no height recorded yet, so trackDrop's first call seeds it with the current root
     * height.
     */
    private double dropFrom = Double.NaN;

    // Keeps the highest root height seen since any body last rested on the ground.
    private void trackDrop() {
        if (rig == null) return;
        double y = rig.root.body.pos.y;
        boolean lying = false;
        for (RigidBody b : ragdoll.bodies)
            if (!b.disabled && b.touching && b.vel.y > -1.0) {
                lying = true;
                break;
            }
        // The mark only rises, or resets when resting. Example: the root climbs from 10 to 12 and
        // falls to 5, so the mark stays 12; once a body touches with vel.y of -0.5, the mark drops
        // to the current height.
        if (Double.isNaN(dropFrom) || y > dropFrom || lying) dropFrom = y;
    }

    private static boolean onGround(Bone b) {
        // A normal whose y is above 0.7 faces mostly upward, so walls and ceilings don't count as
        // ground.
        return b.body.impactNormal.y > 0.7;
    }

    @Nullable
    private Bone groundStrike() {
        Bone hardest = null;
        for (Bone b : rig.bones)
            if (!b.shattered && !b.body.disabled && onGround(b) && (hardest == null || b.body.maxImpact > hardest.body.maxImpact))
                hardest = b;
        // Uses the same 4.0 height threshold that crash requires, so a weaker strike returns null.
        return hardest != null && FallCrash.height(hardest.body.maxImpact, gravity()) >= 4.0 ? hardest : null;
    }

    /**
     * Starting at -10 lets the first crash pass both the 0.6 gap in crash and the 1.0 gap in
     * landedHard.
     */
    private double lastCrash = -10.0;
    private double crumpleUntil = -1.0;
    /**
     * Bones whose joints breakBone has already loosened; breakBones skips them so a limb cracks
     * only once.
     */
    private final Set<Bone> broken = Collections.newSetFromMap(new IdentityHashMap<>());
    @Nullable
    private List<Bone> crashOrder;
    private double crashHeight;
    private static final double DIED_OF_CRASH = 2.0;

    void crash(Bone struck, double height, double now) {
        // Ignores falls under 4, preview corpses, and any crash within 0.6 of the previous one.
        if (rig == null || height < 4.0 || now - lastCrash < 0.6 || preview) return;
        lastCrash = now;
        crumpleUntil = now + 0.8;
        double keep = FallCrash.keep(height);
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Horizontal speed is scaled by keep, downward speed is kept, and upward speed is cut
            // to a tenth so the body doesn't bounce. Example: keep 0.5 turns (2, 3, 0) into (1,
            // 0.3, 0).
            b.vel.set(b.vel.x * keep, Math.min(b.vel.y, 0) + Math.max(b.vel.y, 0) * 0.1, b.vel.z * keep);
            // Spin is damped by keep, but never below 0.3 of its value.
            b.angVel.mul(Math.max(0.3, keep));
        }
        // Hardest-hit bones first, with the struck bone always leading.
        List<Bone> order = new ArrayList<>();
        for (Bone b : rig.bones)
            if (!b.shattered && !b.halved && !b.body.disabled) order.add(b);
        order.sort((a, b) -> Double.compare(b.body.maxImpact, a.body.maxImpact));
        // Removing and reinserting puts struck at the front, even if the filter above left it out.
        order.remove(struck);
        order.add(0, struck);
        float force = FallCrash.bruise(height);
        boolean deep = FallCrash.deepBruise(height);
        boolean crushed = FallCrash.crushed(height);
        float split = FallCrash.wound(height);
        int spatter = FallCrash.bloodOnParts(height);
        int most = FallCrash.bruisedParts(height);
        int bruised = 0;
        for (Bone b : order) {
            if (bruised >= most) break;
            // The list is sorted by impact, so the first bone below the cut-off ends the loop.
            // Example: if struck has 10, the cut-off is 5, or 3 when crushed.
            if (b != struck && b.body.maxImpact < struck.body.maxImpact * (crushed ? 0.3 : 0.5)) break;
            bruised++;
            // An armoured bone still uses up one of the bruise slots but takes no marks.
            if (armouredAt(b)) continue;
            // Deep bruises land only on root, torso or head bones, unless the fall counts as
            // crushed.
            boolean thick = b == rig.root || b.role == Bone.Role.TORSO || b.role == Bone.Role.HEAD;
            Vector3d point = new Vector3d(b.body.impactPoint);
            Vector3d into = new Vector3d(b.body.impactNormal);
            bruise(b, point, into, force, deep && (thick || crushed));
            if (b == struck) contactWound(b, point, into, height, crushed && thick, now);
            else if (split > 0 && gore.bleeds()) splitOpen(b, point, into, split, crushed && thick, now);
            if (spatter > 0 && gore.bleeds() && gore.decals()) spatter(b, point, spatter);
        }
        lastBruise = now;
        crashOrder = order;
        crashHeight = height;
        // A knockdown corpse bruises and bleeds but keeps its joints intact.
        if (!knockdown) breakBones(order, FallCrash.breaks(height), FallCrash.neckBreaks(height), now);
        CrashFx.landed(this, new Vector3d(struck.body.impactPoint), height, now);
        ragdoll.wake();
    }

    private void breakBones(List<Bone> order, int count, boolean neck, double now) {
        int done = 0;
        for (Bone b : order) {
            if (done >= count) return;
            // Arms and legs always qualify; the head only when the fall breaks necks.
            boolean limb = b.role == Bone.Role.ARM || b.role == Bone.Role.LEG
                || (neck && b.role == Bone.Role.HEAD);
            if (!limb || broken.contains(b) || b.joint == null
                || b.joint.broken || b.joint.locked || b.isDetached()) continue;
            // Staggers the cracks: the first fires at once, the second after 0.06, the third after
            // 0.12.
            breakBone(b, done * 0.06, now);
            done++;
        }
    }

    private void splitOpen(Bone bone, Vector3d point, Vector3d into, float force, boolean flat, double now) {
        // Requires an intact bone, voxel damage and gibs enabled, a non-preview corpse and a
        // positive force.
        if (rig == null || bone.shattered || bone.halved || !gibsAllowed()
            || !VoxelDamage.enabled() || preview || force <= 0) return;
        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
        boolean any = false;
        for (Map.Entry<Object, Rig.Binding> e : new ArrayList<>(rig.bindings.entrySet())) {
            Object part = e.getKey();
            // Only parts bound to this bone's body with known bounds, not hidden, and still at
            // least 70% intact are carved.
            if (e.getValue().body() != body || rig.info.bounds(part) == null
                || hiddenParts.contains(part) || VoxelDamage.remainingFraction(entity, part) < 0.7) continue;
            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
            // Uses a blunt tool with force times 8 where contactWound passes its carve value, so
            // split 0.5 gives 4. There is no exit velocity and no chips.
            List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin, point,
                into, new Vector3d(), VoxelCarver.Tool.BLUNT, force * 8, force, flat,
                new Vector3d(), 0);
            VoxelCarver.woundWalls(removed);
            any |= !removed.isEmpty();
        }
        if (any) {
            // Bleeding lasts longer for harder splits. Example: force 0.5 bleeds until now + 7 and
            // bursts 7 drops.
            bleed(body, now + 4 + 6 * force);
            GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, (int) (4 + 6 * force), 0.15, bodyScale());
        }
    }

    private void contactWound(Bone bone, Vector3d point, Vector3d into, double height, boolean flat, double now) {
        float carve = FallContact.carve(height);
        // The carve amount is read first because a zero or negative value ends the wound here.
        if (rig == null || bone.shattered || bone.halved || preview || carve <= 0
            || !point.isFinite()) return;
        boolean gibs = gibsAllowed();
        int chips = gibs ? FallContact.chips(height) : 0;
        // Example: carve 6 gives force 0.5; carve 18 or more is capped at 1.5.
        float force = (float) Math.min(1.5, carve / 12.0);
        boolean any = false;
        if (VoxelDamage.enabled()) {
            RigidBody body = bone.body;
            Vector3d origin = new Vector3d(body.pos);
            Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
            // One mostly upward direction with random sideways scatter, shared by every part
            // carved in this hit.
            Vector3d out = new Vector3d(RANDOM.nextGaussian() * 0.5, 1, RANDOM.nextGaussian() * 0.5);
            for (Map.Entry<Object, Rig.Binding> e : new ArrayList<>(rig.bindings.entrySet())) {
                Object part = e.getKey();
                if (e.getValue().body() != body || rig.info.bounds(part) == null
                    || hiddenParts.contains(part) || VoxelDamage.remainingFraction(entity, part) < 0.7)
                    continue;
                Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());
                List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin, point,
                    into, out, chips > 0 ? VoxelCarver.Tool.BLUNT : VoxelCarver.Tool.BRUISE, carve, force,
                    flat, new Vector3d(body.vel).mul(0.3), chips);
                if (!removed.isEmpty() && gore.bleeds()) VoxelCarver.woundWalls(removed);
                any |= !removed.isEmpty();
            }
        }
        int drops = FallContact.burst(height);
        // Carving has already happened; only the blood is skipped for bloodless materials or zero
        // drops.
        if (!gore.bleeds() || drops <= 0) return;
        if (any) bleed(bone.body, now + 4 + 0.4 * height);
        // Spread grows with height. Example: height 20 gives 0.24; from height 60 up it stays at
        // 0.48.
        GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, drops, 0.12 + 0.006 * Math.min(height, 60), bodyScale());
    }

    void landedHard(BodyRegion region, double height, double now) {
        // Uses a stricter 1.0 gap than crash, so a hard landing that just followed a crash is
        // dropped.
        if (rig == null || preview || now - lastCrash < 1.0) return;
        Bone bone = switch (region) {
            case HEAD -> rig.firstWithRole(Bone.Role.HEAD);
            case LEFT_ARM, RIGHT_ARM -> rig.firstWithRole(Bone.Role.ARM);
            case LEFT_LEG, RIGHT_LEG -> rig.firstWithRole(Bone.Role.LEG);
            default -> rig.root;
        };
        // Falls back to the root when no bone has the role, or that bone is shattered or disabled.
        if (bone == null || bone.shattered || bone.body.disabled) bone = rig.root;
        // Fake a ground contact just below the chosen bone.
        bone.body.impactPoint.set(bone.body.pos.x, bone.body.pos.y - bone.body.boundingRadius * 0.8,
            bone.body.pos.z);
        bone.body.impactNormal.set(0, 1, 0);
        crash(bone, height, now);
    }

    private void spatter(Bone bone, Vector3d point, int drops) {
        RigidBody body = bone.body;
        // Scatter is 1.5 times the smallest half-extent, but at least 0.06. Example: half-extents
        // (0.25, 0.4, 0.1) give 0.15.
        double reach = Math.max(0.06, Math.min(body.halfExtents.x, Math.min(body.halfExtents.y, body.halfExtents.z)) * 1.5);
        for (int i = 0; i < drops; i++) {
            Vector3d at = new Vector3d(point)
                .add(RANDOM.nextGaussian() * reach, RANDOM.nextGaussian() * reach,
                    RANDOM.nextGaussian() * reach);
            // Each stain gets a size of 1 to 3.
            addStain(at, gore.color(), 1 + RANDOM.nextInt(3), RANDOM);
        }
    }

    private void breakBone(Bone b, double delay, double now) {
        Joint j = b.joint;
        j.stopEasing();
        boolean head = b.role == Bone.Role.HEAD;
        // Loosen the joint limits so the limb flops past its normal range.
        j.swingLimit = Math.max(j.swingLimit, Math.toRadians(head ? 110 : 150));
        j.twistMin = Math.min(j.twistMin, -Math.toRadians(head ? 80 : 110));
        j.twistMax = Math.max(j.twistMax, Math.toRadians(head ? 80 : 110));
        if (j.type == Joint.Type.HINGE) {
            j.hingeMin = Math.min(j.hingeMin, -Math.toRadians(100));
            j.hingeMax = Math.max(j.hingeMax, Math.toRadians(175));
        }
        broken.add(b);
        // The joint frame's x axis on this bone, turned into world space.
        Vector3d along = b.body.rot.mul(j.frameB, new Quaterniond()).transform(new Vector3d(1, 0, 0));
        Vector3d across = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian());
        // Strips the part along the bone so the spin axis is perpendicular to it; (along.y,
        // -along.x, 0) is the fallback for a near-parallel draw.
        across.fma(-across.dot(along), along);
        if (across.lengthSquared() < 1e-6) across.set(along.y, -along.x, 0);
        across.normalize();
        // The conditional binds first: heads spin at 5, other limbs at 7 to 11.
        b.body.angVel.fma(head ? 5.0 : 7.0 + RANDOM.nextDouble() * 4.0, across);
        Vector3d at = j.worldAnchorB(new Vector3d());
        // The bruise sits at the joint anchor, facing against the spin axis.
        if (!armouredAt(b)) bruise(b, at, new Vector3d(across).negate(), 0.9F, false);
        // Two sounds per break, with the second 0.02 later than the first.
        Sounds.later(delay, at, "hero.bones", 0.75F, 0.95F + RANDOM.nextFloat() * 0.2F);
        Sounds.later(delay + 0.02, at, "body.crack", 0.6F, 0.7F + RANDOM.nextFloat() * 0.2F);
    }

    public boolean shatter(Bone bone, Vector3d push, double strength, double now) {
        if (sandHolds() || rig == null || knockdown || bone.shattered || bone.halved
            || !gibsAllowed() || RagdollManager.get().gibCount() > 700) return false;
        ResourceLocation texture = MobTextures.drawnWith(entity);
        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);
        List<Object> parts = new ArrayList<>();
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet())
            if (e.getValue().body() == body && rig.info.bounds(e.getKey()) != null && !hiddenParts.contains(e.getKey()))
                parts.add(e.getKey());
        if (parts.isEmpty()) return false;
        // Spreads the piece budget across parts. Example: 3 parts give max(4, 5) = 5 each, or
        // max(8, 10) = 10 when frozen.
        int budget = frozen ? Math.max(8, 32 / parts.size()) : Math.max(4, 16 / parts.size());
        int before = gibs.size();
        for (Object part : parts) {
            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(rig.bindings.get(part).rel());
            List<Gibs.Gib> chips = VoxelDamage.remainingChips(entity, part, debris, partWorld, origin,
                texture, gore.bleeds(), budget);
            // If remainingChips returns null, wholePieces is tried; if that also returns null,
            // Gibs.shatter supplies the pieces.
            if (chips == null)
                chips = VoxelDamage.wholePieces(entity, rig.info, part, debris, partWorld, origin,
                    texture, budget);
            gibs.addAll(chips != null ? chips : Gibs.shatter(debris, rig.info, part, partWorld, origin, texture, gore.bleeds(), budget));
            gibs.addAll(ArmourOnLimbs.pieces(entity, knockdown ? null : gear, rig.info, part, partWorld, origin, debris));
            Matrix4f organWorld = partWorld;
            Safe.run("organs out", () -> OrganDangles.burst(this, part, organWorld, origin, strength, push));
            // Hiding the part after it is replaced stops later carving or shattering from touching
            // it again.
            hiddenParts.add(part);
        }
        // Fling the new pieces outward from the destroyed body.
        for (int i = before; i < gibs.size(); i++) {
            RigidBody g = gibs.get(i).body;
            Vector3d r = new Vector3d(g.pos).sub(body.pos);
            // Pushes outward from the body's centre; a piece sitting right at the centre gets a
            // random, mostly upward direction.
            Vector3d out = r.lengthSquared() > 1e-6 ? new Vector3d(r).normalize() : new Vector3d(RANDOM.nextGaussian(), 1, RANDOM.nextGaussian()).normalize();
            // Velocity is the body's own rotation at that offset plus its motion, a radial kick of
            // 0.35 to 1.0 times strength, 0.6 of push, and up to 0.25 times strength upward.
            g.vel.set(body.angVel).cross(r)
                .add(body.vel)
                .fma(strength * (0.35 + RANDOM.nextDouble() * 0.65), out)
                .fma(0.6, push)
                .add(0, strength * 0.25 * RANDOM.nextDouble(), 0);
            g.angVel.set(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).mul(strength * 1.5);
        }
        debris.wake();
        // The bone's body stays in the ragdoll but is disabled, frozen and stilled.
        body.disabled = true;
        body.frozen = true;
        body.vel.zero();
        body.angVel.zero();
        bone.shattered = true;
        for (Joint j : ragdoll.joints) {
            if (j.broken || (j.a != body && j.b != body)) continue;
            j.broken = true;
            // Only where the destroyed body is the child side does the parent get a stump and a
            // spurt. The spurt's supplier returns null once the corpse is invalid or the parent is
            // disabled.
            if (j.b == body) {
                Vector3d outParent = j.frameA.transform(new Vector3d(1, 0, 0));
                stumps.add(Stump.cap(j.a, new Vector3d(j.anchorA), body, bony(bone)));
                RigidBody parentBody = j.a;
                Vector3d localAnchor = new Vector3d(j.anchorA);
                GoreEffects.spurt(() -> invalid || parentBody.disabled ? null
                    : new Vector3d[]{parentBody.localToWorld(localAnchor, new Vector3d()),
                        parentBody.rot.transform(new Vector3d(outParent))}, gore, 50);
            }
        }
        // Pins, wounds and stumps on the destroyed body are dropped so nothing refers to it any
        // longer.
        for (Pin pin : ragdoll.pins) if (pin.body == body) pin.broken = true;
        wounds.removeIf(w -> w.body() == body);
        stumps.removeIf(s -> s.body() == body);
        StuckProjectiles.onBodyDestroyed(body);
        ragdoll.wake();
        HitFeel.onBreak(entity);
        GoreEffects.burst(new Vec3(origin.x, origin.y, origin.z), gore, (int) (10 + strength * 1.5),
            0.25 + Math.min(strength, 12) * 0.03, bodyScale());
        if (gore.bleeds() && gore.decals())
            DecalManager.addPool(new Vec3(origin.x, origin.y - 0.3, origin.z), 1.2F, gore.color(), now);
        squish(origin, 0.8F, 0.6F + RANDOM.nextFloat() * 0.2F);
        Sounds.play(origin, "body.crack", 0.7F, 0.6F + RANDOM.nextFloat() * 0.2F);
        return true;
    }
}
