/*
 * Each client tick, gathers what can be stood on within 64 blocks of the player: living giants
 * through GiantStand, and dead giants' ragdolls, sized once and cached. It then settles them and
 * hands them to GiantSolids. When the server has the mod, it also reports nearby dead giants'
 * parts and the player's own ride, resending only on a change or after set tick counts. install
 * hooks GiantStand so that a turning giant turns our player smoothly through frame and finishTurn.
 * It also routes other players' ride packets into REMOTE, which tick uses to pin those riders onto
 * their giants.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.net.GiantPartsPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.GiantStand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The giants' footholds, client side: dead giants' ragdolls as ground, told to the server, and
 * players riding on giants.
 */
final class GiantStandClient {

    /** How far around the player giants and their corpses count. */
    static final double NEAR = 64.0;

    /**
     * Measured size per corpse, computed once; the weak keys let an entry go once its corpse is no
     * longer referenced.
     */
    private static final Map<Corpse, Double> SIZE = new WeakHashMap<>();

    /** When we last told the server about a dead giant, to send again only once it changes or after a while. */
    private static final Map<Corpse, long[]> TOLD = new WeakHashMap<>();
    /**
     * The most parts one report may hold, and also the ticks before an unchanged giant is reported
     * again.
     */
    static final int KEEP_TOLD = 40;
    /** Ticks between reports while a giant's parts are changing. */
    static final int MOVING_EVERY = 4;
    static final double DEAD_SHARE = 0.8;
    static final double SPREAD = 1.2;

    /**
     * Counts only ticks that have a player and a level, and serves as the clock for every interval
     * here.
     */
    private static long ticks;

    private GiantStandClient() {
    }

    static void install() {
        GiantStand.viewTurn = GiantStandClient::turned;
        // Other players' rides arrive through here.
        GiantStand.remoteRides = GiantStandClient::told;
    }

    /**
     * Once a tick: collects what can be stood on near the player, and tells the server of dead
     * giants and of our own ride.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            return;
        }
        ticks++;

        AABB near = player.getBoundingBox().inflate(NEAR);
        GiantStand.Floors now = new GiantStand.Floors();

        if (BodySize.anyone(true)) {
            GiantStand.living(level, near, java.util.List.of(player), now);
        }

        boolean report = ClientNet.serverHasMod();
        for (Corpse c : RagdollManager.get().corpses()) {
            // Only corpses whose entity is dead or removed become ground; a corpse whose entity is
            // still alive and present is skipped.
            if (c.invalid || c.entity == null || c.ragdoll == null || (c.entity.isAlive() && !c.entity.isRemoved())) {
                continue;
            }
            RigidBody root = c.mainBody();
            // A corpse already measured too small, or too far, is skipped.
            Double known = SIZE.get(c);
            // A cached size below the cut-off skips the corpse before its parts are rebuilt, and
            // so does a missing main body or one outside the 64-block box.
            if (root == null || (known != null && known < 1.2000000000000002)
                || !near.contains(root.pos.x, root.pos.y, root.pos.z)) {
                continue;
            }
            List<HitShapes.WorldBox> parts = parts(c);
            if (parts.isEmpty()) {
                continue;
            }

            // Sized once and kept.
            AABB box = GiantStand.bounds(parts);
            double typeHeight = Math.max(0.1, c.entity.getType().getHeight());
            // computeIfAbsent sizes a corpse the first time it passes the checks above; later
            // ticks reuse that value even as its parts move.
            double size = SIZE.computeIfAbsent(c, k ->
                deadSize(BodySize.scale(k.entity), GiantStand.longest(box), typeHeight)).doubleValue();
            if (size < 1.2000000000000002) {
                continue;
            }
            // Height is the type's height times the size, for example 2 × 2.5 = 5.
            now.add(GiantStand.Surface.of(c, null, parts, typeHeight * size, size, null));

            // Told to the server while it is near.
            if (!report || root.pos.distanceSquared(player.getX(), player.getY(), player.getZ()) >= NEAR * NEAR) {
                continue;
            }
            // Reported only while the main body is within NEAR, compared squared; when every part
            // is reportable, the bounds already made are reused.
            List<HitShapes.WorldBox> told = GiantStand.reportable(parts, root.pos, size);
            if (told.isEmpty()) {
                continue;
            }
            tell(c, told, told.size() == parts.size() ? box : GiantStand.bounds(told));
        }
        GiantStand.settle(level, now);
        Safe.run("giants as ground for the bodies", () -> GiantSolids.tick(level, now));

        if (report) {
            tellRide(player);
        }
        // Other players riding giants, placed on them.
        drawRemote(level, player);
    }

    /**
     * The size of a dead giant: its known scale, or one guessed from its longest part against its
     * type's height.
     */
    static double deadSize(double known, double worth, double typeHeight) {
        // A known scale above 1.001 wins. Otherwise the size is the longest part over the type
        // height, divided by SPREAD and at least 1: a part 6 long on a type 2 tall gives 6 / 2 /
        // 1.2 = 2.5, and a part 1.5 long gives 1.
        return known > 1.001 ? known : Math.max(1, worth / typeHeight / SPREAD);
    }
    /** Ticks after which an unchanged ride is told again. */
    static final int TELL_EVERY = 10;

