/*
 * Tracks projectiles lodged in living entities, ragdoll corpses or walls on the client, and draws
 * them at their lodged pose. A hit on a living entity adds an unconfirmed record. tick keeps that
 * record only if the projectile entity was removed a couple of ticks later, then plays gore and
 * attaches it to an existing corpse. Each frame, onPosed ties living records to a drawn model
 * part; onCorpseCreated moves them onto ragdoll rigid bodies, and tryPin may nail the body to a
 * wall behind it. Flying projectiles and server shot paths are also swept against corpses here,
 * sharing ALL, HIDDEN and the hit-tracking maps across these static methods.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.draw.PoseDriver;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.compat.TaczCalibre;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.ArrowAim;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.ShotPathPacket;
import dev.tomer.visceral.physics.Pin;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Rays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Static-only; every method reads and writes the same static list of records and maps below.
 */
public final class StuckProjectiles {

    private StuckProjectiles() {
    }

    /**
     * Both config switches must be on; with either off no record is created, though onHit still
     * records the struck entity first.
     */
    static boolean enabled() {
        return VisceralConfig.CLIENT.stickyProjectiles.get() && VisceralConfig.CLIENT.ragdollsEnabled.get();
    }

    /**
     * Only arrow-family entities stick. Tridents are AbstractArrow too, so onHit accepts them,
     * while the corpse sweep excludes them separately. Null is not an instance, so it gives false.
     */
    public static boolean sticks(@Nullable Entity projectile) {
        return projectile instanceof AbstractArrow;
    }

    /**
     * True for projectiles the corpse sweep has taken over as stickers; HIDDEN is filled only
     * there and emptied only by clear.
     */
    public static boolean isHidden(Entity entity) {
        return HIDDEN.contains(entity);
    }

    /**
     * Unconfirmed records don't count, so a fresh hit reports nothing until tick has seen the
     * projectile removed. Corpse and pinned records have host null and never match.
     */
    public static boolean hasAny(Entity host) {
        for (var s : ALL) {
            if (s.host == host && s.confirmed) return true;
        }
        return false;
    }

    // how far past the entry point a projectile sits for its impact speed, clamped to [0.08, 0.24]
    static double embedFor(double speed) {
        // Linear in speed: 40 gives 0.06 + 0.1 = 0.16, 80 would give 0.26 and is capped to 0.24,
        // and 5 gives 0.0725, raised to 0.08.
        return Math.max(0.08, Math.min(0.24, 0.06 + speed * 0.0025));
    }

    // how far beyond the exit point a wall is searched for to pin a corpse to
    private static final double PIN_REACH = 0.75;

    // most stickers kept on one living host
    private static final int MAX_PER_HOST = 12;

    // past this the oldest stickers are dropped
    private static final int MAX_TOTAL = 200;

    /**
     * One lodged projectile, in one of three modes: worldBound (fixed world pos and dir), on a
     * corpse (body-local pos and dir), or living (host plus part-local pos and dir);
     * currentTransform checks them in that order.
     */
    private static final class Stuck {
        final Entity projectile;

        /**
         * World-space entry point; the vector itself is mutable, and bindToPart overwrites it with
         * the point found on the part's box.
         */
        final Vector3d entry;

        /**
         * Unit travel direction in world space, normalised in onHit and taken from the travelled
         * segment in the sweep.
         */
        final Vector3d dir;

        /**
         * Time of the hit in the caller's now units; attachToCorpse compares the age against 1.5
         * to decide if this was the killing shot.
         */
        final double born;

        /**
         * Every construction here passes true, so only the 1.5 age window limits pinning.
         */
        final boolean killingCandidate;

        // where the shot came from; only used while it is close to the entry. Null when the hit
        // carried no origin
        @Nullable
        Vector3d rayFrom;

        // how far the projectile sits past the entry point, from its speed (embedFor)
        double embed = StuckProjectiles.embedFor(40.0);

        // the living entity it sticks in; cleared once it moves onto a corpse
        @Nullable LivingEntity host;

        // ticks to wait before checking that the projectile was really consumed by the hit
        int confirmTicks = 2;

        /**
         * Set by tick after the wait, or at once for stickers made by the corpse sweep; render,
         * aiming and hasAny ignore unconfirmed records.
         */
        boolean confirmed;

        // false suppresses gore for this sticker
        boolean bleeds = true;

        // frame before which drawing is not retried after a failure; the wait grows with each failure
        long retryFrame;

        /**
         * Number of failed draws; render shifts the retry wait by it, capped at 6 doublings.
         */
        int renderFails;

        /**
         * Opaque key of the struck model part, used to look up its posed transform, its bounds
         * and, on a corpse, its rig binding.
         */
        @Nullable
        Object part;

        // the model the part was picked from; a different model forces a re-pick
        @Nullable
        PoseModel partModel;

        /**
         * Arrow position in the part's local space, so it follows the part as it animates.
         */
        final Vector3d partPos = new Vector3d();

        /**
         * Unit direction in the part's local space.
         */
        final Vector3d partDir = new Vector3d();

        // the part's camera-relative transform from the last frame it was drawn
        final Matrix4f lastPartWorld = new Matrix4f();

        /**
         * Camera position when lastPartWorld was recorded; since that matrix is camera-relative,
         * adding this gives world space even after the camera moves.
         */
        final Vector3d lastCam = new Vector3d();

        /**
         * Frame of the last recorded pose; -1 until the part has been drawn once, which makes
         * attachToCorpse use the raw entry point instead.
         */
        long seenFrame = -1;

