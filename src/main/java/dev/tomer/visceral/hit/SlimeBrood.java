/*
 * Holds a splittable slime that is dying on the server in a negative deathTime hold, and records
 * the brood already cut free as a bit mask in the slime's persistent data. During the hold, each
 * qualifying cut spawns one half-size child from the brood slot facing the attacker. Each change
 * of state goes to tracking clients as a SlimeBroodPacket with a stage byte. tick counts the hold
 * down and hands the slime back to the vanilla death. beforeSplit, onJoin and afterSplit must run
 * in that order around the vanilla split, and they share the static releasing record that caps and
 * launches the children joining the level.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.SlimeBroodPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.phys.Vec3;

/**
 * A dying slime that can split is held instead of dying at once: it is frozen with a negative
 * {@code deathTime} for 60-100 ticks, and cutting it during that time frees its brood one by one.
 * When the hold runs out it drops back into the vanilla death, and whatever is still inside
 * comes out in the vanilla split.
 */
public final class SlimeBrood {
    /** Slime types that are held when they die. */
    public static final TagKey<EntityType<?>> HELD = TagKey.create(Registries.ENTITY_TYPE, Visceral.id("slime_brood"));
    /** Bit mask of the brood already cut free; its presence marks a held slime. */
    private static final String FREED = "visceral_brood";

    private SlimeBrood() {}

    /** The slime sits in its held death: negative {@code deathTime} and a brood mask. */
    public static boolean isHeld(LivingEntity entity) {
        // All three tests are needed, because a negative deathTime alone or the key alone does not
        // count; contains only checks for the key, so a mask of 0 still marks a held slime.
        return entity instanceof Slime && entity.deathTime < 0 && entity.getPersistentData().contains(FREED);
    }

    /** Marks a slime as swallowed; it releases no brood. */
    public static void swallowed(Slime slime) {
        // holds reads this flag in onDeath and beforeSplit reads it before the split, so it must
        // be set before the death to stop the hold and before the split to keep every child out.
        slime.getPersistentData().putBoolean(SWALLOWED, true);
    }

    public static boolean wasSwallowed(Slime slime) {
        return slime.getPersistentData().getBoolean(SWALLOWED);
    }

    /**
     * Every test must pass for the slime to be held: damage that bypasses invulnerability and fire
     * damage always lead to the plain vanilla death, and a slime with a pending burst is left to
     * SlimeBurst.
     */
    private static boolean holds(Slime slime, DamageSource source) {
        return !wasSwallowed(slime)
                && VisceralConfig.setting(VisceralConfig.COMMON.slimeBrood)
                && SlimeSplit.splits(slime)
                && slime.getType().is(HELD)
                && !MobBlacklist.listed(slime)
                && !SlimeBurst.isBursting(slime)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                // a slime killed by fire is not held
                && !source.is(DamageTypeTags.IS_FIRE);
    }

