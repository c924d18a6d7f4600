/*
 * Keeps two per-type records shared across the client: REASONS, why a mob type has no ragdoll, and
 * RAGDOLL_ONLY, types that ragdoll and bleed but cannot be cut. report and reportIfNew set
 * reasons, ok and built clear them, and reason, unsupported and all read them. cutsUnsupported
 * marks a type ragdoll-only and warns once per model class. modelsReloaded forgets the
 * ragdoll-only marks but keeps the reasons.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/**
 * Which mob types get no ragdoll, and why, and which ragdoll without cuts.
 */
public final class ModelSupport {
    /** Why a mob has no ragdoll. */
    public enum Reason {
        CUSTOM_RENDERER("custom renderer"),
        CITADEL_MODEL("Citadel model"),
        NO_BONES("no bones found"),
        MODEL_ERROR("model error"),
        /** The ragdoll could not be built. */
        BUILD_FAILED("ragdoll could not be built");

        /**
         * Human-readable text returned by label().
         */
        private final String label;

        Reason(String label) { this.label = label; }

        public String label() { return label; }
    }

    /**
     * A type absent here has no known reason, whether it has a ragdoll or has not been looked at
     * yet.
     */
    private static final Map<EntityType<?>, Reason> REASONS = new ConcurrentHashMap<>();
    /** The types whose models were found not to support cuts: their mobs ragdoll and bleed. */
    private static final Map<EntityType<?>, Boolean> RAGDOLL_ONLY = new ConcurrentHashMap<>();
    /** The model classes already named in a warning, so one problem does not flood the log. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private ModelSupport() {}

    /** The reason a type has no ragdoll, or null if it has one. */
    @Nullable
    public static Reason reason(EntityType<?> type) {
        return REASONS.get(type);
    }

    public static boolean unsupported(EntityType<?> type) {
        return REASONS.containsKey(type);
    }

    public static Map<EntityType<?>, Reason> all() {
        // A read-only view: later reports and removals show through it.
        return Collections.unmodifiableMap(REASONS);
    }

    /** Tag a type as ragdoll-only: its mobs ragdoll and bleed, but get no cuts. */
    public static void cutsUnsupported(final EntityType<?> type, final Class<?> modelClass) {
        RAGDOLL_ONLY.put(type, Boolean.TRUE);
        // LOGGED holds model class names and is never cleared, not even by modelsReloaded, so each
        // class is warned about at most once.
        if (LOGGED.add(modelClass.getName())) {
            Visceral.LOGGER.warn("Visceral: cannot read the cubes of model {} (for {}): its mobs "
                            + "ragdoll and bleed, but get no cuts",
                    modelClass.getName(), BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
    }

    /** Whether a type was found ragdoll-only. */
    public static boolean ragdollOnly(final EntityType<?> type) {
        return RAGDOLL_ONLY.containsKey(type);
    }

    /** Models were reloaded: forget which types were ragdoll-only. */
    public static void modelsReloaded() {
        RAGDOLL_ONLY.clear();
    }

    /** Record why a type has no ragdoll. */
    public static void report(EntityType<?> type, Reason reason) {
        REASONS.put(type, reason);
    }

    /** Record why a type has no ragdoll, unless a reason is already known. */
    public static void reportIfNew(EntityType<?> type, Reason reason) {
        // Keeps the earliest reason, whereas report overwrites.
        REASONS.putIfAbsent(type, reason);
    }

    /** The type's model was read: its reason goes, unless its ragdoll failed to build. */
    public static void ok(EntityType<?> type) {
        // Reading the model clears any reason except BUILD_FAILED: a CUSTOM_RENDERER entry is
        // removed, while a BUILD_FAILED one stays until built runs.
        if (!REASONS.isEmpty() && REASONS.get(type) != Reason.BUILD_FAILED) REASONS.remove(type);
    }

    /** A ragdoll was built for the type: it has no reason any more. */
    public static void built(final EntityType<?> type) {
        // Clears any reason, BUILD_FAILED included.
        if (!REASONS.isEmpty()) REASONS.remove(type);
    }
}
