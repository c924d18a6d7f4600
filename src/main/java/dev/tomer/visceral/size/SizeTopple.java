/*
 * Makes a large body fall over after it dies on the server. The death handler calls begin, which
 * either queues a Topple or parks the body in WAITING until it has ground under it. At the end of
 * each server tick, tickAll first retries the waiting bodies and then steps every topple. Each
 * step raises the angle along a quadratic curve and sweeps the space between last tick's
 * centreline and the new one. The sweep breaks blocks that cost less than this tick's energy and
 * kicks the living entities it touches. On the final tick, land hits what lies under the body,
 * then sends a shockwave and plays a sound unless the fall is quiet, and strips the floor. TOPPLES
 * and WAITING are shared between threads, and both are stepped over copies taken under their
 * locks.
 */
package dev.tomer.visceral.size;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.SizePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Dims;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * When a large body dies it topples: server-side, the body rotates about its
 * feet over a number of ticks, breaking blocks and kicking entities along the
 * swept line, then lands with a shockwave and strips the floor it fell on.
 */
public final class SizeTopple {

   /**
    * One fall in progress. Everything except elapsed, quiet and lastLine is fixed when begin
    * creates it.
    */
   static final class Topple {
      final ServerLevel level;
      final LivingEntity body;
      /**
       * dir comes from choose, so it is a horizontal unit vector; line and the other methods read
       * only its x and z.
       */
      final Vec3 feet, dir;
      final double height, radius, mass;
      final int ticks;
      int elapsed;
      /** Whether the fall was quiet when it began; a quiet landing has no shockwave or sound. */
      boolean quiet;
      /** Last tick's centreline, the start of this tick's sweep. */
      double[] lastLine;

      Topple(ServerLevel level, LivingEntity body, Vec3 feet, Vec3 dir, double height, double radius, double mass,
         int ticks) {
         this.level = level;
         this.body = body;
         this.feet = feet;
         this.dir = dir;
         this.height = height;
         this.radius = radius;
         this.mass = mass;
         this.ticks = ticks;
      }
   }

   /**
    * The list's own methods are synchronized, but streaming or iterating over it still needs
    * synchronized(TOPPLES), which every iteration here holds.
    */
   private static final List<Topple> TOPPLES = Collections.synchronizedList(new ArrayList<>());

   /**
    * Bodies that fell through the terrain and have no ground under them; they
    * start toppling once they stand again.
    */
   private record Waiting(LivingEntity body, @Nullable Vec3 way, long since) {}

   /**
    * A plain list, so every access is wrapped in synchronized(WAITING).
    */
   private static final List<Waiting> WAITING = new ArrayList<>();

   private SizeTopple() {}

   /** Fall duration in ticks for a body at scale 1. */
   static final int MAN_TICKS = 16;
   /** Ticks a body may wait for ground before it is given up on. */
   static final int MOST_WAIT = 200;

   /**
    * Grows with the square root of scale. s=1 gives 16, s=4 gives 32, and s=0.1 rounds to 5 and is
    * raised to 6. The 0.001 floor keeps sqrt away from zero and negative input.
    */
   public static int ticks(double s) {
      return Math.max(6, (int) Math.round(MAN_TICKS * Math.sqrt(Math.max(0.001, s))));
   }

   /** The fall curve alone — quadratic ease-in, so it gathers then drops. */
   public static double angle(int t, int ticks) {
      // The ratio is clamped to 0..1, so t=0 gives 0 (upright) and t≥ticks gives π/2 (flat). With
      // ticks=16 and t=8, x=0.5 and the angle is π/8.
      double x = Math.max(0.0, Math.min(1.0, (double) t / ticks));
      return Math.PI * 0.5 * x * x;
   }

