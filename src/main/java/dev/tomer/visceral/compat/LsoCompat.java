/*
 * Relocates the body-part damage that Legendary Survival Overhaul spreads on a hit. A
 * highest-priority damage listener snapshots each part's damage for a server-side player into
 * PENDING. located then records which part the blow struck, and settle, run at the end of the
 * server tick, uses moved to shift the damage added since the snapshot onto that part. LSO's
 * capability is reached by reflection and wrapped as a Parts view. Reflective handles are cached
 * in static fields after the first lookup, and all reflective use stops after the first failure.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Moves the body-part damage Legendary Survival Overhaul spreads on a hit to
 * the part where Visceral located the blow.
 *
 * <p>Each part's damage is noted before the hit; at the end of the server tick
 * the damage the hit added is moved onto the located part. LSO is reached by
 * reflection; {@link Parts} is the seam, with {@link #standIn} replacing it in tests.
 */
public final class LsoCompat {
    public static final String MOD = "legendarysurvivaloverhaul";
    private static final String PKG = "sfiomn.legendarysurvivaloverhaul.";

    /** LSO's eight body parts, by enum name. */
    public static final List<String> PARTS = List.of(
        "HEAD", "RIGHT_ARM", "LEFT_ARM", "CHEST",
        "RIGHT_LEG", "RIGHT_FOOT", "LEFT_LEG", "LEFT_FOOT"
    );

    /** A player's body-part damage, read and written by part name. */
    public interface Parts {
        /**
         * Part names are PARTS entries; the reflective view maps them to LSO's enum constants by
         * name.
         */
        float damage(String part);
        float max(String part);
        void set(String part, float damage);
        void changed();
    }

    /** Replaces the real capability when set; null in play. */
    @Nullable
    public static volatile Function<Player, Parts> standIn;

    /** The LSO part for a region; a low hit on a leg lands on the foot. */
    public static String partFor(BodyRegion region, boolean low) {
        // Exhaustive over BodyRegion; low only changes the result for legs.
        return switch (region) {
            case HEAD  -> "HEAD";
            case TORSO -> "CHEST";
            case LEFT_ARM  -> "LEFT_ARM";
            case RIGHT_ARM -> "RIGHT_ARM";
            case LEFT_LEG  -> low ? "LEFT_FOOT" : "LEFT_LEG";
            case RIGHT_LEG -> low ? "RIGHT_FOOT" : "RIGHT_LEG";
        };
    }

    /**
     * Moves the damage added since {@code before} onto the part {@code struck},
     * up to that part's max; what doesn't fit stays spread over the other parts
     * in proportion to what each received. A negative {@code struck} removes the
     * added damage altogether.
     */
    public static float[] moved(float[] before, float[] now, float[] max, int struck) {
        int n = now.length;
        float[] out = now.clone();
        float moved = 0, others = 0;
        float[] after = new float[n];
        for (int i = 0; i < n; i++) {
            // Only increases count. A part that healed since the snapshot contributes nothing and
            // keeps its current value as its base.
            float hurt = Math.max(0, now[i] - before[i]);
            after[i] = now[i] - hurt;
            moved += hurt;
            if (i != struck) others += hurt;
        }
        // With nothing added beyond rounding, the current values are returned unchanged.
        if (moved <= 1.0e-6f) return out;
        // With no struck part, every increased part goes back to its snapshot value.
        if (struck < 0) return after;
        // Example: nothing before, HEAD now 1 and CHEST 3, struck HEAD with max 3. Then moved is 4
        // and others is 3. warned is min(4, 3 - 0) = 3 and leftover is 1, so HEAD becomes 3 and
        // CHEST gets 3 × 1 / 3 = 1, keeping the total of 4.
        float warned = Math.max(0, Math.min(moved, max[struck] - after[struck]));
        float leftover = moved - warned;
        for (int i = 0; i < n; i++) {
            float hurt = Math.max(0, now[i] - before[i]);
            if (i == struck) {
                out[i] = after[i] + warned;
            } else {
                // When only the struck part was hurt, others is zero and any leftover past that
                // part's max is dropped.
                out[i] = after[i] + (others > 1.0e-6f ? hurt * leftover / others : 0);
            }
        }
        return out;
    }

