/*
 * Epic Fight's live blade, hand and weapon reads, all by reflection so that nothing here needs Epic
 * Fight's types. The pose is read as EfCrawlArms reads it (the entity patch, its animator's pose,
 * the armature's joints and their bound transforms) and carried into the world with Epic Fight's x
 * and z mirrored (as EfObbMath has it), turned by the body's yaw and placed at the entity. The
 * blade runs from the tool joint one blade length along that joint's forward axis. Each read of a
 * striking blade adds a sample to the attacker's stroke for the attack playing (LAST), so a track
 * is the path the blade swept this attack; the hand's last position is kept the same way
 * (LAST_HAND) to give its travel, and without Epic Fight the hand is placed from the vanilla
 * shoulder. Methods and fields are looked up by name once per class (FIELDS); a name no class has
 * is logged once (MISSES). Without Epic Fight, or once a read fails, every read answers null.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.ModList;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** Epic Fight's blade and hand, read live. */
public final class EpicFightBlade {
    private EpicFightBlade() {}

    /** Where the hand is, and how far it moved since it was last read (null on a first read). */
    public record Hand(Vec3 position, @Nullable Vec3 travel) {}

    /** The blade's sampled back and tip positions over a stroke, oldest first. */
    public record Track(List<Vec3> bases, List<Vec3> tips) {
        /** The blade centre's motion from the first sample to the last. */
        public Vec3 stroke() { return to().subtract(bases.get(0).add(tips.get(0)).scale(0.5)); }

        /** The last back-to-tip direction, or null for a blade of no length. */
        @Nullable
        public Vec3 strokeAxis() {
            Vec3 a = tips.get(tips.size() - 1).subtract(bases.get(bases.size() - 1));
            return a.lengthSqr() < 1.0E-8 ? null : a.normalize();
        }

        /** Where the blade centre ended. */
        public Vec3 to() { return bases.get(bases.size() - 1).add(tips.get(tips.size() - 1)).scale(0.5); }
    }

    /** The attack an attacker is striking with: its handle and name, phase and time in, the stroke so far and the whole stroke when asked. */
    public record Swing(Object attack, String animation, int phase, float elapsed, Track track, Supplier<Track> whole) {}

    /** A weapon's strike: whether it strikes blunt (null: unknown), its hit sound, its impact (NaN: unknown). */
    public record Strike(@Nullable Boolean blunt, String hit, double impact) {}

    /** Samples kept per stroke. */
    private static final int MAX_SAMPLES = BladeCut.MAX_SAMPLES;

    private static final String PATCH = "yesman.epicfight.world.capabilities.entitypatch.EntityPatch";
    private static final String LIVING_PATCH = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch";
    private static final String ITEM_CAP = "yesman.epicfight.world.capabilities.item.CapabilityItem";
    private static final String ATTACK = "yesman.epicfight.api.animation.types.AttackAnimation";

    /** Per class: the no-argument methods and fields found by name (empty: none). */
    private static final Map<Class<?>, Map<String, Optional<Object>>> FIELDS = new ConcurrentHashMap<>();
    /** Names already logged as missing. */
    private static final Set<String> MISSES = ConcurrentHashMap.newKeySet();

    /** A stroke being sampled: the attack it belongs to, its samples and the tick of the last. */
    private static final class Stroke {
        final Object attack;
        final List<Vec3> bases = new ArrayList<>();
        final List<Vec3> tips = new ArrayList<>();
        long tick = Long.MIN_VALUE;

        Stroke(Object attack) { this.attack = attack; }

        synchronized Track track() { return new Track(List.copyOf(bases), List.copyOf(tips)); }
    }

    private static final Map<LivingEntity, Stroke> LAST = Collections.synchronizedMap(EntityKeys.weakMap());

    private record HandAt(Vec3 position, long tick, @Nullable Vec3 travel) {}

    private static final Map<LivingEntity, HandAt> LAST_HAND = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Set once Epic Fight is missing or a read failed; every read then answers null. */
    private static volatile boolean off;
    @Nullable private static Boolean loaded;
    @Nullable private static MethodHandle getEntityPatch;
    @Nullable private static MethodHandle getItemCapability;
    @Nullable private static Class<?> livingPatch, attackAnimation;

