/*
 * Turns a blade hit into particles: blood sprays along the blade's travel and crit sparks where
 * the last steps of the stroke pass through the target. onCut first moves the recorded cut along
 * with the target and, when FirstPersonCuts asks for it, swaps in a re-placed cut and strike
 * point. It then calls GoreEffects.spray once along the travel direction, adds side sprays for
 * non-stab cuts, and hands over to streak() for the sparks. Heavy cuts widen the spray, add more
 * side sprays, allow more sparks and add a sweep particle.
 */
package dev.tomer.visceral.client.gore;

import dev.tomer.visceral.client.FirstPersonCuts;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The particles that sell the swing - blood spray along the blade's travel and
 * sparks where the stroke crosses the body.
 */
public final class SlashFx {
    private static final Random RANDOM = new Random();

    private SlashFx() {}

    public static void onCut(final LivingEntity target, final HitInfo hit,
                      final GoreMaterial mat, final double strength) {
        BladeCut cut = hit.cut();
        // Cuts that are missing, not followed, or only bruises produce nothing.
        if (cut == null || !cut.followed() || cut.kind() == BladeCut.Kind.BRUISE) return;

        // Move the cut along with the target since its anchor was recorded.
        cut = cut.shifted(target.position().subtract(cut.anchor()));
        Vec3 at = hit.point();
        if (FirstPersonCuts.recentres(cut)) {
            // Re-place the cut for first person and spray where it strikes.
            final FirstPersonCuts.Placed placed = FirstPersonCuts.place(target, cut);
            // place() may return null, in which case the shifted cut and the original hit point
            // are kept.
            if (placed != null) {
                cut = placed.cut();
                at = placed.struck();
            }
        }

        final Vec3 travel = cut.travel();
        final Vec3 axis = cut.axis();
        // A travel vector shorter than 1e-4 has no usable direction, so it is skipped before
        // normalize().
        if (travel == null || travel.lengthSqr() < 1.0e-8) return;
        final Vec3 t = travel.normalize();

        // Heavy cuts throw a bigger spray.
        final boolean big = cut.heavy();
        final double arc = strength * (big ? 1.8 : 1.1);
        // Slight upward bias on the spray direction.
        final Vec3 lift = new Vec3(0, 0.15, 0);
        // Example: a flat travel (1,0,0) plus the lift gives (1,0.15,0), about 8.5 degrees upward
        // after normalising.
        GoreEffects.spray(at, t.add(lift).normalize(), mat, arc);

        // Extra sprays alternating either side of the hit along the cut axis.
        if (cut.kind() != BladeCut.Kind.STAB && axis != null) {
            // Side sprays sit at +0.12, -0.12 and +0.24 along the axis for i = 1, 2, 3, because
            // integer (i+1)/2 gives 1, 1, 2; a light cut uses only the first.
            final int along = big ? 3 : 1;
            for (int i = 1; i <= along; i++) {
                final double off = (i % 2 == 0 ? -1 : 1) * 0.12 * ((i + 1) / 2);
                // Each side spray uses a random lift of 0.075 to 0.225 upward and 60% of the main
                // spray's strength.
                GoreEffects.spray(at.add(axis.scale(off)),
                        t.add(lift.scale(0.5 + RANDOM.nextDouble())).normalize(), mat, arc * 0.6);
            }
        }
        streak(target, cut, big);
    }

    private static void streak(final LivingEntity target, final BladeCut cut, final boolean big) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // Only the part of the stroke that reached the body sparks.
        final AABB box = target.getBoundingBox().inflate(0.35);
        int sparks = 0;
        final int max = big ? 10 : 5;
        final int n = cut.bases().size();
        // Only the last three steps of the stroke.
        for (int i = Math.max(0, n - 3); i < n && sparks < max; i++) {
            final Vec3 base = cut.bases().get(i);
            final Vec3 tip = cut.tips().get(i);
            // Seven evenly spaced points from base to tip inclusive are tried, each sparking with
            // 60% chance while inside the box, until the cap of 5 (10 when heavy) is reached.
            for (int u = 0; u <= 6 && sparks < max; u++) {
                final Vec3 p = base.lerp(tip, u / 6.0);
                if (box.contains(p) && RANDOM.nextFloat() < 0.6f) {
                    level.addParticle(ParticleTypes.CRIT, p.x, p.y, p.z, 0, 0, 0);
                    sparks++;
                }
            }
        }
        // A heavy, non-stab cut adds a sweep at the target's centre.
        if (big && cut.kind() != BladeCut.Kind.STAB) {
            // The inflated box has the same centre as the target's bounding box.
            final Vec3 c = box.getCenter();
            level.addParticle(ParticleTypes.SWEEP_ATTACK, c.x, c.y, c.z, 0, 0, 0);
        }
    }
}
