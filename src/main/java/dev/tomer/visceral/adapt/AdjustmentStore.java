/*
 * Keeps two Adjustments sources: this machine's, read lazily from visceral/adjustments.json under
 * the config folder, and an optional one parsed from JSON that a server pushed. The lookup methods
 * choose between them through gameplay(clientSide), and the role lookups consult both. Every
 * change to either source goes through changed(), which invalidates the Materials and AutoDetect
 * caches and then runs the registered listeners. Presets are further Adjustments files under
 * presets/ that are read or written without touching the current state. On the server,
 * Events.onDatapackSync and broadcast push this machine's gameplay part to players as an
 * AdjustmentSyncPacket.
 */
package dev.tomer.visceral.adapt;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.net.AdjustmentSyncPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.OnDatapackSyncEvent;
import dev.tomer.visceral.platform.event.SubscribeEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Holds the adjustment layer: this machine's file ({@link #local()}) and, on a remote game, the
 * gameplay part pushed by the server ({@link #setFromServer}).
 */
public final class AdjustmentStore {
    /**
     * The private constructor blocks instantiation, because all state is static and shared by the
     * whole process.
     */
    private AdjustmentStore() {}

    /**
     * Resolved under folder(), so with the default base it becomes
     * config/visceral/adjustments.json.
     */
    private static final String FILE = "adjustments.json";
    private static final String PRESETS = "presets";

    /** This machine's adjustments, read lazily from the file. */
    @Nullable private static volatile Adjustments local;

    /** The part pushed by the connected server, or null when none was pushed. */
    @Nullable private static volatile Adjustments fromServer;

    /** Listeners run after anything that can change a decision. */
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** Register a listener for any adjustments change. */
    public static void onChange(Runnable listener) {
        // The copy-on-write list lets changed() iterate while other threads register. Entries are
        // never removed, and registering the same Runnable twice makes it run twice per change.
        LISTENERS.add(listener);
    }

    private static void changed() {
        // Both caches are invalidated before any listener runs, so a listener that queries
        // materials or detection sees the new adjustments.
        Materials.invalidate();
        AutoDetect.invalidate();
        for (Runnable l : LISTENERS) {
            // Each listener is guarded on its own, so one that throws a RuntimeException is logged
            // and the rest still run; Errors are not caught.
            try {
                l.run();
            } catch (RuntimeException e) {
                Visceral.LOGGER.warn("Visceral: refreshing after an adjustments change failed", e);
            }
        }
    }

    /** The Visceral folder inside the config dir. */
    static Path folder() {
        // A null override falls back to the platform config dir. Either way "visceral" is
        // appended, so a base of /cfg gives /cfg/visceral.
        Path base = folderOverride != null ? folderOverride : Platform.services().configDir();
        return base.resolve("visceral");
    }

    /** Overrides the base folder (null uses the config dir). */
    @Nullable static Path folderOverride;

    /** This machine's adjustments. Read the file once; a missing or unreadable file means defaults. */
    public static Adjustments local() {
        // Reads the volatile field once, so the null check and the return use the same value. Two
        // threads calling this first at the same time may each read the file, and whichever
        // assignment lands last is kept.
        Adjustments a = local;
        if (a == null) {
            a = read(folder().resolve(FILE));
            local = a;
        }
        return a;
    }

    /** Re-read the file. Fires {@link #onChange} listeners. */
    public static void reload() {
        // Replaces the current value outright, so edits adopted with applyUnsaved are discarded.
        local = read(folder().resolve(FILE));
        changed();
    }

    /** Persist {@code a}, make it current, and fire {@link #onChange} listeners. */
    public static void save(Adjustments a) {
        // local is assigned before writing, so if the write fails (it is only logged) the
        // in-memory value is still current while the file keeps its old contents.
        local = a.copy();
        write(folder().resolve(FILE), a);
        changed();
    }

    /** Adopt {@code a} as current WITHOUT writing the file. */
    public static void applyUnsaved(Adjustments a) {
        // Changes only memory; a later reload or revert brings back the file's contents.
        local = a.copy();
        changed();
    }

    /** Drop unsaved edits: re-read the file and fire {@link #onChange} listeners. */
    public static void revert() {
        local = read(folder().resolve(FILE));
        changed();
    }

    /** Has the connected server pushed its own part? */
    public static boolean serverDecides() {
        return fromServer != null;
    }

    /** Adopt the server's pushed part; null clears it. */
    public static void setFromServer(@Nullable String json) {
        // A malformed JSON string still leaves a non-null empty Adjustments, so serverDecides()
        // becomes true even for a bad push; only null clears it.
        fromServer = json == null ? null : safeParse(json);
        changed();
    }

    /** This machine's GAMEPLAY part, serialized — what a server player receives. */
    public static String serverPartJson() {
        // Always serializes this machine's file part, never a part received from another server.
        return local().serverPart().toJson();
    }

    /** Is a server running in this process? */
    private static boolean ownServer() {
        // Non-null whenever a server, integrated or dedicated, runs in this JVM, so a singleplayer
        // client counts as its own server.
        return Platform.services().currentServer() != null;
    }

    /** The gameplay part to ACT on: the server's word on a remote game, this machine's own file everywhere else. */
    private static Adjustments gameplay(boolean clientSide) {
        // Worked cases: client side on a remote server with a pushed part uses fromServer; client
        // side in singleplayer uses local; server side uses local; client side on a remote server
        // that pushed nothing gets null here and falls back to local.
        Adjustments s = clientSide && !ownServer() ? fromServer : null;
        return s != null ? s : local();
    }

    // ── The per-entity lookups (null = look at auto-detect next) ──

    /**
     * The per-entity entry, from the gameplay part for the given side, or from the local file
     * when {@code gameplay} is false.
     */
    @Nullable
    public static Adjustments.Mob mob(EntityType<?> type, boolean gameplay, boolean clientSide) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // An unregistered type gives null. With gameplay false the local file is used whatever the
        // side, and a pushed part is ignored.
        return id == null ? null : (gameplay ? gameplay(clientSide) : local()).mob(id.toString());
    }

    /** The per-item entry for a held {@code item}. */
    @Nullable
    public static Adjustments.Weapon weapon(Item item, boolean clientSide) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Unlike mob, this always resolves through the side-aware gameplay part.
        return id == null ? null : gameplay(clientSide).weapon(id.toString());
    }

    /** The explicit {@code material} id pinned for an entity and an explicit side, or {@code null} to detect. */
    @Nullable
    public static String material(EntityType<?> type, boolean clientSide) {
        Adjustments.Mob m = mob(type, true, clientSide);
        // Null means either no entry for the entity or an entry without a material; callers then
        // detect.
        return m == null ? null : m.material;
    }

    /** The per-REGION material pin for an entity and an explicit side, or {@code null} to detect that region. */
    @Nullable
    public static String partMaterial(EntityType<?> type, String region, boolean clientSide) {
        Adjustments.Mob m = mob(type, true, clientSide);
        // A region missing from the map yields null, so only the listed regions are pinned.
        return m == null ? null : m.partMaterials.get(region);
    }

    /** Does this entity carry any per-part material pin (side-aware)? */
    public static boolean hasPartMaterials(EntityType<?> type, boolean clientSide) {
        Adjustments.Mob m = mob(type, true, clientSide);
        return m != null && !m.partMaterials.isEmpty();
    }

    /**
     * The role for the rig path {@code path}, or {@code null} to keep auto-detection. Side-blind:
     * resolved from the server's entry (unless the server runs in this process) and the local one.
     */
    @Nullable
    public static PartRole partRole(EntityType<?> type, String path) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return null;
        // Side-blind: callers on either side use the pushed part whenever no server runs in this
        // process.
        Adjustments s = ownServer() ? null : fromServer;
        // Both entries, either of which may be null, go to setRole, which decides their precedence
        // and resolves the path.
        return Adjustments.setRole(s == null ? null : s.mob(id.toString()), local().mob(id.toString()), path);
    }

    /** Does the server's or the local entry of this entity carry any part roles (side-blind)? */
    public static boolean anyPartRoles(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return false;
        Adjustments s = ownServer() ? null : fromServer;
        Adjustments.Mob fromIt = s == null ? null : s.mob(id.toString());
        Adjustments.Mob own = local().mob(id.toString());
        // True if either source lists any part; an empty parts map in one source does not hide
        // parts listed in the other.
        return (fromIt != null && !fromIt.parts.isEmpty()) || (own != null && !own.parts.isEmpty());
    }

    /**
     * Should a death of this entity lose limbs? Side-aware.
     * Default {@code true}: a mob without an entry or setting keeps limb loss.
     */
    public static boolean limbLoss(net.minecraft.world.entity.Entity entity) {
        Adjustments.Mob m = mob(entity.getType(), true, entity.level().isClientSide());
        // Only an explicit false turns limb loss off; a missing entry or a null setting both give
        // true.
        return m == null || m.limbLoss == null || m.limbLoss;
    }

    // ── Presets ───────────────────────────────────────────────────────────────────
    // A preset is just another Adjustments in its own file under presets/.

    /** Names of the presets available under {@code config/visceral/presets/} (without the .json). */
    public static java.util.List<String> presets() {
        java.util.List<String> out = new java.util.ArrayList<>();
        Path dir = folder().resolve(PRESETS);
        // A missing presets folder yields an empty list rather than an error.
        if (!java.nio.file.Files.isDirectory(dir)) return out;
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(dir)) {
            // Only names ending in .json are kept, sorted by path, with the suffix stripped, so
            // "gore.json" lists as "gore". If listing fails, the names collected so far are
            // returned.
            files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted()
                    .forEach(p -> out.add(p.getFileName().toString().replaceFirst("\\.json$", "")));
        } catch (java.io.IOException e) {
            Visceral.LOGGER.warn("Visceral: cannot list presets in {}: {}", dir, e.toString());
        }
        return out;
    }

    /** Write {@code a} to {@code presets/<name>.json}. */
    public static Path exportPreset(String name, Adjustments a) {
        // The name is sanitized first, so the file always lands directly inside presets/; an
        // existing preset with the same stem is overwritten.
        Path file = folder().resolve(PRESETS).resolve(safeName(name) + ".json");
        write(file, a);
        return file;
    }

    /** Read a preset WITHOUT activating it (null if absent). */
    @Nullable
    public static Adjustments readPreset(String name) {
        Path file = folder().resolve(PRESETS).resolve(safeName(name) + ".json");
        // Null only when the file is absent; a present but malformed file yields empty Adjustments
        // through read().
        return java.nio.file.Files.isRegularFile(file) ? read(file) : null;
    }

    /** Strip a name down to a safe folder-entry stem. */
    static String safeName(String name) {
        // Every character outside letters, digits, underscore and hyphen becomes "_", so "My
        // Gore!" becomes "My_Gore_".
        String s = name.replaceAll("[^A-Za-z0-9_\\-]", "_");
        // An empty result becomes "preset", and stems longer than 64 characters are cut to their
        // first 64.
        return s.isEmpty() ? "preset" : s.length() > 64 ? s.substring(0, 64) : s;
    }

    // ── io ────────────────────────────────────────────────────────────────────────

    private static Adjustments read(Path file) {
        // A missing file quietly yields defaults with no log, unlike an unreadable one.
        if (!java.nio.file.Files.isRegularFile(file)) return new Adjustments();
        try {
            // Catches both I/O failures and RuntimeExceptions thrown while parsing, so any bad
            // content degrades to defaults.
            return Adjustments.fromJson(java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException | RuntimeException e) {
            // A malformed file must not stop the game; fall back to detection only.
            Visceral.LOGGER.warn("Visceral: cannot read {} (using detection only): {}", file, e.toString());
            return new Adjustments();
        }
    }

    /** A malformed pushed part falls back to empty adjustments. */
    private static Adjustments safeParse(String json) {
        // Falls back silently, with no log, and catches only RuntimeExceptions from parsing.
        try {
            return Adjustments.fromJson(json);
        } catch (RuntimeException e) {
            return new Adjustments();
        }
    }

    /**
     * Written atomically (temp + move) so a crash mid-save can't leave the file half-written.
     */
    private static void write(Path file, Adjustments a) {
        try {
            // Creates the parent folders, such as presets/ on a first export, before writing.
            java.nio.file.Files.createDirectories(file.getParent());
            // The temp file sits beside the target, for example adjustments.json.tmp, so the move
            // stays within one folder.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            java.nio.file.Files.writeString(tmp, a.toJson(), java.nio.charset.StandardCharsets.UTF_8);
            // Errors are logged and swallowed here, so callers such as save cannot tell whether
            // the file was written.
            java.nio.file.Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            Visceral.LOGGER.error("Visceral: cannot save {}: {}", file, e.toString());
        }
    }

    /** Event wiring. */
    public static final class Events {
        /**
         * The private constructor blocks instantiation; the class only carries the static handler.
         */
        private Events() {}

        /**
         * Without a player (a reload), re-read the file and push to everyone online; otherwise
         * push to that player.
         */
        @SubscribeEvent
        public static void onDatapackSync(OnDatapackSyncEvent event) {
            // A null player marks a datapack reload: the file is re-read, which fires listeners,
            // and then every online player gets the new part.
            if (event.getPlayer() == null) {
                reload();
                for (ServerPlayer p : event.getPlayerList().getPlayers()) {
                    send(p);
                }
            } else {
                // A single player, for example one joining, gets the part without the file being
                // re-read.
                send(event.getPlayer());
            }
        }
    }

    /** Push one player this machine's gameplay part. */
    public static void send(ServerPlayer player) {
        // Always sends this machine's gameplay part built from local(), whatever part this machine
        // itself received.
        VisceralNetwork.sendTo(player, new AdjustmentSyncPacket(serverPartJson()));
    }

    /** Push to everyone online, on the server thread. */
    public static void broadcast(net.minecraft.server.MinecraftServer server) {
        // The work is queued on the server thread with execute, so callers on other threads never
        // touch the player list directly.
        server.execute(() -> { for (ServerPlayer p : server.getPlayerList().getPlayers()) send(p); });
    }

}
