/*
 * Lets Epic Fight swings strike bodies that are lying or scaled past BIG by their separate parts.
 * gather wraps the level's entity search and, on the server, sets the static swinging id for its duration, so
 * crosses, run during that swing, can record which attacker met which body. crossed reads that
 * record back, but only within the same game tick. crosses reads the collider's oriented box
 * through reflected fields that are cached between calls. When those fields cannot be found or
 * read, off is set, and from then on both gather and crosses keep Epic Fight's plain box
 * behaviour.
 */
package dev.tomer.visceral.compat.epicfight;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.size.BodySize;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Per-part reach for Epic Fight swings against lying bodies and bodies scaled past {@link #BIG}.
 *
 * <p>The entity search adds such bodies near the swing's area even when their own box misses it,
 * and the collider test checks Epic Fight's oriented box against the body's parts rather than its
 * single box. On the server the crossed point is recorded so {@link #crossed} can report where the
 * swing met the body in the same game tick.
 */
public final class EfPartReach {

    public static final String COLLIDER = "yesman.epicfight.api.collider.Collider";
    public static final String MULTI_COLLIDER = "yesman.epicfight.api.collider.MultiCollider";
    public static final String OBB_COLLIDER = "yesman.epicfight.api.collider.OBBCollider";
    /**
     * Descriptors take the JVM form: a name, parameter types in parentheses, then the return type,
     * where F is float and Z is boolean.
     */
    public static final String GET_COLLIDE_ENTITIES =
            "getCollideEntities(Lnet/minecraft/world/entity/Entity;)Ljava/util/List;";
    public static final String UPDATE_AND_SELECT = "updateAndSelectCollideEntity("
            + "Lyesman/epicfight/world/capabilities/entitypatch/LivingEntityPatch;"
            + "Lyesman/epicfight/api/animation/types/AttackAnimation;"
            + "FFLyesman/epicfight/api/animation/Joint;F)Ljava/util/List;";
    public static final String IS_COLLIDE = "isCollide(Lnet/minecraft/world/entity/Entity;)Z";

    /** Level's entity search by area and predicate, under its obfuscated name. */
    public static final String GET_ENTITIES =
            "Lnet/minecraft/world/level/Level;m_6249_(Lnet/minecraft/world/entity/Entity;"
            + "Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;";

    /** Scale past which a body is tested part by part. */
    public static final double BIG = 1.2;

    /** A recorded crossing: the game tick, the attacker's id, the point on the body. */
    private record Crossed(long time, int attacker, Vec3 point) {}

    /**
     * The last crossing recorded per target. Keys are held weakly, so entries for entities that are
     * gone drop out on their own.
     */
    private static final Map<Entity, Crossed> CROSSED = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * The id of the attacker whose search is running, recorded with each crossing; -1 when no
     * attacker is known.
     */
    private static int swinging = -1;

    /** Set once Epic Fight's collider cannot be found or read. */
    private static volatile boolean off;

    /**
     * Cached from the last collider read; they are looked up again when a collider is not an
     * instance of the class declaring rotatedVertices.
     */
    private static @Nullable Field worldCenter, rotatedVertices, rotatedNormals;

    private EfPartReach() {}

    /** Whether {@code e} is lying or scaled past {@link #BIG}, so its parts must be tested. */
    public static boolean needsParts(LivingEntity e) {
        return HitShapes.lying(e) || BodySize.scale(e) > BIG;
    }

    /**
     * {@code level.getEntities(attacker, area, test)} plus the lying and oversized bodies near
     * {@code area} whose box misses it ({@link #extra}). On failure the plain result is returned.
     */
    public static List<Entity> gather(
            Level level, @Nullable Entity attacker, AABB area, Predicate<? super Entity> test) {
        // The previous id is restored in finally, so a gather running inside another keeps the
        // outer attacker, and an exception cannot leave a stale id behind.
        // Only the server side writes the id, since only server crossings record it.
        boolean server = !level.isClientSide();
        int was = swinging;
        if (server) swinging = attacker != null ? attacker.getId() : -1;
        try {
            List<Entity> found = level.getEntities(attacker, area, test);
            // Once off is latched, the extra search is skipped entirely.
            if (off) return found;
            try {
                List<Entity> extra = extra(level, attacker, area, test, found);
                // Returning found as it is avoids a copy in the usual case where nothing extra
                // qualifies.
                if (extra.isEmpty()) return found;
                List<Entity> all = new ArrayList<>(found.size() + extra.size());
                all.addAll(found);
                all.addAll(extra);
                return all;
            } catch (RuntimeException | LinkageError e) {
                LogOnce.warn("Epic Fight swings reaching lying and giant bodies' parts", e);
                return found;
            }
        } finally {
            if (server) swinging = was;
        }
    }

    /**
     * Bodies not in {@code found} that pass {@code test} and whose box misses {@code area}: lying
     * bodies within the area grown by {@link HitShapes#searchReach()}, and, when anyone is sized,
     * nearby bodies scaled past {@link #BIG}.
     */
    private static List<Entity> extra(
            Level level, @Nullable Entity attacker, AABB area, Predicate<? super Entity> test,
            List<Entity> found) {
        List<Entity> extra = new ArrayList<>(2);
        // inflate grows every side by the reach, so a 2-wide area inflated by 1 becomes 4 wide.
        // Bodies whose box already meets area are excluded because the plain search covers them.
        for (Entity e : level.getEntities(attacker, area.inflate(HitShapes.searchReach()),
                e -> e instanceof LivingEntity l && !e.getBoundingBox().intersects(area)
                        && HitShapes.lying(l))) {
            // The caller's predicate runs last, only on candidates not already found.
            if (!found.contains(e) && test.test(e)) extra.add(e);
        }
        // This gate skips the sized search when nobody is scaled on this side.
        if (BodySize.anyone(level.isClientSide())) {
            for (LivingEntity g : BodySize.sizedNear(level, area, HitShapes.searchReach(), 48)) {
                // This search is not the level's own, so the attacker and spectators are excluded
                // here by hand.
                if (g == attacker || g.isSpectator() || g.getBoundingBox().intersects(area)) continue;
                // The comparison is strict: a scale of exactly 1.2 is skipped, while 1.21
                // qualifies.
                if (BodySize.scale(g) <= BIG) continue;
                // The check against extra keeps a lying giant from being added twice.
                if (!found.contains(g) && !extra.contains(g) && test.test(g)) extra.add(g);
            }
        }
        return extra;
    }

    /**
     * Whether {@code collider} crosses one of {@code e}'s parts, for bodies that need a part test.
     * On the server the crossed point is recorded for {@link #crossed}.
     */
    public static boolean crosses(Object collider, Entity e) {
        if (!off && e instanceof LivingEntity l && needsParts(l)) {
            try {
                List<HitShapes.WorldBox> parts = partsOf(l);
                // A body with no parts is reported as not crossed.
                if (parts == null || parts.isEmpty()) return false;
                EfObbMath.Obb obb = obbOf(collider);
                if (obb == null) return false;
                // On the server a lying body's parts are tested grown by its live slack.
                boolean server = !l.level().isClientSide();
                // Grace applies only on the server and only to lying bodies; a standing giant is
                // tested with its parts as they are.
                boolean graced = server && HitShapes.lying(l);
                List<HitShapes.WorldBox> tested = graced
                        ? HitShapes.grown(parts, HitShapes.liveSlack(l)) : parts;
                // Yields null when no tested part crosses the box.
                HitShapes.WorldBox hit = EfObbMath.nearestCrossed(obb, tested);
                if (hit == null) return false;
                if (server) {
                    // The recorded point is derived from the crossed box and the collider's
                    // centre.
                    Vec3 on = EfObbMath.pointOn(hit, obb.center());
                    if (graced) {
                        // The hit box was grown; bring the point back onto the ungrown parts.
                        Vec3 onBody = HitShapes.closestPoint(parts, on);
                        // If no closest point is found, the point on the grown box is kept.
                        on = onBody != null ? onBody : on;
                    }
                    // A later crossing of the same target overwrites this one. swinging is -1 when
                    // crosses runs outside gather.
                    CROSSED.put(l, new Crossed(l.level().getGameTime(), swinging, on));
                }
                return true;
            } catch (RuntimeException | LinkageError ex) {
                LogOnce.warn("an Epic Fight collider against a body's parts", ex);
            }
        }
        // Reached when off is set, when the body needs no part test, or after a logged failure.
        return false;
    }

    /** The boxes to test for {@code l} ({@code null}: no parts). */
    static @Nullable List<HitShapes.WorldBox> partsOf(LivingEntity l) {
        // A lying player's parts have their own layout.
        if (l instanceof Player && HitShapes.lying(l)) return HitShapes.lyingPlayerParts(l);
        // This may be null, which crosses treats as no hit.
        return HitShapes.boxes(l);
    }

    /**
     * The point recorded for {@code target} in the current game tick, if it was recorded for
     * {@code attacker} or for no known attacker ({@code null} attacker: any); otherwise {@code null}.
     */
    public static @Nullable Vec3 crossed(LivingEntity target, @Nullable Entity attacker) {
        // Fast path when nothing has been recorded.
        if (CROSSED.isEmpty()) return null;
        Crossed c = CROSSED.get(target);
        // A record from an earlier tick is ignored: one made at tick 100 gives null when read at
        // tick 101.
        if (c == null || c.time() != target.level().getGameTime()) return null;
        // A record with attacker -1 matches any attacker, and a null attacker matches any record.
        if (attacker != null && c.attacker() != -1 && c.attacker() != attacker.getId()) return null;
        return c.point();
    }

    /** Reads one collider's oriented box; latches off when its fields are missing or unreadable. */
    @Nullable
    private static EfObbMath.Obb obbOf(Object collider) {
        // The fields are copied once, so the null and class checks and the reads below all use the
        // same set.
        Field center = worldCenter, vertices = rotatedVertices, normals = rotatedNormals;
        // The cache is rebuilt when any field is missing or the collider's class does not hold
        // them.
        if (center == null || vertices == null || normals == null
                || !vertices.getDeclaringClass().isInstance(collider)) {
            center = field(collider.getClass(), "worldCenter");
            vertices = field(collider.getClass(), "rotatedVertices");
            normals = field(collider.getClass(), "rotatedNormals");
            if (center == null || vertices == null || normals == null) {
                // off is never cleared here, so one failed lookup ends part tests for every later
                // swing.
                off = true;
                LogOnce.warn("Epic Fight's collider has changed: its swings go by boxes alone",
                        new NoSuchFieldException("worldCenter / rotatedVertices / rotatedNormals in "
                                + collider.getClass().getName()));
                return null;
            }
            // The cache is written only after all three fields were found.
            worldCenter = center; rotatedVertices = vertices; rotatedNormals = normals;
        }
        try {
            return EfObbMath.fromEpicFight(
                    (Vec3) center.get(collider), (Vec3[]) vertices.get(collider), (Vec3[]) normals.get(collider));
        } catch (IllegalAccessException | ClassCastException ex) {
            // A field of an unexpected type or an unreadable field latches off, just as a missing
            // one does.
            off = true;
            LogOnce.warn("Epic Fight's collider could not be read: its swings go by boxes alone", ex);
            return null;
        }
    }

    /** Finds and opens a declared field on {@code type} or a superclass ({@code null}: none usable). */
    private static @Nullable Field field(Class<?> type, String name) {
        // The walk stops before Object, so only the collider's own class chain is searched.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass.
            } catch (RuntimeException ex) {
                // Any other failure, for example while opening access, gives up at once instead of
                // trying superclasses.
                return null;
            }
        }
        return null;
    }

}
