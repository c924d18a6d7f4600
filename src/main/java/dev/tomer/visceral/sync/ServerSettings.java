/*
 * Maps every common-config value except the tuning version to a dotted wire key, built once at
 * class load. A change request from a trusted player is checked entry by entry by accept, then
 * applied, saved and broadcast through sendIfChanged. sendIfChanged compares the current snapshot
 * with the last one sent, so unchanged settings are not resent. current() builds that snapshot,
 * with enums as names and, on an integrated host, the host's own look settings in place of the
 * server-look values. Players also get a snapshot at login, and edits to the file are re-checked
 * on the server thread.
 */
package dev.tomer.visceral.sync;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.BodyRecordPacket;
import dev.tomer.visceral.net.NetGuard;
import dev.tomer.visceral.net.SettingsPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The common config, edited live: a client screen sends the change, and the server
 * validates it, applies it, saves it and tells everyone.
 */
public final class ServerSettings {
    private ServerSettings() {}

    /** Field by wire key, so both sides name a field the same way. */
    private static final Map<String, ForgeConfigSpec.ConfigValue<?>> VALUES;
    static {
        // Linked so keys keep the spec's walk order, which current() and its packets then follow.
        Map<String, ForgeConfigSpec.ConfigValue<?>> all = new LinkedHashMap<>();
        collect(VisceralConfig.COMMON_SPEC.getValues(), all);
        // The tuning version is bookkeeping, not a setting, so it is never sent or accepted.
        all.remove(String.join(".", VisceralConfig.COMMON.tuningVersion.getPath()));
        VALUES = Collections.unmodifiableMap(all);
    }

    private static void collect(UnmodifiableConfig config,
                                Map<String, ForgeConfigSpec.ConfigValue<?>> into) {
        for (Object entry : config.valueMap().values()) {
            if (entry instanceof UnmodifiableConfig section) {
                collect(section, into);
            } else if (entry instanceof ForgeConfigSpec.ConfigValue<?> value) {
                // A value at path [a, b] is stored under "a.b"; sections are walked recursively,
                // so nesting depth only changes the key.
                into.put(String.join(".", value.getPath()), value);
            }
        }
    }

    /**
     * Null for any key that is unknown or excluded.
     */
    public static @Nullable ForgeConfigSpec.ConfigValue<?> value(String key) {
        return VALUES.get(key);
    }

