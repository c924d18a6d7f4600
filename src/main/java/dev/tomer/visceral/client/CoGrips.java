/*
 * Keeps the pins that other players' hands put on ragdolls simulated on this client, along with
 * the helper and pull counts those players report. onPacket sorts each report by kind. A grip
 * creates or refreshes a HandShare.Remote pin under REMOTE, keyed by body id and then by player
 * id. A let-go removes that pin and may fling the body. Kinds 2 and 3 stamp a Share into SHARES or
 * PULLS. frame must run once per frame to age out shares, drop pins whose body, part or report is
 * gone, and step the rest with the total carry on each body; clear resets all of this static
 * state.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.net.CoGripPacket;
import dev.tomer.visceral.physics.HandShare;
import dev.tomer.visceral.physics.RigidBody;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;

/**
 * Other players' hands on bodies simulated here.
 *
 * <p>Every remote hand on a body is a pin in its ragdoll, kept alive by the
 * {@link CoGripPacket}s that keep arriving for it. The same stream also reports how many
 * others are helping or pulling on a body and how much they carry, which is held here
 * until it stops arriving.
 */
final class CoGrips {

    private CoGrips() {}

    /** seconds without a report before a share is forgotten. */
    private static final double SHARE_FOR = 1.5;

    /** how many others are on a body, how much they carry, and when we heard. */
    private record Share(int others, double carry, double at) {}

    /** the remote helpers pulling one body, and the pin each of theirs is. */
    private static final class Hands {
        /**
         * the corpse these pins were added to, compared by identity so that a new corpse reusing
         * the same entity id is noticed.
         */
        final Corpse body;
        /**
         * keyed by the remote player's entity id; while a value is live, its pin is also in
         * body.ragdoll.pins.
         */
        final Map<Integer, HandShare.Remote> byPlayer = new HashMap<>();

        Hands(Corpse body) {
            this.body = body;
        }
    }

    /**
     * body entity id to the helpers on it; an entry goes once its last helper is gone, so an entry
     * here always has at least one hand after frame or letGo.
     */
    private static final Map<Integer, Hands> REMOTE = new HashMap<>();
    /**
     * kind 2 reports by body id: others counts the helpers and carry is what they hold, both
     * clamped at zero when stored.
     */
    private static final Map<Integer, Share> SHARES = new HashMap<>();
    /** bodies others are pulling on, and how hard. */
    private static final Map<Integer, Share> PULLS = new HashMap<>();

    /**
     * time of the previous frame call, or -1 before the first one, so the first step gets a dt of
     * 0.
     */
    private static double lastFrame = -1;

    static void onPacket(CoGripPacket p) {
        double now = RenderState.now();
        switch (p.kind()) {
            case 0 -> grip(p, now);
            case 1 -> letGo(p);
            // in a share report the part field is the helper count, so a negative count is stored
            // as 0.
            case 2 -> SHARES.put(p.bodyId(), new Share(
                    Math.max(0, p.part()), Math.max(0.0F, p.carry()), now));
            case 3 -> PULLS.put(p.bodyId(), new Share(
                    Math.max(0, p.part()), Math.max(0.0F, p.carry()), now));
            // unknown kinds are ignored, not treated as errors.
            default -> {}
        }
    }

    private static void grip(CoGripPacket p, double now) {
        Corpse c = BodyStream.bodyOf(p.bodyId());
        if (c == null || !BodyStream.movesHere(c)) return;             // not simulated here, or none at all

        // part indexes the ragdoll's bodies, so an out-of-range index or a non-finite position
        // would pin nothing real.
        if (p.part() < 0 || p.part() >= c.ragdoll.bodies.size() || !p.finite()) return;
        RigidBody part = c.ragdoll.bodies.get(p.part());
        if (part.disabled) return;                         // chopped off since we last looked.

        Hands hands = REMOTE.get(p.bodyId());
        // the identity check catches an entry left for an older corpse under a reused id.
        if (hands == null || hands.body != c) {
            if (hands != null) drop(hands);                // a different body behind the same id.
            hands = new Hands(c);
            REMOTE.put(p.bodyId(), hands);
        }

        // local is compared with the pin's own local point below, so it is the grip spot in the
        // part's frame, while at is where the hand is now.
        Vector3d at = new Vector3d(p.x(), p.y(), p.z());
        Vector3d local = new Vector3d(p.lx(), p.ly(), p.lz());
        HandShare.Remote r = hands.byPlayer.get(p.playerId());
        // if the pin we drove is not the one now anchoring them here, let go of it.
        if (r != null && (r.pin.body != part || r.pin.local.distanceSquared(local) > 1e-4
                || !c.ragdoll.pins.contains(r.pin))) {
            // a pin on another part, or one whose grip point moved more than 0.01 (squared 1e-4),
            // or one no longer in the ragdoll, is removed and replaced below.
            c.ragdoll.pins.remove(r.pin);
            r = null;
        }
        if (r == null) {
            r = new HandShare.Remote(part, local, at, p.carry(), now);
            hands.byPlayer.put(p.playerId(), r);
            c.ragdoll.addPin(r.pin);     // from here the simulation carries it
        } else {
            // the same pin is kept, and only its target, carry and last-heard time move.
            r.heard(at, p.carry(), now);
        }
        // waking makes a sleeping ragdoll respond to the new or moved pin.
        c.ragdoll.wake();
    }

