/*
 * Washes blood away around the spot where a thrown potion of plain water breaks, on the server
 * only. onImpact filters the event and picks the point, then hands it to wash. wash builds one
 * FireWaterPacket, sends it to the players watching the chunk at the centre, and asks BloodPools
 * to scale the blood there down. The share of blood kept comes from the step count: each step
 * keeps 78%, and STEPS or more keep none. A test hook, when set, sees every packet before it goes
 * out.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.net.FireWaterPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

/**
 * A splash of plain water washes blood away around where it lands.
 *
 * <p>The server does the washing; clients near the splash are told by a
 * packet sent when the potion breaks.
 */
public final class BloodWash {

    private BloodWash() {}

    /** At this many steps or more the wash keeps nothing. */
    private static final int STEPS = 8;

    /**
     * Runs at the lowest priority, and acts only when the impact result is still DEFAULT, so a
     * splash whose result was changed washes nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownPotion potion)) {
            return;
        }
        if (!(potion.level() instanceof ServerLevel level)) {
            return;
        }
        if (event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT
                || !water(potion.getItem())) {
            return;
        }

        // The hit location when the event has one, else where the potion entity is.
        final Vec3 at = event.getRayTraceResult() != null
                ? event.getRayTraceResult().getLocation()
                : potion.position();
        // A fixed four-block radius and two-block height with the full STEPS, so a splash keeps
        // none of the blood it reaches.
        LogOnce.guard("water washing blood", () -> wash(level, at, 4.0, 2.0, STEPS));
    }

    /** Clean water in a bottle: no effects of any kind. */
    public static boolean water(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.POTION_CONTENTS)
                && stack.get(DataComponents.POTION_CONTENTS).is(Potions.WATER)
                && !stack.get(DataComponents.POTION_CONTENTS).hasEffects();
    }

    /**
     * Washes the blood within {@code radius} and {@code height} of {@code at},
     * and tells the players tracking that chunk. Each step keeps 78% of the
     * blood; {@link #STEPS} or more keep none.
     */
    public static int wash(ServerLevel level, Vec3 at, double radius, double height, int steps) {
        FireWaterPacket packet =
                FireWaterPacket.wash(at, (float) radius, (float) height, steps);
        // The hook gets the same packet the players get, before any of them is sent it.
        if (testSink != null) {
            testSink.accept(packet);
        }
        final BlockPos centre = BlockPos.containing(at);
        level.getChunkSource().chunkMap.getPlayers(new ChunkPos(centre), false)
                .forEach(p -> VisceralNetwork.sendTo(p, packet));

        // For example, 3 steps keep 0.78^3, about 0.47 of the blood, while 8 or more steps keep
        // exactly zero rather than a small remainder.
        return BloodPools.wash(level, at, radius, height,
                steps >= STEPS ? 0.0f : (float) Math.pow(0.78f, steps));
    }

    @Nullable
    private static Consumer<FireWaterPacket> testSink;

    public static void testSink(@Nullable Consumer<FireWaterPacket> sink) {
        testSink = sink;
    }
}
