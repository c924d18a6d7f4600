/*
 * Throws small clouds of floor-block particles when heavy corpse parts land. landed first drops
 * corpses that are disabled by config, a preview, too light, or under 0.10 seconds old. It then
 * walks the corpse's bodies and keeps those with a hard, mostly upward-facing impact that are off
 * their per-part cooldown. Each grain count comes from HeavyDustMath and is capped by what the
 * corpse has left, then by a budget shared by all corpses. puff scatters the grains over a disc
 * around the impact point, using the block found by floorAt.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.RigidBody;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Dust a heavy corpse throws up when its parts land.
 *
 * A part that lands fast enough on a mostly upward-facing surface throws a small radial cloud of
 * the floor block's particles at its contact point, limited per part, per corpse and globally.
 */
final class HeavyDust {
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * One budget for every corpse, so the particle rate stays bounded however many land at once.
     */
    private static final HeavyDustMath.Budget BUDGET = new HeavyDustMath.Budget();

    /**
     * Last dust time per body; weak keys let removed bodies drop out without explicit cleanup.
     */
    private static final Map<RigidBody, Double> LAST = new WeakHashMap<>();

    private HeavyDust() {}

    static void landed(Corpse c, double now) {
        if (!VisceralConfig.CLIENT.heavyDust.get() || c.preview || GoreEffects.sink != null
                || !HeavyDustMath.heavy(c.size, VisceralConfig.CLIENT.heavyDustWeight.get()) || now - c.born < 0.10) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // The floor on the mass keeps the part-share division finite for a massless ragdoll.
        double total = Math.max(1e-6, c.ragdoll.totalMass());
        double minWeight = VisceralConfig.CLIENT.heavyDustWeight.get();
        int thrown = 0;
        for (RigidBody b : c.ragdoll.bodies) {
            // A normal with y of at least 0.60 means a mostly upward-facing surface. The count
            // reaching MAX_PER_BODY stops any further grains for the whole corpse in this call.
            if (b.disabled || b.maxImpact < 3.5 || b.impactNormal.y < 0.60
                    || thrown >= HeavyDustMath.MAX_PER_BODY) {
                continue;
            }

            Double last = LAST.get(b);
            if (last != null && now - last < HeavyDustMath.PART_COOLDOWN) {
                continue;
            }
            int n = HeavyDustMath.grains(b.maxImpact, c.size, b.mass / total, minWeight);
            n = Math.min(n, HeavyDustMath.MAX_PER_BODY - thrown);
            // The global budget deducts whatever it grants, so grains refused here are never owed
            // later.
            n = BUDGET.take(n, now);
            if (n <= 0) {
                continue;
            }
            // The cooldown starts only when grains were actually thrown.
            LAST.put(b, now);
            thrown += n;
            puff(level, b, n);
        }
    }

    private static void puff(ClientLevel level, RigidBody b, int n) {
        double x = b.impactPoint.x;
        double y = b.impactPoint.y;
        double z = b.impactPoint.z;
        BlockState floor = floorAt(level, x, y, z);
        if (floor == null) {
            return;
        }
        BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, floor);
        // Spread follows the wider horizontal half-extent of the part.
        double reach = HeavyDustMath.reach(Math.max(b.halfExtents.x, b.halfExtents.z));
        double speed = HeavyDustMath.grainSpeed(b.maxImpact);
        for (int i = 0; i < n; i++) {
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            // The square root spreads grains evenly over the disc area instead of bunching them at
            // the centre.
            double r = reach * Math.sqrt(RANDOM.nextDouble());
            double out = speed * (0.40 + 0.60 * RANDOM.nextDouble());
            // Grains start 0.05 above the contact point and fly outward along the same angle,
            // rising 0.04 plus up to 80% of the grain speed.
            level.addParticle(grain, x + Math.cos(a) * r, y + 0.05, z + Math.sin(a) * r, Math.cos(a) * out, 0.04 + speed * 0.8 * RANDOM.nextDouble(), Math.sin(a) * out);
        }
    }

    @Nullable
    private static BlockState floorAt(
            ClientLevel level, double x, double y, double z) {
        // Sample just below the contact point, then a little deeper; nothing farther down.
        for (double down : new double[]{0.05, 0.60}) {
            BlockPos pos = BlockPos.containing(x, y - down, z);
            BlockState s = level.getBlockState(pos);
            // Air, fluids, invisible blocks and blocks without collision are skipped, so dust is
            // only taken from solid, visible floor.
            if (!s.isAir() && s.getFluidState().isEmpty()
                    && s.getRenderShape() != RenderShape.INVISIBLE
                    && !s.getCollisionShape(level, pos).isEmpty()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Only the per-part timestamps are cleared; the global budget keeps its state.
     */
    static void clear() {
        LAST.clear();
    }
}
