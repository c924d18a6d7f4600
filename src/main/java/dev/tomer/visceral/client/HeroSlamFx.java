/*
 * Plays the client side of a slam reported by a `HeroSlamPacket`. `onPacket` rejects non-finite or
 * zero-length vectors, normalises the normal and swing direction, and passes the slam to
 * `HeroHold`. Only the slamming hero gets the hit-stop and camera punch. Swung slams add ground or
 * wall effects, whose shockwave size depends on the hero's serum size. Every kind except 4 also
 * bursts blood from the slammed body. All particle randomness comes from one shared `Random`.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hero.HeroSlamMath;
import dev.tomer.visceral.net.HeroSlamPacket;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client effects for slam impacts: hit-stop and camera punch for the local
 *  hero, ground or wall debris and shockwaves for swung slams, and a blood
 *  burst with decals from the slammed body. */
final class HeroSlamFx {
    private HeroSlamFx() {}

    private static final Random RANDOM = new Random();

    /**
     * The blood burst count is 6 + round(30 × force), so 6 to 36 particles as force goes from 0 to
     * 1.
     */
    private static final int BLOOD_LEAST = 6;
    private static final int BLOOD_MORE = 30;
    /**
     * Base burst speed, raised by 0.2 × force, so 0.2 to 0.4.
     */
    private static final double BLOOD_SPEED = 0.2;
    /**
     * Decal splats placed at FULL gore; any other enabled level places 2.
     */
    private static final int SPLATS = 5;
    /**
     * Blocks that splats spread across the surface, scaled by force and a random factor.
     */
    private static final double SPLAT_REACH = 1.2;

    static void onPacket(HeroSlamPacket p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        Vec3 normal = new Vec3(p.nx(), p.ny(), p.nz());
        Vec3 way = new Vec3(p.wx(), p.wy(), p.wz());
        // Force is clamped into 0..1 because every count and radius below is a linear function of
        // it.
        double force = Math.max(0, Math.min(1, p.force()));
        // Summing the components catches any NaN or infinite coordinate with one finiteness test
        // per vector.
        if (!Double.isFinite(at.x + at.y + at.z) || !Double.isFinite(normal.x + normal.y + normal.z)
                || !Double.isFinite(way.x + way.y + way.z)) return;
        // Both directions must have real length before normalising, since they orient particles,
        // rings and the punch.
        if (normal.lengthSqr() < 1.0e-6 || way.lengthSqr() < 1.0e-6) return;
        normal = normal.normalize();
        way = way.normalize();
        HeroHold.slammed(p.heroId(), p.bodyId(), at, normal, way, force);
        // Only the hero who slammed gets the hit-stop and camera punch.
        if (mc.player.getId() == p.heroId()) {
            HitFeel.holdFor(HeroSlamMath.stopSeconds(force));
            HitFeel.punch(way, HeroSlamMath.punchDegrees(force));
        }
        // World effects only for a swung slam.
        if (p.swung()) {
            HeroImpact.slamFelt(at, force);
            world(level, p.kind(), at, normal, force, HeroSerum.size(level.getEntity(p.heroId())));
        }
        if (p.kind() != 4) blood(level, p.bodyId(), at, normal, force);
    }

    /** Ground slams (kind 0) get the ground impact and debris; every other kind
     *  is handled as a wall hit at reduced force. */
    private static void world(ClientLevel level, byte kind, Vec3 at, Vec3 normal, double force, double size) {
        double ring = HeroSlamMath.ringRadius(force, size);
        // The block is sampled 0.3 behind the surface along the normal, so it is the block that
        // was hit, not the air in front.
        BlockState struck = level.getBlockState(BlockPos.containing(at.subtract(normal.scale(0.3))));
        if (kind != 0) {
            // Non-ground kinds reuse the wall effect at 80% force, so a full-force slam drives the
            // wall at 0.8.
            wall(level, at, normal, force * 0.8, size);
            return;
        }

        HeroImpact.slamGround(level, at, force, ring);

        if (struck.isAir()) return;

        // Debris of the struck block kicks out along the normal; heavier hits throw more.
        BlockParticleOption grains = new BlockParticleOption(ParticleTypes.BLOCK, struck);
        // Debris count is 6 + round(18 × force): force 0.5 gives 15 grains, force 1 gives 24.
        int count = 6 + (int) Math.round(18 * force);
        for (int i = 0; i < count; i++) {
            // Each grain leaves along the normal at 0.15 to 0.5 per tick, with Gaussian jitter of
            // about 0.2 on each axis.
            Vec3 go = normal.scale(0.15 + 0.35 * RANDOM.nextDouble())
                    .add(RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2, RANDOM.nextGaussian() * 0.2);
            level.addParticle(grains,
                    at.x + RANDOM.nextGaussian() * 0.2, at.y + RANDOM.nextGaussian() * 0.2, at.z + RANDOM.nextGaussian() * 0.2,
                    go.x, go.y, go.z);
        }
        level.addParticle(ParticleTypes.CLOUD, at.x, at.y, at.z,
                normal.x * 0.05, normal.y * 0.05, normal.z * 0.05);
    }

