/*
 * Computes a distance-weighted dose and applies a thrown vial's liquid to everything near the
 * burst point. burst always plays the breaking effects, then, when the liquid has a vial, is not
 * retired and the chemistry switch is on, doses each living, non-spectator body within RADIUS.
 * Corpses are then dosed through dead for liquids marked worksOnCorpses. Reviving liquids reach
 * only player bodies and are also handed to Revival.vialSplash. The returned count, shown to the
 * thrower, adds bodies and corpses that accepted the dose.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.hit.Revival;
import dev.tomer.visceral.net.ChemFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sync.SharedBodies;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The area dose of a thrown vial: every living body and, for some liquids, every corpse
 * within reach of the burst is dosed, less at the edge.
 */
public final class VialSplash {

    private VialSplash() {}

    /** Reach of a burst, in blocks. */
    public static final double RADIUS = 4.0;
    /** Vertical reach of a burst, in blocks. */
    private static final double HEIGHT = 2.5;

    /** Share of the radius within which the full dose lands. */
    static final double FULL_SHARE = 0.5;
    /** The dose at the edge of the radius. */
    static final double EDGE_DOSE = 0.5;

    /** The dose one splash puts on a body at {@code distance} blocks: full within
     *  {@link #FULL_SHARE} of the radius, then falling linearly to {@link #EDGE_DOSE} at the
     *  edge. */
    public static double doseAt(double distance) {
        // With RADIUS 4 and FULL_SHARE 0.5, a distance of 2 gives t = 0 and dose 1.0, 3 gives t =
        // 0.5 and dose 0.75, and 4 gives t = 1 and dose 0.5; anything farther stays at 0.5.
        double t = (distance / RADIUS - FULL_SHARE) / (1.0 - FULL_SHARE);
        return t <= 0 ? 1.0 : Math.max(EDGE_DOSE, 1.0 - (1.0 - EDGE_DOSE) * t);
    }

    /** Turns {@code liquid} loose at {@code at}. Returns how many bodies were dosed. */
    public static int burst(ServerLevel level, Vec3 at, Liquid liquid, @Nullable ServerPlayer thrower) {
        level.levelEvent(2002, BlockPos.containing(at), liquid.color);
        // The splash effect is sent to clients within 64 blocks, whether or not any dose follows.
        VisceralNetwork.sendNear(level, at, 64,
                ChemFxPacket.splash(at, liquid.color));

        // The bottle always breaks; only the dose is gated.
        if (!liquid.hasVial() || liquid.retired() || !SyringeSwitch.on()) return 0;

        int dosed = 0;
        // The box spans 8 blocks across and 5 blocks tall; the distance check below trims its
        // corners.
        AABB area = new AABB(at, at).inflate(RADIUS, HEIGHT, RADIUS);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area, x -> x.isAlive() && !x.isSpectator())) {
            // Measured to the nearest point of the body.
            double d = Math.sqrt(e.getBoundingBox().distanceToSqr(at));
            if (d > RADIUS) continue;
            // Without a thrower, players only take liquids that help.
            if (thrower == null && e instanceof Player && !liquid.helps()) continue;
            // A body is counted only when Chemistry.dose reports that the dose took.
            if (Chemistry.dose(e, liquid, thrower, doseAt(d))) dosed++;
        }
        if (liquid.worksOnCorpses) dosed += dead(level, at, liquid, thrower);
        // The thrower is told only when something was dosed; the liquid is named with its syringe
        // item key.
        if (thrower != null && dosed > 0)
            thrower.displayClientMessage(Component.translatable("visceral.chem.splashed",
                    dosed, Component.translatable("item.visceral.syringe_" + liquid.id)), true);
        return dosed;
    }

    private static int dead(ServerLevel level, Vec3 at, Liquid liquid, @Nullable ServerPlayer thrower) {
        int dosed = 0;
        boolean revives = liquid == Liquid.LIFE || liquid == Liquid.CURE || liquid == Liquid.REANIMATION;
        for (var b : SharedBodies.deadNear(level, at, RADIUS)) {
            // Reviving liquids are only injected into player bodies.
            if (revives && !Revival.isPlayerBody(level, b.id, b.at())) continue;
            if (Chemistry.injectCorpse(level, b.id, b.at(), liquid, thrower == null ? null : thrower.getUUID()))
                dosed++;
        }
        // Called for every reviving splash, even when no corpse here was injected.
        if (revives) Revival.vialSplash(level, at, liquid, thrower == null ? null : thrower.getUUID());
        return dosed;
    }
}
