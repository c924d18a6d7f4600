/*
 * Picks what a grab key should take from what the player is aiming at. Both `take` and `aims` go
 * through `find`, which returns nothing while a grab is already running, the feature is off or the
 * server lacks the mod. Otherwise `find` scores nearby living mobs first, and that winner seeds
 * the corpse-part scan. A part therefore replaces a mob only when `better` prefers it. The winner
 * is handed to `LivingGrab` or `CorpseDrag`, depending on which of its fields is set.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Tags;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Finds the best grabbable target under the current aim — live mobs first,
 *  then the parts of dead bodies — each scored by {@link HeroMath#grabAim}
 *  and required to be in line of sight. */
final class HeroReach {
    private HeroReach() {}

    /** Either {@code mob} or {@code corpse}/{@code part} is set; {@code at} is the world
     *  point under the aim. */
    private record Aimed(double score, @Nullable Corpse corpse, @Nullable RigidBody part, @Nullable LivingEntity mob, Vec3 at, double along) {}

    /** Start a grab of whatever the aim favours. False when nothing's in reach, so the
     *  key passes through to its normal behavior. */
    static boolean take(LocalPlayer player, KeyMapping key) {
        // While `CorpseDrag` reports it is waiting for the use key to come up, no grab starts and
        // the key falls through.
        if (CorpseDrag.waitingForUseUp()) return false;
        Aimed best = find(player);
        if (best == null) return false;
        if (best.mob != null) {
            LivingGrab.start(player, best.mob, best.at, key);
        } else {
            // For a corpse part, the aim point is turned into the part's local frame and clamped
            // into its half extents, so the grip offset given to `heroTake` always lies inside the
            // part's box.
            Vector3d at = new Vector3d(best.at.x, best.at.y, best.at.z);
            Vector3d local = PickMath.clampInto(best.part.worldToLocal(at, new Vector3d()), best.part.halfExtents);
            CorpseDrag.heroTake(best.corpse, best.part, local, best.along, key);
        }
        ClientHints.used();
        return true;
    }

    /** The grab the hand is aimed at this tick, or null — what {@link #take} would start. */
    @Nullable
    private static Aimed find(LocalPlayer player) {
        // Any of these guards yields null, so `take` returns false and `aims` reports nothing.
        if (!CorpseDrag.canHold(player) || CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active()
                || !VisceralConfig.CLIENT.corpseDragging.get() || !ClientNet.serverHasMod()) return null;
        Vec3 eye = player.getEyePosition(RenderState.partialTick);
        Vec3 look = player.getViewVector(RenderState.partialTick);
        // Mobs are scanned with no prior best; their winner becomes the starting best for
        // `bodies`.
        return bodies(player, eye, look, mobs(player, eye, look, null));
    }

    /** True when something grabbable (body, or a mob when {@code mobToo}) is aimed at. */
    static boolean aims(LocalPlayer player, boolean mobToo) {
        Aimed best = find(player);
        // With `mobToo` false, a mob winning counts as no aim, even if some body part also scored
        // lower.
        return best != null && (mobToo || best.mob == null);
    }

