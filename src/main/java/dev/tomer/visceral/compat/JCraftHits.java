/*
 * Turns JCraft blows into carving hits through two entry points that share static state and a
 * config gate. In the first, damageEvent notes each JCraft damage event in SEEN, and recorded,
 * called when a hurt lands, skips any blow already noted that tick. Otherwise it sends the blow
 * through landed, which tallies stand and spec strikes into barrages, resolves the striker, weapon
 * or projectile with blowOf, and replays the blow with health briefly restored. In the second,
 * struck resolves a move's striker, damage and weapon and carves the dead bodies its hitboxes
 * reach, throttling each body by the barrage gap.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitReplay;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.StandBlows;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.sync.SharedBodies;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Credits blows dealt through JCraft's damage types (stand, spec and armour-piercing bullet) as
 * hits, replaying them so they carve, and carves dead bodies that a JCraft move's hitboxes reach.
 *
 * <p>Stand strikes that land within the configured barrage gap are tallied as one barrage, and a
 * blow the damage event already handled is not replayed a second time.
 */
public final class JCraftHits {

    /**
     * Compared against a damage type id's namespace, so only ids under this namespace are ever
     * read as JCraft hits.
     */
    public static final String MOD = "jcraft";

    /**
     * Matched by name against an entity's class chain, so stands are recognised without referring
     * to the class itself.
     */
    static final String STAND_CLASS = "net.arna.jcraft.api.stand.StandEntity";
    /**
     * The trailing dot means a class name matches only if it lies in this package or one below it,
     * not in a sibling package sharing the prefix.
     */
    static final String PROJECTILE_PACKAGE = "net.arna.jcraft.common.entity.projectile.";

    /** How far from the striker's eyes a blow may land before a thrown projectile is looked for. */
    static final double HAND_REACH = 5.5;
    /** Passed to the barrage tally for stand and spec blows. */
    static final float HEAVY = 8f;
    /** The push a JCraft blow carries. */
    static final float PUSH = 0.6f;

    private JCraftHits() {
    }

    /** What a JCraft damage type reports for a hit, found by reading the type alone. */
    public enum Kind {
        NONE, STAND, SPEC, BULLET
    }

    /**
     * Reads a damage type's id for the kind of JCraft hit it reports; anything outside the
     * {@code jcraft} namespace, or not one of its hit types, is {@link Kind#NONE}.
     */
    public static Kind kindOf(@Nullable ResourceLocation type) {
        // A null id, or an id in any other namespace, reports NONE before the path is even looked
        // at.
        if (type == null || !MOD.equals(type.getNamespace())) return Kind.NONE;
        return switch (type.getPath()) {
            case "stand" -> Kind.STAND;
            case "spec" -> Kind.SPEC;
            case "armor_piercing_bullet" -> Kind.BULLET;
            default -> Kind.NONE;
        };
    }

    /**
     * Resolves a damage source's kind, consulting the test mapping before the type's registry id.
     */
    public static Kind kindOf(DamageSource source) {
        Holder<DamageType> type = source.typeHolder();
        // The emptiness check skips the map lookup when no test mapping exists; when one does, it
        // takes precedence over the id.
        Kind test = TEST_TYPES.isEmpty() ? null : TEST_TYPES.get(type);
        if (test != null) return test;
        // A holder with no registry key yields null here, which the id overload reports as NONE.
        return kindOf(type.unwrapKey().map(ResourceKey::location).orElse(null));
    }

    // --- Test hooks: let a unit test stand in for JCraft's damage types, stands and projectiles. ---

    private static final Map<Holder<DamageType>, Kind> TEST_TYPES = new ConcurrentHashMap<>();

    /** Maps a damage type to the kind it reports, for tests; a null type clears every mapping. */
    public static void testType(@Nullable Holder<DamageType> type, Kind kind) {
        // Passing null clears all mappings and ignores kind, so a test can reset in one call.
        if (type == null) TEST_TYPES.clear(); else TEST_TYPES.put(type, kind);
    }

