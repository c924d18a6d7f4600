/*
 * Turns nearby giants into moving solid boxes that the client's ragdolls can collide with. tick
 * runs once per game tick and picks the giants worth using, either a corpse's ragdoll or a living
 * giant's built hit parts, but only when some other corpse, loose debris or active ragdoll is
 * near. frame runs once per drawn frame: it places a reused MovingBox for each body or part,
 * easing built parts between last tick and this one, and records for each ragdoll the largest body
 * size it carries. The physics then calls span for each sub-step and stepped after the last, so
 * each box sweeps its motion since the previous frame. All state is static, and clear empties it
 * all together.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.physics.MovingBox;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.size.GiantStand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Giants as solid ground for the client's ragdolls: their boxes, collected each tick and swept
 * frame by frame.
 */
final class GiantSolids {

    /** How far around a giant's reach a body still counts as near. */
    static final double NEAR = 4.0;
    /** The most speed a box may carry a body at, per unit of the giant's scale. */
    static final double MOST_SPEED = 3.0;

    /**
     * One giant's boxes: from a ragdoll, or from the parts a {@link GiantStand.Surface} brings.
     */
    private static final class Source {
        /**
         * Either a Corpse or the giant entity; it is also the key in KEPT and the owner stamped on
         * this source's boxes and ragdolls.
         */
        final Object key;
        /** This giant's height and scale. */
        final double height, scale;
        /** The ragdoll whose bodies are the boxes, or none when a {@link GiantStand.Surface} brings its own parts. */
        @Nullable Ragdoll live;
        /** The parts: this tick's, and last tick's to smooth them against. */
        @Nullable List<HitShapes.WorldBox> now, was;
        /** The ragdolls that belong to this giant. */
        final List<Ragdoll> own = new ArrayList<>(3);

        Source(Object key, double height, double scale) {
            this.key = key;
            this.height = height;
            this.scale = scale;
        }
    }

    /**
     * Rebuilt by tick and read by frame; every frame between two ticks reuses the same sources.
     */
    private static final List<Source> SOURCES = new ArrayList<>();

    /** Last tick's parts, to smooth against. */
    private static final Map<Object, List<HitShapes.WorldBox>> LAST = new HashMap<>();
    /** One sweeper per body, kept: allocated once and re-placed. */
    private static final Map<Object, MovingBox[]> KEPT = new HashMap<>();

    /**
     * Refilled every frame, but the MovingBox objects come from KEPT, so the same box object
     * returns frame after frame.
     */
    private static final List<MovingBox> BOXES = new ArrayList<>();
    /** {@link #BOXES} together with the jaws' boxes. {@link #BOXES} is what stands and slides. */
    private static final List<MovingBox> MERGED = new ArrayList<>();
    /**
     * Each ragdoll owned by a collected giant, mapped to the largest size it may carry; read by
     * solidFor and keyed by identity.
     */
    private static final Map<Ragdoll, Double> GIANTS = new IdentityHashMap<>();

    private GiantSolids() {
    }

    /** Forgets everything. */
    static void clear() {
        SOURCES.clear();
        LAST.clear();
        KEPT.clear();
        BOXES.clear();
        MERGED.clear();
        GIANTS.clear();
    }

    /** What was collected, as sweepers: {@link #span} sets their sweep and {@link #stepped} rests them. */
    static List<MovingBox> boxes() {
        return BOXES;
    }

    /** Every solid box: the bodies' and the jaws'. */
    static List<MovingBox> merged() {
        return MERGED;
    }

    /**
     * Whether a giant's body is solid for a ragdoll of that size: only up to the most size the
     * giant carries.
     */
    static boolean solidFor(@Nullable Ragdoll giant, double size) {
        if (GIANTS.isEmpty() || giant == null) {
            return false;
        }
        Double most = GIANTS.get(giant);
        // A size exactly at the limit counts: a giant 10 tall has a limit of 5, so size 5 is solid
        // and 5.1 is not.
        return most != null && size <= most;
    }

    /** Whether any giants were collected this frame. */
    static boolean any() {
        return !GIANTS.isEmpty();
    }