   /**
    * The body's centreline at angle θ — {@code [fx,fy,fz, hx,hy,hz]}. Both
    * ends are lifted by {@code radius·sin θ}, so the fallen body lies on its
    * side rather than in the floor.
    */
   public static double[] line(Vec3 feet, Vec3 dir, double height, double radius, double angle) {
      // At angle 0 the head is straight above the feet at full height. At π/2 it lies height away
      // along dir, with both ends at feet.y+radius.
      double up = Math.cos(angle) * height;
      double out = Math.sin(angle) * height;
      double lift = radius * Math.sin(angle);
      return new double[]{feet.x, feet.y + lift, feet.z, feet.x + dir.x * out, feet.y + lift + up,
         feet.z + dir.z * out};
   }

   /** Energy released by a body of this mass falling over from this height. */
   public static double fallEnergy(double mass, double height) {
      // Treats the centre of mass as dropping half the height. For example, mass 1000 and height 4
      // give 1000·32·4·0.5 = 64000.
      return mass * GRAVITY * height * 0.5;
   }

   static final double GRAVITY = 32.0;

   /** Begin falling. Idempotent. */
   public static void begin(LivingEntity e, @Nullable Vec3 way) {
      // Client-side deaths never topple.
      if (!(e.level() instanceof ServerLevel level)) return;
      double s = BodySize.scale(e);
      // Only bodies of scale 1.5 or more that are not riding, not in water and not already moving
      // fast sideways will fall.
      if (s < 1.5 || e.isPassenger() || e.isInWater() || e.getDeltaMovement().horizontalDistance() > 0.8) return;
      // already toppling
      synchronized (TOPPLES) {
         // This duplicate check is what makes begin idempotent for a body that is already falling.
         for (Topple t : TOPPLES) if (t.body == e) return;
      }
      synchronized (WAITING) {
         // already waiting for ground
         if (WAITING.stream().anyMatch(w -> w.body == e)) return;
         // fell through the terrain with nothing to stand on: wait for ground
         if (SizeTerrain.fellThrough(e, level.getGameTime()) && !SizeTerrain.standing(level, e)) {
            WAITING.add(new Waiting(e, way, level.getGameTime()));
            return;
         }
      }
      // Size comes from the standing pose times the scale, and the radius never goes below 0.3.
      EntityDimensions dims = e.getDimensions(Pose.STANDING);
      double height = Dims.height(dims) * s;
      double radius = Math.max(0.3, Dims.width(dims) * s * 0.5);
      Vec3 dir = direction(e, way);
      Topple topple = new Topple(level, e, e.position(), dir, height, radius, SizeTerrain.massKg(e),
         ticks(s));
      // Quiet is sampled at the start; land ORs it with quiet at landfall, so either one silences
      // the landing.
      topple.quiet = SizeTerrain.quiet(e, level.getGameTime());
      TOPPLES.add(topple);

      // tell tracking clients the fall direction
      VisceralNetwork.sendToTrackers(e,
         new SizePacket(e.getId(), (float) s, Float.NaN, (float) dir.x, (float) dir.z));
   }

   /**
    * The fall direction from the given way, the body's motion, the last
    * attacker or the body's facing.
    */
   static Vec3 direction(LivingEntity e, @Nullable Vec3 way) {
      // The attacker vector points from the attacker to the body, so the body falls away from it.
      return choose(way, e.getDeltaMovement(),
         e.getLastHurtByMob() == null ? null : e.position().subtract(e.getLastHurtByMob().position()),
         e.yBodyRot);
   }

   /** Slowest horizontal motion that counts as moving. */
   static final double MOVING = 0.1;

