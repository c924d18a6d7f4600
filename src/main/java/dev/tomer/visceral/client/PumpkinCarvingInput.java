/*
 * Replaces a normal attack with carving when the player aims at a carvable block while holding a
 * carving tool on a server with the mod. The attack is always cancelled in that case, but a carve
 * packet and a hand swing happen only when the shared static lastStroke allows a new stroke.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.block.PumpkinCarving;
import dev.tomer.visceral.net.HalloweenPacket;
import dev.tomer.visceral.platform.client.event.InputEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Cut-to-carve input. An attack on a carvable block with a carving tool is cancelled, and a carve
 * stroke is sent at most once every {@link #STROKE_TICKS} ticks; the hand swings only on a stroke.
 */
final class PumpkinCarvingInput {
    /** Minimum game ticks between carving strokes. */
    private static final int STROKE_TICKS = 3;
    /**
     * Starts at Long.MIN_VALUE so the first click always strokes; MIN_VALUE + 3 does not overflow.
     */
    private static long lastStroke = Long.MIN_VALUE;

    private PumpkinCarvingInput() {
    }

    static void onClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Safe.run("pumpkin carving input", () -> {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // Sneaking or spectating leaves the vanilla attack untouched.
            if (player == null || mc.level == null || player.isSpectator() || player.isShiftKeyDown()) {
                return;
            }
            HitResult hitResult = mc.hitResult;
            if (!(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
                return;
            }
            if (!PumpkinCarving.on() || !PumpkinCarving.carvesWith(player.getMainHandItem())
                    || !PumpkinCarving.carvable(mc.level.getBlockState(hit.getBlockPos()))
                    || !ClientNet.serverHasMod()) {
                return;
            }
            event.setCanceled(true);
            // Rate-limit the stroke itself; a game time earlier than the last stroke (new world) resets it.
            long now = mc.level.getGameTime();
            // Example: after a stroke at tick 100, tick 102 is cancelled with no swing, and tick
            // 103 strokes again.
            boolean stroke = now >= lastStroke + STROKE_TICKS || now < lastStroke;
            event.setSwingHand(stroke);
            if (stroke) {
                lastStroke = now;
                ClientNet.send(HalloweenPacket.carve(hit.getBlockPos(), hit.getDirection(), hit.getLocation()));
            }
        });
    }
}
