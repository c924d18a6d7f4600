/*
 * Client-side handler that turns numbered effect packets into particles, shockwave plates, impact
 * calls and shoves on nearby ragdoll bodies, choosing the effect by the packet kind in onPacket.
 * Throw and strike effects whose body this client may not know yet go into the shared WAITING
 * list. tick retries them every client tick and drops each one after WAIT_TICKS failed tries; it
 * also sprays dust under fast, low-flying heroes. pushBodies, pushCone and bumped all leave out
 * bodies that are invalid or bound by HeroHold. speedLines runs separately during GUI drawing and
 * only reads HeroFlight.dash().
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hero.HeroSlamMath;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.client.Blits;
import dev.tomer.visceral.platform.client.Immediate;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client side: turns the {@link HeroFxPacket}s into dust, craters and shockwave plates, and holds
 * the throw effect until the thrown body is actually in hand. Also draws the flight speed lines.
 */
final class HeroFx {

    // Particle colours for the hero's effects.
    private static final Vector3f BLUE = new Vector3f(0.45F, 0.80F, 1.00F);
    private static final Vector3f GOLD = new Vector3f(1.00F, 0.85F, 0.35F);

    /** Flight speed from which the hero's trail kicks up ground dust. */
    private static final double DUST_SPEED = 9.0;
    /** How deep to search for the ground when dusting. */
    private static final int DUST_HEIGHT = 2;

    /**
     * Ram ring radius is RAM_RING plus RAM_RING_FULL times strength, so a half-strength ram (f =
     * 0.5) gives a 7.5 ring.
     */
    private static final double RAM_RING = 5.0;
    private static final double RAM_RING_FULL = 5.0;

    /**
     * Ram push top speed is RAM_BODIES plus RAM_BODIES_FULL times strength: 12 at f = 0, 32 at f =
     * 1.
     */
    private static final double RAM_BODIES = 12.0;
    private static final double RAM_BODIES_FULL = 20.0;

    /** Speed-line count. */
    private static final int LINES = 26;
    /**
     * Shared jitter source for particle spread; speedLines uses its own seeded Random instead.
     */
    private static final Random RANDOM = new Random();

    /** How long the throw may wait for its body to arrive before it gives up. */
    private static final int WAIT_TICKS = 10;

    private static final double THROW_FORCE = 0.20;
    private static final double THROW_FORCE_FULL = 0.60;

    /** Extra argument for the comet's second, wider ring. */
    private static final double COMET_SECOND_RING = 0.14;

    /** Clap impact strength, and the height of the hands above the feet. */
    private static final double CLAP_FORCE = 0.45;
    private static final double CLAP_HEIGHT = 1.4;
    /** Straight up. */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    /** Gore burst, blood pool and splats left by a pulped body. */
    private static final double PULP_BLOOD = 90.0;
    private static final double PULP_SPEED = 0.35;
    private static final double PULP_POOL = 1.6;
    private static final int PULP_SPLATS = 10;
    private static final double PULP_SPLAT_REACH = 3.5;

    /**
     * One thrown body we are waiting to see on this client. {@code struck} hits it instead of holding
     * it; {@code onWay} slows it instead. {@link #tell()} reports whether it was applied.
     */
    private static final class Waiting {
        /**
         * Entity id the effect targets, and the velocity handed to HeroHold once that body is
         * known here.
         */
        final int id;
        final Vector3d velocity;
        final boolean struck;
        final boolean onWay;
        /**
         * Count of failed retries, raised only by tick.
         */
        int ticks;

        /**
         * Plain throws and strikes; onWay defaults to false.
         */
        Waiting(int id, Vector3d velocity, boolean struck) {
            this(id, velocity, struck, false);
        }

        Waiting(int id, Vector3d velocity, boolean struck, boolean onWay) {
            this.id = id;
            this.velocity = velocity;
            this.struck = struck;
            this.onWay = onWay;
        }

        /**
         * onWay is checked first, so a strike marked onWay is slowed, not struck. A true result
         * means HeroHold applied it and the entry can be discarded.
         */
        boolean tell() {
            return onWay ? HeroHold.slowed(id, velocity)
                : struck ? HeroHold.struck(id, velocity) : HeroHold.thrown(id, velocity);
        }
    }

    /**
     * Pending throws and strikes. fly adds to it, tick retries and prunes it, and clear empties
     * it.
     */
    private static final List<Waiting> WAITING = new ArrayList<>();

