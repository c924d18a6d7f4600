/*
 * Stand-in for the host's net.minecraft.world.level.Explosion: where an explosion went off and what it is to break, only the members the mod calls.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import dev.tomer.visceral.mixin.ExplosionAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Explosion implements ExplosionAccessor {
    private final Level level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;
    private final DamageSource damageSource;
    private final List<BlockPos> toBlow = new ArrayList<>();

    /**
     * Uses the source as both the direct and the causing entity, where the game derives the
     * causer, such as primed TNT's owner.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) { this.level = level; this.source = source; this.center = new Vec3(x, y, z); this.radius = radius; this.damageSource = level.damageSources().explosion(source, source); }
    public Vec3 center() { return center; }
    public float radius() { return radius; }
    public Entity getDirectSourceEntity() { return source; }
    public List<BlockPos> getToBlow() { return toBlow; }
    @Override public DamageSource visceral$damageSource() { return damageSource; }
    @Override public float visceral$radius() { return radius; }
}
