/*
 * Holds the client's per-entity skin-blood state: server coats in COATS, locally painted splats in
 * LAID, packets waiting for their entity in PENDING, and last foot readings in FEET. onPacket
 * applies a packet at once or parks it until the entity loads. tick drains parked packets every
 * call and, every tenth call, washes corpses in water and drops state for entities that are gone
 * or no longer alive and show nothing. addLaid makes sure each painted entity has a coat, because
 * the sweep walks COATS only. clear resets all four maps together.
 */
package dev.tomer.visceral.client.blood;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.blood.SplatMath;
import dev.tomer.visceral.client.Corpse;
import dev.tomer.visceral.client.RagdollManager;
import dev.tomer.visceral.compat.epicfight.EfSkinBlood;
import dev.tomer.visceral.net.SkinBloodPacket;
import dev.tomer.visceral.physics.RigidBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * The client side of skin blood.
 *
 * COATS hold the splat list the server sends for each entity. LAID holds splats painted
 * locally against one overlay atlas. Both are keyed by the entity itself.
 */
public final class SkinBloodClient {
    private static final Map<Entity, SplatMath.Coat> COATS = EntityKeys.weakMap();
    private static final Map<Entity, Laid> LAID = EntityKeys.weakMap();
    /** Packets for entities not loaded yet: entity id -> [packet, game time it arrived].
     *  Applied once the entity shows up, dropped after 100 ticks. */
    private static final Map<Integer, Object[]> PENDING = new HashMap<>();
    /** Last foot-patch amount seen per entity, for {@link #freshFeet}. */
    private static final Map<Entity, float[]> FEET = EntityKeys.weakMap();
    private static int ticks;

    /** Splats painted locally on one entity against one overlay atlas. */
    static final class Laid {
        final Object map; // the overlay atlas the entry was painted against
        final List<SkinPaint.Resolved> splats = new ArrayList<>();
        /**
         * version rises on every change to the list, and laidVersion mixes it with the list size.
         */
        int version;
        Laid(Object map) { this.map = map; }
    }

    /** Most laid splats kept per entity; past this the faintest is evicted. */
    static final int MAX_LAID = 48;

    private SkinBloodClient() {
    }

    /** The server's splat list for {@code e}, or null. */
    @Nullable
    public static SplatMath.Coat coat(Entity e) {
        // The emptiness check skips the map lookup when no coat is stored at all.
        return COATS.isEmpty() ? null : COATS.get(e);
    }

    /** Whether any entity has a coat. */
    public static boolean any() {
        return !COATS.isEmpty();
    }

    /** The splats laid on {@code e} against {@code map}, or an empty list. */
    static List<SkinPaint.Resolved> laid(Entity e, Object map) {
        Laid l = LAID.isEmpty() ? null : LAID.get(e);
        // The atlas is compared by identity, so splats painted against another atlas are never
        // returned.
        return l != null && l.map == map ? l.splats : List.of();
    }

    /** Changes whenever {@code e}'s laid splats change; usable as a cache key. */
    static int laidVersion(Entity e) {
        Laid l = LAID.isEmpty() ? null : LAID.get(e);
        // For example, version 3 with 5 splats gives 3 × 31 + 5 = 98.
        return l == null ? 0 : l.version * 31 + l.splats.size();
    }

    /**
     * Records a splat painted locally. A different atlas starts a fresh list; past
     * {@link #MAX_LAID} the faintest splat goes. Gives {@code e} a coat if it has none,
     * so the tick sweeps it.
     */
    public static void addLaid(Entity e, Object map, SkinPaint.Resolved r) {
        Laid l = LAID.get(e);
        if (l == null || l.map != map) {
            l = new Laid(map);
            LAID.put(e, l);
        }
        // A linear scan finds the splat with the lowest visibility right now; on ties, the
        // earliest one is removed.
        if (l.splats.size() >= MAX_LAID) {
            long now = e.level().getGameTime();
            int faint = 0;
            for (int i = 1; i < l.splats.size(); i++)
                if (l.splats.get(i).visible(now) < l.splats.get(faint).visible(now)) faint = i;
            l.splats.remove(faint);
        }
        l.splats.add(r);
        l.version++;
        // An existing server coat is kept; a blank one is only added so that the sweep in tick
        // reaches this entity.
        COATS.computeIfAbsent(e, k -> new SplatMath.Coat());
    }

    static void onPacket(SkinBloodPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        Entity e = level.getEntity(p.entity());
        if (e == null) {
            // Hold it until the entity loads.
            if (PENDING.size() > 256) PENDING.clear(); // hard bound
            PENDING.put(p.entity(), new Object[] { p, level.getGameTime() });
            return;
        }
        apply(e, p, level.getGameTime());
    }

