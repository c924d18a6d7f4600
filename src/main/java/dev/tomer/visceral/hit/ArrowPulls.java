/*
 * Keeps a bounded server-side record of arrows that struck living entities, keyed by the arrow's
 * entity id, and handles players pulling them out. Impacts feed struck, which stores what the
 * arrow gives back and, for players, the body part hit. Pulling another's arrow takes two calls.
 * grip checks aim, reach and the arrow's reported place, then stores a timed grip for the player.
 * pull checks reach without aim, consumes that grip, and either collects a free arrow or removes
 * the record from its host, possibly hurting it. Both maps are guarded by the class lock. Death
 * and server stop clear records.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.net.ArrowPulledPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.ProjectileImpactEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Arrows stuck in living bodies, and pulling them out again.
 *
 * <p>An arrow that hits a living entity is remembered with its host; a player can grip and then pull it, out of the
 * world, out of another body, or out of their own, and gets back the item it gives.
 */
public final class ArrowPulls {
    /** How many stuck arrows are remembered before the oldest are dropped. */
    private static final int MAX_KEPT = 4096;

    /** How far a free arrow may be from the reported point when it has no host. */
    static final double IN_BLOCK_NEAR = 1.5;

    /** How far a free arrow may be from the reported point when it names a host. */
    static final double BEHIND_BODY_NEAR = 16.0;

    /** How far outside its host's bounding box a pull point may be. */
    static final double HOST_NEAR = 2.0;

    /**
     * One arrow in one body.
     *
     * @param region  the ordinal of the BodyRegion struck, or -1 when unknown; only worked out for players
     * @param looks   what the arrow looks like; empty for mobs
     */
    record Stuck(int hostId, ItemStack gives, int region, ItemStack looks) {
        /**
         * Used where neither the part struck nor the look is recorded.
         */
        Stuck(final int hostId, final ItemStack gives) {
            this(hostId, gives, -1, ItemStack.EMPTY);
        }
    }