    /** Registers the snapshot listener and the end-of-tick settle. */
    static void init() {
        // HIGHEST priority, so the snapshot runs before lower-priority listeners of the same
        // event.
        VisceralEvents.addListener(EventPriority.HIGHEST, false, LivingDamageEvent.class, e -> {
            LivingEntity target = e.getEntity();
            if (target instanceof Player p && !p.level().isClientSide()) {
                LogOnce.guard("noting a player's body parts for Legendary Survival Overhaul", () -> beforeDamage(p));
            }
        });
        VisceralEvents.addListener(TickEvent.ServerTickEvent.class, e -> {
            // Settles once per tick, at END, after the tick's hits have been snapshotted and
            // located.
            if (e.phase == TickEvent.Phase.END && !PENDING.isEmpty()) LogOnce.guard("moving Legendary Survival Overhaul's body damage", LsoCompat::settle);
        });
        if (loaded()) {
            Visceral.LOGGER.info("Visceral: Legendary Survival Overhaul found; its body-part damage goes where Visceral finds a blow (lsoHitParts)");
        }
    }

    private static final class Pending {
        final float[] before;
        @Nullable String part;  // null = nothing to move onto; the added damage is removed
        /**
         * False until located runs; settle drops unlocated entries without changes, leaving LSO's
         * own spread.
         */
        boolean located;
        Pending(float[] before) { this.before = before; }
    }

    /**
     * Synchronized so settle can copy and clear it as one step under the map's lock.
     */
    private static final Map<Player, Pending> PENDING = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Snapshots every part before the damage lands; one snapshot per player until settled. */
    public static void beforeDamage(Player p) {
        if (!VisceralConfig.setting(VisceralConfig.COMMON.lsoHitParts)) return;
        // The first snapshot stands until settle, so several damage events on one player in a tick
        // all measure from the earliest state.
        if (PENDING.containsKey(p)) return;
        Parts parts = parts(p);
        if (parts == null) return;
        float[] before = new float[PARTS.size()];
        // Indexed in PARTS order, which moved and settle rely on.
        for (int i = 0; i < before.length; i++) before[i] = parts.damage(PARTS.get(i));
        PENDING.put(p, new Pending(before));
    }

    /** Records where the blow landed; falls and explosions are left to LSO. */
    public static void located(Player p, BodyRegion region, HitInfo hit, boolean prosthesis) {
        Pending pending = PENDING.get(p);
        if (pending == null) return;
        // These kinds leave the entry unlocated, so settle discards it without changes.
        if (hit.kind() == HitKind.FALL || hit.kind() == HitKind.EXPLOSION) return;
        // A leg hit below 0.3 blocks on a standing or crouching player is a foot hit.
        boolean low = region.isLeg() && hit.point() != null
            && (p.getPose() == Pose.STANDING || p.getPose() == Pose.CROUCHING)
            && hit.point().y - p.getY() < 0.3;
        // A prosthesis hit leaves part null, which settle turns into a struck index of -1, so the
        // hit's added part damage is taken away.
        pending.part = prosthesis ? null : partFor(region, low);
        pending.located = true;
    }

    /** Moves each located hit's added damage onto its part; unlocated hits keep LSO's spread. */
    public static void settle() {
        List<Map.Entry<Player, Pending>> all;
        synchronized (PENDING) {
            // Copy and clear under the map's lock; snapshots taken during the settle start fresh
            // for the next tick.
            all = new ArrayList<>(PENDING.entrySet());
            PENDING.clear();
        }
        for (Map.Entry<Player, Pending> e : all) {
            Pending pending = e.getValue();
            if (!pending.located || !e.getKey().isAlive()) continue;
            Parts parts = parts(e.getKey());
            if (parts == null) continue;
            int n = PARTS.size();
            float[] now = new float[n], max = new float[n];
            for (int i = 0; i < n; i++) {
                now[i] = parts.damage(PARTS.get(i));
                max[i] = parts.max(PARTS.get(i));
            }
            // indexOf returns -1 for a null part, which moved treats as removing the added damage.
            int struck = pending.part == null ? -1 : PARTS.indexOf(pending.part);
            float[] out = moved(pending.before, now, max, struck);
            boolean dirty = false;
            for (int i = 0; i < n; i++) {
                // Only parts that changed by more than 1e-5 are written, and changed is called
                // once if any were.
                if (Math.abs(out[i] - now[i]) > 1.0e-5f) {
                    parts.set(PARTS.get(i), out[i]);
                    dirty = true;
                }
            }
            if (dirty) parts.changed();
        }
    }