    // ---- the hand ------------------------------------------------------------

    /** The main hand now, from Epic Fight's pose when it animates the body, else in front of the vanilla shoulder. */
    public static Hand hand(LivingEntity e) {
        Vec3 at = joint(e, "Hand_R", "Elbow_R");
        if (at == null) at = VanillaArc.shoulder(e, false).add(e.getViewVector(1.0F).scale(e.getBbHeight() * 0.35));
        long now = e.level().getGameTime();
        synchronized (LAST_HAND) {
            HandAt last = LAST_HAND.get(e);
            // A second read in the same tick keeps the travel the first one found; a read more
            // than two ticks old says nothing of the hand's motion now.
            Vec3 travel = last == null || now - last.tick() > 2 ? null
                    : last.tick() == now ? last.travel() : at.subtract(last.position());
            LAST_HAND.put(e, new HandAt(at, now, travel));
            return new Hand(at, travel);
        }
    }

    // ---- the blade -----------------------------------------------------------

    /** The blade before and now as {base0, tip0, base1, tip1, attack}, or null when Epic Fight animates no blade. */
    @Nullable
    public static Object[] bladeNow(LivingEntity e) {
        Stroke s = sample(e);
        if (s == null) return null;
        synchronized (s) {
            int n = s.bases.size();
            int from = Math.max(0, n - 2);
            return new Object[]{s.bases.get(from), s.tips.get(from), s.bases.get(n - 1), s.tips.get(n - 1), s.attack};
        }
    }

    /** Whether Epic Fight animates this body's blade. */
    public static boolean animates(LivingEntity e) {
        return patch(e) != null && blade(e) != null;
    }

    /** The attack an attacker is striking with now, or null when none plays. */
    @Nullable
    public static Swing striking(LivingEntity attacker) {
        Stroke s = sample(attacker);
        Object player = s == null ? null : animationPlayer(attacker);
        if (s == null || player == null || !attackAnimation.isInstance(unwrap(read(player, "getAnimation")))) return null;
        Object elapsed = read(player, "getElapsedTime");
        return new Swing(s.attack, String.valueOf(s.attack), 0, elapsed instanceof Number f ? f.floatValue() : 0F,
                s.track(), s::track);
    }

    /**
     * The blade's stroke in the wielder's attack, sampled so far; null with fewer than two samples.
     * The stroke is the one of the attack playing now: the damage source's {@code accessor} names
     * the same attack, through a handle of its own, so it is not compared.
     */
    @Nullable
    public static Track track(LivingEntity wielder, @Nullable Object accessor) {
        Stroke s = sample(wielder);
        if (s == null) return null;
        Track t = s.track();
        return t.bases().size() < 2 ? null : t;
    }

    /** Stops the Epic Fight action a mob is playing, so a downed mob does not swing on. */
    public static void stopAttack(Mob mob) {
        Object patch = patch(mob);
        if (patch != null) call(patch, "cancelAnyAction");
    }

    /** Adds this tick's blade to the body's stroke, starting a new stroke for a new attack. */
    @Nullable
    private static Stroke sample(LivingEntity e) {
        Vec3[] blade = blade(e);
        Object player = blade == null ? null : animationPlayer(e);
        Object attack = player == null ? null : unwrap(read(player, "getAnimation"));
        if (attack == null) return null;
        long now = e.level().getGameTime();
        synchronized (LAST) {
            Stroke s = LAST.get(e);
            if (s == null || s.attack != attack) LAST.put(e, s = new Stroke(attack));
            synchronized (s) {
                if (s.tick != now) {
                    s.tick = now;
                    s.bases.add(blade[0]);
                    s.tips.add(blade[1]);
                    if (s.bases.size() > MAX_SAMPLES) {
                        s.bases.remove(0);
                        s.tips.remove(0);
                    }
                }
            }
            return s;
        }
    }

