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
        if (!(state.m_60734_() instanceof BeltBlock) || !(level.m_7702_(pos) instanceof BeltBlockEntity belt) || belt.getSpeed() == 0f) {
            return false;
        }
        Vec3i dir = belt.getMovementDirection(true);
        // A zero movement vector means no direction to push along, so it is treated like a stopped
        // belt.
        if (dir.m_123341_() == 0 && dir.m_123342_() == 0 && dir.m_123343_() == 0) {
            return false;
        }
        double[] v = new double[3];
        // The result goes through a scratch array so out is only set once the conversion has
        // finished.
        MachineMath.beltVelocity(belt.getSpeed(), dir.m_123341_(), dir.m_123342_(), dir.m_123343_(), v);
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
        AABB query = new AABB(region[0], region[1], region[2], region[3], region[4], region[5]).m_82400_(2.0);
        List<AbstractContraptionEntity> ents = level.m_45976_(AbstractContraptionEntity.class, query.m_82400_(32.0));
        for (AbstractContraptionEntity e : ents) {
            if (!e.m_6084_() || !e.isReadyForRender() || !e.m_20191_().m_82381_(query)) {
                continue;
            }
            Contraption contraption = e.getContraption();
            if (contraption == null) {
                continue;
            }
            // Overlap of the query with the contraption's box, widened one block.
            AABB local = query.m_82323_(e.m_20191_().m_82400_(1.0));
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
            Vec3 corner = new Vec3((i & 1) == 0 ? local.f_82288_ : local.f_82291_, (i & 2) == 0 ? local.f_82289_ : local.f_82292_, (i & 4) == 0 ? local.f_82290_ : local.f_82293_);
            Vec3 loc = e.toLocalVector(corner, partial);
            minX = Math.min(minX, loc.f_82479_);
            minY = Math.min(minY, loc.f_82480_);
            minZ = Math.min(minZ, loc.f_82481_);
            maxX = Math.max(maxX, loc.f_82479_);
            maxY = Math.max(maxY, loc.f_82480_);
            maxZ = Math.max(maxZ, loc.f_82481_);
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
                        StructureTemplate.StructureBlockInfo info = blocks.get(at.m_122178_(x, y, z));
                        if (info != null) {
                            addBlock(e, info, partial, boxes, speeds);
                        }
                    }
                }
            }
            return;
        }
        for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
            BlockPos p = info.f_74675_();
            // This is the overlap test between the block's unit cell [p, p+1] and the local range.
            if (p.m_123341_() + 1 >= minX && p.m_123341_() <= maxX && p.m_123342_() + 1 >= minY && p.m_123342_() <= maxY
                    && p.m_123343_() + 1 >= minZ && p.m_123343_() <= maxZ) {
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
            shape = info.f_74676_().m_60812_(EmptyBlockGetter.INSTANCE, info.f_74675_());
        } catch (RuntimeException event) {
            return; // blocks whose shape cannot be read without a real world are skipped
        }
        if (shape.m_83281_()) {
            return;
        }
        BlockPos p = info.f_74675_();
        // The whole block moves with the motion at its centre.
        Vec3 centre = e.toGlobalVector(Vec3.m_82512_(p), partial);
        Vec3 tick = e.getContactPointMotion(centre).m_82490_(20.0);
        if (tick.m_82553_() > TELEPORT_SPEED) {
            tick = Vec3.f_82478_;
        }
        // A single Vector3d instance is shared by every box of this block, so changing it through
        // one map entry changes them all.
        Vector3d roadSpeed = new Vector3d(tick.f_82479_, tick.f_82480_, tick.f_82481_);
        for (AABB part : shape.m_83299_()) {
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            // Each shape part's corners are mapped to world space and wrapped in an axis-aligned
            // box, which grows when the contraption is rotated.
            for (int i = 0; i < 8; i++) {
                Vec3 corner = e.toGlobalVector(new Vec3(
                    p.m_123341_() + ((i & 1) == 0 ? part.f_82288_ : part.f_82291_),
                    p.m_123342_() + ((i & 2) == 0 ? part.f_82289_ : part.f_82292_),
                    p.m_123343_() + ((i & 4) == 0 ? part.f_82290_ : part.f_82293_)), partial);
                minX = Math.min(minX, corner.f_82479_);
                minY = Math.min(minY, corner.f_82480_);
                minZ = Math.min(minZ, corner.f_82481_);
                maxX = Math.max(maxX, corner.f_82479_);
                maxY = Math.max(maxY, corner.f_82480_);
                maxZ = Math.max(maxZ, corner.f_82481_);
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
        BlockPos at = BlockPos.m_274446_(p);
        for (Direction dir : Direction.values()) {
            for (int i = 1; i <= FAN_REACH; i++) {
                if (!(level.m_7702_(at.m_5484_(dir, i)) instanceof EncasedFanBlockEntity fan)) {
                    continue;
                }
                AirCurrent ac = fan.getAirCurrent();
                // Fans with no current or direction, a stopped fan, or a current whose bounds do
                // not include p are skipped, and the search continues past them.
                if (ac == null || ac.direction == null || fan.getSpeed() == 0f || !ac.bounds.m_82390_(p)) {
                    continue;
                }
                // A pulling current flows opposite to its direction, toward the fan.
                Direction flow = ac.pushing ? ac.direction : ac.direction.m_122424_();
                // Push strength uses straight-line distance from the fan centre, while the
                // processing type uses distance along the axis.
                double distance = p.m_82554_(Vec3.m_82512_(fan.m_58899_()));
                double speed = MachineMath.fanSpeed(fan.getSpeed(), distance, ac.maxDistance);
                out.set(flow.m_122429_() * speed, flow.m_122430_() * speed, flow.m_122431_() * speed);
                String type = typeAt(ac, p, fan.m_58899_());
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
        Vec3 axis = Vec3.m_82528_(ac.direction.m_122436_());
        // The offset is projected onto the current's axis, and 0.5 is subtracted to measure from
        // the fan face. For example, a point 3.2 ahead of the centre gives 2.7.
        double distance = Math.abs(p.m_82546_(Vec3.m_82512_(fan)).m_82526_(axis)) - 0.5;
        FanProcessingType type = ac.getTypeAt((float) distance);
        if (type == null) {
            return null;
        }
        ResourceLocation id = CreateBuiltInRegistries.FAN_PROCESSING_TYPE.m_7981_(type);
        // Only the path is returned, so types sharing a path under different namespaces look the
        // same.
        return id == null ? null : id.m_135815_();
    }
}
