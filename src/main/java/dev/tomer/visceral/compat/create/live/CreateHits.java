/*
 * Turns Create damage sources into hit descriptions and bloodies the machine responsible. resolve
 * reads the source's registry id, dispatches it to a builder for the saw, drill, crushing wheel,
 * press, roller or run-over case, and records the result per entity for last to return. For the
 * CRUSH id, the static pressing flag, set outside the shown code, decides between the press and
 * the crushing wheels, and pressPos names the press to stain. The saw and drill builders share
 * machineTouching, closest and rpm to find the nearest running machine and the point of contact.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.compat.create.MachineBlood;
import dev.tomer.visceral.compat.create.MachineMath;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Turns Create's machine damage sources into hits: where the machine struck,
 * in which direction and with what cut, and stains the machine that did it.
 */
public final class CreateHits {

    /**
     * Static members only; this class is never instantiated.
     */
    private CreateHits() {}

    // ---- source ids ----

    public static final ResourceLocation SAW = Ids.of("create", "mechanical_saw");
    public static final ResourceLocation DRILL = Ids.of("create", "mechanical_drill");
    public static final ResourceLocation CRUSH = Ids.of("create", "crush");
    public static final ResourceLocation ROLLER = Ids.of("create", "mechanical_roller");
    public static final ResourceLocation RUN_OVER = Ids.of("create", "run_over");

    // ---- press state ----

    static boolean pressing;
    /**
     * Package-visible state that must already be set when a CRUSH hit resolves; pressPos may be
     * null, which bloody treats as no press.
     */
    static float pressRpm;
    static BlockPos pressPos;

    // ---- last wound per entity ----

    private static final Map<Entity, HitInfo> LAST =
        EntityKeys.weakMap();

    /** The last hit Create dealt this entity. */
    @Nullable
    public static synchronized HitInfo last(Entity e) {
        // Null when Create has recorded no hit for this entity.
        return LAST.get(e);
    }

    // ---- dispatch ----

    /** The hit for a Create damage source, or null if the source is not one of these machines. */
    @Nullable
    static HitInfo resolve(LivingEntity target, DamageSource source, float damage) {
        // Null when the damage type has no registry key.
        ResourceLocation id = source.typeHolder().unwrapKey()
            .map(k -> k.location()).orElse(null);
        // Sources outside the create namespace return before LAST is touched.
        if (id == null || !"create".equals(id.getNamespace())) return null;

        HitInfo hit;
        if (id.equals(SAW)) hit = saw(target, damage);
        else if (id.equals(DRILL)) hit = drill(target, damage);
        // CRUSH comes from both the press and the crushing wheels; the
        // pressing flag tells them apart.
        else if (id.equals(CRUSH)) hit = pressing ? press(target, damage) : crush(target, damage);
        // The roller flattens like a press.
        else if (id.equals(ROLLER)) hit = press(target, damage);
        else if (id.equals(RUN_OVER)) hit = runOver(target, source, damage);
        else return null;

        if (hit != null) {
            synchronized (CreateHits.class) {
                LAST.put(target, hit);
            }
            // Stain the machine that dealt the hit.
            ResourceLocation kind = id;
            LogOnce.guard("a bloody machine", () -> bloody(kind, target, damage));
        }
        return hit;
    }

