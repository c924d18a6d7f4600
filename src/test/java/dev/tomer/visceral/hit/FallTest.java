package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.Joined;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class FallTest {
    /** The game's fall damage tag makes the landing a fall: it strikes the legs and hurts by the mod's fall curve. */
    @Test
    void aFourteenBlockFallReadsAsAFall() {
        ServerPlayer player = Joined.player("Faller");
        player.setPos(0, 0, 160);
        player.fallDistance = 14;
        player.hurt(player.damageSources().fall(), 11);
        assertEquals(HitKind.FALL, HitResolver.resolve(player, player.damageSources().fall(), 11).kind());
        assertEquals(20 - 11 * FallCurve.factor(14, FallCurve.PLAYER_DEFAULT), player.getHealth(), 1e-4);
    }
}
