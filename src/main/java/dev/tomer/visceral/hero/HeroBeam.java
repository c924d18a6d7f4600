/*
 * Runs a held heat beam from the player's eye along the look ray for up to 64 blocks. on and off
 * start and stop it, and tick, run each server tick, spends power, burns every living thing the
 * ray crosses and crosses the gripped body along its part boxes. It also heats the block where the
 * ray stops until that block breaks. pass records each target's entry and exit points in a Run, so
 * successive ticks form a sweep that can halve the trunk, behead, or cut limbs. During the damage
 * call the static passing, passingThrough and beheading fields carry the built hit to blow and
 * beheads, and they are cleared afterwards.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.StrongHitMath;
import dev.tomer.visceral.hit.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The hero's heat beam: while it is held, each tick it hurts every living thing along the eye ray
 * and heats the block where the ray stops until it breaks. Sweeping it across a body can cut off
 * limbs, the head, or halve the body.
 */
public final class HeroBeam {
    /** Base of the per-hero negative id of the block crack overlay. */
    private static final int CRACKS = 2000;

    /** Beam radius in blocks, before scaling by the hero's size. */
    private static final double THICK = 0.3;

    /** Ticks between hisses while the beam ends in water. */
    private static final int HISS_EVERY = 8;

    /** Half the gap between the two edges of a straight stab cut. */
    private static final double SLIT = 0.025;

    /** How many of the latest crossings a beheading sweep uses. */
    private static final int SWEEP_MOST = 16;

    /** How many crossings a run keeps at most. */
    private static final int SWEEP_KEPT = 40;

    /** Extra length past a body's edge, and past the head's lower end. */
    private static final double NECK = 0.1;

    /** One run of the beam through one target: where it entered and left, oldest first. */
    private static final class Run {
        /** The tick this run last crossed. */
        long at;

        /** Entry points, in crossing order. */
        final List<Vec3> ins = new ArrayList<>();

        /** Exit points, in crossing order. */
        final List<Vec3> outs = new ArrayList<>();
    }

    /** Each target and the run it was last crossed on. */
    private static final Map<LivingEntity, Run> CROSSED = EntityKeys.<LivingEntity, Run>weakMap();

    /** The target the current pass may behead, null otherwise. */
    private static @Nullable LivingEntity beheading;

    /** The hit built by the current {@link #pass}, null outside of one. */
    private static @Nullable HitInfo passing;

    /** The target {@link #passing} was built for. */
    private static @Nullable LivingEntity passingThrough;

    /** Targets killed by a halving sweep, with the halving. */
    private static final Map<LivingEntity, HeroMath.Halve> HALVED = EntityKeys.<LivingEntity, HeroMath.Halve>weakMap();

    private HeroBeam() {
    }

    /** Starts the beam if the hero may use it. */
    static void on(ServerPlayer hero) {
        final HeroSerum.State s = HeroSerum.state(hero);
        // No hero state or already beaming: nothing to start, so a repeated press does not replay
        // the charge sounds or reset beamAt.
        if (s == null || s.beaming) {
            return;
        }
        // When power is spent or the hero may not act, the hero is told the beam failed instead of
        // starting it.
        if (!may(hero, s)) {
            HeroSerum.tellBeam(hero, false);
            return;
        }
        s.beaming = true;
        s.beamAt = hero.level().getGameTime();
        HeroSerum.fx(hero, (byte) 26, Vec3.ZERO, 1.0);
        HeroSerum.sound(hero, "hero.beam_charge", 1.0f, 1.0f);
        HeroSerum.sound(hero, "hero.crack", 1.2f, 1.6f);
        hero.level().playSound(null, hero.getX(), hero.getEyeY(), hero.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 1.7f);
    }

    /** Stops a running beam. */
    static void off(ServerPlayer hero) {
        final HeroSerum.State s = HeroSerum.state(hero);
        // Only a running beam is stopped, so off on an idle hero sends no effects.
        if (s != null && s.beaming) {
            stop(hero, s);
        }
    }