    /** Mobs in reach, scored by how dead-on the aim is. */
    @Nullable
    private static Aimed mobs(LocalPlayer player, Vec3 eye, Vec3 look, @Nullable Aimed best) {
        double k = CorpseDrag.handReach();
        // The scan distance scales with hand reach, so k = 1 gives 6 blocks; entities come from
        // the player's box grown by that much on every side.
        double reach = 6.0 * k;
        Vec3 far = eye.add(look.scale(reach));
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(reach), x -> takes(player, x))) {
            // A ray hit on the slightly padded box counts as on-aim; otherwise the
            // box point nearest the ray is scored by its distance from the ray.
            AABB box = e.getBoundingBox();
            Vec3 at;
            double along, off;
            // The 0.1 padding lets a ray that just grazes the mob's edge still count as a direct
            // hit.
            Vec3 hit = box.inflate(0.1).clip(eye, far).orElse(null);
            if (hit != null) {
                at = hit;
                along = at.distanceTo(eye);
                off = 0.0;
            } else {
                Vec3 middle = box.getCenter();
                // `along` is the projection of the box centre onto the view ray, and `nearest` is
                // that point on the ray. For example, with the eye at the origin, looking along
                // +x, and a box spanning 2.5..3.5 and 1.5..2.5 around a centre at (3,2,0),
                // `nearest` is (3,0,0). The clamped `at` is then (3,1.5,0), so `off` = 1.5.
                along = middle.subtract(eye).dot(look);
                Vec3 nearest = eye.add(look.scale(along));
                at = new Vec3(Math.max(box.minX, Math.min(box.maxX, nearest.x)),
                        Math.max(box.minY, Math.min(box.maxY, nearest.y)),
                        Math.max(box.minZ, Math.min(box.maxZ, nearest.z)));
                off = at.distanceTo(nearest);
            }
            double score = HeroMath.grabAim(along, off, k);
            // {@code sees} is checked last, only once the mob could actually win.
            if (score < 0.0 || (best != null && !better(score, along, best))
                    || !(sees(player, eye, at) || sees(player, eye, box.getCenter()))) continue;
            best = new Aimed(score, null, null, e, at, along);
        }
        return best;
    }

    /** A mob worth grabbing — alive, pickable, not downed, not a boss, not just thrown. */
    private static boolean takes(LocalPlayer player, LivingEntity e) {
        // Mobs that already have a corpse, are downed, are bosses or were just thrown are left
        // out, along with the player itself and armor stands.
        return e != player && e.isAlive() && !e.isSpectator() && e.isPickable() && !(e instanceof ArmorStand)
                && !Knockdowns.isDowned(e) && RagdollManager.get().corpseOf(e) == null
                && !e.getType().is(Tags.EntityTypes.BOSSES) && !CorpseDrag.justThrown(e.getId());
    }

    /**
     * Scores every enabled part of every grabbable dead body by its distance from
     * the view ray, reduced by the part's bounding radius, and keeps the best one
     * in line of sight.
     */
    @Nullable
    private static Aimed bodies(LocalPlayer player, Vec3 eye, Vec3 look, @Nullable Aimed best) {
        double k = CorpseDrag.handReach();
        for (Corpse c : RagdollManager.get().corpses()) {
            // Corpses marked invalid, already bound by `HeroHold`, or just thrown are never
            // offered.
            if (c.invalid || HeroHold.bound(c) || CorpseDrag.justThrown(c.entity.getId())) continue;
            // Knocked-down players are only grabbable when they aren't the local
            // player and dragging players is allowed.
            if (c.knockdown && c.entity instanceof Player && (c.entity == player || !BodyStream.mayDragPlayers())) continue;
            for (RigidBody b : c.ragdoll.bodies) {
                if (b.disabled) continue;
                Vec3 at = new Vec3(b.pos.x, b.pos.y, b.pos.z);
                double along = at.subtract(eye).dot(look);
                // `off` is the part centre's distance from the ray less its bounding radius,
                // floored at 0. A part 0.8 off the ray with radius 0.3 scores with `off` = 0.5;
                // any part the ray passes through scores as dead-on.
                double off = Math.max(0, at.distanceTo(eye.add(look.scale(along))) - b.boundingRadius);
                double score = HeroMath.grabAim(along, off, k);
                // {@code sees} is the costly line-of-sight test, checked once a part could actually win.
                if (score < 0.0 || (best != null && !better(score, along, best))
                        || !sees(player, eye, at)) continue;
                best = new Aimed(score, c, b, null, at, along);
            }
        }
        return best;
    }

    /** Higher score wins; nearly equal scores are broken by the nearer entry. */
    private static boolean better(double score, double along, Aimed best) {
        // Since `&&` binds tighter than `||`, a score within 1e-6 of the best wins only when it is
        // nearer along the ray. A score more than 1e-6 higher always wins.
        return score > best.score + 1.0e-6 || score > best.score - 1.0e-6 && along < best.along;
    }

    /** Line of sight from the eye, ignoring other entities. */
    private static boolean sees(LocalPlayer player, Vec3 eye, Vec3 at) {
        // Only block collision shapes stop the ray and fluids are ignored. A MISS means the path
        // from eye to point is clear, and no client level means no sight.
        return Minecraft.getInstance().level != null && player.level().clip(
                new ClipContext(eye, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType()
                        == HitResult.Type.MISS;
    }
}
