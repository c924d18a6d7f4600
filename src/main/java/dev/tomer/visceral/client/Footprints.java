/*
 * Each tick, scans living entities within 32 blocks of the player and keeps per-entity feet state.
 * Soles take on colour from blood decals underfoot or from fresh skin blood, then spend a step
 * budget. Walking entities lay footprints on alternating sides once per stride. Crawling entities
 * paint smears from a remembered start point, using the soaked colour or, when dry, a darkened
 * copy of their own blood colour. Only carnivore or formless entities take part.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;

/**
 * Footprints and crawl smears in fresh blood, sensed from each nearby living entity's
 * movement. The print is added through {@link DecalManager#addFootprint}.
 *
 * <p>Only {@link MaterialForm#CARNIVORE} or formless entities leave them, and a sole
 * soaked in blood leaves at most {@link #STEPS} prints before it is dry.
 */
final class Footprints {
    private static final int STEPS = 10; // prints a soaked sole leaves before drying

    private Footprints() {}

    /**
     * stepsLeft is the remaining print budget, and left flips after each print so the prints
     * alternate sides.
     */
    private static final class Feet {
        int color, stepsLeft;
        double walked; // distance since the last print
        boolean left;
        net.minecraft.world.phys.Vec3 last;
        net.minecraft.world.phys.Vec3 smearFrom; // start of the current crawl smear
    }
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, Feet> FEET
            = dev.tomer.visceral.EntityKeys.weakMap();