    /** Whether the beam can run this tick. */
    private static boolean may(ServerPlayer hero, HeroSerum.State s) {
        return HeroMoves.mayAct(hero) && s.power > 0.0;
    }

    /** Stops the beam, clearing its heat and scorch. */
    static void stop(ServerPlayer hero, HeroSerum.State s) {
        s.beaming = false;
        cool(hero, s);
        HeroScorch.stop(hero);
        HeroSerum.fx(hero, (byte) 27, Vec3.ZERO, 0.0);
    }

    /** Clears the crack overlay and forgets the heated block. */
    private static void cool(ServerPlayer hero, HeroSerum.State s) {
        // The overlay is cleared in the level it was drawn in, heatIn, falling back to the hero's
        // current level; stage -1 removes it.
        if (s.heatAt != null) {
            (s.heatIn != null ? s.heatIn : hero.serverLevel()).destroyBlockProgress(
                    cracks(hero), s.heatAt, -1);
            s.heatAt = null;
            s.heatIn = null;
            s.heat = 0;
        }
    }

    /** Per-hero negative id of the crack overlay. */
    private static int cracks(ServerPlayer hero) {
        // Derived from the hero's entity id so each hero has a separate overlay; e.g. id 7 gives
        // -2007.
        return -CRACKS - hero.getId();
    }