    /** LinkedHashMap so the oldest entries are dropped first once {@link #MAX_KEPT} is exceeded. */
    private static final Map<Integer, Stuck> STUCK = new LinkedHashMap<>() {
        // Insertion order is kept. Putting a key that is already present keeps its old place,
        // while a key that was removed and put again becomes the newest. The eldest entry is
        // evicted as soon as a put brings the size to 4097.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Integer, Stuck> eldest) {
            return size() > MAX_KEPT;
        }
    };

    /**
     * Stays null until item first needs it, and is reused after that.
     */
    @Nullable
    private static Method pickupItem;

    private ArrowPulls() {
    }

    /** Remembers arrows that hit a living entity, unless the impact was changed or the mob is blacklisted. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onImpact(final ProjectileImpactEvent event) {
        LogOnce.guard("an arrow going in", () -> {
            final Projectile projectile = event.getProjectile();
            // Only server-side arrows are recorded, and only when they hit an entity.
            if (!(projectile instanceof AbstractArrow arrow) || arrow.level().isClientSide()) return;
            if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
            final Entity target = hit.getEntity();
            // An impact result other than DEFAULT means the impact was changed, so nothing is
            // recorded for it.
            if (!(target instanceof LivingEntity host)
                    || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT
                    || MobBlacklist.listed(host)) return;
            // An arrow that a creative player takes or a raised shield stops bounces off and is
            // not recorded.
            if ((host instanceof Player p && p.isCreative())
                    || host.isDamageSourceBlocked(arrow.damageSources().arrow(arrow, arrow.getOwner()))) return;
            struck(arrow, host, hit.getLocation());
        });
    }

    /** Remembers an arrow stuck in {@code host}, using the arrow's own position as the point of contact. */
    public static void struck(final AbstractArrow arrow, final LivingEntity host) {
        struck(arrow, host, arrow.position());
    }

    /**
     * Remembers an arrow stuck in {@code host} at {@code at}. For players the struck part and the arrow's look are
     * recorded as well.
     */
    public static synchronized void struck(final AbstractArrow arrow,
                                           final LivingEntity host,
                                           final Vec3 at) {
        // gives is worked out once and shared between the blood call and the record.
        final ItemStack gives = gives(arrow);
        LogOnce.guard("a bloody arrow", () -> WeaponBlood.onArrowIn(gives, host));
        int region = -1;
        ItemStack looks = ItemStack.EMPTY;
        if (host instanceof Player) {
            region = regionOf(arrow, host, at);
            // For a player, an arrow that cannot be picked up still records its item as its look,
            // so it can be shown in their own list.
            looks = gives.isEmpty() ? item(arrow) : gives;
        }
        // The map is keyed by arrow id, so a second record for the same arrow replaces the first
        // in place.
        STUCK.put(arrow.getId(), new Stuck(host.getId(), gives, region, looks));
    }

    /** Which part of a player an arrow went into, read from its flight; the torso when that cannot be worked out. */
    private static int regionOf(final AbstractArrow arrow, final LivingEntity host, final Vec3 at) {
        try {
            Vec3 dir = arrow.getDeltaMovement();
            // An arrow with no motion has no direction to classify from, so it counts as torso, as
            // does a non-finite point.
            if (dir.lengthSqr() < 1.0E-8 || !finite(at)) return BodyRegion.TORSO.ordinal();
            dir = dir.normalize();
            // The source point is one block back along the flight. The last argument is the
            // per-tick motion scaled by 20.
            final HitInfo hit = new HitInfo(at, dir, at.subtract(dir),
                    HitKind.PROJECTILE, PartHint.NONE, 1.0F, 0.0F,
                    (float) arrow.getDeltaMovement().length() * 20.0F);
            return BodyRegion.classify(host, hit).ordinal();
        } catch (final RuntimeException e) {
            LogOnce.warn("which part of a player an arrow went into", e);
            return BodyRegion.TORSO.ordinal();
        }
    }

    /** What the arrow is handed back as: {@code EMPTY} unless it may be picked up. */
    static ItemStack gives(final AbstractArrow arrow) {
        // Any pickup mode other than ALLOWED gives nothing, so such a pull hands back an empty
        // stack.
        if (arrow.pickup != AbstractArrow.Pickup.ALLOWED) return ItemStack.EMPTY;
        return item(arrow);
    }

    /** What {@code getPickupItem} returns, read by reflection. */
    static ItemStack item(final AbstractArrow arrow) {
        try {
            if (pickupItem == null) {
                pickupItem = ObfuscationReflectionHelper.findMethod(AbstractArrow.class, "m_7941_");
            }
            final Object stack = pickupItem.invoke(arrow);
            // The stack is copied, so the caller owns what it gets. A non-stack result counts as
            // EMPTY.
            return stack instanceof ItemStack s ? s.copy() : ItemStack.EMPTY;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            LogOnce.warn("what a pulled " + EntityType.getKey(arrow.getType()) + " gives back", e);
            return ItemStack.EMPTY;
        }
    }

    /** Where a pull took the arrow from. */
    public enum Result {
        /** Out of a living host. */
        FROM_FLESH,
        /** Out of a host that is dead or gone. */
        FROM_BODY,
        /** Out of the world, where the arrow entity still was. */
        FROM_WORLD,
        /** Not pulled. */
        REFUSED
    }

    /**
     * A player's grip on one arrow, taken before it is pulled.
     *
     * @param projectileId world entity id of the arrow
     * @param hostId       world entity id of its host, or a negative number for none
     * @param tick         the world tick the grip was taken at
     */
    record Grip(int projectileId, int hostId, long tick) {
    }

    /** Which arrow each player has gripped. */
    private static final Map<UUID, Grip> GRIPS = new HashMap<>();

    /** How many ticks a grip stays valid. */
    static final int GRIP_TICKS = 20 * 30;

    /** How far past reach an unaimed pull may be. */
    static final double DRAWN_PAST_REACH = 1.0;

    /** The most arrows listed for a player's own body. */
    public static final int MOST_LISTED = 32;

    /**
     * Takes a grip on an arrow if the player can reach and is aiming at it, and the arrow is where it is reported to
     * be: near the point if still in the world, or still stuck in the named host near that host.
     */
    public static boolean grip(final ServerPlayer player,
                               final int projectileId,
                               final int hostId,
                               final Vec3 at,
                               final Vec3 wound) {
        // Gripping is the only step that demands aim. pull later checks reach alone.
        if (!(player.level() instanceof ServerLevel level)
                || !mayReach(player, level, at, wound, true)) {
            return false;
        }
        final Entity e = level.getEntity(projectileId);
        if (e instanceof AbstractArrow arrow && !arrow.isRemoved()) {
            // A free arrow must lie within 1.5 blocks of the reported point, or within 16 when a
            // host is named.
            if (arrow.position().distanceTo(at) > (hostId < 0 ? IN_BLOCK_NEAR : BEHIND_BODY_NEAR)) return false;
        } else {
            // Not in the world: it has to be a remembered stuck arrow in the named host
            final Stuck stuck;
            // The lock is held only for the lookup, not while the world is queried.
            synchronized (ArrowPulls.class) {
                stuck = STUCK.get(projectileId);
            }
            // The record must name the same host, so an arrow id alone cannot grip another body's
            // arrow.
            if (stuck == null || stuck.hostId() != hostId) return false;
            // distanceToSqr is above zero only when the point lies outside the host's box grown by
            // 2 blocks. A dead or missing host skips this check.
            if (level.getEntity(hostId) instanceof LivingEntity host && host.isAlive()
                    && host.getBoundingBox().inflate(HOST_NEAR).distanceToSqr(at) > 0.0) {
                return false;
            }
        }
        synchronized (ArrowPulls.class) {
            // Each player holds one grip at a time, so a new grip replaces the old one. The grip
            // is stamped with the game time.
            GRIPS.put(player.getUUID(), new Grip(projectileId, hostId, level.getGameTime()));
        }
        return true;
    }

    /**
     * Whether the player can act on a point: alive, not a spectator, downed or dying, both points finite and within
     * two blocks of each other, the point in reach (and aimed at, when {@code aimed}), and no block in the way.
     */
    private static boolean mayReach(final ServerPlayer player,
                             final ServerLevel level,
                             final Vec3 at,
                             final Vec3 wound,
                             final boolean aimed) {
        // The squared bound 4.0 keeps the wound within 2 blocks of the pull point.
        if (!player.isAlive()
                || player.isSpectator()
                || Knockdowns.isDowned(player)
                || Dying.isDying(player)
                || !finite(at)
                || !finite(wound)
                || wound.distanceToSqr(at) > 4.0) {
            return false;
        }
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);
        // The larger of block reach and entity reach is used.
        final double reach = Math.max(Reach.block(player), Reach.entity(player));
        // An aimed check means facing the point within reach plus 1. An unaimed check only needs
        // the eye within reach plus DRAWN_PAST_REACH.
        if (aimed ? !ArrowAim.pullAimed(new Vector3d(eye.x, eye.y, eye.z),
                new Vector3d(look.x, look.y, look.z),
                new Vector3d(at.x, at.y, at.z), reach) : eye.distanceTo(at) > reach + DRAWN_PAST_REACH) return false;
        // A block hit counts only if it lands more than 0.4 from the point, so an arrow sitting in
        // a block face still passes.
        final BlockHitResult wall = level.clip(new ClipContext(eye, at, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return wall.getType() != HitResult.Type.BLOCK || wall.getLocation().distanceTo(at) <= 0.4;
    }

    /**
     * Consumes the player's grip if it is on this arrow and host and is not older than {@link #GRIP_TICKS}.
     */
    private static synchronized boolean letGoOf(final ServerPlayer player,
                                                final int projectileId,
                                                final int hostId,
                                        final long now) {
        final Grip g = GRIPS.get(player.getUUID());
        // A grip is rejected if it is older than 600 ticks, or if its tick lies ahead of now.
        if (g == null || g.projectileId() != projectileId || g.hostId() != hostId
                || now - g.tick() > GRIP_TICKS || now < g.tick()) {
            return false;
        }
        // Removing the grip here means one grip allows only one pull.
        GRIPS.remove(player.getUUID());
        return true;
    }

    /**
     * Pulls one gripped arrow, wherever it is, and gives {@code player} what it gives back. Pulling it out of a living
     * host hurts that host when the player may harm it.
     */
    public static Result pull(final ServerPlayer player,
                              final int projectileId,
                              final int hostId,
                              final Vec3 at,
                              final Vec3 wound) {
        // The grip is consumed before the arrow is located, so every REFUSED after this point
        // leaves the player without a grip.
        if (!(player.level() instanceof ServerLevel level)
                || !mayReach(player, level, at, wound, false)
                || !letGoOf(player, projectileId, hostId, level.getGameTime())) {
            return Result.REFUSED;
        }
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);

        // Still in the world rather than in a body.
        final Entity e = level.getEntity(projectileId);
        if (e instanceof AbstractArrow arrow && !arrow.isRemoved()) {
            // The same distance rule as in grip applies.
            if (arrow.position().distanceTo(at) > (hostId < 0 ? IN_BLOCK_NEAR : BEHIND_BODY_NEAR)) return Result.REFUSED;
            // Any stuck record for this id is dropped, since the arrow is being collected from the
            // world.
            forget(projectileId);
            give(player, gives(arrow));
            player.take(arrow, 1);
            arrow.discard();
            told(level, wound, projectileId);
            return Result.FROM_WORLD;
        }

        // take removes the record only if it names this host, and does so under the lock.
        final Stuck stuck = take(projectileId, hostId);
        if (stuck == null) return Result.REFUSED;
        final Entity hostEntity = level.getEntity(hostId);
        Result result = Result.FROM_BODY;
        if (hostEntity instanceof LivingEntity host && host.isAlive()) {
            if (host.getBoundingBox().inflate(HOST_NEAR).distanceToSqr(at) > 0.0) {
                // The host is too far from the pull point; the arrow stays in them.
                synchronized (ArrowPulls.class) {
                    // Putting the record back makes it the newest entry in eviction order.
                    STUCK.put(projectileId, stuck);
                }
                return Result.REFUSED;
            }
            result = Result.FROM_FLESH;
            // The arrow count is guarded so it never drops below zero.
            if (host.getArrowCount() > 0) host.setArrowCount(host.getArrowCount() - 1);
            // The hit is classified from the wound point and the player's view, with zero speed.
            if (mayHurt(player, host)) {
                final HitInfo hit = new HitInfo(
                        wound, look, eye, HitKind.PROJECTILE, PartHint.NONE, 1.0F, 0.0F, 0.0F
                );
                Combat.arrowPulled(host, player, BodyRegion.classify(host, hit));
            }
        }
        // TridentSticks is told about any living host, dead or alive. A missing host skips it.
        if (hostEntity instanceof LivingEntity host) TridentSticks.pulled(host, projectileId, stuck.gives());
        // A host that is dead or not found leaves the result as FROM_BODY.
        give(player, stuck.gives());
        told(level, wound, projectileId);
        return result;
    }

    /**
     * An arrow in a player's own body, as it is listed for them.
     *
     * @param region ordinal of the part it is in, or {@code -1} when unknown
     * @param looks  what it looks like
     */
    public record InSelf(int projectileId, int region, ItemStack looks) {
    }

    /** The arrows stuck in {@code player}, at most {@link #MOST_LISTED} of the most recent. */
    public static synchronized List<InSelf> stuckIn(final Player player) {
        final List<InSelf> in = new ArrayList<>();
        final int id = player.getId();
        // Entries are visited oldest first, so the list is in the order arrows went in.
        for (final Map.Entry<Integer, Stuck> e : STUCK.entrySet()) {
            final Stuck s = e.getValue();
            if (s.hostId() == id) {
                in.add(new InSelf(e.getKey(), s.region(), s.looks().isEmpty() ? s.gives() : s.looks()));
            }
        }
        // Only the newest 32 are kept. For example, 40 matches keep entries 8 to 39, copied out of
        // the sublist.
        return in.size() <= MOST_LISTED ? in : new ArrayList<>(in.subList(in.size() - MOST_LISTED, in.size()));
    }

    /** Pulls an arrow out of the player's own body. */
    public static Result pullFromSelf(final ServerPlayer player, final int projectileId) {
        if (!(player.level() instanceof ServerLevel level)) return Result.REFUSED;
        // No reach, aim or grip is needed for the player's own body.
        if (!player.isAlive() || player.isSpectator() || Dying.isDying(player)) return Result.REFUSED;
        // There is nothing to grip it with
        if (!hasAHand(player)) return Result.REFUSED;
        // Only an arrow recorded in this player can be taken.
        final Stuck stuck = take(projectileId, player.getId());
        if (stuck == null) return Result.REFUSED;
        if (player.getArrowCount() > 0) player.setArrowCount(player.getArrowCount() - 1);
        // Creative players are not hurt by pulling it out
        final BodyRegion region = partOf(stuck.region());
        final boolean standing = !player.isCreative();
        if (standing) Combat.arrowPulled(player, player, region);
        give(player, stuck.gives());
        double u;
        // This sets the height fraction where the packet is centred. For example, a 1.8-high
        // player pulling from the head gives 1.62 above the feet.
        switch (region) {
            case HEAD -> u = 0.9;
            case LEFT_LEG, RIGHT_LEG -> u = 0.25;
            default -> u = 0.6;
        }
        final double up = u;
        told(level, player.position().add(0.0, player.getBbHeight() * up, 0.0), projectileId);
        return Result.FROM_FLESH;
    }

    /** The body part with this ordinal, or the torso if it does not name one. */
    public static BodyRegion partOf(final int region) {
        // -1 and any other out-of-range ordinal fall back to the torso.
        return region < 0 || region >= BodyRegion.values().length ? BodyRegion.TORSO : BodyRegion.values()[region];
    }

    /** Whether the player still has an arm and a hand to pull with. */
    private static boolean hasAHand(final Player p) {
        final int lost = Combat.lostLimbs(p);
        // An arm is present when its bit is clear in the lost-limb mask. The arm and the remaining
        // hand need not be on the same side.
        final boolean left = (lost & BodyRegion.LEFT_ARM.bit()) == 0;
        final boolean right = (lost & BodyRegion.RIGHT_ARM.bit()) == 0;
        return (left || right) && (!Combat.handLost(p, InteractionHand.MAIN_HAND)
                || !Combat.handLost(p, InteractionHand.OFF_HAND));
    }

    /** A player who dies loses the arrows remembered in them. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(final LivingDeathEvent event) {
        // Only players are cleared here. Records in mobs stay until they are evicted, released or
        // pulled.
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide()) return;
        final int id = p.getId();
        synchronized (ArrowPulls.class) {
            STUCK.values().removeIf(s -> s.hostId() == id);
        }
    }

    /** Forgets an arrow stuck in {@code hostId} and tells nearby clients it is gone. */
    public static boolean release(final ServerLevel level,
                                  final int projectileId,
                                  final int hostId,
                                  final Vec3 at) {
        // Nothing is sent unless the record existed and named this host.
        if (take(projectileId, hostId) == null) return false;
        told(level, at, projectileId);
        return true;
    }

    /** Whether {@code invoker} may hurt {@code host}. */
    private static boolean mayHurt(final Player invoker, final LivingEntity host) {
        if (host instanceof Player p) {
            // Creative and spectator players are never hurt. Otherwise canHarmPlayer decides.
            return !p.isCreative() && !p.isSpectator() && invoker.canHarmPlayer(p);
        }
        // For non-players, only the invulnerable flag is checked.
        return !host.isInvulnerable();
    }

    private static void give(final Player player, final ItemStack stack) {
        // Whatever does not fit in the inventory is dropped.
        if (stack.isEmpty()) return;
        final ItemStack copy = stack.copy();
        // add may take all of the copy or only part of it. Only a non-empty remainder is dropped
        // at the player.
        if (!player.getInventory().add(copy) && !copy.isEmpty()) player.drop(copy, false);
    }

    private static void told(final ServerLevel level, final Vec3 where, final int projectileId) {
        // Clients within 96 blocks of where are told the arrow is gone.
        VisceralNetwork.sendNear(level, where, 96.0, new ArrowPulledPacket(projectileId));
    }

    @Nullable
    private static synchronized Stuck take(final int projectileId, final int hostId) {
        final Stuck s = STUCK.get(projectileId);
        if (s == null || s.hostId() != hostId) return null;
        STUCK.remove(projectileId);
        return s;
    }

    private static synchronized void forget(final int projectileId) {
        STUCK.remove(projectileId);
    }

    public static synchronized boolean knows(final int projectileId) {
        return STUCK.containsKey(projectileId);
    }

    private static boolean finite(final Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** Forgets all stuck arrows and grips when the server stops. */
    @SubscribeEvent
    public static void onStopped(final ServerStoppedEvent event) {
        synchronized (ArrowPulls.class) {
            // Entity ids are runtime counters, so records do not carry over to the next server
            // start.
            STUCK.clear();
            GRIPS.clear();
        }
    }
}
