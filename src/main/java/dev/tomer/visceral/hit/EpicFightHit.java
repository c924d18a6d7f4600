/*
 * Turns an Epic Fight damage source into a swing direction, a knockdown flag, a blade point and a
 * BladeCut, reading every Epic Fight value through no-argument methods looked up by name. of first
 * checks the source class, then a one-entry cache keyed on the identity of the source and target.
 * preset writes the same cache, so a cut already resolved from geometry wins over a fresh read.
 * When the wielder struck directly, a tracked blade stroke decides the swing and cut kind;
 * otherwise the animation name does, and edge quality and power come from EdgeQuality.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.config.VisceralConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Reads an Epic Fight strike off its damage source by reflective method names, so no Epic Fight
 *  types are needed here. Unreadable parts degrade to null and the fallback rules. */
record EpicFightHit(@Nullable SwingDirection.Swing swing, boolean knockdown, @Nullable Vec3 blade,
                    BladeCut cut) {

    // Epic Fight's damage source class, matched on the class or any of its superclasses.
    private static final String SOURCE = "yesman.epicfight.world.damagesource.EpicFightDamageSource";

    /**
     * Walks the superclasses, so any subclass of the Epic Fight source also counts; comparing
     * names avoids needing the class loaded here.
     */
    static boolean isEpicFightClass(@Nullable Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (c.getName().equals(SOURCE)) return true;
        return false;
    }

    /** True for an Epic Fight damage source, without resolving the rest of the hit. */
    static boolean is(@Nullable DamageSource source) {
        // ClassValue caches the answer per source class, so the superclass walk runs once per
        // class.
        return source != null && IS_EF.get(source.getClass());
    }
    private static final ClassValue<Boolean> IS_EF = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return isEpicFightClass(type);
        }
    };

    /**
     * Weak references let the game drop a source or entity while it is cached; a cleared reference
     * returns null, which never equals the non-null source or target being checked.
     */
    private static WeakReference<DamageSource> lastSource = new WeakReference<>(null);
    private static WeakReference<LivingEntity> lastTarget = new WeakReference<>(null);
    private static EpicFightHit lastHit;

    /** Registers the geometry-resolved cut for the next read of this source and target, so the
     *  damage hook reports its own strike instead of a stale cached one. */
    static void preset(DamageSource source, LivingEntity target, BladeCut cut) {
        synchronized (EpicFightHit.class) {
            lastSource = new WeakReference<>(source);
            lastTarget = new WeakReference<>(target);
            // A preset entry has no swing, no knockdown and no blade, so a cache hit from preset
            // carries only the cut.
            lastHit = new EpicFightHit(null, false, null, cut);
        }
    }

    /** The Epic Fight read of this source, or null when it is not one; the last read is reused when
     *  the same source and target are asked again. */
    @Nullable
    static EpicFightHit of(DamageSource source, LivingEntity target) {
        if (!is(source)) return null;
        synchronized (EpicFightHit.class) {
            // Both comparisons are by identity; the same source hitting a different target is read
            // again.
            if (source == lastSource.get() && target == lastTarget.get()) return lastHit;
        }
        Object accessor = call(source, "getAnimation");
        Object stun = call(source, "getStunType");
        // The stun type is compared by its string form, ignoring case, so no Epic Fight enum is
        // needed.
        boolean knockdown = stun != null && stun.toString().equalsIgnoreCase("KNOCKDOWN");
        SwingDirection.Swing swing = null;
        Vec3 blade = null;
        String animation = animationName(accessor);
        LivingEntity wielder = source.getEntity() instanceof LivingEntity l ? l : null;
        // The blade is tracked only when the wielder struck directly, not through a projectile; the
        // swing side then comes from the stroke relative to the body's facing.
        EpicFightBlade.Track track = null;
        if (wielder != null && source.getDirectEntity() == wielder) {
            track = EpicFightBlade.track(wielder, accessor);
            if (track != null) {
                double yaw = Math.toRadians(wielder.yBodyRot);
                // Builds the body's forward vector from yaw in degrees: yaw 0 faces +Z and yaw 90
                // faces -X.
                swing = SwingDirection.fromTravel(track.stroke(),
                        new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)));
                // The blade point is kept only when the stroke produced a swing side.
                blade = swing != null ? track.to() : null;
            }
        }
        // Without a tracked side, the animation name decides, mirrored when the config asks for
        // it.
        if (swing == null) {
            boolean invert = VisceralConfig.COMMON.invertEpicFightSides.get();
            swing = SwingDirection.fromEpicFight(animation, invert);
        }
        // Cut shape from the tracked stroke, weapon category, animation name and held item, then
        // any weapon override.
        String category = wielder != null ? EpicFightBlade.category(wielder) : null;
        WeaponType item = wielder != null ? WeaponType.of(wielder) : WeaponType.NONE;
        boolean followed = track != null;
        BladeCut.Kind kind = BladeCut.classify(
                followed ? track.stroke() : null,
                followed ? track.strokeAxis() : null, category, animation, item);
        // A weapon override may replace the classified kind for this wielder and category.
        kind = WeaponOverrides.kind(wielder, category, kind);
        BladeCut cut = new BladeCut(kind,
                BladeCut.heavy(category, animation, 0f),
                wielder != null ? wielder.getId() : -1,
                target.position(),
                followed ? track.bases() : List.of(),
                followed ? track.tips() : List.of());
        // Edge quality and break power of the held weapon.
        if (wielder != null) {
            // Projectile hits with a living owner still get the owner's held-weapon edge and
            // power.
            cut = cut.withClean(EdgeQuality.of(wielder, category))
                     .withPower(EdgeQuality.powerOf(wielder));
        }
        EpicFightHit hit = new EpicFightHit(swing, knockdown, blade, cut);
        synchronized (EpicFightHit.class) {
            lastSource = new WeakReference<>(source);
            lastTarget = new WeakReference<>(target);
            lastHit = hit;
        }
        return hit;
    }

    /** EF's animation id, through whichever of its shapes this version has: the registry name of a
     *  plain ref, or of the entry an entry-ref wraps. */
    @Nullable
    private static String animationName(@Nullable Object accessor) {
        if (accessor == null) return null;
        // Accessor-level names are tried first; failing those, the wrapped entry from get is
        // tried, and the last resort is the toString of whichever object was reached.
        for (String m : new String[] {"registryName", "getRegistryName", "getLocation", "location"}) {
            Object name = call(accessor, m);
            if (name != null) return name.toString();
        }
        Object animation = call(accessor, "get");
        if (animation != null) {
            for (String m : new String[] {"getRegistryName", "registryName", "getLocation"}) {
                Object name = call(animation, m);
                if (name != null) return name.toString();
            }
            return animation.toString();
        }
        return accessor.toString();
    }

    @Nullable
    private static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getMethod(name);
            return m.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
