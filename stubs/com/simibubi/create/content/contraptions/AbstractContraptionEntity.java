/*
 * Stand-in for the Create mod's com.simibubi.create.content.contraptions.AbstractContraptionEntity:
 * only the members the mod calls. A moving structure of blocks, carried by an entity; in the
 * stand-in its blocks sit at the entity's position, unturned, and move with the entity's motion.
 */
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) { super(type, level); }

    public Contraption getContraption() { return contraption; }

    public boolean isReadyForRender() { return contraption != null; }

    /** A world point in the contraption's block coordinates. */
    public Vec3 toLocalVector(Vec3 global, float partialTicks) { return global.subtract(position()); }

    /** A point in the contraption's block coordinates, in the world. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) { return local.add(position()); }

    /** How far the contraption's surface at this world point moves in one tick. */
    public Vec3 getContactPointMotion(Vec3 globalContactPoint) { return getDeltaMovement(); }
}
