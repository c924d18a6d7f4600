/*
 * Keeps the physics and gore state of one dead creature's ragdoll and decides how each incoming
 * hit moves, wounds or breaks it. applyHit is the entry point: it normalises the hit, leaves early
 * for gel, push, frozen and explosion hits, picks the struck rigid body, and then either squeezes,
 * lands, crushes or pushes the ragdoll before queuing gore. Per-bone damage builds up in
 * boneDamage across hits, so later hits can shatter or sever a bone that earlier ones weakened.
 * squeezed, obliterate and rattleApart break the whole body at once, while makeBoneless and
 * makeRigid reset every joint's limits and turn off the drives.
 */
package dev.tomer.visceral.client;
import dev.tomer.visceral.client.gore.BloodFlow;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.Halving;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.KnockdownThrow;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ProjectileJolt;
import dev.tomer.visceral.physics.Joint;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.CrushMath;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/**
 * Holds one corpse; the flags knockdown, frozen, crippled, rattle and gel choose which branch of
 * applyHit a hit takes.
 */
public final class Corpse {

    /**
     * One random stream is shared by every corpse; applyHit reseeds it per hit only when a fixed
     * seed is set.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    public final LivingEntity entity;
    public final CreatureMaterial mat;
    public GoreMaterial gore;
    @Nullable public final Rig rig;
    public final Ragdoll ragdoll;
    public boolean knockdown;
    /** Gelatinous blob simulation; its hits are handled by Jelly. */
    @Nullable GelSlime gel;
    /** Crippled knockdown bodies are only nudged by small hits. */
    public boolean crippled;
    /** Frozen corpses take hits as ice. */
    public boolean frozen;
    /** Skeletal remains that rattle apart at heavy impacts. */
    public boolean rattle;
    /**
     * Set before any bone is detached, so rattleApart runs at most once per corpse.
     */
    private boolean rattled;
    @Nullable private CrawlMotion crawl;
    boolean preview;
    /** Time of the most recent hit. */
    private double lastHitTime = -1;
    /** Accumulated damage per bone. */
    private final Map<Bone, Double> boneDamage = new IdentityHashMap<>();
    /** Multiplier on the velocity a hit hands the body. */
    final double push;
    /**
     * Paired with crumpleUntil, which squeezed only ever moves later: it takes the max with now +
     * 1.5.
     */
    private double fallHeight;
    private double crumpleUntil = -1;

