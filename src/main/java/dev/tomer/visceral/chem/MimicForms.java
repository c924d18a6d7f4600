/*
 * Turns an entity's save into a form record and keeps the held forms as NBT. The form method
 * strips the save down to its look, and added keeps a most-recent-first list without duplicates.
 * putSize and sizeOf store and check a form's bounding box; posed and cameraShare then derive pose
 * sizes and a camera scale from that checked array. toggled and cycled choose the active slot
 * index from a slot count. Every method is static; all but putSize copy the tags they are given
 * rather than change them.
 */
package dev.tomer.visceral.chem;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Pose;

/**
 * Mimic forms as plain NBT: building a form record from an entity's save,
 * keeping the list of held forms, a form's stored size and its posed
 * variants, and the slot selection helpers.
 */
public final class MimicForms {

    private MimicForms() {
    }

    // The most forms a Mimic holds at once.
    public static final int MOST = 5;

    /**
     * Keys of a form compound; the form method writes TYPE through LOOK, and putSize writes SIZE.
     */
    public static final String TYPE = "type";
    public static final String DATA = "data";
    public static final String GEAR = "gear";
    public static final String NAME = "name";
    public static final String BABY = "baby";
    public static final String LOOK = "look";
    public static final String PROFILE = "profile";
    // The stored bounding box of a form.
    public static final String SIZE = "size";

    // Keys of an entity's save that describe its state, identity, inventory
    // or AI rather than its look; they are removed from a copied form.
    static final Set<String> DROPPED = Set.of(
            "Pos", "Motion", "Rotation", "UUID", "UUIDMost", "UUIDLeast",
            "Health", "AbsorptionAmount", "HurtTime", "HurtByTimestamp", "DeathTime",
            "FallDistance", "FallFlying", "Fire", "Air", "OnGround", "PortalCooldown",
            "Invulnerable", "Dimension",
            "Brain", "Inventory", "Items", "EnderItems", "HandItems", "ArmorItems",
            "HandDropChances", "ArmorDropChances", "Attributes", "ActiveEffects",
            "Leash", "Passengers", "Offers", "Gossips", "Xp", "LastRestock",
            "LastGossipDecay", "RestocksToday",
            "AngerTime", "AngryAt", "Owner", "Trusted",
            "Tags", "ForgeCaps", "ForgeData",
            "SleepingX", "SleepingY", "SleepingZ",
            "PersistenceRequired", "CanPickUpLoot", "DeathLootTable", "DeathLootTableSeed",
            "Leashed", "HomePos", "TreasurePos",
            "VisceralHuman",
            "NoAI", "Silent", "Glowing", "CustomName", "CustomNameVisible",
            "neoforge:attachments", "WorldUUIDMost", "WorldUUIDLeast", "Spigot.ticksLived",
            "Paper.Origin");

    // A copy of the saved data with every DROPPED key removed.
    public static CompoundTag look(CompoundTag saved) {
        // Copying first leaves the caller's save untouched; removing a key the save lacks has no
        // effect.
        CompoundTag t = saved.copy();
        for (String k : DROPPED) {
            t.remove(k);
        }
        return t;
    }

    /**
     * A fresh form record. The saved data is passed through {@link #look},
     * so the source is never stored whole.
     */
    public static CompoundTag form(String type, CompoundTag saved, ListTag gear,
                                   String nameJson, boolean baby, int lookHash) {
        // The record stores BABY and LOOK, but same ignores both, so two forms that differ only in
        // those count as one in added.
        CompoundTag f = new CompoundTag();
        f.putString(TYPE, type);
        f.put(DATA, look(saved));
        f.put(GEAR, gear.copy());
        f.putString(NAME, nameJson);
        f.putBoolean(BABY, baby);
        f.putInt(LOOK, lookHash);
        return f;
    }

    /**
     * The form list with {@code form} now first: a form already held is
     * moved to the front rather than duplicated, and the list keeps at most
     * {@link #MOST} entries, dropping the oldest.
     */
    public static ListTag added(ListTag forms, CompoundTag form) {
        // The new form goes first, then the old entries in order, skipping any that match it,
        // until MOST is reached. With [A,B,C,D,E], adding C gives [C,A,B,D,E]; adding a new F
        // gives [F,A,B,C,D], and E falls off.
        ListTag out = new ListTag();
        out.add(form.copy());
        for (int i = 0; i < forms.size() && out.size() < MOST; i++) {
            CompoundTag f = forms.getCompound(i);
            if (!same(f, form)) {
                out.add(f.copy());
            }
        }
        return out;
    }

    /** Same type, data, gear and name. */
    static boolean same(CompoundTag a, CompoundTag b) {
        return a.getString(TYPE).equals(b.getString(TYPE))
                && a.getCompound(DATA).equals(b.getCompound(DATA))
                && a.getList(GEAR, 10).equals(b.getList(GEAR, 10))
                && a.getString(NAME).equals(b.getString(NAME));
    }