   /**
    * Which way the body goes: the first usable horizontal direction of
    * <ul>
    *   <li>{@code way} — given by the caller,</li>
    *   <li>{@code motion} — if at least {@link #MOVING},</li>
    *   <li>{@code away} — away from the last attacker,</li>
    *   <li>the body's facing.</li>
    * </ul>
    * Falls back to +X.
    */
   public static Vec3 choose(@Nullable Vec3 way, @Nullable Vec3 motion,
      @Nullable Vec3 away, float bodyYaw) {
      // Motion slower than MOVING is dropped so that slight drift does not decide the direction.
      if (motion != null && motion.horizontalDistance() < MOVING) motion = null;
      // Candidates are tried in priority order. The facing vector has zero pitch and so is already
      // horizontal.
      for (Vec3 v : new Vec3[]{way, motion, away, Vec3.directionFromRotation(0.0f, bodyYaw)}) {
         if (v == null) continue;
         Vec3 flat = new Vec3(v.x, 0.0, v.z);
         // The threshold keeps vectors whose horizontal length is over 0.01. A straight-up way
         // such as (0,5,0) flattens to zero and is skipped.
         if (flat.lengthSqr() > 1.0E-4) return flat.normalize();
      }
      return new Vec3(1.0, 0.0, 0.0);
   }

