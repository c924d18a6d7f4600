/*
 * Holds one entity type's ragdoll settings as public mutable fields, plus a map of part overrides
 * keyed by exact name, by name prefix or by the catch-all key. Profiles are built by copying
 * DEFAULT and layering others onto the copy with apply, which sets scalars only when told to and
 * merges part overrides field by field through PartOverride.merge. Readers go through part, which
 * resolves a name to its most specific override and folds that over the catch-all entry. DEFAULT's
 * fields can be written, so any layering must happen on a copy.
 */
package dev.tomer.visceral.client.data;

import dev.tomer.visceral.client.skeleton.PoseModel;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * How an entity type is ragdolled: the mode, a few scalars, and per-part
 * overrides.
 */
public final class RagdollProfile {

    /**
     * Files name these in lowercase and the loader upper-cases them before valueOf, so renaming a
     * constant changes which file value is accepted.
     */
    public enum Mode {
        RAGDOLL,
        RIGID,
        VANILLA,
        BURST,
        JELLY
    }

    /** One part's overrides; null fields are left unset. */
    public record PartOverride(@Nullable Double mass, @Nullable Boolean detachable,
                               @Nullable Double swingDegrees, @Nullable Double twistDegrees,
                               @Nullable Boolean ignore, @Nullable Double detachEase,
                               @Nullable Boolean loose) {

        /** Constructor without the {@code loose} flag. */
        public PartOverride(@Nullable Double mass, @Nullable Boolean detachable,
                            @Nullable Double swingDegrees, @Nullable Double twistDegrees,
                            @Nullable Boolean ignore, @Nullable Double detachEase) {
            // loose stays null here, so merging this override leaves the lower layer's loose value
            // in place.
            this(mass, detachable, swingDegrees, twistDegrees, ignore, detachEase, null);
        }

        /** Field by field: the later override wins, nulls fall through. */
        PartOverride merge(PartOverride over) {
            // The receiver is the lower layer and the argument is the higher one. For example, a
            // base of mass 2 and detachable true, merged with an override of mass null and
            // detachable false, gives mass 2 and detachable false.
            return new PartOverride(
                    over.mass != null ? over.mass : mass,
                    over.detachable != null ? over.detachable : detachable,
                    over.swingDegrees != null ? over.swingDegrees : swingDegrees,
                    over.twistDegrees != null ? over.twistDegrees : twistDegrees,
                    over.ignore != null ? over.ignore : ignore,
                    over.detachEase != null ? over.detachEase : detachEase,
                    over.loose != null ? over.loose : loose);
        }
    }

    /** The base every resolved profile starts from. */
    public static final RagdollProfile DEFAULT = new RagdollProfile();

    public Mode mode = Mode.RAGDOLL;
    public double massScale = 1.0;
    public double stiffness = 1.0;
    /** Gore material name (see {@code GoreMaterials}), or null if none is set. */
    @Nullable
    public String goreMaterial;
    /** Blood colour override, or null if none is set. */
    @Nullable
    public Integer bloodColor;
    /**
     * Overrides by model part name ({@code left_arm}); keys ending in {@code *}
     * match by prefix, and the {@code *} key matches every part.
     */
    public final Map<String, PartOverride> parts = new HashMap<>();

    /**
     * The override for a part: its own (exact or prefix) key, else that of its
     * packed base name, merged field by field over the {@code *} default (the
     * more specific value for each field wins).
     */
    @Nullable
    public PartOverride part(String name) {
        PartOverride exact = named(name);
        // The base name is tried only when neither an exact key nor a prefix key matched the full
        // name; a null base name means there is no fallback.
        if (exact == null && !parts.isEmpty()) {
            String base = PoseModel.packBaseName(name);
            exact = base == null ? null : named(base);
        }
        PartOverride any = parts.get("*");
        // With keys left* carrying mass 3 and * carrying swing 30, part("left_arm") finds left* by
        // prefix and returns mass 3 with swing 30.
        if (exact != null && any != null) return any.merge(exact);
        return exact != null ? exact : any;
    }

    /** The named part's override, falling back to the longest matching {@code prefix*} key. */
    @Nullable
    private PartOverride named(String name) {
        PartOverride exact = parts.get(name);
        if (exact == null && !parts.isEmpty()) {
            String best = null;
            for (String key : parts.keySet()) {
                // The length check keeps the bare * key out of prefix matching, so it only ever
                // contributes through the merge in part. Of several matching prefixes the longest
                // wins: for left_arm_lower, left_arm* beats left*.
                if (key.length() > 1 && key.endsWith("*")
                        && name.startsWith(key.substring(0, key.length() - 1))
                        && (best == null || key.length() > best.length())) best = key;
            }
            exact = best == null ? null : parts.get(best);
        }
        return exact;
    }

    /** A copy you can apply overrides to without touching the original. */
    public RagdollProfile copy() {
        RagdollProfile c = new RagdollProfile();
        c.mode = mode;
        c.massScale = massScale;
        c.stiffness = stiffness;
        c.goreMaterial = goreMaterial;
        c.bloodColor = bloodColor;
        c.parts.putAll(parts);
        return c;
    }

    /**
     * Layers {@code over} above this: mode and mass scale win only when the file
     * set them, gore material and blood colour only when non-null, parts merge by
     * name.
     */
    public void apply(RagdollProfile over, boolean hasMode, boolean hasMass) {
        // The flags exist because a parsed profile always carries some mode and mass value, which
        // alone cannot show whether the file set them. apply never touches stiffness.
        if (hasMode) mode = over.mode;
        if (hasMass) massScale = over.massScale;
        if (over.goreMaterial != null) goreMaterial = over.goreMaterial;
        if (over.bloodColor != null) bloodColor = over.bloodColor;
        // An existing key becomes old.merge(new), so the later profile wins field by field; a key
        // not yet present is inserted as it is.
        over.parts.forEach((k, v) -> parts.merge(k, v, PartOverride::merge));
    }
}
