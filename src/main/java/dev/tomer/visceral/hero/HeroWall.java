/*
 * Detects a hero flying into a wall or a body thrown into one, and turns either into one impact.
 * Both detectors cast a block ray from the middle of a box along the motion, reaching just past
 * the box's side. On a qualifying hit they weigh how fast and how head-on the approach was through
 * HeroSlamMath.wallForce, then call shock. Shock knocks entities, cracks or breaks blocks, plays
 * sound and sends an effect packet to nearby clients. Each completed shock overwrites the static
 * last-value fields that the test seams read, and flown's write to the state's stopAt blocks
 * another flown slam for 20 ticks.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Slamming into a wall: a hero flying into one, or a body thrown into one.
 *
 * <p>Both entry points funnel into {@link #shock}, which knocks what is nearby, breaks
 * blocks, plays the impact and tells nearby clients to draw it.
 */
public final class HeroWall {

    /**
     * How far past the hero's box a flight looks for a wall.
     */
    private static final double NEAR = 0.5;
    /**
     * How far a way out may point into the wall and still count as in front of it.
     */
    private static final double BEHIND = 0.3;
    /**
     * How much of the sideways motion the way out keeps.
     */
    static final double ALONG = 0.6;
    /**
     * Upward lift added to the way out from a wall that is not a floor or ceiling.
     */
    static final double LIFT = 0.35;
	/**
	 * How far past a thrown body's side the throw looks for a wall.
	 */
	private static final double THROWN_LOOK = 0.6;
    /**
     * The most force a shock that must not break blocks passes on to the cracking.
     */
    private static final double CRACK_MOST = 0.599999;

    /**
     * Reported by the tests, which cannot reach the shock for themselves.
     */
    private static double lastForce;
    /**
     * Count returned by knock for the latest shock; like lastBroken, it is left untouched by a
     * call whose force is not positive.
     */
    private static int lastReached;
    private static int lastBroken;

    /**
     * Static members only; never instantiated.
     */
    private HeroWall() {
    }

    /**
     * Whether a way out does not point too far into the wall.
     */
    public static boolean inFront(Vec3 out, Vec3 normal) {
        // Example: normal (1,0,0) and out (-0.2,0,0.98) give a dot of -0.2, which is above -0.3,
        // so it counts; out (-0.5,0,0.87) does not.
        return out.dot(normal) > -BEHIND;
    }

    /**
     * The way out from a wall: along its normal, keeping some of the sideways motion, and
     * lifted a little off walls that are not floors or ceilings.
     */
    public static Vec3 away(Vec3 out, Vec3 normal) {
        // Strips the part of out that runs along the normal, leaving the sideways motion: out
        // (0.6,0,0.8) on normal (1,0,0) leaves (0,0,0.8).
        Vec3 along = out.subtract(normal.scale(out.dot(normal)));
        // A head-on way out has no sideways part to normalize and takes zero. Otherwise the side
        // always has length ALONG, however fast the sideways motion was.
        Vec3 side = along.lengthSqr() < 0.0001 ? Vec3.ZERO : along.normalize().scale(ALONG);
        Vec3 way = normal.add(side);
        // Face normals are axis unit vectors, so this holds for side faces and fails for floors
        // and ceilings, whose y is ±1. Example: normal (1,0,0) with side (0,0,0.6) gives
        // (1,0.35,0.6), which normalizes to about (0.82,0.29,0.49).
        if (Math.abs(normal.y) < 0.5) {
            way = way.add(0.0, LIFT, 0.0);
        }
        // With a unit normal the sum is never zero, because side is perpendicular to it, so the
        // result is a unit direction.
        return way.normalize();
    }

    static int shock(ServerPlayer hero, ServerLevel level, Vec3 at, BlockPos pos, Direction face, double force,
            @Nullable Entity body, boolean sounds) {
        // Passes breaks as true, so the full force reaches block breaking; flown uses this form.
        return shock(hero, level, at, pos, face, force, body, sounds, true);
    }

