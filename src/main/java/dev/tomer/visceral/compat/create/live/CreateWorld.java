/*
 * Reads motion from running Create machines for the rest of the mod. Belts give a surface velocity
 * through MachineMath.beltVelocity. Fans are found by scanning outward from a point, and each
 * returns a push vector plus the registry path of its processing type. Contraption entities near a
 * region are split into one world-space box per voxel-shape part. Each box goes into the caller's
 * list, and its velocity goes into the caller's map keyed by that same array. Every public method
 * writes into caller-owned objects and leaves them untouched on a miss.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.api.registry.CreateBuiltInRegistries;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.fan.AirCurrent;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import dev.tomer.visceral.compat.create.MachineMath;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * Belt and fan velocities and contraption collision boxes read from the installed Create.
 *
 * <p>Regions are {@code [minX, minY, minZ, maxX, maxY, maxZ]} boxes.
 */
public final class CreateWorld {

    private CreateWorld() {}

    /**
     * Writes the surface velocity of the belt at {@code pos} into {@code out}; {@code false} when there is no moving belt.
     */
    public static boolean beltSurface(Level level, BlockPos pos, BlockState state, Vector3d out) {
        // A non-belt block, a missing belt block entity and a stopped belt all return false before
        // anything is written.
        if (!(state.getBlock() instanceof BeltBlock) || !(level.getBlockEntity(pos) instanceof BeltBlockEntity belt) || belt.getSpeed() == 0f) {
            return false;
        }
        Vec3i dir = belt.getMovementDirection(true);
        // A zero movement vector means no direction to push along, so it is treated like a stopped
        // belt.
        if (dir.getX() == 0 && dir.getY() == 0 && dir.getZ() == 0) {
            return false;
        }
        double[] v = new double[3];
        // The result goes through a scratch array so out is only set once the conversion has
        // finished.
        MachineMath.beltVelocity(belt.getSpeed(), dir.getX(), dir.getY(), dir.getZ(), v);
        out.set(v[0], v[1], v[2]);
        return true;
    }

    /**
     * Contact motion is per tick and scaled by 20 in addBlock, so this limit equals 3 blocks per
     * tick; anything faster gets no velocity at all.
     */
    static final double TELEPORT_SPEED = 60.0; // blocks/second: faster is a teleport jump, not a glide
    /** Cap on boxes collected per query. */
    static final int MAX_BOXES = 4096;

    /**
     * Boxes and per-box velocity of the contraption blocks overlapping {@code region} this frame.
     *
     * <p>Each block adds the boxes of its own voxel shape, so empty space inside a contraption is not hit.
     */
    public static void movingBoxes(Level level, double[] region, float partial, List<double[]> boxes, Map<double[], Vector3d> speeds) {
        // Entities are searched in a further 32 around the already padded query; the check below
        // keeps only those whose own box meets the query.
        AABB query = new AABB(region[0], region[1], region[2], region[3], region[4], region[5]).inflate(2.0);
        List<AbstractContraptionEntity> ents = level.getEntitiesOfClass(AbstractContraptionEntity.class, query.inflate(32.0));
        for (AbstractContraptionEntity e : ents) {
            if (!e.isAlive() || !e.isReadyForRender() || !e.getBoundingBox().intersects(query)) {
                continue;
            }
            Contraption contraption = e.getContraption();
            if (contraption == null) {
                continue;
            }
            // Overlap of the query with the contraption's box, widened one block.
            AABB local = query.intersect(e.getBoundingBox().inflate(1.0));
            // Boxes and speeds accumulate across contraptions into the caller's collections, which
            // are never cleared here.
            addBlocks(e, contraption, local, partial, boxes, speeds);
            if (boxes.size() > MAX_BOXES) {
                return;
            }
        }
    }