    /** The corpse's enabled bodies, as world boxes. */
    private static List<HitShapes.WorldBox> parts(Corpse c) {
        List<HitShapes.WorldBox> out = new ArrayList<>(c.ragdoll.bodies.size());
        for (RigidBody b : c.ragdoll.bodies) {
            if (!b.disabled) {
                // Every part is tagged TORSO, and position, extents and rotation are copied into
                // new JOML objects.
                out.add(new HitShapes.WorldBox(BodyRegion.TORSO, new Vector3d(b.pos), new Vector3d(b.halfExtents),
                    new Quaterniond(b.rot)));
            }
        }
        return out;
    }

    /**
     * Tells the server of a dead giant's parts, relative to their center: sooner while they
     * change, otherwise only after a while.
     */
    private static void tell(Corpse c, List<HitShapes.WorldBox> parts, AABB box) {
        // A giant with more than KEEP_TOLD parts is never reported.
        if (parts.size() > KEEP_TOLD) {
            return;
        }

        // Each part goes out as a float offset from the bounds' center, with the center itself
        // sent as doubles.
        Vec3 o = box.getCenter();

        List<HitShapes.Box> rel = new ArrayList<>(parts.size());
        for (HitShapes.WorldBox w : parts) {
            Quaterniond q = w.rot();
            rel.add(new HitShapes.Box(w.region(), (float) (w.center().x - o.x), (float) (w.center().y - o.y),
                (float) (w.center().z - o.z), (float) w.half().x, (float) w.half().y, (float) w.half().z,
                (float) q.x, (float) q.y, (float) q.z, (float) q.w));
        }

        // This fingerprint of the relative parts and center is what tells a changed giant from an
        // unchanged one.
        long print = ClientHitShapes.print(rel, o.x, o.y, o.z, false);
        long[] told = TOLD.get(c);
        boolean changed = told == null || told[0] != print;
        // The first report goes out at once. After that, a changed giant waits MOVING_EVERY ticks
        // and an unchanged one waits KEEP_TOLD: if told at tick 100, a change goes out at 104 and
        // no change at 140.
        if (told != null && ticks - told[1] < (changed ? MOVING_EVERY : KEEP_TOLD)) {
            return;
        }
        TOLD.put(c, new long[] { print, ticks });
        ClientNet.send(new GiantPartsPacket(c.entity.getId(), rel, o.x, o.y, o.z));
    }

    // ---- the ride ----------------------------------------------------------------------------

    /**
     * Turns a rider with the giant it stands on. Other entities turn at once; our own player is
     * turned over the frames of the tick.
     */
    private static void turned(Entity rider, double degrees) {
        // Installed as GiantStand.viewTurn and called with the giant's turn in degrees.
        if (rider != Minecraft.getInstance().player) {
            rider.setYRot(rider.getYRot() + (float) degrees);
            return;
        }
        // Any turn still owed is given first.
        finishTurn();
        // Replaces rather than adds, because the previous turn was already finished above.
        turnLeft = (float) degrees;
        turnGiven = 0.0f;
    }

    // The turn owed to our own player, and how much of it has been given so far.
    private static float turnLeft, turnGiven;

    static void frame(float partial) {
        // Eases the owed turn in by this frame's partial tick.
        if (turnLeft == 0.0f) {
            return;
        }
        Player p = Minecraft.getInstance().player;
        if (p == null) {
            turnGiven = turnLeft = 0.0f; // Nobody to turn: forget it.
            return;
        }
        // Eased over the tick's frames.
        float want = turnLeft * Mth.clamp(partial, 0.0f, 1.0f);
        // Only the step since the last frame is applied: with 30 degrees owed, partial 0.5 gives
        // 15, and partial 0.8 then gives 9 more.
        float by = want - turnGiven;
        if (by != 0.0f) {
            p.setYRot(p.getYRot() + by);
            // Moving yRotO by the same amount shifts both ends of the interpolation, so the drawn
            // view turns by exactly by.
            p.yRotO += by;
            turnGiven = want;
        }
    }

    /** Gives what is left of the turn at once. */
    static void finishTurn() {
        // Applies whatever partial never reached, for example the last 6 of 30 degrees when the
        // frames stopped at 0.8.
        float by = turnLeft - turnGiven;
        turnGiven = turnLeft = 0.0f;
        Player p = Minecraft.getInstance().player;
        if (p != null && by != 0.0f) {
            p.setYRot(p.getYRot() + by);
            p.yRotO += by;
        }
    }

    /**
     * giant is the entity id and at is the rider's place in that giant's local frame. yaw and body
     * are relative to the giant's body yaw, and tick is our tick count when the packet arrived.
     */
    private record Remote(int giant, Vector3d at, float yaw, float body, long tick) {}

    /** Other players riding giants, by rider id. */
    private static final Map<Integer, Remote> REMOTE = new HashMap<>();
    /** Ticks a ride is kept without a new packet. */
    static final int REMOTE_FRESH = 30;
    /** A rider farther than this from where its ride puts it is let go. */
    static final double REMOTE_MOST_OFF = 8.0;