    /**
     * Run once a tick: picks the giants that may be stood on and that have a body near them.
     * Nothing is placed until a frame draws.
     */
    static void tick(ClientLevel level, GiantStand.Floors now) {
        SOURCES.clear();
        RagdollManager rm = RagdollManager.get();
        // No giants, or no bodies to stand on them: the smoothing history goes too.
        if (now.isEmpty() || (rm.corpses().isEmpty() && rm.loose.isEmpty() && ActiveRagdolls.isEmpty())) {
            // With LAST dropped here, the next built parts start without easing.
            LAST.clear();
            return;
        }

        // Next tick's smoothing history. Only giants whose built parts are used this tick go in,
        // so a giant missing for one tick loses its easing.
        Map<Object, List<HitShapes.WorldBox>> next = new HashMap<>();
        for (GiantStand.Surface s : now.surfaces()) {
            LivingEntity g = s.giant();
            Source src = new Source(s.key(), s.height(), s.scale());
            if (s.key() instanceof Corpse c) {
                // Skipped while the corpse is gone or out of collision.
                boolean parked = c.invalid || c.outOfCollision;
                if (parked) {
                    continue;
                }
                // A corpse source uses its own ragdoll bodies as boxes, and its debris counts as
                // part of the giant too.
                src.live = c.ragdoll;
                src.own.add(c.ragdoll);
                src.own.add(c.debris);
            } else if (g != null) {
                // A living giant that already has a usable corpse is taken from that corpse
                // instead of from hit parts.
                Corpse c = rm.corpseOf(g);
                if (c != null && !c.invalid && !c.outOfCollision) {
                    src.live = c.ragdoll;
                    src.own.add(c.ragdoll);
                    src.own.add(c.debris);
                } else if (s.built()) {
                    src.now = s.parts();
                    // LAST is keyed by the entity, so parts are eased only against the previous
                    // tick's parts of the same giant.
                    src.was = LAST.get(g);
                    next.put(g, s.parts());
                } else {
                    // Not built yet: asked for only when a body is near.
                    AABB body = s.reach().inflate(NEAR);
                    // Runs the same nearness test as below before anything is built. The giant is
                    // requested through GiantStand.want only if another body is within reach, and
                    // it is skipped this tick either way.
                    boolean ours = false;
                    for (Corpse other : rm.corpses()) {
                        RigidBody main = other.invalid || other == s.key() || other.entity == s.key()
                            ? null : other.mainBody();
                        if (main != null && body.contains(main.pos.x, main.pos.y, main.pos.z)) {
                            ours = true;
                            break;
                        }
                    }
                    if (!ours) {
                        for (RagdollManager.Loose l : rm.loose) {
                            Vector3d p = l.debris.bodies.isEmpty() ? null : l.debris.bodies.get(0).pos;
                            if (p != null && body.contains(p.x, p.y, p.z)) {
                                ours = true;
                                break;
                            }
                        }
                    }
                    if (!ours) {
                        for (ActiveRagdolls.Active a : ActiveRagdolls.all()) {
                            if (a.entity != s.key() && body.intersects(a.entity.getBoundingBox())) {
                                ours = true;
                                break;
                            }
                        }
                    }
                    if (ours) {
                        GiantStand.want(level, g);
                    }
                    continue;
                }
                if (ActiveRagdolls.has(g)) {
                    // The giant's own active ragdoll belongs to it too.
                    src.own.add(ActiveRagdolls.get(g).rig.ragdoll);
                }
            } else {
                // A surface that is neither a corpse nor has an entity gives no boxes.
                continue;
            }
            // Only giants with a body near them are solid.
            AABB body = s.reach();
            // Near means within NEAR of the giant's reach: another corpse's main body or a loose
            // piece's first body inside the box, or an active ragdoll's bounding box touching it.
            // The giant's own corpse and entity are left out.
            AABB reach = body.inflate(NEAR);
            boolean near = false;
            for (Corpse c : rm.corpses()) {
                if (c.invalid || c == src.key || c.entity == src.key) {
                    continue;
                }
                RigidBody parked = c.mainBody();
                if (parked != null && reach.contains(parked.pos.x, parked.pos.y, parked.pos.z)) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                for (RagdollManager.Loose l : rm.loose) {
                    if (l.debris.bodies.isEmpty()) {
                        continue;
                    }
                    Vector3d p = l.debris.bodies.get(0).pos;
                    if (reach.contains(p.x, p.y, p.z)) {
                        near = true;
                        break;
                    }
                }
            }
            if (!near) {
                for (ActiveRagdolls.Active a : ActiveRagdolls.all()) {
                    if (a.entity != src.key && reach.intersects(a.entity.getBoundingBox())) {
                        near = true;
                        break;
                    }
                }
            }
            if (!near) {
                continue;
            }

            SOURCES.add(src);
        }
        // Replaced rather than merged, so history from an earlier tick never survives.
        LAST.clear();
        LAST.putAll(next);
    }