    /** The blade's back and tip in the world, from the tool joint, or null. */
    @Nullable
    private static Vec3[] blade(LivingEntity e) {
        Matrix4f tool = jointMatrix(e, "Tool_R");
        if (tool == null) return null;
        double length = VanillaArc.bladeLength(e.getMainHandItem(), e, WeaponType.of(e)) / Math.max(0.01, e.getScale());
        Vector3f base = tool.getTranslation(new Vector3f());
        Vector3f tip = tool.transformPosition(new Vector3f(0, 0, (float) -length));
        return new Vec3[]{world(e, base), world(e, tip)};
    }

    /** The world position of the first of the named joints the body's rig has, or null. */
    @Nullable
    private static Vec3 joint(LivingEntity e, String... names) {
        for (String n : names) {
            Matrix4f m = jointMatrix(e, n);
            if (m != null) return world(e, m.getTranslation(new Vector3f()));
        }
        return null;
    }

    /** A joint's transform under the live pose, in Epic Fight's model space. */
    @Nullable
    private static Matrix4f jointMatrix(LivingEntity e, String name) {
        Object patch = patch(e);
        Object armature = patch == null ? null : read(patch, "getArmature");
        Object animator = patch == null ? null : read(patch, "getAnimator");
        if (armature == null || animator == null) return null;
        try {
            if (!Boolean.TRUE.equals(armature.getClass().getMethod("hasJoint", String.class).invoke(armature, name))) return null;
            Object joint = armature.getClass().getMethod("searchJointByName", String.class).invoke(armature, name);
            Object pose = animator.getClass().getMethod("getPose", float.class).invoke(animator, 1.0F);
            Method bound = null;
            for (Method m : armature.getClass().getMethods()) if (m.getName().equals("getBoundTransformFor") && m.getParameterCount() == 2) bound = m;
            Object open = bound == null || pose == null ? null : bound.invoke(armature, pose, joint);
            if (open == null) return null;
            float[] el = new float[16];
            for (int c = 0; c < 4; c++) for (int r = 0; r < 4; r++) el[c * 4 + r] = open.getClass().getField("m" + c + r).getFloat(open);
            return new Matrix4f().set(el);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            fail("Epic Fight's pose", ex);
            return null;
        }
    }

    /** A point of Epic Fight's model space in the world: x and z mirrored, turned by the body's yaw, scaled, placed at the entity. */
    private static Vec3 world(LivingEntity e, Vector3f p) {
        Vector3d v = new Quaterniond().rotationY(-Math.toRadians(e.yBodyRot)).transform(new Vector3d(-p.x, p.y, -p.z)).mul(e.getScale());
        return e.position().add(v.x, v.y, v.z);
    }

    // ---- the weapon and the player --------------------------------------------

    /** The Epic Fight weapon category of the body's main-hand item, or null. */
    @Nullable
    public static String category(LivingEntity e) {
        return category(e.getMainHandItem());
    }

    /** The Epic Fight weapon category of a stack, lower case, or null when it has none. */
    @Nullable
    public static String category(ItemStack stack) {
        Object cap = capability(stack);
        Object c = cap == null ? null : read(cap, "getWeaponCategory");
        String name = c == null ? null : c.toString().toLowerCase(Locale.ROOT);
        return name == null || name.equals("not_weapon") ? null : name;
    }

    /** What Epic Fight says of a stack's strike, or null when it says nothing. */
    @Nullable
    public static Strike strike(ItemStack stack) {
        Object cap = capability(stack);
        if (cap == null) return null;
        Object sound = read(cap, "getHitSound");
        Object particle = read(cap, "getHitParticle");
        Object impact = read(cap, "getImpact");
        String hit = name(sound);
        Boolean blunt = strikeSays(hit, name(particle));
        double worth = impact instanceof Number n ? n.doubleValue() : Double.NaN;
        return blunt == null && hit.isEmpty() && Double.isNaN(worth) ? null : new Strike(blunt, hit, worth);
    }

