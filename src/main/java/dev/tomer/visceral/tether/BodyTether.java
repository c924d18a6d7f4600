/*
 * Keeps a rope entity between a holder (a player's hand or a fence knot) and a body, which is a
 * downed or crippled living entity or a dead body known through its shared record or a remembered
 * death. The tie methods set the synced body, part, offset, holder and length, and clients draw
 * the rope from those values. On the server, each tick resolves saved keys back to entity ids,
 * checks that the holder is present and alive, watches for a body that is gone or a rope kept
 * stretched, and keeps a living body held down. Snapping and untying both end in release, which
 * discards the rope, lets the body go and removes an unused knot. The static DEATHS map is fed by
 * the death event and read by the body checks on every level.
 */
package dev.tomer.visceral.tether;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.net.LiveShapePacket;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Uses;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerInteractEvent;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tie.Ties;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A rope from a holder — a player's hand, or a fence knot — to a downed or dead body.
 *
 * <p>The holder dying, staying gone too long or pulling the rope stretched for too long snaps it;
 * an empty-handed swing at the rope or the body lets it go.</p>
 */
public class BodyTether extends Entity {

    /** Distance past which a rope counts as stretched. */
    public static final double SNAP_DISTANCE = 10;

    /** The longest a hand-held rope starts out. */
    public static final float MAX_LENGTH = 3.5F;

    /** The shortest a hand-held rope starts out. */
    public static final float MIN_LENGTH = 1.5F;

    /** The length of a rope tied to a fence knot. */
    public static final float FENCE_LENGTH = 1.2F;

    /** How long a death is remembered — twenty minutes at 20 tps. */
    public static final int MAX_TICKS = 24_000;

    /** How long a rope waits for its holding player to come back before snapping: twenty minutes at 20 tps. */
    public static final int HOLDER_WAIT = 24_000;

    /** How long a restored rope waits for its body before giving up — ten seconds at 20 tps. */
    private static final int FIND_TICKS = 200;

    private static final double REPORT_RANGE = 64;

    /**
     * The body's entity id, or -1 while unset or until restore resolves a saved key.
     */
    private static final EntityDataAccessor<Integer> DATA_BODY =
            SynchedEntityData.defineId(BodyTether.class, EntityDataSerializers.INT);
    /**
     * The body part slot: -1 by default, PART_WRISTS for tie ends, and 0 to 64 from a hand tie.
     */
    private static final EntityDataAccessor<Integer> DATA_PART =
            SynchedEntityData.defineId(BodyTether.class, EntityDataSerializers.INT);
    /**
     * Offset from the part; a hand tie refuses any longer than 4, and tie ends use zero.
     */
    private static final EntityDataAccessor<Vector3f> DATA_OFFSET =
            SynchedEntityData.defineId(BodyTether.class, EntityDataSerializers.VECTOR3);
    /**
     * The holder's entity id, a player or a knot, or -1. Entity ids don't survive a reload, so
     * waitsForHolder and restore rebind it.
     */
    private static final EntityDataAccessor<Integer> DATA_HOLDER =
            SynchedEntityData.defineId(BodyTether.class, EntityDataSerializers.INT);
    /**
     * Rope length: clamped to MIN_LENGTH..MAX_LENGTH for a hand tie, FENCE_LENGTH on a knot, or
     * the saved value after a load.
     */
    private static final EntityDataAccessor<Float> DATA_LENGTH =
            SynchedEntityData.defineId(BodyTether.class, EntityDataSerializers.FLOAT);

    /**
     * Where and when a living entity died, so a rope can still be tied to or kept on its body.
     * Server side; entries older than {@link #MAX_TICKS} are pruned. The level keeps a death in one
     * dimension from answering for a position in another.
     */
    private record Death(long time, Vec3 at, ResourceKey<Level> level) {}

    /**
     * Keyed by entity id for every level at once, so readers also check the death's level. Every
     * access synchronizes on the map itself.
     */
    private static final Map<Integer, Death> DEATHS = new HashMap<>();

    /**
     * Set by the client: whether ropes can be picked by the crosshair. Read through
     * {@link #isPickable}, which only ever answers true on the client.
     */
    public static BooleanSupplier handFindsRopes = () -> false;

    /** Ticks alive. */
    private int age;

    /**
     * How long the body and its holder have been pulled too far apart — see
     * {@link RopeRules#stretchTicks}. Unsaved: a reload takes a moment off the strain, never
     * adds to it.
     */
    private int stretchTicks;

    /** Loaded from a save missing its body or its holder; snaps on its first tick. */
    private boolean fromSave;