   /**
    * Lowest priority, so this handler runs after the others; it then ignores the event if it was
    * cancelled.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void onDeath(LivingDeathEvent event) {
      LivingEntity e = event.getEntity();
      if (event.isCanceled() || e.level().isClientSide() || !BodySize.anyone(false)) return;
      // Points from the damage source to the body, giving a fall away from the blow; it is null
      // when the source has no position.
      Vec3 way = event.getSource().getSourcePosition() == null ? null
         : e.position().subtract(event.getSource().getSourcePosition());
      LogOnce.guard("a giant toppling", () -> begin(e, way));
   }

   /** Ticks only while something is toppling or waiting. */
   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      // Only the END phase does work, and the handler returns early when both lists are empty.
      if (event.phase != TickEvent.Phase.END
         || (TOPPLES.isEmpty() && waitingNone())) return;
      LogOnce.guard("a giant toppling", () -> tickAll(event.getServer()));
   }

   private static boolean waitingNone() {
      synchronized (WAITING) {
         return WAITING.isEmpty();
      }
   }

   /**
    * Starts the topple of waiting bodies that stand again, and drops those
    * that are gone, waited too long or got back up.
    */
   private static void tickWaiting() {
      // The list is copied under the lock and walked outside it, because begin locks WAITING
      // again.
      List<Waiting> all;
      synchronized (WAITING) {
         if (WAITING.isEmpty()) return;
         all = new ArrayList<>(WAITING);
      }
      for (Waiting w : all) {
         LivingEntity e = w.body();
         // gone is false only when the level is a ServerLevel, so the cast below holds whenever it
         // runs.
         boolean gone = e.isRemoved()
            || !(e.level() instanceof ServerLevel level)
            || e.isPassenger() || e.isInWater()
            || level.getGameTime() - w.since() > MOST_WAIT
            || (e.isAlive() && !Knockdowns.isDowned(e)); // stood up again
         boolean down = !gone && SizeTerrain.standing(
            (ServerLevel) e.level(), e);
         // The entry must be removed before begin is called; otherwise begin's waiting check would
         // find it and return without toppling.
         if (gone || down) synchronized (WAITING) { WAITING.remove(w); }
         if (down) begin(e, w.way());
      }
   }

   private static void tickAll(MinecraftServer server) {
      tickWaiting();
      // a snapshot, so topples may be added or removed while stepping
      List<Topple> all;
      synchronized (TOPPLES) {
         all = new ArrayList<>(TOPPLES);
      }
      for (Topple t : all) {
         // A discarded body is dropped without landing. step returns true on its landing tick, and
         // the topple is removed then.
         if (t.body.getRemovalReason() == Entity.RemovalReason.DISCARDED
            || step(t)) TOPPLES.remove(t);
      }
   }

   /**
    * One tick of the fall. Returns true when it has landed. The sweep
    * between the old line and the new one is what breaks and hits.
    */
   static boolean step(Topple t) {
      // elapsed is incremented first, so the first step is at t=1 and the last at t=ticks.
      t.elapsed++;
      double a = angle(t.elapsed, t.ticks);
      double[] now = line(t.feet, t.dir, t.height, t.radius, a);
      // last tick's line, or on the first step the line one tick back
      double[] pa = t.lastLine != null ? t.lastLine : line(t.feet, t.dir, t.height, t.radius, angle(t.elapsed - 1, t.ticks));
      t.lastLine = now;
      // Angle gained this tick, in radians. With ticks=16 on the last tick it is π/2·(1−225/256) ≈
      // 0.19.
      double rate = a - angle(t.elapsed - 1, t.ticks);
      List<double[]> terms = LegSweep.samples(pa, now, t.radius);
      boolean may = SizeTerrain.allowed(t.level, t.body);
      if (may) {
         // energy of the sweep this tick; every block cheaper than it breaks, up to the budget
         double per = SizeMath.energy(t.mass * 0.5, rate * t.height * 0.7 * 20.0);
         int left = SizeTerrain.budget();
         // Each successful smash uses one unit of budget. Blocks that are too costly or not loaded
         // are skipped without using any.
         for (int[] c : LegSweep.cells(terms, t.radius, t.feet.y)) {
            if (left <= 0) break;
            BlockPos p = new BlockPos(c[0], c[1], c[2]);
            if (!SizeTerrain.loaded(t.level, p)) continue;
            BlockState st = t.level.getBlockState(p);
            if (SizeTerrain.cost(t.level, p, st) > per) continue;
            if (SizeTerrain.smash(t.level, t.body, p, st)) left--;
         }
      }
      strike(t, terms, now, rate);

      // The landing tick still breaks and strikes through the sweep above before land runs.
      if (t.elapsed < t.ticks) return false;
      land(t, may, rate);
      return true;
   }

   /** Kicks and hurts the entities this tick's sweep touches. */
   private static void strike(Topple t, List<double[]> terms, double[] now, double rate) {
      // The box around the new line is grown by the radius plus rate·height, the distance the head
      // moved this tick.
      AABB band = new AABB(Math.min(now[0], now[3]), Math.min(now[1], now[4]),
         Math.min(now[2], now[5]), Math.max(now[0], now[3]), Math.max(now[1], now[4]),
         Math.max(now[2], now[5])).inflate(t.radius + rate * t.height);
      double a = angle(t.elapsed, t.ticks);
      // The head's direction of motion at angle a, which is the derivative of (sin a·dir, cos a).
      Vec3 tumble = new Vec3(t.dir.x * Math.cos(a), -Math.sin(a), t.dir.z * Math.cos(a));
      for (LivingEntity v : t.level.getEntitiesOfClass(LivingEntity.class, band,
         v -> SizeTerrain.mayHit(t.body, v))) {
         AABB b = v.getBoundingBox();
         // touches gives the index of the touching sample, or a negative number when the entity is
         // missed.
         int hit = LegSweep.touches(terms, t.radius,
            new double[]{b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ});
         if (hit < 0 || !SizeTerrain.kickable(v, t.level.getGameTime())) continue;
         // the speed of the body at the point that touched
         double[] p = terms.get(hit);
         // Distance from the feet to the touching sample, capped at height. omega is rate times
         // this, a distance per tick.
         double along = Math.min(t.height,
            Math.sqrt(sq(p[0] - t.feet.x) + sq(p[1] - t.feet.y) + sq(p[2] - t.feet.z)));
         double omega = rate * along;
         // Past 45°, Crush.landedOn is tried first; when it returns true the victim is marked
         // kicked and gets no separate kick.
         if (a > Math.PI * 0.25
            && Crush.landedOn(t.level, t.body, t.body, t.mass, omega * 20.0, null, v)) {
            SizeTerrain.kicked(v, t.level.getGameTime());
            continue;
         }
         double walk = SizeMath.kickSpeed(t.mass * 0.5, SizeTerrain.massKg(v), omega);
         // A weak touch is skipped without marking the victim, so it can still be hit on a later
         // tick.
         if (walk < 0.05) continue;
         SizeTerrain.kicked(v, t.level.getGameTime());
         // Damage is scaled by 1+max(0, cbrt(mass/170)−1). Mass 1360 gives cbrt 8 = 2, so ×2; mass
         // at or below 170 gives ×1.
         float crush = FallWeight.crushDamage(walk * 20.0)
            * (float) (1.0 + Math.max(0.0, Math.cbrt(t.mass / 170.0) - 1.0));
         if (crush > 0.0F) v.hurt(SizeTerrain.landedOn(t.level, t.body), crush);
         SizeTerrain.throwBody(v, tumble.scale(walk).add(0.0, walk * 0.4, 0.0));
      }
   }

   /** The landing: hits what lies under the body, then shockwave, sound and floor strip. */
   private static void land(Topple t, boolean mayBreak, double rate) {
      // Where the head ends up: flat, height along dir at the height of the feet.
      Vec3 head = t.feet.add(t.dir.scale(t.height));
      // Covers the fallen body from half a block below the feet to two radii above, widened
      // sideways by the radius.
      AABB band = new AABB(Math.min(t.feet.x, head.x), t.feet.y - 0.5, Math.min(t.feet.z, head.z),
         Math.max(t.feet.x, head.x), t.feet.y + t.radius * 2.0, Math.max(t.feet.z, head.z))
         .inflate(t.radius, 0.0, t.radius);
      double rateSI = rate * t.height * 0.5 * 20.0; // speed at mid-body at landfall
      for (LivingEntity v : t.level.getEntitiesOfClass(LivingEntity.class, band,
         v -> SizeTerrain.mayHit(t.body, v))) {
         if (!SizeTerrain.kickable(v, t.level.getGameTime())) continue;
         if (Crush.landedOn(t.level, t.body, t.body, t.mass, rateSI, null, v)) {
            SizeTerrain.kicked(v, t.level.getGameTime());
            continue;
         }
         // Uses the full mass here, where strike uses half. dv is a per-second speed.
         double dv = SizeMath.kickSpeed(t.mass, SizeTerrain.massKg(v), rateSI / 20.0) * 20.0;
         SizeTerrain.kicked(v, t.level.getGameTime());
         float crush = FallWeight.crushDamage(dv) * (float) (1.0 + Math.max(0.0, Math.cbrt(t.mass / 170.0) - 1.0));
         if (crush > 0.0F) v.hurt(SizeTerrain.landedOn(t.level, t.body), crush);
         // fling sideways, away from the body's line, and a little up
         Vec3 out = v.position().subtract(t.feet)
            .subtract(t.dir.scale(v.position().subtract(t.feet).dot(t.dir)));
         out = new Vec3(out.x, 0.0, out.z);
         out = out.lengthSqr() < 1.0E-6 ? t.dir : out.normalize();
         // The half-up offset tilts the throw about 27° above horizontal; the speed is capped at
         // 30 per second, and /20 turns it into a per-tick speed.
         SizeTerrain.throwBody(v, out.add(0.0, 0.5, 0.0).normalize().scale(Math.min(30.0, dv * 0.5) / 20.0));
      }

      long now = t.level.getGameTime();
      boolean quiet = t.quiet || SizeTerrain.quiet(t.body, now);
      // Recorded before the quiet branch, so both kinds of landing are marked.
      SizeTerrain.landedNow(t.body, now);

      if (quiet) {
         // A quiet landing skips the shockwave and sound but still strips the floor.
         if (mayBreak) strip(t, fallEnergy(t.mass, t.height) * 0.5);
         return;
      }
      // The shockwave is centred 0.6 of the height along the fall line.
      SizeTerrain.shockwave(t.level, t.body,
         t.feet.add(t.dir.scale(t.height * 0.6)), t.mass,
         rate * t.height * 0.5 * 20.0, t.height * 0.6 + t.radius * 2.0);
      // Volume is 0.5+height/8, capped at 3; for example, height 8 gives 1.5.
      t.level.playSound(null, head.x, head.y, head.z, VisceralSounds.get("hero.landing"),
         SoundSource.NEUTRAL, (float) Math.min(3.0, 0.5 + t.height / 8.0), 0.7F);
      if (mayBreak) strip(t, fallEnergy(t.mass, t.height) * 0.5);
   }


   /**
    * Breaks the floor layer under the fallen body, from the head end to the
    * feet, until the energy or twice the block budget runs out. Returns the
    * number of blocks broken.
    */
   private static int strip(Topple t, double joules) {
      // The block row just below the feet: with feet.y=64.0, floor(63.99)=63.
      int top = (int) Math.floor(t.feet.y - 0.01);
      List<BlockPos> cells = new ArrayList<>();
      // Two sample disks per block of height, walked from the head (i=steps) back to the feet.
      int steps = (int) Math.ceil(t.height * 2.0);
      // Packed positions remove duplicates where disks overlap, while the list keeps the
      // head-first order.
      Set<Long> seen = new HashSet<>();
      for (int i = steps; i >= 0; i--) {
         Vec3 centre = t.feet.add(t.dir.scale(t.height * i / steps));
         int reach = (int) Math.ceil(t.radius);
         for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
               // block centres within the body's radius
               double x = Math.floor(centre.x) + dx + 0.5;
               double z = Math.floor(centre.z) + dz + 0.5;
               // The +0.5 slack lets thin bodies reach neighbouring cells. With radius 0.3, reach
               // is 1 and the limit is 0.59.
               if ((x - centre.x) * (x - centre.x) + (z - centre.z) * (z - centre.z)
                  > t.radius * t.radius + 0.5) continue;
               BlockPos p = BlockPos.containing(x, top, z);
               if (seen.add(p.asLong())) cells.add(p);
            }
      }
      int broken = 0;
      int most = SizeTerrain.budget() * 2;
      for (BlockPos p : cells) {
         // A block that costs too much is skipped, but cheaper blocks further along may still
         // break.
         if (broken >= most || joules <= 0) break;
         if (!SizeTerrain.loaded(t.level, p)) continue;
         BlockState st = t.level.getBlockState(p);
         double c = SizeTerrain.cost(t.level, p, st);
         if (c > joules) continue;
         if (SizeTerrain.smash(t.level, t.body, p, st)) { joules -= c; broken++; }
      }
      return broken;
   }

   private static double sq(double v) { return v * v; }

   // ---- test hooks ----------------------------------------------------

   /** Run a topple to its landing in one call. */
   public static void testRun(LivingEntity e) {
      Topple mine = null;
      synchronized (TOPPLES) { for (Topple t : TOPPLES) if (t.body == e) mine = t; }
      if (mine == null) return;
      // Runs the same steps as the scheduler, but does not check for a discarded body.
      while (!step(mine)) { /* same steps, no scheduler */ }
      TOPPLES.remove(mine);
   }

   /** Abandon a topple without landing it. */
   public static void testCancel(LivingEntity e) {
      // Removes the topple without calling land, so there is no landing hit, shockwave or strip.
      synchronized (TOPPLES) { TOPPLES.removeIf(t -> t.body == e); }
   }

   /** The direction a toppling body falls, or null when it is not toppling. */
   @Nullable
   public static Vec3 testDirection(LivingEntity e) {
      synchronized (TOPPLES) {
         // Streaming the synchronized list needs its lock to be held by hand.
         return TOPPLES.stream().filter(t -> t.body == e).map(t -> t.dir).findFirst().orElse(null);
      }
   }

   /** Is this body toppling right now? */
   public static boolean toppling(LivingEntity e) {
      synchronized (TOPPLES) { return TOPPLES.stream().anyMatch(t -> t.body == e); }
   }

}