    /** a player let go. if it is another player, their pin comes off and may fling the body. */
    private static void letGo(CoGripPacket p) {
        Minecraft mc = Minecraft.getInstance();
        // a let-go for our own player concerns the local drag, not any remote pin.
        if (mc.player != null && p.playerId() == mc.player.getId()) {
            // it is us. if the drag was not already cleaned up, it is now.
            if (CorpseDrag.heldId() == p.bodyId()) CorpseDrag.release();
            return;
        }

        Hands hands = REMOTE.get(p.bodyId());
        HandShare.Remote r = hands == null ? null : hands.byPlayer.remove(p.playerId());
        if (r == null) return;
        hands.body.ragdoll.pins.remove(r.pin);

        // in a let-go, the position fields carry the throw velocity; one with length under 0.001
        // (squared 1e-6) counts as a plain release with no fling.
        Vector3d v = new Vector3d(p.x(), p.y(), p.z());
        if (v.isFinite() && v.lengthSquared() > 1e-6 && BodyStream.movesHere(hands.body)) {
            HandShare.fling(hands.body.ragdoll, r.pin.body, v);
            hands.body.startFlight(RenderState.now());
            // a thrown body is flying, so keep it in its fast flight model at least this long.
            hands.body.fastFlightUntil = Math.max(hands.body.fastFlightUntil,
                    GrabThrows.fastUntil(hands.body.mainBody().vel.length(), RenderState.now()));
        }
        hands.body.ragdoll.wake();

        // an empty Hands is removed so that pulled reports false and a later grip builds a fresh
        // entry.
        if (hands.byPlayer.isEmpty()) REMOTE.remove(p.bodyId());
    }

    /**
     * Step every remote helper's hand on the corpse it is pulling on, and take down the
     * ones that are gone: the body is no longer simulated here, the part was chopped, the
     * pin broke, or the helper stopped telling us about it.
     */
    static void frame() {
        double now = RenderState.now();
        // dt is clamped to 0..0.1 so a stall cannot step the pins by a huge amount; for example, a
        // 0.3 gap steps as 0.1, and a clock going backwards steps as 0.
        double dt = lastFrame < 0 ? 0 : Math.max(0, Math.min(0.1, now - lastFrame));
        lastFrame = now;

        // shares age out even when there are no remote hands, which is why this runs before the
        // early return.
        SHARES.values().removeIf(s -> now - s.at > SHARE_FOR);
        PULLS.values().removeIf(s -> now - s.at > SHARE_FOR);
        if (REMOTE.isEmpty()) return;

        Iterator<Map.Entry<Integer, Hands>> it = REMOTE.entrySet().iterator();
        while (it.hasNext()) {
            Hands hands = it.next().getValue();
            Corpse c = hands.body;
            // a corpse that was invalidated, left the manager, or is no longer moved here loses
            // all of its pins at once.
            if (c.invalid || !RagdollManager.get().corpses().contains(c) || !BodyStream.movesHere(c)) {
                drop(hands);
                it.remove();
                continue;
            }

            // a report that stopped coming is a helper who left or a packet that died:
            // take down the pin it kept.
            hands.byPlayer.values().removeIf(r -> {
                boolean off = r.stale(now) || r.pin.broken
                        || r.pin.body.disabled || !c.ragdoll.pins.contains(r.pin);
                if (off) c.ragdoll.pins.remove(r.pin);
                return off;
            });
            // no drop is needed here, because each removed remote already took its pin out above.
            if (hands.byPlayer.isEmpty()) {
                it.remove();
                continue;
            }

            // how much is pulling in total: ours, if we hold it, and each helper's.
            double together = CorpseDrag.holds(c) ? CorpseDrag.carry() : 0;
            for (HandShare.Remote r : hands.byPlayer.values()) together += r.carry;

            for (HandShare.Remote r : hands.byPlayer.values()) {
                r.step(c.ragdoll, together, now, dt);
            }
            c.ragdoll.wake();
        }
    }

    /**
     * removes every pin of these hands from their body's ragdoll and empties the map; the caller
     * decides whether the REMOTE entry itself goes.
     */
    private static void drop(Hands hands) {
        for (HandShare.Remote r : hands.byPlayer.values()) hands.body.ragdoll.pins.remove(r.pin);
        hands.byPlayer.clear();
    }

    /** how many others are on {@code id}, as they told us. {@code 0} means there are none. */
    static int others(int id) {
        Share s = SHARES.get(id);
        return s == null ? 0 : s.others;
    }

    /** how much their hands carry, summed. */
    static double othersCarry(int id) {
        Share s = SHARES.get(id);
        return s == null ? 0 : s.carry;
    }

    /** how many others are pulling on {@code id}, as they said. */
    static int othersPulling(int id) {
        Share s = PULLS.get(id);
        return s == null ? 0 : s.others;
    }

    /** how much of the pull their hands are taking. */
    static double othersRatio(int id) {
        Share s = PULLS.get(id);
        return s == null ? 0 : s.carry;
    }

    static boolean pulled(Corpse c) {
        Hands hands = REMOTE.get(c.entity.getId());
        // like grip, this compares corpses by identity, so a stale entry for another corpse under
        // the same id does not count.
        return hands != null && hands.body == c && !hands.byPlayer.isEmpty();
    }

    static void clear() {
        for (Hands hands : REMOTE.values()) drop(hands);
        REMOTE.clear();
        SHARES.clear();
        PULLS.clear();
        // resetting the clock makes the next frame start again with a dt of 0.
        lastFrame = -1;
    }
}