    /** True while {@link #restore} has yet to find the body. */
    private boolean restoring;

    /** The saved body, as a stable key until {@link #restore} maps it to an entity id. */
    @Nullable private UUID savedBody;

    /** The saved living mob, awaiting restoration when its entity loads. */
    @Nullable private UUID savedMob;

    /** The holder's uuid, for a rope that ties to a player. */
    @Nullable private UUID heldBy;

    /** The fence, for a rope that ties to a fence knot. */
    @Nullable private BlockPos knotAt;

    /** How long the holder's player has been offline; a rope outlasting {@link #HOLDER_WAIT} snaps. */
    private int holderGone;

    /** How long {@link #restore} has looked, in ticks — see {@link #FIND_TICKS}. */
    private int looked;

    /** True when this tethers to a live body rather than a dead one. */
    private boolean living;

    /** Ticks a living body on a rope is held down for, renewed every {@link #HOLD_EVERY} ticks. */
    public static final int HOLD_TICKS = 40;

    /** Re-hold rhythm: about four times before {@link #HOLD_TICKS} lapses. */
    private static final int HOLD_EVERY = 10;

    /** Ticks passed to {@link Knockdowns#letGo} when a rope releases a living body. */
    public static final int LET_GO_TICKS = 20;

    /** The part slot of a tie end: bound at the wrists rather than at a body part. */
    public static final int PART_WRISTS = -2;

    /**
     * Whether this rope is the end of a tie ({@link Ties}) rather than a lead tied by hand. A tie end
     * drops no lead when it snaps or is untied, and its body's tie learns when it goes.
     */
    private boolean tieEnd;

    /**
     * Its position is set only by the tie methods and by report, never by collisions.
     */
    public BodyTether(EntityType<? extends BodyTether> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * -1 ids mean no body and no holder; holder() finds nothing for -1.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        entityData.define(DATA_BODY, -1);
        entityData.define(DATA_PART, -1);
        entityData.define(DATA_OFFSET, new Vector3f());
        entityData.define(DATA_HOLDER, -1);
        entityData.define(DATA_LENGTH, MAX_LENGTH);
    }

    public int body() {
        return entityData.get(DATA_BODY);
    }

    public int part() {
        return entityData.get(DATA_PART);
    }

    public Vector3f offset() {
        return entityData.get(DATA_OFFSET);
    }

    public int holderId() {
        return entityData.get(DATA_HOLDER);
    }

    public float length() {
        return entityData.get(DATA_LENGTH);
    }