        // set once the sticker is attached to a ragdoll body
        @Nullable Corpse corpse;
        /**
         * The ragdoll body the sticker rides on; onBodyDestroyed drops records holding it unless
         * they are pinned.
         */
        @Nullable RigidBody body;

        /**
         * Position in the body's local frame, turned back to world each frame from the body's
         * render pose.
         */
        final Vector3d bodyPos = new Vector3d();

        /**
         * Unit direction in the body's local frame.
         */
        final Vector3d bodyDir = new Vector3d();

        // pinned into a wall: drawn at a fixed world transform
        boolean worldBound;

        /**
         * Fixed world position for a pinned sticker, 0.05 in front of the wall hit point.
         */
        final Vector3d worldPos = new Vector3d();

        final Vector3d worldDir = new Vector3d();

        /**
         * The constraint added to the ragdoll; unpin removes it from the corpse's pin list.
         */
        @Nullable
        Pin pin;

        /**
         * Host, corpse, body and embed are filled in afterwards by the creating method; entry and
         * dir are kept by reference, not copied.
         */
        Stuck(Entity projectile, Vector3d entry, Vector3d dir, double born, boolean killingCandidate) {
            this.projectile = projectile;
            this.entry = entry;
            this.dir = dir;
            this.born = born;
            this.killingCandidate = killingCandidate;
        }
    }

    /**
     * Insertion-ordered, so index 0 is the oldest record and the first dropped by add's MAX_TOTAL
     * trim.
     */
    private static final List<Stuck> ALL = new ArrayList<>();
    /**
     * Built on an EntityMaps.weakIdentity map, the same factory as LAST_POS and STRUCK_LIVING.
     */
    private static final Set<Entity> HIDDEN = Collections.newSetFromMap(EntityMaps
            .<Entity, Boolean>weakIdentity());

    /**
     * Each projectile's position from the previous sweep, giving the segment it travelled since;
     * cleared whenever no corpse exists.
     */
    private static final Map<Entity, Vec3> LAST_POS = EntityMaps.weakIdentity();

    /**
     * Handles a projectile damaging a living entity; the record it adds stays unconfirmed until
     * tick sees the projectile removed. bleeds is stored and later gates both the confirm gore and
     * the wet pull-out.
     */
    static void onHit(LivingEntity target, Entity projectile, HitInfo hit, double now, boolean bleeds) {
        // remembered so the projectile does not hit this entity's corpse as well
        STRUCK_LIVING.put(projectile, target);
        // The struck entity is recorded before these checks, so both sweeps skip its corpse even
        // for projectiles that never stick.
        if (!enabled() || !sticks(projectile)) {
            return;
        }
        var dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
        // A missing, non-finite or near-zero hit direction falls back to the projectile's motion;
        // a squared length of 1.0E-8 is a length of 1.0E-4.
        if (!dir.isFinite() || dir.lengthSquared() < 1.0E-8) {
            var v = projectile.getDeltaMovement();
            dir.set(v.x, v.y, v.z);
        }
        // Both sources are zero: there is no direction to embed along, so nothing is recorded.
        if (dir.lengthSquared() < 1.0E-8) {
            return;
        }
        dir.normalize();
        // already ours: a second damage event for the same arrow must not embed it twice
        for (var s : ALL) {
            if (s.projectile == projectile) {
                return;
            }
        }
        var entry = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
        var s = new Stuck(projectile, entry, dir, now, true);
        s.host = target;
        s.bleeds = bleeds;
        // With no origin, bindToPart casts from one block back along dir.
        if (hit.rayOrigin() != null) {
            s.rayFrom = new Vector3d(hit.rayOrigin().x, hit.rayOrigin().y, hit.rayOrigin().z);
        }
        // The hit's speed is used if positive, otherwise per-tick motion times 20 ticks per
        // second; for example 2 per tick gives 40 and an embed of 0.16.
        var speed = hit.projectileSpeed() > 0 ? hit.projectileSpeed()
                : projectile.getDeltaMovement().length() * 20.0;
        s.embed = embedFor(speed);
        add(s);
    }

    /**
     * Rejects the new record when its host already has MAX_PER_HOST (12) records, unconfirmed ones
     * included; corpse stickers have host null and skip that cap. The total cap instead evicts
     * from the front, so a 201st record removes the oldest.
     */
    private static void add(Stuck s) {
        int onHost = 0;
        for (var other : ALL) {
            if (other.host != null && other.host == s.host) onHost++;
        }
        if (onHost >= MAX_PER_HOST) return;
        ALL.add(s);
        while (ALL.size() > MAX_TOTAL) ALL.remove(0);
    }