    // after every other handler; cancelled deaths are left alone
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // The deathTime < 0 test stops an already held slime from being held again and having its
        // hold length reset.
        if (event.isCanceled() || !(event.getEntity() instanceof Slime slime)
                || slime.level().isClientSide() || slime.deathTime < 0 || !holds(slime, event.getSource())) {
            return;
        }
        // hold for a length taken from the slime's uuid, so clients agree on it
        slime.deathTime = -SlimeSplit.holdTicks(SlimeSplit.seed(slime.getUUID()));
        slime.getPersistentData().putInt(FREED, 0); // no brood freed yet
        // a fresh hold starts without a cut cooldown
        slime.getPersistentData().remove(LAST_CUT);
        // Stage 0 tells trackers that the hold has started, with the seed, the remaining ticks and
        // an empty mask.
        VisceralNetwork.sendToTrackers(slime, packet(slime, (byte) 0));
    }

    /**
     * Builds a packet from the current state: the seed, the remaining hold ticks as the negation
     * of deathTime, and the freed mask. The direction is left at zero because only cuts send one.
     */
    private static SlimeBroodPacket packet(Slime slime, byte stage) {
        return new SlimeBroodPacket(slime.getId(), stage, SlimeSplit.seed(slime.getUUID()),
                -slime.deathTime, slime.getPersistentData().getInt(FREED), 0, 0, 0);
    }

    /** A player who starts tracking a held slime is sent its hold state. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Slime slime && isHeld(slime)
                && event.getEntity() instanceof ServerPlayer player) {
            // A player who arrives mid-hold also gets stage 0, but with the current remaining
            // ticks and freed mask rather than those of a fresh hold.
            VisceralNetwork.sendTo(player, packet(slime, (byte) 0));
        }
    }

    /** Remaining hold ticks at which trackers are told that the tear begins. */
    private static final int LULL_CRY_AT = 14;
    /** At or below this many remaining hold ticks the brood can no longer be cut free. */
    private static final int TEAR_AT = 14;

    /** Counts the hold down: announces the tear and ends the hold. */
    public static void tick(Slime slime) {
        // Example: deathTime -65 gives 65 left; as deathTime rises toward zero, trackers get stage
        // 1 when 14 are left, and the hold ends at 1.
        int left = -slime.deathTime; // ticks left in the hold
        if (left == LULL_CRY_AT) {
            VisceralNetwork.sendToTrackers(slime, packet(slime, (byte) 1));
        }
        // Without this jump, deathTime would carry on up from 0 through the whole vanilla
        // countdown after the hold.
        if (left == 1) {
            // hold over: jump to the last tick of the vanilla death, where the split happens
            slime.deathTime = 19;
        }
    }

    /**
     * Called just before the vanilla split: sets up how many of the vanilla children may join
     * the level and how they leave the parent.
     */
    public static void beforeSplit(Slime slime) {
        // Only a dying slime on the server that is big enough to split gets a Release; in any
        // other case releasing is left untouched.
        if (slime.level().isClientSide() || !slime.isDeadOrDying() || !SlimeSplit.splits(slime)) return;
        // a swallowed slime lets no child out
        if (wasSwallowed(slime)) {
            // A left count of 0 makes onJoin cancel every child of this parent.
            releasing = new Release(slime, 0, null);
            return;
        }
        long seed = SlimeSplit.seed(slime.getUUID());
        // a burst lets its survivors out, thrown along the burst
        var burst = SlimeBurst.of(slime);
        if (burst != null) {
            slime.getRandom().setSeed(seed);
            // burst.alive() was set when the burst fired, so only that many children join, each
            // thrown along burst.way().
            releasing = new Release(slime, burst.alive(), burst.way());
            return;
        }
        // With no mask the slime was never held, so the vanilla split runs with no cap.
        if (!slime.getPersistentData().contains(FREED)) return; // not a held slime
        // seed the split from the uuid
        slime.getRandom().setSeed(seed);
        // all children if none were cut free, otherwise the ones still inside
        int freed = Integer.bitCount(slime.getPersistentData().getInt(FREED));
        // Example: a brood of 4 with mask 0b0101 has 2 freed, so 2 more may join. A mask of 0
        // gives Integer.MAX_VALUE, which leaves the vanilla split uncapped.
        releasing = new Release(slime, freed == 0 ? Integer.MAX_VALUE : SlimeSplit.broodCount(seed) - freed, null);
    }

    /**
     * Used by SlimeBurst to size the surviving brood. A slime with no mask counts its whole brood,
     * since a missing int reads as 0. Example: a brood of 3 with mask 0b010 leaves 2.
     */
    static int stillInside(Slime slime) {
        if (!SlimeSplit.splits(slime)) return 0;
        return SlimeSplit.broodCount(SlimeSplit.seed(slime.getUUID()))
                - Integer.bitCount(slime.getPersistentData().getInt(FREED));
    }

    /** The split in progress, if any. */
    private static @Nullable Release releasing;

    /** Which parent is splitting, how many children may still join, and the burst direction if any. */
    private static final class Release {
        final Slime parent;
        /**
         * onJoin takes one off for each child it lets in, and cancels any further child once this
         * is 0 or below.
         */
        int left;
        // burst direction; null for a plain hop
        final @Nullable Vec3 thrown;
        Release(Slime parent, int left, @Nullable Vec3 thrown) { this.parent = parent; this.left = left; this.thrown = thrown; }
    }

    /**
     * Clears releasing only when it belongs to this slime, then has SlimeBurst forget any burst
     * kept for it.
     */
    public static void afterSplit(Slime slime) {
        if (releasing != null && releasing.parent == slime) releasing = null;
        SlimeBurst.over(slime);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // only children of the parent that is splitting right now
        Release r = releasing;
        // Runs for every entity that joins while releasing is set, so anything that is not a
        // same-typed slime other than the parent passes through untouched.
        if (r == null || !(event.getEntity() instanceof Slime child) || child == r.parent || child.getType() != r.parent.getType()) return;
        if (r.left <= 0) { event.setCanceled(true); return; } // none left to let out
        r.left--;
        // away from the parent's center
        Vec3 from = new Vec3(child.getX() - r.parent.getX(), 0, child.getZ() - r.parent.getZ());
        if (r.thrown != null) {
            // burst: thrown outward along the burst direction
            Vec3 out = from.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : from.normalize();
            // Adding the unit burst direction tilts the throw toward the blow. Example: outward
            // (1,0,0) plus burst (0,1,0) gives about (0.71,0.71,0), so each part is about 0.32 at
            // speed 0.45, and the vertical stays above the 0.30 floor.
            Vec3 way = out.add(r.thrown).normalize();
            child.setDeltaMovement(way.x * 0.45, Math.max(0.30, way.y * 0.45), way.z * 0.45);
            return;
        }
        hopOut(child, from);
    }

    private static void hopOut(Slime child, Vec3 way) {
        // A small outward push of 0.16 with a fixed upward 0.30; a zero direction falls back to
        // +x.
        Vec3 out = way.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : way.normalize();
        child.setDeltaMovement(out.x * 0.16, 0.30, out.z * 0.16);
    }

    // remaining hold ticks at the last cut; cuts come at least CUT_EVERY_TICKS apart
    private static final String LAST_CUT = "visceral_brood_cut";
    /**
     * LAST_CUT stores the remaining ticks, which only fall, so the gap since the last cut is
     * LAST_CUT minus the current remaining ticks.
     */
    private static final int CUT_EVERY_TICKS = 6;
    /** Set on a slime that was swallowed. */
    private static final String SWALLOWED = "visceral_swallowed";

    /** Cutting a held slime frees one child of its brood. */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        // Only server-side hits on a held slime count; cuts then decides by the damage source.
        if (!(event.getEntity() instanceof Slime slime) || slime.level().isClientSide() || !isHeld(slime)) return;
        if (!cuts(event.getSource())) return;
        // Any runtime failure while cutting is logged once and not passed on out of the attack
        // event.
        try {
            cutFree(slime, event.getSource());
        } catch (RuntimeException e) {
            LogOnce.warn("a slime cut open", e);
        }
    }

    /** Projectiles and indirect hits always cut; a direct hit only with a blade, chopping or piercing weapon. */
    private static boolean cuts(DamageSource source) {
        var direct = source.getDirectEntity();
        if (direct == null) return false;                                    // nothing to cut with
        // Indirect and projectile damage always cut, whatever fired them; only a direct hit is
        // checked by the weapon in the main hand.
        if (Entities.indirect(source) || source.is(DamageTypeTags.IS_PROJECTILE)) return true;
        if (direct instanceof net.minecraft.world.entity.LivingEntity chewer
                && !chewer.getMainHandItem().isEmpty()) {
            WeaponType w = WeaponType.of(chewer.getMainHandItem());
            return w == WeaponType.BLADE || w == WeaponType.CHOP || w == WeaponType.PIERCE;
        }
        // A direct entity that is not living, or one with an empty main hand, never cuts.
        return false;
    }

    private static void cutFree(Slime slime, DamageSource source) {
        var data = slime.getPersistentData();
        // the last ticks of the hold can't be cut, and cuts need a pause between them
        int left = -slime.deathTime;
        if (left <= TEAR_AT) return;
        // Example: after a cut at 50 remaining ticks, further cuts are ignored until 44 remain.
        if (data.contains(LAST_CUT) && data.getInt(LAST_CUT) - left < CUT_EVERY_TICKS) return;

        long seed = SlimeSplit.seed(slime.getUUID());
        int count = SlimeSplit.broodCount(seed);
        int freed = data.getInt(FREED);

        // the child nearest the side the attacker is on
        Vec3 from = source.getDirectEntity().getEyePosition().subtract(slime.getBoundingBox().getCenter());
        Vec3 way = from.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : from.normalize();
        // nearest picks the unfreed slot whose grid offset points furthest along this horizontal
        // direction.
        int index = SlimeSplit.nearest(count, freed, way.x, way.z);
        if (index < 0) return; // all freed already

        // a half size child
        Slime child = Entities.create(slime.getType(), slime.level());
        if (child == null) return;
        // it takes the parent's flags
        if (slime.isPersistenceRequired()) child.setPersistenceRequired();
        child.setCustomName(slime.getCustomName());
        child.setNoAi(slime.isNoAi());
        child.setInvulnerable(slime.isInvulnerable());
        // Integer halving: size 4 gives 2, and size 3 gives 1.
        child.setSize(slime.getSize() / 2, true);
        // placed at the cut side of the parent
        double reach = slime.getBbWidth() * 0.5;
        // Half the parent's width along the cut direction puts the child on the parent's edge that
        // faces the attacker.
        child.moveTo(slime.getX() + way.x * reach, slime.getY() + 0.2, slime.getZ() + way.z * reach,
                slime.getRandom().nextFloat() * 360f, 0);
        // blocked there: use its slot in the brood instead
        if (!slime.level().noCollision(child)) {
            // The fallback is the slot's offset from SlimeSplit.home, scaled by the parent's size.
            double[] home = SlimeSplit.home(index, slime.getSize());
            child.moveTo(slime.getX() + home[0], slime.getY() + 0.5, slime.getZ() + home[1], child.getYRot(), 0);
        }
        hopOut(child, new Vec3(way.x, 0, way.z));
        // If the level refuses the child, nothing is recorded, so the mask and the cooldown stay
        // as they were and a later cut can free the same slot.
        if (!slime.level().addFreshEntity(child)) return;

        // Once its bit is set, the slot is skipped by nearest and subtracted by stillInside and
        // beforeSplit.
        freed |= 1 << index;
        data.putInt(FREED, freed);
        data.putInt(LAST_CUT, left);
        VisceralNetwork.sendToTrackers(slime, new SlimeBroodPacket(slime.getId(), (byte) 2,
                seed, left, freed, (float) way.x, (float) way.y, (float) way.z));
        // all of the brood is out: skip ahead to the tear
        if (java.lang.Integer.bitCount(freed) >= count) slime.deathTime = -TEAR_AT;
    }
}