    /** Server tick. */
    static void tick(ServerPlayer hero, HeroSerum.State s, long now) {
        // Checked every tick, so the beam stops by itself when power runs out or the hero can no
        // longer act.
        if (!may(hero, s)) {
            // Read before stop so that running dry can be told apart from other reasons; only
            // running dry sputters.
            final boolean dry = s.power <= 0.0;
            stop(hero, s);
            if (dry) {
                HeroSerum.sound(hero, "hero.sputter", 0.9f, 1.2f);
                HeroSerum.fx(hero, (byte) 19, Vec3.ZERO, 0.5);
            }
            return;
        }
        // Power for this tick is spent before anything is hit.
        HeroSerum.burn(hero, s, 1.0, now);

        final Vec3 eye = hero.getEyePosition();
        final Vec3 look = hero.getViewVector(1.0F);
        final Vec3 end = eye.add(look.scale(64.0));
        final ServerLevel level = hero.serverLevel();
        // Stops at solid blocks and at any fluid.
        final BlockHitResult block = level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, hero));
        // A miss leaves the beam at its full 64-block length.
        final Vec3 stop = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        // Free targets are crossed along their bounding boxes, with no span given.
        for (LivingEntity mob : crossed(hero, eye, stop)) {
            pass(hero, mob, eye, stop, look, now, null);
        }
        // The held body is crossed along its own part boxes.
        final LivingEntity held = HeroGrip.heldBy(hero);
        // Null when nothing is held, when the beam misses the held body's parts, or when it enters
        // too near the fist.
        final Vec3[] into = held == null ? null : intoHeld(hero, held, eye, stop, look);
        if (into != null) {
            pass(hero, held, eye, stop, look, now, into);
        }
        HeroScorch.tick(hero, eye, look, block, now);

        // Any other result clears the heat, so looking away from a half-melted block resets it.
        if (block.getType() == HitResult.Type.BLOCK) {
            melt(hero, s, level, block, look, now);
        } else {
            cool(hero, s);
        }
    }

    /** Every pickable living thing within the beam's width between {@code from} and {@code stop}. */
    private static List<LivingEntity> crossed(ServerPlayer hero, Vec3 from, Vec3 stop) {
        // Beam width grows with the hero's size through HeroTitan.beamWidth.
        final double thick = THICK * HeroTitan.beamWidth(HeroSerum.size(hero));
        // The query box around the segment is inflated by the width plus one as a broad filter;
        // the predicate then does the exact test.
        return hero.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(from, stop).inflate(thick + 1.0),
                e -> {
                    // Inflating the target's box by the beam radius and clipping the thin segment
                    // against it tests a thick beam; contains covers an eye already inside the
                    // box.
                    final AABB box = e.getBoundingBox().inflate(thick);
                    return HeroBlast.inReach(hero, e) && e.isPickable()
                            && HeroBlast.mayTouch(hero, e)
                            && (box.contains(from) || box.clip(from, stop).isPresent());
                });
    }

    private static Vector3d v(Vec3 p) {
        return new Vector3d(p.x, p.y, p.z);
    }

    /**
     * Where the beam enters and leaves the held body's part boxes, or null when it misses them or
     * the entry is not clear of the gripping fist.
     */
    private static @Nullable Vec3[] intoHeld(ServerPlayer hero, LivingEntity held, Vec3 eye, Vec3 stop,
            Vec3 look) {
        // Dead or untouchable held bodies are not crossed.
        if (!held.isAlive() || !HeroBlast.mayTouch(hero, held)) {
            return null;
        }
        final List<HitShapes.WorldBox> boxes = HitShapes.boxes(held);
        // Without part boxes there is nothing to cross along.
        if (boxes == null) {
            return null;
        }
        final org.joml.Vector3d o = v(eye);
        final org.joml.Vector3d d = v(look);
        // span returns entry and exit distances along the look vector, which is unit length, so
        // they compare directly with this length.
        final double length = stop.distanceTo(eye);
        double first = Double.MAX_VALUE;
        double last = -Double.MAX_VALUE;
        for (HitShapes.WorldBox b : boxes) {
            final double[] span = StrongHitMath.span(b.center(), b.half(), b.rot(), o, d);
            // A box counts only if it is left past the eye and entered before the stop point;
            // entry is clamped to 0, exit to length, and their union over all boxes is kept.
            if (span != null && span[1] > 0.0 && span[0] < length) {
                first = Math.min(first, Math.max(0.0, span[0]));
                last = Math.max(last, Math.min(length, span[1]));
            }
        }
        // first stays at MAX and last at -MAX when no box counted, so first > last means a miss.
        if (first > last) {
            return null;
        }
        final Vec3 in = eye.add(look.scale(first));
        final boolean right = hero.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        // Both computed fist placements and the real fist go to clearOfGrip, which decides whether
        // the entry point is clear of the grip.
        final Vector3d own = HeroMath.carryFist(o, HeroMath.beamHoldLook(d), right, 0.0, 0.0);
        final Vector3d fast = HeroMath.viewFist(o, d, right, 0.0);
        return HeroMath.clearOfGrip(v(in), v(HeroGrip.fistOf(hero)), own, fast)
                ? new Vec3[] { in, eye.add(look.scale(last)) }
                : null;
    }

    /**
     * Burns one crossed target. A target crossed again within two ticks is skipped. When the beam
     * has moved since the last crossing the pass is a sweep, which may halve the body or cut off
     * the limbs and head it swept through.
     */
    private static void pass(ServerPlayer hero, LivingEntity mob, Vec3 from, Vec3 stop, Vec3 way,
            long now, @Nullable Vec3[] span) {
        // Skips a target crossed on the previous tick, so each target takes at most one pass every
        // two ticks; e.g. crossed at tick 10, skipped at 11, hit again at 12.
        Run run = CROSSED.get(mob);
        if (run != null && now - run.at < 2L) {
            return;
        }
        final AABB box = mob.getBoundingBox();
        // The point on the ray nearest the box centre, never behind the origin; used only when
        // clipping the box fails.
        final Vec3 near = from.add(way.scale(Math.max(0.0, box.getCenter().subtract(from).dot(way))));
        // Half the body width plus NECK, the fallback distance from near to the entry and the
        // exit.
        final double half = mob.getBbWidth() * 0.5 + NECK;
        // Entry and exit on the bounding box, or the given span for a held body.
        final Vec3 in = span != null ? span[0]
                : box.contains(from) ? from
                : box.clip(from, stop).orElse(near.subtract(way.scale(half)));
        // The exit is found by clipping from the stop point back toward the origin.
        final Vec3 out = span != null ? span[1]
                : box.clip(stop, from).orElse(near.add(way.scale(half)));
        // A held body's cut is anchored at its parts' origin from HitShapes; otherwise it is
        // anchored at the entity position.
        final Vec3 anchor = span != null
                ? dev.tomer.visceral.hit.HitShapes.partsFrom(mob)
                : mob.position();
        {
            // Side axis across the ray; a near-vertical ray has a near-zero cross product with up,
            // so the x axis is used instead.
            Vec3 side = way.cross(new Vec3(0, 1, 0));
            side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
            // Perpendicular to both the ray and the side axis and 0.025 long, so the stab's two
            // edges lie 0.05 apart.
            final Vec3 slit = side.cross(way).normalize().scale(SLIT);

            // A run ends after more than four ticks without a crossing.
            if (run == null || now - run.at > 4L) {
                // A gap of more than four ticks starts a fresh run; a gap of two to four ticks
                // continues the old one.
                run = new Run();
                CROSSED.put(mob, run);
            }
            final int n = run.ins.size();
            // A sweep means the entry or the exit moved at least 0.04 since the last recorded
            // crossing; a nearly still beam stabs.
            final boolean sweeping = n > 0
                    && Math.max(run.ins.get(n - 1).distanceTo(in),
                                run.outs.get(n - 1).distanceTo(out))
                            >= 0.04;
            // Updated even when the crossing is not recorded, so a still beam keeps its run alive.
            run.at = now;
            // Only the first crossing and moving ones are recorded, so a still beam does not fill
            // the run; past 40 the oldest pair is dropped, keeping ins and outs aligned.
            if (sweeping || n == 0) {
                run.ins.add(in);
                run.outs.add(out);
                if (run.ins.size() > SWEEP_KEPT) {
                    run.ins.remove(0);
                    run.outs.remove(0);
                }
            }
            // Halving is tried first; limbs and head are looked for only when a sweep does not
            // halve.
            final HeroMath.Halve halve = sweeping && mayHalve(mob) ? inTwo(mob, run, way) : null;
            final java.util.Map<BodyRegion, Vec3> parted =
                    sweeping && halve == null ? across(mob, run, way) : java.util.Map.of();
            // The head counts only if the sweep crossed it and the body may be beheaded; it is
            // never cut as a limb below.
            final boolean head = parted.containsKey(BodyRegion.HEAD) && mayBehead(mob);

            Vec3 at = in;
            final dev.tomer.visceral.hit.BladeCut edge;
            if (halve != null) {
                // The cut spans the two crossings the halving was found between.
                final List<Vec3> bases = List.of(
                        run.ins.get(halve.first()), run.ins.get(halve.last()));
                final List<Vec3> tips = List.of(
                        run.outs.get(halve.first()), run.outs.get(halve.last()));
                edge = new dev.tomer.visceral.hit.BladeCut(dev.tomer.visceral.hit.BladeCut.Kind.SLASH,
                        false, hero.getId(), anchor, bases, tips,
                        1.0F, 92.0F).withThrough(true);
                // The hit point becomes the halving point instead of the entry.
                at = new Vec3(halve.point().x, halve.point().y, halve.point().z);
            } else if (sweeping) {
                // m is at least 2 here, because sweeping needs an earlier crossing and this one
                // was just added.
                final int m = run.ins.size();
                // A beheading uses the latest crossings of the run; otherwise the last two.
                final int from0 = Math.max(0, m - SWEEP_MOST);
                // copyOf snapshots up to the 16 latest crossings, since the run's lists keep
                // changing on later ticks.
                final List<Vec3> bases = head
                        ? java.util.List.copyOf(run.ins.subList(from0, m))
                        : java.util.List.of(run.ins.get(m - 2), in);
                final List<Vec3> tips = head
                        ? java.util.List.copyOf(run.outs.subList(from0, m))
                        : java.util.List.of(run.outs.get(m - 2), out);
                edge = new dev.tomer.visceral.hit.BladeCut(dev.tomer.visceral.hit.BladeCut.Kind.SLASH,
                        false, hero.getId(), anchor, bases, tips,
                        1.0F, 92.0F);
            } else {
                // A still beam stabs: two edges just either side of the ray.
                final List<Vec3> bases = java.util.List.of(in.add(slit), in.subtract(slit));
                final List<Vec3> tips = java.util.List.of(out.add(slit), out.subtract(slit));
                edge = new dev.tomer.visceral.hit.BladeCut(dev.tomer.visceral.hit.BladeCut.Kind.STAB,
                        false, hero.getId(), anchor, bases, tips,
                        1.0F, 9.2F);
            }

            // Pitch varies between 1.1 and 1.4 using the target's random source.
            HeroSerum.sound(hero.serverLevel(), in, "hero.sizzle", 0.8f, 1.1f + mob.getRandom().nextFloat() * 0.3f);
            // The damage path reads these through blow and beheads during the hurt call.
            passing = new HitInfo(at, way, from, HitKind.MELEE, PartHint.NONE,
                    2.5f, 0.0f, 0.0f, WeaponType.PIERCE, true, edge);
            // passingThrough ties the hit to this target, so blow returns null for any other
            // entity hurt meanwhile.
            passingThrough = mob;
            beheading = head ? mob : null;
            // finally clears the three fields even if hurt throws, so blow and beheads never see a
            // stale pass.
            try {
                HeroBlast.hurt(hero, mob, 2.5f, Combat.HERO_BEAM);
            } finally {
                passing = null;
                passingThrough = null;
                beheading = null;
            }
            // A halving sweep never cuts limbs; the halving is kept only when the hit killed the
            // body, and its run is dropped.
            if (halve != null) {
                if (!mob.isAlive()) {
                    HALVED.put(mob, halve);
                    CROSSED.remove(mob);
                }
                return;
            }
            // Limbs are cut only from bodies that survived the hit; head entries are skipped
            // because they are not limbs.
            if (mob.isAlive() && mayCut(mob)) {
                for (java.util.Map.Entry<BodyRegion, Vec3> e : parted.entrySet()) {
                    if (e.getKey().isLimb()) {
                        // Each cut length is quantised from how much of the limb remains at the
                        // cut point.
                        Combat.cutLimb(mob, e.getKey(),
                                LimbCut.quantise(Combat.remainingAt(mob, e.getKey(), e.getValue())));
                    }
                }
                return;
            }
        }
    }

    /**
     * The head and the still attached limbs that the last two crossings swept through, each with
     * the point where it was cut.
     */
    private static java.util.Map<BodyRegion, Vec3> across(LivingEntity mob, Run run, Vec3 way) {
        final java.util.Map<BodyRegion, Vec3> out = new java.util.EnumMap<>(BodyRegion.class);
        final java.util.List<HitShapes.WorldBox> boxes = HitShapes.boxes(mob);
        final int m = run.ins.size();
        // Needs the last two crossings; with fewer, nothing was swept.
        if (boxes == null || m < 2) {
            return out;
        }
        final org.joml.Vector3d b0 = v(run.ins.get(m - 2));
        final org.joml.Vector3d t0 = v(run.outs.get(m - 2));
        final org.joml.Vector3d b1 = v(run.ins.get(m - 1));
        final org.joml.Vector3d t1 = v(run.outs.get(m - 1));
        final org.joml.Vector3d w = v(way);
        final int lost = Combat.lostLimbs(mob);
        for (HitShapes.WorldBox b : boxes) {
            final BodyRegion r = b.region();
            // Only the head and limbs not yet lost are tested; a lost limb has its bit set in the
            // lostLimbs mask.
            if (r == null || (r != BodyRegion.HEAD && !r.isLimb())
                    || (r.isLimb() && (lost & r.bit()) != 0)) {
                continue;
            }
            final org.joml.Quaterniond q = new org.joml.Quaterniond(b.rot()).normalize();
            // The box's local axes in world space.
            final org.joml.Vector3d[] ax = {
                    q.transform(new org.joml.Vector3d(1, 0, 0)),
                    q.transform(new org.joml.Vector3d(0, 1, 0)),
                    q.transform(new org.joml.Vector3d(0, 0, 1)) };
            final double[] h = { b.half().x, b.half().y, b.half().z };
            // The head is cut along its vertical axis; a limb along its longest one.
            final int along = r == BodyRegion.HEAD
                    ? 1
                    : h[0] >= h[1] && h[0] >= h[2] ? 0 : h[1] >= h[2] ? 1 : 2;
            // The thinner of the other two half-extents; e.g. half (0.1, 0.4, 0.15) picks axis 1
            // and thickness 0.1. Ties for the longest axis prefer x, then y.
            final double thick = Math.min(h[(along + 1) % 3], h[(along + 2) % 3]);
            final org.joml.Vector3d axis = ax[along];
            // The segment to cross: from the head's centre down past its lower end, or a limb end to end.
            final org.joml.Vector3d from = r == BodyRegion.HEAD
                    ? new org.joml.Vector3d(b.center())
                    : new org.joml.Vector3d(axis).mul(h[along]).add(b.center());
            // For the head the segment runs from its centre to NECK below its lower face, so a
            // sweep through the neck still counts.
            final org.joml.Vector3d to = new org.joml.Vector3d(axis)
                    .mul(-(h[along] + (r == BodyRegion.HEAD ? NECK : 0.0)))
                    .add(b.center());
            // Perpendicular to the part's axis and to the beam; for a unit beam its length is the
            // sine of the angle between them.
            final org.joml.Vector3d side = new org.joml.Vector3d(axis).cross(w);
            // Skip parts the beam runs too nearly along.
            if (side.length() < 0.25) {
                continue;
            }
            side.normalize();
            // Filled by sweepCrossing with the cut point.
            final org.joml.Vector3d at = new org.joml.Vector3d();
            // The allowed width scales the part's thickness by beamSideLines.
            if (HeroMath.sweptOff(HeroMath.sweepCrossing(b0, t0, b1, t1, from, to, side,
                    thick * HeroMath.beamSideLines(), at))) {
                out.put(r, new Vec3(at.x, at.y, at.z));
            }
        }
        return out;
    }

    /** Whether the run's sweep cuts the trunk in two, and where; null if it does not. */
    private static @Nullable HeroMath.Halve inTwo(LivingEntity mob, Run run, Vec3 way) {
        final HitShapes.WorldBox trunk = dev.tomer.visceral.hit.CutThrough.trunkBox(mob);
        final java.util.List<org.joml.Vector3d> lines = new java.util.ArrayList<>(run.ins.size());
        for (int i = 0; i < run.ins.size(); i++) {
            // Each crossing becomes the midpoint of its entry and exit; the sweep of these
            // midpoints is tested against the trunk box.
            lines.add(v(run.ins.get(i).add(run.outs.get(i)).scale(0.5)));
        }
        return HeroMath.sweptInTwo(lines, v(way), trunk.center(), trunk.half(), trunk.rot());
    }

    /** Whether halving is enabled and this body may be parted. */
    private static boolean mayHalve(LivingEntity mob) {
        // Needs both the halving setting and CutThrough's permission for this body.
        return VisceralConfig.setting(VisceralConfig.COMMON.halving)
                && dev.tomer.visceral.hit.CutThrough.mayPart(mob);
    }

    /** The halving that killed this body, if any. */
    @Nullable
    public static HeroMath.Halve testHalved(LivingEntity mob) {
        // Holds a value only when a halving sweep killed the body.
        return HALVED.get(mob);
    }

    /** Whether limbs may be cut from this body. */
    private static boolean mayCut(LivingEntity mob) {
        // Only Mob instances qualify, so players never lose limbs here; the config, the per-entity
        // adjustment and the material must all allow it.
        return mob instanceof net.minecraft.world.entity.Mob
                && VisceralConfig.setting(VisceralConfig.COMMON.limbLoss)
                && AdjustmentStore.limbLoss(mob)
                && Materials.of(mob).severable;
    }

    /** Whether the head may be cut off this body. */
    private static boolean mayBehead(LivingEntity mob) {
        // A body already headless cannot be beheaded again.
        return mayCut(mob) && !RestlessUndead.isHeadless(mob);
    }

    /** Whether the current pass may behead this target. */
    public static boolean beheads(LivingEntity target) {
        // Identity test; false whenever no beheading pass is running, since beheading is then
        // null.
        return beheading == target;
    }

    /** The current pass's hit with the given damage, if it was built for this target. */
    @Nullable
    public static HitInfo blow(LivingEntity target, float damage) {
        // Gives the hit with the caller's damage in place of the 2.5 it was built with, and null
        // for other targets or outside a pass.
        return passingThrough == target && passing != null ? passing.withDamage(damage) : null;
    }

    /**
     * Heats the block the beam ends on, showing cracks, until it breaks after its melt time.
     * Switching to another block starts over; water only hisses.
     */
    private static void melt(ServerPlayer hero, HeroSerum.State s, ServerLevel level,
            BlockHitResult hit, Vec3 way, long now) {
        final BlockPos pos = hit.getBlockPos();
        final BlockState state = level.getBlockState(pos);
        // A block holding water only hisses, every 8 ticks, and never heats.
        if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
            cool(hero, s);
            if (now % HISS_EVERY == 0L) {
                final Vec3 at = hit.getLocation();
                level.playSound(null, at.x, at.y, at.z,
                        SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.7f, 1.4f);
            }
            return;
        }
        if (HeroBreak.enabled() && HeroBreak.breakable(level, pos, state)) {
            // Aiming at a new block clears the old overlay and restarts the heat at zero.
            if (!pos.equals(s.heatAt)) {
                cool(hero, s);
                s.heatAt = pos;
                s.heatIn = level;
                s.heat = 0;
            }
            s.heat++;
            // Melt time comes from the block's hardness through meltTicks.
            final int melts = HeroMath.meltTicks(state.getDestroySpeed(level, pos));
            // heat is at least 1 here, so a melt time of 1 or less breaks on the first tick, and
            // the division below runs only with melts of at least 2.
            if (s.heat >= melts) {
                level.destroyBlockProgress(cracks(hero), pos, -1);
                s.heatAt = null;
                s.heatIn = null;
                s.heat = 0;
                // The sound plays only when take reports that the block was taken.
                if (HeroBreak.take(hero, level, pos, way)) {
                    level.playSound(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.8f, 0.8f);
                }
            } else {
                // The crack stage is heat in tenths of the melt time, capped at 9; e.g. melts 20
                // and heat 7 give stage 3.
                level.destroyBlockProgress(cracks(hero), pos,
                        Math.min(9, s.heat * 10 / melts));
            }
            return;
        }
        // An unbreakable block, or block breaking turned off, leaves no heat.
        cool(hero, s);
    }

    /**
     * Current heat count, 0 when the player has no hero state.
     */
    public static int testHeat(ServerPlayer hero) {
        final HeroSerum.State s = HeroSerum.state(hero);
        return s == null ? 0 : s.heat;
    }
}
