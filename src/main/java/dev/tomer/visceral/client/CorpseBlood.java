/*
 * Paints blood onto a corpse's skin texture, both from drops the server sends and from wounds
 * struck locally. Both paths meet in lay. It picks the ragdoll part a line from the point hits,
 * carries that line into the rest pose of each model part bound to it, and casts it against the
 * skin's texel map. The nearest skin hit is stamped through SkinPaint and handed to
 * SkinBloodClient. When the stamp can run, a down callback lets the run follow the part as it
 * tumbles afterwards.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.DropMath;
import dev.tomer.visceral.client.blood.SkinBloodClient;
import dev.tomer.visceral.client.blood.SkinBloodLayer;
import dev.tomer.visceral.client.blood.SkinPaint;
import dev.tomer.visceral.client.blood.SkinRun;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.net.BodyBloodPacket;
import dev.tomer.visceral.physics.RigidBody;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Blood painted onto a dead body's skin: drops sent by the server in a
 * {@link BodyBloodPacket}, and wounds struck on the corpse here.
 *
 * <p>Both are cast against the ragdoll as it lies now, then mapped into the model's rest
 * pose and laid on the skin texture through {@link SkinPaint}.
 */
public final class CorpseBlood {

    private CorpseBlood() {}

    /** blood landing on a body, sent by the server. */
    public static void onPacket(BodyBloodPacket p) {
        Corpse c = BodyStream.deadBody(p.body());
        // only bodies this client already holds as dead take server blood, and nothing is laid
        // while blood looks are switched off.
        if (c == null || !WeaponBloodLook.shown()) return;
        long now = c.entity.level().getGameTime();
        for (int i = 0; i < p.count(); i++) {
            // the at and flying arrays hold three values per drop, so drop i reads indices i*3 to
            // i*3+2; sizes and colours hold one value each.
            Vector3d at = new Vector3d(p.at()[i * 3], p.at()[i * 3 + 1], p.at()[i * 3 + 2]);
            Vector3d v = new Vector3d(p.flying()[i * 3], p.flying()[i * 3 + 1], p.flying()[i * 3 + 2]);
            // speed is carried too, not only the direction.
            double speed = v.length();
            float size = p.sizes()[i];
            // kind 0 is a drop; its run length is 0.8 of its size and its amount is a fixed 0.75.
            lay(c, at, v, 0, size, (float) speed, size * 0.8f, p.colours()[i], 0.75f, now);
        }
    }

    /** A wound struck on the corpse, laid where it landed on the body as it lies. */
    static void wound(Corpse c, HitInfo hit, Vector3d point, Vector3d dir) {
        if (c.knockdown || c.invalid || c.gore == null || !c.gore.bleeds()
                || !c.gore.decals() || !WeaponBloodLook.shown()) return;
        // on the same switch as the packet path, knocked-down or invalid bodies and gore that does
        // not bleed or show decals get no wound.
        if (hit.kind() == HitKind.PUSH) return; // a shove opens nothing
        try {
            // damage below 1 still counts as 1, so every wound gets at least the minimum size.
            float blow = Math.max(1f, hit.damage());
            long now = c.entity.level().getGameTime();
            // kind 1 is a wound laid at zero speed; its size, run and amount all grow with the
            // blow through DropMath.
            lay(c, point, dir, 1, DropMath.woundSize(blow), 0f, DropMath.woundRun(blow),
                    c.gore.color(), DropMath.woundAmount(blow), now);
        } catch (RuntimeException e) {
            // a failure here only loses this stamp; it is logged through LogOnce and the hit
            // itself goes on.
            LogOnce.warn("blood on a body's wound", e);
        }
    }