    // Player body dimensions the posed sizes are scaled from.
    static final float PLAYER_W = 0.6f, PLAYER_H = 1.8f, PLAYER_EYE = 1.62f, PLAYER_STEP = 0.6f;
    // Player crouching height and eye height.
    static final float CROUCH_H = 1.5f,
                       CROUCH_EYE = 1.27f;
    /**
     * Player lying height and eye height; LEAST is the smallest width or height that sizeOf
     * returns.
     */
    static final float LIE_H = 0.6f, LIE_EYE = 0.4f, LEAST = 0.1f;

    // Stores the size as w/h/eye/step under SIZE.
    public static void putSize(CompoundTag form, float width, float height, float eye, float step) {
        // Any earlier SIZE is replaced, and no values are checked here; sizeOf checks them when
        // they are read.
        CompoundTag t = new CompoundTag();
        t.putFloat("w", width);
        t.putFloat("h", height);
        t.putFloat("eye", eye);
        t.putFloat("step", step);
        form.put(SIZE, t);
    }

    /**
     * The stored bounding box as {w, h, eye, step}, or null when the form has
     * none or its width or height is not a positive finite number.
     */
    @Nullable
    public static float[] sizeOf(CompoundTag form) {
        if (!form.contains(SIZE, 10)) {
            return null;
        }
        CompoundTag t = form.getCompound(SIZE);
        float w = t.getFloat("w");
        float h = t.getFloat("h");
        float eye = t.getFloat("eye");
        // A missing float key reads as 0, so an absent eye or step takes the fallback below.
        float step = t.getFloat("step");
        // The condition is negated so that NaN, which fails every comparison, is also rejected.
        if (!(w > 0f && h > 0f && Float.isFinite(w) && Float.isFinite(h))) {
            return null;
        }
        // Width and height floor at LEAST; the eye is capped at the height
        // and falls back to 0.85 of it when missing or invalid.
        w = Math.max(LEAST, w);
        // w and h are already positive here, so this only raises tiny values: 0.05 becomes 0.1.
        h = Math.max(LEAST, h);
        // With h = 2.0, a missing eye gives 1.7 and an eye of 2.5 is cut to 2.0.
        eye = Float.isFinite(eye) && eye > 0f ? Math.min(eye, h) : h * 0.85f;
        // A missing, zero, negative or infinite step falls back to PLAYER_STEP, 0.6.
        return new float[] { w, h, eye, Float.isFinite(step) && step > 0f ? step : PLAYER_STEP };
    }

    // The size {w, h, eye} for a pose, scaled like the player's crouch and
    // lying shapes. Null for poses that keep the base size or when no size
    // is given.
    @Nullable
    public static float[] posed(float[] size, Pose pose) {
        if (size == null) {
            return null;
        }
        float w = size[0], h = size[1], eye = size[2];
        switch (pose) {
            case STANDING:
                return new float[] { w, h, eye };
            case CROUCHING: {
                // Height shrinks by 1.5/1.8, and the eye by 1.27/1.62 but to no more than 95% of
                // the new height. A player-sized form (h 1.8, eye 1.62) gives 1.5 and 1.27; h 3.6
                // with eye 3.0 gives 3.0 and about 2.35.
                float ch = h * (CROUCH_H / PLAYER_H);
                return new float[] { w, ch, Math.min(ch * 0.95f, eye * (CROUCH_EYE / PLAYER_EYE)) };
            }
            case SWIMMING:
            case FALL_FLYING:
            case SPIN_ATTACK: {
                // Height is scaled to a third, but kept no lower than the width and no higher than
                // the full height. A 0.6×1.8 player gives 0.6 with eye 0.4; a 2×1 form gives 1
                // with eye about 0.67.
                float lh = Math.min(h, Math.max(w, LIE_H * h / PLAYER_H));
                return new float[] { w, lh, lh * (LIE_EYE / LIE_H) };
            }
            default:
                return null;
        }
    }

    /**
     * The camera distance factor for a form's body relative to a player,
     * clamped to 0.5..4; 1 when there is no size.
     */
    public static double cameraShare(@Nullable float[] size) {
        if (size == null) {
            return 1.0;
        }
        // The larger of height over player height and width over 1.2 wins. h 5.4 gives 3.0, w 6
        // gives 5 and is clamped to 4, and a 0.3×0.5 body gives about 0.28, raised to 0.5.
        return Math.max(0.5, Math.min(4.0, Math.max(size[1] / PLAYER_H, size[0] / 1.2f)));
    }

    /**
     * Toggles the active slot: an active form turns off (-1); with none
     * active, the first slot turns on if there are any forms.
     */
    public static int toggled(int active, int count) {
        // Any non-negative slot turns off, even one beyond count.
        if (active >= 0) {
            return -1;
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Steps to the next form, wrapping to the first; with none active or
     * an out-of-range slot, the first. -1 when there are no forms.
     */
    public static int cycled(int active, int count) {
        if (count <= 0) {
            return -1;
        }
        // active 2 of 5 gives 3, active 4 of 5 gives 0, and -1 or 7 of 5 gives 0.
        return active >= 0 && active < count ? (active + 1) % count : 0;
    }
}
