/*
 * A projectile is about to hit something. Listeners choose what the hit does through the impact
 * result, which the bridge writes back to the loader.
 */
package dev.tomer.visceral.platform.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent
{
    /** DEFAULT lets the hit happen; the others skip the entity, stop at it, or pass on through it. */
    public enum ImpactResult
    {
        DEFAULT,
        SKIP_ENTITY,
        STOP_AT_CURRENT,
        STOP_AT_CURRENT_NO_DAMAGE
    }

    private final HitResult ray;
    private final Projectile projectile;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray)
    {
        super(projectile);
        this.ray = ray;
        this.projectile = projectile;
    }

    public HitResult getRayTraceResult()
    {
        return ray;
    }

    public Projectile getProjectile()
    {
        return projectile;
    }

    public ImpactResult getImpactResult()
    {
        return result;
    }

    public void setImpactResult(ImpactResult result)
    {
        this.result = result;
    }
}
