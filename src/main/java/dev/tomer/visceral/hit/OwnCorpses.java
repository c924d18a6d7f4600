/*
 * Decides which mob types keep their own body after death, either named up front in a tag or
 * learned by watching deaths. dyingTick is called while a mob is dying and keeps per-mob state in
 * maps split by client and server side. The first time a body is judged held, it adds the type to
 * a found set shared by both sides. keeps, holds and leftAlone then answer from that set and the
 * tag, and only testForget ever removes a found type.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Which mobs keep their own bodies, and the detector that finds them.
 *
 * <p>Found after the first death, remembered from then on. The {@link #TAG} names such mobs up front.
 */
public final class OwnCorpses {
    private OwnCorpses() {}

    /** Mob types known to keep their own bodies. */
    public static final TagKey<EntityType<?>> TAG =
            TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "keeps_own_corpse"));

    /** See {@link OwnCorpseMath#STILL_TICKS}. */
    public static final int STILL_TICKS = OwnCorpseMath.STILL_TICKS;

    /**
     * Types the detector has found; a concurrent set because both the client and the server side
     * add to it.
     */
    private static final Set<EntityType<?>> FOUND = ConcurrentHashMap.newKeySet();
    /**
     * Per-mob detector state, split by side so a client copy and a server copy of the same mob
     * count separately; each array holds the last deathTime, the still run, and a once-only held
     * flag.
     */
    private static final Map<LivingEntity, int[]> SERVER = EntityKeys.weakMap();
    private static final Map<LivingEntity, int[]> CLIENT = EntityKeys.weakMap();

    /** Whether this mob keeps its own corpse, known from the tag or from the detector. */
    public static boolean keeps(@Nullable EntityType<?> type) {
        return type != null && (FOUND.contains(type) || type.is(TAG));
    }

    /** Whether the mob type is named in the tag. */
    public static boolean leftAlone(@Nullable EntityType<?> type) {
        return type != null && type.is(TAG);
    }

    /** {@link #leftAlone} for a live mob, with the multipart shell answered for by its whole. */
    public static boolean leftAlone(@Nullable Entity entity) {
        Entity whole = MobBlacklist.wholeOf(entity);
        return whole != null && leftAlone(whole.getType());
    }

    /** Whether this mob's type was found out by the detector to keep its own body. */
    public static boolean holds(@Nullable Entity entity) {
        return entity != null && FOUND.contains(entity.getType());
    }

    /** {@link #keeps(EntityType)}, with the multipart shell answered for by its whole. */
    public static boolean keeps(@Nullable Entity entity) {
        Entity whole = MobBlacklist.wholeOf(entity);
        return whole != null && keeps(whole.getType());
    }

    /**
     * Watches a mob die and notes one whose body stays. Returns true once, on the tick its body is first held.
     */
    public static boolean dyingTick(LivingEntity mob) {
        // Players are never held.
        if (mob instanceof Player) return false;
        Map<LivingEntity, int[]> map = mob.level().isClientSide() ? CLIENT : SERVER;
        int[] s;
        synchronized (map) {
            // MIN_VALUE as the previous death time means the first tick never counts as still, so
            // every run starts at 0.
            s = map.computeIfAbsent(mob, k -> new int[]{Integer.MIN_VALUE, 0, 0});
        }
        // stillFor compares against last tick's value, so it must run before s[0] is overwritten
        // on the next line.
        s[1] = OwnCorpseMath.stillFor(s[1], s[0], mob.deathTime);
        s[0] = mob.deathTime;
        // s[2] latches, so each mob reports true at most once however long its body stays held; a
        // mob still alive while dying is held at once.
        if (s[2] == 0 && OwnCorpseMath.holdsBody(mob.isAlive(), s[1])) {
            s[2] = 1;
            // FOUND.add is true only the first time for a type, so the log line appears at most
            // once per type, and never for types already named in the tag.
            if (FOUND.add(mob.getType()) && !mob.getType().is(TAG)) {
                Visceral.LOGGER.info("Visceral: {} keeps its own dead body; Visceral's body stands in for it while it lies there",
                        BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()));
            }
            return true;
        }
        return false;
    }

    /** {@link #dyingTick} from the server, also dropping the mob's shared body record once its body is held. */
    public static void serverDyingTick(LivingEntity mob) {
        // dropRecord runs only on the single tick dyingTick reports true, and only when the mob's
        // level is a ServerLevel.
        if (dyingTick(mob) && mob.level() instanceof ServerLevel level) SharedBodies.dropRecord(level, mob.getId());
    }

    /** Forgets one type's keeper standing, for a test that needs a fresh answer. */
    public static void testForget(EntityType<?> type) {
        FOUND.remove(type);
    }
}
