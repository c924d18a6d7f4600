/*
 * Handles one blade stroke against a pumpkin on the server. stroke checks the config, the player,
 * the tool, the reach and a per-player cooldown, and turns a plain pumpkin into the hand-carved
 * block. It then converts the world hit point and face into the block's own frame, so the mask is
 * stored the same way whichever direction the pumpkin faces. Only a stroke that really deepened
 * the mask plays sound and particles, emits a game event and may wear the tool. The cooldown map
 * is shared by all players and cleared per player by forget.
 */
package dev.tomer.visceral.block;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.Stacks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Carving a pumpkin by hand: whoever hits a pumpkin with a blade carves it.
 * Everything is decided on the server: a plain pumpkin turns into a
 * hand-carved pumpkin, and the cut goes into its block entity.
 */
public final class PumpkinCarving {

    /** Minimum ticks between two strokes of one player. */
    private static final int STROKE_TICKS = 3;

    /**
     * Game time of each player's last accepted stroke; entries stay until forget removes them.
     */
    private static final Map<UUID, Long> LAST_STROKE = new ConcurrentHashMap<>();

    private PumpkinCarving() {}

    /** Whether pumpkin carving is switched on by the config. */
    public static boolean on() {
        return Halloween.on(VisceralConfig.COMMON.pumpkinCarving.get());
    }

    /** What counts as a carving blade: any sword, or shears the platform lets carve. */
    public static boolean carvesWith(ItemStack stack) {
        return stack.getItem() instanceof SwordItem || Platform.services().canShearsCarve(stack);
    }

    /** A carvable block: the natural pumpkin or an already hand-carved one. */
    public static boolean carvable(BlockState state) {
        return state.is(Blocks.PUMPKIN) || state.is(VisceralBlocks.HAND_CARVED_PUMPKIN.get());
    }

    /**
     * One blade stroke, decided on the server: the held item carves at the
     * hit point, nothing is destroyed.
     */
    public static void stroke(ServerPlayer player, BlockPos pos, Direction face, net.minecraft.world.phys.Vec3 at) {
        if (!on() || player.isSpectator() || !player.isAlive()
                || !(player.level() instanceof ServerLevel level)
                || !level.isLoaded(pos)) {
            return;
        }
        ItemStack tool = player.getMainHandItem();
        // 49 is 7 squared, so the hit must lie within seven blocks of the eyes. The 0.01 inflation
        // lets a point lying exactly on the block's surface count as inside.
        if (!carvesWith(tool) || player.getEyePosition().distanceToSqr(at) > 49.0
                || !new AABB(pos).inflate(0.01).contains(at)) {
            return;
        }

        long now = level.getGameTime();
        Long last = LAST_STROKE.get(player.getUUID());
        // A stroke accepted at tick 10 blocks ticks 11 and 12 and allows 13. If game time has gone
        // backwards, the cooldown is skipped rather than blocking until time catches up.
        if (last != null && now - last < STROKE_TICKS && now >= last) {
            return;
        }

        BlockState state = level.getBlockState(pos);
        if (!carvable(state) || !level.mayInteract(player, pos)) {
            return;
        }
        // Recorded only after the block and permission checks pass, so a refused hit does not
        // start the cooldown.
        LAST_STROKE.put(player.getUUID(), now);

        if (state.is(Blocks.PUMPKIN)) {
            // A horizontal hit face becomes the new front; a hit from above or below turns the
            // front toward the player.
            Direction front = face.getAxis().isHorizontal() ? face : player.getDirection().getOpposite();
            state = VisceralBlocks.HAND_CARVED_PUMPKIN.get().defaultBlockState()
                    .setValue(CarvedPumpkinBlock.FACING, front);
            level.setBlock(pos, state, 3);
        }
        if (!(level.getBlockEntity(pos) instanceof CarvedPumpkinBlockEntity be)) {
            return;
        }

        // The hit in the block's own local frame, where the mask lives.
        Direction facing = state.getValue(CarvedPumpkinBlock.FACING);
        // Scaling by 16 turns the 0–1 offset inside the block into mask units, and the rotation
        // then undoes the block's facing.
        Vec3 localAt = toLocal(at.subtract(pos.getX(), pos.getY(), pos.getZ()).scale(16.0), facing);
        int localFace = toLocal(face, facing).get3DDataValue();
        double[] uv = CarvingMask.faceUv(localFace, localAt.x, localAt.y, localAt.z);
        // A freshly converted pumpkin always carves, because its new block entity starts with an
        // empty mask.
        if (!be.carve(localFace, uv[0], uv[1])) {
            return; // already fully open there
        }

        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.PUMPKIN_CARVE, SoundSource.BLOCKS, 0.35F, 1.2F + level.getRandom().nextFloat() * 0.3F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PUMPKIN.defaultBlockState()),
                at.x + face.getStepX() * 0.05, at.y + face.getStepY() * 0.05, at.z + face.getStepZ() * 0.05,
                3, 0.04, 0.04, 0.04, 0.02);
        level.gameEvent(player, GameEvent.BLOCK_CHANGE, pos);
        // Creative players never wear the tool; others lose one point of durability on about one
        // stroke in four.
        if (!player.getAbilities().instabuild && level.getRandom().nextInt(4) == 0) {
            Stacks.hurt(tool, 1, player, EquipmentSlot.MAINHAND);
        }
    }

    public static void forget(Player player) {
        LAST_STROKE.remove(player.getUUID());
    }

    // --- Frame math: state lives in the block's local frame; points and faces ---
    // --- are brought there with the facing's quarter turns. ---------------------

    public static int turns(Direction facing) {
        // Quarter turns counted from NORTH, which needs none; UP and DOWN also give 0.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    static Vec3 toLocal(Vec3 p, Direction facing) {
        double x = p.x;
        double z = p.z;
        // Each turn maps (x, z) to (z, 16 − x) within the 16-unit block. Facing EAST means one
        // turn, so a point at x = 16, z = 4 on the east side lands at x = 4, z = 0, the local
        // north side.
        for (int i = 0; i < turns(facing); i++) {
            double nx = z;
            double nz = 16.0 - x;
            x = nx;
            z = nz;
        }
        return new Vec3(x, p.y, z);
    }

    static Direction toLocal(Direction face, Direction facing) {
        // Up and down do not change under turns about the vertical axis.
        if (!face.getAxis().isHorizontal()) {
            return face;
        }
        Direction d = face;
        for (int i = 0; i < turns(facing); i++) {
            // Matches the point rotation: facing EAST, a hit on the EAST face becomes local NORTH.
            d = d.getCounterClockWise();
        }
        return d;
    }
}