    private HeroFx() {
    }

    /**
     * Does nothing when no level is loaded, and ignores unknown kinds through the empty default.
     * The vx/vy/vz fields mean different things per kind: a direction, a velocity, or for kind 3
     * only vx, used as an impact strength.
     */
    static void onPacket(HeroFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        Vec3 way = new Vec3(p.vx(), p.vy(), p.vz());

        switch (p.kind()) {
            case 0 -> {
                // Activation sparkle.
                for (int i = 0; i < 24; i++) {
                    // Every third particle is gold (i = 0, 3, … 21 gives 8 gold, 16 blue), spread
                    // up to 1.9 blocks up the body.
                    level.addParticle(Particles.dust(i % 3 == 0 ? GOLD : BLUE, 1f),
                        at.x + RANDOM.nextGaussian() * 0.4,
                        at.y + RANDOM.nextDouble() * 1.9,
                        at.z + RANDOM.nextGaussian() * 0.4,
                        0, 0.1, 0);
                }
            }
            case 1 -> {
                // Ground slam.
                ShockwaveFx.addFlat(at.add(0, 0.1, 0), new Vec3(0.0, 1.0, 0.0), 3.5);
                // Sixteen grains within 1.2 blocks, since dust keeps its positions within 0.4 of
                // the reach.
                dust(level, at, 16, 3.0, 0.35);
            }
            case 2 -> {
                // Dash.
                Vec3 mid = at.add(0, 0.9, 0);
                // A near-zero vector can't be normalized, so a dash with no direction falls back
                // to straight up.
                Vec3 dir = way.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : way.normalize();
                ShockwaveFx.addFlat(mid, dir, 11.0);
                // A second, smaller plate three blocks behind the first trails the dash.
                ShockwaveFx.addFlat(mid.add(dir.scale(-3)), dir, 7.0);
                HeroImpact.boom(mid);
            }
            case 3 -> {
                // Dash knock.
                double s = p.strength();
                // Here vx carries the impact strength, not a velocity component.
                HeroImpact.impact(at, p.vx());
                // Radius and top speed grow with strength: at s = 1 bodies within 9 blocks are
                // shoved at up to 20.
                pushBodies(at, null, 4.0 + 5.0 * s, 8.0 + 12.0 * s);
            }
            case 4 -> {
                // Throw: held until the body shows up here.
                fly(new Waiting(p.entityId(), new Vector3d(p.vx(), p.vy(), p.vz()), false));
            }
            case 5 -> {
                // Blast along the aim.
                double c = p.strength();
                Vec3 dir = way.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : way.normalize();
                // Ring count is 1 + round(4c): c = 0.5 gives 3 rings.
                ShockwaveFx.add(at, dir, 1 + (int) Math.round(4 * c));
                // A zero blast radius means a weak blast, which draws only the rings, with no
                // plate, impact or push.
                if (HeroMath.blastRadius(c) > 0) {
                    ShockwaveFx.addFlat(at, dir, HeroMath.blastRadius(c) * 1.2);
                    HeroImpact.impact(at, 0.20 + 0.60 * c);
                    pushBodies(at, dir, HeroMath.blastRadius(c) + 2.0, HeroMath.blastSpeed(c));
                }
            }
            case 6 -> {
                // Surge.
                HeroImpact.surge(at, p.entityId());
                ShockwaveFx.addFlat(at.add(0, 0.9, 0), UP, 16.0);
                pushBodies(at, null, 8.0, 22.0);
            }
            case 7 -> {
                // Landing, of a body or of the hero.
                if (p.entityId() != 0) {
                    HeroImpact.bodyLands(p.entityId(), at, p.strength());
                } else {
                    HeroImpact.impact(at, p.strength());
                }
            }
            case 8 -> {
                // Strike; a full-strength one only slows the body.
                fly(new Waiting(p.entityId(), new Vector3d(p.vx(), p.vy(), p.vz()), true,
                    p.strength() >= 1.0f));
            }
            case 9 -> {
                // Clap.
                Vec3 dir = way.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : way.normalize();
                // The hands sit 1.4 up and 0.6 ahead along the look; the rings and the push cone
                // start there.
                Vec3 hands = at.add(0, CLAP_HEIGHT, 0).add(dir.scale(0.6));
                HeroPose.clap(p.entityId());
                ShockwaveFx.add(hands, dir, 4);
                HeroImpact.impact(at, CLAP_FORCE);
                pushCone(hands, dir);
            }
            case 10 -> {
                // Comet.
                double f = p.strength();
                HeroImpact.comet(at, f, p.entityId());
                ShockwaveFx.addFlat(at.add(0, 0.2, 0), UP, HeroMath.cometRadius(f) * 1.3);
                // The second plate is wider (1.9 times the comet radius against 1.3) and sits
                // slightly higher, with its extra argument.
                ShockwaveFx.addFlat(at.add(0, 0.25, 0), UP, HeroMath.cometRadius(f) * 1.9, COMET_SECOND_RING);
                pushBodies(at, null, HeroMath.cometRadius(f), HeroMath.cometPush(f));
            }
            case 11 -> wake(level, at);
            case 12 -> {
                // Edge hit: sweep, sparks and a push along the way.
                HeroImpact.impact(at, p.strength());
                level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
                for (int i = 0; i < 8; i++) {
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z,
                        way.x * 0.6 + RANDOM.nextGaussian() * 0.25,
                        way.y * 0.6 + RANDOM.nextGaussian() * 0.25,
                        way.z * 0.6 + RANDOM.nextGaussian() * 0.25);
                }
                // way goes in unnormalized, so pushBody leans each body more along a faster edge
                // hit; at strength 1 the top speed is 35.
                pushBodies(at, way, 3.0, 10.0 + 25.0 * p.strength());
            }
            case 13 -> grind(level, at, way, p.strength());
            case 14 -> {
                // Wall impact.
                HeroImpact.impact(at.add(way.scale(0.4)), p.strength());
                HeroDebris.wall(level, at, way, p.strength());
            }
            case 15 -> HeroFlight.bounce(way);
            case 16 -> {
                HeroPose.landed(p.entityId());
                // Zero strength only updates the pose, with no impact.
                if (p.strength() > 0.0f) HeroImpact.impact(at, p.strength());
            }
            case 17 -> HeroHold.snatched(p.entityId());
            case 18 -> {
                ShockwaveFx.addFlat(at.add(0, 1.0, 0), UP, 3.0);
                // The first-person grab reacts only when the packet names the local player.
                if (Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.getId() == p.entityId()) {
                    FirstPersonGrab.thrown();
                }
            }
            case 19 -> {
                // Gold sparks, as many as the strength allows.
                int sparks = Math.round(24 * p.strength());
                for (int i = 0; i < sparks; i++) {
                    level.addParticle(Particles.dust(GOLD, 0.8f),
                        at.x + RANDOM.nextGaussian() * 0.4,
                        at.y + RANDOM.nextDouble() * 1.9,
                        at.z + RANDOM.nextGaussian() * 0.4,
                        RANDOM.nextGaussian() * 0.05, -0.1, RANDOM.nextGaussian() * 0.05);
                }
            }
            case 20 -> HeroPose.stand(p.entityId());
            case 21 -> HeroPose.dip();
            case 22 -> pulp(level, p.entityId(), at, p.strength());
            case 23 -> HeroLaunchFx.began(p.entityId());
            case 24 -> HeroLaunchFx.stopped(p.entityId());
            case 25 -> HeroLaunchFx.went(level, p.entityId(), at, way, p.strength());
            case 26 -> HeroBeamFx.on(p.entityId());
            case 27 -> HeroBeamFx.off(p.entityId());
            case 28 -> {
                // Ram.
                double f = p.strength();
                Vec3 dir = way.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : way.normalize();
                HeroImpact.ram(at, f, p.entityId());
                // 2 + round(2f) rings: f = 1 gives 4.
                ShockwaveFx.add(at, dir, 2 + (int) Math.round(2 * f));
                ShockwaveFx.addFlat(at, dir, RAM_RING + RAM_RING_FULL * f);
                pushBodies(at, dir, 3.5, RAM_BODIES + RAM_BODIES_FULL * f);
                level.addParticle(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    at.x, at.y, at.z, 0, 0, 0);
                for (int i = 0; i < 10; i++) {
                    level.addParticle(net.minecraft.core.particles.ParticleTypes.CRIT,
                        at.x, at.y, at.z,
                        dir.x * 0.5 + RANDOM.nextGaussian() * 0.3,
                        dir.y * 0.5 + RANDOM.nextGaussian() * 0.3,
                        dir.z * 0.5 + RANDOM.nextGaussian() * 0.3);
                }
            }
            case 29 -> {
                Vec3 dir = way.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : way.normalize();
                // Same ring rule as the ram, but without its impact, plate or push.
                ShockwaveFx.add(at, dir, 2 + Math.round(2 * p.strength()));
                if (Minecraft.getInstance().player != null
                    && Minecraft.getInstance().player.getId() == p.entityId()) {
                    FirstPersonGrab.thrown();
                }
            }
            case 30 -> CorpseDrag.pushed(p.entityId(), new Vector3d(p.vx(), p.vy(), p.vz()));
            // Any positive strength marks the bump as a throw.
            case 31 -> bumped(p.entityId(), new Vector3d(p.vx(), p.vy(), p.vz()), p.strength() > 0f);
            case 32 -> {
                // Slam into a wall, scaled by the hero's size.
                if (way.lengthSqr() < 1.0e-6
                    || !Double.isFinite(at.x + at.y + at.z + way.x + way.y + way.z)) return;
                Vec3 n = way.normalize();
                // Strength is clamped to [0, 1] before it scales the knock radius and speed.
                double f = Math.max(0.0, Math.min(1.0, p.strength()));
                double size = HeroSerum.size(level.getEntity(p.entityId()));
                HeroImpact.wallFelt(at, f);
                HeroSlamFx.wall(level, at, n, f, size);
                pushBodies(at, n, HeroSlamMath.knockRadius(f, size), HeroSlamMath.knockSpeed(f));
            }
            default -> {
            }
        }
    }

    /** A body burst into gore, with a blood pool and splats on the ground under it. */
    private static void pulp(ClientLevel level, int id, Vec3 at, double force) {
        // An entity that is missing or not living gets no gore material, and then nothing at all
        // is drawn.
        net.minecraft.world.entity.Entity e = level.getEntity(id);
        dev.tomer.visceral.client.gore.GoreMaterial mat = e instanceof net.minecraft.world.entity.LivingEntity le
            ? dev.tomer.visceral.client.gore.GoreMaterials.forEntity(le,
            dev.tomer.visceral.client.data.RagdollProfiles.forType(le.getType()))
            : null;
        Vec3 mid = at.add(0, 0.4, 0);
        if (mat != null) {
            // Particle count is 90 × force and spread speed 0.35 + 0.35 × force: force 1 gives 90
            // particles at 0.7.
            dev.tomer.visceral.client.gore.GoreEffects.burst(mid, mat,
                (int) (PULP_BLOOD * force), 0.35 + 0.35 * force);
            // Blood on the ground under them: a pool and scattered splats.
            Vec3 ground = surfaceUnder(level, at.add(0, 0.5, 0), 4);
            // Decals are added only when the material both bleeds and allows decals.
            if (ground != null && mat.bleeds() && mat.decals()) {
                double now = RenderState.now();
                dev.tomer.visceral.client.gore.DecalManager.addPool(ground,
                    (float) (PULP_POOL * force), mat.color(), now);
                for (int i = 0; i < PULP_SPLATS; i++) {
                    double a = RANDOM.nextDouble() * Math.PI * 2;
                    // Splats land at random angles within 3.5 × force of the pool centre.
                    double r = RANDOM.nextDouble() * PULP_SPLAT_REACH * force;
                    dev.tomer.visceral.client.gore.DecalManager.addSplat(
                        ground.add(Math.cos(a) * r, 0, Math.sin(a) * r),
                        net.minecraft.core.Direction.UP, 0.3f + RANDOM.nextFloat() * 0.5f, mat.color(), now);
                }
            }
        }
    }

    /**
     * Applied at once when HeroHold accepts it; otherwise it waits for tick to retry.
     */
    private static void fly(Waiting w) {
        if (!w.tell()) WAITING.add(w);
    }

    /**
     * Adds a velocity change to every enabled part of a body; a thrown, knocked-down body starts
     * flying, any other is unsettled and woken.
     */
    private static void bumped(int id, Vector3d change, boolean thrown) {
        Corpse c = BodyStream.bodyOf(id);
        // Unknown, invalid or non-finite changes are dropped, and so are bodies held by the hero
        // or being dragged.
        if (c == null || c.invalid || !change.isFinite()) return;
        if (HeroHold.bound(c) || CorpseDrag.holds(c)) return;
        for (RigidBody b : c.ragdoll.bodies) {
            // Disabled parts keep their velocity.
            if (b.disabled) continue;
            b.vel.add(change);
        }
        // Only a knocked-down body starts a flight; any other is unsettled and woken, so the new
        // velocity takes effect.
        if (thrown && c.knockdown) c.startFlight(RenderState.now());
        else {
            c.unsettle(RenderState.now());
            c.ragdoll.wake();
        }
    }

    /** Shove every body inside the sphere out from the point, with {@code top} at the centre. */
    private static void pushBodies(Vec3 at, @Nullable Vec3 dir, double radius, double top) {
        for (Corpse c : RagdollManager.get().corpses()) {
            // Knocked-down bodies are skipped here; bumped is what moves them.
            if (c.invalid || c.knockdown) continue;
            if (HeroHold.bound(c) || CorpseDrag.holds(c)) continue; // held bodies are left alone
            // Distance is measured from the main body only, not from each part.
            Vector3d p = c.mainBody().pos;
            Vec3 out = new Vec3(p.x - at.x, p.y - at.y, p.z - at.z);
            // pushSpeed turns distance into speed; zero or less means the body is outside the
            // sphere.
            double speed = HeroMath.pushSpeed(out.length(), radius, top);
            if (speed > 0) pushBody(c, out, dir, speed);
        }
    }

    /** The clap's cone: bodies in front of the hands, pushed along the look. */
    private static void pushCone(Vec3 at, Vec3 look) {
        // Unlike pushBodies, this loop does not check CorpseDrag.holds.
        Vector3d along = new Vector3d(look.x, look.y, look.z);
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid || c.knockdown || HeroHold.bound(c)) continue;
            Vector3d p = c.mainBody().pos;
            // clapSpeed decides from the offset and the look whether a body is in the cone; a
            // positive speed means it is.
            double speed = HeroMath.clapSpeed(p.x - at.x, p.y - at.y, p.z - at.z, along);
            if (speed > 0) pushBody(c, new Vec3(p.x - at.x, p.y - at.y, p.z - at.z), look, speed);
        }
    }

    private static void pushBody(Corpse c, Vec3 out, @Nullable Vec3 dir, double speed) {
        // A body sitting on the point has no outward direction, so it is pushed straight up.
        Vec3 way = out.lengthSqr() < 1.0e-4 ? new Vec3(0, 1, 0) : out.normalize();
        // Leaned along the blast with a little lift.
        way = (dir == null ? way.add(0, 0.5, 0) : way.add(dir).add(0, 0.2, 0)).normalize();
        // One impulse through the centre of mass; each part gets its own random tumble.
        c.ragdoll.applyCentralImpulse(new Vector3d(way.x, way.y, way.z).mul(speed * c.ragdoll.totalMass()));
        for (RigidBody b : c.ragdoll.bodies) {
            // Each part gets an added spin of -2 to 2 on every axis.
            b.angVel.add((Math.random() * 4.0 - 2.0), (Math.random() * 4.0 - 2.0), (Math.random() * 4.0 - 2.0));
        }
    }

    /** A thin dust ring and debris on the ground under the point. */
    private static void wake(ClientLevel level, Vec3 at) {
        // Nothing is drawn when no collision surface lies within four block levels below.
        Vec3 ground = surfaceUnder(level, at, 3);
        if (ground == null) return;
        ShockwaveFx.addFlat(ground.add(0, 0.15, 0), UP, 4.0);
        dust(level, ground, 18, 4.0, 0.45);
        HeroDebris.burst(level, ground, 0.25, 0.0);
    }

    /**
     * The ground under a slide: block grains sprayed backward, then sparks and a lava pop on
     * pickaxe-mineable ground, or a cloud puff on anything else.
     */
    private static void grind(ClientLevel level, Vec3 at, Vec3 way, double force) {
        // The search starts a block above the slide point, so the block it stands in is found too.
        Vec3 top = at.add(0, 1.0, 0);
        net.minecraft.world.level.block.state.BlockState ground = groundUnder(level, top, 3);
        Vec3 surface = surfaceUnder(level, top, 3);
        // Both the block and its surface must be found, or nothing is drawn.
        if (ground == null || surface == null) return;
        net.minecraft.core.particles.BlockParticleOption block =
            new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, ground);
        // Grains drift opposite the slide: a way of (10, 0, 0) gives a drift of (-0.15, 0, 0).
        Vec3 back = way.scale(-0.015); // the spray streams backward
        // 3 + round(6 × force) grains: force 0.5 gives 6.
        int grains = 3 + (int) Math.round(6.0 * force);
        for (int i = 0; i < grains; i++) {
            level.addParticle(block,
                surface.x + RANDOM.nextGaussian() * 0.25, surface.y + 0.1,
                surface.z + RANDOM.nextGaussian() * 0.25,
                back.x + RANDOM.nextGaussian() * 0.1, 0.25 + RANDOM.nextDouble() * 0.25,
                back.z + RANDOM.nextGaussian() * 0.1);
        }
        if (ground.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)) {
            for (int i = 0; i < 4; i++) {
                level.addParticle(ParticleTypes.CRIT, surface.x, surface.y + 0.1, surface.z,
                    back.x * 2 + RANDOM.nextGaussian() * 0.2, 0.2 + RANDOM.nextDouble() * 0.2,
                    back.z * 2 + RANDOM.nextGaussian() * 0.2);
            }
            level.addParticle(ParticleTypes.LAVA, surface.x, surface.y + 0.1, surface.z, 0, 0, 0);
        } else {
            level.addParticle(ParticleTypes.CLOUD, surface.x, surface.y + 0.15, surface.z,
                back.x, 0.03, back.z);
        }
    }

    /**
     * Ground dust in a disc: block particles of whatever is under the point, with a cloud puff on
     * every third.
     */
    static void dust(ClientLevel level, Vec3 at, int count, double reach, double speed) {
        // With no solid ground within DUST_HEIGHT the block is null, and only the cloud puffs are
        // drawn.
        net.minecraft.world.level.block.state.BlockState ground = groundUnder(level, at, DUST_HEIGHT);
        net.minecraft.core.particles.BlockParticleOption block = ground == null
            ? null
            : new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, ground);

        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // Radius up to 0.4 of the reach: reach 3 scatters within 1.2.
            double r = RANDOM.nextDouble() * reach * 0.4;
            // Each grain flies outward along the same angle it was placed at.
            double vx = Math.cos(a) * speed;
            double vz = Math.sin(a) * speed;
            double x = at.x + Math.cos(a) * r;
            double z = at.z + Math.sin(a) * r;
            if (block != null) {
                level.addParticle(block, x, at.y + 0.1, z, vx, 0.15, vz);
            }
            // i = 0, 3, 6, … so 16 grains give 6 puffs.
            if (i % 3 == 0) {
                level.addParticle(ParticleTypes.CLOUD, x, at.y + 0.15, z, vx * 0.6, 0.04, vz * 0.6);
            }
        }
    }

    /** The solid block just under a point, for the dust to take its colour from. */
    @Nullable
    static net.minecraft.world.level.block.state.BlockState groundUnder(ClientLevel level, Vec3 at, int depth) {
        // Checks depth + 1 blocks down, from the one containing the point. A block must be non-air
        // and have a collision shape, so plants and similar blocks are passed over.
        var pos = net.minecraft.core.BlockPos.containing(at).mutable();
        for (int i = 0; i <= depth; i++) {
            var state = level.getBlockState(pos);
            if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
                return state;
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    /** The real ground under a point: the top of the first collision shape below it. */
    @Nullable
    static Vec3 surfaceUnder(ClientLevel level, Vec3 at, int depth) {
        var pos = net.minecraft.core.BlockPos.containing(at).mutable();
        for (int i = 0; i <= depth; i++) {
            net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // The height is the block's y plus the top of its shape, so a bottom slab at y 64
                // gives 64.5; x and z stay those of the point.
                return new Vec3(at.x, pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y), at.z);
            }
            pos.move(0, -1, 0);
        }
        return null;
    }

    static void tick(ClientLevel level) {
        // Settle the pending throws; one that waited too long is dropped.
        WAITING.removeIf(w -> w.tell() || ++w.ticks > WAIT_TICKS);

        HeroImpact.landings(level);

        // Dust or splash kicked up under heroes flying fast and low.
        for (int id : HeroSerum.clientHeroes()) {
            // Only heroes loaded as players, in flight and faster than DUST_SPEED leave a trail.
            if (!(level.getEntity(id) instanceof Player hero)) continue;
            if (!HeroSerum.flying(hero)) continue;
            if (HeroPose.speed(hero) < DUST_SPEED) continue;
            Vec3 at = hero.position();
            net.minecraft.world.level.block.state.BlockState ground = groundUnder(level, at, DUST_HEIGHT);
            // Water is tested only at the single block DUST_HEIGHT below the hero.
            boolean water = !level.getFluidState(net.minecraft.core.BlockPos.containing(at).below(DUST_HEIGHT)).isEmpty();
            if (ground == null && !water) continue;
            // Trail on the surface beneath the hero, never above them.
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(at.x), (int) Math.floor(at.z));
            // A hero at y 70 over ground topping at 64 puts the trail at 64.1; a hero below the
            // heightmap keeps their own y.
            double surface = Math.min(at.y, y + 0.1);
            for (int i = 0; i < 3; i++) {
                double x = at.x + RANDOM.nextGaussian() * 0.7;
                double z = at.z + RANDOM.nextGaussian() * 0.7;
                double vx = RANDOM.nextGaussian() * 0.25;
                double vz = RANDOM.nextGaussian() * 0.25;
                if (ground != null) {
                    level.addParticle(new net.minecraft.core.particles.BlockParticleOption(
                        ParticleTypes.BLOCK, ground), x, surface, z, vx, 0.35, vz);
                } else {
                    level.addParticle(ParticleTypes.SPLASH, x, surface, z, vx, 0.3, vz);
                }
            }
            // One cloud puff straight under the hero each tick, on top of the three grains or
            // splashes.
            level.addParticle(ParticleTypes.CLOUD, at.x, surface, at.z, 0, 0.05, 0);
        }
    }

    /** Drops every pending throw. */
    static void clear() {
        // Pending throws are dropped without being applied.
        WAITING.clear();
    }

    /** Motion lines pointing away from screen centre while dashing in first person. */
    static void speedLines(GuiGraphics g, int width, int height) {
        // HeroFlight.dash() drives both the on/off cutoff and each streak's opacity.
        double a = HeroFlight.dash();
        Minecraft mc = Minecraft.getInstance();
        // Off for weak dashes (under 0.03), reduced motion, a hidden GUI or third-person cameras.
        if (a < 0.03 || VisceralConfig.CLIENT.reducedMotion.get() || mc.options.hideGui
            || !mc.options.getCameraType().isFirstPerson()) return;

        Matrix4f m = g.pose().last().pose();
        // Blend on and culling off for the translucent streaks; both are reset after the draw.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        Blits.positionColorShader();
        BufferBuilder b = Immediate.begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
            com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);

        float cx = width * 0.5f;
        float cy = height * 0.5f;
        // far is half the screen diagonal, so the streaks reach the corners.
        float far = (float) Math.sqrt(cx * cx + cy * cy);
        // Reseeded every two ticks so the streaks hold still between frames instead of shimmering.
        Random r = new Random(mc.player == null ? 0 : mc.player.tickCount / 2);

        for (int i = 0; i < LINES; i++) {
            float angle = r.nextFloat() * (float) (Math.PI * 2);
            // Streaks start 62 to 92 percent of the way out and run to 1.05 × far, past the
            // corners.
            float inner = far * (0.62f + r.nextFloat() * 0.30f);
            float half = 0.004f + r.nextFloat() * 0.006f;      // angular half-width, radians
            // Base alpha of 0.12 to 0.32, scaled by the dash amount.
            float alpha = (float) (a * (0.12 + r.nextFloat() * 0.20));

            streak(b, m, cx, cy, angle, half, inner, far * 1.05f, alpha);
        }

        Immediate.draw(b);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** One tapered streak: transparent at the inner tip, most opaque at the outer end. */
    private static void streak(BufferBuilder b, Matrix4f m, float cx, float cy,
                               float angle, float half, float inner, float outer, float alpha) {
        // The quad's two inner vertices share one point, so each streak draws as a triangle
        // tapering to the tip.
        float a0 = angle - half;
        float a1 = angle + half;
        Vx.of(b).vertex(m, cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner, 0f).color(1f, 1f, 1f, 0f).endVertex();
        Vx.of(b).vertex(m, cx + (float) Math.cos(a0) * outer, cy + (float) Math.sin(a0) * outer, 0f).color(1f, 1f, 1f, alpha).endVertex();
        Vx.of(b).vertex(m, cx + (float) Math.cos(a1) * outer, cy + (float) Math.sin(a1) * outer, 0f).color(1f, 1f, 1f, alpha).endVertex();
        Vx.of(b).vertex(m, cx + (float) Math.cos(angle) * inner, cy + (float) Math.sin(angle) * inner, 0f).color(1f, 1f, 1f, 0f).endVertex();
    }

}
