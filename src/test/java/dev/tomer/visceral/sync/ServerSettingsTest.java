/*
 * Tests how a client changes the server's common settings through SettingsPacket. A non-operator's
 * request changes nothing. An operator's accepted values are applied, written to the config file
 * and sent to every player, while out-of-range, wrongly typed and unknown entries are dropped.
 * Also checks a per-client burst limit, and that a config reload broadcasts only when a value
 * changed. VisceralNetwork.sentForTests captures outgoing packets, and the after-each hook resets
 * it, the client and both settings.
 */
package dev.tomer.visceral.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.ConfigFolder;
import dev.tomer.visceral.Joined;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.forge.ForgePlatform;
import dev.tomer.visceral.net.SettingsPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerSettingsTest {
    private static final VisceralConfig.Common COMMON = VisceralConfig.COMMON;
    private static final Path GAME = ConfigFolder.game();
    /**
     * Per-test record of outgoing packets; settings packets are stored as "name value" strings for
     * the crawl key.
     */
    private final List<Object> sent = new ArrayList<>();

    /**
     * Joins a config value's path into the dotted key that the packet uses, so a path of [a, b]
     * gives "a.b".
     */
    private static String key(List<String> path) {
        return String.join(".", path);
    }

    /**
     * Builds an ordered map from alternating key and value arguments, so it needs an even count
     * with a String at every even index.
     */
    private static Map<String, Object> ask(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    @BeforeAll
    static void ownConfigFolder() {
        // Loads config from the test's own game folder once, before any test, so the later file
        // check reads that folder's visceral-common.toml.
        ConfigFolder.load(GAME);
    }

    @AfterEach
    void putBack() {
        Joined.asClient(null);
        VisceralNetwork.sentForTests = null;
        COMMON.playerLegCrawl.set(true);
        COMMON.bleedOutSeconds.set(0);
    }

    @Test
    void anOperatorsClientChangesTheServersSettingsAndEveryoneHearsIt() throws Exception {
        ServerPlayer admin = Joined.player("Admin");
        ServerPlayer guest = Joined.player("Guest");
        // Only Admin is made an operator; Guest stays a plain player.
        admin.getServer().getPlayerList().op(admin.getGameProfile());
        String crawl = key(COMMON.playerLegCrawl.getPath());
        String bleed = key(COMMON.bleedOutSeconds.getPath());
        VisceralNetwork.sentForTests = (to, packet) -> sent.add(packet instanceof SettingsPacket s ? to.getName().getString() + " " + s.values().get(crawl) : packet);

        Joined.asClient(guest);
        // Guest's request is ignored: the setting stays true and nothing is sent.
        VisceralNetwork.CHANNEL.sendToServer(new SettingsPacket(ask(crawl, false)));
        assertTrue(COMMON.playerLegCrawl.get());
        assertTrue(sent.isEmpty());

        Joined.asClient(admin);
        // The crawl change is applied and broadcast to both players, while 5000 seconds and the
        // unknown key are dropped, so bleed stays 0.
        VisceralNetwork.CHANNEL.sendToServer(new SettingsPacket(ask(crawl, false, bleed, 5000, "nothing.such", 1)));
        assertFalse(COMMON.playerLegCrawl.get());
        assertEquals(0, COMMON.bleedOutSeconds.get());
        assertTrue(sent.containsAll(List.of("Admin false", "Guest false")), sent.toString());
        assertTrue(Files.readString(GAME.resolve("config/visceral-common.toml")).contains("playerLegCrawl = false"));

        sent.clear();
        // A double 30.0 for the bleed-out setting is not applied, yet the current settings still
        // go out, this time to Admin alone.
        VisceralNetwork.CHANNEL.sendToServer(new SettingsPacket(ask(bleed, 30.0)));
        assertEquals(0, COMMON.bleedOutSeconds.get());
        assertEquals(List.of("Admin false"), sent);
    }

    @Test
    void aClientFloodingSettingsIsCutOffAfterItsBurst() {
        ServerPlayer admin = Joined.player("Flooder");
        admin.getServer().getPlayerList().op(admin.getGameProfile());
        String bleed = key(COMMON.bleedOutSeconds.getPath());
        Joined.asClient(admin);
        // Nine requests sent back to back; only the first eight take effect, so the last value
        // applied is 8.
        for (int seconds = 1; seconds <= 9; seconds++) {
            VisceralNetwork.CHANNEL.sendToServer(new SettingsPacket(ask(bleed, seconds)));
        }
        assertEquals(8, COMMON.bleedOutSeconds.get());
    }

    @Test
    void aChangedFileIsToldToEveryPlayerOnceAndAnUnchangedOneNotAtAll() {
        ServerPlayer p = Joined.player("Reader");
        String crawl = key(COMMON.playerLegCrawl.getPath());
        VisceralNetwork.sentForTests = (to, packet) -> {
            if (to == p && packet instanceof SettingsPacket s) sent.add(s.values().get(crawl));
        };
        // The same reload event is posted three times.
        ModConfigEvent.Reloading reloaded = new ModConfigEvent.Reloading(new ModConfig(ModConfig.Type.COMMON, VisceralConfig.COMMON_SPEC, "visceral"));

        ForgePlatform.context().getModEventBus().post(reloaded);
        // The first reload may broadcast, so sent is cleared after it and only later broadcasts
        // count.
        sent.clear();
        COMMON.playerLegCrawl.set(false);
        ForgePlatform.context().getModEventBus().post(reloaded);
        // This second reload after the change finds nothing new and sends nothing, so exactly one
        // false is recorded.
        ForgePlatform.context().getModEventBus().post(reloaded);
        assertEquals(List.of(false), sent);
    }
}