    /**
     * Only saw, drill and crush ids stain anything; the roller and run-over ids leave the machines
     * clean.
     */
    static void bloody(ResourceLocation kind, LivingEntity target, float damage) {
        if (!MachineBlood.active()) return;
        int colour = WeaponBlood.bloodOf(target);
        if (colour < 0) return; // no blood to show

        float amount = MachineBlood.perBlow(damage);
        Level level = target.level();
        AABB box = target.getBoundingBox();

        if (kind.equals(SAW) || kind.equals(DRILL)) {
            // The running machine the body is touching gets bloody.
            BlockPos at = machineTouching(level, box,
                kind.equals(SAW) ? SawBlock.class : DrillBlock.class);
            if (at != null) MachineBlood.stain(level, at, colour, amount);
        } else if (kind.equals(CRUSH)) {
            // The press stains itself; otherwise every crushing wheel within a
            // block of the body is stained.
            if (pressing && pressPos != null) {
                MachineBlood.stain(level, pressPos, colour, amount);
            } else {
                // The scan grows the body box by one block on each side; a body spanning x 10.2 to
                // 10.8 covers blocks 9 through 11. Every wheel in that region is stained once per
                // blow.
                for (BlockPos p : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX - 1, box.minY - 1, box.minZ - 1),
                    BlockPos.containing(box.maxX + 1, box.maxY + 1, box.maxZ + 1))) {
                    if (level.getBlockState(p).getBlock() instanceof CrushingWheelBlock) {
                        MachineBlood.stain(level, p.immutable(), colour, amount);
                    }
                }
            }
        }
    }

    /**
     * The running machine of this kind that the body is touching, nearest to
     * the body's centre.
     */
    @Nullable
    static BlockPos machineTouching(Level level, AABB box, Class<?> block) {
        // The body box is grown by 0.15 so that a machine just touching the body is still found.
        AABB reach = box.inflate(0.15);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 c = box.getCenter();
        for (BlockPos p : BlockPos.betweenClosed(
            BlockPos.containing(reach.minX, reach.minY, reach.minZ),
            BlockPos.containing(reach.maxX, reach.maxY, reach.maxZ))) {
            BlockState s = level.getBlockState(p);
            if (!block.isInstance(s.getBlock()) || !running(level, p)) continue;
            double d = Vec3.atCenterOf(p).distanceToSqr(c);
            // Only a strictly smaller distance replaces best, so on a tie the first block found
            // wins.
            if (d < bestD) {
                bestD = d;
                best = p.immutable();
            }
        }
        return best;
    }

    /** Whether this kinetic machine is turning. */
    static boolean running(Level level, BlockPos p) {
        BlockEntity be = level.getBlockEntity(p);
        // False when there is no kinetic block entity; any nonzero speed, in either direction,
        // counts as running.
        return be instanceof KineticBlockEntity k && k.getSpeed() != 0;
    }

    /** The machine's speed, or 0 if it is not kinetic. */
    static float rpm(Level level, BlockPos p) {
        BlockEntity be = level.getBlockEntity(p);
        return be instanceof KineticBlockEntity k ? k.getSpeed() : 0;
    }

    // ---- saw ----

    @Nullable
    private static HitInfo saw(LivingEntity target, float damage) {
        AABB box = target.getBoundingBox();
        Level level = target.level();
        BlockPos at = machineTouching(level, box, SawBlock.class);
        if (at == null) {
            // No running saw found: a graze at the feet, without a cut.
            Vec3 feet = new Vec3(box.getCenter().x, box.minY + 0.1,
                box.getCenter().z);
            return new HitInfo(feet, new Vec3(0, 1, 0), null,
                HitKind.MELEE, PartHint.LEG, damage, 0.3f, 0, WeaponType.BLADE);
        }
        // closest places the contact point on the body box nearest the saw.
        return sawHit(level, at, closest(box, at), damage);
    }

    /** The point of the hitbox nearest a block's centre. */
    static Vec3 closest(AABB box, BlockPos p) {
        // Each centre coordinate is clamped into the box; for a box spanning x 10.2 to 10.8 and a
        // saw centred at x 12.5, x becomes 10.8.
        Vec3 c = Vec3.atCenterOf(p);
        return new Vec3(
            Mth.clamp(c.x, box.minX, box.maxX),
            Mth.clamp(c.y, box.minY, box.maxY),
            Mth.clamp(c.z, box.minZ, box.maxZ));
    }

    /**
     * A saw's hit: a slash along the blade at the contact point, pushing
     * along the saw's facing.
     */
    static HitInfo sawHit(Level level, BlockPos saw, Vec3 point, float damage) {
        BlockState s = level.getBlockState(saw);
        // Falls back to UP when the state has no facing property, and to the X axis when the block
        // is not an IRotate.
        Direction facing = s.hasProperty(BlockStateProperties.FACING)
            ? s.getValue(BlockStateProperties.FACING) : Direction.UP;
        Direction.Axis axis = s.getBlock() instanceof IRotate r
            ? r.getRotationAxis(s) : Direction.Axis.X;
        double[] up = {facing.getStepX(), facing.getStepY(), facing.getStepZ()};
        double[] axV = {axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0,
            axis == Direction.Axis.Z ? 1 : 0};
        // The blade's centre on its axle, level with the contact point.
        Vec3 hub = Vec3.atCenterOf(saw);
        // Projects the offset onto the axle. With axis X, contact x 12.3 and hub x 12.5, along is
        // -0.2, so c sits at x 12.3 while keeping the hub's y and z.
        double along = point.subtract(hub).dot(new Vec3(axV[0], axV[1], axV[2]));
        Vec3 c = hub.add(axV[0] * along, axV[1] * along, axV[2] * along);

        // The blade as five segments.
        int n = 5;
        double[][] bases = new double[n][], tips = new double[n][];
        // sawBlade fills bases and tips with n entries each; both arrays must already have length
        // n.
        MachineMath.sawBlade(new double[]{c.x, c.y, c.z}, up, axV,
            0.95, 0.9, n, bases, tips);
        List<Vec3> baseList = new ArrayList<>(n), tipList = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            baseList.add(new Vec3(bases[i][0], bases[i][1], bases[i][2]));
            tipList.add(new Vec3(tips[i][0], tips[i][1], tips[i][2]));
        }

        // Returns 0 for a non-kinetic block; saw only calls this with a saw that machineTouching
        // found running.
        float rpm = rpm(level, saw);
        BladeCut cut = new BladeCut(BladeCut.Kind.SLASH, true, -1, point,
            baseList, tipList, 0.3f, (float) MachineMath.sawPower(rpm), true);
        // Pushes along the saw's facing, or along UP when the state has no facing.
        Vec3 push = new Vec3(up[0], up[1], up[2]);
        return new HitInfo(point, push, null, HitKind.MELEE, PartHint.NONE, damage,
            0.3f, 0, WeaponType.BLADE, false, cut);
    }

    // ---- drill ----

    @Nullable
    private static HitInfo drill(LivingEntity target, float damage) {
        AABB box = target.getBoundingBox();
        Level level = target.level();
        BlockPos at = machineTouching(level, box, DrillBlock.class);
        if (at == null) {
            // No running drill found: a plain puncture at the body's centre.
            return new HitInfo(box.getCenter(), new Vec3(0, 1, 0), null,
                HitKind.MELEE, PartHint.NONE, damage, 0.2f, 0, WeaponType.PIERCE);
        }
        return drillHit(level, at, closest(box, at), damage);
    }

    /**
     * A drill's hit: a stab along the drill's facing.
     */
    static HitInfo drillHit(Level level, BlockPos drill, Vec3 point, float damage) {
        BlockState s = level.getBlockState(drill);
        Direction facing = s.hasProperty(BlockStateProperties.FACING)
            ? s.getValue(BlockStateProperties.FACING) : Direction.UP;
        Vec3 dir = Vec3.atLowerCornerOf(facing.getNormal());
        // The stab starts 0.6 behind the contact point. Facing up with the point at y 64.0, the
        // bases sit at y 63.4, 63.52 and 63.64 and the tips at y 64.3, 64.42 and 64.54.
        Vec3 from = point.subtract(dir.scale(0.6));

        List<Vec3> baseList = new ArrayList<>(3), tipList = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            double off = i * 0.12;
            baseList.add(from.add(dir.scale(off)));
            tipList.add(from.add(dir.scale(0.9 + off)));
        }
        BladeCut cut = new BladeCut(BladeCut.Kind.STAB, true, -1, point,
            baseList, tipList, 0.45f, (float) MachineMath.sawPower(rpm(level, drill)), true);
        // The third point lies 1.5 blocks behind the contact, against the facing.
        return new HitInfo(point, dir, point.subtract(dir.scale(1.5)),
            HitKind.MELEE, PartHint.NONE, damage, 0.2f, 0, WeaponType.PIERCE, false, cut);
    }

    // ---- crushing wheels ----

    private static HitInfo crush(LivingEntity target, float damage) {
        AABB box = target.getBoundingBox();
        Vec3 c = box.getCenter();
        // Crushed from above, at half again the damage.
        return new HitInfo(new Vec3(c.x, box.maxY, c.z), new Vec3(0, -1, 0),
            null, HitKind.CRUSH, PartHint.NONE, damage * 1.5f, 0, 0, WeaponType.BLUNT);
    }

    /**
     * A press or roller: crushed from above, aimed at the head.
     */
    static HitInfo press(LivingEntity target, float damage) {
        AABB box = target.getBoundingBox();
        Vec3 c = box.getCenter();
        return new HitInfo(new Vec3(c.x, box.maxY, c.z), new Vec3(0, -1, 0),
            null, HitKind.CRUSH, PartHint.HEAD, damage * 1.5f, 0, 0, WeaponType.BLUNT);
    }

    // ---- contraption ----

    private static HitInfo runOver(LivingEntity target, DamageSource source, float damage) {
        // Uses the first non-null of the source's two entities; if both are null, train is null
        // and speed is 0.
        Entity train = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        AABB box = target.getBoundingBox();
        Vec3 c = box.getCenter();
        // Push along the train's travel; if it is not moving, horizontally
        // away from it, and failing both, along +Z.
        Vec3 way = train == null ? Vec3.ZERO
            : train.position().subtract(train.xo, train.yo, train.zo);
        // A stationary train gives a near-zero vector, so the horizontal direction from the train
        // to the body is used instead.
        if (train != null && way.lengthSqr() < 1e-6) {
            way = c.subtract(train.position()).multiply(1, 0, 1);
        }
        way = way.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : way.normalize();
        // Tilts the push upward: a way of (1, 0, 0) becomes (1, 0.25, 0) and normalises to about
        // (0.970, 0.243, 0).
        Vec3 dir = way.add(0, 0.25, 0).normalize();
        // Where the line of travel enters the body's box.
        Vec3 point = box.clip(c.subtract(way.scale(3)), c).orElse(c);
        float speed = train == null ? 0
            : (float) (train.position().subtract(train.xo, train.yo, train.zo)
                .length() * 20);
        // The scaled value is 1 + speed × 0.25, capped at 6; a speed of 8 blocks/s gives 3, and
        // any speed of 20 or more gives 6.
        return new HitInfo(point, dir, null, HitKind.CRUSH, PartHint.NONE,
            damage, Math.min(6, 1 + speed * 0.25f), 0, WeaponType.BLUNT);
    }
}
