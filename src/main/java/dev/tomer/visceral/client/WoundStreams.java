/*
 * Starts blood streams for a bullet wound: an entry stream pointing back toward the shooter, and
 * for a through-hole other than buckshot, an exit stream along the flight. bullet checks the
 * inputs and config, picks the gore material, and derives strength and duration from the calibre
 * and wound size. start asks GunWoundSize whether another stream is admitted, then builds a
 * supplier that gives the current position and direction, which is handed to GoreEffects. On a
 * corpse the spot is pinned to the nearest ragdoll body in its local frame. On a living entity it
 * follows a tracked wound, or else the entity's movement since the hit. Each supplier returns null
 * once its anchor is gone.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.CalibreHoles;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.GunWoundSize;
import dev.tomer.visceral.physics.RigidBody;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Starts blood streams from bullet wounds through {@link GoreEffects}, anchored either to a
 * ragdoll body or to the living entity.
 */
final class WoundStreams {
    private WoundStreams() {
    }

    /**
     * {@code corpse} is set for a ragdolled body and null for a living one.
     */
    static void bullet(LivingEntity entity, @Nullable Corpse corpse, Vector3d point, Vector3d dir,
                       Calibre calibre, float size, @Nullable CalibreHoles hole) {
        // A zero or non-finite direction cannot be normalized, so such hits start nothing.
        if (calibre == null || calibre == Calibre.NONE
                || !VisceralConfig.look(VisceralConfig.CLIENT.woundStreams)
                || !point.isFinite() || !dir.isFinite() || dir.lengthSquared() < 1.0e-8) {
            return;
        }
        // A corpse's own material wins; otherwise it is looked up from the entity and its type's
        // ragdoll profile.
        GoreMaterial gore = corpse != null && corpse.gore != null
                ? corpse.gore : GoreMaterials.forEntity(entity, RagdollProfiles.forType(entity.getType()));
        if (gore == null || !gore.bleeds()) {
            return;
        }
        Vector3d way = new Vector3d(dir).normalize();
        // Stream strength from the calibre's paint scale and the wound size.
        double strength = GunWoundSize.streamStrength(CalibreHoles.paintScale(calibre), size);
        int ticks = GunWoundSize.streamTicks(strength);
        // Buckshot gets no exit stream.
        boolean pellet = calibre == Calibre.BUCKSHOT;
        // The entry hole streams back toward the shooter.
        start(entity, corpse, point, new Vector3d(way).negate(), gore, ticks, strength, pellet);
        if (hole != null && hole.through() && !pellet) {
            // The exit sits half the entity's width along the flight, capped at 0.6; a 0.6-wide
            // entity gives 0.3.
            Vector3d exit = new Vector3d(point).fma(Math.min(0.6, entity.getBbWidth() * 0.5), way);
            // The exit hole streams along the flight, shorter but stronger.
            start(entity, corpse, exit, way, gore, (int) (ticks * 0.8), strength * 1.15, false);
        }
    }

    private static void start(LivingEntity entity, @Nullable Corpse corpse, Vector3d at, Vector3d out,
                              GoreMaterial gore, int ticks, double strength, boolean pellet) {
        // Checked with the stream counts for this entity and for null plus the pellet flag; a
        // refusal starts nothing.
        if (!GunWoundSize.admits(GoreEffects.streams(entity), GoreEffects.streams(null), pellet)) {
            return;
        }
        Supplier<Vector3d[]> spot = corpse != null ? onBody(corpse, at, out)
                : onLiving(entity, at, out, ticks);
        // null only comes from onBody when the ragdoll or its nearest body is missing or disabled.
        if (spot != null) {
            GoreEffects.stream(entity, spot, gore, ticks, strength, pellet);
        }
    }

    /**
     * The body lives in its ragdoll, and it keeps moving - the position is re-read every frame off
     * the live body, and the corpse's sink shifts it along.
     */
    @Nullable
    private static Supplier<Vector3d[]> onBody(Corpse corpse, Vector3d at, Vector3d out) {
        // Anchored on the ragdoll body closest to the hit.
        RigidBody body = corpse.ragdoll == null ? null : corpse.ragdoll.closestBody(at);
        if (body == null || body.disabled) {
            return null;
        }
        // The point and direction are stored in the body's own frame, so they follow the body as
        // it moves and turns.
        Vector3d local = body.worldToLocal(new Vector3d(at), new Vector3d());
        Vector3d localOut = new Quaterniond(body.rot).transformInverse(new Vector3d(out));
        return () -> {
            // Returns null once the corpse is invalid or the body disabled.
            if (corpse.invalid || body.disabled) {
                return null;
            }
            Vector3d p = body.localToWorld(local, new Vector3d());
            // The corpse's sink offset for this frame lowers the spot along with the body.
            p.y -= corpse.sinkOffset(RenderState.frameTime);
            return new Vector3d[]{p, body.rot.transform(new Vector3d(localOut))};
        };
    }

    /**
     * Follows the tracked living wound if there is one, otherwise the entity's movement since the
     * hit.
     */
    @Nullable
    private static Supplier<Vector3d[]> onLiving(LivingEntity entity, Vector3d at, Vector3d out, int ticks) {
        // The stream's tick count divided by 20 gives its length in seconds.
        Supplier<Vector3d[]> held = LivingWounds.streamSpot(entity, at, out, ticks / 20.0, RenderState.now());
        if (held != null) {
            return held;
        }
        // Only the entity's translation since the hit is applied; its turning is ignored and the
        // direction stays fixed, and the supplier gives null once the entity is dead or removed.
        Vector3d from = new Vector3d(entity.getX(), entity.getY(), entity.getZ());
        Vector3d spot = new Vector3d(at);
        Vector3d way = new Vector3d(out);
        return () -> entity.isAlive() && !entity.isRemoved()
                ? new Vector3d[]{new Vector3d(spot).add(entity.getX() - from.x, entity.getY() - from.y, entity.getZ() - from.z),
                new Vector3d(way)} : null;
    }
}