    /**
     * The order of checks sets priority: a non-finite point, gel, push, frozen and explosion each
     * return before a body is chosen, and crush, fall and crush-kill return before the general
     * impulse. Example push: deltaV 4 and push 1 give a tumble spin of min(5, 0.5*4*1) = 2 about
     * the horizontal axis.
     */
    public void applyHit(HitInfo hit, double deltaV, boolean killing, double now) {
        // A fixed seed makes the hit's random effects repeatable; seed 0 leaves
        // the shared stream alone.
        if (CorpseHits.seed() != 0)
            RANDOM.setSeed(CorpseHits.seed() * 31L + (long) entity.getId());
        lastHitTime = now;
        Vector3d point = Corpse.vec(hit.point());
        Vector3d dir = Corpse.vec(hit.direction());
        // A zero or non-finite direction falls back to forward and slightly up, so the normalize
        // below never divides by zero.
        if (!dir.isFinite() || dir.lengthSquared() < 1e-8)
            dir.set(0, 0.3, 1);
        dir.normalize();

        // The point is checked after lastHitTime is stamped, so a dropped hit still counts as the
        // latest hit.
        if (!point.isFinite())
            return;

        // Gel blobs handle their own hits.
        if (gel != null && !knockdown) {
            ragdoll.wake();
            Jelly.gelHit(this, hit, point, dir, deltaV, killing, now);
            return;
        }

        // Worn armour keeps the wound out.
        boolean kept = armourKeepsOut(hit, point);
        if (RagdollManager.get().goreAllowed() && !kept)
            CorpseBlood.wound(this, hit, point, dir);
        // Skeletal remains can be knocked apart.
        if (rattle && !rattled && rig != null && !knockdown
                && BoneRattle.knockedApart(hit.kind(), deltaV, killing))
            rattleApart(now);

        if (hit.kind() == HitKind.PUSH) {
            // A push throws the whole body, tumbling about the horizontal axis
            // across the push.
            Vector3d flat = new Vector3d(dir.x, 0, dir.z);
            // Up crossed with the flat direction gives a horizontal axis across the push; dir
            // (0,0,1) gives axis (1,0,0). A purely vertical push has no flat part and falls back
            // to the x axis.
            Vector3d axis = flat.lengthSquared() > 1e-6
                    ? new Vector3d(0, 1, 0).cross(flat.normalize()).normalize()
                    : new Vector3d(1, 0, 0);
            Vector3d spin = axis.mul(Math.min(5, 0.5 * deltaV * push))
                    .add(0, RANDOM.nextGaussian() * 0.6, 0);
            throwWhole(new Vector3d(dir).mul(deltaV * push), spin, centreOfMass());
            // Knocked-down bodies go into flight; standing ones are unsettled and woken instead.
            if (knockdown) startFlight(now); else { unsettle(now); ragdoll.wake(); }
            return;
        }
        // Frozen corpses take every hit but a fall as ice.
        if (frozen && rig != null && hit.kind() != HitKind.FALL) {
            hitIce(point, dir, deltaV, now);
            return;
        }


        if (hit.kind() == HitKind.EXPLOSION) {
            // Queue the blast wound, then spread the blast from its origin.
            if (RagdollManager.get().goreAllowed())
                VoxelDamage.queue(entity, hit, false, mainBody().pos, null);
            // The blast spreads from the ray origin when it exists and is finite, otherwise from
            // the hit point.
            applyExplosion(hit.rayOrigin() != null && Double.isFinite(hit.rayOrigin().lengthSqr())
                    ? Corpse.vec(hit.rayOrigin()) : point, deltaV, now);
            return;
        }

        // Pumpkins worn by a standing body react to the hit.
        if (!knockdown && entity != null)
            WornPumpkins.struck(entity, hit);

        RigidBody target = null;
        Vector3d at = new Vector3d();
        // A head hint goes straight to an intact head.
        if (hit.hint() == PartHint.HEAD && rig != null) {
            Bone head = rig.firstWithRole(Bone.Role.HEAD);
            // A shattered head is skipped, and the ray or closest-body search below picks the
            // target instead.
            if (head != null && !head.shattered) {
                target = head.body;
                target.clampToBox(point, at);
            }
        }
        // When the hint excludes the head, head bodies are filtered out of both the ray and the
        // first closest-body search.
        Predicate<RigidBody> allowed = b -> !hit.hint().excludesHead() || !isHead(b);
        // Ray hits take the first allowed body along the ray.
        if (target == null && hit.rayOrigin() != null && hit.kind().isRay()) {
            Vector3d origin = Corpse.vec(hit.rayOrigin());
            // A one-element array serves as the out-parameter for the ray distance, so the contact
            // becomes origin + t*dir.
            double[] t = new double[1];
            target = ragdoll.raycast(origin, dir, t, allowed);
            if (target != null)
                at.set(origin).fma(t[0], dir);
        }
        // Otherwise the closest body, dropping the head filter as a last resort.
        if (target == null) {
            target = ragdoll.closestBody(point, allowed);
            // If no body remains at all, the hit ends here; the wound at the top has already been
            // queued.
            if (target == null) target = ragdoll.closestBody(point);
            if (target == null) return;
            target.clampToBox(point, at);
        }
        // A body under a crush pile gets squeezed instead.
        if (hit.kind() == HitKind.CRUSH && entity != null) {
            // Only a crush with a live mark for this entity at this time is a squeeze; any other
            // crush goes on to the crush-kill or impulse code.
            CrushMarks.Mark sm = CrushMarks.of(entity.getId(), now);
            if (sm != null) { squeezed(sm, killing, now); return; }
        }

        // Lethal falls land the body; others nudge it and may bruise the struck bone.
        if (hit.kind() == HitKind.FALL) {
            if (killing) {
                landFromFall(hit, now);
            } else {
                // A non-lethal fall gives a small random jolt in proportion to total mass, so
                // light and heavy bodies move about the same.
                ragdoll.applyCentralImpulse(
                        new Vector3d(RANDOM.nextGaussian(), 0.3, RANDOM.nextGaussian()).mul(0.4 * ragdoll.totalMass()));
                double h = fallHeight(hit);
                Bone impactBone = rig != null ? rig.boneOf(target) : null;
                // Bruising needs a fall of at least 4 blocks and no armour on the struck bone.
                if (impactBone != null && h >= 4.0 && !armouredAt(impactBone))
                    bruise(impactBone, new Vector3d(at), new Vector3d(0, 1, 0), FallCrash.bruise(h), false);
            }
            return;
        }

        // Crush kill: flatten head and root from above.
        if (hit.kind() == HitKind.CRUSH && killing) {
            VoxelCarver.Tool ct = pulpsLimbs(hit) ? VoxelCarver.Tool.BRUISE : VoxelCarver.Tool.BLUNT;
            Bone head = this.rig != null ? this.rig.firstWithRole(Bone.Role.HEAD) : null;
            if (head != null) crush(head, new Vector3d(head.body.pos).add(0, head.body.boundingRadius, 0),
                    new Vector3d(0, -1, 0), new Vector3d(0, 0.3, 0), 30, ct, now);
            // The root gets a weaker crush than the head (24 against 30), both pressed straight
            // down from the top of the body.
            if (this.rig != null) crush(this.rig.root, new Vector3d(this.rig.root.body.pos).add(0, this.rig.root.body.boundingRadius, 0),
                    new Vector3d(0, -1, 0), new Vector3d(0, 0.3, 0), 24, ct, now);
            return;
        }

        double moveV = deltaV * push;
        // Example: deltaV 5, push 0.8 and mass 10 give moveV 4 and impulse 40; a standing non-shot
        // hit puts 22 on the target and 18 at the centre, 40 in all unless a killing deathPush
        // scales the central share.
        double impulse = moveV * ragdoll.totalMass();
        // Projectile hits push only the struck body.
        boolean shot = ProjectileJolt.applies(hit.kind());
        if (shot) {
            double j = ProjectileJolt.impulse(moveV, target.mass, ragdoll.totalMass());
            // The jolt acts at the contact point only and is capped at 18, so a light limb cannot
            // be flung without bound.
            target.applyImpulseCapped(at, new Vector3d(dir).mul(j), 18.0);
            ragdoll.wake();
            if (knockdown) unsettle(now);
        } else if (knockdown && crippled && moveV < 4.0) {
            // Crippled: small hits just nudge the struck body.
            target.vel.fma(Math.min(moveV, 3.0), dir);
            // Resetting rightingStill makes a crawling body start its stillness count again after
            // being nudged.
            if (crawl != null) crawl.rightingStill = 0.0;
            ragdoll.wake();
        } else if (knockdown) {
            // Throw the whole body, topping its speed along the hit up to the
            // hit's, with spin from the lever arm about the centre of mass.
            Vector3d com = centreOfMass();
            // The body's current speed along the hit is passed in, so a body already moving that
            // way gains less.
            double along = meanVelocity().dot(dir);
            double v = KnockdownThrow.topUp(along, KnockdownThrow.speed(deltaV, push));
            Vector3d lever = new Vector3d(at).sub(com);
            Vector3d spin = lever.cross(new Vector3d(dir), new Vector3d()).mul(v * 1.2);
            // The zero-spin guard keeps normalize off a zero vector when the contact lies on the
            // line through the centre of mass.
            if (spin.lengthSquared() > 1e-12)
                spin.mul(KnockdownThrow.spinShare(gyration2(com, new Vector3d(spin).normalize())));
            // Cap the spin.
            if (spin.length() > 5.0) spin.normalize(5.0);
            throwWhole(new Vector3d(dir).mul(v), spin, com);
            // The struck body gets up to 3 more along the hit, on top of the whole-body throw.
            target.vel.fma(Math.min(3.0, v * 0.3), dir); // extra kick at the contact
            startFlight(now);
        } else {
            ragdoll.applyImpulse(target, at, new Vector3d(dir).mul(impulse * 0.55));
        }
        // Heavy hits tear out nails.
        if (deltaV >= 7.0) ragdoll.tearNails(target, null);

        // Standing, non-projectile hits also get the 0.45 central share; a killing hit scales it
        // by deathPush for its kind and weapon.
        if (!knockdown && !shot)
            ragdoll.applyCentralImpulse(new Vector3d(dir)
                    .mul(impulse * 0.45 * (killing ? BodyFeel.deathPush(hit.kind(), hit.weapon()) : 1)));
        if (RagdollManager.get().goreAllowed() && !kept) {
            if (hit.burning()) Cauterize.sizzle(new Vec3(at.x, at.y, at.z));
            else GoreEffects.hitSpray(new Vec3(at.x, at.y, at.z), new Vec3(dir.x, dir.y, dir.z),
                    gore, hit, deltaV, RagdollManager.isGunHit(hit), 0.5);
            // Burning hits sear the wound shut: no bleeding.
            if (!hit.burning() && hit.damage() > 0.0f)
                bleed(ragdoll.closestBody(at), now + BloodFlow.bleedSeconds(hit.damage()));
            WoundSounds.play(at, hit, deltaV, gore);
            // A killing cut may go right through or halve the body.
            if (killing && rig != null && !frozen && Halving.splits(hit, entity)
                    && (cutThrough(hit, dir, now)
                            || halve(at, cutNormal(dir, hit.weapon()), now, hit.burning())))
                return;
            Bone boneHit = rig != null ? rig.boneOf(target) : null;
            // The identity map adds this hit's damage to the bone's total and returns the sum, so
            // hits of 4 and then 6 give accrued 10 on the second.
            double accrued = boneHit == null ? 0 : boneDamage.merge(boneHit, (double) hit.damage(), Double::sum);
            // A killing blow to the head knocks it off where the material allows.
            if (killing && boneHit != null && boneHit.role == Bone.Role.HEAD
                    && mat.headBreakShare > 0.0F && !boneHit.isDetached()
                    && boneHit.joint != null && dismemberAllowed()) {
                VoxelDamage.queue(entity, hit, false);
                // The head leaves at no less than 3 along the hit, plus 1.5 upward.
                detach(boneHit, new Vector3d(dir).mul(Math.max(3.0, deltaV * 0.8)).add(0, 1.5, 0), now);
                return;
            }
            // A head kill carves half the head where the model allows it.
            boolean headKill = boneHit != null && boneHit.role == Bone.Role.HEAD && headKill(hit, killing)
                    && mat.woundStyle != CreatureMaterial.WoundStyle.DENT && !preview
                    && VoxelDamage.canCarve(entity, rig.info, boneHit.part);
            VoxelDamage.queue(entity, hit, headKill, null, headKill ? boneHit.part : null,
                    // Projectile wounds follow the struck body.
                    (shot && !target.disabled)
                            ? VoxelDamage.Follow.of(this, target, at, dir) : null);

            // Heavy enough hits shatter the bone; pulping weapons pulp it instead.
            if (boneHit != null && !boneHit.shattered && !headKill && shouldShatter(boneHit, hit, killing, accrued)) {
                if (pulpsLimbs(hit)) {
                    if (pulp(boneHit, dir, deltaV, now)) return;
                } else {
                    // Example: deltaV 10 gives crush strength 36, cut as a chop for melee and as a
                    // blast otherwise.
                    double crush = 26 + deltaV; // harder blow, stronger crush
                    if (crush(boneHit, at, dir, dir, crush, hit.kind() == HitKind.MELEE
                            ? VoxelCarver.Tool.CHOP : VoxelCarver.Tool.BLAST, now)) return;
                }
            }

            // Standing bodies may lose the struck limb.
            if (!knockdown && boneHit != null && boneHit.detachable && !boneHit.isDetached()
                    && !boneHit.shattered && dismemberAllowed()) {
                boolean cut = shouldSever(boneHit, hit, deltaV, killing, accrued);
                if (cut && pulpsLimbs(hit)) {
                    pulp(boneHit, dir, deltaV, now);
                } else if (cut) {
                    detach(boneHit, new Vector3d(dir).mul(deltaV * 0.6), now);
                }
            }
        }
    }