    /** Whether LSO's body parts, rather than Visceral, carry this player's leg penalties. */
    public static boolean ownsLegWounds(Player p) {
        return VisceralConfig.setting(VisceralConfig.COMMON.lsoLegPenalties)
            && (standIn != null || (loaded() && bodyDamageOn()))
            && parts(p) != null;
    }

    private static final Map<String, Object> PART_VALUES = new HashMap<>();
    /**
     * Resolved together from the first capability object seen; a null getDamage means none are set
     * yet.
     */
    private static Method getDamage, setDamage, getMax, setDirty;
    private static Field enabled;             // Config$Baked.localizedBodyDamageEnabled, LSO's master switch
    /**
     * Set before the search, so a missing class or field is looked for only once.
     */
    private static boolean enabledLooked;
    /** Set after the first reflective failure, so it is reported once and not retried. */
    private static boolean broken;
    private static Method capability;
    private static Class<?> partEnum;

    /** LSO's localized body damage switch; true when it can't be read. */
    private static boolean bodyDamageOn() {
        if (!enabledLooked) {
            enabledLooked = true;
            Class<?> baked = Reflect.find(PKG + "config.Config$Baked");
            try {
                enabled = baked == null ? null : baked.getField("localizedBodyDamageEnabled");
            } catch (NoSuchFieldException | SecurityException ignored) { enabled = null; }
        }
        try {
            // A missing field reads as on, and so does any failure to read it.
            return enabled == null || enabled.getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException ignored) { return true; }
    }

    /** The player's body parts, the stand-in's if set; null when LSO is absent, off, or unreadable. */
    @Nullable
    static Parts parts(Player p) {
        Function<Player, Parts> fake = standIn;
        if (fake != null) return fake.apply(p);
        if (broken || !loaded() || !bodyDamageOn()) return null;
        try {
            // The first call resolves the utility method and the part enum, and fills PART_VALUES
            // by constant name.
            if (capability == null) {
                Class<?> util = Class.forName(PKG + "util.CapabilityUtil");
                capability = util.getMethod("getBodyDamageCapability", Player.class);
                partEnum = Class.forName(PKG + "api.bodydamage.BodyPartEnum");
                for (Object v : partEnum.getEnumConstants()) PART_VALUES.put(((Enum<?>) v).name(), v);
            }
            Object cap = capability.invoke(null, p);
            if (cap == null) return null;
            // Methods are looked up on the class of the first capability seen and reused for every
            // later player.
            if (getDamage == null) {
                Class<?> type = cap.getClass();
                getDamage = type.getMethod("getBodyPartDamage", partEnum);
                setDamage = type.getMethod("setBodyPartDamage", partEnum, float.class);
                getMax = type.getMethod("getBodyPartMaxHealth", partEnum);
                setDirty = type.getMethod("setManualDirty");
            }
            // A new view is made per call over this player's capability. Its methods go through
            // call, so a failed invoke later surfaces to the caller as IllegalStateException and
            // is not caught here.
            return new Parts() {
                @Override public float damage(String part) { return number(call(getDamage, cap, PART_VALUES.get(part))); }
                @Override public float max(String part) { return number(call(getMax, cap, PART_VALUES.get(part))); }
                @Override public void set(String part, float damage) { call(setDamage, cap, PART_VALUES.get(part), damage); }
                @Override public void changed() { call(setDirty, cap); }
            };
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Any failure while resolving turns the reflective path off for the rest of the run,
            // and it is logged once.
            broken = true;
            LogOnce.warn("reading Legendary Survival Overhaul's body parts (left as it has them)", error);
            return null;
        }
    }

    private static Object call(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // Wraps checked reflective failures so the Parts methods can throw unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null or non-numeric result reads as 0.
     */
    private static float number(Object o) { return o instanceof Number n ? n.floatValue() : 0; }

    /** Whether LSO is loaded, cached after the first answer. */
    @Nullable private static Boolean loaded;

    public static boolean loaded() {
        if (loaded == null) {
            try {
                // The answer, false included, is cached for good; any exception or linkage error
                // also caches false.
                loaded = ModList.get() != null && ModList.get().isLoaded(MOD);
            } catch (RuntimeException | LinkageError e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