    /** Walk prints and crawl smears for the living within 32 blocks of the player. */
    static void tick(double now) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.client.multiplayer.ClientLevel level = mc.level;
        if (level == null || mc.player == null || mc.isPaused()) return;
        if (!VisceralConfig.CLIENT.footprints.get() || !Blood.shown()) return;
        for (var e : level.getEntities((net.minecraft.world.entity.Entity) null,
                mc.player.getBoundingBox().inflate(32), x -> x instanceof net.minecraft.world.entity.LivingEntity)) {
            net.minecraft.world.entity.LivingEntity living = (net.minecraft.world.entity.LivingEntity) e;
            // Skipped entities keep their old last position, so after landing the whole gap counts
            // as one move and is dropped if it exceeds 2 blocks.
            if (!living.isAlive() || !living.onGround() || living.isInWater()) continue;
            if (!carnivoreOrNone(living)) continue;
            net.minecraft.world.phys.Vec3 feetPos = living.position();
            Feet f = FEET.computeIfAbsent(living, k -> new Feet());
            // The first sighting only records a position, because a print needs a previous one.
            if (f.last == null) { f.last = feetPos; continue; }
            // Standing in blood soaks the soles.
            int blood = DecalManager.bloodAt(feetPos);
            // Any non-zero decal colour counts as blood and refills the budget to the full STEPS.
            if (blood != 0) {
                f.color = blood;
                f.stepsLeft = STEPS;
                // Now and then blood also splashes onto the body; this is client-local paint.
                if (living.getRandom().nextFloat() < 0.04f) {
                    double up = Combat.isCrawling(living)
                            ? living.getBbHeight() * 0.20 : 0.05 + living.getRandom().nextDouble() * 0.20;
                    net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(
                            living.getRandom().nextDouble() - 0.5, 0,
                            living.getRandom().nextDouble() - 0.5);
                    net.minecraft.world.phys.Vec3 at = feetPos.add(side.x * living.getBbWidth(), up,
                            side.z * living.getBbWidth());
                    // The stain faces away from the random side offset; a near-zero offset falls
                    // back to +Z, so normalize is never given a zero vector.
                    LivingWounds.addStain(living, at,
                            side.lengthSqr() < 1.0e-4
                                    ? new net.minecraft.world.phys.Vec3(0, 0, 1)
                                    : side.normalize().scale(-1),
                            blood, 1 + living.getRandom().nextInt(2), now);
                }
            }
            if (blood == 0 && VisceralConfig.CLIENT.bloodDrips.get()) {
                int fresh = dev.tomer.visceral.client.blood.SkinBloodClient.freshFeet(
                        living, level.getGameTime());
                // A negative result means no fresh blood. Otherwise the budget is raised to at
                // least 6, and a larger remaining budget is never lowered.
                if (fresh >= 0) { f.color = fresh; f.stepsLeft = Math.max(f.stepsLeft, 6); }
            }
            double dx = feetPos.x - f.last.x, dz = feetPos.z - f.last.z;
            double moved = Math.sqrt(dx * dx + dz * dz);
            f.last = feetPos;
            // No movement, or a jump over 2 blocks, lays nothing; last is already updated, so the
            // next tick measures from here.
            if (moved < 0.001 || moved > 2) continue;
            boolean crawling = Combat.isCrawling(living);
            // Walkers need soaked soles to print; crawlers continue regardless, since they may
            // smear their own blood.
            if (f.stepsLeft <= 0 && !crawling) continue;
            if (crawling) {
                // A crawler paints a smear along its path.
                if (f.smearFrom == null || f.smearFrom.distanceToSqr(feetPos) > 4) {
                    f.smearFrom = feetPos; // a fall or teleport ends the stroke without painting the jump
                    continue;
                }
                double sx = feetPos.x - f.smearFrom.x, sz = feetPos.z - f.smearFrom.z;
                // 0.0225 is 0.15 squared, the shortest stroke that gets painted.
                if (sx * sx + sz * sz < 0.0225) continue; // too short to paint yet
                // The half width is 40% of the hitbox width, clamped between 0.06 and 0.32; for
                // example, a width of 0.6 gives 0.24.
                double half = Math.max(0.06, Math.min(0.32, living.getBbWidth() * 0.4));
                boolean wet = f.stepsLeft > 0;
                // Soaked: smear the soaked colour; dry: smear the crawler's own blood, if any.
                int own = ownSmear(living);
                if (!wet && own < 0) { f.smearFrom = feetPos; continue; } // dry, no own smear
                DecalManager.addSmear(f.smearFrom.x, f.smearFrom.z, feetPos.x, feetPos.z, feetPos.y,
                        half, half, wet ? 0.85f : 0.40f, wet ? f.color : own,
                        (long) living.getId() * 0x9E3779B97F4A7C15L, now);
                f.smearFrom = feetPos;
                // Wet smearing spends one step each time the smeared distance passes 0.25 blocks.
                if (wet && (f.walked += Math.sqrt(sx * sx + sz * sz)) > 0.25) { f.walked = 0; f.stepsLeft--; }
                continue;
            }
            f.smearFrom = null; // standing back up ends the smear
            f.walked += moved;
            // A width of 0.6 gives a stride of 0.45; narrow mobs use the 0.30 floor.
            double stride = Math.max(0.30, living.getBbWidth() * 0.75);
            if (f.walked < stride) continue;
            f.walked = 0;
            double fx = dx / moved, fz = dz / moved;
            // The sideways offset is 20% of the width, with a minimum of 0.08, and its sign
            // alternates with each print.
            double side = (f.left ? 1 : -1) * Math.max(0.08, living.getBbWidth() * 0.2);
            f.left = !f.left;
            // (-fz, fx) is the heading turned a quarter turn, so the offset runs across the path;
            // the print is raised 0.01.
            net.minecraft.world.phys.Vec3 at = feetPos.add(-fz * side, 0.01, fx * side);
            DecalManager.addFootprint(at, fx, fz, f.color, now);
            f.stepsLeft--;
        }
    }

    /** The colour of the smear an entity leaves with its own blood, or -1 when it leaves
     *  none: it must be carnivore or formless, and its gore material must bleed and
     *  leave decals. */
    static int ownSmear(net.minecraft.world.entity.LivingEntity living) {
        if (!carnivoreOrNone(living)) return -1;
        dev.tomer.visceral.client.gore.GoreMaterial gore = dev.tomer.visceral.client.gore.GoreMaterials
                .forEntity(living, dev.tomer.visceral.client.data.RagdollProfiles.forType(living.getType()));
        if (gore == null || !gore.bleeds() || !gore.decals()) return -1;
        // The gore colour darkened by 25%.
        int c = gore.color();
        // Each channel is multiplied by 3/4 with integer division, and the top byte is dropped;
        // for example, 0x8A0303 gives 0x670202.
        return ((c >> 16 & 0xff) * 3 / 4) << 16 | ((c >> 8 & 0xff) * 3 / 4) << 8 | (c & 0xff) * 3 / 4;
    }

    static void clear() { FEET.clear(); }

    /**
     * Entities without a material form count, as do carnivores.
     */
    private static boolean carnivoreOrNone(net.minecraft.world.entity.LivingEntity living) {
        MaterialForm f = MaterialForms.of(living);
        return f == null || f == MaterialForm.CARNIVORE;
    }
}
