/*
 * Keeps one ownership record per entity, created and updated by the server's ownership packets,
 * and uses it in two directions. For bodies this client owns, frame() measures each part's pose
 * relative to the main body and sends it, paced by StreamPacer, plus one rest pose each time the
 * ragdoll falls asleep. For bodies another player owns, onRelay buffers the incoming poses. Then
 * steer(), called per physics step, does one of four things: correct the body's offset, drive bone
 * velocities toward the sampled pose, glide it kinematically onto a settled pose, or lay it down
 * at rest. Epochs guard every path: older ones are ignored, and a new one resets the buffers.
 * INDEX is rebuilt at the start of frame() and read by steer and renderGhosts.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.net.BodyHandledPacket;
import dev.tomer.visceral.net.BodyOwnerPacket;
import dev.tomer.visceral.net.PoseRelayPacket;
import dev.tomer.visceral.net.PoseStreamPacket;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.BodyHistory;
import dev.tomer.visceral.sync.DragRule;
import dev.tomer.visceral.sync.FollowMath;
import dev.tomer.visceral.sync.PoseBuffer;
import dev.tomer.visceral.sync.Rules;
import dev.tomer.visceral.sync.StreamBudget;
import dev.tomer.visceral.sync.StreamPacer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.server.IntegratedServer;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Streams the poses of bodies this client owns, and makes bodies owned
 * by other players follow the poses relayed for them.
 */
final class BodyStream {

    private static final double FOLLOW = 0.5;
    /** Bones further than this from their target snap onto it. */
    private static final double SNAP = 3.0;
    /** A settled body further off than this is laid down on the pose. */
    private static final double LAY_FROM = 0.3;
    private static final double LAY_SLOWER = 1.0;
    /** Seconds a struck body waits for the server before returning to its owner. */
    private static final double STRUCK_WAIT = 2.0;
    /** Seconds a body counts as thrown without a landing. */
    private static final double THROWN_FOR = 8.0;
    /** Close enough to the settled pose to rest at once. */
    private static final double REACHED = 0.02;
    /** Minimum seconds between handled reports and self claims. */
    private static final double CLAIM_EVERY = 1.0;
    /** Seconds a body may go unseen before its owner entry is dropped. */
    static final double FORGET_ABSENT = 60.0;
    /** Close enough to the settled pose to rest once the body is slow. */
    private static final double LAY_NEAR = 0.03;
    /** Seconds a pose must be settled before the body glides onto it. */
    private static final double SETTLE_WAIT = 0.3;
    /** Seconds a glide onto a settled pose takes. */
    private static final double GLIDE = 0.2;

    /** Tuning lent by the server, or null. */
    @Nullable private static Rules rules;

    /**
     * Stream state for one entity's body. epoch and ownerId start at -1, so a first update with
     * any non-negative epoch counts as fresh, and a negative ownerId reads as "no owner"
     * everywhere below.
     */
    static final class Owner {
        int epoch = -1;
        int ownerId = -1;
        boolean live;
        boolean held;
        boolean living;
        final StreamPacer pacer = new StreamPacer();
        boolean restSent;
        /**
         * Poses relayed from the owning player, sampled by steer at the step time.
         */
        final PoseBuffer buffer = new PoseBuffer();
        /**
         * Copies of poses this client sent, kept only while ghostStream is on, for renderGhosts.
         */
        final PoseBuffer ghost = new PoseBuffer();
        /**
         * True while puppet drives the bones; letGo is the only place that turns it off and
         * restores parents.
         */
        boolean puppeting;
        /**
         * Set when following has finished (laid, rested or stopped); a new relayed pose or a
         * flying report clears it.
         */
        boolean done;
        @Nullable
        RigidBody[] parents;
        /**
         * Refreshed by frame while the body is indexed; the entry is dropped once it has gone
         * unseen for FORGET_ABSENT seconds.
         */
        double seenAt = RenderState.now();
        /**
         * Root positions recorded by body age, so a sender's stamp can be matched to where this
         * client had the body at that age.
         */
        final BodyHistory history = new BodyHistory();
        /**
         * Time puppeting began; FollowMath.ease is measured from it.
         */
        double followFrom;
        boolean thrown;
        double thrownAt;
        boolean struck;
        double struckAt;
        /**
         * Owner to restore if a strike gets no server answer in time.
         */
        int ownerBefore = -1;
        @Nullable
        List<RemainsPose.Bone> lastSent;
        @Nullable
        byte[] lastPacked;
        double sentX;
        double sentY;
        double sentZ;
        boolean flying;
        /**
         * -1 means the sampled pose is not currently settled; otherwise the time it was first seen
         * settled.
         */
        double settledSince = -1.0;
        /**
         * -1 means no glide is running; glide() is used instead of velocity driving while it is
         * set.
         */
        double glideAt = -1.0;
        @Nullable
        Vector3d[] glideFrom;
        @Nullable
        Quaterniond[] glideFromRot;
        /**
         * Marks the bodies startGlide made kinematic, so endGlide returns only those to dynamic.
         */
        @Nullable
        boolean[] glideKin;

        /**
         * Held by a player, or counted as thrown until a landing or the eight-second limit.
         */
        boolean handled() {
            return held || thrown;
        }
    }

    /**
     * Owner records keyed by entity id. Entries are removed when the owner is lost, by forget, or
     * after FORGET_ABSENT unseen.
     */
    private static final Map<Integer, Owner> OWNERS = new HashMap<>();
    /** This frame's corpses by entity, built once in {@link #frame}. */
    private static final Map<Integer, Corpse> INDEX = new HashMap<>();
    /**
     * Starts at -10 so the one-second throttle in frame does not hold back an early first claim.
     */
    private static double lastSelfClaim = -10;

    private BodyStream() {}

    static void setRules(Rules r) { rules = r; }

    static void forgetRules() { rules = null; }

