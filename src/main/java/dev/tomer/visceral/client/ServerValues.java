/*
 * Decides which settings the client may edit while joined to another machine, and carries operator
 * edits of server-owned values to that server. elsewhere, governed and operator build on each
 * other, each adding one condition, and locked and isServer use them to gate the settings menu.
 * edited queues server-owned changes in UNSENT, and send ships them as one packet only for an
 * operator, emptying the queue either way. heard applies the server's reported values while
 * re-showing queued edits, and left empties the queue and restores the player's own values.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.SettingsPacket;
import dev.tomer.visceral.sync.ServerSettings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The client's relationship with SERVER-OWNED settings while connected to
 * another machine.
 *
 * <p>On a server with the mod, server-owned values are shown as the server
 * reports them, editable by operators alone, and sent to the server as one
 * {@link SettingsPacket}. Everything else stays the player's own.
 */
final class ServerValues {
    private ServerValues() {}

    /** op level 2 is the vanilla permission that runs commands */
    private static final int OPERATOR = 2;

    /** Operator edits not yet carried to other machines. */
    private static final Map<String, Object> UNSENT = new LinkedHashMap<>();

    /** Attached to somebody else's world. */
    static boolean elsewhere() {
        final Minecraft mc = Minecraft.getInstance();
        // A loaded level with no integrated server means a connection elsewhere; singleplayer and
        // hosting both give false.
        return mc.level != null && !mc.hasSingleplayerServer();
    }

    /** Remote, and the server runs the mod — there IS somebody to ask. */
    static boolean governed() {
        return elsewhere() && ClientNet.serverHasMod();
    }

    /** May change server-owned values, here and now. */
    static boolean operator() {
        final Minecraft mc = Minecraft.getInstance();
        return governed() && mc.player != null
                && mc.player.hasPermissions(OPERATOR);
    }

    /** Hosting: the integrated server is published to the network. */
    static boolean hosting() {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return false;
        }
        final IntegratedServer server = mc.getSingleplayerServer();
        return server != null && server.isPublished();
    }

    /**
     * Whether a setting cannot be edited here: values forced right now,
     * server-owned lists, and server-owned values this player may not change.
     */
    static boolean locked(final ForgeConfigSpec.ConfigValue<?> value) {
        // Checks run in order, forced values first and server-owned ones next; in a local world
        // nothing is locked here.
        if (elsewhere() && VisceralConfig.forcedNow(value)) {
            return true;
        }
        if (elsewhere() && isServer(value)) {
            // Server-owned lists stay locked remotely even for operators.
            if (value.getDefault() instanceof List<?>) {
                return true;
            }
            // With the mod on the server only operators may edit; without it, a value is editable
            // exactly where sharedBody allows it.
            return ClientNet.serverHasMod()
                    ? !operator() : !VisceralConfig.sharedBody(value);
        }
        return false;
    }

    /** Is this one of the settings the SERVER owns? */
    static boolean isServer(final ForgeConfigSpec.ConfigValue<?> value) {
        // Compares identity, not equality: true only when the common spec holds this very
        // ConfigValue at its path, so a value from another spec with the same path does not match.
        return VisceralConfig.COMMON_SPEC.getValues().get(value.getPath())
                == value;
    }

    /**
     * The menu moved a server-owned setting: on a remote server running the
     * mod, the edit is queued for {@link #send()}.
     */
    static void edited(final ForgeConfigSpec.ConfigValue<?> value,
                       final Object to) {
        if (governed() && isServer(value)) {
            // Keyed by the dotted path, e.g. path [a, b] becomes "a.b", with the value in wire
            // form; a repeat edit replaces the value and keeps the key's first position.
            UNSENT.put(String.join(".", value.getPath()),
                    ServerSettings.wire(to));
        }
    }

    /** Carry queued edits to the server when allowed, then let a published
     *  integrated server send its settings if they changed. */
    static void send() {
        if (!UNSENT.isEmpty()) {
            // A player who is no longer an operator has the queued edits dropped, not kept; the
            // packet gets a copy, so clearing the queue afterwards leaves it intact.
            if (operator()) {
                ClientNet.send(new SettingsPacket(new LinkedHashMap<>(UNSENT)));
            }
            UNSENT.clear();
        }
        final IntegratedServer server = Minecraft.getInstance()
                .getSingleplayerServer();
        if (server != null && server.isPublished()) {
            // The comparison and send run on the integrated server's own thread through execute.
            server.execute(() -> ServerSettings.sendIfChanged(server));
        }
    }

    /** A remote server declared its settings. */
    static void heard(final Map<String, Object> values) {
        if (Minecraft.getInstance().hasSingleplayerServer()) {
            return; // hosting: these are our own values echoed back
        }
        // A snapshot taken before the server's values are applied, compared afterwards to see
        // whether anything shown changed.
        final Map<String, Object> shown = ServerSettings.current();
        VisceralConfig.useServerValues(values);
        // Queued edits are LOCAL wishes, not yet the server's truth: leave
        // them on screen until the server reports what it actually has.
        UNSENT.forEach(ServerValues::show);
        // The open menu is told only when no edits are pending and the values differ, so a pending
        // edit is not overwritten on screen.
        if (UNSENT.isEmpty() && !shown.equals(ServerSettings.current())
                && Minecraft.getInstance().screen instanceof VisceralConfigScreen menu) {
            menu.serverChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void show(final String key, final Object to) {
        // accept converts the wire value for this key; a null result or an unknown key leaves the
        // setting untouched.
        final T value = (T) ServerSettings.accept(key, to);
        final ForgeConfigSpec.ConfigValue<T> setting =
                (ForgeConfigSpec.ConfigValue<T>) ServerSettings.value(key);
        if (value != null && setting != null) {
            setting.set(value);
        }
    }

    /** Back in our own world: restore it and forget every queued edit. */
    static void left() {
        UNSENT.clear();
        VisceralConfig.useOwnValues();
    }

}