    /** Whether a hit sound and particle tell a blunt strike (true), an edged one (false), or neither (null). */
    @Nullable
    public static Boolean strikeSays(@Nullable String sound, @Nullable String particle) {
        String said = ((sound == null ? "" : sound) + " " + (particle == null ? "" : particle)).toLowerCase(Locale.ROOT);
        if (said.contains("blunt")) return Boolean.TRUE;
        if (said.contains("blade") || said.contains("slash") || said.contains("pierce") || said.contains("cut")) return Boolean.FALSE;
        return null;
    }

    /** Whether the player is in Epic Fight's battle mode. */
    public static boolean epicFightMode(Player player) {
        Object patch = patch(player);
        return patch != null && Boolean.TRUE.equals(read(patch, "isBattleMode"));
    }

    // ---- reflection ------------------------------------------------------------

    /** The body's Epic Fight living patch, or null. */
    @Nullable
    private static Object patch(Entity e) {
        if (!ready()) return null;
        try {
            return EfCaps.call(getEntityPatch, e, livingPatch);
        } catch (ReflectiveOperationException ex) {
            fail("Epic Fight's entity patch", ex);
            return null;
        }
    }

    @Nullable
    private static Object capability(ItemStack stack) {
        if (!ready() || stack.isEmpty()) return null;
        try {
            return EfCaps.call(getItemCapability, stack);
        } catch (ReflectiveOperationException ex) {
            fail("Epic Fight's item capability", ex);
            return null;
        }
    }

    /** The player of the animation the body's animator plays: on the animator itself, or on its base layer. */
    @Nullable
    private static Object animationPlayer(LivingEntity e) {
        Object patch = patch(e);
        Object animator = patch == null ? null : read(patch, "getAnimator");
        if (animator == null) return null;
        Object player = read(animator, "animationPlayer");
        if (player != null) return player;
        Object layer = read(animator, "baseLayer");
        return layer == null ? null : read(layer, "animationPlayer");
    }

    /** Resolves Epic Fight's static lookups once; false without Epic Fight or after a failure. */
    private static synchronized boolean ready() {
        if (off) return false;
        if (loaded == null) {
            ModList mods = ModList.get();
            loaded = mods != null && mods.isLoaded("epicfight");
            if (!loaded) return false;
            try {
                livingPatch = Class.forName(LIVING_PATCH);
                attackAnimation = Class.forName(ATTACK);
                getEntityPatch = EfCaps.findStatic(EfCaps.CAPABILITIES, "getEntityPatch", PATCH, Entity.class, Class.class);
                getItemCapability = EfCaps.findStatic(EfCaps.CAPABILITIES, "getItemStackCapability", ITEM_CAP, ItemStack.class);
            } catch (ReflectiveOperationException | LinkageError ex) {
                fail("Epic Fight's blade reads", ex);
                return false;
            }
        }
        return loaded;
    }

    private static void fail(String what, Throwable t) {
        off = true;
        LogOnce.warn(what + " (Epic Fight blade reads now off)", t);
    }

    /** A no-argument method's result or a field's value by name, or null where the class has neither. */
    @Nullable
    private static Object read(Object target, String name) {
        Object m = FIELDS.computeIfAbsent(target.getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> Optional.ofNullable(find(target.getClass(), n))).orElse(null);
        try {
            if (m instanceof Method method) return method.invoke(target);
            if (m instanceof Field field) return field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LogOnce.warn("reading " + name + " off " + target.getClass().getName(), ex);
        }
        return null;
    }

    private static void call(Object target, String name) {
        read(target, name);
    }

    @Nullable
    private static Object find(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            // a field of that name, then
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException | RuntimeException ignored) {
                // the superclass, then
            }
        }
        if (MISSES.add(type.getName() + "." + name)) LogOnce.warn("Epic Fight's " + type.getName() + " has no " + name,
                new NoSuchMethodException(name));
        return null;
    }

    /** An animation handle may wrap the animation in a supplier. */
    @Nullable
    private static Object unwrap(@Nullable Object o) {
        return o instanceof Supplier<?> s ? s.get() : o;
    }

    private static String name(@Nullable Object o) {
        return o == null ? "" : o.toString();
    }
}