    /**
     * Both "no rules lent" and "unpublished singleplayer" return null, which makes every getter
     * below fall back to the value passed in.
     */
    @Nullable static Rules rules() {
        if (rules == null) return null;
        // An unpublished singleplayer world keeps the client's own tuning.
        var sp = Minecraft.getInstance().getSingleplayerServer();
        return sp != null && !sp.isPublished() ? null : rules;
    }
    /** The server's tuning when it lent one, otherwise the client's own. */
    static double gravity(double own) {
        Rules r = rules(); return r == null ? own : r.gravity();
    }
    /**
     * Same fallback as gravity: the lent value when rules() is non-null, otherwise the client's
     * own.
     */
    static int substeps(int own) {
        Rules r = rules(); return r == null ? own : r.substeps();
    }
    static double grip(double own) {
        Rules r = rules(); return r == null ? own : r.grip();
    }
    static int hz(int own) {
        Rules r = rules(); return r == null ? own : r.hz();
    }
    static double lifetime(double own) {
        Rules r = rules(); return r == null ? own : r.bodySeconds();
    }

    /** Whether this player may drag players: the server's rule, or, without
     *  one, whether the server runs the mod. */
    static boolean mayDragPlayers() {
        // Reads the field directly rather than through rules(), so lent rules decide here even in
        // an unpublished singleplayer world.
        Rules r = rules;
        return r == null ? ClientNet.serverHasMod() : r.drag() != DragRule.OFF;
    }

    /** Touches that arrived before their body was built, by entity id.
     *  Bounded. */
    private static final Map<Integer, Double> TOUCHED_EARLY = new HashMap<>();

    /** Mark the body handled and tell the server, at most once per
     *  {@link #CLAIM_EVERY}. */
    static void handled(Corpse c) {
        // The local touch is always recorded, even for knockdowns and previews. Only real corpses
        // are reported, and touchSent throttles that per corpse. If the server lacks the mod,
        // touchSent is not advanced.
        double now = RenderState.now();
        c.touch(now);
        if (c.knockdown || c.invalid || c.preview) return;
        if (now - c.touchSent < CLAIM_EVERY) return;
        if (ClientNet.serverHasMod()) {
            c.touchSent = now;
            ClientNet.send(new BodyHandledPacket(c.entity.getId(), c.remainsId));
        }
    }

    /** The server reports a touch {@code ticksAgo} ticks back; it is
     *  remembered when the body has not been built here yet. */
    static void onTouched(int id, int ticksAgo) {
        // Ticks convert to seconds at 20 per second: 10 ticks back is half a second before now.
        // Once the map holds 256 entries, new ids are dropped, and so are updates to ids already
        // in it.
        double at = RenderState.now() - ticksAgo / 20.0;
        Corpse c = deadBody(id);
        if (c != null) c.touch(at);
        else if (TOUCHED_EARLY.size() < 256) TOUCHED_EARLY.put(id, at);
    }

    /** Applies a touch that arrived before this body was built. */
    static void builtFromRecord(Corpse c) {
        // remove rather than get, so an early touch is applied to only one built body.
        Double at = TOUCHED_EARLY.remove(c.entity.getId());
        if (at != null) c.touch(at);
    }

    /** The newest body not yet gone for entity {@code id}, or {@code null}. */
    @Nullable static Corpse bodyOf(int id) {
        // Ties on born go to the later corpse in iteration order, because the comparison is >=.
        Corpse best = null;
        for (Corpse c : RagdollManager.get().corpses()) {
            if (!c.invalid && c.entity.getId() == id
                    && (best == null || c.born >= best.born)) best = c;
        }
        return best;
    }

