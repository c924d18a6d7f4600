package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.ClientStarted;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.net.CripplePacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.Test;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

class CrawlTrailOnClientTest {
    /** An Epic Fight trail particle, as EfTrailMixin hands it over: its owner is the swinging entity's patch. */
    private record Trail(EntityPatch owner) {}

    /** A trail over a player crawling on cut legs is hidden; one over a standing player is drawn. */
    @Test
    void aTrailOverACrawlingPlayerIsHiddenAndOneOverAStandingPlayerIsDrawn() {
        ClientLevel level = ClientStarted.joined();
        RemotePlayer crawler = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Crawler"));
        crawler.setPos(0, 64, 2);
        level.addFreshEntity(crawler);
        VisceralHooks.client().onCripplePacket(new CripplePacket(crawler.getId(), -1));

        assertTrue(CrawlSwings.hidesTrail(new Trail(new EntityPatch(crawler))));
        assertFalse(CrawlSwings.hidesTrail(new Trail(new EntityPatch(Minecraft.getInstance().player))));
    }
}