    /** Everything the server runs by, in wire form (enums by name). */
    public static Map<String, Object> current() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Reads each value live, so the map is a fresh snapshot on every call.
        VALUES.forEach((key, value) -> out.put(key, wire(value.get())));
        // On an integrated host, the host's own look settings stand in for the
        // server-side look values.
        hostLook(out);
        return out;
    }

    /**
     * On an integrated host, puts the host's own setting under the key of each
     * forcible value's server-side look.
     */
    private static void hostLook(Map<String, Object> out) {
        // Off an integrated host, the map is left with the server's own values.
        if (!hostWithOwnLook()) return;
        for (ForgeConfigSpec.ConfigValue<?> own : VisceralConfig.forcible()) {
            ForgeConfigSpec.ConfigValue<?> look = VisceralConfig.serverLook(own);
            // Overwrites the entry that the loop in current() already wrote for that look key.
            if (look != null) out.put(String.join(".", look.getPath()), wire(VisceralConfig.setting(own)));
        }
    }

    /**
     * True when this is a physical client with its client config loaded, hosting an
     * integrated server.
     */
    private static boolean hostWithOwnLook() {
        // A dedicated server or a client without its client config never substitutes anything.
        if (!Platform.services().isPhysicalClient() || !VisceralConfig.CLIENT_SPEC.isLoaded()) return false;
        MinecraftServer server = Platform.services().currentServer();
        return server != null && !server.isDedicatedServer();
    }

    /**
     * The value actually in force for a server-side look: on an integrated host, the
     * host's own matching setting; otherwise the look's own setting.
     */
    public static <T> T inForce(ForgeConfigSpec.ConfigValue<T> look) {
        if (hostWithOwnLook()) {
            for (ForgeConfigSpec.ConfigValue<?> own : VisceralConfig.forcible()) {
                // Matched by identity, so only the exact ConfigValue instance returned by
                // serverLook counts.
                if (VisceralConfig.serverLook(own) == look) {
                    return (T) VisceralConfig.setting(own);
                }
            }
        }
        return VisceralConfig.setting(look);
    }

    public static Object wire(Object value) {
        // Enums become their constant name, the form accept expects back; all other values pass
        // through unchanged.
        return value instanceof Enum<?> e ? e.name() : value;
    }

    /**
     * The value to apply, or {@code null} to refuse this entry. A client is not
     * trusted with the file: every accepted value has to fit the type and pass the
     * spec.
     */
    public static @Nullable Object accept(String key, @Nullable Object raw) {
        ForgeConfigSpec.ConfigValue<?> value = VALUES.get(key);
        // Lists are refused outright, whatever the setting's type.
        if (value == null || raw == null || raw instanceof List<?>) return null;
        Object def = value.getDefault();
        if (def instanceof Enum<?> e) {
            // An enum setting accepts only a string naming one of its constants; anything else, or
            // an unknown name, is refused.
            return raw instanceof String name ? constant(e.getDeclaringClass(), name) : null;
        }
        // The type has to match exactly, numbers included.
        if (def.getClass() != raw.getClass()) return null;
        // NaN and infinities are refused before the spec's own range test runs.
        if (raw instanceof Double d && !Double.isFinite(d)) return null;
        ForgeConfigSpec.ValueSpec spec = VisceralConfig.COMMON_SPEC.getSpec().get(value.getPath());
        return spec.test(raw) ? raw : null;
    }

    private static @Nullable Object constant(Class<?> type, String name) {
        // Names are matched exactly, including case.
        for (Object c : type.getEnumConstants()) {
            if (((Enum<?>) c).name().equals(name)) return c;
        }
        return null;
    }

    /**
     * Applies what {@code player} asked for, and tells everyone. Returns how many
     * values were applied. Only trusted players may change settings.
     */
    public static int request(ServerPlayer player, Map<String, Object> changes) {
        // An untrusted player gets nothing applied and is sent nothing back.
        if (!NetGuard.trusted(player)) return 0;
        String name = player.getGameProfile().getName();
        int applied = 0;
        for (Map.Entry<String, Object> change : changes.entrySet()) {
            // Each entry is judged on its own, so one bad entry does not block the others in the
            // same request.
            Object accepted = accept(change.getKey(), change.getValue());
            if (accepted == null) {
                Visceral.LOGGER.warn("Visceral: refused setting {} = {} from {}",
                        change.getKey(), change.getValue(), name);
                continue;
            }
            set(VALUES.get(change.getKey()), accepted);
            Visceral.LOGGER.info("Visceral: {} set {} to {}", name, change.getKey(), accepted);
            applied++;
        }
        // When nothing was applied, send the asker the current settings so its
        // screen falls back in line.
        MinecraftServer server = player.getServer();
        if (applied > 0) {
            // Saved once after all entries are applied, not once per entry.
            VisceralConfig.COMMON_SPEC.save();
            // The asker gets the new values through this broadcast, like everyone else; nothing is
            // sent if the snapshot matches the last broadcast.
            if (server != null) sendIfChanged(server);
        } else {
            // Sent only to the asker, and without updating the last-broadcast snapshot.
            VisceralNetwork.sendTo(player, new SettingsPacket(current()));
        }
        return applied;
    }

    private static <T> void set(ForgeConfigSpec.ConfigValue<T> value, Object to) {
        @SuppressWarnings("unchecked")
        T cast = (T) to;
        // The cast is unchecked, but accept has already matched the value's class to the
        // default's, or resolved it to a constant of the enum.
        value.set(cast);
    }

    /** The settings last broadcast, to skip resending unchanged ones. */
    private static @Nullable Map<String, Object> told;

    /** Sends settings and rules to every player when they differ from the last broadcast. */
    public static void sendIfChanged(MinecraftServer server) {
        // told starts null, so the first call always broadcasts.
        Map<String, Object> now = current();
        if (now.equals(told)) return;
        // Updated before sending, so another call with the same snapshot returns early.
        told = now;
        SettingsPacket packet = new SettingsPacket(now);
        Rules rules = Rules.fromConfig();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            VisceralNetwork.sendTo(player, packet);
            // Rules are rebuilt from config and sent alongside the settings, so each client's
            // heard rules follow every broadcast.
            VisceralNetwork.sendTo(player, BodyRecordPacket.rules(rules));
        }
    }

    /** The file changed outside any request; re-check on the server thread. */
    public static void fileChanged() {
        MinecraftServer server = Platform.services().currentServer();
        // Deferred onto the server thread, the thread that request and its broadcast run on.
        if (server != null) server.execute(() -> sendIfChanged(server));
    }

    /** Sends the current settings to each player as they log in. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends only the settings snapshot to the joining player; it does not update the
            // last-broadcast snapshot.
            VisceralNetwork.sendTo(player, new SettingsPacket(current()));
        }
    }
}
