/*
 * A held body used as a hammer: slammed by a swing into the ground or a wall, driven into the
 * floor, smashed against a wall in flight, or swung into another body. swing looks, each tick of a
 * grip, along the arc the held body's far end swept and slams it into the first block met, at
 * most once every SLAM_EVERY ticks, harder for slams in quick succession. held tells the clients
 * of a slam so they bend and bounce the body; deal hurts the slammed body while blow hands the
 * damage path the blow's point and direction. blocks cracks the struck block, or breaks it and
 * its neighbours in the face once the force reaches CRACK, and sounds plays the impact.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.HeroSlamPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Slams with a held body, and what they do to the body, the blocks and the bodies near.
 */
public final class HeroSlam {

    /** Least speed of the swung end, blocks a second, that slams. */
    private static final double SLAM_FROM = 12.0;
    /** Ticks between two swung slams. */
    private static final int SLAM_EVERY = 8;
    /** A slam within this many ticks of the last adds to the combo. */
    private static final int COMBO_TICKS = 30;
    /** Each slam of a combo hits this much harder than a first one, up to four. */
    private static final double COMBO_MORE = 0.2;
    /** Below this force a slam only cracks the block it strikes. */
    static final double CRACK = 0.6;
    /** Base of the per-hero negative id of the crack overlay. */
    private static final int CRACKS = 3000;
    /** How far slam effects are sent. */
    private static final double FELT = 96.0;

    /** The crack stage the latest slam left on the block it struck, read by the tests. */
    static int lastCrack;

    /** The body being dealt a slam, and the blow, for the length of the damage call. */
    @Nullable
    private static LivingEntity dealing;
    @Nullable
    private static HitInfo dealt;

    private HeroSlam() {
    }

    /**
     * A tick of swinging the held body: its far end swept from the look {@code seen} to {@code now};
     * a fast enough sweep into a block slams the body there.
     */
    static void swing(ServerPlayer hero, HeroGrip.Grip g, @Nullable LivingEntity held, Vec3 seen, Vec3 now,
            double turn, double before) {
        if (held == null || g.fist == null) return;
        ServerLevel level = hero.serverLevel();
        long tick = level.getGameTime();
        double speed = HeroMath.batSpeed(turn, before);
        if (speed < SLAM_FROM || tick - g.slamAt < SLAM_EVERY) return;
        // The far end rides at the fist's distance from the eyes plus the body's length.
        Vec3 eye = hero.getEyePosition();
        double r = eye.distanceTo(g.fist) + HeroClub.length(held);
        BlockHitResult hit = level.clip(new ClipContext(eye.add(seen.scale(r)), eye.add(now.scale(r)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hero));
        if (hit.getType() != HitResult.Type.BLOCK) return;
        g.combo = tick - g.slamAt <= COMBO_TICKS ? g.combo + 1 : 1;
        g.slamAt = tick;
        double force = Math.min(1.0, HeroMath.forceOf(speed) * (1.0 + COMBO_MORE * (Math.min(g.combo, 4) - 1)));
        Vec3 at = hit.getLocation();
        Vec3 normal = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
        Vec3 way = now.subtract(seen);
        if (way.lengthSqr() < 1.0E-8) way = normal.scale(-1.0);
        BlockState struck = level.getBlockState(hit.getBlockPos());
        if (held.isAlive()) {
            deal(hero, held, HeroMath.wallDamage(speed)
                    * (float) HeroSlamMath.massShare(MobGrabs.reactionMass(held)), at, normal);
        }
        // Kind 0 is the ground, 1 any other face; both are swung, so clients draw them in the world.
        tell(hero, level, hit.getDirection() == Direction.UP ? (byte) 0 : (byte) 1, at, normal, way, force, true);
        double size = HeroSerum.size(hero);
        int broken = blocks(hero, level, hit.getBlockPos(), hit.getDirection(), force, size);
        sounds(level, at, struck, force, held, broken > 0);
        HeroWall.knock(hero, level, at, normal, force, size, held);
    }

    /** Tells the clients near of a slam with the held body that another move already played out. */
    static void held(ServerPlayer hero, byte kind, Vec3 at, Vec3 normal, Vec3 way, double force) {
        tell(hero, hero.serverLevel(), kind, at, normal, way, force, false);
    }

    private static void tell(ServerPlayer hero, ServerLevel level, byte kind, Vec3 at, Vec3 normal, Vec3 way,
            double force, boolean swung) {
        VisceralNetwork.sendNear(level, at, FELT, new HeroSlamPacket(kind, hero.getId(), HeroGrip.heldId(hero),
                at.x, at.y, at.z, (float) normal.x, (float) normal.y, (float) normal.z,
                (float) way.x, (float) way.y, (float) way.z, (float) force, swung));
    }

    /** Hurts the slammed body, the blow landing at {@code at} from the surface with this normal. */
    static void deal(ServerPlayer hero, LivingEntity body, float damage, Vec3 at, Vec3 normal) {
        dealing = body;
        dealt = new HitInfo(at, normal, at.subtract(normal), HitKind.CRUSH, PartHint.NONE, damage, 0.0F, 0.0F);
        // Cleared even if the damage call throws, so blow never hands out a stale slam.
        try {
            HeroBlast.hurt(hero, body, damage);
        } finally {
            dealing = null;
            dealt = null;
        }
    }

    /** The slam being dealt to this target, with the damage given; null for anything else. */
    @Nullable
    public static HitInfo blow(LivingEntity target, float damage) {
        return dealing == target && dealt != null ? dealt.withDamage(damage) : null;
    }

    /**
     * What a slam does to the block it struck: below CRACK it cracks it, stage by force; from
     * CRACK it breaks it and the blocks around it in the face, out to the size times the force
     * past CRACK.
     *
     * @return how many blocks broke
     */
    static int blocks(ServerPlayer hero, ServerLevel level, BlockPos pos, Direction face, double force, double size) {
        int stage = (int) Math.min(9.0, force / CRACK * 9.0);
        lastCrack = stage;
        int broken = 0;
        if (force >= CRACK && HeroBreak.enabled()) {
            int r = (int) Math.floor((force - CRACK) / (1.0 - CRACK) * size);
            Vec3 in = Vec3.atLowerCornerOf(face.getOpposite().getNormal());
            for (int a = -r; a <= r; a++) {
                for (int b = -r; b <= r; b++) {
                    if (a * a + b * b > r * r) continue;
                    BlockPos at = switch (face.getAxis()) {
                        case X -> pos.offset(0, a, b);
                        case Y -> pos.offset(a, 0, b);
                        case Z -> pos.offset(a, b, 0);
                    };
                    if (HeroBreak.take(hero, level, at, in)) broken++;
                }
            }
        }
        if (broken == 0) level.destroyBlockProgress(-CRACKS - hero.getId(), pos, stage);
        return broken;
    }

    /** The struck block's own sound, the crunch, and the body's when one was slammed. */
    static void sounds(ServerLevel level, Vec3 at, BlockState struck, double force, @Nullable LivingEntity body,
            boolean broke) {
        float f = (float) Math.max(0.0, Math.min(1.0, force));
        SoundType type = struck.getSoundType();
        level.playSound(null, at.x, at.y, at.z, broke ? type.getBreakSound() : type.getHitSound(),
                SoundSource.BLOCKS, 1.0F + f, type.getPitch() * 0.8F);
        HeroSerum.sound(level, at, "hero.crunch", 0.8F + f, 1.0F - 0.3F * f);
        if (body != null) HeroSerum.sound(level, at, "wound.crunch", 0.6F + f, 0.9F);
    }
}