    /** Whether the hit's weapon pulps limbs rather than crushing them. */
    static boolean pulpsLimbs(HitInfo hit) {
        return WeaponWounds.pulps(hit.kind(), hit.weapon());
    }

    /** Shatters the bone, pushed along the hit. */
    private boolean pulp(Bone limb, Vector3d dir, double deltaV, double now) {
        // Example: deltaV 5 gives a push of min(4, 2) = 2 and a second value of clamp(3, 8) of 3,
        // so the value never leaves the range 3 to 8.
        return shatter(limb, new Vector3d(dir).mul(Math.min(4.0, deltaV * 0.4)),
                Math.max(3.0, Math.min(8.0, deltaV * 0.6)), now);
    }

    /** Time of the last squeeze; repeats within 1.5 s only count when they kill. */
    private double squeezedAt = -10;
    /** Set once a squeeze has killed, so later squeezes do nothing. */
    private boolean squeezedDead;
    private double nextSquirm;
    /** Joints went slack or stiff and the drives are off. */
    boolean toneless;
    public boolean iced;

    /**
     * Flattens the body under a crush pile. A killing squeeze bursts it when
     * allowed, or else breaks every bone.
     */
    void squeezed(CrushMarks.Mark mark, boolean killing, double now) {
        if (rig == null) return;
        // Example: a squeeze at 2 s and a non-killing one at 3 s is skipped; a killing one at 3 s
        // runs but as a rerun, so per-bone bruising is skipped.
        boolean rerun = now - squeezedAt < 1.5;
        if (rerun && (!killing || squeezedDead)) return;
        squeezedAt = now;
        double s = mark.squeeze();
        double pin = CrushMath.pinSpeed(s);
        // Pin every body down and find the lowest underside.
        double ground = Double.MAX_VALUE;
        for (RigidBody b : ragdoll.bodies) {
            if (b.disabled) continue;
            // Sideways speed drops to a tenth and vertical speed is forced downward by at least
            // the pin speed, so upward motion is cancelled.
            b.vel.set(b.vel.x * 0.1, Math.min(b.vel.y, 0.0) - pin, b.vel.z * 0.1);
            b.angVel.mul(0.2);
            ground = Math.min(ground, underside(b));
        }
        crumpleUntil = Math.max(crumpleUntil, now + 1.5);
        ragdoll.wake();
        Vector3d mid = new Vector3d(rig.root.body.pos);
        // With no enabled bodies, the ground falls back to the bottom of the root's bounding
        // sphere.
        double y = ground == Double.MAX_VALUE ? mid.y - rig.root.body.boundingRadius : ground;
        // Width is the root's diameter clamped to 0.1–3.
        double width = Math.max(0.1, Math.min(3.0, rig.root.body.boundingRadius * 2.0));
        boolean allowed = RagdollManager.get().goreAllowed();
        if (!rerun && allowed) {
            // Example: s = 1 gives force 1.0 and, if the gore bleeds, open 0.7; force reaches its
            // 1.6 cap near s = 2.1.
            float force = (float) Math.min(1.6, 0.45 + 0.55 * s);
            boolean deep = killing || s >= 0.5;
            float open = gore.bleeds() && (killing || s >= 0.6)
                    ? (float) Math.min(1.0, 0.35 + 0.35 * s) : 0.0F;
            Vector3d crush = new Vector3d(0, -1, 0);
            // Loops over a snapshot of the bone list, skipping broken, halved, disabled or
            // armoured bones.
            for (Bone b : new ArrayList<>(rig.bones)) {
                if (b.shattered || b.halved || b.body.disabled || armouredAt(b)) continue;
                // The pile bears down on the top of each bone.
                Vector3d top = new Vector3d(b.body.pos).add(0, b.body.boundingRadius, 0);
                bruise(b, top, crush, force, deep);
                if (open > 0.0F) splitOpen(b, top, crush, open, true, now);
                if (gore.bleeds() && gore.decals())
                    spatter(b, top, 2 + (int) Math.min(6, s * 2.0));
            }
        }
        if (killing) {
            squeezedDead = true;
            // Bursting needs both the tier's permission and room in the gib budget; otherwise
            // every remaining whole bone is broken in place.
            if (CrushMath.obliterates(mark.tier(), true, gibsAllowed()) && roomToBurst())
                obliterate(mid, y, s, width, now);
            else {
                List<Bone> order = new ArrayList<>();
                for (Bone b : rig.bones) if (!b.shattered && !b.halved && !b.body.disabled) order.add(b);
                breakBones(order, order.size(), true, now);
            }
        }
        if (allowed && gore.bleeds() && (killing || s >= 0.5)) {
            Vec3 under = new Vec3(mid.x, y + 0.08, mid.z);
            if (gore.decals())
                DecalManager.addPool(under,
                        (float) Math.min(4.0, width * (killing ? 1.5 : 0.8) * (1 + 0.3 * Math.log1p(s))),
                        gore.color(), now);
            // Particle count is (8 + 6s) scaled by width clamped to 0.3–2, at most 60.
            GoreEffects.burst(under, gore, (int) Math.min(60, (8 + 6 * s) * Math.max(0.3, Math.min(2.0, width))),
                    0.2 + 0.04 * Math.min(6, s));
        }
        squish(mid, (float) Math.min(1.0, 0.4 + 0.2 * s), 0.55f);
        if (killing) Sounds.play(mid, "body.crack", 1.0f, 0.5f + RANDOM.nextFloat() * 0.1f);
    }