    static void apply(Entity e, SkinBloodPacket p, long now) {
        SplatMath.Coat was = COATS.get(e);
        // A clean packet for an entity with laid splats does not remove the coat but falls
        // through, so the entity stays in the tick's sweep.
        if (p.clean() && !LAID.containsKey(e)) { // clean, and nothing laid: forget the coat
            COATS.remove(e);
            return;
        }
        SplatMath.Coat c = SplatMath.unpack(p.splats(), now);
        // The version climbs with each packet, so anything keyed on it sees that the coat changed.
        c.version = was == null ? 1 : was.version + 1;
        COATS.put(e, c);
        if (BloodDebug.on())
            BloodDebug.note(e, "skin", "told " + c.splats.size() + " drops (was "
                    + (was == null ? 0 : was.splats.size()) + ")"
                    + (e instanceof LivingEntity l && EfSkinBlood.drawsItself(l) ? ", Epic Fight draws it" : ""));
    }

    /**
     * Applies held packets whose entity has loaded and drops those older than 100 ticks.
     * Every 10 ticks, washes corpses lying in water and forgets the coats of entities
     * that are no longer alive and have nothing left to show.
     */
    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { clear(); return; }
        long now = level.getGameTime();
        if (!PENDING.isEmpty()) {
            Iterator<Map.Entry<Integer, Object[]>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Object[]> e = it.next();
                Entity found = level.getEntity(e.getKey());
                if (found != null) {
                    apply(found, (SkinBloodPacket) e.getValue()[0], now);
                    it.remove();
                } else if (now - (long) e.getValue()[1] > 100L || now < (long) e.getValue()[1])
                    // Too old, or from before a time jump: the entity is not coming.
                    it.remove();
            }
        }
        // The sweep below runs only on every tenth call of tick.
        if (++ticks % 10 != 0 || COATS.isEmpty()) return;
        List<Entity> gone = new ArrayList<>();
        for (Map.Entry<Entity, SplatMath.Coat> e : COATS.entrySet()) {
            Entity en = e.getKey();
            // Living entities keep their coats.
            if (en instanceof LivingEntity le && le.isAlive() && !le.isRemoved()) continue;
            Corpse body = RagdollManager.get().corpseOf(en);
            Laid laid = LAID.get(en);
            // A corpse lying in water has its blood washed down.
            if (body != null && !body.invalid && !body.ragdoll.bodies.isEmpty()) {
                // Only the first rigid body's position is tested for water.
                RigidBody root = body.ragdoll.bodies.get(0);
                if (level.getFluidState(BlockPos.containing(root.pos.x, root.pos.y, root.pos.z)).is(FluidTags.WATER)) {
                    // Laid splats are halved from their current visibility and restamped at now,
                    // so their fading starts again from the lower amount.
                    SplatMath.washBelow(e.getValue(), 1.0, now, 0.5f);
                    if (laid != null) {
                        for (SkinPaint.Resolved s : laid.splats) {
                            s.amount = s.visible(now) * 0.5f;
                            s.stamp = now;
                        }
                        // Splats with nothing left to show are dropped, and the version bump
                        // invalidates caches keyed on laidVersion.
                        laid.splats.removeIf(s -> s.visible(now) <= 0);
                        laid.version++;
                    }
                }
            }
            // Nothing visible left in the coat or the laid splats.
            if (SplatMath.empty(e.getValue(), now)
                    && (laid == null || laid.splats.stream().allMatch(s -> s.visible(now) <= 0))
                    && (body == null || body.invalid || SplatMath.empty(e.getValue(), now)))
                gone.add(en);
        }
        // Removal waits until the loop ends, because changing COATS while iterating over it would
        // break the iteration.
        for (Entity en : gone) {
            COATS.remove(en);
            LAID.remove(en);
        }
    }

    /**
     * The colour of {@code e}'s bloodiest foot patch if the amount there has risen
     * noticeably since the last call, else -1.
     */
    public static int freshFeet(LivingEntity e, long now) {
        SplatMath.Coat c = coat(e);
        if (c == null) return -1;
        float most = 0f; int colour = 0;
        // Bits 0 and 1 of i pick the two flags, so the four iterations visit every combination
        // once.
        for (int i = 0; i < 4; i++) {
            float v = SplatMath.inPatch(c, 0, (i & 1) == 0, (i & 2) == 0, now);
            if (v > most) { most = v; colour = SplatMath.colourInPatch(c, 0, (i & 1) == 0, (i & 2) == 0, now); }
        }
        float first = most;
        // The first call stores the current amount, so a first reading never counts as fresh.
        float[] was = FEET.computeIfAbsent(e, k -> new float[] { first });
        // For example, a stored 0.10 rising to 0.16 is fresh, since 0.16 exceeds both 0.14 and
        // 0.15.
        boolean fresh = most > was[0] + 0.04f && most > 0.15f;
        // The reading is stored whether or not it is fresh, so a falling amount lowers the
        // baseline for the next call.
        was[0] = most;
        // A negative colour from the patch lookup also gives -1.
        return fresh && colour >= 0 ? colour : -1;
    }

    static void clear() {
        COATS.clear();
        LAID.clear();
        PENDING.clear();
        FEET.clear();
    }
}
