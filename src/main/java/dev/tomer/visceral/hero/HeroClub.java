/*
 * Turns a hero's grip on a body into a weapon, driven once per tick by the grip code through swing
 * and fly, with burst and length also called from elsewhere in the package. swing keeps a short
 * look history in the Grip (look, lookWas, turn) and hands every turn to HeroSlam. When HeroMath
 * judges the turn a bat swing, swing strikes each body in the arc through bat. fly tries smash
 * first and falls back to grind only when no wall took the flight, so one tick never both smashes
 * and grinds. Cooldowns and budgets live in the Grip's swungAt, smashAt, groundAt and ground
 * fields.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.sync.SharedBodies;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * A held body used as a club: a fast swing bats whoever is in its arc, a body dragged low grinds
 * along the ground, and a fist flown into a wall smashes the held body against it.
 */
final class HeroClub {

  /** Least speed a batted body is sent flying at. */
  private static final double LEAST_BATTED = 12;

  /** What the swung body itself takes for each hit it lands. */
  private static final float CLUB_DAMAGE = 1.0F;

  /** Grind effects are sent every this many ticks. */
  private static final int GRIND_FX_EVERY = 2;
  /** The grind's scrape sound plays every this many ticks. */
  private static final int GRIND_SOUND_EVERY = 4;

  /** How far a held body hangs below the fist, as a share of its standing height. */
  private static final double HANG = 1.15;
  /** How far past this tick's flight the wall search looks. */
  private static final double WALL_LOOK = 0.8;
  /** Least alignment of flight and look for a smash or a burst to count. */
  private static final double AHEAD = 0.5;
  /** Share of the wall damage a burst deals to the held body. */
  private static final float BURST_SHARE = 0.5F;

  private HeroClub() {}

