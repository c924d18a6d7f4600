/*
 * Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil: only the members the mod calls.
 */
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(margin).clip(from, to);
            if (clip.isEmpty()) continue;
            double d = from.distanceToSqr(clip.get());
            if (d < best) { best = d; hit = e; at = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return getEntityHitResult(level, shooter, from, to, box, filter, 0.3F);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 at = null;
        // The host also skips an entity on the shooter's own root vehicle unless it allows rider
        // interaction; this stub has no such case.
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> clip = bounds.clip(from, to);
            if (bounds.contains(from)) { if (best >= 0.0) { best = 0.0; hit = e; at = clip.orElse(from); } continue; }
            if (clip.isEmpty()) continue;
            double d = from.distanceToSqr(clip.get());
            if (d < best || best == 0.0 && hit == null) { best = d; hit = e; at = clip.get(); }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }
}
