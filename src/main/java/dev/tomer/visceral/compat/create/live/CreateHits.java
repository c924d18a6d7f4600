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

    public static final ResourceLocation SAW = new ResourceLocation("create", "mechanical_saw");
    public static final ResourceLocation DRILL = new ResourceLocation("create", "mechanical_drill");
    public static final ResourceLocation CRUSH = new ResourceLocation("create", "crush");
    public static final ResourceLocation ROLLER = new ResourceLocation("create", "mechanical_roller");
    public static final ResourceLocation RUN_OVER = new ResourceLocation("create", "run_over");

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
        ResourceLocation id = source.m_269150_().m_203543_()
            .map(k -> k.m_135782_()).orElse(null);
        // Sources outside the create namespace return before LAST is touched.
        if (id == null || !"create".equals(id.m_135827_())) return null;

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
        Level level = target.m_9236_();
        AABB box = target.m_20191_();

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
                for (BlockPos p : BlockPos.m_121940_(
                    BlockPos.m_274561_(box.f_82288_ - 1, box.f_82289_ - 1, box.f_82290_ - 1),
                    BlockPos.m_274561_(box.f_82291_ + 1, box.f_82292_ + 1, box.f_82293_ + 1))) {
                    if (level.m_8055_(p).m_60734_() instanceof CrushingWheelBlock) {
                        MachineBlood.stain(level, p.m_7949_(), colour, amount);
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
        AABB reach = box.m_82400_(0.15);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        Vec3 c = box.m_82399_();
        for (BlockPos p : BlockPos.m_121940_(
            BlockPos.m_274561_(reach.f_82288_, reach.f_82289_, reach.f_82290_),
            BlockPos.m_274561_(reach.f_82291_, reach.f_82292_, reach.f_82293_))) {
            BlockState s = level.m_8055_(p);
            if (!block.isInstance(s.m_60734_()) || !running(level, p)) continue;
            double d = Vec3.m_82512_(p).m_82557_(c);
            // Only a strictly smaller distance replaces best, so on a tie the first block found
            // wins.
            if (d < bestD) {
                bestD = d;
                best = p.m_7949_();
            }
        }
        return best;
    }

    /** Whether this kinetic machine is turning. */
    static boolean running(Level level, BlockPos p) {
        BlockEntity be = level.m_7702_(p);
        // False when there is no kinetic block entity; any nonzero speed, in either direction,
        // counts as running.
        return be instanceof KineticBlockEntity k && k.getSpeed() != 0;
    }

    /** The machine's speed, or 0 if it is not kinetic. */
    static float rpm(Level level, BlockPos p) {
        BlockEntity be = level.m_7702_(p);
        return be instanceof KineticBlockEntity k ? k.getSpeed() : 0;
    }

    // ---- saw ----

    @Nullable
    private static HitInfo saw(LivingEntity target, float damage) {
        AABB box = target.m_20191_();
        Level level = target.m_9236_();
        BlockPos at = machineTouching(level, box, SawBlock.class);
        if (at == null) {
            // No running saw found: a graze at the feet, without a cut.
            Vec3 feet = new Vec3(box.m_82399_().f_82479_, box.f_82289_ + 0.1,
                box.m_82399_().f_82481_);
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
        Vec3 c = Vec3.m_82512_(p);
        return new Vec3(
            Mth.m_14008_(c.f_82479_, box.f_82288_, box.f_82291_),
            Mth.m_14008_(c.f_82480_, box.f_82289_, box.f_82292_),
            Mth.m_14008_(c.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * A saw's hit: a slash along the blade at the contact point, pushing
     * along the saw's facing.
     */
    static HitInfo sawHit(Level level, BlockPos saw, Vec3 point, float damage) {
        BlockState s = level.m_8055_(saw);
        // Falls back to UP when the state has no facing property, and to the X axis when the block
        // is not an IRotate.
        Direction facing = s.m_61138_(BlockStateProperties.f_61372_)
            ? s.m_61143_(BlockStateProperties.f_61372_) : Direction.UP;
        Direction.Axis axis = s.m_60734_() instanceof IRotate r
            ? r.getRotationAxis(s) : Direction.Axis.X;
        double[] up = {facing.m_122429_(), facing.m_122430_(), facing.m_122431_()};
        double[] axV = {axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0,
            axis == Direction.Axis.Z ? 1 : 0};
        // The blade's centre on its axle, level with the contact point.
        Vec3 hub = Vec3.m_82512_(saw);
        // Projects the offset onto the axle. With axis X, contact x 12.3 and hub x 12.5, along is
        // -0.2, so c sits at x 12.3 while keeping the hub's y and z.
        double along = point.m_82546_(hub).m_82526_(new Vec3(axV[0], axV[1], axV[2]));
        Vec3 c = hub.m_82520_(axV[0] * along, axV[1] * along, axV[2] * along);

        // The blade as five segments.
        int n = 5;
        double[][] bases = new double[n][], tips = new double[n][];
        // sawBlade fills bases and tips with n entries each; both arrays must already have length
        // n.
        MachineMath.sawBlade(new double[]{c.f_82479_, c.f_82480_, c.f_82481_}, up, axV,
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
        AABB box = target.m_20191_();
        Level level = target.m_9236_();
        BlockPos at = machineTouching(level, box, DrillBlock.class);
        if (at == null) {
            // No running drill found: a plain puncture at the body's centre.
            return new HitInfo(box.m_82399_(), new Vec3(0, 1, 0), null,
                HitKind.MELEE, PartHint.NONE, damage, 0.2f, 0, WeaponType.PIERCE);
        }
        return drillHit(level, at, closest(box, at), damage);
    }

    /**
     * A drill's hit: a stab along the drill's facing.
     */
    static HitInfo drillHit(Level level, BlockPos drill, Vec3 point, float damage) {
        BlockState s = level.m_8055_(drill);
        Direction facing = s.m_61138_(BlockStateProperties.f_61372_)
            ? s.m_61143_(BlockStateProperties.f_61372_) : Direction.UP;
        Vec3 dir = Vec3.m_82528_(facing.m_122436_());
        // The stab starts 0.6 behind the contact point. Facing up with the point at y 64.0, the
        // bases sit at y 63.4, 63.52 and 63.64 and the tips at y 64.3, 64.42 and 64.54.
        Vec3 from = point.m_82546_(dir.m_82490_(0.6));

        List<Vec3> baseList = new ArrayList<>(3), tipList = new ArrayList<>(3);
        for (int i = 0; i < 3; i++) {
            double off = i * 0.12;
            baseList.add(from.m_82549_(dir.m_82490_(off)));
            tipList.add(from.m_82549_(dir.m_82490_(0.9 + off)));
        }
        BladeCut cut = new BladeCut(BladeCut.Kind.STAB, true, -1, point,
            baseList, tipList, 0.45f, (float) MachineMath.sawPower(rpm(level, drill)), true);
        // The third point lies 1.5 blocks behind the contact, against the facing.
        return new HitInfo(point, dir, point.m_82546_(dir.m_82490_(1.5)),
            HitKind.MELEE, PartHint.NONE, damage, 0.2f, 0, WeaponType.PIERCE, false, cut);
    }

    // ---- crushing wheels ----

    private static HitInfo crush(LivingEntity target, float damage) {
        AABB box = target.m_20191_();
        Vec3 c = box.m_82399_();
        // Crushed from above, at half again the damage.
        return new HitInfo(new Vec3(c.f_82479_, box.f_82292_, c.f_82481_), new Vec3(0, -1, 0),
            null, HitKind.CRUSH, PartHint.NONE, damage * 1.5f, 0, 0, WeaponType.BLUNT);
    }

    /**
     * A press or roller: crushed from above, aimed at the head.
     */
    static HitInfo press(LivingEntity target, float damage) {
        AABB box = target.m_20191_();
        Vec3 c = box.m_82399_();
        return new HitInfo(new Vec3(c.f_82479_, box.f_82292_, c.f_82481_), new Vec3(0, -1, 0),
            null, HitKind.CRUSH, PartHint.HEAD, damage * 1.5f, 0, 0, WeaponType.BLUNT);
    }

    // ---- contraption ----

    private static HitInfo runOver(LivingEntity target, DamageSource source, float damage) {
        // Uses the first non-null of the source's two entities; if both are null, train is null
        // and speed is 0.
        Entity train = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        AABB box = target.m_20191_();
        Vec3 c = box.m_82399_();
        // Push along the train's travel; if it is not moving, horizontally
        // away from it, and failing both, along +Z.
        Vec3 way = train == null ? Vec3.f_82478_
            : train.m_20182_().m_82492_(train.f_19854_, train.f_19855_, train.f_19856_);
        // A stationary train gives a near-zero vector, so the horizontal direction from the train
        // to the body is used instead.
        if (train != null && way.m_82556_() < 1e-6) {
            way = c.m_82546_(train.m_20182_()).m_82542_(1, 0, 1);
        }
        way = way.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : way.m_82541_();
        // Tilts the push upward: a way of (1, 0, 0) becomes (1, 0.25, 0) and normalises to about
        // (0.970, 0.243, 0).
        Vec3 dir = way.m_82520_(0, 0.25, 0).m_82541_();
        // Where the line of travel enters the body's box.
        Vec3 point = box.m_82371_(c.m_82546_(way.m_82490_(3)), c).orElse(c);
        float speed = train == null ? 0
            : (float) (train.m_20182_().m_82492_(train.f_19854_, train.f_19855_, train.f_19856_)
                .m_82553_() * 20);
        // The scaled value is 1 + speed × 0.25, capped at 6; a speed of 8 blocks/s gives 3, and
        // any speed of 20 or more gives 6.
        return new HitInfo(point, dir, null, HitKind.CRUSH, PartHint.NONE,
            damage, Math.min(6, 1 + speed * 0.25f), 0, WeaponType.BLUNT);
    }
}