    /** Bursting needs a standing body, no sand hold and room in the gib budget. */
    private boolean roomToBurst() {
        if (knockdown || sandHolds()) return false;
        int parts = 0;
        for (Bone b : rig.bones) if (!b.shattered && !b.halved && !b.body.disabled) parts++;
        // Example: 300 gibs and 10 whole parts need 300 + 10*20 = 500, within the 700 limit.
        return RagdollManager.get().gibCount() + parts * BURST_PIECES_A_PART <= 700;
    }
    /** Gibs budgeted per body part in a burst. */
    private static final int BURST_PIECES_A_PART = 20;

    /** Bursts every bone outward from the ground centre, root last. */
    private void obliterate(Vector3d mid, double groundY, double s, double width, double now) {
        double speed = CrushMath.burstSpeed(s, width);
        Vector3d centre = new Vector3d(mid.x, groundY, mid.z);
        List<Bone> order = new ArrayList<>(rig.bones);
        // Moving the root to the end means it is shattered after every other bone.
        order.remove(rig.root);
        order.add(rig.root);
        for (Bone b : order) {
            if (b.shattered || b.halved) continue;
            b.body.vel.zero();
            b.body.angVel.zero();
            // Radial heading from the centre, tipped upward.
            Vector3d out = new Vector3d(b.body.pos).sub(centre);
            out.y = 0;
            // A body almost over the centre gets a random horizontal heading, so normalize never
            // sees a zero vector.
            if (out.lengthSquared() < 1.0e-4) out.set(RANDOM.nextGaussian(), 0, RANDOM.nextGaussian());
            // Adds an upward tilt of 0.45–0.75 before renormalizing, so every piece flies outward
            // and up.
            out.normalize().add(0, 0.45 + 0.3 * RANDOM.nextDouble(), 0).normalize();
            // Each piece leaves at 60% of the burst speed.
            shatter(b, out.mul(speed * 0.6), speed, now);
        }
        Vec3 at = new Vec3(mid.x, groundY + 0.1, mid.z);
        if (gore.bleeds()) {
            GoreEffects.burst(at, gore, (int) Math.min(90, 30 + 10 * Math.min(6, s)),
                    0.35 + 0.03 * Math.min(8, s), bodyScale());
            if (gore.decals())
                DecalManager.addPool(new Vec3(mid.x, groundY + 0.08, mid.z),
                        (float) Math.min(5.0, width * 2.2), gore.color(), now);
        }
        Sounds.play(mid, "body.burst", 1.3f, 0.6f + RANDOM.nextFloat() * 0.15f);
        for (int i = 0; i < 3; i++)
            Sounds.later(0.05 + RANDOM.nextDouble() * 0.3, mid, "gib.splat", 0.8f, 0.8f + RANDOM.nextFloat() * 0.4f);
    }