    /** The tag that makes an ordinary entity play a stand's part in the tests. */
    public static final String TEST_STAND_TAG = "visceral_test_stand";

    /**
     * Volatile so a value set by one thread is seen by the server thread that reads it in isStand,
     * userOf and thrownAt.
     */
    private static volatile boolean testStands;

    public static void testStands(boolean on) { testStands = on; }

    // --- Reading a JCraft stand, and its move, by class name and reflection. ---

    private static final ClassValue<Boolean> STAND_CLASSES = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // ClassValue caches the answer per class, so the superclass walk runs once for each
            // entity class, not on every check.
            return extendsNamed(type, STAND_CLASS);
        }
    };

    /** Whether a class or one of its superclasses (short of Object) has the given name. */
    static boolean extendsNamed(@Nullable Class<?> type, String name) {
        // Only the superclass chain is walked; interfaces are never compared, and Object itself is
        // never tested.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals(name)) return true;
        }
        return false;
    }

    /** Whether an entity is a JCraft stand, or plays one in the tests. */
    public static boolean isStand(@Nullable Entity e) {
        return e != null && (STAND_CLASSES.get(e.getClass())
                || (testStands && e.getTags().contains(TEST_STAND_TAG)));
    }

    /** The party a stand belongs to, asked of the stand itself. */
    @Nullable
    static LivingEntity userOf(Entity stand) {
        // A tagged test entity belongs to whatever living entity it rides; any other vehicle, or
        // none, gives null.
        if (testStands && stand.getTags().contains(TEST_STAND_TAG)) {
            return stand.getVehicle() instanceof LivingEntity user ? user : null;
        }
        // The stand's user is read reflectively; any result that is not a living entity, null
        // included, gives null.
        Method m = Reflect.method(stand.getClass(), "getUser");
        return Reflect.call(m, stand) instanceof LivingEntity user ? user : null;
    }

    /** The party's stand nearest to where the blow landed, looked for among its passengers first. */
    @Nullable
    static LivingEntity standOf(LivingEntity user, Vec3 near) {
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Stands riding the party are checked first; the nearest to the blow by squared distance
        // wins.
        for (Entity e : user.getPassengers()) {
            if (!(e instanceof LivingEntity l) || !isStand(l)) continue;
            double d = l.distanceToSqr(near);
            if (d < bestD) { best = l; bestD = d; }
        }
        if (best != null) return best;
        // No stand rides the party: look for one nearby that belongs to it.
        for (LivingEntity l : user.level().getEntitiesOfClass(LivingEntity.class,
                user.getBoundingBox().inflate(16), e -> e != user && isStand(e))) {
            // The nearby search keeps only stands whose user is this exact entity, compared by
            // identity, and reaches only 16 blocks around the party's box.
            if (userOf(l) != user) continue;
            double d = l.distanceToSqr(near);
            if (d < bestD) { best = l; bestD = d; }
        }
        return best;
    }

    /** The move a stand or a hand is carrying out, read off the attacker itself whatever its kind. */
    @Nullable
    static Object moveOf(Object attacker) {
        Method m = Reflect.method(attacker.getClass(), "getCurrentMove");
        return Reflect.call(m, attacker);
    }

    /** The weapon a move's simple class name suggests, or null where it names none. */
    @Nullable
    static WeaponType moveWeapon(@Nullable String moveClass) {
        if (moveClass == null) return null;
        // Only the simple name is matched, lowercased; for example "a.b.RapierSlashMove" becomes
        // "rapierslashmove".
        String n = moveClass.substring(moveClass.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // Piercing words are checked before cutting ones, so "rapierslashmove" matches "rapier"
        // and gives PIERCE, not BLADE.
        for (String w : List.of("stab", "thrust", "rapier", "dart", "pierce", "impale", "lunge", "knife", "scalpel")) {
            if (n.contains(w)) return WeaponType.PIERCE;
        }
        for (String w : List.of("slash", "cleave", "slice", "bisect", "sword", "blade", "unsheath", "sever", "razor")) {
            if (n.contains(w)) return WeaponType.BLADE;
        }
        return null;
    }

    /**
     * The weapon a JCraft projectile strikes with, read from its class name the same way a move's
     * is; a projectile whose name suggests nothing carries no weapon.
     */
    static WeaponType projectileWeapon(@Nullable String projectileClass) {
        // Unlike a move, a projectile never falls back to a stand or party weapon, so the no-match
        // case becomes NONE.
        WeaponType w = moveWeapon(projectileClass);
        return w != null ? w : WeaponType.NONE;
    }

    /**
     * Whether a stand cuts: whether its id is in the configured list of cutting stands, compared
     * trimmed and without regard to case.
     */
    static boolean cuttingStand(@Nullable String standId, List<? extends String> cutting) {
        if (standId == null) return false;
        // Each configured entry is trimmed and null entries are skipped; the stand id itself is
        // compared as given.
        for (String s : cutting) if (s != null && s.trim().equalsIgnoreCase(standId)) return true;
        return false;
    }

    /** The weapon a stand strikes with: its move's, else a blade for a cutting stand, else blunt. */
    static WeaponType standWeapon(LivingEntity stand, @Nullable Object move) {
        WeaponType byMove = moveWeapon(move != null ? move.getClass().getName() : null);
        if (byMove != null) return byMove;
        // The full namespaced id string is matched against the configured cutting stands.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(stand.getType());
        List<? extends String> cutting = VisceralConfig.setting(VisceralConfig.COMMON.jcraftCuttingStands);
        // The tag suffix lets a test stand count as cutting without being in the config list.
        if (cuttingStand(id != null ? id.toString() : null, cutting) || stand.getTags().contains(TEST_STAND_TAG + "_cuts")) {
            return WeaponType.BLADE;
        }
        return WeaponType.BLUNT;
    }

    private static boolean on() {
        // If reading the setting throws IllegalStateException, the hook stays off rather than
        // failing the caller.
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.jcraftHits);
        } catch (IllegalStateException notLoaded) {
            // The config is not loaded yet: stay off.
            return false;
        }
    }

    // --- Barrages: stand strikes that land within the configured gap are tallied together. ---

    private static final Map<LivingEntity, StandBlows.Tally> TALLIES = Collections.synchronizedMap(EntityKeys.weakMap());

    /** The JCraft damage event last seen on a mob, so the hurt that follows it is not replayed again. */
    private record Seen(DamageSource source, long time) {}

    /**
     * Keyed by mob; each new JCraft event replaces the previous record, so only the latest source
     * and tick are kept.
     */
    private static final Map<LivingEntity, Seen> SEEN = Collections.synchronizedMap(EntityKeys.weakMap());

    /** Set while a blow is being replayed, so the replay's own hurt is not recorded again. */
    private static boolean replaying;

    /**
     * Records a JCraft damage event on the server, so the hurt that follows it in the same tick
     * with the same source is known to be handled already.
     */
    static void damageEvent(LivingEntity target, DamageSource source) {
        // Client-side events are ignored, matching recorded, which also returns early on the
        // client.
        if (!target.level().isClientSide() && kindOf(source) != Kind.NONE) {
            SEEN.put(target, new Seen(source, target.level().getGameTime()));
        }
    }

    /** The barrage gap in ticks, from the configured seconds, never below one. */
    static int gapTicks() {
        // Seconds are converted at 20 ticks each and rounded: 0.25 gives 5 ticks, while 0.01
        // rounds to 0 and is raised to 1.
        return (int) Math.max(1, Math.round(VisceralConfig.setting(VisceralConfig.COMMON.jcraftBarrageGap) * 20));
    }

    /**
     * Called where a living's hurt lands. A JCraft blow that no damage event already handled this
     * tick is replayed as a hit.
     */
    public static void recorded(LivingEntity mob, DamageSource source, float damage) {
        // The guard stops the replay's own hurt from re-entering here; it is checked before
        // anything else.
        if (replaying || mob.level().isClientSide()) return;
        Kind kind = kindOf(source);
        if (kind == Kind.NONE || !on()) return;
        Seen seen = SEEN.get(mob);
        // The source must be the very same object, compared by identity, and the record must be
        // from this tick; an equal but distinct source still replays.
        if (seen != null && seen.source() == source && seen.time() == mob.level().getGameTime()) {
            return; // the damage event already handled this blow
        }
        // The flag is cleared in finally, so a failing replay never leaves recording disabled;
        // runtime failures are logged instead of propagating.
        replaying = true;
        try {
            landed(mob, source, damage, kind);
        } catch (RuntimeException e) {
            LogOnce.warn("a JCraft blow", e);
        } finally {
            replaying = false;
        }
    }

    /**
     * Replays a blow that landed. The mob's health is restored to what it was before the blow,
     * the blow is replayed, and the health is then set to what the blow left, less anything more
     * the replay took.
     */
    private static void landed(LivingEntity mob, DamageSource source, float damage, Kind kind) {
        // Written as !(damage > 0) so zero, negative and NaN damage all return early.
        if (!(damage > 0) || mob.isRemoved() || MobBlacklist.listed(mob)) return;

        // The health after the blow; at or below zero means the blow killed, and adding the damage
        // back gives the health before it.
        float left = mob.getHealth();
        boolean kills = left <= 0;
        float before = left + damage;

        // Bullets are not tallied; stand and spec blows count as part of a barrage.
        long now = mob.level().getGameTime();
        float force = damage;
        if (kind != Kind.BULLET) {
            StandBlows.Count c = StandBlows.tally(TALLIES.computeIfAbsent(mob, m -> new StandBlows.Tally()),
                    now, damage, kills, gapTicks(), HEAVY);
            // The tally may decide a strike does not count on its own, in which case nothing is
            // replayed; otherwise it supplies the force.
            if (!c.counts()) return;
            force = c.force();
        }

        StandBlows.Blow blow = blowOf(mob, source, kind);

        // A killing blow is replayed whole; any other stays just short of the health it started from.
        float told = kills ? force : Math.min(force, before - 0.05f);
        // Guards against zero, negative or NaN values, such as a cap that drops to zero or below
        // when before is under 0.05.
        if (!(told > 0)) return;

        // Health is put back to its pre-blow value so the replay strikes the mob as it was before
        // the blow.
        mob.setHealth(before);
        float result;
        try {
            float[] out = {-1};
            Runnable replay = () -> out[0] = HitReplay.replay(mob, source, told);
            // With a resolved blow the replay runs inside StandBlows.during; a bullet or
            // attacker-less source replays bare.
            if (blow != null) StandBlows.during(mob, source, blow, replay);
            else replay.run();
            result = out[0];
        } finally {
            // Final health is left less whatever the replay removed from before, floored at zero:
            // with left 6 and damage 4, before is 10, and a replay ending at 9 leaves 5.
            float lost = Math.max(0, before - mob.getHealth());
            mob.setHealth(Math.max(0, left - Math.max(0, lost)));
        }
        // For example, before 10 and told 9.95 with a replay result of 12 would pass every test
        // here, so the mob is set to zero health.
        if (!kills && result > told && result >= before && mob.getHealth() > 0) {
            // The replay dealt enough to kill: finish the mob.
            mob.setHealth(0);
        }
    }

    /**
     * What a blow is struck with: the party's stand and its weapon for a stand blow, the party's
     * own weapon otherwise, or a nearby JCraft projectile when the striker is out of reach. Null
     * for a bullet or a source with no living attacker.
     */
    @Nullable
    static StandBlows.Blow blowOf(LivingEntity mob, DamageSource source, Kind kind) {
        // Bullets and sources whose attacker is not a living entity get no blow description.
        if (kind == Kind.BULLET || !(source.getEntity() instanceof LivingEntity user)) return null;
        Vec3 at = mob.getBoundingBox().getCenter();
        LivingEntity striker = user;
        WeaponType weapon;
        if (kind == Kind.STAND) {
            LivingEntity stand = standOf(user, at);
            if (stand != null) {
                striker = stand;
                weapon = standWeapon(stand, moveOf(stand));
            } else {
                weapon = WeaponType.BLUNT;
            }
        } else {
            // Spec blows, and stand blows whose party has no stand found, strike from the party
            // itself.
            weapon = WeaponType.of(user);
        }
        // The distance runs from the striker's eyes to the nearest point of the mob's box; beyond
        // 5.5 blocks the blow is taken as thrown.
        boolean swung = Math.sqrt(mob.getBoundingBox().distanceToSqr(striker.getEyePosition())) <= HAND_REACH;
        if (!swung) {
            // If no projectile is found near the mob, the blow still falls through to an ordinary
            // swing below.
            Entity thrown = thrownAt(mob, user);
            if (thrown != null) {
                return new StandBlows.Blow(striker,
                        projectileWeapon(thrown.getClass().getName()), thrown, PUSH);
            }
        }
        return new StandBlows.Blow(striker, weapon, null, PUSH);
    }

    @Nullable
    private static String classOf(@Nullable Object o) { return o == null ? null : o.getClass().getName(); }

    /** The JCraft projectile (or, in the tests, the entity standing for one) nearest the mob, within reach of it. */
    @Nullable
    static Entity thrownAt(LivingEntity mob, LivingEntity user) {
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        // The mob itself is excluded, and the search box is the mob's own widened by 2.5 blocks
        // each way.
        for (Entity e : mob.level().getEntities(mob, mob.getBoundingBox().inflate(2.5), e ->
                e.getClass().getName().startsWith(PROJECTILE_PACKAGE)
                        || (testStands && e.getTags().contains(TEST_STAND_TAG + "_thrown")))) {
            double d = e.distanceToSqr(mob.getBoundingBox().getCenter());
            if (d < bestD) { best = e; bestD = d; }
        }
        return best;
    }

    // --- Dead bodies struck by a JCraft move, each throttled by the barrage gap. ---

    private static final Map<SharedBodies.Body, Long> BODY_STRUCK = new WeakHashMap<>();

    /** Called when a JCraft move strikes with the given hitboxes: carves every dead body they reach. */
    public static void struck(Object move, Object attacker, Set<AABB> boxes) {
        try { strike(move, attacker, boxes); }
        catch (RuntimeException e) { LogOnce.warn("a JCraft blow on a dead body", e); }
    }

    static void strike(@Nullable Object move, Object attacker, Set<AABB> boxes) {
        if (boxes == null || boxes.isEmpty() || !on()) return;
        // The attacker is used directly if living; otherwise its getUser result is used, and
        // anything else ends the strike.
        LivingEntity striker = attacker instanceof LivingEntity l ? l
                : Reflect.call(Reflect.method(attacker.getClass(), "getUser"), attacker) instanceof LivingEntity u ? u : null;
        if (striker == null || !(striker.level() instanceof ServerLevel level)) return;
        // Damage defaults to 4 unless the move reports a positive number through getDamage.
        float damage = 4f;
        if (move != null && Reflect.call(Reflect.method(move.getClass(), "getDamage"), move) instanceof Number n && n.floatValue() > 0) {
            damage = n.floatValue();
        }
        WeaponType byMove = moveWeapon(classOf(move));
        // The move's class name decides the weapon first; failing that, a stand striker uses its
        // cutting-stand rule and any other striker its own weapon.
        WeaponType weapon = byMove != null ? byMove
                : isStand(striker) ? standWeapon(striker, null) : WeaponType.of(striker);
        strikeBodies(level, striker, boxes, damage, weapon);
    }

    /** Carves every dead body the boxes reach, at most once per body per barrage gap; returns how many were struck. */
    public static int strikeBodies(ServerLevel level, LivingEntity striker, Set<AABB> boxes, float damage, WeaponType weapon) {
        AABB all = null;
        // All boxes are merged into one enclosing box, used only to find candidate bodies nearby.
        for (AABB b : boxes) all = all == null ? b : all.minmax(b);
        if (all == null) return 0;
        long now = level.getGameTime();
        int gap = gapTicks();
        int struck = 0;
        Vec3 eye = striker.getEyePosition();
        // Bodies are searched around the merged box's centre, within its size plus four blocks of
        // margin.
        for (SharedBodies.Body b : SharedBodies.deadNear(level, all.getCenter(), all.getSize() + 4)) {
            // Prefer the part inside the boxes nearest the striker's eyes, else the body's own position.
            List<RemainsPose.Bone> parts = SharedBodies.partsOf(b);
            int index = -1;
            Vec3 point = null;
            double bestD = Double.MAX_VALUE;
            // With a posed skeleton, only bones inside some box qualify, and the one nearest the
            // striker's eyes is chosen.
            if (parts != null) {
                for (int i = 0; i < parts.size(); i++) {
                    RemainsPose.Bone p = parts.get(i);
                    Vec3 at = new Vec3(p.x(), p.y(), p.z());
                    if (!inAny(boxes, at)) continue;
                    double d = at.distanceToSqr(eye);
                    if (d < bestD) { bestD = d; index = i; point = at; }
                }
            } else if (inAny(boxes, b.at())) {
                point = b.at();
            }
            // A body with no point inside any box is skipped without touching the throttle.
            if (point == null) continue;
            // Throttle: a body struck within the barrage gap is not struck again.
            synchronized (BODY_STRUCK) {
                Long last = BODY_STRUCK.get(b);
                // With a 5-tick gap, a body struck at tick 100 is skipped at tick 104 and struck
                // again at 105; the check and update share one lock.
                if (last != null && now - last < gap) continue;
                BODY_STRUCK.put(b, now);
            }
            // The blow travels from the striker's eyes, or along its view when the point is at the eyes.
            Vec3 dir = point.subtract(eye);
            // A point within about a thousandth of a block of the eyes has no usable direction, so
            // the striker's view vector is used instead.
            dir = dir.lengthSqr() < 1.0e-6 ? striker.getViewVector(1f) : dir.normalize();
            // The point stepped back 1.5 blocks against the blow's direction is passed as the
            // third argument.
            HitInfo hit = new HitInfo(point, dir, point.subtract(dir.scale(1.5)),
                    HitKind.MELEE, PartHint.NONE, damage, PUSH, 0f, weapon);
            int seed = ImpactPacket.newSeed();
            // A chosen bone makes the carve land on that part, carrying the bone's position and
            // rotation; otherwise it lands at the point in the world.
            CarveEntry e = index >= 0
                    ? CarveEntry.onPart(hit, seed, (byte) 2, index,
                            new Vector3d(parts.get(index).x(), parts.get(index).y(), parts.get(index).z()),
                            new Quaterniond(parts.get(index).qx(), parts.get(index).qy(),
                                    parts.get(index).qz(), parts.get(index).qw()))
                    : CarveEntry.world(hit, seed, (byte) 2, false);
            // Only bodies the carve is accepted on are counted, though the throttle was already
            // set either way.
            if (SharedBodies.machineHit(level, b, e)) struck++;
        }
        return struck;
    }

    private static boolean inAny(Set<AABB> boxes, Vec3 at) {
        // Each box is widened by 0.25 blocks, so points just outside a hitbox still count as
        // inside.
        for (AABB b : boxes) if (b.inflate(0.25).contains(at)) return true;
        return false;
    }
}
