/*
 * Applies Create machines to ragdoll corpses on the client and answers the physics bridge's
 * queries about machine blocks. The constructor registers a render listener that draws machine
 * blood. Each tick, running fan currents are fetched once and shared by every corpse. Each dead
 * corpse is then checked against the fans whose bounds it overlaps, ground by any running crusher
 * its parts sit in, and, on even ticks only, struck by nearby contraptions. The tick counter also
 * gates fan heat and washing to every fifth tick. The shape, surface and moving-box queries are
 * answered per call and keep no state between calls.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.content.kinetics.fan.AirCurrent;

import dev.tomer.visceral.client.Corpse;
import dev.tomer.visceral.client.MachineBodies;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.client.Safe;
import dev.tomer.visceral.compat.create.CreateClientBridge;
import dev.tomer.visceral.compat.create.MachineMath;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * The live Create build: everything that touches a class Create ships.
 *
 * <p>Once per client tick it walks the corpses against the loaded machines:
 * fans blow, smoke, blast, haunt and wash them, crushers grind them, and
 * moving contraptions strike them. The blood on machines is drawn in the
 * level's render event.
 */
public final class CreateClientLive implements CreateClientBridge {

    /** Slowest contact speed, in blocks/s, that counts as a strike. */
    static final double STRIKE_SPEED = 5;
    /** Fastest contact speed, in blocks/s, that counts as a strike; anything faster is ignored. */
    static final double TELEPORT_SPEED = 60;

    /** Upper bound on the boxes gathered for one effect. */
    static final int MAX_BOXES = 4096;

    /**
     * Counts every tick, including ticks with no corpses, so the even-tick and every-fifth-tick
     * phases keep advancing at a steady rate.
     */
    private int ticks;

