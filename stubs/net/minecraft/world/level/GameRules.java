/*
 * Stand-in for the host's net.minecraft.world.level.GameRules: a level's boolean rules, by key, with the host's defaults; only the members the mod calls.
 */
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    public static final Key<BooleanValue> RULE_DOMOBLOOT = new Key<>("doMobLoot", true);
    public static final Key<BooleanValue> RULE_MOBGRIEFING = new Key<>("mobGriefing", true);
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = new Key<>("showDeathMessages", true);
    public static final Key<BooleanValue> RULE_DAYLIGHT = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = new Key<>("doMobSpawning", true);
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = new Key<>("doWeatherCycle", true);
    public static final Key<BooleanValue> RULE_SPECTATORSGENERATECHUNKS = new Key<>("spectatorsGenerateChunks", true);

    private final Map<Key<?>, BooleanValue> rules = new HashMap<>();

    public BooleanValue getRule(Key<BooleanValue> key) { return rules.computeIfAbsent(key, k -> new BooleanValue(k.fallback)); }
    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public static final class Key<T> {
        private final String id;
        private final boolean fallback;
        Key(String id, boolean fallback) { this.id = id; this.fallback = fallback; }
        public String getId() { return id; }
        @Override public String toString() { return id; }
    }

    public static class BooleanValue {
        private boolean value;
        BooleanValue(boolean value) { this.value = value; }
        public boolean get() { return value; }
        /**
         * The server is ignored and no change callback runs, unlike the game, which notifies the
         * server of the new value.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