    /** Detaches every bone but the root, with a scattered upward push. */
    private void rattleApart(double now) {
        rattled = true;
        for (Bone b : new ArrayList<>(rig.bones)) {
            if (b != rig.root && !b.isDetached() && !b.shattered)
                detach(b, new Vector3d(RANDOM.nextGaussian(), 0.8 + RANDOM.nextDouble(), RANDOM.nextGaussian()).mul(1.2),
                        now);
        }
        Vector3d p = mainBody().pos;
        Sounds.play(p, "body.collapse", 0.6f, 0.95f + RANDOM.nextFloat() * 0.1f);
        for (int i = 0; i < 3; i++)
            Sounds.later(0.05 + RANDOM.nextDouble() * 0.35, p, "body.crack", 0.6f, 0.85f + RANDOM.nextFloat() * 0.35f);
    }

    void crumble(double now) {
        // Does nothing without a rig or once the body has already rattled apart.
        if (rig != null && !rattled) rattleApart(now);
    }

    /** Frees every joint to a loose ball joint and drops the drives. */
    void makeBoneless() {
        toneless = true;
        for (Joint j : ragdoll.joints) {
            j.stopEasing();
            j.type = Joint.Type.BALL;
            // 175 degrees of swing and twist each way leaves the joint almost free.
            j.swingLimit = Math.toRadians(175.0);
            j.twistMin = Math.toRadians(-175.0);
            j.twistMax = Math.toRadians(175.0);
        }
        for (RigidBody b : ragdoll.bodies) {
            b.driveParent = null;
            b.driveStrength = 0.0;
        }
        ragdoll.wake();
    }

    /** Locks every joint near its current pose and drops the drives. */
    void makeRigid() {
        toneless = true;
        for (Joint j : ragdoll.joints) {
            j.stopEasing();
            // The limit only ever tightens, taking the min with the existing one, to the current
            // swing plus 0.01 rad, and never below 0.01.
            j.swingLimit = Math.min(j.swingLimit, Math.max(0.01, j.currentSwing() + 0.01));
            double twist = j.currentTwist();
            j.twistMin = twist - 0.01;
            j.twistMax = twist + 0.01;
            // Only hinge joints have a hinge range to lock; the swing and twist locks above apply
            // to every type.
            if (j.type == Joint.Type.HINGE) {
                double h = j.currentHingeAngle();
                j.hingeMin = h - 0.01;
                j.hingeMax = h + 0.01;
            }
        }
        for (RigidBody b : ragdoll.bodies) {
            b.driveParent = null;
            b.driveStrength = 0.0;
        }
        ragdoll.wake();
    }

    double thawAt = -1;
    private double icedAt;
    private boolean frostBefore;
    @Nullable private GoreMaterial goreBefore;
    private final Vector3d stepMotion = new Vector3d();
    private double energyBefore;
    public boolean rubber;

}
