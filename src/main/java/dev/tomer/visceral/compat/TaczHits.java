/*
 * Decides where a bullet segment strikes a living entity using per-part hit boxes, and builds the
 * hit result of the EntityKineticBullet class by reflection. hit() runs judge() and records the
 * impact point and direction for the current game tick; struck() and headshotStands() read that
 * record back only within the same tick. A second pair of per-tick maps links a noted base damage
 * to the bullet that caused it and to the tick its hurt landed, for round() and markerLies().
 * shotPath() separately sends a shot's path to nearby clients when a dead body lies near it.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.ShapeEstimates;
import dev.tomer.visceral.net.ShotPathPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sync.SharedBodies;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

public final class TaczHits {

    private TaczHits() {}

    private record Struck(long time, Vec3 point, Vec3 dir) {}

    /**
     * Keys are held weakly and the map is synchronized; an entry only counts while its time equals
     * the target's current game time, so stale entries are ignored rather than removed.
     */
    private static final Map<Entity, Struck> STRUCK = Collections.synchronizedMap(EntityKeys.weakMap());

    @Nullable
    public static Vec3[] struck(LivingEntity target) {
        Struck s = STRUCK.get(target);
        // Returns a new two-element array holding point then direction, or null when the record is
        // from an earlier tick.
        return s != null && s.time == target.level().getGameTime() ? new Vec3[]{s.point, s.dir} : null;
    }

    private static void remember(Entity target, Vec3 point, Vec3 dir) {
        STRUCK.put(target, new Struck(target.level().getGameTime(), point, dir));
    }

    // Re-checks a headshot against this tick's recorded impact; without a record the headshot is kept.
    public static boolean headshotStands(LivingEntity target) {
        Vec3[] s = struck(target);
        if (s == null) return true;
        // The third argument is the impact moved 1.5 blocks back against the stored unit
        // direction, e.g. impact (0,2,0) with direction (1,0,0) gives (-1.5,2,0).
        HitInfo probe = new HitInfo(s[0], s[1], s[0].subtract(s[1].scale(1.5)),
                HitKind.PROJECTILE, PartHint.HEAD, 0F, 0F, 0F);
        return BodyRegion.classify(target, probe) == BodyRegion.HEAD;
    }


    /**
     * Returned by hit() for a definite miss, distinct from null, which makes no decision.
     */
    public static final Object MISS = new Object();

    /**
     * Cached by result() on first use; broken is set when that reflection fails and from then on
     * makes hit() return null every time.
     */
    @Nullable private static Constructor<?> result;
    private static boolean broken;

    @Nullable
    public static Object hit(Entity target, Vec3 start, Vec3 end) {
        // Segments shorter than 1e-6 are rejected before normalize(), which would give them no
        // usable direction.
        if (broken || !(target instanceof LivingEntity living) || end.subtract(start).length() < 1.0e-6) {
            return null;
        }
        Vec3 dir = end.subtract(start).normalize();
        Verdict v = judge(living, start, end);
        switch (v.call()) {
            case HIT -> {
                remember(target, v.point(), dir);
                return result(target, v.point(), v.head());
            }
            case MISS -> {
                return MISS;
            }
            default -> {
                // LEAVE still records where the segment enters the bounding box grown by 0.1, so a
                // same-tick headshot check has a point to test; if the segment misses that box,
                // nothing is recorded.
                target.getBoundingBox().inflate(0.1).clip(start, end).ifPresent(p -> remember(target, p, dir));
                return null;
            }
        }
    }

    public enum Call { HIT, MISS, LEAVE }

    public record Verdict(Call call, @Nullable Vec3 point, boolean head) {
        private static final Verdict MISSED = new Verdict(Call.MISS, null, false);
        private static final Verdict LEFT = new Verdict(Call.LEAVE, null, false);
    }

    /**
     * Tries shapes from most to least exact: a lying player's own part set, then the entity's body
     * boxes, then for lying entities those boxes grown by a slack, and finally the bounding box.
     * Every trace measures along the same seg and len.
     */
    public static Verdict judge(LivingEntity target, Vec3 start, Vec3 end) {
        Vec3 seg = end.subtract(start);
        double len = seg.length();

        if (target instanceof Player && HitShapes.lying(target)) {
            List<HitShapes.WorldBox> parts = HitShapes.lyingPlayerParts(target);
            // A lying player with no part set leaves the call undecided rather than missing.
            if (parts == null) return Verdict.LEFT;
            HitShapes.Hit h = HitShapes.lyingPlayerHit(parts, target, start, seg, len);
            return h == null ? Verdict.MISSED
                    : new Verdict(Call.HIT, h.point(), h.region() == BodyRegion.HEAD);
        }

        List<HitShapes.WorldBox> boxes = HitShapes.boxes(target);

        if (boxes == null) {
            // No body boxes: only a guessed head that is reached before the bounding box counts.
            HitShapes.WorldBox head = ShapeEstimates.guessedHead(target);
            HitShapes.Hit h = head == null ? null : HitShapes.trace(List.of(head), start, seg, len, false);
            if (h != null) {
                Optional<Vec3> box = target.getBoundingBox().clip(start, end);
                // The guessed head only wins when the segment misses the bounding box or meets it
                // farther from start than the head, e.g. head at 2.0 and box entry at 2.3 gives a
                // head hit, but box entry at 1.8 leaves the call undecided.
                if (box.isEmpty() || box.get().distanceTo(start) > h.distance()) {
                    return new Verdict(Call.HIT, h.point(), true);
                }
            }
            return Verdict.LEFT;
        }

        HitShapes.Hit h = HitShapes.trace(boxes, start, seg, len, false);
        if (h != null) return new Verdict(Call.HIT, h.point(), h.region() == BodyRegion.HEAD);

        // A lying entity that missed its exact boxes gets a second trace against boxes grown by
        // liveSlack, but only while liveFresh holds; a hit there is moved back onto the closest
        // point of the ungrown boxes, keeping the grown hit point if closestPoint returns null.
        if (HitShapes.lying(target)) {
            if (!HitShapes.liveFresh(target)) return Verdict.LEFT;
            h = HitShapes.trace(HitShapes.grown(boxes, HitShapes.liveSlack(target)), start, seg, len, false);
            if (h == null) return Verdict.MISSED;
            Vec3 on = HitShapes.closestPoint(boxes, h.point());
            return new Verdict(Call.HIT, on != null ? on : h.point(), h.region() == BodyRegion.HEAD);
        }

        // An upright entity whose boxes were missed still takes a non-head hit where the segment
        // enters its bounding box grown by 0.1; if that box is missed too, the call is undecided.
        Optional<Vec3> entry = target.getBoundingBox().inflate(0.1).clip(start, end);
        return entry.map(p -> new Verdict(Call.HIT, p, false)).orElse(Verdict.LEFT);
    }


    public record Round(float damage, float armourPiercing) {}

    private record Noted(long time, Entity bullet, float base) {}
    /**
     * Holds, per target, the base damage noted for one bullet in one tick; round() and
     * markerLies() only trust entries whose tick is the current game time.
     */
    private static final Map<Entity, Noted> NOTED =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * noArmorIgnore is set after any reflective failure, so armourPiercing() stops trying and
     * returns 0 from then on.
     */
    @Nullable private static Field armorIgnore;
    private static boolean noArmorIgnore;


    @Nullable private static volatile Class<?> roundClassForTests;

    /**
     * Lets tests mark an extra class that isRoundClass() accepts alongside the named bullet class.
     */
    public static void treatAsRoundForTests(@Nullable Class<?> type) {
        roundClassForTests = type;
    }

    private static boolean isRoundClass(Class<?> c) {
        return c.getName().equals("com.tacz.guns.entity.EntityKineticBullet")
                || c == roundClassForTests;
    }

    public static void noteRound(LivingEntity target, Entity bullet, float base) {
        NOTED.put(target, new Noted(target.level().getGameTime(), bullet, base));
    }

    private static final Map<Entity, Long> LANDED = Collections.synchronizedMap(EntityKeys.weakMap());

    static final double PATH_SLACK = 12.0;

    /**
     * Records, on the server only, the tick in which a recognised round hurt something, keyed by
     * the bullet, for markerLies() to compare.
     */
    public static void hurtLanded(LivingEntity target, @Nullable Entity direct) {
        if (direct == null
                || target.level().isClientSide()
                || !isTaczRound(direct)) return;
        LANDED.put(direct, target.level().getGameTime());
    }

    // True when a round was noted against a living target this tick but no hurt from it landed.
    public static boolean markerLies(Entity bullet) {
        long now = bullet.level().getGameTime();
        LivingEntity target = null;
        // Iterating a synchronized map requires holding its lock by hand; single put and get calls
        // are already locked by the wrapper.
        synchronized (NOTED) {
            for (Map.Entry<Entity, Noted> en : NOTED.entrySet()) {
                // If several targets hold this bullet for the current tick, the last one iterated
                // is used.
                if (en.getValue().bullet == bullet && en.getValue().time == now
                        && en.getKey() instanceof LivingEntity l) target = l;
            }
        }
        if (target == null || !target.isAlive()) return false;
        Long landed = LANDED.get(bullet);
        // True when no hurt was recorded for this bullet or the record is from another tick.
        return landed == null || landed != now;
    }

    /**
     * Returns null for anything that is not a round. A base noted this tick for this same bullet
     * is used directly; otherwise the full damage is estimated from felt by dividing by the share
     * that applied, which is ap when apShare is set and 1 - ap otherwise.
     */
    @Nullable
    public static Round round(LivingEntity target, @Nullable Entity direct,
                              boolean apShare, float felt) {
        if (direct == null || !isTaczRound(direct)) return null;
        float ap = armourPiercing(direct);
        Noted n = NOTED.get(target);
        if (n != null && n.bullet == direct
                && n.time == target.level().getGameTime() && n.base > 0f) {
            return new Round(n.base, ap);
        }
        // E.g. felt 6, ap 0.25 and apShare false give share 0.75 and damage 8; a share of 0.05 or
        // less returns felt unchanged instead of inflating it.
        float share = apShare ? ap : 1f - ap;
        return new Round(share > 0.05f ? felt / share : felt, ap);
    }

    static boolean isTaczRound(Entity e) {
        // Walks the class and its superclasses below Entity, so subclasses of the bullet class
        // also count.
        for (Class<?> c = e.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
            if (isRoundClass(c)) return true;
        }
        return false;
    }

    static float armourPiercing(Entity bullet) {
        if (noArmorIgnore) return 0f;
        try {
            // The cached field is dropped when this bullet is not an instance of its declaring
            // class, so getFloat is never called on an unrelated type.
            if (armorIgnore != null && !armorIgnore.getDeclaringClass().isInstance(bullet)) {
                armorIgnore = null;
            }
            if (armorIgnore == null) {
                for (Class<?> c = bullet.getClass(); c != null && armorIgnore == null;
                     c = c.getSuperclass()) {
                    // Only the first round class in the chain is searched; if it lacks
                    // armorIgnore, the NoSuchFieldException is caught below and disables further
                    // lookups.
                    if (isRoundClass(c)) {
                        Field f = c.getDeclaredField("armorIgnore");
                        f.setAccessible(true);
                        armorIgnore = f;
                    }
                }
                // No round class in the chain gives 0 without disabling later lookups.
                if (armorIgnore == null) return 0f;
            }
            float a = armorIgnore.getFloat(bullet);
            // Clamped into 0..1, e.g. 1.4 gives 1 and -0.2 gives 0; NaN or infinity gives 0.
            return Float.isFinite(a) ? Math.max(0f, Math.min(1f, a)) : 0f;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            noArmorIgnore = true;
            LogOnce.warn("a TaCZ round's armour-piercing share (now taken as none)", e);
            return 0f;
        }
    }


    /**
     * Works only on the server and only when a dead body lies within PATH_SLACK of the path from
     * start to where the shot stopped. Speed turns per-tick movement into per-second at 20 ticks a
     * second. The range passed with the midpoint is 96 plus the path length, e.g. 126 for a
     * 30-block path.
     */
    public static void shotPath(Projectile bullet, Vec3 start, Vec3 end, @Nullable Object stoppedBy) {
        if (!(bullet.level() instanceof ServerLevel level)) return;
        Vec3 stop = stoppedBy == null ? end : hitPosOf(stoppedBy, end);
        if (!SharedBodies.deadNearPath(level, start, stop, PATH_SLACK)) return;
        float speed = (float) (bullet.getDeltaMovement().length() * 20.0);
        VisceralNetwork.sendNear(level, start.lerp(stop, 0.5), 96 + start.distanceTo(stop),
                new ShotPathPacket(bullet.getId(),
                        bullet.getOwner() instanceof Player, start, stop, speed,
                        damageOf(bullet, start), TaczCalibre.of(bullet),
                        TaczCalibre.woundSize(bullet, start.lerp(stop, 0.5))));
    }

    @Nullable private static Method hitPos;

    private static Vec3 hitPosOf(Object result, Vec3 fallback) {
        try {
            // getHitPos is looked up once from the first result's class and reused; a reflective
            // failure or a non-Vec3 return yields fallback.
            if (hitPos == null) hitPos = result.getClass().getMethod("getHitPos");
            return hitPos.invoke(result) instanceof Vec3 v ? v : fallback;
        } catch (ReflectiveOperationException | LinkageError e) {
            return fallback;
        }
    }

    @Nullable private static Method damageOf;


    /**
     * Damage used when getDamage cannot be read or gives zero or less.
     */
    private static final float ROUND = 8f;

    private static float damageOf(Entity bullet, Vec3 at) {
        try {
            if (damageOf == null) damageOf = bullet.getClass().getMethod("getDamage", Vec3.class);
            // Positive values are capped at 40, e.g. 55 becomes 40 and 12 stays 12.
            return damageOf.invoke(bullet, at) instanceof Float f && f > 0f
                    ? Math.min(f, 40f) : ROUND;
        } catch (ReflectiveOperationException | LinkageError e) {
            return ROUND;
        }
    }

    /**
     * Builds the bullet class's nested EntityResult from the entity, point and head flag. Any
     * failure sets broken, logs a warning and returns null, which turns hit() off.
     */
    @Nullable
    private static Object result(Entity target, Vec3 point, boolean head) {
        try {
            if (result == null) {
                Class<?> type = Class.forName("com.tacz.guns.entity.EntityKineticBullet$EntityResult");
                result = type.getConstructor(Entity.class, Vec3.class, boolean.class);
            }
            return result.newInstance(target, point, head);
        } catch (ReflectiveOperationException | LinkageError e) {
            broken = true;
            Visceral.LOGGER.warn(
                    "Visceral: TaCZ hit result changed; body-part bullet hits are off ({})",
                    e.toString());
            return null;
        }
    }
}
