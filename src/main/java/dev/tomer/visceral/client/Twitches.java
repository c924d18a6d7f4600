/*
 * Computes how hard each corpse jerks in death twitches and which bone a twitch starts from.
 * setCause derives a scale from the killing hit and the body size and stores it in a weak map
 * keyed by corpse, so entries disappear along with their corpses. scale(Corpse) reads it back,
 * with 1 as the default. pick makes a weighted random draw over the rig's bones, skipping the root
 * and shattered bones, with weights that favour limb ends.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.hit.BodyWeight;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;

import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Picks which body part a death jerk moves first and how big the jerk is.
 * All pure; the animation state lives in {@link Corpse}.
 */
final class Twitches {
    /** How big the jerks are per corpse. */
    private static final Map<Corpse, Double> SCALE = new WeakHashMap<>();

    private Twitches() {}

    /**
     * Records what killed the corpse, which through {@link #scale} sets how hard it jerks — head
     * shots by rays snap hard, burns flail slower, blasts and crushes barely twitch; all of it
     * scaled by the body's size.
     */
    static void setCause(Corpse c, @Nullable HitInfo hit, LivingEntity entity) {
        // The bounding box becomes a weight and then a size factor, which scale turns into a
        // damping or boosting multiplier.
        double size = BodyWeight.sizeFactor(
                BodyWeight.weight(entity.getBbWidth(), entity.getBbHeight(), 0, 1));
        // Fire counts either from the entity burning now or from the hit being a burning one.
        SCALE.put(c, scale(hit == null ? null : hit.kind(),
                hit != null && hit.hint() == PartHint.HEAD,
                entity.isOnFire() || hit != null && hit.burning(), size));
    }

    /** The jerk scale from the cause; unknown causes get a middling jerk. */
    static double scale(@Nullable HitKind kind, boolean head, boolean burning, double size) {
        double cause;
        // Burning only changes unknown or OTHER causes and the final fallback. Explosions, crushes
        // and ray head shots ignore it, and a head hit that is not a ray falls to the last branch.
        if (kind == null || kind == HitKind.OTHER) cause = burning ? 0.6 : 0.8;
        else if (kind == HitKind.EXPLOSION || kind == HitKind.CRUSH) cause = 0.5;
        else if (head && kind.isRay()) cause = 1.4;
        else cause = burning ? 0.7 : 1.0;
        // Bigger bodies jerk less and smaller ones more, within bounds.
        double bySize = Math.max(0.55, Math.min(1.3, 1.0 / Math.sqrt(Math.max(0.05, size))));
        // Example: a ray head shot (1.4) with size 4 gives 1/sqrt(4) = 0.5, raised to 0.55, for
        // 0.77. Size 0.25 gives 2.0, capped at 1.3, for 1.82. The 0.05 floor keeps a zero size
        // from dividing by zero.
        return cause * bySize;
    }

    /** The twitch scale for a corpse, 1 when untracked. */
    static double scale(Corpse c) {
        return SCALE.getOrDefault(c, 1.0);
    }

    /**
     * How likely a bone is to start a cascade twitch: limb ends dominate, the torso is rare,
     * matching which parts of a dead body actually flop.
     */
    static double weight(Bone.Role role, boolean end) {
        return switch (role) {
            case ARM, LEG -> end ? 3.0 : 2.0;
            case HEAD -> 1.0;
            case TAIL -> 1.5;
            case TORSO -> 0.3;
            default -> 0.8;
        };
    }

    /** Picks a twitchable bone by weight, or null for a rig with nothing to twitch. */
    @Nullable
    static Bone pick(Rig rig, RandomSource random) {
        // Two passes over the bones with the same skip rule: the first sums the weights, the
        // second walks down that sum until the random draw is used up.
        double total = 0;
        for (Bone b : rig.bones) {
            if (b == rig.root || b.shattered) continue;
            total += weight(b.role, rig.childrenOf(b).isEmpty());
        }
        // Example: weights 3, 2 and 0.3 total 5.3. A draw of 4.0 passes the first bone with 1.0
        // left and lands on the second.
        double r = random.nextDouble() * total;
        for (Bone b : rig.bones) {
            if (b == rig.root || b.shattered) continue;
            r -= weight(b.role, rig.childrenOf(b).isEmpty());
            if (r <= 0) return b;
        }
        // Reached when every bone is the root or shattered, so no candidate exists.
        return null;
    }

    /** Drops all per-corpse jerk sizes. */
    static void clear() {
        SCALE.clear();
    }
}