    /**
     * Rebuilds the boxes for this frame, easing built parts between last tick's place and this
     * tick's.
     */
    static void frame(float partial) {
        BOXES.clear();
        MERGED.clear();
        GIANTS.clear();
        if (SOURCES.isEmpty()) {
            KEPT.clear();
            return;
        }

        Set<Object> seen = new HashSet<>();
        Vector3d c = new Vector3d();
        Quaterniond q = new Quaterniond();
        for (Source src : SOURCES) {
            // A live ragdoll gives one box per body and built parts give one per part; tick sets
            // only one of the two for each source.
            int n = src.live != null ? src.live.bodies.size() : src.now == null ? 0 : src.now.size();
            if (n == 0) {
                continue;
            }
            MovingBox[] kept = KEPT.get(src.key);
            // A changed count replaces the old sweepers, since box i must stay tied to body or
            // part i.
            boolean fresh = kept == null || kept.length != n;
            if (fresh) {
                kept = new MovingBox[n];
                for (int i = 0; i < n; i++) {
                    kept[i] = new MovingBox();
                }
                KEPT.put(src.key, kept);
            }
            // Bodies up to half the giant's height may stand on it.
            double most = src.height * 0.5;
            // Scales with the giant but never falls below MOST_SPEED: scale 4 gives 12 and scale
            // 0.5 gives 3.
            double speed = MOST_SPEED * Math.max(1.0, src.scale);
            // Easing needs last tick's list to line up index by index with this tick's; otherwise
            // parts go straight to this tick's place.
            boolean ease = src.was != null && src.now != null && src.was.size() == n;
            // A player with solid jaws has its head in JawSolids instead.
            boolean jaws = src.key instanceof Player pl
                && JawSolids.solid(pl);
            for (int i = 0; i < n; i++) {
                MovingBox box = kept[i];
                // Only built parts are checked for a region here, so a live ragdoll's head is
                // never skipped.
                if (jaws && src.now != null
                    && src.now.get(i).region() == BodyRegion.HEAD) {
                    continue;
                }
                if (src.live != null) {
                    RigidBody b = src.live.bodies.get(i);
                    if (b.disabled) {
                        // Skipped bodies keep their slot in kept, so the indices still match on
                        // the next frame.
                        continue;
                    }
                    box.place(b.pos, b.rot, b.halfExtents);
                } else {
                    HitShapes.WorldBox to = src.now.get(i);
                    if (ease) {
                        HitShapes.WorldBox from = src.was.get(i);
                        from.center().lerp(to.center(), partial, c);
                        from.rot().slerp(to.rot(), partial, q);
                        // Centers are lerped and rotations slerped by partial, while the half
                        // extents are this tick's as given.
                        box.place(c, q, to.half());
                    } else {
                        box.place(to.center(), to.rot(), to.half());
                    }
                }
                if (fresh) {
                    // First sight: last frame's place is this one's, nothing moved.
                    box.still();
                }
                box.owner = src.key;
                box.mostSize = most;
                box.mostSpeed = speed;
                // Whole until the first step says otherwise.
                box.span(0.0, 1.0);
                BOXES.add(box);
            }
            for (Ragdoll r : src.own) {
                // Every ragdoll of this giant gets the same carry limit as its boxes.
                r.solidOwner = src.key;
                GIANTS.put(r, most);
            }
            // Only sources with at least one slot reach this point, so a source with no bodies
            // loses its kept sweepers below.
            seen.add(src.key);
        }
        // The sweepers of giants no longer here are forgotten.
        KEPT.keySet().retainAll(seen);
        // The jaw boxes come first; span and stepped touch only BOXES, never these.
        MERGED.addAll(JawSolids.boxes());
        MERGED.addAll(BOXES);
    }

    /** Sets the boxes' sweep to step {@code i} of {@code n}. */
    static void span(int i, int n) {
        // A zero n counts as one step, and both ends are clamped to 1. With n = 4, step 1 spans
        // 0.25 to 0.5, and any i of 4 or more spans 1 to 1.
        int all = Math.max(1, n);
        for (MovingBox b : BOXES) {
            b.span(Math.min(1.0, (double) i / all), Math.min(1.0, (double) (i + 1) / all));
        }
    }

    /** The steps are done and the boxes rest. */
    static void stepped() {
        // Makes each box's current place its previous one, so the next frame's sweep starts from
        // here.
        for (MovingBox b : BOXES) {
            b.still();
        }
    }
}