    /** Records where each sticker's part of the model was drawn this frame. */
    static void onPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        // The posed-part map is fetched lazily, only if some record belongs to this entity, so
        // entities with no stickers cost nothing here.
        Map<Object, Matrix4f> world = null;
        for (var s : ALL) {
            // Corpse and pinned records follow their body or world transform, not the living pose.
            if (s.host != entity || s.corpse != null || s.worldBound) continue;
            if (world == null) {
                world = PoseWorldCache.get(entity, info, entityFrame);
            }
            // A record is bound the first time, and rebound when the entity is posed with a
            // different model instance, compared by reference.
            if (s.part == null || s.partModel != info) {
                bindToPart(s, info, world);
            }
            var m = s.part == null ? null : world.get(s.part);
            // a part that is neither shown nor drawn as voxels counts as unseen
            if (m != null && !info.isShown(s.part) && !VoxelDamage.drawnAsVoxels(s.part)) m = null;
            // When the part is unseen the previous pose is kept and seenFrame lags, which
            // currentTransform treats as not drawable this frame.
            if (m != null) {
                s.lastPartWorld.set(m);
                s.lastCam.set(RenderState.cam);
                s.seenFrame = RenderState.frame;
            }
        }
    }

    /**
     * Works in camera-relative floats, matching the posed matrices, then stores the result in
     * part-local space and converts the entry back to world. With no part or no bounds the record
     * is left untouched, so onPosed tries again on the next pose.
     */
    private static void bindToPart(Stuck s, PoseModel info, Map<Object, Matrix4f> world) {
        // cast from the shot's origin when it is near the entry, otherwise from one block back
        // along the travel direction
        Vector3d from = s.rayFrom != null && s.rayFrom.distanceSquared(s.entry) < 64.0 ? s.rayFrom
                : new Vector3d(s.entry).fma(-1.0, s.dir);
        // Near means within 8 blocks (64 squared). Positions are made camera-relative before the
        // float cast, which keeps precision far from the world origin.
        var origin = new Vector3f(
                (float) (from.x - RenderState.cam.x),
                (float) (from.y - RenderState.cam.y),
                (float) (from.z - RenderState.cam.z));
        var dir = new Vector3f((float) s.dir.x, (float) s.dir.y, (float) s.dir.z);
        // the entry point also takes part in choosing the part
        var entryCam = new Vector3f(
                (float) (s.entry.x - RenderState.cam.x),
                (float) (s.entry.y - RenderState.cam.y),
                (float) (s.entry.z - RenderState.cam.z));
        var part = PartPick.pick(info, world, origin, dir, entryCam);
        // bounds holds min x, y, z at 0..2 and max x, y, z at 3..5, as the centre and clamp below
        // read it.
        var bounds = part == null ? null : info.bounds(part);
        if (bounds == null) return;

        var m = world.get(part);
        // inv maps camera-relative space into the part's local box space.
        var inv = new Matrix4f(m).invert();
        var lo = inv.transformPosition(origin, new Vector3f());
        var ldRaw = inv.transformDirection(dir, new Vector3f());
        // ldRaw is not normalised: an affine map sends origin + t·dir to lo + t·ldRaw, so the t
        // found in local space is reused unchanged on the camera-space ray; a negative t means a
        // miss.
        float t = PartPick.slab(lo, ldRaw, bounds);
        Vector3f entryWorld;
        if (t >= 0) {
            entryWorld = new Vector3f(origin).fma(t, dir);
        } else {
            // the ray misses the box: take the point on the line nearest the part's centre,
            // clamped into the box
            var centre = m.transformPosition(new Vector3f(bounds[0] + bounds[3], bounds[1] + bounds[4],
                    bounds[2] + bounds[5]).mul(0.5f), new Vector3f());
            // Projection of the centre onto the ray; dir is unit length, so this is a distance
            // along it.
            float along = new Vector3f(centre).sub(origin).dot(dir);
            var onLine = inv.transformPosition(new Vector3f(origin).fma(along, dir), new Vector3f());
            onLine.set(Math.max(bounds[0], Math.min(bounds[3], onLine.x)),
                    Math.max(bounds[1], Math.min(bounds[4], onLine.y)),
                    Math.max(bounds[2], Math.min(bounds[5], onLine.z)));
            entryWorld = m.transformPosition(onLine, new Vector3f());
        }
        // the projectile sits embed past the entry
        var arrowWorld = new Vector3f(entryWorld).fma((float) s.embed, dir);
        var lp = inv.transformPosition(arrowWorld, new Vector3f());
        // The local direction is normalised here, unlike ldRaw; currentLivingTransform normalises
        // again after mapping back.
        var ld = inv.transformDirection(dir, new Vector3f()).normalize();
        s.part = part;
        s.partModel = info;
        s.partPos.set(lp.x, lp.y, lp.z);
        s.partDir.set(ld.x, ld.y, ld.z);
        // entry becomes the world point on the box surface, which the later gore spray and
        // attachToCorpse's fallbacks then use.
        s.entry.set(entryWorld.x + RenderState.cam.x, entryWorld.y + RenderState.cam.y,
                entryWorld.z + RenderState.cam.z);
    }

    /** Moves the confirmed stickers of a dying entity onto its corpse. */
    static void onCorpseCreated(LivingEntity entity, Corpse corpse, double now) {

        // Unconfirmed records are left alone here; tick attaches them when it confirms them, if
        // corpseOf returns a usable corpse by then.
        for (var s : new ArrayList<>(ALL)) {
            if (s.host != entity || s.corpse != null || s.worldBound) {
                continue;
            }
            if (s.confirmed) {
                attachToCorpse(s, corpse, now);
                if (s.corpse == null) ALL.remove(s);
            }
        }
    }

    /**
     * Moves a record into the local frame of one ragdoll body, preferring the body bound to the
     * struck part, then a raycast hit, then the nearest body; with no body the record is dropped.
     */
    private static void attachToCorpse(Stuck s, Corpse corpse, double now) {
        var pos = new Vector3d();
        var dir = new Vector3d();
        RigidBody body = null;
        // the struck part is known: use the rigid body bound to it
        if (s.part != null && s.seenFrame >= 0) {
            // pos and dir come from the last drawn living pose, so the arrow starts where it was
            // last seen.
            currentLivingTransform(s, pos, dir);
            // The rig binding is used only when the corpse's rig uses the same model instance the
            // part was picked from.
            if (corpse.rig != null && s.partModel == corpse.rig.info) {
                var binding = corpse.rig.bindings.get(s.part);
                if (binding != null && !binding.body().disabled) {
                    body = binding.body();
                }
            }
        } else {
            // Never posed: the raw entry pushed embed along dir.
            pos.set(s.entry).fma(s.embed, s.dir);
            dir.set(s.dir);
        }
        if (body == null) {
            // fallback: cast from just before the entry point, else the closest body
            var t = new double[1];
            // Casting from half a block before the entry starts the ray outside the body; the
            // arrow is then placed embed past the hit, so t 0.4 with embed 0.16 puts it 0.56 past
            // from.
            var from = new Vector3d(s.entry).fma(-0.5, s.dir);
            body = corpse.ragdoll.raycast(from, s.dir, t);
            if (body != null) {
                pos.set(from).fma(t[0] + s.embed, s.dir);
            } else {
                // closestBody gets pos as computed above, either the posed position or entry plus
                // embed.
                body = corpse.ragdoll.closestBody(pos);
            }
        }
        if (body == null) {
            // left without a corpse; the caller drops the record
            return;
        }
        // With host cleared, per-host counting, hasAny, forget and the living branch of
        // currentTransform no longer see this record.
        s.host = null;
        s.corpse = corpse;
        s.body = body;
        body.worldToLocal(pos, s.bodyPos);
        body.rot.transformInverse(dir, s.bodyDir).normalize();
        // only a recent shot counts as the killing shot and may pin the body to a wall
        var killingShot = s.killingCandidate && now - s.born < 1.5;
        if (killingShot && VisceralConfig.CLIENT.pinning.get()) {
            tryPin(s, corpse, body);
        }
    }

    /** Looks for a wall behind the round; finding one nails the body to it. */
    private static void tryPin(Stuck s, Corpse corpse, RigidBody body) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Starts from the arrow's world point using the body's pos and rot directly, not the
        // interpolated render pose.
        var p = body.localToWorld(s.bodyPos, new Vector3d());
        var d = body.rot.transform(new Vector3d(s.bodyDir)).normalize();
        // find the exit point by casting back at the body from beyond it
        var far = new Vector3d(p).fma(3.0, d);
        // 3 blocks past the arrow point is the start of the backward cast; a negative tBack means
        // it missed the body, so there is no exit point and no pin.
        double tBack = body.raycast(far, new Vector3d(d).negate());
        if (tBack < 0) {
            return;
        }
        // w is the exit point on the body's far surface.
        var w = new Vector3d(far).fma(-tBack, d);
        var from = new Vec3(w.x, w.y, w.z);
        var to = from.add(d.x * PIN_REACH, d.y * PIN_REACH, d.z * PIN_REACH);
        // Only block colliders within PIN_REACH (0.75) past the exit count; entities and fluids
        // are ignored.
        var hit = level.clip(Rays.noEntity(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        var loc = hit.getLocation();
        // From here the arrow is drawn at a fixed world transform and no longer follows the body.
        s.worldBound = true;
        // drawn slightly in front of the wall surface
        s.worldPos.set(loc.x - d.x * 0.05, loc.y - d.y * 0.05, loc.z - d.z * 0.05);
        s.worldDir.set(d);
        // the nail holds the body just inside its exit point
        var nail = new Vector3d(w).fma(-0.04, d);
        // The pin gets the nail both in the body's local frame and as a world point.
        s.pin = new Pin(body, body.worldToLocal(nail, new Vector3d()), nail);
        corpse.ragdoll.addPin(s.pin);
        corpse.ragdoll.wake();
        // Spray from the exit point along d, at strength 4.0 against 2.5 for a normal entry.
        GoreEffects.spray(new Vec3(w.x, w.y, w.z), new Vec3(d.x, d.y, d.z), corpse.gore, 4.0);
    }

    /**
     * Runs per client tick: counts down confirmation, drops records whose host or corpse is gone,
     * then sweeps flying projectiles against corpses.
     */
    static void tick(double now) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        var it = ALL.iterator();
        while (it.hasNext()) {
            var s = it.next();
            if (!s.confirmed) {
                // confirmTicks starts at 2, so the check happens on the second tick after the hit.
                if (--s.confirmTicks > 0) {
                    continue;
                }
                // still in the world after the wait: it did not stick
                if (!s.projectile.isRemoved()) {
                    it.remove();
                    continue;
                }
                s.confirmed = true;
                confirmEffects(s);
                // the host already became a corpse: attach right away
                var c = s.host == null ? null : RagdollManager.get().corpseOf(s.host);
                // Knockdown and invalid corpses are skipped; such a record stays on the living
                // host.
                if (c != null && !c.knockdown && !c.invalid) {
                    attachToCorpse(s, c, now);
                    if (s.corpse == null) it.remove();
                }
                continue;
            }
            // A record on an invalid corpse goes, pinned or not.
            if (s.corpse != null && s.corpse.invalid) {
                it.remove();
                continue;
            }
            // host gone without leaving a corpse
            if (s.corpse == null && !s.worldBound && s.host != null && s.host.isRemoved()
                    && RagdollManager.get().corpseOf(s.host) == null) {
                it.remove();
            }
        }
        if (VisceralConfig.CLIENT.ragdollsEnabled.get()) {
            hitCorpsesWithFlyingArrows(level, now);
        }
    }

    /**
     * Plays the entry gore once a hit is confirmed: a spray back out of the wound and a drip whose
     * source is re-read through currentTransform.
     */
    private static void confirmEffects(Stuck s) {
        if (s.host == null) {
            return;
        }
        if (!s.bleeds) {
            return;
        }
        var mat = GoreMaterials.forEntity(s.host, RagdollProfiles.forType(s.host.getType()));
        var entry = new Vec3(s.entry.x, s.entry.y, s.entry.z);
        // The spray runs back against the horizontal travel, scaled 0.4, and upward at 0.3.
        GoreEffects.spray(entry, new Vec3(-s.dir.x * 0.4, 0.3, -s.dir.z * 0.4), mat, 2.5);
        // The drip holds the record, so it follows it onto a corpse body or a wall pin; it returns
        // null whenever the record has no transform this frame, for example when its part was not
        // drawn.
        var stuck = s;
        GoreEffects.drip(() -> {
            var p = new Vector3d();
            var d = new Vector3d();
            if (!currentTransform(stuck, p, d)) {
                return null;
            }
            return new Vector3d[] {p, new Vector3d(0, -1, 0)};
        }, mat, 60);
    }

    // corpses each projectile id has already hit, bounded to the most recent 512 ids
    private static final Map<Integer, Set<Corpse>> ALREADY_HIT = new LinkedHashMap<>() {
        // On an insertion-ordered LinkedHashMap this evicts the oldest inserted id once a 513th is
        // put.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Set<Corpse>> eldest) {
            return size() > 512;
        }
    };

    /**
     * Projectile to the living entity it damaged, filled by onHit; both sweeps skip that entity's
     * corpse.
     */
    private static final Map<Entity, Entity> STRUCK_LIVING = EntityMaps.weakIdentity();

    /**
     * Extra length added to server shot paths when testing corpses, and passed on to SlimeSacs.
     */
    private static final double SHOT_END_PAD = 0.25;

    // client-side sweep of flying projectiles against ragdoll corpses
    private static void hitCorpsesWithFlyingArrows(ClientLevel level, double now) {
        var corpses = RagdollManager.get().corpses();
        if (corpses.isEmpty()) {
            // No corpses: nothing to test, so all sweep state is dropped.
            LAST_POS.clear();
            ALREADY_HIT.clear();
            STRUCK_LIVING.clear();
            return;
        }

        for (var e : level.entitiesForRendering()) {
            if (!(e instanceof Projectile) || HIDDEN.contains(e)) {
                continue;
            }
            var pos = e.position();
            // The position is stored before the speed check, so a slow projectile still has a
            // fresh start point when it speeds up.
            var prev = LAST_POS.put(e, pos);
            // too slow to count as flying
            var motion = e.getDeltaMovement();
            // A squared length of 0.04 is 0.2 blocks per tick, 4 per second.
            if (motion.lengthSqr() < 0.04) {
                continue;
            }
            if (prev == null) {
                // A first sighting uses the entity's own previous-tick position.
                prev = new Vec3(e.xo, e.yo, e.zo);
            }
            var seg = pos.subtract(prev);
            double len = seg.length();
            // Segments under 1.0E-4 or over 200 blocks are skipped.
            if (len < 1.0E-4 || len > 200.0) {
                continue;
            }

            // blocks are clipped at most once, and only when a corpse is near
            boolean blockChecked = false;

            var origin = new Vector3d(prev.x, prev.y, prev.z);
            var dir = new Vector3d(seg.x / len, seg.y / len, seg.z / len);

            // Kept across ticks by projectile id, so one projectile hits each corpse at most once.
            var done = hitBy(e.getId());
            for (var c : corpses) {
                if (c.invalid || c.knockdown || done.contains(c)) {
                    continue;
                }
                // skip corpses whose main body is more than 3 blocks from this tick's segment
                var mid = c.mainBody().pos;
                var toMid = new Vector3d(mid).sub(origin);
                // Closest point on the segment to the main body, clamped to its ends; a centre one
                // block behind the start clamps along to 0.
                double along = Math.max(0, Math.min(len, toMid.dot(dir)));
                if (new Vector3d(origin).fma(along, dir).distanceSquared(mid) > 9.0) {
                    continue;
                }
                // the entity this projectile struck while alive
                if (c.entity == STRUCK_LIVING.get(e)) {
                    continue;
                }
                // a wall cuts the segment short
                if (!blockChecked) {
                    blockChecked = true;
                    var wall = level.clip(new ClipContext(prev, pos,
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, e));
                    if (wall.getType() != HitResult.Type.MISS) {
                        // len becomes the distance to the wall, so this raycast and those of later
                        // corpses this tick ignore bodies behind it.
                        len = wall.getLocation().distanceTo(prev);
                    }
                }
                var t = new double[1];
                // t[0] receives the hit distance along dir from origin.
                var body = c.ragdoll.raycast(origin, dir, t);
                if (body == null || t[0] > len) {
                    continue;
                }
                // Marked before the hit is applied, so this id never hits this corpse again.
                done.add(c);
                var hitPoint = new Vector3d(origin).fma(t[0], dir);
                float speed = (float) (motion.length() * 20.0);
                // tridents hit but do not stick
                boolean arrowLike = e instanceof AbstractArrow && !(e instanceof ThrownTrident);
                // Arrows use base damage times per-tick speed, so 2.0 × 3.0 gives 6; other
                // projectiles get 8 above 90 blocks per second, else 0.5.
                float damage = e instanceof AbstractArrow arrow
                        ? (float) (arrow.getBaseDamage() * motion.length())
                        : speed > 90f ? 8.0f : 0.5f;
                var hit = new HitInfo(new Vec3(hitPoint.x, hitPoint.y, hitPoint.z),
                        new Vec3(dir.x, dir.y, dir.z), prev,
                        HitKind.PROJECTILE, PartHint.NONE, damage, 0f, speed)
                        .withCalibre(TaczCalibre.of(e))
                        .withWoundSize(TaczCalibre.woundSize(e,
                                new Vec3(hitPoint.x, hitPoint.y, hitPoint.z)));
                c.applyHit(hit, RagdollManager.deltaV(hit), false, now);
                // Only player-owned projectiles report the corpse to BodyStream.
                if (e instanceof Projectile p && p.getOwner() instanceof Player) {
                    BodyStream.handled(c);
                }
                if (arrowLike && enabled()) {
                    // the real entity is hidden and drawn as a sticker on the body instead
                    HIDDEN.add(e);
                    // Created already confirmed and on the corpse body, skipping the living stage;
                    // add still applies the total cap.
                    var s = new Stuck(e, hitPoint, dir, now, true);
                    s.confirmed = true;
                    s.corpse = c;
                    s.body = body;
                    s.embed = embedFor(speed);
                    body.worldToLocal(new Vector3d(hitPoint).fma(s.embed, dir), s.bodyPos);
                    body.rot.transformInverse(new Vector3d(dir), s.bodyDir).normalize();
                    add(s);
                    if (VisceralConfig.CLIENT.pinning.get()) {
                        tryPin(s, c, body);
                    }
                    // A stuck arrow stops at this corpse; projectiles that don't stick go on to
                    // test the remaining corpses.
                    break;
                }
            }
        }
    }

    /**
     * Returns the stored per-id set, creating it when absent, so callers' add calls update
     * ALREADY_HIT directly.
     */
    private static Set<Corpse> hitBy(int projectileId) {
        return ALREADY_HIT.computeIfAbsent(projectileId,
                k -> Collections.newSetFromMap(EntityMaps.weakIdentity()));
    }

    /** Applies a shot path sent by the server to the corpses it passes through. */
    static void onShotPath(ShotPathPacket p) {
        var level = Minecraft.getInstance().level;
        if (level == null || !VisceralConfig.CLIENT.ragdollsEnabled.get()) {
            return;
        }
        // Same 1.0E-4 to 200 block bounds as the arrow sweep.
        var seg = p.to().subtract(p.from());
        double len = seg.length();
        if (len < 1.0E-4 || len > 200.0) {
            return;
        }
        double now = RenderState.now();
        Safe.run("slime sac shot path", () -> SlimeSacs.onShotPath(p, SHOT_END_PAD));
        // the entity this bullet struck while alive is skipped
        var bullet = level.getEntity(p.bulletId());
        // If the bullet entity is not present on this client, no corpse is skipped for it.
        var struck = bullet == null ? null : STRUCK_LIVING.get(bullet);
        var origin = new Vector3d(p.from().x, p.from().y, p.from().z);
        var dir = new Vector3d(seg.x / len, seg.y / len, seg.z / len);
        var done = hitBy(p.bulletId());
        // No distance cull or wall clip is done here; only the padded length limits the hit.
        for (var c : RagdollManager.get().corpses()) {
            if (c.invalid || c.knockdown || c.entity == struck || done.contains(c)) {
                continue;
            }
            // For example, a path 10 long tests entries up to 10.25.
            double t = enters(c, origin, dir, len + SHOT_END_PAD);
            if (t < 0) {
                continue;
            }
            done.add(c);
            var at = new Vector3d(origin).fma(t, dir);
            var hit = new HitInfo(new Vec3(at.x, at.y, at.z),
                    new Vec3(dir.x, dir.y, dir.z), p.from(),
                    HitKind.PROJECTILE, PartHint.NONE, p.damage(), 0f, p.speed())
                    .withCalibre(p.calibre()).withWoundSize(p.woundSize());
            // seeded by bullet and entity id so the wound comes out the same each time
            CorpseHits.withSeed(
                    ShotPathPacket.seed(p.bulletId(), c.entity.getId()),
                    () -> c.applyHit(hit, RagdollManager.deltaV(hit), false, now));
            if (p.byPlayer()) {
                BodyStream.handled(c);
            }
        }
    }

    // nearest entry distance into any enabled body of the corpse within limit, or -1
    private static double enters(Corpse c, Vector3d origin, Vector3d dir, double limit) {
        double best = -1;
        for (var b : c.ragdoll.bodies) {
            if (b.disabled) {
                continue;
            }
            double t = PickMath.enter(origin, dir, b.pos, b.rot, b.halfExtents, 0.12);
            // Keeps the smallest non-negative t within limit across bodies.
            if (t >= 0 && t <= limit && (best < 0 || t < best)) {
                best = t;
            }
        }
        return best;
    }

    // a stuck projectile under the crosshair, with its shaft ends and wound point
    record Aim(Object stuck, Entity projectile, double t, Vector3d at, Vector3d tail, Vector3d end,
            Vector3d wound, int hostId, @Nullable LivingEntity living, @Nullable Corpse corpse) {
    }

    // the nearest confirmed sticker whose shaft the ray crosses
    @Nullable
    static Aim aimed(Vector3d origin, Vector3d dir, double limit, double livingLimit) {
        Aim best = null;
        var pos = new Vector3d();
        var d = new Vector3d();
        for (var s : ALL) {
            // Skips the records render skips, plus those with no usable transform.
            if (!s.confirmed || RenderState.frame < s.retryFrame
                    || (s.corpse != null && (s.corpse.invalid
                            || !s.worldBound && s.corpse.lod >= 1))
                    || !aimTransform(s, pos, d)) {
                continue;
            }
            // stickers in a living host use their own reach limit
            boolean living = s.corpse == null && s.host != null;
            // The shaft runs 0.675 back from the stored point. Its end is the entry (embed back),
            // or for a pinned record 0.05 forward, which is the wall hit point since worldPos sits
            // 0.05 in front of it.
            var tail = new Vector3d(pos).fma(-0.675, d);
            var end = s.worldBound ? new Vector3d(pos).fma(0.05, d) : new Vector3d(pos).fma(-s.embed, d);
            double t = ArrowAim.onShaft(origin, dir, tail, end, living ? livingLimit : limit);
            // On a tie the earlier record is kept.
            if (t < 0 || best != null && t >= best.t()) {
                continue;
            }
            // For pinned records the wound is the nail's world point rather than the shaft end.
            var wound = s.worldBound && s.pin != null ? new Vector3d(s.pin.world) : new Vector3d(end);
            LivingEntity host = living ? s.host
                    : s.corpse != null ? s.corpse.entity : null;
            best = new Aim(s, s.projectile, t, new Vector3d(origin).fma(t, dir), tail, end, wound,
                    host == null ? -1 : host.getId(), living ? s.host : null, s.corpse);
        }
        return best;
    }

    @Nullable
    static Aim again(Aim aim, double share) {
        if (!(aim.stuck() instanceof Stuck s) || !ALL.contains(s)
                || s.corpse != null && s.corpse.invalid) {
            return null;
        }
        var pos = new Vector3d();
        var d = new Vector3d();
        if (!s.confirmed || !aimTransform(s, pos, d)) {
            return aim;
        }
        var tail = new Vector3d(pos).fma(-0.675, d);
        var end = s.worldBound ? new Vector3d(pos).fma(0.05, d) : new Vector3d(pos).fma(-s.embed, d);
        var wound = s.worldBound && s.pin != null ? new Vector3d(s.pin.world) : new Vector3d(end);
        return new Aim(s, s.projectile, aim.t(),
                new Vector3d(tail).lerp(end, share), tail, end, wound, aim.hostId(),
                aim.living(), aim.corpse());
    }

    /**
     * Like currentTransform, but a living sticker may use a pose up to two frames old.
     */
    private static boolean aimTransform(Stuck s, Vector3d pos, Vector3d dir) {
        if (s.worldBound || s.corpse != null && s.body != null) {
            return currentTransform(s, pos, dir);
        }
        // Up to two frames old: a pose seen at frame 98 is still used at frame 100.
        if (s.part != null && s.seenFrame >= 0 && RenderState.frame - s.seenFrame <= 2) {
            currentLivingTransform(s, pos, dir);
            return true;
        }
        return false;
    }

    // removes the aimed sticker and plays its pull-out
    static boolean pull(Aim aim) {
        // Matches the record the aim holds by reference; returns false if it was already removed.
        var it = ALL.iterator();
        while (it.hasNext()) {
            var s = it.next();
            if (s != aim.stuck()) continue;
            it.remove();
            // The pull direction is the shaft from tail toward end.
            pulledOut(s, aim.wound(), new Vector3d(aim.end()).sub(aim.tail()).normalize());
            return true;
        }
        return false;
    }

    // removes the stickers of a projectile that was pulled out elsewhere
    static void pulledElsewhere(int projectileId) {
        // Removes every record for that id; those without a transform are only unpinned, the rest
        // play the pull-out at their wound.
        var pos = new Vector3d();
        var dir = new Vector3d();
        var it = ALL.iterator();
        while (it.hasNext()) {
            var s = it.next();
            if (s.projectile.getId() != projectileId) continue;
            it.remove();
            if (!s.confirmed || !aimTransform(s, pos, dir)) {
                unpin(s);
                continue;
            }
            // Wound: the nail point if pinned with a pin, the arrow point if pinned without one,
            // otherwise embed back from the arrow.
            var wound = s.worldBound && s.pin != null ? new Vector3d(s.pin.world)
                    : s.worldBound ? new Vector3d(pos)
                    : new Vector3d(pos).fma(-s.embed, dir);
            pulledOut(s, wound, dir);
        }
    }

    /**
     * Unpins first; the sound always plays, gore only when the record bleeds and the material
     * bleeds.
     */
    private static void pulledOut(Stuck s, Vector3d wound, Vector3d dir) {
        unpin(s);
        var mat = s.corpse != null ? s.corpse.gore
                : s.host != null
                ? GoreMaterials.forEntity(s.host, RagdollProfiles.forType(s.host.getType()))
                : null;
        boolean flesh = s.bleeds && mat != null && mat.bleeds();
        // Pitch is random between 1.25 and 1.45.
        Sounds.play(wound, flesh ? "wound.wet" : "wound.pierce", flesh ? 0.45f : 0.3f,
                1.25f + (float) Math.random() * 0.2f);
        if (!flesh) {
            return;
        }
        var at = new Vec3(wound.x, wound.y, wound.z);
        GoreEffects.spray(at, new Vec3(-dir.x * 0.5, 0.25, -dir.z * 0.5), mat, 1.8);
        if (s.corpse == null && s.host != null) {
            // a living host gets a bleeding wound
            LivingWounds.bleedFrom(s.host, new HitInfo(at, new Vec3(dir.x, dir.y, dir.z), null,
                    HitKind.PROJECTILE, PartHint.NONE, 2f, 0f, 0f), RenderState.now());
            return;
        }
        var c = s.corpse;
        // Pinned records drip from the pinned body, others from their own body.
        var body = s.worldBound && s.pin != null ? s.pin.body : s.body;
        if (c == null || body == null) {
            return;
        }
        // The wound is stored body-local so the drip follows the body and the sinking corpse, and
        // stops once either becomes invalid or disabled.
        var local = body.worldToLocal(new Vector3d(wound), new Vector3d());
        GoreEffects.drip(() -> {
            if (c.invalid || body.disabled) {
                return null;
            }
            var p = body.localToWorld(local, new Vector3d());
            p.y -= c.sinkOffset(RenderState.frameTime);
            return new Vector3d[] {p, new Vector3d(0, -1, 0)};
        }, mat, 30);
    }

    /**
     * Removes the pin from the corpse's list only; a second call does nothing more, since pin is
     * nulled.
     */
    private static void unpin(Stuck s) {
        if (s.pin != null && s.corpse != null) {
            s.corpse.ragdoll.pins.remove(s.pin);
            s.corpse.ragdoll.wake();
        }
        s.pin = null;
    }

    // world transform from the part's last drawn pose
    private static void currentLivingTransform(Stuck s, Vector3d pos, Vector3d dir) {
        var p = s.lastPartWorld.transformPosition(
                new Vector3f((float) s.partPos.x, (float) s.partPos.y, (float) s.partPos.z), new Vector3f());
        var d = s.lastPartWorld.transformDirection(
                new Vector3f((float) s.partDir.x, (float) s.partDir.y, (float) s.partDir.z), new Vector3f());
        // lastCam turns the camera-relative result back into world space.
        pos.set(p.x + s.lastCam.x, p.y + s.lastCam.y, p.z + s.lastCam.z);
        dir.set(d.x, d.y, d.z).normalize();
    }

    // where the sticker is this frame: pinned, on a corpse body, or on a part drawn this frame
    private static boolean currentTransform(Stuck s, Vector3d pos, Vector3d dir) {
        if (s.worldBound) {
            pos.set(s.worldPos);
            dir.set(s.worldDir);
            return true;
        }
        if (s.corpse != null && s.body != null) {
            // Uses the body's render pose at RagdollManager's alpha, so the arrow matches the
            // drawn body.
            double alpha = RagdollManager.get().alpha;
            var bp = s.body.renderPos(alpha, new Vector3d());
            var br = s.body.renderRot(alpha, new Quaterniond());
            br.transform(new Vector3d(s.bodyPos), pos).add(bp);
            // Subtracts the corpse's sink offset, as the drip in pulledOut does.
            pos.y -= s.corpse.sinkOffset(RenderState.frameTime);
            br.transform(new Vector3d(s.bodyDir), dir).normalize();
            return true;
        }
        // Only a pose recorded this exact frame counts here, stricter than aimTransform's two
        // frames.
        if (s.part != null && s.seenFrame == RenderState.frame) {
            currentLivingTransform(s, pos, dir);
            return true;
        }
        return false;
    }

    /**
     * Draws each visible sticker's projectile at its stuck transform.
     */
    static void render(PoseStack poseStack, MultiBufferSource buffers, float partial) {
        if (ALL.isEmpty()) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var pos = new Vector3d();
        var dir = new Vector3d();
        for (var s : ALL) {
            if (!s.confirmed) continue;
            if (RenderState.frame < s.retryFrame) continue;
            // corpses past LOD 0 draw no stickers unless pinned
            if (s.corpse != null && !s.worldBound && s.corpse.lod >= 1) continue;

            if (!currentTransform(s, pos, dir)) continue;

            Entity e = s.projectile;
            EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(e);
            // orient the entity along the stuck direction
            float yaw = (float) (Mth.atan2(dir.x, dir.z) * 57.2957763671875);
            float pitch = (float) (Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * 57.2957763671875);
            // The real entity's rotation is borrowed for the draw and restored in finally, so its
            // own state is unchanged afterwards.
            float oldYaw = e.getYRot(), oldYawO = e.yRotO;
            float oldPitch = e.getXRot(), oldPitchO = e.xRotO;
            // restored afterwards along with the rotation
            int oldShake = e instanceof AbstractArrow aa ? aa.shakeTime : 0;
            e.setYRot(yaw);
            e.yRotO = yaw;
            e.setXRot(pitch);
            e.xRotO = pitch;
            // no shaking while stuck
            if (e instanceof AbstractArrow aa) aa.shakeTime = 0;
            // The depth is saved so finally can pop back to it even if the renderer pushed and
            // then threw.
            int stackDepth = PoseStacks.depth(poseStack);
            poseStack.pushPose();
            try {
                poseStack.translate(pos.x - RenderState.cam.x, pos.y - RenderState.cam.y, pos.z - RenderState.cam.z);
                // Corpse or living-host lighting unless pinned; pinned records use the light at
                // their point.
                int light = s.corpse != null && !s.worldBound ? BodyLight.drawnWith(s.corpse, level)
                        : s.host != null && !s.worldBound ? BodyLight.drawnWith(s.host, partial)
                                : BodyLight.at(level, pos.x, pos.y, pos.z);
                PoseDriver.get().draw(renderer, e, yaw, 1.0f, poseStack, buffers, light);
            } catch (RuntimeException | LinkageError ex) {
                LogOnce.warn("drawing a stuck " + EntityType.getKey(e.getType()), ex);
                // back off before retrying, longer after each failure
                s.retryFrame = RenderState.frame + (20L << Math.min(s.renderFails++, 6));
            } finally {
                PoseStacks.popTo(poseStack, stackDepth);
                e.setYRot(oldYaw);
                e.yRotO = oldYawO;
                e.setXRot(oldPitch);
                e.xRotO = oldPitchO;
                if (e instanceof AbstractArrow aa) aa.shakeTime = oldShake;
            }
        }
    }

    static void onBodyDestroyed(RigidBody body) {
        // Pinned records survive, so the arrow stays drawn in the wall.
        ALL.removeIf(s -> s.body == body && !s.worldBound);
    }

    static void forget(LivingEntity host) {
        // Drops only records still on the living host; ones already on a corpse or pinned are
        // kept.
        ALL.removeIf(s -> s.host == host && s.corpse == null && !s.worldBound);
    }

    static void clear() {
        // Empties the records and the sweep state.
        ALL.clear();
        HIDDEN.clear();
        LAST_POS.clear();
        ALREADY_HIT.clear();
    }

    static int count() {
        return ALL.size();
    }
}