    /**
     * The listener is added when this object is built, so each instance adds its own listener to
     * the mod's event bus.
     */
    public CreateClientLive() {
        String name = "bloody machines";
        // Draws the blood on machines in the level's render event.
        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> Safe.run(name, () -> MachineBloodLook.render(e)));
    }

    /**
     * Null unless the block is a crushing wheel controller whose VALID property is true and whose
     * block entity has a nonzero crushingspeed. This is the same test grind uses, so a part only
     * collides with a crusher that would also grind it.
     */
    @Override
    @Nullable
    public VoxelShape bodyShape(ClientLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof CrushingWheelControllerBlock)
                || !state.getValue(CrushingWheelControllerBlock.VALID)) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // Only a turning crusher is solid to a body.
        boolean running = be instanceof CrushingWheelControllerBlockEntity crusher
                && crusher.crushingspeed != 0;
        return running ? Shapes.block() : null;
    }

    /**
     * Delegates to CreateWorld.beltSurface, which writes into out; the returned boolean tells the
     * caller whether out was filled.
     */
    @Override
    public boolean surface(ClientLevel level, BlockPos pos, BlockState state, Vector3d out) {
        return CreateWorld.beltSurface(level, pos, state, out);
    }

    /**
     * Fills the caller's boxes list and speeds map in place; nothing is returned.
     */
    @Override
    public void movingBoxes(ClientLevel level, double[] region, float partialTick,
                            List<double[]> boxes, Map<double[], Vector3d> speeds) {
        CreateWorld.movingBoxes(level, region, partialTick, boxes, speeds);
    }

    @Override
    public void tick(ClientLevel level, List<Corpse> corpses) {
        // Incremented before the empty check so the tick phases do not stall while no corpses
        // exist.
        ticks++;
        if (corpses.isEmpty()) return;

        // Looked up once per tick for however many corpses are lying in range.
        double now = RenderState.now();
        List<AirCurrent> currents = FanCurrents.running(level);
        for (Corpse c : corpses) {
            if (!MachineBodies.dead(c)) continue;
            // The six values are read as one corner's x, y, z followed by the opposite corner's x,
            // y, z.
            double[] bounds = c.ragdoll.bounds();
            AABB box = new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
            for (AirCurrent current : currents) {
                // Overlapping currents each call blow, so a corpse inside two fans' air is pushed
                // and processed twice in one tick.
                if (current.bounds.intersects(box)) blow(level, c, current, now);
            }
            // Grinding runs every tick and does not depend on any fan current being present.
            grind(level, c);
            // Contraption contact is checked every other tick.
            if ((ticks & 1) == 0) struckByContraptions(level, c, box, now);
        }
    }

    // ---- the crusher ----

    /**
     * Any part inside a running crusher is pulled toward the block's centre
     * and along the crusher's facing, shedding particles as it goes.
     */
    private static void grind(ClientLevel level, Corpse c) {
        for (RigidBody body : c.ragdoll.bodies) {
            if (body.disabled) continue;
            // The block containing the part's centre; parts are tested one by one, so only the
            // parts inside the crusher are pulled.
            BlockPos at = BlockPos.containing(body.pos.x, body.pos.y, body.pos.z);
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof CrushingWheelControllerBlock)
                    || !state.getValue(CrushingWheelControllerBlock.VALID)) {
                continue;
            }
            // A VALID controller whose entity has stopped turning is skipped, the same rule
            // bodyShape applies.
            if (!(level.getBlockEntity(at) instanceof CrushingWheelControllerBlockEntity crusher)
                    || crusher.crushingspeed == 0) {
                continue;
            }
            // Toward the centre, except along the facing, where the crusher's speed pulls.
            Direction facing = state.getValue(BlockStateProperties.FACING);
            double pull = MachineMath.grindPull(crusher.crushingspeed);
            // Each component is three times the offset to the block centre; a part at x 10.2 in
            // block 10 gets 0.9 toward x 10.5.
            Vector3d target = new Vector3d((at.getX() + 0.5 - body.pos.x) * 3,
                (at.getY() + 0.5 - body.pos.y) * 3,
                (at.getZ() + 0.5 - body.pos.z) * 3);
            // Only the facing axis is replaced by the signed pull, e.g. facing down sets y to
            // -pull, while the other two axes keep centring the part.
            if (facing.getAxis() == Direction.Axis.X) target.x = facing.getStepX() * pull;
            else if (facing.getAxis() == Direction.Axis.Y) target.y = facing.getStepY() * pull;
            else target.z = facing.getStepZ() * pull;
            // Eased toward this target at a factor of 0.35.
            MachineBodies.easeToward(c, body, target, 0.35, true, true, true);

            // A random roll gates the particles, so a part sheds them on some ticks rather than
            // every tick.
            if (level.random.nextInt(6) == 0) {
                level.addParticle(ParticleTypes.CRIT, body.pos.x, body.pos.y, body.pos.z,
                    level.random.nextGaussian() * 0.1, -0.1, level.random.nextGaussian() * 0.1);
            }
        }
    }

    // ---- the fan: air and heat ----

    private void blow(ClientLevel level, Corpse c, AirCurrent current, double now) {
        // A pushing fan blows out its facing; a pulling one sucks toward it.
        Direction flowDir = current.pushing ? current.direction : current.direction.getOpposite();
        Vec3 flow = Vec3.atLowerCornerOf(flowDir.getNormal());
        BlockPos fan = current.source.getAirCurrentPos();
        Vec3 fanCentre = Vec3.atCenterOf(fan);
        float rpm = current.source.getSpeed();
        // Heavier corpses are eased toward the air's speed more gently.
        double mass = Math.max(1, c.ragdoll.totalMass());
        // For example, mass 120 gives 60/120 = 0.5, so ease is 0.0625; mass 30 caps at 1 for
        // 0.125; mass 400 floors at 0.3 for 0.0375.
        double ease = 0.125 * Math.max(0.3, Math.min(1, 60 / mass));
        // When push is false, processing types are still collected below; only the air's push is
        // skipped.
        boolean push = MachineBodies.movedHere(c);

        String smoke = null;   // each processing type is applied once per
        String blast = null;   // current, not once per body part.
        String wash = null;
        String haunt = null;
        for (RigidBody body : c.ragdoll.bodies) {
            // The corpse box only has to overlap the current, so some of its parts may lie outside
            // it and are skipped here.
            if (body.disabled || !current.bounds.contains(body.pos.x, body.pos.y, body.pos.z)) continue;
            Vec3 p = new Vec3(body.pos.x, body.pos.y, body.pos.z);

            if (push) {
                // Only speeds up a part moving slower than the air along the flow.
                double speed = MachineMath.fanSpeed(rpm, p.distanceTo(fanCentre), current.maxDistance);
                // The part's velocity component along the flow direction.
                double along = body.vel.x * flow.x + body.vel.y * flow.y
                    + body.vel.z * flow.z;
                // For example, air speed 8, along 2 and ease 0.125 give dv 0.75. A part already
                // faster than the air gets a negative dv and is left alone, so the fan never slows
                // a part.
                double dv = (speed - along) * ease;
                if (dv > 0) {
                    MachineBodies.push(c, body, new Vector3d(
                        flow.x * dv, flow.y * dv, flow.z * dv));
                }
            }

            String type = CreateWorld.typeAt(current, p, fan);
            if (type == null) continue;
            // Any other type string matches no case and has no effect.
            switch (type) {
                case "smoking" -> smoke = type;
                case "splashing" -> wash = type;
                case "blasting" -> blast = type;
                case "haunting" -> haunt = type;
            }
        }
        // Heat and washing are applied every fifth tick.
        if (ticks % 5 != 0) return;
        // Blasting is the only type that passes toBone true; haunting is the only one that passes
        // soul true.
        if (blast != null) heat(level, c, current, fan, blast, true, false, now);
        if (smoke != null) heat(level, c, current, fan, smoke, false, false, now);
        if (haunt != null) heat(level, c, current, fan, haunt, false, true, now);
        if (wash != null) MachineBodies.wash(c, level, 0.2);
    }

    /**
     * Both lambdas call typeAt again, so only parts, and only points inside the current's bounds,
     * that lie in this same processing zone are heated.
     */
    private static void heat(ClientLevel level, Corpse c, AirCurrent current, BlockPos fan,
                             String type, boolean toBone, boolean soul, double now) {
        // Blasting applies 0.25 seconds of heat per call, smoking and haunting 0.1.
        double seconds = toBone ? 0.25 : 0.1;
        MachineBodies.heat(c, level, seconds, toBone, soul,
            body -> type.equals(CreateWorld.typeAt(current,
                new Vec3(body.pos.x, body.pos.y, body.pos.z), fan)),
            (x, y, z) -> current.bounds.contains(x, y, z)
                && type.equals(CreateWorld.typeAt(current, new Vec3(x, y, z), fan)), now);
    }

    // ---- contraption struck ----

    private static void struckByContraptions(ClientLevel level, Corpse c, AABB box, double now) {
        // A corpse that fails movedHere is never struck.
        if (!MachineBodies.movedHere(c)) return;
        // Contraptions within three blocks of the corpse.
        for (AbstractContraptionEntity contraption
                : level.getEntitiesOfClass(AbstractContraptionEntity.class, box.inflate(3))) {
            // Contraptions that fail the liveness check, or have no contraption data, are skipped.
            if (!contraption.isAlive() || contraption.getContraption() == null) continue;
            Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks =
                contraption.getContraption().getBlocks();

            for (RigidBody body : c.ragdoll.bodies) {
                if (body.disabled) continue;
                Vec3 p = new Vec3(body.pos.x, body.pos.y, body.pos.z);
                // A part inside a solid block of the contraption is struck by
                // that block's motion at the contact point.
                Vec3 local = contraption.toLocalVector(p, 1);
                StructureTemplate.StructureBlockInfo info = blocks.get(BlockPos.containing(local));

                // The shape is taken against EmptyBlockGetter, so it depends only on the stored
                // state and not on the world around it; a block with an empty shape cannot strike.
                if (info == null || info.state().getCollisionShape(EmptyBlockGetter.INSTANCE, info.pos())
                        .isEmpty()) {
                    continue;
                }

                // Per-tick motion in blocks/s; too slow or too fast is not a strike.
                Vec3 motion = contraption.getContactPointMotion(p).scale(20);
                // For example, 0.5 blocks per tick scales to 10 blocks/s, which counts as a
                // strike; 0.2 gives 4 and 4 gives 80, both skipped.
                double speed = motion.length();
                if (speed < STRIKE_SPEED || speed > TELEPORT_SPEED) continue;
                // Dividing by speed cannot hit zero, because speed is at least STRIKE_SPEED here.
                Vector3d dir = new Vector3d(motion.x / speed, motion.y / speed, motion.z / speed);
                MachineBodies.strike(c, body, new Vector3d(body.pos), dir, speed, now);
            }
        }
    }
}