    /**
     * Lays blood on a corpse: casts along {@code v} from just behind {@code at}, finds the
     * nearest struck part and the skin face it meets in rest pose, and paints there.
     *
     * @return whether a stamp was laid
     */
    static boolean lay(Corpse c, Vector3d at, Vector3d v, int kind, float size, float speed,
            float run, int colour, float amount, long now) {
        Rig rig = c.rig;
        // a zero-length v has no direction to cast along.
        if (rig == null || c.ragdoll.bodies.isEmpty() || v.lengthSquared() <= 1e-10) return false;

        EntityRenderer<?> r = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(c.entity);
        if (!(r instanceof LivingEntityRenderer living) || living.getModel() == null) return false;
        EntityModel<?> model = living.getModel();
        ResourceLocation skin = living.getTextureLocation(c.entity);
        SkinPaint.TexelMap map = SkinBloodLayer.mapOf(model, skin, c.entity.isBaby());
        // the texel map ties skin pixels to model geometry, so without one there is nowhere to
        // paint.
        if (map == null) return false;

        // find what was struck: the body whose box the line meets nearest, searched from
        // behind the entry point so a point already inside a limb still finds it.
        Vector3d dir = new Vector3d(v).normalize();
        Vector3d from = new Vector3d(at).sub(new Vector3d(dir).mul(0.8));
        RigidBody struck = null;
        // since the search starts 0.8 behind the point, a limit of 1.8 accepts bodies met up to
        // 1.0 past the point itself.
        double best = 1.8;
        for (RigidBody b : c.ragdoll.bodies) {
            if (b.disabled) continue;
            double t = b.raycast(from, dir);
            if (t >= 0 && t < best) {
                best = t;
                struck = b;
            }
        }
        if (struck == null) return false;

        // the start, the direction and world down are all moved into the struck part's own frame
        // before mapping to rest pose.
        Vector3d lo = struck.worldToLocal(from, new Vector3d());
        Vector3d ld = struck.rot.transformInverse(new Vector3d(dir));
        Vector3d down = struck.rot.transformInverse(new Vector3d(0, -1, 0));

        SkinPaint.Hit hit = null;
        float[] restDir = null, restDown = null;
        Matrix4f restOf = null;
        float nearest = Float.MAX_VALUE;

        // every model part bound to this physics body
        Matrix4f rest = new Matrix4f();
        for (Map.Entry<Object, Rig.Binding> e : rig.bindings.entrySet()) {
            if (e.getValue().body() != struck) continue;
            // rest becomes the part's rest-pose model matrix times the inverse of the binding's
            // offset, which maps body-local space into rest-model space.
            rig.info.modelMatrix(e.getKey(), true, rest);
            rest.mul(new Matrix4f(e.getValue().rel()).invert());
            // a binding whose offset cannot be inverted gives a non-finite matrix and is skipped.
            if (!rest.isFinite()) continue;

            Vector3f o = rest.transformPosition(new Vector3f((float) lo.x, (float) lo.y, (float) lo.z));
            Vector3f d = rest.transformDirection(new Vector3f((float) ld.x, (float) ld.y, (float) ld.z));
            Vector3f g = rest.transformDirection(new Vector3f((float) down.x, (float) down.y, (float) down.z));
            // the negated comparison also rejects a NaN length.
            if (!(d.lengthSquared() > 1e-12f)) continue;
            d.normalize();
            g.normalize();

            // when the model knows this part's index, the cast only meets that part's faces;
            // otherwise it may meet any face.
            int index = SkinBloodLayer.partIndex(model, e.getKey());
            SkinPaint.Hit h = SkinPaint.cast(map, o.x, o.y, o.z, d.x, d.y, d.z,
                    index < 0 ? null : (i -> i == index), 4f);
            if (h == null) continue;
            // the distance along the ray, so the binding whose skin is met first wins across all
            // bindings.
            float dist = (h.x() - o.x) * d.x + (h.y() - o.y) * d.y + (h.z() - o.z) * d.z;
            if (dist < nearest) {
                nearest = dist;
                hit = h;
                restDir = new float[]{d.x, d.y, d.z};
                // a down that cannot be used falls back to (0, 1, 0).
                restDown = g.isFinite() ? new float[]{g.x, g.y, g.z} : new float[]{0, 1, 0};
                restOf = new Matrix4f(rest);
            }
        }
        if (hit == null) return false;

        // the last argument is a seed built from the hit point and size, so the same hit at the
        // same size always gives the same value.
        SkinPaint.Resolved laid = SkinPaint.lay(map, hit, restDir[0], restDir[1], restDir[2],
                restDown[0], restDown[1], restDown[2], size, speed, run, colour, amount, now, now,
                kind, Float.floatToIntBits(hit.x() * 13 + hit.y() * 7 + hit.z() + size));

        // a run follows the part's current down, mapped into rest pose.
        if (laid.runMax > 0 && restOf != null) {
            laid.trail = new SkinRun.Trail();
            // copied into effectively final locals so the lambda can capture them.
            RigidBody part = struck;
            Matrix4f partRest = restOf;
            // evaluated later on; returning null gives no down when the part has been chopped off
            // or its down cannot be mapped.
            laid.downNow = () -> {
                if (part.disabled) return null;
                // world down, carried into the part's rest frame as it tumbles now
                Vector3d d = part.rot.transformInverse(new Vector3d(0, -1, 0));
                Vector3f g = partRest.transformDirection(new Vector3f((float) d.x, (float) d.y, (float) d.z));
                return g.isFinite() && g.lengthSquared() > 1e-8f ? new float[]{g.x, g.y, g.z} : null;
            };
        }
        // the entity's skin layer receives the stamp only after a hit was found, so every false
        // return above leaves the skin untouched.
        SkinBloodClient.addLaid(c.entity, map, laid);
        return true;
    }
}