    /** {@link #bodyOf}, skipping knockdowns. */
    @Nullable static Corpse deadBody(int id) {
        // Same choice as bodyOf, but knockdowns never win, so a corpse and a knockdown for one
        // entity resolve to the corpse.
        Corpse best = null;
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid || c.knockdown || c.entity.getId() != id) continue;
            if (best == null || c.born >= best.born) best = c;
        }
        return best;
    }

    private static int me() {
        Minecraft mc = Minecraft.getInstance();
        // With no player there is no id to match, so ownerId comparisons against this value never
        // succeed, not even against the -1 "no owner".
        return mc.player == null ? Integer.MIN_VALUE : mc.player.getId();
    }

    /** True when no other player owns the body's stream. */
    static boolean movesHere(Corpse c) {
        Owner o = OWNERS.get(c.entity.getId());
        // No record or a negative owner means the body is free and is simulated by this client.
        return o == null || o.ownerId < 0 || o.ownerId == me();
    }

    /** Ask the server for ownership of the body. */
    static void claim(Corpse c) {
        // Kind 4 is the claim request; the known epoch goes with it, or 0 when there is no record
        // yet.
        if (!ClientNet.serverHasMod() || !c.serverKeeps() || c.invalid) return;
        Owner o = OWNERS.get(c.entity.getId());
        ClientNet.send(PoseStreamPacket.hand(c.entity.getId(),
            o == null ? 0 : o.epoch, (byte) 4));
    }

    /** Hand the body back to the server. */
    static void released(Corpse c) {
        // Unlike claim, an invalidated body is still handed back with kind 8.
        if (!ClientNet.serverHasMod() || !c.serverKeeps()) return;
        Owner o = OWNERS.get(c.entity.getId());
        ClientNet.send(PoseStreamPacket.hand(c.entity.getId(),
            o == null ? 0 : o.epoch, (byte) 8));
    }

    /** Ownership update from the server; a new epoch drops whatever was
     *  buffered for the last one. */
    static void onOwner(BodyOwnerPacket p) {
        int id = p.bodyId();
        Owner o = OWNERS.get(id);

        // A refusal releases any drag on the body.
        boolean refused = (p.flags() & 8) != 0;
        if (refused) {
            if (CorpseDrag.heldId() == id) CorpseDrag.release();
            // A refusal for the current or an older epoch ends here. One carrying a newer epoch
            // falls through and is applied like any update.
            if (o == null || p.epoch() <= o.epoch) return;
        }

        // Older epochs are ignored; an equal epoch updates the record in place without resetting
        // buffers.
        if (o != null && p.epoch() < o.epoch) return;

        boolean living = (p.flags() & 4) != 0;

        // Only the living flag with no owner deletes the record. A negative owner without bit 4 is
        // stored as ownerId -1, which movesHere treats as free.
        if (p.ownerId() < 0 && living) {
            // No owner any more: release the body and forget its owner.
            if (o != null) {
                Corpse c = bodyOf(id);
                if (c != null) letGo(c, o);
                OWNERS.remove(id);
            }
            return;
        }

        if (o == null) {
            o = new Owner();
            OWNERS.put(id, o);
        }

        // Computed before epoch is overwritten; the first packet after a new Owner() is fresh
        // unless it carries -1.
        boolean fresh = p.epoch() != o.epoch;
        boolean wasHeld = o.held;
        // Any accepted update answers a pending strike, so frame will not later restore
        // ownerBefore.
        o.struck = false;

        o.epoch = p.epoch();
        o.ownerId = p.ownerId();
        o.live = p.live();
        o.held = p.held();
        o.living = living;

        // Ownership coming to this client ends the thrown state. Otherwise, a held-to-not-held
        // change starts the eight-second thrown window.
        if (o.ownerId == me()) {
            o.thrown = false;
        } else if (wasHeld && !o.held) {
            // Another player let go of the body: it is thrown.
            o.thrown = true;
            o.thrownAt = RenderState.now();
        }

        // A new epoch means nothing buffered or paced for the old one applies. If this client is
        // the new owner, puppeting stops so local physics drives the body. Otherwise an unheld
        // body is released from this client's drag.
        if (fresh) {
            o.buffer.clear();
            o.ghost.clear();
            o.restSent = false;
            o.pacer.reset();
            o.lastSent = null;
            o.lastPacked = null;
            o.flying = false;
            o.done = false;
            if (o.ownerId == me()) {
                Corpse c = bodyOf(id);
                if (c != null) letGo(c, o);
            } else if (CorpseDrag.heldId() == id && !o.held) {
                CorpseDrag.release();
            }
        }
    }

    /** A pose arrived. */
    static void onRelay(PoseRelayPacket p) {
        onRelay(p, RenderState.now());
    }

    /** A pose arrived: buffered, or, settled for a body out of simulation
     *  range, laid down at once. */
    static void onRelay(PoseRelayPacket p, double arrival) {
        Owner o = OWNERS.get(p.bodyId());
        // Poses for unknown bodies, other epochs, or bodies this client owns are dropped.
        if (o == null || p.epoch() != o.epoch || o.ownerId == me()) return;

        List<RemainsPose.Bone> bones = RemainsPose.decode(p.pose());
        // A NaN or infinite root component makes the sum non-finite, so one check covers all
        // three.
        if (bones == null || !Double.isFinite(p.rx() + p.ry() + p.rz())) return;
        // Clamped to now, so an arrival time passed from the future cannot place the pose ahead of
        // the buffer's clock.
        double seenAt = Math.min(arrival, RenderState.now());
        // timeMs is the sender's body age in milliseconds, stored in seconds like the stamps from
        // age().
        o.buffer.push(seenAt, new PoseBuffer.Snap(p.timeMs() / 1000.0,
            p.rx(), p.ry(), p.rz(), bones, p.settled()));
        // A fresh pose resumes following even if the body had been laid or rested.
        o.done = false;

        Corpse c = bodyOf(p.bodyId());
        if (c != null) {
            // A settled pose is laid immediately only if all of these hold: the record's kind
            // matches the body, nothing here drags or binds it, it is outside simulation distance
            // (so steer will not be moving it), and the part counts match. Otherwise the body is
            // woken so steer picks up the new pose.
            if (p.settled() && o.living == c.knockdown
                    && !CorpseDrag.holds(c) && !HeroHold.bound(c)
                    && unsimulated(c) && bones.size() == c.ragdoll.bodies.size()) {
                letGo(c, o);
                lay(c, new Vector3d(p.rx(), p.ry(), p.rz()), bones);
                o.done = true;
                o.thrown = false;
                o.history.clear();
            } else {
                c.ragdoll.wake();
            }
        }
    }

    /** True when the body is beyond simulation distance and not in a hero
     *  flight. */
    private static boolean unsimulated(Corpse c) {
        // Compares squared distances, so a distance of 48 checks against 2304. A running hero
        // flight counts as simulated whatever the range.
        double far = VisceralConfig.CLIENT.simulationDistance.get();
        return c.heroFlightUntil <= RenderState.now()
            && c.mainBody().pos.distanceSquared(RenderState.cam) > far * far;
    }

    /** Set the body to a pose exactly, at rest. */
    private static boolean lay(Corpse c, Vector3d root, List<RemainsPose.Bone> bones) {
        // Returns false and changes nothing when counts differ or the root is not finite. Disabled
        // and kinematic bodies, and bones with flag bit 1 (set by pose() for disabled parts), keep
        // their own state.
        List<RigidBody> bodies = c.ragdoll.bodies;
        if (bones.size() != bodies.size() || !root.isFinite()) return false;
        for (int i = 0; i < bones.size(); i++) {
            RigidBody b = bodies.get(i);
            RemainsPose.Bone t = bones.get(i);
            if (b.disabled || b.kinematic || (t.flags() & 1) != 0) continue;
            b.pos.set(root.x + t.x(), root.y + t.y(), root.z + t.z());
            b.rot.set(t.qx(), t.qy(), t.qz(), t.qw());
            b.vel.zero();
            b.angVel.zero();
        }
        // The zero offset, the held pose and the render snapshot together leave the body showing
        // exactly the laid pose on the next frame.
        c.slideLeft(new Vector3d());
        c.holdCurrentPose();
        c.ragdoll.snapshotForRender();
        return true;
    }

    /** This client struck a body another player owns: simulate and stream
     *  it here until the server answers. */
    static void struck(Corpse c) {
        // Only a corpse that another known player owns, and that is not handled or living, can be
        // taken over locally by a strike.
        if (!ClientNet.serverHasMod() || !c.serverKeeps()
                || c.invalid || c.knockdown) return;
        Owner o = OWNERS.get(c.entity.getId());
        int me = me();
        if (o == null || o.ownerId < 0 || o.ownerId == me
                || o.handled() || o.living) return;
        // Puppeting ends first so local physics, not the relayed stream, moves the body after the
        // hit.
        letGo(c, o);
        c.slideLeft(new Vector3d());
        o.struck = true;
        o.struckAt = RenderState.now();
        // Saved so frame can hand the body back if no ownership update arrives within two seconds.
        o.ownerBefore = o.ownerId;
        o.ownerId = me;
        o.done = false;
        o.restSent = false;
        o.buffer.clear();
        o.history.clear();
    }

    /** Another player's body was sent flying: follow it as thrown. */
    static void flying(int id) {
        Owner o = OWNERS.get(id);
        // Ignored for unowned bodies and for bodies this client owns.
        if (o == null || o.ownerId < 0 || o.ownerId == me()) return;
        o.thrown = true;
        o.thrownAt = RenderState.now();
        o.done = false;
    }

    /** Drop a body's owner and release the body. */
    static void forget(int id) {
        // The record is removed even if no body is found; deadBody skips knockdowns, so a
        // knockdown is not released here.
        Owner o = OWNERS.remove(id);
        Corpse c = o == null ? null : deadBody(id);
        if (c != null) letGo(c, o);
    }

    /**
     * Leaves TOUCHED_EARLY, lastSelfClaim and the lent rules untouched.
     */
    static void clear() { OWNERS.clear(); INDEX.clear(); }

    /** Stream our own poses for the bodies we own. */
    static void frame() {
        // Cleared before the early return, so without a level, player or modded server, steer and
        // renderGhosts find nothing indexed.
        INDEX.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !ClientNet.serverHasMod()) return;

        // The newest valid corpse per entity, later entries winning ties, matching bodyOf.
        for (Corpse c : RagdollManager.get().corpses()) {
            if (c.invalid) continue;
            Corpse had = INDEX.get(c.entity.getId());
            if (had == null || c.born >= had.born) INDEX.put(c.entity.getId(), c);
        }

        double now = RenderState.now();

        // Claim our own knocked-down body, at most once per second.
        Corpse own = INDEX.get(mc.player.getId());
        // Claims only this player's own knockdown while alive. A crippled knockdown is claimed
        // only while actually downed.
        if (own != null && own.knockdown && own.entity == mc.player
                && mc.player.isAlive()
                && (!own.crippled || Knockdowns.isDowned(mc.player))) {
            Owner o = OWNERS.get(mc.player.getId());
            // Asks only when there is no record, or when someone else owns the body without
            // holding it; claims go out at most once per second.
            if ((o == null || (o.ownerId != mc.player.getId() && !o.held))
                    && now - lastSelfClaim > 1.0) {
                lastSelfClaim = now;
                ClientNet.send(PoseStreamPacket.hand(mc.player.getId(),
                    o == null ? 0 : o.epoch, (byte) 4));
            }
        }

        // With no records there is nothing to expire or stream.
        if (OWNERS.isEmpty()) return;

        // Forget owners whose body has been absent too long.
        OWNERS.entrySet().removeIf(e -> {
            if (INDEX.containsKey(e.getKey())) {
                e.getValue().seenAt = now;
                return false;
            }
            return stale(e.getValue().seenAt, now);
        });

        boolean ghosts = VisceralConfig.CLIENT.ghostStream.get();

        for (Map.Entry<Integer, Owner> e : OWNERS.entrySet()) {
            Owner o = e.getValue();

            // No answer to a strike: the body returns to its owner.
            if (o.struck && now - o.struckAt > 2.0) {
                o.struck = false;
                o.ownerId = o.ownerBefore;
            }

            // A throw that never reported a landing stops counting.
            if (o.thrown && now - o.thrownAt > 8.0) {
                o.thrown = false;
            }

            Corpse c = INDEX.get(e.getKey());
            // Only bodies this client owns are streamed, not ones still waiting on a strike
            // answer, and only when indexed this frame.
            if (o.ownerId != me() || o.struck || c == null) continue;
            // A record for a living body must not stream a corpse of the same entity, and the
            // reverse.
            if (o.living != c.knockdown) continue;

            // An awake body re-arms restSent, so the next time it sleeps, exactly one rest pose
            // goes out.
            if (!c.ragdoll.isSleeping()) {
                o.restSent = false;
                // Nothing is sent unless the server marked the stream live and the shared budget
                // allows a send since the pacer's last one.
                if (!o.live || !StreamBudget.due(now, o.pacer.sentAt())) continue;

                double stamp = stamp(c, now);
                Vector3d root = c.mainBody().pos;
                List<RemainsPose.Bone> bones = pose(c, root);
                if (bones == null) continue;

                // Compares against the last sent pose and root, so the pacer can hold instead of
                // resending an identical pose.
                boolean unchanged = FollowMath.unchanged(
                    o.lastSent, o.sentX, o.sentY, o.sentZ,
                    bones, root.x, root.y, root.z);

                StreamPacer.Send what = o.pacer.decide(now, stamp, unchanged);
                boolean held = what == StreamPacer.Send.HOLD
                    || what == StreamPacer.Send.HOLD_THEN_POSE;
                // A hold re-sends the previous encoding with the pacer's hold stamp, before any
                // fresh pose that HOLD_THEN_POSE adds.
                if (held && o.lastPacked != null) {
                    send(c, o, (byte) 1, now,
                        o.pacer.holdStamp(), ghosts,
                        o.sentX, o.sentY, o.sentZ, o.lastPacked);
                }

                // Continues unless the decision calls for a pose. A bare HOLD with nothing sent
                // yet falls through and sends the current pose instead.
                if (what != StreamPacer.Send.POSE
                        && what != StreamPacer.Send.HOLD_THEN_POSE
                        && (what != StreamPacer.Send.HOLD
                            || o.lastPacked != null)) continue;
                // sent runs before send so that lastPacked carries the new encoding into the
                // packet.
                sent(o, root, bones);
                send(c, o, (byte) 1, now, stamp,
                    ghosts, root.x, root.y, root.z, o.lastPacked);
            } else if (!o.restSent) {
                o.restSent = true;
                double stamp = stamp(c, now);
                Vector3d root = c.mainBody().pos;
                List<RemainsPose.Bone> bones = pose(c, root);
                // A body with no parts, or more than 32, yields no pose and sends nothing;
                // restSent stays set until it wakes.
                if (bones == null) continue;
                sent(o, root, bones);
                send(c, o, (byte) 2, now, stamp,
                    ghosts, root.x, root.y, root.z, o.lastPacked);
                o.pacer.rested(now, stamp);
            }
        }
    }

    /** Remember the last sent pose, its encoding and its root. */
    private static void sent(Owner o, Vector3d root, List<RemainsPose.Bone> bones) {
        o.lastSent = bones;
        o.lastPacked = RemainsPose.encode(bones);
        o.sentX = root.x;
        o.sentY = root.y;
        o.sentZ = root.z;
    }

    /** The time the body's state refers to, never later than now. */
    static double stamp(Corpse c, double now) {
        // A negative stateAt means no state time is known. Otherwise the stamp is capped at now: a
        // stateAt of 12.3 with now 12.5 gives 12.3, and a stateAt of 12.7 gives 12.5.
        return c.stateAt < 0 ? now : Math.min(now, c.stateAt);
    }

    /** Time the current physics step samples the buffer at; NaN outside a step. */
    static double stepAt = Double.NaN;
    static double stepTime() {
        return Double.isNaN(stepAt) ? RenderState.now() : stepAt;
    }

    /** How long a body may go unseen before its owner is forgotten. */
    static boolean stale(double seenAt, double now) { return now - seenAt > FORGET_ABSENT; }

    /** How old a body is, floored at zero. */
    static double age(Corpse c, double now) {
        // A stamp before begun gives zero, never a negative age.
        return Math.max(0, now - c.begun);
    }

    /** Send a pose, and with ghosts on keep a copy of it for drawing. */
    private static void send(Corpse c, Owner o, byte kind, double now,
                             double stamp, boolean ghosts,
                             double rx, double ry, double rz, byte[] packed) {
        // Age in whole milliseconds, truncated and capped at Integer.MAX_VALUE: begun 10.0 and
        // stamp 12.3456 give 2345.
        int at = (int) Math.min(Integer.MAX_VALUE, age(c, stamp) * 1000);
        ClientNet.send(new PoseStreamPacket(c.entity.getId(),
            o.epoch, kind, at, rx, ry, rz, packed));
        // The ghost decodes the packed bytes, so it shows exactly what the packet carried; kind 2
        // is stored as settled.
        if (ghosts) {
            var sent = RemainsPose.decode(packed);
            if (sent != null) o.ghost.push(now,
                new PoseBuffer.Snap(stamp, rx, ry, rz, sent,
                    kind == 2));
        }
    }

    /** Bone poses relative to {@code root}, or null when the body has no
     *  parts or too many. */
    @Nullable static List<RemainsPose.Bone> pose(Corpse c, Vector3d root) {
        List<RigidBody> bodies = c.ragdoll.bodies;
        // Part counts above 32 are not streamed.
        if (bodies.isEmpty() || bodies.size() > 32) return null;
        List<RemainsPose.Bone> out = new ArrayList<>(bodies.size());
        for (RigidBody b : bodies) {
            // Positions are relative to the root and rotations are absolute. Flag bit 1 marks
            // disabled parts, which lay, puppet and the ghost skip.
            out.add(new RemainsPose.Bone(b.pos.x - root.x, b.pos.y - root.y, b.pos.z - root.z,
                b.rot.x, b.rot.y, b.rot.z, b.rot.w,
                b.disabled ? 1 : 0));
        }
        return out;
    }

    /** Whether a body is driven by another player's pose stream. */
    static boolean followsStream(Corpse c) {
        // Active puppeting keeps a body following through a stale buffer; otherwise a stale stream
        // means local physics takes over.
        if (OWNERS.isEmpty()) return false;
        Owner o = OWNERS.get(c.entity.getId());
        return o != null && o.living == c.knockdown
            && o.ownerId != me() && o.ownerId >= 0 && !o.done
            && (o.puppeting || !o.buffer.stale(RenderState.now()));
    }

    /** Whether another player holds the body. */
    static boolean heldElsewhere(Corpse c) {
        if (OWNERS.isEmpty()) return false;
        Owner o = OWNERS.get(c.entity.getId());
        // Requires a real owner other than this client, so a record left with ownerId -1 never
        // counts as held elsewhere.
        return o != null && o.held && o.living == c.knockdown
            && o.ownerId >= 0 && o.ownerId != me();
    }

    /** Following stops when the stream is stale or the parts no longer
     *  match. */
    static boolean stops(boolean stale, boolean sameParts) {
        return stale || !sameParts;
    }

    /** A shared zero offset. */
    private static final Vector3d NOWHERE = new Vector3d();

    /** Steer a body owned by another player along its stream. */
    static void steer(Corpse c, double dt) {
        if (OWNERS.isEmpty()) return;
        int id = c.entity.getId();
        Owner o = OWNERS.get(id);
        if (o == null || o.living != c.knockdown) return;

        double now = RenderState.now();
        // The buffer is sampled at the physics step's time, while staleness and speed checks use
        // the frame clock.
        double at = stepTime();

        // Record where this body is seen, to read the sender's stamps back.
        boolean others = o.ownerId != me()
            && o.ownerId >= 0 && INDEX.get(id) == c;
        if (others) {
            Vector3d root = c.mainBody().pos;
            // Stored against the body's age at the step time, the same clock as sender stamps,
            // together with the synced position.
            o.history.record(age(c, at), root.x, root.y, root.z,
                            c.synced.x, c.synced.y, c.synced.z);
        }

        // When this client should not follow, puppeting ends and the slide is cleared. This covers
        // its own bodies, finished streams, local drags, hero binds and bodies getting up.
        if (!others || o.done || CorpseDrag.simulates(c)
                || HeroHold.bound(c) || c.upOrdered || c.riseBegun) {
            if (o.puppeting) letGo(c, o);
            c.slideLeft(NOWHERE);
            return;
        }

        // Nothing is done until the buffer holds a pose and can produce a sample at the step time.
        PoseBuffer.Snap newest = o.buffer.newest();
        PoseBuffer.Sample s = o.buffer.sample(at);
        if (newest == null || s == null) return;

        c.fastFlightUntil = GrabThrows.heldFastUntil(
            c.fastFlightUntil, o.buffer.speed(), now);

        // Where this body stood at the newest pose's stamp; null when the history has no entry,
        // which mode() is told.
        double[] then = o.history.at(newest.time(), 0.1);
        o.flying = FollowMath.flying(o.flying, o.handled(), o.living,
                                     o.buffer.speed());
        FollowMath.Mode mode = FollowMath.mode(o.handled(), o.living,
            then != null,
            newest.settled(), o.flying);

        // Part counts must match to puppet or lay, but OWN mode only corrects the root, so only
        // staleness stops it.
        boolean sameParts = s.bones().size() == c.ragdoll.bodies.size();
        if (stops(o.buffer.stale(now), sameParts || mode == FollowMath.Mode.OWN)) {
            boolean was = o.puppeting;
            letGo(c, o);
            c.slideLeft(NOWHERE);
            // A settled stream lays a body that is far off and slow.
            if (s.settled() && sameParts) {
                boolean laid = worstOff(c, s) > LAY_FROM && slow(c)
                    && lay(c, new Vector3d(s.rx(), s.ry(), s.rz()), s.bones());
                if (laid) o.history.clear();
                // Velocities are cleared if puppeting had been driving them or the body was just
                // laid, so neither leaves momentum behind.
                if (was || laid) for (RigidBody b : c.ragdoll.bodies) {
                    b.vel.zero(); b.angVel.zero();
                }
                o.thrown = false;
            }
            o.done = true;
            return;
        }

        // Local physics runs the body; only the root error against the sender's position at the
        // newest stamp is corrected.
        if (mode == FollowMath.Mode.OWN) {
            if (o.puppeting) letGo(c, o);
            // Correct the body by how far it is left of where the sender
            // had it at the newest stamp.
            double[] left = BodyHistory.left(
                new double[] { newest.rx(), newest.ry(), newest.rz() },
                then,
                new double[] { c.synced.x, c.synced.y, c.synced.z },
                new double[3]);
            Vector3d by = new Vector3d(left[0], left[1], left[2]);
            if (!by.isFinite()) return;
            // A large error moves the whole body at once; a small one goes to slideLeft for
            // gradual correction.
            if (FollowMath.far(by.length())) {
                c.shiftWhole(by);
            } else {
                c.slideLeft(by);
            }
            return;
        }

        c.slideLeft(NOWHERE);
        puppet(c, o, s, dt, at);
    }

    /** Drive the body toward the sampled pose, remembering the drive
     *  parents so {@link #letGo} can restore them. */
    private static void puppet(Corpse c, Owner o, PoseBuffer.Sample s,
                               double dt, double now) {
        List<RigidBody> bodies = c.ragdoll.bodies;
        // On the first puppet frame the existing drive parents are saved, so letGo can restore
        // them, and the ease clock starts.
        if (!o.puppeting) {
            o.parents = new RigidBody[bodies.size()];
            for (int i = 0; i < o.parents.length; i++) {
                o.parents[i] = bodies.get(i).driveParent;
            }
            o.followFrom = now;
        }
        o.puppeting = true;

        // While a glide runs it replaces velocity driving entirely.
        if (o.glideAt >= 0) {
            glide(c, o, s, now);
            return;
        }

        double ease = FollowMath.ease(now - o.followFrom);
        // dt is floored at one millisecond, so a zero step gives 1000 rather than infinity.
        double inv = 1.0 / Math.max(dt, 0.001);
        double lift = FollowMath.gravityLead(gravity(VisceralConfig.CLIENT.gravity.get()),
                                                     dt, substeps(VisceralConfig.CLIENT.substeps.get()));
        // The pose one step ahead, to lead the velocity toward.
        PoseBuffer.Sample next = o.buffer.peek(now + dt);
        boolean lead = next != null
            && next.bones().size() == bodies.size();

        // A main body far from its target moves the whole body at once.
        int mi = bodies.indexOf(c.mainBody());
        if (mi >= 0 && (s.bones().get(mi).flags() & 1) == 0) {
            RemainsPose.Bone t = s.bones().get(mi);
            Vector3d off = new Vector3d(
                s.rx() + t.x(), s.ry() + t.y(), s.rz() + t.z())
                .sub(c.mainBody().pos);
            if (off.isFinite() && FollowMath.far(off.length())) {
                c.shiftWhole(off);
            }
        }

        double worst = 0;

        // Allocated once and reused for every bone.
        Vector3d target = new Vector3d();
        Vector3d ahead = new Vector3d();
        Vector3d want = new Vector3d();
        Vector3d spin = new Vector3d();
        Quaterniond wantRot = new Quaterniond();
        Quaterniond turn = new Quaterniond();
        for (int i = 0; i < bodies.size(); i++) {
            RigidBody b = bodies.get(i);
            RemainsPose.Bone t = s.bones().get(i);
            if (b.disabled || b.kinematic
                || (t.flags() & 1) != 0) continue;

            target.set(s.rx() + t.x(), s.ry() + t.y(), s.rz() + t.z());
            wantRot.set(t.qx(), t.qy(), t.qz(), t.qw());
            double off = target.distance(b.pos);
            worst = Math.max(worst, off);
            // Once fully eased in, bones far off snap onto the target.
            if (off > SNAP && ease >= 1.0) {
                b.pos.set(target);
                b.rot.set(wantRot);
                b.vel.zero();
                b.angVel.zero();
                b.snapshotForRender();
                continue;
            }

            // Close half of the gap per step, plus the lead toward the next pose.
            want.set(target).sub(b.pos).mul(inv * 0.5);
            // gravityLead adds a vertical term from the effective gravity and substep count, so
            // the body does not sag under the target.
            want.y += lift;
            if (lead) {
                RemainsPose.Bone u = next.bones().get(i);
                ahead.set(next.rx() + u.x(), next.ry() + u.y(),
                          next.rz() + u.z()).sub(target).mul(inv);
                if (ahead.isFinite()) want.add(ahead);
            }
            // ease blends from the body's own velocity to the driven one, so following starts
            // without a jolt.
            b.vel.lerp(want, ease);
            // turn is the rotation taking the current orientation to the wanted one, flipped to w
            // ≥ 0 for the short way round.
            wantRot.mul(new Quaterniond(b.rot).conjugate(), turn);
            if (turn.w < 0) turn.set(-turn.x, -turn.y, -turn.z, -turn.w);
            double sin = Math.sqrt(
                turn.x * turn.x + turn.y * turn.y + turn.z * turn.z);
            double angle = 2 * Math.atan2(sin, turn.w);
            // Near-zero turns give no stable axis, so spin is zeroed; otherwise it turns half the
            // angle per step, like the linear drive.
            if (sin > 1.0e-9) {
                spin.set(turn.x / sin, turn.y / sin, turn.z / sin)
                    .mul(angle * inv * 0.5);
            } else {
                spin.zero();
            }
            b.angVel.lerp(spin, ease);
            // The drive targets the absolute rotation, with no parent, at a strength growing with
            // ease.
            b.driveRot.set(wantRot);
            b.driveParent = null;
            b.driveStrength = ease;
            b.driveDamping = 1.0;
        }

        c.ragdoll.wake();

        // An unsettled sample restarts the settle timer.
        if (!s.settled()) { o.settledSince = -1; return; }

        if (o.settledSince < 0) o.settledSince = now;

        // Close enough to the settled pose: lay it down.
        if (worst < REACHED || worst < LAY_NEAR && slow(c)) {
            rest(c, o, s);
            return;
        }

        // Settled for a while and not far off: glide onto the pose.
        if (now - o.settledSince <= SETTLE_WAIT) return;
        if (FollowMath.far(worst)) return;
        startGlide(c, o, now);
    }

    /** Lay the body on the pose, stop it and send it to sleep. */
    private static void rest(Corpse c, Owner o, PoseBuffer.Sample s) {
        // letGo ends any glide and restores drive parents before the final pose is laid.
        letGo(c, o);
        if (s.bones().size() == c.ragdoll.bodies.size()) {
            lay(c, new Vector3d(s.rx(), s.ry(), s.rz()), s.bones());
        }
        for (RigidBody b : c.ragdoll.bodies) { b.vel.zero(); b.angVel.zero(); }
        // Velocities are zeroed for every part, not only those lay moved, before the body is sent
        // to sleep.
        c.ragdoll.sleepSoon();
        o.history.clear();
        o.done = true;
        o.thrown = false;
        o.settledSince = -1;
    }

    /** Capture the current body state and begin interpolating to the
     *  pose over {@link #GLIDE} seconds. Bodies that are neither disabled
     *  nor kinematic are made kinematic for the glide. */
    private static void startGlide(Corpse c, Owner o, double now) {
        // Every part's start pose is captured. Parts already kinematic or disabled keep their
        // state, and glideKin stays false for them.
        List<RigidBody> bodies = c.ragdoll.bodies;
        o.glideAt = now;
        o.glideFrom = new Vector3d[bodies.size()];
        o.glideFromRot = new Quaterniond[bodies.size()];
        o.glideKin = new boolean[bodies.size()];
        for (int i = 0; i < bodies.size(); i++) {
            RigidBody b = bodies.get(i);
            o.glideFrom[i] = new Vector3d(b.pos);
            o.glideFromRot[i] = new Quaterniond(b.rot);
            if (!b.disabled && !b.kinematic) {
                o.glideKin[i] = true;
                b.kinematic = true;
                // kinPos and kinRot start at the current pose, so the first glide frame does not
                // jump.
                b.kinPos.set(b.pos);
                b.kinRot.set(b.rot);
                b.vel.zero();
                b.angVel.zero();
            }
        }
    }

    /** Each frame during the glide: ease from the captured state to the
     *  pose, then rest. */
    private static void glide(Corpse c, Owner o, PoseBuffer.Sample s, double now) {
        List<RigidBody> bodies = c.ragdoll.bodies;
        var kin = o.glideKin;
        // The glide is abandoned if the captured arrays no longer match the body or the sample, or
        // if the stream stopped being settled.
        if (kin == null || o.glideFrom == null || o.glideFromRot == null
                || kin.length != bodies.size()
                || s.bones().size() != bodies.size() || !s.settled()) {
            endGlide(c, o);
            return;
        }

        // Progress is clamped to 0 to 1 and smoothstepped. For example, 0.05 s into a 0.2 s glide
        // gives t 0.25 and f 0.15625; 0.1 s in gives 0.5 and 0.5.
        double t = Math.max(0, Math.min(1, (now - o.glideAt) / GLIDE));
        // Smoothstep easing.
        double f = t * t * (3.0 - 2.0 * t);

        Vector3d target = new Vector3d();
        Quaterniond rot = new Quaterniond();
        for (int i = 0; i < bodies.size(); i++) {
            RemainsPose.Bone bone = s.bones().get(i);
            if (!kin[i] || (bone.flags() & 1) != 0) continue;
            RigidBody b = bodies.get(i);

            target.set(s.rx() + bone.x(), s.ry() + bone.y(), s.rz() + bone.z());
            // Writes the interpolated pose into kinPos and kinRot, leaving each captured start
            // pose unchanged for later frames.
            o.glideFrom[i].lerp(target, f, b.kinPos);
            o.glideFromRot[i].slerp(rot.set(bone.qx(), bone.qy(), bone.qz(), bone.qw()), f, b.kinRot);
        }

        c.ragdoll.wake();
        // At the end, rest lays the exact pose; through letGo it also ends the glide and makes the
        // parts dynamic again.
        if (t >= 1) rest(c, o, s);
    }

    /** Restore all glide-kinematic bodies to dynamic and zero velocity. */
    private static void endGlide(Corpse c, Owner o) {
        var kin = o.glideKin;
        // The glide state is cleared before restoring, so a second call finds kin null and does
        // nothing.
        o.glideAt = -1;
        o.glideKin = null;
        o.glideFrom = null;
        o.glideFromRot = null;
        if (kin == null) return;
        List<RigidBody> bodies = c.ragdoll.bodies;
        // Bounded by both lengths in case the body's part list changed since the glide began.
        for (int i = 0; i < kin.length && i < bodies.size(); i++) {
            if (kin[i]) {
                RigidBody b = bodies.get(i);
                b.kinematic = false;
                b.vel.zero();
                b.angVel.zero();
            }
        }
    }

    /** Greatest distance between a live body and the sample it should sit
     *  on. Disabled bodies are skipped. */
    private static double worstOff(Corpse c, PoseBuffer.Sample s) {
        double worst = 0;
        Vector3d target = new Vector3d();
        // Pairs parts and bones by index up to the shorter list; kinematic parts still count,
        // unlike in lay.
        for (int i = 0; i < c.ragdoll.bodies.size() && i < s.bones().size(); i++) {
            RigidBody b = c.ragdoll.bodies.get(i);
            RemainsPose.Bone t = s.bones().get(i);
            if (b.disabled || (t.flags() & 1) != 0) continue;
            worst = Math.max(worst,
                target.set(s.rx() + t.x(), s.ry() + t.y(),
                           s.rz() + t.z()).distance(b.pos));
        }
        return worst;
    }

    /** Whether every live body is moving as little as a body at rest. */
    private static boolean slow(Corpse c) {
        for (RigidBody b : c.ragdoll.bodies) {
            // Any enabled part with squared speed above 1 makes the body not slow; angular
            // velocity is not checked.
            if (!b.disabled && b.vel.lengthSquared() > 1.0) return false;
        }
        return true;
    }

    /** Stop puppeting: end any glide, release the drives, restore the
     *  remembered drive parents that are still in the body's island, and
     *  hold the current pose. */
    private static void letGo(Corpse c, Owner o) {
        // A glide is ended and the settle timer reset even when the body is not puppeting.
        endGlide(c, o);
        o.settledSince = -1;
        if (!o.puppeting) return;
        o.puppeting = false;
        List<RigidBody> bodies = c.ragdoll.bodies;
        RigidBody[] parents = o.parents;
        o.parents = null;
        for (int i = 0; i < bodies.size(); i++) {
            RigidBody b = bodies.get(i);
            // Every part's drive is switched off whether or not it was driven.
            b.driveStrength = 0;
            b.driveDamping = -1;
            // A saved parent is restored only when the part count is unchanged, nothing set a
            // parent meanwhile, the body has tone, and that parent is still in the part's island.
            if (parents != null && parents.length == bodies.size()
                && b.driveParent == null && !c.toneless
                && parents[i] != null
                && Ragdoll.in(c.ragdoll.island(b), parents[i])) {
                b.driveParent = parents[i];
            }
        }
        c.holdCurrentPose();
    }

    /** Draw the poses this client streamed for its own bodies as boxes. */
    static void renderGhosts(PoseStack poseStack, MultiBufferSource buffers) {
        // Draws only bodies this client owns, from the ghost buffer sampled at now, and skips any
        // whose part count changed.
        if (!VisceralConfig.CLIENT.ghostStream.get() || OWNERS.isEmpty()) return;
        VertexConsumer vc = buffers.getBuffer(RenderType.lines());
        double now = RenderState.now();
        int me = me();
        for (Map.Entry<Integer, Owner> e : OWNERS.entrySet()) {
            Owner o = e.getValue();
            Corpse c = INDEX.get(e.getKey());
            PoseBuffer.Sample g = o.ownerId == me ? o.ghost.sample(now) : null;
            if (c == null || g == null
                || g.bones().size() != c.ragdoll.bodies.size()) continue;
            for (int i = 0; i < g.bones().size(); i++) {
                RemainsPose.Bone t = g.bones().get(i);
                // Disabled parts are skipped; each part is drawn with its own half extents in a
                // fixed colour.
                if ((t.flags() & 1) != 0) continue;
                DebugRenderer.box(vc, poseStack.last(),
                    new Vector3d(g.rx() + t.x(), g.ry() + t.y(), g.rz() + t.z()),
                    new Quaterniond(t.qx(), t.qy(), t.qz(), t.qw()),
                    c.ragdoll.bodies.get(i).halfExtents,
                    0.3f, 0.9f, 1.0f);
            }
        }
    }

}