	/**
	 * The shock: knock what is near, crack the wall, play the impact and send it to clients.
	 *
	 * @param at     where the wall was struck
	 * @param pos    the block that was struck
	 * @param face   the face that was struck
	 * @param force  how hard it hit
	 * @param body   the body thrown into the wall, or null
	 * @param sounds play the wall's impact sounds too, or just the blast
	 * @param breaks whether the full force may break blocks, or only up to {@link #CRACK_MOST}
	 * @return how many blocks it broke
	 */
    static int shock(ServerPlayer hero, ServerLevel level, Vec3 at, BlockPos pos, Direction face, double force,
            @Nullable Entity body, boolean sounds, boolean breaks) {
        // Rejects zero, negative and NaN force before anything is read or recorded.
        if (!(force > 0.0)) {
            return 0;
        }
        double size = HeroSerum.size(hero);
        Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
        // Read before HeroSlam.blocks runs, so the impact sound uses the block that was struck
        // rather than whatever replaced it.
        BlockState struck = level.getBlockState(pos);
        int reached = knock(hero, level, at, normal, force, size, body);
        // Without breaks, only the cracking force is clamped: 1.4 becomes 0.599999 and 0.3 stays
        // 0.3. Knock, boom and the packet still get the full force.
        int broken = HeroSlam.blocks(hero, level, pos, face, breaks ? force : Math.min(force, CRACK_MOST), size);
        if (sounds) {
            HeroSlam.sounds(level, at, struck, force, null, broken > 0);
        }
        boom(level, at, force);
        // Reaches clients within 96 blocks of the impact and carries the hero's id, the point, the
        // face normal as floats and the force.
        VisceralNetwork.sendNear(level, at, 96.0,
                new HeroFxPacket((byte) 32, hero.getId(), at.x, at.y, at.z, (float) normal.x, (float) normal.y,
                        (float) normal.z, (float) force));
        lastForce = force;
        lastReached = reached;
        lastBroken = broken;
        return broken;
    }

    /**
     * Knocks entities around the impact, with radius, speed and harm scaled by the force.
     */
    static int knock(ServerPlayer hero, ServerLevel level, Vec3 at, Vec3 normal, double force, double size,
            @Nullable Entity body) {
        // The radius depends on force and the hero's size; speed and harm depend on force alone.
        // The thrown body, if any, is handed through to HeroBlast.
        return HeroBlast.shock(hero, level, at, normal, HeroSlamMath.knockRadius(force, size),
                HeroSlamMath.knockSpeed(force), HeroSlamMath.knockHurts(force), body);
    }