    /** What was last told of our own ride, to tell again only on a real change or after a while. */
    private static int toldGiant = -1;
    private static final Vector3d TOLD_AT = new Vector3d();
    private static float toldYaw;
    private static long toldTick;

    /**
     * Resend thresholds: TELL_MOVED is movement in blocks in the giant's frame, and TELL_TURNED is
     * degrees of turn.
     */
    static final double TELL_MOVED = 0.02;
    static final double TELL_TURNED = 0.5;

    /** A point in the giant's body-local frame. */
    static Vector3d local(LivingEntity g, Vec3 at) {
        // Rotating by the giant's body yaw makes the offset independent of which way the giant
        // faces; world undoes this with the opposite angle.
        return new Quaterniond().rotationY(g.yBodyRot * Mth.DEG_TO_RAD)
            .transform(new Vector3d(at.x - g.getX(), at.y - g.getY(), at.z - g.getZ()));
    }

    static Vector3d world(LivingEntity g, Vector3d local) {
        return new Quaterniond().rotationY(-g.yBodyRot * Mth.DEG_TO_RAD).transform(new Vector3d(local))
            .add(g.getX(), g.getY(), g.getZ());
    }

    /** Once a tick: tells the server where we ride on a giant, or that we got off. */
    private static void tellRide(Player player) {
        Object on = GiantStand.standingOn(player);
        // Standing on something other than a living giant, on ourselves or on a lying giant ends
        // the ride; toldGiant makes the off packet go out only once.
        if (!(on instanceof LivingEntity g) || g == player || HitShapes.lying(g)) {
            if (toldGiant >= 0) {
                toldGiant = -1;
                ClientNet.send(GiantPartsPacket.off(0));
            }
            return;
        }
        Vector3d at = local(g, player.position());
        // The owed part of a turn is counted in, so the server gets the yaw the easing will end
        // at.
        float yaw = Mth.wrapDegrees(player.getYRot() + turnLeft - turnGiven - g.yBodyRot);
        // Unchanged and recently told: nothing to send.
        if (toldGiant == g.getId() && at.distance(TOLD_AT) < TELL_MOVED
            && Math.abs(Mth.wrapDegrees(yaw - toldYaw)) < TELL_TURNED && ticks - toldTick < TELL_EVERY) {
            return;
        }
        // A new giant, a move of TELL_MOVED, a turn of TELL_TURNED or TELL_EVERY ticks passing
        // sends a fresh report.
        toldGiant = g.getId();
        TOLD_AT.set(at);
        toldYaw = yaw;
        toldTick = ticks;
        ClientNet.send(GiantPartsPacket.ride(0, g.getId(), at.x, at.y, at.z, yaw,
            Mth.wrapDegrees(player.yBodyRot - g.yBodyRot)));
    }

    private static void told(GiantPartsPacket p) {
        Player self = Minecraft.getInstance().player;
        // A packet about our own player is ignored.
        if (self != null && p.rider() == self.getId()) {
            return;
        }
        // Kind 2 ends a ride.
        if (p.kind() == 2) {
            REMOTE.remove(p.rider());
        } else if (Double.isFinite(p.x() + p.y() + p.z() + p.yaw() + p.body())) {
            // Values from another machine may not be finite; a NaN here would reach setPos.
            REMOTE.put(p.rider(), new Remote(p.deadId(), new Vector3d(p.x(), p.y(), p.z()), p.yaw(), p.body(), ticks));
        }
    }

    private static void drawRemote(ClientLevel level, Player self) {
        if (REMOTE.isEmpty()) {
            return;
        }
        // An entry is dropped when the rider or giant is gone, the rider is not a player or is
        // ourselves, or the giant is dead or lying. It is also dropped when the rider is riding
        // something or spectating, or the ride is older than REMOTE_FRESH ticks.
        Iterator<Map.Entry<Integer, Remote>> it = REMOTE.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Remote r = en.getValue();
            Entity rider = level.getEntity(en.getKey());
            Entity giant = level.getEntity(r.giant());
            if (!(rider instanceof Player p) || p == self || !(giant instanceof LivingEntity g) || !g.isAlive()
                || ticks - r.tick() > REMOTE_FRESH || HitShapes.lying(g)
                || p.isPassenger() || p.isSpectator()) {
                it.remove();
                continue;
            }
            Vector3d at = world(g, r.at());
            // A rider more than 8 blocks from its ride's place is let go rather than moved.
            if (p.distanceToSqr(at.x, at.y, at.z) > REMOTE_MOST_OFF * REMOTE_MOST_OFF) {
                it.remove();
                continue;
            }
            // Placed every tick from the giant's current position and body yaw, so the rider
            // follows as the giant walks and turns.
            p.setPos(at.x, at.y, at.z);
            float yaw = g.yBodyRot + r.yaw();
            p.setYRot(yaw);
            p.setYHeadRot(yaw);
            p.yBodyRot = g.yBodyRot + r.body();
        }
    }
}
