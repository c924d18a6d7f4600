/*
 * Adapts the CreateBridge calls onto the static helpers in CreateHits and CreateWorld, adding only
 * a direct type check for entities that bodies ignore. Constructing an instance is what subscribes
 * CreateBodies to the Forge event bus, so body handling only runs once an instance has been
 * created. Every other method just forwards its arguments.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import dev.tomer.visceral.compat.create.CreateBridge;
import dev.tomer.visceral.hit.HitInfo;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Vector3d;

/**
 * {@link CreateBridge} backed by the installed Create classes.
 */
public final class CreateLive implements CreateBridge {

    public CreateLive() {
        // Registering the class object rather than an instance subscribes only the static handler
        // methods of CreateBodies.
        MinecraftForge.EVENT_BUS.register(CreateBodies.class);
    }

    @Override
    public HitInfo resolve(LivingEntity target, DamageSource source, float finalDamage) {
        return CreateHits.resolve(target, source, finalDamage);
    }

    @Override
    public boolean beltSurface(Level level, BlockPos pos, Vector3d out) {
        // The block state read with getBlockState is passed along so CreateWorld.beltSurface can reject
        // a non-belt block before it looks up the block entity; out is written only when the
        // result is true.
        return CreateWorld.beltSurface(level, pos, level.getBlockState(pos), out);
    }

    @Override
    public String fanAt(Level level, Vec3 p, Vector3d out) {
        return CreateWorld.fanAt(level, p, out);
    }

    @Override
    public void movingBoxes(Level level, double[] region, List<double[]> boxes, Map<double[], Vector3d> speeds) {
        // Always passes a partial of 1f, so every contraption transform uses the same fixed frame
        // fraction rather than a render-time value.
        CreateWorld.movingBoxes(level, region, 1f, boxes, speeds);
    }

    @Override
    public HitInfo lastHit(Entity entity) {
        return CreateHits.last(entity);
    }

    @Override
    public boolean ignoredByBodies(Entity entity) {
        // Contraption, seat and glue entities are the only types reported as ignored.
        return entity instanceof AbstractContraptionEntity
            || entity instanceof SeatEntity
            || entity instanceof SuperGlueEntity;
    }
}
