/*
 * Checks that a heavy blow from a player standing before the victim leaves him crawling while a
 * light one doesn't, and that turning off the playerLegCrawl config stops the crawl. Each call
 * uses a different x, so the struck players never share a position or a name.
 */
package dev.tomer.visceral.hit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Joined;
import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class LegCrawlTest {
    /** A player struck on the leg by another standing before him. */
    private static ServerPlayer struckOnTheLeg(float amount, double x) {
        ServerPlayer striker = Joined.player("Striker" + (int) x), struck = Joined.player("Limper" + (int) x);
        striker.setPos(x, 0, 220);
        // A pitch of 50 looks down, so the blow lands low on the player before him, on the leg.
        striker.setXRot(50);
        struck.setPos(x, 0, 221.2);
        struck.hurt(struck.damageSources().playerAttack(striker), amount);
        return struck;
    }

    @Test
    void aLegBlowThatBreaksTheLegLeavesAPlayerCrawlingUnlessLegCrawlIsOff() {
        Started.level();
        assertFalse(LegCrawl.crawling(struckOnTheLeg(2, 0)));
        assertTrue(LegCrawl.crawling(struckOnTheLeg(15, 10)));
        // The switch is shared config state, so the finally block turns it back on for later tests
        // even when the assertion fails.
        VisceralConfig.COMMON.playerLegCrawl.set(false);
        try {
            assertFalse(LegCrawl.crawling(struckOnTheLeg(15, 20)));
        } finally {
            VisceralConfig.COMMON.playerLegCrawl.set(true);
        }
    }
}