  /**
   * This tick's swing with the held body: tracks the look's turn, hands it to {@link HeroSlam}, and
   * bats anyone in the arc when the swing is fast enough.
   */
  static void swing(ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held) {
    // The current look as a unit vector; g.look holds last tick's look and g.lookWas the one
    // before, so the arc tested below runs from two ticks back to now.
    Vec3 now = Vec3.directionFromRotation(hero.getXRot(), hero.getYRot());
    Vec3 was = g.look;
    // Until two ticks of history exist, seen falls back to last tick's look, so the arc is only
    // one tick wide.
    Vec3 seen = g.lookWas != null ? g.lookWas : was;
    double before = g.turn;
    // On the first tick of a grip there is no earlier look, so turn is 0 and neither HeroSlam nor
    // the bat test runs; the history is still shifted so the next tick can.
    double turn = was == null ? 0 : HeroMath.turnDegrees(vec(was), vec(now));
    // Shifts the history by one tick; it must come after seen and before are read, since both need
    // the old values.
    g.lookWas = was; g.look = now; g.turn = turn;

    if (was != null) HeroSlam.swing(hero, g, held, seen, now, turn, before);

    // A fast enough swing bats whoever is in its arc.
    if (was != null && HeroMath.batSwing(turn, before)) {
      boolean hit = false;
      Vec3 fistAt = hero.getBoundingBox().getCenter();
      ServerLevel level = hero.serverLevel();
      long now2 = level.getGameTime();
      // The reach is 3.5 hand reaches at the hero's serum size; the box is a cube with side twice
      // that, and the exact round reach is tested per body below.
      double rides = 3.5 * SizeMath.handReach(HeroSerum.size(hero));
      AABB around = AABB.ofSize(fistAt, rides * 2, rides * 2, rides * 2);
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, around,
          c -> mayHit(hero, c, held))) {
        Vec3 to = e.getBoundingBox().getCenter().subtract(fistAt);
        if (to.lengthSqr() <= rides * rides && HeroMath.inSwing(vec(seen), vec(now), vec(to))) {
          // Bodies that HeroBlast.mayStrike refuses for this game time and a window of 20 are
          // passed over without counting as a hit.
          if (!HeroBlast.mayStrike(e, now2, 20)) continue;
          double thrown = HeroMath.batSpeed(turn, before);
          // kept is the force bat returns, which the club's own blow below reuses.
          double kept  = bat(hero, e, held, to, now.subtract(seen), thrown);
          // hit is only set after this check, so the club's blow lands on the first body struck
          // and every later body is only batted.
          if (!hit) {
            // The club's own blow, laid once per swing on the first body struck.
            Vec3 fistMoved = now.subtract(seen);
            HeroSlam.held(hero, (byte) 4, e.getBoundingBox().getCenter(),
                to.scale(-1), fistMoved, kept);
          }
          hit = true;
        }
      }
      // A whoosh on a miss, at most every 8 ticks.
      if (!hit && now2 - g.swungAt >= 8L) {
        HeroSerum.sound(level, HeroGrip.fistOf(hero), "hero.whoosh", 1.0F,
            0.9F + (float)(HeroMath.batSpeed(turn, before) / 80));
      }
      // swungAt moves on a hit or when a whoosh played, so repeated misses inside 8 ticks neither
      // whoosh again nor push the wait back.
      if (hit || now2 - g.swungAt >= 8L) g.swungAt = now2;
      return;
    }
  }

  /** Who a swung body may hit: not the hero, the held body, spectators, armor stands, or a body
   * someone else has grabbed. */
  private static boolean mayHit(ServerPlayer hero, LivingEntity e, @Nullable Entity held) {
    if (e == hero || e == held || !e.isAlive() || e.isSpectator() || !e.isPickable()) return false;
    if (e instanceof ArmorStand) return false;
    if (!HeroBlast.mayTouch(hero, e)) return false;
    // A body that SharedBodies lists with a grabber is off limits; a body it has no record of may
    // be hit.
    SharedBodies.Body don = SharedBodies.body(hero.serverLevel(), e.getId());
    return don == null || don.grabber() == null;
  }

  /**
   * The hit: hurts the struck body (and the club a little), plays the impact and sends the struck
   * body flying along the swing, rising slightly.
   *
   * @return the force of the hit
   */
  private static double bat(ServerPlayer hero, LivingEntity e, @Nullable LivingEntity club, Vec3 where, Vec3 drive, double speed) {
    // With no club the swinging side's mass counts as 1; otherwise the held body's reaction mass
    // feeds the struck speed.
    double runt  = club == null ? 1 : MobGrabs.reactionMass(club);
    // However light the blow, the struck body flies at no less than LEAST_BATTED.
    double flight = Math.max(LEAST_BATTED, HeroMath.struckSpeed(speed, runt, MobGrabs.reactionMass(e)));
    // The direction is the unit line from fist to body plus the unit swing drive, lifted by 0.3
    // and renormalised: to (1,0,0) and drive (0,0,1) give (1,0.3,1), about (0.69,0.21,0.69).
    Vec3 over = where.normalize().add(drive.normalize()).add(0, 0.3, 0).normalize();
    float smack = HeroMath.batDamage(speed);

    HeroBlast.hurt(hero, e, smack);
    // The club takes CLUB_DAMAGE only while alive, so a dead held body is not hurt again.
    if (club != null && club.isAlive()) HeroBlast.hurt(hero, club, CLUB_DAMAGE);

    ServerLevel level = hero.serverLevel();
    Vec3 lays = e.getBoundingBox().getCenter();
    HeroSerum.sound(level, lays, "hero.whip", 1.6F, 1.0F);
    HeroSerum.sound(level, lays, "hero.thud", 1.2F, 1.1F);
    // f scales both the effect packet and the returned force that swing passes to HeroSlam.held.
    double f = HeroMath.forceOf(speed) * 0.7;
    VisceralNetwork.sendNear(level, lays, 96, new HeroFxPacket((byte) 12,
        e.getId(), lays.x, lays.y, lays.z, (float) over.x, (float) over.y, (float) over.z, (float) f));

    HeroBlast.sendFlying(hero, e, over, flight, 1);
    return f;
  }

  /**
   * One tick of flight with the fist: a wall is tried first, and only without one does the held
   * body grind along the ground.
   */
  static void fly(ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held, double speedIn) {
    if (smash(hero, g, held, speedIn)) return; // it found a wall; spent on that, not the ground
    grind(hero, g, held, speedIn);
  }

  /** How far the held body hangs below the fist, metres. */
  static double length(@Nullable LivingEntity held) {
    // For a body 1.8 high, or no body at all, this gives 1.15 × 1.8 = 2.07 metres.
    return HANG
        * (held == null ? 1.8 : Dims.height(held.getDimensions(Pose.STANDING)));
  }

  /**
   * Dragged: a held body scraping the ground under a fast fist leaves marks, makes noise and wears
   * down, within its grind budget.
   */
  private static void grind(
      ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held, double speed) {
    Vec3 at = g.fist;
    if (at == null) return;
    // Horizontal speed only.
    double flight = Math.min(speed, g.motion.horizontalDistance() * 20);
    // g.motion is per tick, so ×20 puts it in speed's per-second units; taking the smaller means
    // climbing or falling fast never counts, and the result must reach HeroMath.grindSpeed at the
    // hero's cruise.
    if (flight < HeroMath.grindSpeed(HeroSerum.cruise(hero))) return;
    // face is the held body's lowest point: the fist height less the hang length.
    double face = at.y - length(held);
    // A 0.6-wide column from that low point up to 0.2 below the fist; any block collision inside
    // it means the body is touching ground.
    AABB caught = new AABB(at.x - 0.3, face, at.z - 0.3, at.x + 0.3, at.y - 0.2, at.z + 0.3);
    ServerLevel level = hero.serverLevel();
    if (level.noCollision(caught)) return; // the body dangles free — nothing to grind
    long now = level.getGameTime();
    Vec3 mark = new Vec3(at.x, face, at.z);
    // Effects go out on even game ticks and the sound every fourth tick, so a long grind does not
    // send a packet every tick.
    if (now % GRIND_FX_EVERY == 0L) {
      Vec3 streamed = g.motion.scale(20);
      VisceralNetwork.sendNear(level, mark, 96, new HeroFxPacket((byte) 13,
          g.bodyId, mark.x, mark.y, mark.z,
          (float) streamed.x, (float) streamed.y, (float) streamed.z,
          (float) HeroMath.forceOf(speed)));
    }
    if (now % GRIND_SOUND_EVERY == 0L) {
      HeroSerum.sound(level, mark, "hero.grind", 1.2F, 0.8F + (float)(speed / 60));
    }
    // The held body wears down at most every 12 ticks; the damage comes off what is left of its
    // grind budget.
    if (held != null && held.isAlive() && now - g.groundAt >= 12L) {
      // grindLeft gets the full damage for this speed and the damage already taken in g.ground,
      // which then grows by whatever was taken.
      float took = HeroMath.grindLeft(HeroMath.grindDamage(speed), g.ground);
      // Stamped even when nothing is taken, so the 12-tick wait restarts either way.
      g.groundAt = now;
      if (took > 0) { g.ground += took; HeroBlast.hurt(hero, held, took); }
    }
  }

  /**
   * Smashed: a fist flying fast enough, facing its flight, into a wall slams the held body against
   * it, shocks the wall if the blow is strong enough, and bounces the hero back. At most once every
   * 20 ticks.
   *
   * @return whether a wall took the flight
   */
  private static boolean smash(
      ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held, double speed) {
    long now = hero.level().getGameTime();
    Vec3 at = g.fist;
    if (at == null) return false;
    // The cheap checks come first: speed against HeroMath.smashSpeed at cruise, then the 20-tick
    // cooldown, then near-zero motion that could not be normalised.
    if (speed < HeroMath.smashSpeed(HeroSerum.cruise(hero))) return false;
    if (now - g.smashAt < 20) return false;
    if (g.motion.lengthSqr() < 1.0e-6) return false;
    Vec3 nose = g.motion.normalize();
    // Only a flight the hero is facing smashes.
    Vec3 facing = hero.getViewVector(1.0F);
    if (nose.dot(facing) < AHEAD) return false;
    // Look for the wall out to this tick's flight and a little beyond.
    Vec3 far = at.add(nose.scale(speed / 20 + WALL_LOOK));
    // Only collision shapes stop the ray, fluids are ignored, and the hero is the context entity.
    BlockHitResult hit = hero.level().clip(new ClipContext(
        at, far, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, hero));
    if (hit.getType() != HitResult.Type.BLOCK) return false;
    if (!hit.getDirection().getAxis().isHorizontal()) return false; // floors and ceilings don't count
    // The cooldown starts only once a side wall is found, so failed searches never delay the next
    // smash.
    g.smashAt = now;

    Vec3 face = hit.getLocation();
    // The hit face's unit normal, pointing out of the block toward the fist.
    Vec3 outward = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
    double force = HeroMath.forceOf(speed);
    float f = (float) force;
    if (held != null && held.isAlive()) {
      // The held body takes the wall's blow, scaled by its mass share.
      HeroSlam.deal(hero, held, HeroMath.wallDamage(speed)
          * (float) HeroSlamMath.massShare(MobGrabs.reactionMass(held)), face, outward);
    }
    ServerLevel level = hero.serverLevel();
    HeroSerum.sound(level, face, "hero.smash", 1.5F + f, 1.0F);
    HeroSerum.sound(level, face, "hero.crunch", 1.2F + f, 0.9F);
    // The wall material's own break sound on top.
    net.minecraft.world.level.block.state.BlockState light
        = level.getBlockState(hit.getBlockPos());
    SoundType style = light.getSoundType();
    // The wall block's own break sound plays at its pitch lowered to 0.7, louder with force like
    // the others.
    level.playSound(null, face.x, face.y, face.z, style.getBreakSound(),
        SoundSource.PLAYERS, 1.0F + f, style.getPitch() * 0.7F);
    // The wound crunch plays whenever a body is held, alive or not.
    if (held != null) HeroSerum.sound(level, face, "wound.crunch", 0.8F + f, 0.85F);
    HeroSlam.held(hero, (byte) 3, face, outward, nose, force);
    double inward = -nose.dot(outward); // 1 square on, 0 across the face
    // wallForce weighs speed, how square the hit is, the smash threshold, and the hero's dash and
    // size; flying +x into a face whose normal is -x gives inward 1, a grazing flight near 0. A
    // result of 0 or less leaves the wall untouched.
    double blow   = HeroSlamMath.wallForce(speed, inward,
        HeroMath.smashSpeed(HeroSerum.cruise(hero)), HeroSerum.dash(hero), HeroSerum.size(hero));
    if (blow > 0) {
      HeroWall.shock(hero, level, face, hit.getBlockPos(), hit.getDirection(), blow, held, false);
    } else { // too weak to shock the wall: only the effect
      VisceralNetwork.sendNear(level, face, 96, new HeroFxPacket((byte) 14,
          g.bodyId, face.x, face.y, face.z,
          (float) outward.x, (float) outward.y, (float) outward.z, f));
    }
    // The hero bounces back off the wall.
    g.bounced = nose.scale(-HeroMath.smashBounce(speed));
    // g.bounced is the flight direction reversed at HeroMath.smashBounce(speed); this packet
    // carries it only to the hero, with zero force.
    VisceralNetwork.sendTo(hero, new HeroFxPacket((byte) 15,
        hero.getId(), hero.getX(), hero.getY(), hero.getZ(),
        (float) g.bounced.x, (float) g.bounced.y, (float) g.bounced.z, 0));
    // Returning true makes fly skip the grind for this tick.
    return true;
  }

  /**
   * A burst while flying forward: the held body takes a share of the wall damage, if the hero faces
   * the flight.
   */
  static void burst(ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held, double speed) {
    // No body, a dead one, or next to no motion ends the burst before the motion is normalised.
    if (held == null || !held.isAlive() || g.motion.lengthSqr() <= 1.0e-6) return;
    // As in smash, the flight must lie within 60 degrees of the look, a dot product of at least
    // AHEAD.
    if (g.motion.normalize().dot(hero.getViewVector(1.0F)) < AHEAD) return;
    HeroBlast.hurt(hero, held, HeroMath.wallDamage(speed) * BURST_SHARE);
  }

  /**
   * Copies a Minecraft vector into a JOML one for the HeroMath calls.
   */
  private static Vector3d vec(Vec3 v) { return new Vector3d(v.x, v.y, v.z); }
}