    /**
     * The explosion and ram sounds, louder and lower the harder the hit.
     */
    static void boom(ServerLevel level, Vec3 at, double force) {
        // Force is clamped to [0,1], so anything harder sounds like 1. Force 0.5 gives volume 1.2
        // and pitch 0.65; force 1 gives 1.8 and 0.55.
        float f = (float) Math.max(0.0, Math.min(1.0, force));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.6F + 1.2F * f,
                0.75F - 0.2F * f);
        HeroSerum.sound(level, at, "hero.ram", 0.8F + f, 0.65F);
    }

    /**
     * A flying hero striking a wall at smash speed or faster.
     *
     * @return whether the hero slammed into a wall
     */
    static boolean flown(ServerPlayer hero, HeroSerum.State s, Vec3 way, double speed) {
        ServerLevel level = hero.serverLevel();
        long now = level.getGameTime();
        // A slam needs the hero alive with the serum active, at least 20 ticks since the last wall
        // stop, and a direction that is not near zero.
        if (hero.isAlive() && HeroSerum.active(hero) && now - s.stopAt >= 20L && way.lengthSqr() > 1e-08) {
            HeroGrip.Grip g = HeroGrip.grip(hero);
            // A grip smash within the last 20 ticks suppresses the wall slam.
            if (g != null && now - g.smashAt < 20L) {
                return false;
            }
            double from = HeroMath.smashSpeed(HeroSerum.cruise(hero));
            // Written as a negated comparison, so a NaN speed also falls below the threshold.
            if (!(speed >= from)) {
                return false;
            }
            Vec3 dir = way.normalize();
            AABB box = hero.getBoundingBox();
            Vec3 mid = box.getCenter();
            // Half the box's extent along the flight direction
            double half = 0.5 * (Math.abs(dir.x) * box.getXsize() + Math.abs(dir.y) * box.getYsize()
                    + Math.abs(dir.z) * box.getZsize());
            // The ray runs from the box centre through the box's own half-extent, then speed/20
            // and NEAR further. Example: a 0.6-wide box moving along x at speed 40 gives 0.3 + 2.0
            // + 0.5 = 2.8 blocks.
            BlockHitResult hit = level.clip(new ClipContext(mid, mid.add(dir.scale(half + speed / 20.0 + NEAR)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hero));
            // Striking the top of a block, which is landing on it, never counts; side faces and
            // ceilings do.
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() != Direction.UP) {
                Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                // The negated dot measures how head-on the hit was: flying (-1,0,0) into a face
                // with normal (1,0,0) gives 1, and a grazing pass gives near 0.
                double force = HeroSlamMath.wallForce(speed, -dir.dot(normal), from, HeroSerum.dash(hero),
                        HeroSerum.size(hero));
                // A weak or glancing hit can weigh nothing. Then stopAt is not set, so the next
                // tick may try again.
                if (force <= 0.0) {
                    return false;
                }
                // Set before the shock, so the 20-tick gate runs from the moment of the slam.
                s.stopAt = now;
                shock(hero, level, hit.getLocation(), hit.getBlockPos(), hit.getDirection(), force, null, true);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A body thrown horizontally into a wall. Its shock cracks but does not break blocks.
     *
     * @return whether the body slammed into a wall
     */
    static boolean thrownInto(ServerPlayer hero, ServerLevel level, @Nullable LivingEntity body, AABB box,
            Vec3 velocity) {
        // The force uses the full three-dimensional speed, while the ray looks only along the
        // horizontal part of the motion.
        double speed = velocity.length();
        Vec3 flat = new Vec3(velocity.x, 0.0, velocity.z);
        // A disconnected hero, a stopped body, or a purely vertical throw never looks for a wall.
        if (!hero.hasDisconnected() && speed > 0.0 && !(flat.lengthSqr() < 1e-08)) {
            Vec3 side = flat.normalize();
            Vec3 mid = box.getCenter();
            double half = 0.5 * (Math.abs(side.x) * box.getXsize() + Math.abs(side.z) * box.getZsize());
            BlockHitResult hit = level.clip(new ClipContext(mid, mid.add(side.scale(half + THROWN_LOOK)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body));
            // Only horizontal faces count, so floors and ceilings hit by a thrown body are
            // ignored.
            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection().getAxis().isHorizontal()) {
                Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
                // The launch speed setting takes the place of the hero's dash value that flown
                // passes to wallForce.
                double top = VisceralConfig.setting(VisceralConfig.COMMON.heroLaunchSpeed);
                double force = HeroSlamMath.wallForce(speed, -velocity.normalize().dot(normal),
                        HeroMath.smashSpeed(HeroSerum.cruise(hero)), top, HeroSerum.size(hero));
                if (force <= 0.0) {
                    return false;
                }
                // Plays only the blast, not the wall's own sounds, and caps the cracking force,
                // while the body is passed on to the knock.
                shock(hero, level, hit.getLocation(), hit.getBlockPos(), hit.getDirection(), force, body, false, false);
                return true;
            }
            return false;
        }
        return false;
    }

    /* Seams for the gametests. */

    public static boolean testFlown(ServerPlayer hero, Vec3 way, double speed) {
        HeroSerum.State s = HeroSerum.state(hero);
        // A hero with no serum state gets false without flown running.
        return s != null && flown(hero, s, way, speed);
    }

    public static boolean testThrownInto(ServerPlayer hero, @Nullable LivingEntity body, AABB box, Vec3 velocity) {
        return thrownInto(hero, hero.serverLevel(), body, box, velocity);
    }

	/**
	 * This and the getters below report the most recent shock by any hero, not per hero.
	 */
	public static double testForce() {
		return lastForce;
	}

	public static int testReached() {
		return lastReached;
	}

	public static int testBroken() {
		return lastBroken;
	}

    public static int testCrack() {
        // Reads the cracking value that HeroSlam itself records.
        return HeroSlam.lastCrack;
    }
}