    /** The entity holding this rope, or null when there is none loaded. */
    @Nullable
    public Entity holder() {
        // An id of -1 finds nothing. A removed entity counts as absent, so a discarded knot or a
        // departed player is treated as no holder.
        Entity e = level().getEntity(holderId());
        return e == null || e.isRemoved() ? null : e;
    }

    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return level().isClientSide() && handFindsRopes.getAsBoolean();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * The rope stays in its level; a holder who changed dimension is handled by waitsForHolder
     * instead.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // a tie end on a living body is not saved
        return (!tieEnd || !living) && super.shouldBeSaved();
    }

    /** A rope on a dead body takes itself off the body's rope tally when destroyed. */
    @Override
    public void remove(RemovalReason reason) {
        // Only a destroying removal counts, not an unload. Living ropes were never tallied. A rope
        // still restoring has no resolved body id, so it has nothing to take off. This -1 balances
        // the +1 from tie, tieEnd or bodyGone.
        if (reason.shouldDestroy() && !living && !restoring && level() instanceof ServerLevel sl) {
            SharedBodies.roped(sl, body(), -1);
        }

        super.remove(reason);
    }

    /**
     * Runs after the other handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // DEATHS is only kept on the server.
        if (e.level().isClientSide()) return;

        long now = e.level().getGameTime();
        synchronized (DEATHS) {
            // Drops entries older than MAX_TICKS, and entries stamped later than this level's
            // current game time.
            DEATHS.values().removeIf(d -> now - d.time() > MAX_TICKS || now < d.time());
            // A blunt cap: past 1024 entries everything is forgotten, and the current death is
            // still stored just below.
            if (DEATHS.size() > 1024) DEATHS.clear();
            // A later death with the same entity id replaces the earlier one.
            DEATHS.put(e.getId(), new Death(now, e.position(), e.level().dimension()));
        }
    }

    /**
     * Whether the entity id names a body a rope may be tied to near this position: a downed player
     * the tier may harm, a downed or crippled mob, a shared body's record, or a recent death.
     */
    static boolean isBody(ServerLevel level, int bodyId, Vec3 at, @Nullable Player by) {
        // A live player found here never falls through to the record or death checks; failing the
        // player test means false.
        Entity e = level.getEntity(bodyId);
        if (e instanceof Player p && p.isAlive()) {
            // The player case needs a tying player and allowed PvP, and the target must be downed,
            // not creative or spectator, and within 12 blocks (144 = 12 squared).
            return by != null && by != p && level.getServer().isPvpAllowed()
                    && by.canHarmPlayer(p)
                    && !p.isCreative() && !p.isSpectator()
                    && Knockdowns.isDowned(p)
                    && p.distanceToSqr(at) < 144;
        }

        // A live mob qualifies when downed or crippled and within 12 blocks of the tie point.
        if (e instanceof Mob m && m.isAlive()) {
            return (Knockdowns.isDowned(m) || Crippled.isCrippled(m)) && m.distanceToSqr(at) < 144;
        }

        SharedBodies.Body known = SharedBodies.body(level, bodyId);
        // A shared body with a record qualifies within 24 blocks of its known position.
        if (known != null && known.record != null && known.at().distanceToSqr(at) < 24 * 24) {
            return true;
        }

        // Entries are only pruned on the next death, so the age is checked again here. For
        // example, a death 30,000 ticks old is refused even if it is still in the map.
        synchronized (DEATHS) {
            Death d = DEATHS.get(bodyId);
            return d != null
                    && d.level() == level.dimension()
                    && level.getGameTime() - d.time() <= MAX_TICKS
                    && d.at().distanceToSqr(at) < 24 * 24;
        }
    }

    /**
     * Ties a rope from the player's hand to a body part, if that hand holds a lead and the body is
     * one a rope may go on. A living body whose hands are tied, or that a rope already holds while
     * tied, takes no further rope. Creative keeps the lead.
     */
    @Nullable
    public static BodyTether tie(ServerPlayer player, InteractionHand hand, int bodyId, int part, Vec3 at, Vector3f offset) {
        // The lead must be in the very hand used for the tie, not just anywhere in the inventory.
        ItemStack lead = player.getItemInHand(hand);
        if (!(player.level() instanceof ServerLevel level)
                || !lead.is(Items.LEAD) || !player.isAlive() || player.isSpectator()) {
            return null;
        }

        // these come from the packet: reject non-finite positions, oversized offsets,
        // out-of-range parts and anything out of reach
        if (!Double.isFinite(at.x + at.y + at.z) || !Float.isFinite(offset.x + offset.y + offset.z)) return null;
        // Summing the components makes one NaN or infinity anywhere fail the finite checks above.
        // Here the offset is capped at 4 blocks.
        if (offset.length() > 4) return null;
        // -1 means no particular part. PART_WRISTS (-2) is refused here, so only tieEnd makes
        // wrist ropes.
        if (part < -1 || part > 64) return null;
        // 36 is 6 squared: the tie point must be within 6 blocks of the player.
        if (player.distanceToSqr(at) > 36) return null;

        if (!isBody(level, bodyId, at, player)) return null;

        // A dead body, or a living one with no tie, can take any number of ropes.
        if (level.getEntity(bodyId) instanceof LivingEntity l
                && (l.isAlive() && Ties.anyTied(l) && (Ties.handsTied(l) || holds(l)))) {
            return null;
        }

        // Creation can fail; in that case the lead is not spent.
        BodyTether t = Entities.create(VisceralEntities.BODY_TETHER.get(), level);
        if (t == null) return null;
        t.entityData.set(DATA_BODY, bodyId);
        t.entityData.set(DATA_PART, part);
        t.entityData.set(DATA_OFFSET, new Vector3f(offset));
        t.entityData.set(DATA_HOLDER, player.getId());
        // Starts at the hand-to-body distance, clamped. A 5-block reach gives 3.5, 0.8 gives 1.5,
        // and 2.2 stays 2.2.
        t.entityData.set(DATA_LENGTH,
                (float) Math.max(MIN_LENGTH, Math.min(MAX_LENGTH,
                        player.getRopeHoldPosition(1).distanceTo(at))));
        // The uuid lets waitsForHolder rebind the rope after the player's entity id changes, for
        // example after a relog.
        t.heldBy = player.getUUID();
        t.setPos(at.x, at.y, at.z);

        // Decided before the rope is added, because it selects whether the record tally is raised.
        t.living = level.getEntity(bodyId) instanceof LivingEntity l && l.isAlive();
        // A failed add returns before the tally or the lead is touched.
        if (!level.addFreshEntity(t)) return null;
        // a dead body's rope is tallied on its record, once per rope
        if (!t.living) SharedBodies.roped(level, bodyId, +1);

        // creative keeps the lead; survival spends it on the rope
        if (!player.getAbilities().instabuild) lead.shrink(1);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 1.0F, 1.0F);

        return t;
    }

    /** Using a fence ties every rope the player holds nearby to a knot on it. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        // Client-side clicks are ignored; the server does the tying.
        Player player = event.getEntity();
        if (!(player.level() instanceof ServerLevel level)) return;
        // only fences take a knot
        if (!level.getBlockState(event.getPos()).is(BlockTags.FENCES)) return;

        try {
            // The event is cancelled only when a rope was tied, so the fence's usual handling runs
            // otherwise.
            if (tieToFence(level, player, event.getPos()) > 0) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        } catch (RuntimeException e) {
            // A failure is logged instead of escaping the event handler.
            LogOnce.warn("tying ropes to a fence", e);
        }
    }

    /**
     * Ties every rope the player holds within reach of this fence to a knot on it, returning how
     * many were tied. The knot is made, with its sound, only when there is a rope to tie.
     */
    public static int tieToFence(ServerLevel level, Player player, BlockPos fence) {
        int n = 0;
        LeashFenceKnotEntity knot = null;
        // Finds the ropes this player holds within 10 blocks of the fence, whatever body they are
        // on.
        for (BodyTether t : level.getEntitiesOfClass(BodyTether.class, new AABB(fence).inflate(10),
                t -> t.holderId() == player.getId())) {
            if (knot == null) {
                // The knot is made lazily, on the first matching rope, so no rope means no knot
                // and no sound.
                knot = LeashFenceKnotEntity.getOrCreateKnot(level, fence);
                knot.playPlacementSound();
            }
            t.entityData.set(DATA_HOLDER, knot.getId());
            // Clearing heldBy stops waitsForHolder from pulling the rope back to the player.
            // knotAt lets restore re-knot it after a reload.
            t.heldBy = null;
            t.knotAt = fence.immutable();
            // a fence-tied rope hangs short
            t.entityData.set(DATA_LENGTH, FENCE_LENGTH);
            n++;
        }
        if (n > 0) VisceralAdvancements.award(player, "hang_em");
        return n;
    }

    /** Whether this player may report where this rope's body is. */
    public boolean mayReport(ServerPlayer from) {
        // The holder may always report.
        if (holderId() == from.getId()) return true;
        if (!(level() instanceof ServerLevel sl)) return false;

        SharedBodies.Body b = SharedBodies.body(sl, body());
        // A shared body with an owner is reported only by that exact player.
        if (b != null && b.owner() != null) return b.owner() == from;

        Entity e = sl.getEntity(body());
        if (e instanceof Mob m && m.isAlive()) {
            // A live mob defers to MobGrabs, with the nearest modded client as the candidate it is
            // given.
            return MobGrabs.reportsFor(from, m, () -> LiveShapePacket.nearestModded(from, m));
        }

        // otherwise the nearest modded client reports for the rope itself
        return LiveShapePacket.nearestModded(from, this);
    }

    /**
     * Moves the body end of the rope to where a client reports it, if that client may report for
     * this rope and the position is near both the client and the rope.
     */
    public void report(ServerPlayer from, Vec3 at) {
        // A NaN or infinite report is ignored, checked through the sum of its components.
        if (isRemoved() || !Double.isFinite(at.x + at.y + at.z)) return;
        // The reporter must be within 64 blocks of the reported point.
        if (from.distanceToSqr(at) > REPORT_RANGE * REPORT_RANGE) return;

        // Despite its name, this is a squared distance. A single report can move the rope at most
        // 16 blocks from where it is.
        double allowed = at.distanceToSqr(position());
        if (allowed > 16 * 16) return;

        // The permission check runs after the cheap distance checks.
        if (!mayReport(from)) return;

        // The rope entity's position is its body end, which the tick compares with the holder's
        // hand.
        setPos(at.x, at.y, at.z);
    }

    /**
     * Makes a rope bound at the body's wrists, held by a player or a fence knot (the one at the
     * fence position when no holder is given), or by nobody yet when the holder is only known by
     * uuid. Returns the rope, or null when it could not be added.
     */
    @Nullable
    public static BodyTether tieEnd(ServerLevel level, LivingEntity body, @Nullable Entity holder,
                                    @Nullable UUID heldBy, @Nullable BlockPos knot, boolean tieEnd) {
        // Unlike tie, this needs no lead, no reach check and no isBody check; the caller chooses
        // the body.
        BodyTether t = VisceralEntities.BODY_TETHER.get().create(level);
        if (t == null) return null;

        // The rope starts at the body's mid-height.
        Vec3 at = body.position().add(0, body.getBbHeight() * 0.5, 0);
        t.entityData.set(DATA_BODY, body.getId());
        t.entityData.set(DATA_PART, PART_WRISTS);
        t.entityData.set(DATA_OFFSET, new Vector3f());
        // With no holder entity but a fence position, the knot there holds the rope. Otherwise the
        // id is -1, and on the next tick waitsForHolder looks for the player by heldBy.
        t.entityData.set(DATA_HOLDER, holder != null ? holder.getId()
                : knot != null ? LeashFenceKnotEntity.getOrCreateKnot(level, knot).getId() : -1);
        // a fence-tied end hangs short; a held one gets the full length
        t.entityData.set(DATA_LENGTH, knot != null || holder instanceof LeashFenceKnotEntity
                ? FENCE_LENGTH : MAX_LENGTH);
        // A player holder's uuid takes precedence; otherwise the given uuid is kept as is.
        t.heldBy = holder instanceof Player p ? p.getUUID() : heldBy;
        // A knot holder's position takes precedence; otherwise the given fence position is kept.
        t.knotAt = holder instanceof LeashFenceKnotEntity k ? k.getPos().immutable() : knot;
        t.tieEnd = tieEnd;
        t.setPos(at.x, at.y, at.z);

        t.living = body.isAlive();
        // A failed add returns null before the tally is raised.
        if (!level.addFreshEntity(t)) return null;
        // a dead body's rope is tallied on its record, once per rope
        if (!t.living) SharedBodies.roped(level, body.getId(), +1);
        return t;
    }

    /** Whether this is a tie end — see {@link #tieEnd}. */
    public boolean isTieEnd() {
        return tieEnd;
    }

    /** Whether this rope tethers to a live body rather than a dead one. */
    public boolean isLiving() {
        return living;
    }

    /** The holder's uuid, for a rope tied to a player. Null for a fence-tied rope. */
    @Nullable
    public UUID heldBy() {
        return heldBy;
    }

    /** The fence position, for a fence-tied rope. Null for a player-tied rope. */
    @Nullable
    public BlockPos knotAt() {
        return knotAt;
    }

    /** Retires this rope without dropping a lead. */
    public void handOver() {
        // discard goes through remove, so a rope on a dead body still leaves its record's tally.
        if (isRemoved()) return;
        tieEnd = true;
        discard();
    }

    @Override
    public void tick() {
        super.tick();
        // All rope logic is server-side; clients only draw from the synced data.
        if (level().isClientSide()) return;

        // Age drives the hold rhythm, the 40-tick grace in bodyGone and the window in diedOnRope.
        age++;
        if (fromSave) {
            // a save missing its body or its holder can't be restored
            snap();
            return;
        }

        // While the body key is unresolved, holder and body checks are skipped. Once restore
        // succeeds, the same tick goes on to them.
        if (restoring && !restore()) return;

        Entity holder = holder();
        // A loaded holder must be alive; an unloaded one is judged by waitsForHolder. bodyGone
        // runs only once the holder check passes, and it may also switch a living rope to a dead
        // one.
        if (!(holder == null ? waitsForHolder() : holder.isAlive()) || bodyGone()) {
            snap();
            return;
        }

        if (holder != null) {
            // a rope kept stretched too long snaps; a struck body strains it
            boolean struck = level().getEntity(body()) instanceof LivingEntity b && b.hurtTime > 0;
            // Strain is measured only while a holder is loaded, from its rope hold point to this
            // rope's position.
            stretchTicks = RopeRules.stretchTicks(stretchTicks,
                    stretched(holder.getRopeHoldPosition(1), position()), struck);
            if (RopeRules.stretchSnaps(stretchTicks)) {
                snap();
                return;
            }
        }

        // a living body on a hand-tied rope is held down, renewed every HOLD_EVERY ticks
        if (!living || tieEnd || age % HOLD_EVERY != 1
                || !(level().getEntity(body()) instanceof LivingEntity body)) return;

        // A mob that got back up, for example after a knockdown ended, is put down again for
        // HOLD_TICKS.
        if (body instanceof Mob m && !Knockdowns.isDowned(m)) {
            Knockdowns.down(m, HOLD_TICKS, null, 0);
        }

        // This applies to every living body on the rope, players included, not just mobs.
        Knockdowns.holdTethered(body, HOLD_TICKS);
    }

    /**
     * Maps the saved body key to its entity id for a dead body, or finds the saved mob, and
     * re-knots a fence-tied rope. Tries every tick; gives up after {@link #FIND_TICKS}.
     */
    private boolean restore() {
        // Clients never restore. Each call counts one tick, and on tick 201 the rope snaps.
        if (!(level() instanceof ServerLevel level)) return false;
        if (++looked > FIND_TICKS) {
            snap();
            return false;
        }

        int id;
        if (savedBody != null) {
            // A dead body is found by its record key. A missing record snaps at once instead of
            // waiting out FIND_TICKS.
            SharedBodies.Body b = SharedBodies.byKey(level, savedBody);
            if (b == null) {
                snap();
                return false;
            }
            id = b.id;
        } else if (savedMob != null) {
            // A mob not loaded yet just means trying again next tick.
            if (!(level.getEntity(savedMob) instanceof LivingEntity m)) return false;
            id = m.getId();
            if (m instanceof Mob mo && m.isAlive() && !Knockdowns.isDowned(mo)) {
                // the knockdown didn't survive the reload; put the mob down again
                Knockdowns.down(mo, HOLD_TICKS, null, 0);
            }
        } else return false;

        if (knotAt != null) {
            // An unloaded fence chunk means waiting, not snapping.
            if (!level.isLoaded(knotAt)) return false;
            // the fence is gone: the rope has nothing to hang from
            if (!level.getBlockState(knotAt).is(BlockTags.FENCES)) {
                snap();
                return false;
            }
            // A player-held rope keeps holder -1 here; the tick rebinds it through waitsForHolder.
            entityData.set(DATA_HOLDER, LeashFenceKnotEntity.getOrCreateKnot(level, knotAt).getId());
        }

        // The keys are cleared only on success, so a save taken during the wait writes them back
        // unchanged.
        entityData.set(DATA_BODY, id);
        savedBody = null;
        savedMob = null;
        restoring = false;
        return true;
    }

    /**
     * For a player-held rope whose holder isn't loaded: rebinds to the player once they are back
     * in this level, and otherwise keeps waiting for up to {@link #HOLDER_WAIT} ticks while they
     * are offline.
     */
    private boolean waitsForHolder() {
        // A fence rope whose knot is gone has no heldBy, so it snaps.
        if (heldBy == null || level().getServer() == null) return false;

        // Looked up by uuid, because the player's entity id may differ from the synced one.
        ServerPlayer back = level().getServer().getPlayerList().getPlayer(heldBy);
        if (back != null) {
            // a holder in another dimension doesn't hold this rope
            if (back.level() != level()) return false;
            entityData.set(DATA_HOLDER, back.getId());
            holderGone = 0;
            return true;
        }
        // Counts consecutive offline ticks: calls 1 to 24,000 return true and call 24,001 snaps.
        return ++holderGone <= HOLDER_WAIT;
    }

    /** For tests: as if the holder had been gone the whole wait. */
    public void testHolderLongGone() {
        // The next waitsForHolder call makes it 24,001 and the rope snaps.
        holderGone = HOLDER_WAIT;
    }

    /** Whether the two ends are strictly farther apart than {@link #SNAP_DISTANCE}. */
    public static boolean stretched(Vec3 holderEnd, Vec3 bodyEnd) {
        // Compares squared distances, so ends exactly 10 blocks apart are not stretched.
        return holderEnd.distanceToSqr(bodyEnd) > SNAP_DISTANCE * SNAP_DISTANCE;
    }

    private boolean bodyGone() {
        Entity e = level().getEntity(body());

        // a body that died on the rope is now a dead body, tallied on its record
        if (living
                && (e instanceof LivingEntity l && !l.isAlive()
                    || e == null && diedOnRope())) {
            living = false;
            tieEnd = false;
            if (level() instanceof ServerLevel s) SharedBodies.roped(s, body(), +1);
        }

        // a tie end goes only with its body
        if (living && tieEnd) return !(e instanceof LivingEntity l) || l.isRemoved();
        // a living body goes once it's neither downed nor crippled
        if (living) return !(e instanceof LivingEntity l) || l.isRemoved()
                || !Knockdowns.isDowned(l) && !Crippled.isCrippled(l);

        // Reached for dead-body ropes, where an id now names a live mob: it lasts only while that
        // mob is downed.
        if (e instanceof Mob m && m.isAlive()) return !Knockdowns.isDowned(m);
        // a dead body lives on its record, not its entity
        if (level() instanceof ServerLevel sl && SharedBodies.record(sl, body()) != null) return false;

        // a fresh rope gets a moment before an unrecorded body counts as gone
        synchronized (DEATHS) {
            // Without a record, the rope lasts while the death is remembered, or through its first
            // 40 ticks. At age 41 with neither, it is gone.
            return !DEATHS.containsKey(body()) && age > 40;
        }
    }

    /** Whether the body died since this rope was made. */
    private boolean diedOnRope() {
        synchronized (DEATHS) {
            Death d = DEATHS.get(body());
            // The death must fall within the rope's age. With age 100, a death 30 ticks ago counts
            // but one 500 ticks ago does not.
            return d != null && level().getGameTime() - d.time() <= age;
        }
    }

    /** A client reports the body lost: the rope snaps, if that client may report for it. */
    public void bodyLost(ServerPlayer from) {
        // The client must be within 64 blocks of the rope and allowed to report for it.
        if (from.distanceToSqr(this) < REPORT_RANGE * REPORT_RANGE && mayReport(from)) snap();
    }

    /** The rope snaps: the lead drops, both ends are released. */
    public void snap() {
        // Snap, untie and release each run only once, because every entry point returns when the
        // rope is removed.
        if (isRemoved()) return;

        level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEASH_KNOT_BREAK, SoundSource.NEUTRAL, 1.0F, 1.0F);
        // The lead drops at the rope's own position, which is the body end.
        if (!tieEnd) Entities.drop(this, new ItemStack(Items.LEAD));
        release();
    }

    /**
     * The player unties the rope: the lead goes back into their inventory, or drops at their feet
     * when it's full. Creative players and tie ends get no lead.
     */
    public void untie(Player by) {
        if (isRemoved()) return;

        level().playSound(null, getX(), getY(), getZ(), SoundEvents.LEASH_KNOT_BREAK, SoundSource.PLAYERS, 0.8F, 1.2F);
        // Creative players and tie ends get nothing. Otherwise the lead goes to the inventory and
        // drops at the player's feet if that fails.
        if (!tieEnd && !by.getAbilities().instabuild
                && !by.getInventory().add(new ItemStack(Items.LEAD))) {
            by.drop(new ItemStack(Items.LEAD), false);
        }
        release();
    }

    /** Discards this rope and lets its living body go, then the holder's knot once nothing else hangs on it. */
    private void release() {
        Entity holder = holder();
        // Discarding first keeps this rope out of the knot's busy search below, through its
        // not-removed filter.
        discard();
        // Only a loaded, living body is let go; a dead one needs nothing.
        if (living && level().getEntity(body()) instanceof LivingEntity l && l.isAlive()) {
            Knockdowns.letGo(l, LET_GO_TICKS);
            if (tieEnd) Ties.endGone(l);
        }

        if (holder instanceof LeashFenceKnotEntity knot && level() instanceof ServerLevel sl) {
            // remove the knot unless another rope or a leashed mob still hangs from it
            boolean busy = !sl.getEntitiesOfClass(BodyTether.class, knot.getBoundingBox().inflate(10),
                    t -> t.holderId() == knot.getId() && !t.isRemoved()).isEmpty()
                    || !sl.getEntitiesOfClass(Mob.class, knot.getBoundingBox().inflate(10),
                    m -> m.getLeashHolder() == knot).isEmpty();
            if (!busy) knot.discard();
        }
    }

    /** Whether this player's swing lets a rope go, by whether their main hand is empty. */
    private static boolean letsGo(Player player) {
        // RopeRules decides from whether the main hand is empty.
        return RopeRules.handLetsGo(player.getMainHandItem().isEmpty());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // only a player's own swing lets the rope go; nothing else harms it
        if (!level().isClientSide() && !isRemoved() && !Entities.invulnerableTo(this, source)
                && source.getEntity() instanceof Player p
                && source.getDirectEntity() == p && letsGo(p)) {
            // Only a hit that unties reports true; every other hit is refused.
            untie(p);
            return true;
        }
        return false;
    }

    /** Right-clicking a rope unties it. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Both sides return success; only the server unties.
        if (!level().isClientSide()) untie(player);
        return Uses.sidedSuccess(level().isClientSide());
    }

    /** Unties every rope on this living body, returning how many were untied. */
    public static int releaseBody(LivingEntity body, Player by) {
        // Dead bodies are left alone; only ropes marked living are untied.
        if (!(body.level() instanceof ServerLevel level) || !body.isAlive()) return 0;

        int n = 0;
        // Ropes are searched within 16 blocks of the body's box, since the rope sits at the part's
        // position.
        for (BodyTether t : level.getEntitiesOfClass(BodyTether.class, body.getBoundingBox().inflate(16),
                t -> t.body() == body.getId() && t.living && !t.isRemoved())) {
            t.untie(by);
            n++;
        }
        return n;
    }

    /** Whether a rope still holds this living body. */
    public static boolean holds(LivingEntity body) {
        // Holds only while a living-marked, unremoved rope names this body within 16 blocks.
        return body.level() instanceof ServerLevel level && body.isAlive()
                && !level.getEntitiesOfClass(BodyTether.class, body.getBoundingBox().inflate(16),
                t -> t.body() == body.getId() && t.living && !t.isRemoved()).isEmpty();
    }

    /**
     * An empty-handed attack on a rope unties it, and any attack on a rope is cancelled; an
     * empty-handed attack on a roped body unties its ropes instead of hitting it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        // The client's view of the attack is ignored; the server decides.
        if (player.level().isClientSide()) return;

        try {
            if (event.getTarget() instanceof BodyTether rope) {
                if (letsGo(player)) rope.untie(player);
                // Any attack on a rope is cancelled, even with a full hand, so ropes never take a
                // normal hit.
                event.setCanceled(true);
            } else if (event.getTarget() instanceof LivingEntity body
                    && body != player && letsGo(player)
                    && releaseBody(body, player) > 0) {
                // The body's attack is cancelled only when a rope was actually untied; otherwise
                // the hit goes through.
                event.setCanceled(true);
            }
        } catch (RuntimeException e) {
            LogOnce.warn("letting a body go from its rope", e);
        }
    }

    /** A player's own empty-handed hit on a body also unties its ropes. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity body = event.getEntity();
        if (body.level().isClientSide()) return;
        // Only a player's direct hit counts, never a projectile, and never the body hitting
        // itself.
        if (!(event.getSource().getEntity() instanceof Player player)
                || event.getSource().getDirectEntity() != player
                || player == body || !letsGo(player)) return;

        try {
            // The attack is not cancelled here, so the hit still lands.
            releaseBody(body, player);
        } catch (RuntimeException e) {
            LogOnce.warn("letting a body go from its rope", e);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing tag reads as null, and the checks below then decide between snapping and
        // restoring.
        savedBody = tag.hasUUID("Body") ? tag.getUUID("Body") : null;
        savedMob = tag.hasUUID("Mob") ? tag.getUUID("Mob") : null;
        heldBy = tag.hasUUID("Holder") ? tag.getUUID("Holder") : null;
        knotAt = tag.contains("Knot") ? BlockPos.of(tag.getLong("Knot")) : null;
        // with no body or nothing to hold it, the rope snaps on its first tick
        if (savedBody == null && savedMob == null || heldBy == null && knotAt == null) {
            fromSave = true;
            return;
        }

        // DATA_BODY stays -1 until restore resolves a key. Having a mob key is what marks a rope
        // as living.
        restoring = true;
        living = savedMob != null;
        entityData.set(DATA_PART, tag.getInt("Part"));
        entityData.set(DATA_OFFSET, new Vector3f(tag.getFloat("Ox"), tag.getFloat("Oy"), tag.getFloat("Oz")));
        // The saved length is restored as is, without clamping.
        entityData.set(DATA_LENGTH, tag.getFloat("Length"));
        tieEnd = tag.getBoolean("TieEnd");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the server writes rope data.
        if (!(level() instanceof ServerLevel sl)) return;

        UUID body = savedBody;
        UUID mob = savedMob;
        // While still restoring, the unresolved keys are written back unchanged.
        if (!restoring) {
            // a dead body saves by its record's key, a living mob by its uuid
            SharedBodies.Body b = SharedBodies.body(sl, body());
            Entity e = sl.getEntity(body());
            // A dead body saves its record's key and a living mob its uuid. A rope on a living
            // player saves neither, so on load it takes the fromSave path and snaps.
            body = !living && b != null && b.record != null ? b.record.key : null;
            mob = living && e instanceof Mob ? e.getUUID() : null;
        }
        if (body != null) tag.putUUID("Body", body);
        if (mob != null) tag.putUUID("Mob", mob);
        if (heldBy != null) tag.putUUID("Holder", heldBy);
        if (knotAt != null) tag.putLong("Knot", knotAt.asLong());
        tag.putInt("Part", part());
        Vector3f o = offset();
        tag.putFloat("Ox", o.x);
        tag.putFloat("Oy", o.y);
        tag.putFloat("Oz", o.z);
        tag.putFloat("Length", length());
        // Written only when true, because a missing tag reads back as false.
        if (tieEnd) tag.putBoolean("TieEnd", true);
    }
}
