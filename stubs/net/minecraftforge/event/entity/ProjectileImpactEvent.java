/*
 * Stand-in for the host's net.minecraftforge.event.entity.ProjectileImpactEvent: only the members the mod calls.
 */
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;

public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }

    private final Projectile projectile;
    private final HitResult ray;
    private ImpactResult result = ImpactResult.DEFAULT;

    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
        this.projectile = projectile;
        this.ray = ray;
    }

    public Projectile getProjectile() { return projectile; }
    public HitResult getRayTraceResult() { return ray; }
    public ImpactResult getImpactResult() { return result; }
    public void setImpactResult(ImpactResult value) { result = value; }
}
