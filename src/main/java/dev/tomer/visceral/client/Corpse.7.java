/*
 * Applies damage to a ragdoll corpse and its optional bone rig. Blunt hits carve the voxel parts
 * bound to a bone and then shatter or take off the limb. Blade cuts and jaw cuts halve bodies
 * along a plane: pieces are welded to the heaviest one and joints are rehung. Bites share out
 * eaten volume per body and remove the bones that are used up. All paths update the same shared
 * lists of wounds, gibs, stumps and hidden parts, and wake the ragdoll afterwards.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.chem.BiteMath;
import dev.tomer.visceral.chem.CorpseBite;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.SoundMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.client.skeleton.SkeletonBuilder;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RagdollSplit;
import dev.tomer.visceral.physics.RigidBody;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class Corpse {

    /**
     * Static, so every corpse draws its jitter, tilt and sound pitch from the same generator.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    public final LivingEntity entity;
    @Nullable public final Rig rig;
    public final Ragdoll ragdoll;
    public GoreMaterial gore;

    /**
     * When set, halving is refused, jaw cuts and gel bites are skipped, and crush takes a limb off
     * with tearOff instead of detach.
     */
    public boolean knockdown;

    /** The creature when this corpse is made of gelatin. Null for everything else. */
    @Nullable GelSlime gel;

    /**
     * Set once a bite has consumed every live body; after that, carnivoreBite returns 0 without
     * eating anything.
     */
    public boolean invalid;
    /** Preview corpses are never carved, halved or bitten. */
    boolean preview;

    // === Wounds, loose gibs, hidden parts
    public final List<Wound> wounds = new ArrayList<>();
    public final List<Gibs.Gib> gibs = new ArrayList<>();
    /**
     * An identity-based set, so parts match by reference and not by equals. Carving and slicing
     * skip parts in this set, and vanish adds every part of a removed bone to it.
     */
    public final Set<Object> hiddenParts =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /** One per severed joint. */
    public final List<Stump> stumps = new ArrayList<>();
    final double size;

    private final Set<Bone> broken =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Smashes a bone with a blunt hit: carves the parts bound to it around the point,
     * shatters the bone once too little is left, and takes the limb off on a hard enough
     * blow. Returns whether anything gave.
     */
    boolean crush(Bone bone, Vector3d point, Vector3d into, Vector3d throwDir,
                          double strength, VoxelCarver.Tool tool, double now) {
        if (rig == null || bone.shattered || bone.halved) return false;
        if (!gibsAllowed()) return false;

        // Without voxel carving only a very hard blow does anything: it shatters the bone.
        if (!VoxelDamage.enabled() || preview || RagdollManager.get().gibCount() > 700) {
            // Strength 28 or more is needed to shatter. For example, strength 30 gives an impulse
            // of length 9 along throwDir and passes 9.0 as the second argument.
            if (strength >= 28) {
                return shatter(bone, new Vector3d(throwDir).normalize().mul(strength * 0.3), strength * 0.30, now);
            }
            return false;
        }

        RigidBody body = bone.body;
        Vector3d origin = new Vector3d(body.pos);
        Matrix4f bodyMatrix = SkeletonBuilder.bodyMatrix(body, origin);

        // A near-zero throw direction is left as zero rather than normalized. The added upward 0.5
        // and the x/z jitter with spread 0.3 then send debris up and to the sides.
        Vector3d out = throwDir.lengthSquared() > 1e-6 ? new Vector3d(throwDir).normalize() : new Vector3d();
        out.add(RANDOM.nextGaussian() * 0.3, 0.5, RANDOM.nextGaussian() * 0.3);

        // Blows of strength 26 or more pass the big flag to the carver.
        boolean big = strength >= 26;
        boolean any = false;
        // Iterates over a copy of the bindings, so the loop is not affected if the bindings change
        // during carving.
        for (var e : new ArrayList<>(rig.bindings.entrySet())) {
            Object part = e.getKey();
            if (e.getValue().body() != body || rig.info.bounds(part) == null || hiddenParts.contains(part)) continue;

            Matrix4f partWorld = new Matrix4f(bodyMatrix).mul(e.getValue().rel());

            // The two carve sizes scale with strength: strength 20 passes 28 and 2.0. Debris
            // inherits half of the body's velocity.
            List<VoxelCarver.Removed> removed = VoxelDamage.carveNow(this, part, partWorld, origin,
                    point, into, out, tool,
                    (float) (strength * 1.4), (float) (strength / 10.0), big,
                    new Vector3d(body.vel).mul(0.5), 6);
            any |= !removed.isEmpty();

            // Too little of the part is left: the bone goes.
            if (VoxelDamage.remainingFraction(entity, part) < 0.4) {
                // Returns at once, so later parts are not carved and the burst, pool and sounds
                // below are skipped for this blow.
                shatter(bone, new Vector3d(out).mul(strength * 0.15), strength * 0.20, now);
                return true;
            }
        }

        // The detach test scales strength by the bone's ease. With an ease of 1, strength 18 is
        // needed; with an ease of 1.5, strength 12 is enough.
        if (bone.detachable && !bone.isDetached() && dismemberAllowed()
                && strength * detachEase(bone) >= 18.0) {

            // A bruise shatters the limb rather than taking it off.
            if (tool == VoxelCarver.Tool.BRUISE) {
                // If the shatter does not happen, the method falls through and any keeps whatever
                // carving gave.
                if (shatter(bone, new Vector3d(out).mul(strength * 0.15), strength * 0.20, now)) {
                    return true;
                }
            } else {
                if (knockdown) {
                    tearOff(bone, new Vector3d(out).mul(strength * 0.12), now);
                } else {
                    detach(bone, new Vector3d(out).mul(strength * 0.12), now);
                }
                any = true;
            }
        }

        if (any) {
            ragdoll.wake();
            // The particle count grows with the blow: strength 20 gives 6 + 12 = 18.
            GoreEffects.burst(new Vec3(point.x, point.y, point.z), gore, (int) (6 + strength * 0.6), 0.2, bodyScale());
            // A mostly vertical blow leaves a pool: at the point when struck downward, on the ground otherwise.
            if (gore.bleeds() && gore.decals() && Math.abs(into.y) > 0.5) {
                // An upward-pointing into vector puts the pool at the hit point; otherwise it goes
                // at the body's lowest bound. The pool size is min(1.6, 0.4 + 0.04·strength), so
                // strength 20 gives 1.2 and the cap is reached at 30.
                double y = into.y > 0 ? point.y : body.pos.y - body.boundingRadius;
                DecalManager.addPool(new Vec3(point.x, y + 0.05, point.z),
                        (float) Math.min(1.6, 0.4 + strength * 0.04), gore.color(), now);
            }
            // The squish reaches full volume at strength 20, the crack at strength 25.
            squish(point, (float) Math.min(1, strength / 20), 0.6f);
            Sounds.play(point, "body.crack", (float) Math.min(1, strength / 25),
                    0.65f + RANDOM.nextFloat() * 0.15f);
        }
        return any;
    }

    /** Slide direction along the impact surface, with a little lift off it. */
    private static Vector3d slideDir(RigidBody body) {
        Vector3d n = body.impactNormal;
        Vector3d v = new Vector3d(body.vel);
        v.sub(new Vector3d(n).mul(v.dot(n)));               // strip the into-surface part
        // When the velocity points straight into the surface, v is zero after stripping and is
        // left unnormalized, so the result is just 0.4 times the normal.
        if (v.lengthSquared() > 1e-6) v.normalize();
        return v.add(new Vector3d(n).mul(0.4));             // slide with a little peel-off
    }

    /**
     * Normal of the cut plane: a vertical plane across the swing for a chop, a horizontal
     * one otherwise, randomly tilted and rolled.
     */
    private static Vector3d cutNormal(Vector3d dir, WeaponType weapon) {
        Vector3d flat = new Vector3d(dir.x, 0, dir.z);
        // A purely vertical swing has no horizontal heading, so +z is used instead.
        if (flat.lengthSquared() < 1e-6) flat.set(0, 0, 1);
        flat.normalize();
        // The heading turned a quarter turn in the horizontal plane: a heading of (1,0,0) gives
        // (0,0,-1).
        Vector3d across = new Vector3d(flat.z, 0, -flat.x);

        // A chop gives a vertical plane that contains the swing; any other weapon gives a
        // horizontal plane.
        Vector3d n = weapon == WeaponType.CHOP ? new Vector3d(across) : new Vector3d(0, 1, 0);

        // Tilt about the heading has a standard deviation of 14°, and roll about the across axis
        // has 8°.
        double tilt = Math.toRadians(RANDOM.nextGaussian() * 14);
        double roll = Math.toRadians(RANDOM.nextGaussian() * 8);
        n.rotateAxis(tilt, flat.x, flat.y, flat.z);
        n.rotateAxis(roll, across.x, across.y, across.z);
        return n.normalize();
    }

    /**
     * Halves the corpse when the blade went clean through. The hit point is moved by how far
     * the entity has moved since the cut's anchor; the swept normal is used when there is one.
     */
    private boolean cutThrough(HitInfo hit, Vector3d dir, double now) {
        BladeCut cut = hit.cut();
        if (cut == null || !cut.through()) return false;
        // The hit point is shifted by the entity's motion since the anchor. If the entity has
        // moved (1,0,0) since the cut was anchored, the plane passes one block further along x.
        Vec3 moved = hit.point().add(entity.position().subtract(cut.anchor()));
        Vec3 normal = cut.sweptNormal();
        return halve(new Vector3d(moved.x, moved.y, moved.z),
                normal != null ? new Vector3d(normal.x, normal.y, normal.z) : cutNormal(dir, hit.weapon()),
                now, hit.burning());
    }

    /**
     * Every gate (rig, no knockdown, gibs and dismemberment allowed, voxel damage on, not a
     * preview) is checked here. Only this entry point plays the effects.
     */
    boolean halve(Vector3d point, Vector3d normal, double now, boolean seared) {
        if (rig == null || knockdown || !gibsAllowed()) return false;
        if (!dismemberAllowed()) return false;
        if (!VoxelDamage.enabled() || preview) return false;
        return halveAlong(point, normal, now, seared, true);
    }

    /** Cuts every body the plane crosses, without the checks {@link #halve} makes. */
    private boolean halveAlong(Vector3d point, Vector3d normal, double now,
                               boolean seared, boolean fx) {
        // A unit normal keeps the side tests and the ±1.2 / 0.6 velocity pushes consistent in
        // size.
        Vector3d n = new Vector3d(normal).normalize();
        Vector3d origin = new Vector3d(mainBody().pos);

        // Parents before children, so a child can ask whether its parent really parted.
        List<Bone> order = new ArrayList<>(rig.bones);
        order.sort(Comparator.comparingInt(Corpse::depthOf));

        Map<Bone, Integer> keep = new IdentityHashMap<>();      // the side that stays with the parent
        Map<Bone, RigidBody> far = new IdentityHashMap<>();     // each cut body's new piece
        boolean any = false;

        // Pieces are appended after this index, so the bodies from this index on are exactly the
        // new ones handed to keepApart.
        int bodiesBefore = ragdoll.bodies.size();

        for (Bone bone : order) {
            RigidBody b = bone.body;
            // A disabled body is never cut; carnivoreBite relies on this to limit a cut to the
            // bitten bodies.
            if (bone.shattered || b.disabled || !crosses(b, point, n)) continue;

            Bone parent = bone.parent;
            // Keep the side the parent joint's anchor sits on, or the body's centre without one.
            boolean attached = bone.joint != null && !bone.joint.broken;
            // Anchor B is where this bone's body meets its parent, so the kept side is the one
            // still hanging from the parent.
            Vector3d anchor = attached ? bone.joint.worldAnchorB(new Vector3d()) : null;
            int keepSign = anchor != null ? side(anchor, point, n) : side(b.pos, point, n);

            Matrix4f bodyWorld = SkeletonBuilder.bodyMatrix(b, origin);
            List<Gibs.Gib> pieces = new ArrayList<>();

            for (var e : new ArrayList<>(rig.bindings.entrySet())) {
                Object part = e.getKey();
                if (e.getValue().body() != b || rig.info.followerOf.containsKey(part)
                        || hiddenParts.contains(part) || rig.info.bounds(part) == null) continue;

                Matrix4f partWorld = new Matrix4f(bodyWorld).mul(e.getValue().rel());
                pieces.addAll(VoxelDamage.slice(this, part, partWorld, origin, point, n,
                        keepSign, ragdoll, seared));
            }
            // With no pieces, the bone is neither marked halved nor put in keep. Its children then
            // treat it as uncut.
            if (pieces.isEmpty()) continue;
            any = true;

            bone.halved = true;

            keep.put(bone, keepSign);

            // The heaviest piece is the far side's main body; the rest are welded to it.
            // The halves are pushed apart along the normal.
            pieces.sort((x, y) -> Double.compare(y.body.mass, x.body.mass));
            RigidBody main = pieces.get(0).body;
            for (Gibs.Gib piece : pieces) {
                // The far pieces move against keepSign and the kept body moves with it. With
                // keepSign +1, the pieces gain 1.2 along -n and the body gains 0.6 along +n, so
                // they separate at 1.8.
                piece.body.vel.set(b.vel).fma(-keepSign * 1.2, n);
                piece.body.angVel.set(b.angVel);
                gibs.add(piece);
                if (piece.body != main) ragdoll.addJoint(weld(main, piece.body));
            }
            b.vel.fma(keepSign * 0.6, n);
            far.put(bone, main);

            Safe.run("organs out", () -> OrganDangles.bridged(this, b, main));

            // With a cut parent: on the same side the far pieces are joined again,
            // otherwise this body is rehung from the parent's far piece.
            if (parent != null && attached && keep.containsKey(parent)) {
                RigidBody parentFar = far.get(parent);
                // did the cut part them?
                if (keepSign == keep.get(parent)) {
                    // Both kept sides face the same way, so the two far pieces are still attached
                    // to each other and the original joint is rebuilt between them.
                    ragdoll.addJoint(rejoint(bone.joint, parentFar, main));
                } else {
                    // This bone's kept part lies on the parent's far side, so it is hung from the
                    // parent's far piece and stops counting the parent as its parent.
                    bone.joint = RagdollSplit.rehang(ragdoll, bone.joint, parentFar, b);
                    bone.parent = null;
                }
            }

            // Uncut children hanging on the far side of the plane move to the far piece.
            for (Bone child : rig.childrenOf(bone)) {
                if (child.joint == null || child.joint.broken || child.shattered) continue;
                // A child the plane also crosses is skipped here, because it is cut in its own
                // turn later in the loop.
                if (crosses(child.body, point, n)) continue;
                if (side(child.joint.worldAnchorA(new Vector3d()), point, n) == keepSign) continue;
                child.joint = RagdollSplit.rehang(ragdoll, child.joint, main, child.body);
                child.parent = null;
            }

            shrinkToRemaining(bone, origin);
        }

        if (!any) return false;

        // Takes a copy of the new bodies before adding joints, so the sublist view is not read
        // while the ragdoll changes.
        keepApart(new ArrayList<>(ragdoll.bodies.subList(bodiesBefore, ragdoll.bodies.size())));
        ragdoll.wake();

        // The bite path passes false, so jaw cuts play no halving blood or sounds.
        if (fx) cutApartFx(point, n, now, seared);

        return true;
    }

    /**
     * A carnivore's bite: eats what the jaw covers and returns how much was eaten.
     * Gel corpses are bitten by {@link Jelly}.
     */
    public double carnivoreBite(JawMath.Jaw jaw, boolean whole, boolean mine, double now) {
        // Only a usable gel corpse goes to the gel bite; other gel corpses fall through to the
        // checks below.
        if (gel != null && !invalid && !preview && !knockdown) {
            return Jelly.gelBite(this, jaw, whole, now);
        }
        if (rig == null || invalid || preview) return 0;

        List<Bone> live = new ArrayList<>();
        for (Bone bone : rig.bones) if (!bone.shattered && !bone.body.disabled) live.add(bone);

        int n = live.size();
        double[] shares = new double[n], volumes = new double[n], had = new double[n];
        boolean[] left = new boolean[n], split = new boolean[n];

        for (int i = 0; i < n; i++) {
            RigidBody b = live.get(i).body;
            // Every body is sampled as a box at its own position, extents and rotation, labelled
            // TORSO whatever the bone. The jaw's contains test decides which samples fall inside
            // the bite.
            BiteMath.Part part = BiteMath.sample(new BiteMath.Box(BodyRegion.TORSO,
                    new Vector3d(b.pos), new Vector3d(b.halfExtents), new Quaterniond(b.rot), null),
                    jaw::contains);

            shares[i] = part.share();
            split[i] = part.split();
            // The volume uses full extents: half extents of 0.5, 1 and 0.25 give 1 × 2 × 0.5 =
            // 1.0.
            volumes[i] = 8.0 * b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
            left[i] = true;
            // Each body's earlier total comes from biteEaten and starts at 0. The array is written
            // back after the bite, so its values carry over to the next bite.
            had[i] = biteEaten.getOrDefault(b, 0.0);
        }

        CorpseBite.Result r = CorpseBite.bite(shares, volumes, left, had, whole);

        double eaten = r.eaten();

        List<Bone> through = new ArrayList<>();
        List<Bone> gone = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            RigidBody b = live.get(i).body;
            biteEaten.put(b, had[i]);
            // A body that is gone is never also cut through.
            if (r.gone().contains(i)) {
                gone.add(live.get(i));
            } else if (split[i]) {
                // The teeth went clean through this body.
                through.add(live.get(i));
            }
        }

        // Cut along the jaw, only through the bodies the teeth went through: every other
        // body is disabled for the duration of the cut.
        if (!through.isEmpty() && !knockdown && mainBody() != null
                && VoxelDamage.enabled()) {
            // Every body outside through is disabled, so halveAlong skips it. The finally block
            // re-enables exactly those bodies, even if the cut throws.
            List<RigidBody> aside = new ArrayList<>();
            for (Bone bone : rig.bones) {
                if (!through.contains(bone) && !bone.body.disabled) {
                    bone.body.disabled = true;
                    aside.add(bone.body);
                }
            }
            try {
                halveAlong(jaw.centroid(), jaw.cutNormal(), now, false, false);
            } finally {
                for (RigidBody b : aside) b.disabled = false;
            }
        }

        // Used-up bones are removed after the cut, so the cut never slices a body that is about to
        // vanish.
        for (Bone bone : gone) vanish(bone);

        // Loose gibs in the jaw (all of them for a whole bite) are eaten.
        for (Iterator<Gibs.Gib> it = gibs.iterator(); it.hasNext(); ) {
            RigidBody g = it.next().body;
            if (whole || jaw.contains(g.pos)) {
                g.disabled = true;
                g.vel.zero();
                g.angVel.zero();
                it.remove();
            }
        }

        // Only a partial bite is queued to the voxel damage of the entity; a whole bite is not.
        if (!whole && entity != null) VoxelDamage.queueBite(entity, jaw, mine);

        ragdoll.wake();

        // With no live bones, n is 0, so the corpse is not marked invalid.
        if (r.consumed() && n > 0) invalid = true;

        return eaten;
    }

    /**
     * Running total eaten per body, keyed by identity, that lets repeated bites build up.
     */
    private final Map<RigidBody, Double> biteEaten = new IdentityHashMap<>();

    @Nullable private RagdollManager.Blast lastBlast;
    private boolean lastBlastStandIn;
    private double blastThrown;
    private static boolean sandTraced;
    private boolean quietDetach;
    @Nullable Gibs.Gib headPiece;
    @Nullable RagdollManager.Loose headPieceLoose;

    /**
     * Removes a bone outright: hides its parts, stops its body, breaks its joints (leaving a
     * stump on each live parent) and pins, and drops its wounds and stumps.
     */
    private void vanish(Bone bone) {
        RigidBody body = bone.body;
        // All parts bound to the body are hidden, including any that carving would otherwise skip.
        for (var e : rig.bindings.entrySet()) {
            if (e.getValue().body() == body) hiddenParts.add(e.getKey());
        }
        body.disabled = true;
        // The body is disabled, frozen and stopped, so it drops out of the simulation, lowestPoint
        // and later cuts.
        body.frozen = true;
        body.vel.zero();
        body.angVel.zero();
        bone.shattered = true;

        for (Joint j : ragdoll.joints) {
            if (j.broken || (j.a != body && j.b != body)) continue;
            j.broken = true;
            // A stump is capped only where the removed body is the child side of the joint and the
            // parent body is still live, at the parent's anchor.
            if (j.b == body && !j.a.disabled) {
                stumps.add(Stump.cap(j.a, new Vector3d(j.anchorA), body, bony(bone)));
            }
        }
        for (Pin pin : ragdoll.pins) {
            if (pin.body == body) pin.broken = true;
        }
        // Wounds and stumps on the removed body go; the stumps just added sit on the parents and
        // are kept.
        wounds.removeIf(w -> w.body() == body);
        stumps.removeIf(s -> s.body() == body);
        StuckProjectiles.onBodyDestroyed(body);
    }

    /** World y of the lowest point of any enabled body, NaN when there is none. */
    public double lowestPoint() {
        double low = Double.NaN;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Half the box's vertical extent: the y row of the rotation is weighted by the half
            // extents. An unrotated box gives halfExtents.y; a box turned 90° about z gives
            // halfExtents.x.
            Matrix3d m = new Matrix3d().set(b.rot);
            double down = Math.abs(m.m01) * b.halfExtents.x + Math.abs(m.m11) * b.halfExtents.y
                    + Math.abs(m.m21) * b.halfExtents.z;
            double y = b.pos.y - down;
            low = Double.isNaN(low) ? y : Math.min(low, y);
        }
        return low;
    }

    /**
     * Adds a broken joint between each fresh body and every body overlapping it, so the
     * pair is kept apart. Pairs of fresh bodies are only linked once.
     */
    private void keepApart(List<RigidBody> fresh) {
        for (RigidBody p : fresh) {
            for (RigidBody o : ragdoll.bodies) {
                // For two fresh bodies, only the one with the higher index links to the other, so
                // each pair gets a single joint.
                if (o == p || o.disabled || (fresh.contains(o) && o.index < p.index)) continue;
                // A bounding-sphere test with a 0.05 margin: radii 0.3 and 0.4 give a reach of
                // 0.75.
                double reach = p.boundingRadius + o.boundingRadius + 0.05;
                if (o.pos.distanceSquared(p.pos) < reach * reach) {
                    Joint apart = new Joint(p, o, new Vector3d(), new Vector3d(), new Quaterniond(),
                            new Quaterniond());
                    apart.broken = true;
                    ragdoll.addJoint(apart);
                }
            }
        }
    }

    private void squish(Vector3d at, float volume, float pitch) {
        SoundMaterial m = SoundMaterial.of(gore);
        // Pitch is raised by 1.4 and capped at 2, so cutApartFx's 0.45–0.6 becomes 0.63–0.84.
        Sounds.play(at, SoundMaterial.burst(m), volume, Math.min(2.0f, pitch * 1.4f));
    }

    /** Effects of a body cut in two: a sizzle when seared, blood and sounds otherwise. */
    private void cutApartFx(Vector3d point, Vector3d n, double now, boolean seared) {
        Vec3 at = new Vec3(point.x, point.y, point.z);
        // A seared cut gives three sizzles, at the point and 0.15 to each side along the normal,
        // plus the delayed thud, but no blood, pool or halving sounds.
        if (seared) {
            Cauterize.sizzle(at);
            Cauterize.sizzle(at.add(n.x * 0.15, n.y * 0.15, n.z * 0.15));
            Cauterize.sizzle(at.subtract(n.x * 0.15, n.y * 0.15, n.z * 0.15));
            // The thud comes 0.4 to 0.65 seconds later, at ground level under the cut.
            Sounds.later(0.4 + RANDOM.nextDouble() * 0.25,
                    new Vector3d(point.x, mainBody().pos.y - mainBody().boundingRadius, point.z),
                    SoundMaterial.landing(SoundMaterial.of(gore)), 0.8f, 0.8f + RANDOM.nextFloat() * 0.2f);
            return;
        }
        GoreEffects.burst(at, gore, 40, 0.45, bodyScale());
        // Sprays go both ways along the normal, one for each half.
        GoreEffects.weaponSpray(at, new Vec3(n.x, n.y, n.z), gore, 8.0, WeaponType.BLADE);
        GoreEffects.weaponSpray(at, new Vec3(-n.x, -n.y, -n.z), gore, 8.0, WeaponType.BLADE);
        if (gore.bleeds() && gore.decals()) {
            DecalManager.addPool(new Vec3(point.x, mainBody().pos.y - mainBody().boundingRadius + 0.05, point.z),
                    1.6f, gore.color(), now);
        }
        Sounds.play(point, "body.halve", 1.0f, 0.85f + RANDOM.nextFloat() * 0.3f);
        Sounds.play(point, "body.halve_chop", 0.8f, 0.85f + RANDOM.nextFloat() * 0.3f);
        squish(point, 1.0f, 0.45f + RANDOM.nextFloat() * 0.15f);
        // The landing thud of the falling half.
        Sounds.later(0.4 + RANDOM.nextDouble() * 0.25,
                new Vector3d(point.x, mainBody().pos.y - mainBody().boundingRadius, point.z),
                SoundMaterial.landing(SoundMaterial.of(gore)), 0.8f, 0.8f + RANDOM.nextFloat() * 0.2f);
    }

    /** A part's joint anchors in the part's own space. */
    record PartJoints(Bone bone, @Nullable Vector3f parent, List<Bone> children, List<Vector3f> childAt,
            @Nullable Vector3f head) {}

    /**
     * Where the bone a part is bound to joins its parent and its children, in the part's
     * space. Null without a rig, or when the bone is gone.
     */
    @Nullable
    PartJoints jointsOf(Object part) {
        if (rig == null) return null;
        Rig.Binding binding = rig.bindings.get(part);
        Bone bone = binding == null ? null : rig.boneOf(binding.body());
        if (bone == null || bone.shattered || bone.body.disabled) return null;

        // The binding maps part space into body space, so its inverse carries body-space anchors
        // into the part.
        Matrix4f toPart = new Matrix4f(binding.rel()).invert();
        Vector3f parent = null;
        // The parent anchor is reported only when this body is the joint's child side.
        if (bone.joint != null && !bone.joint.broken && bone.joint.b == bone.body) {
            parent = toPart.transformPosition(new Vector3f((float) bone.joint.anchorB.x,
                    (float) bone.joint.anchorB.y, (float) bone.joint.anchorB.z));
        }
        List<Bone> children = new ArrayList<>();
        List<Vector3f> childAt = new ArrayList<>();
        Vector3f head = null;
        for (Bone child : rig.bones) {
            Joint j = child.joint;
            // Only live children jointed from this body, as side a, to the child's body, as side
            // b, count.
            if (child == bone || child.shattered || j == null || j.broken || j.a != bone.body || j.b != child.body) continue;
            Vector3f at = toPart.transformPosition(new Vector3f((float) j.anchorA.x, (float) j.anchorA.y,
                    (float) j.anchorA.z));
            children.add(child);
            childAt.add(at);
            // If more than one child is a HEAD, the last one in bone order wins.
            if (child.role == Bone.Role.HEAD) head = at;
        }
        return new PartJoints(bone, parent, children, childAt, head);
    }
}