    private static void addBlocks(AbstractContraptionEntity e, Contraption contraption, AABB local, float partial,
                                  List<double[]> boxes, Map<double[], Vector3d> speeds) {
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // The eight corners of the world box are mapped into contraption coordinates, and their
        // min and max form the local search range. For a rotated contraption this range is larger
        // than the world box.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3((i & 1) == 0 ? local.minX : local.maxX, (i & 2) == 0 ? local.minY : local.maxY, (i & 4) == 0 ? local.minZ : local.maxZ);
            Vec3 loc = e.toLocalVector(corner, partial);
            minX = Math.min(minX, loc.x);
            minY = Math.min(minY, loc.y);
            minZ = Math.min(minZ, loc.z);
            maxX = Math.max(maxX, loc.x);
            maxY = Math.max(maxY, loc.y);
            maxZ = Math.max(maxZ, loc.z);
        }
        // The +2 on each axis adds slack, and each factor is truncated separately. For example, a
        // local range from 0.3 to 5.7 on every axis gives (long) 7.4 = 7 per axis, so 343 cells.
        long cells = (long) (maxX - minX + 2) * (long) (maxY - minY + 2) * (long) (maxZ - minZ + 2);
        // Small ranges look up each cell; otherwise every block of the contraption is scanned.
        if (cells <= 32768 && cells <= blocks.size() * 4L) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Bounds are floored and inclusive, so every cell touched by the range is probed.
            for (int x = (int) Math.floor(minX); x <= (int) Math.floor(maxX); x++) {
                for (int y = (int) Math.floor(minY); y <= (int) Math.floor(maxY); y++) {
                    for (int z = (int) Math.floor(minZ); z <= (int) Math.floor(maxZ); z++) {
                        // One mutable position is reused for every probe to avoid an allocation
                        // per cell.
                        StructureTemplate.StructureBlockInfo info = blocks.get(at.set(x, y, z));
                        if (info != null) {
                            addBlock(e, info, partial, boxes, speeds);
                        }
                    }
                }
            }
            return;
        }
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            BlockPos p = info.pos();
            // This is the overlap test between the block's unit cell [p, p+1] and the local range.
            if (p.getX() + 1 >= minX && p.getX() <= maxX && p.getY() + 1 >= minY && p.getY() <= maxY
                    && p.getZ() + 1 >= minZ && p.getZ() <= maxZ) {
                addBlock(e, info, partial, boxes, speeds);
            }
        }
    }

    /** Adds the world-space boxes of one contraption block, with their velocity when it moves. */
    private static void addBlock(AbstractContraptionEntity e, StructureTemplate.StructureBlockInfo info, float partial,
                                 List<double[]> boxes, Map<double[], Vector3d> speeds) {
        VoxelShape shape;
        try {
            // The shape is read against an empty block getter, so shapes that depend on neighbours
            // see no world. Any runtime failure drops just this block.
            shape = info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, info.pos());
        } catch (RuntimeException event) {
            return; // blocks whose shape cannot be read without a real world are skipped
        }
        if (shape.isEmpty()) {
            return;
        }
        BlockPos p = info.pos();
        // The whole block moves with the motion at its centre.
        Vec3 centre = e.toGlobalVector(Vec3.atCenterOf(p), partial);
        Vec3 tick = e.getContactPointMotion(centre).scale(20.0);
        if (tick.length() > TELEPORT_SPEED) {
            tick = Vec3.ZERO;
        }
        // A single Vector3d instance is shared by every box of this block, so changing it through
        // one map entry changes them all.
        Vector3d roadSpeed = new Vector3d(tick.x, tick.y, tick.z);
        for (AABB part : shape.toAabbs()) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            // Each shape part's corners are mapped to world space and wrapped in an axis-aligned
            // box, which grows when the contraption is rotated.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = e.toGlobalVector(new Vec3(
                    p.getX() + ((i & 1) == 0 ? part.minX : part.maxX),
                    p.getY() + ((i & 2) == 0 ? part.minY : part.maxY),
                    p.getZ() + ((i & 4) == 0 ? part.minZ : part.maxZ)), partial);
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }
            double[] box = {minX, minY, minZ, maxX, maxY, maxZ};
            boxes.add(box);
            // The map is keyed by the array itself, which has identity equality, so callers must
            // look up with the instances from boxes. Speeds below 1e-4 in length get no entry.
            if (roadSpeed.lengthSquared() > 1e-8) {
                speeds.put(box, roadSpeed);
            }
        }
    }

    /** Blocks searched in each direction for a fan. */
    static final int FAN_REACH = 24;

    /**
     * Writes the fan push at {@code p} into {@code out} and returns the processing type's path ({@code ""} for none), or
     * {@code null} when no running fan reaches it.
     */
    @Nullable
    public static String fanAt(Level level, Vec3 p, Vector3d out) {
        // Searches the six directions in Direction.values() order, up to FAN_REACH blocks each.
        // The first fan whose current covers p decides the result, even if another fan also
        // reaches it.
        BlockPos at = BlockPos.containing(p);
        for (Direction dir : Direction.values()) {
            for (int i = 1; i <= FAN_REACH; i++) {
                if (!(level.getBlockEntity(at.relative(dir, i)) instanceof EncasedFanBlockEntity fan)) {
                    continue;
                }
                AirCurrent ac = fan.getAirCurrent();
                // Fans with no current or direction, a stopped fan, or a current whose bounds do
                // not include p are skipped, and the search continues past them.
                if (ac == null || ac.direction == null || fan.getSpeed() == 0f || !ac.bounds.contains(p)) {
                    continue;
                }
                // A pulling current flows opposite to its direction, toward the fan.
                Direction flow = ac.pushing ? ac.direction : ac.direction.getOpposite();
                // Push strength uses straight-line distance from the fan centre, while the
                // processing type uses distance along the axis.
                double distance = p.distanceTo(Vec3.atCenterOf(fan.getBlockPos()));
                double speed = MachineMath.fanSpeed(fan.getSpeed(), distance, ac.maxDistance);
                out.set(flow.getStepX() * speed, flow.getStepY() * speed, flow.getStepZ() * speed);
                String type = typeAt(ac, p, fan.getBlockPos());
                // An empty string separates a running fan with no processing type from the null
                // returned when no fan reaches p.
                return type == null ? "" : type;
            }
        }
        return null;
    }

    /**
     * Registry path of the processing type the current applies at {@code p}, or {@code null} for none. The distance is
     * measured along the current's axis from the fan's centre.
     */
    @Nullable
    public static String typeAt(AirCurrent ac, Vec3 p, BlockPos fan) {
        Vec3 axis = Vec3.atLowerCornerOf(ac.direction.getNormal());
        // The offset is projected onto the current's axis, and 0.5 is subtracted to measure from
        // the fan face. For example, a point 3.2 ahead of the centre gives 2.7.
        double distance = Math.abs(p.subtract(Vec3.atCenterOf(fan)).dot(axis)) - 0.5;
        FanProcessingType type = ac.getTypeAt((float) distance);
        if (type == null) {
            return null;
        }
        ResourceLocation id = CreateBuiltInRegistries.FAN_PROCESSING_TYPE.getKey(type);
        // Only the path is returned, so types sharing a path under different namespaces look the
        // same.
        return id == null ? null : id.getPath();
    }
}