    /** A wall hit: flat shockwave rings on the surface, a shockwave burst,
     *  debris, and block grains and puffs spread across the wall's plane. */
    static void wall(ClientLevel level, Vec3 at, Vec3 normal, double force, double size) {
        // `wall` is also reachable from outside `world`, so it clamps force again itself.
        double f = Math.max(0, Math.min(1, force));
        // The flat rings cover whichever radius is larger, the visual ring or the knock radius.
        double reach = Math.max(HeroSlamMath.ringRadius(f, size), HeroSlamMath.knockRadius(f, size));
        Vec3 face = at.add(normal.scale(0.1));
        ShockwaveFx.addFlat(face, normal, reach);
        // Hits of at least 0.45 force add a second, wider ring at 1.5 × reach, slightly further
        // off the face.
        if (f >= 0.45) ShockwaveFx.addFlat(face.add(normal.scale(0.05)), normal, reach * 1.5, 0.12);

        // The burst uses 1 to 4 shockwaves, from round(3 × f).
        ShockwaveFx.add(at.add(normal.scale(0.2)), normal, 1 + (int) Math.round(3 * f));

        HeroDebris.wall(level, at, normal, f);

        BlockState struck = level.getBlockState(BlockPos.containing(at.subtract(normal.scale(0.3))));
        if (struck.isAir()) return;

        // `u` and `v` span the wall's plane. For a near-vertical normal, crossing with up would
        // collapse, so the x axis is used instead; for example, normal (0,1,0) gives u = (1,0,0)
        // and v = (0,0,-1).
        Vec3 u = Math.abs(normal.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(normal).normalize();
        Vec3 v = normal.cross(u).normalize();
        BlockParticleOption grains = new BlockParticleOption(ParticleTypes.BLOCK, struck);

        // Grains number 10 + round(30 × f). They scatter over a disc of radius 0.4 + 0.35 × reach.
        int count = 10 + (int) Math.round(30 * f);
        double spread = 0.4 + reach * 0.35;
        for (int i = 0; i < count; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            // The square root spreads grains evenly over the disc's area instead of bunching them
            // at the centre.
            double r = spread * Math.sqrt(RANDOM.nextDouble());
            Vec3 p = at.add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r)).add(normal.scale(0.1));
            Vec3 go = normal.scale(0.15 + 0.4 * f * RANDOM.nextDouble())
                    .add(u.scale(Math.cos(a) * 0.15)).add(v.scale(Math.sin(a) * 0.15));
            level.addParticle(grains, p.x, p.y, p.z, go.x, go.y, go.z);
        }

        // Puffs number 3 + round(8 × f). They use a plain random radius within 60% of the spread,
        // so they gather nearer the hit.
        int puffs = 3 + (int) Math.round(8 * f);
        for (int i = 0; i < puffs; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double r = spread * 0.6 * RANDOM.nextDouble();
            Vec3 p = at.add(u.scale(Math.cos(a) * r)).add(v.scale(Math.sin(a) * r)).add(normal.scale(0.2));
            Vec3 go = normal.scale(0.05 + 0.1 * f).add(u.scale(Math.cos(a) * 0.08)).add(v.scale(Math.sin(a) * 0.08));
            level.addParticle(ParticleTypes.CLOUD, p.x, p.y, p.z, go.x, go.y, go.z);
        }
    }

    private static void blood(ClientLevel level, int id, Vec3 at, Vec3 normal, double force) {
        // No blood when the body id doesn't resolve, the body has no gore material, or gore is
        // switched off.
        Corpse body = BodyStream.bodyOf(id);
        GoreMaterial mat = body != null ? body.gore : null;
        if (mat == null || GoreEffects.level() == VisceralConfig.GoreLevel.OFF) return;

        // Burst slightly off the surface at the hit point.
        Vec3 from = at.add(normal.scale(0.2));
        GoreEffects.burst(from, mat, BLOOD_LEAST + (int) Math.round(BLOOD_MORE * force), BLOOD_SPEED + 0.2 * force);

        // Splats are scattered across the struck surface's plane.
        if (!mat.bleeds() || !mat.decals()) return;
        double now = RenderState.now();
        Direction face = Direction.getNearest(normal.x, normal.y, normal.z);
        // Splats sit 0.01 off the surface, on the face nearest the normal's direction.
        Vec3 on = at.add(normal.scale(0.01));
        int splats = GoreEffects.level() == VisceralConfig.GoreLevel.FULL ? SPLATS : 2;
        for (int i = 0; i < splats; i++) {
            Vec3 off = new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian());
            // Removing the normal component flattens the random offset into the surface plane. It
            // is then scaled up to 1.2 × force blocks, and splat size runs from 0.25 to 0.25 + 0.5
            // × force.
            off = off.subtract(normal.scale(off.dot(normal))).scale(SPLAT_REACH * force * RANDOM.nextDouble());
            DecalManager.addSplat(on.add(off), face,
                    (float) (0.25 + 0.5 * force * RANDOM.nextDouble()),
                    mat.color(), now);
        }
    }
}
