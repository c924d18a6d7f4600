/*
 * Server-side fall gore is driven by three event handlers that must fire in priority order.
 * onFallFirst (HIGHEST) records the fall distance and pose under the current game tick. onHurt
 * (HIGH) multiplies fall damage by FallCurve's factor for that height. onDamage (LOWEST) hands
 * surviving fall damage to landed, which picks the part and marks, wounds, pools, sounds and
 * notifies trackers. RAW, REPORTED and LAST are synchronized maps keyed by entity. They let these
 * events and noteReported share one tick's state, and let landed ignore repeats within ONE_LANDING
 * ticks.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.blood.BloodPools;
import dev.tomer.visceral.blood.SkinBlood;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.FallGorePacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The gore of a landing: scales fall damage by the configured curve, and on a hard landing
 * wounds the part that took it, spreads a blood pool, plays the impact sounds and tells the
 * tracking clients.
 *
 * <p>Skipped: spectators, {@link MobBlacklist}ed mobs, drops below
 * {@link FallContact#MIN_HEIGHT}, and a victim already gored this landing. A lethal landing
 * gets no wound and no packet.
 */
public final class FallImpacts {

    /** One landing's result, with the tick it happened on. */
    public record Impact(BodyRegion region, Vec3 point, double height, float damage,
                         float severity, boolean bled, boolean lethal, long tick) { }

    /** A part reported hurt, with the tick it was reported on. */
    private record Reported(BodyRegion region, long tick) { }

    /** The fall distance and pose read when the fall fired, with its tick. */
    private record Raw(float distance, long tick, boolean lying) { }

    /**
     * Holds the last gored landing per entity; landed reads it to return the earlier impact
     * instead of goring twice.
     */
    private static final Map<LivingEntity, Impact> LAST = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Filled by noteReported and read by landed only while the report is at most REPORT_TICKS old.
     */
    private static final Map<LivingEntity, Reported> REPORTED = Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Filled by onFallFirst. height and landed trust an entry only when its tick equals the
     * current game tick.
     */
    private static final Map<LivingEntity, Raw> RAW = Collections.synchronizedMap(EntityKeys.weakMap());

    private FallImpacts() { }

    /** Whether fall gore is on; true while the config isn't loaded. */
    public static boolean on() {
        try {
            // An IllegalStateException from the config read is taken as not loaded, so gore
            // defaults to on.
            return (Boolean) VisceralConfig.setting(VisceralConfig.COMMON.fallGore);
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    /** The fall damage curve for this faller: the player setting for a player, the mob setting otherwise. */
    public static double curve(LivingEntity e) {
        try {
            return (Double) VisceralConfig.setting(e instanceof Player
                    ? VisceralConfig.COMMON.playerFallDamageCurve : VisceralConfig.COMMON.fallDamageCurve);
        } catch (IllegalStateException notLoaded) {
            // The fallback values match FallCurve's defaults, so an unloaded config gives the same
            // curves as the defaults.
            return e instanceof Player ? FallCurve.PLAYER_DEFAULT : FallCurve.MOB_DEFAULT;
        }
    }

    /** Stores the fall's distance and pose on the server, so later events this tick can read them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFallFirst(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (!e.level().isClientSide()) {
            // The distance and pose are captured at HIGHEST priority, before later handlers can
            // change the event or the entity's live fall distance.
            RAW.put(e, new Raw(event.getDistance(), e.level().getGameTime(), lying(e)));
        }
    }

    /** Multiplies fall damage by the curve's factor for the fall's height. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        // Only positive, server-side damage carrying the fall tag is scaled; every other hurt
        // event passes untouched.
        if (e.level().isClientSide() || event.getAmount() <= 0.0F
                || !event.getSource().is(DamageTypeTags.IS_FALL)) {
            return;
        }
        LogOnce.guard("a fall's curve", () -> {
            // height reads the distance stored this tick by onFallFirst, so the curve uses the
            // same drop the landing will.
            double f = FallCurve.factor(height(e), curve(e));
            // The factor is never below 1, so the check only skips the write when the curve leaves
            // damage unchanged.
            if (f > 1.0) {
                event.setAmount((float) (event.getAmount() * f));
            }
        });
    }

    /** Ticks within which a second landing counts as the same one. */
    static final int ONE_LANDING = 10;

    /** Whether the body lies: downed, crippled, swimming, sleeping or crawling. */
    static boolean lying(LivingEntity e) {
        // Any one of these states counts as lying, and landed turns it into a torso landing when
        // no part was reported.
        return Knockdowns.isDowned(e) || Crippled.isCrippled(e)
                || e.hasPose(Pose.SWIMMING) || e.hasPose(Pose.SLEEPING) || Combat.isCrawling(e);
    }

    /** Ticks for which a reported part still counts for a landing. */
    static final int REPORT_TICKS = 20;

    /**
     * The fall's height: the stored distance when it was stored this tick, else the live fall
     * distance; scaled for bodies larger than normal.
     */
    static double height(LivingEntity e) {
        Raw raw = RAW.get(e);
        // A stored distance from an earlier tick is ignored and the live fallDistance is used
        // instead.
        float d = raw != null && raw.tick() == e.level().getGameTime() ? raw.distance() : e.fallDistance;
        double s = BodySize.scale(e);
        // Bodies at or below normal scale use the raw distance; only larger bodies pass through
        // SizeMath.hurtingFall.
        return s > 1.0 ? SizeMath.hurtingFall(d, s) : d;
    }

    /** Runs the landing for fall damage that went through. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity e = event.getEntity();
        // At LOWEST priority a cancel from any earlier handler is already set, so cancelled fall
        // damage never gores.
        if (event.isCanceled() || e.level().isClientSide() || event.getAmount() <= 0.0F
                || !event.getSource().is(DamageTypeTags.IS_FALL)) {
            return;
        }
        // A blow at least equal to the current health counts as lethal, so landed skips the wound
        // and the packet.
        float amount = event.getAmount();
        LogOnce.guard("a hard landing",
                () -> landed(e, null, height(e), amount, amount >= e.getHealth()));
    }

    /** Notes a part reported hurt, for a landing within {@link #REPORT_TICKS} to use. */
    public static void noteReported(LivingEntity e, BodyRegion region) {
        // A null part or a client-side call is ignored, so REPORTED only ever holds server
        // reports.
        if (region != null && !e.level().isClientSide()) {
            REPORTED.put(e, new Reported(region, e.level().getGameTime()));
        }
    }

    /**
     * Delivers a landing's gore. With {@code reported} null, a recently reported part or the
     * landing's pose picks the part. Returns the impact, the earlier one when this landing was
     * already gored, or null when skipped.
     */
    @Nullable
    public static Impact landed(LivingEntity e, @Nullable BodyRegion reported, double height,
                                float damage, boolean lethal) {
        // A non-server level, a non-finite or short drop, a spectator, a blacklisted mob or
        // disabled gore all return null before any map is read or written.
        if (!(e.level() instanceof ServerLevel level)
                || !Double.isFinite(height) || height < FallContact.MIN_HEIGHT
                || e.isSpectator() || MobBlacklist.listed(e) || !on()) {
            return null;
        }
        long now = level.getGameTime();
        Impact prior = LAST.get(e);
        // The now >= check rejects a stored tick from the future. Example: a prior landing at tick
        // 100 is returned at tick 105, but tick 110 gores anew.
        if (prior != null && now >= prior.tick() && now - prior.tick() < ONE_LANDING) {
            return prior; // already gored this landing
        }
        if (reported == null) {
            Reported rep = REPORTED.get(e);
            // The window is inclusive: a report at tick 100 still counts at tick 120 but not at
            // 121.
            if (rep != null && now >= rep.tick() && now - rep.tick() <= REPORT_TICKS) {
                reported = rep.region();
            }
        }
        // The pose stored at the fall this tick, else the live pose.
        Raw raw = RAW.get(e);
        // The pose stored at the fall is preferred because the pose may change between the fall
        // event and this damage.
        boolean lying = raw != null && raw.tick() == now ? raw.lying() : lying(e);
        FallContact.Landing how = FallContact.landing(lying, e.isFallFlying());
        // An unreported upright landing takes the leg Combat names, when it names one.
        BodyRegion put = Combat.regionOf(e);
        // Combat's leg is only used when nothing was reported and the landing is upright; any
        // other case defers to FallContact.region with a random side.
        BodyRegion region = reported == null && how == FallContact.Landing.UPRIGHT && put != null && put.isLeg()
                ? put : FallContact.region(reported, how, e.getRandom().nextBoolean());
        Vec3 point = FallContact.point(e.getBoundingBox(), region, e.yBodyRot);
        float severity = FallContact.severity(height);

        boolean bled = false;
        if (!lethal && e.isAlive()) {
            if (severity > 0.0F) {
                // Marked slightly above the ground point, on the skin.
                Vec3 skin = point.add(0.0, Math.min(0.15, e.getBbHeight() * 0.05), 0.0);
                // The upward normal marks the skin as if struck from below.
                bled = SkinBlood.contactWound(e, skin, new Vec3(0.0, 1.0, 0.0), severity) != null;
            }
            float bleed = FallContact.bleed(height);
            if (bleed > 0.0F) {
                // The or-assign keeps bled true when either the skin mark or the part wound
                // reported blood.
                bled |= Combat.contactWound(e, region, bleed);
            }
        }

        // A pool only when the victim has a blood colour and isn't in water.
        float pool = FallContact.pool(height);
        // A negative colour means no blood, so such bodies leave no pool.
        int colour = WeaponBlood.bloodOf(e);
        if (pool > 0.0F && colour >= 0 && !e.isInWater() && SkinBlood.active()) {
            BloodPools.spread(level, e.position(), e.getBbWidth(), pool, colour, SkinBlood.idOf(e), e.getId());
        }

        sounds(level, e, point, height);
        if (!lethal) {
            // The part is sent as its ordinal in one byte, and the height is capped at 512 before
            // the float cast.
            VisceralNetwork.sendToTrackers(e, new FallGorePacket(e.getId(), (byte) region.ordinal(),
                    point.x, point.y, point.z, (float) Math.min(height, 512.0)));
        }

        // Stored even for lethal landings, so a second landing event within ONE_LANDING ticks
        // returns this same impact.
        Impact impact = new Impact(region, point, height, damage, severity, bled, lethal, now);
        LAST.put(e, impact);
        return impact;
    }

    private static void sounds(ServerLevel level, LivingEntity e, Vec3 at, double height) {
        // Each sound's volume comes from FallContact, and a zero volume skips playing it; the
        // pitches are jittered by the entity's random.
        float thud = FallContact.thud(height);
        if (thud > 0.0F) {
            level.playSound(null, at.x, at.y, at.z, VisceralSounds.get("body.thud"), SoundSource.NEUTRAL,
                    thud, 0.65F + e.getRandom().nextFloat() * 0.15F);
        }
        // Bone cracks only for flesh bodies; from 15 blocks a bone sound joins the crack.
        float crack = FallContact.crack(height);
        if (crack > 0.0F && Materials.of(e).isFlesh()) {
            level.playSound(null, at.x, at.y, at.z, VisceralSounds.get("body.crack"), SoundSource.NEUTRAL,
                    crack, 0.7F + e.getRandom().nextFloat() * 0.2F);
            // The bones sound plays only inside the crack branch, so a non-flesh body never gets
            // it even from 15 blocks.
            if (height >= 15.0) {
                level.playSound(null, at.x, at.y, at.z, VisceralSounds.get("hero.bones"), SoundSource.NEUTRAL,
                        crack * 0.8F, 0.85F + e.getRandom().nextFloat() * 0.2F);
            }
        }
    }

    /** The last landing gored for this entity, if any. */
    @Nullable
    public static Impact last(LivingEntity e) {
        return LAST.get(e);
    }

    /**
     * Empties all three maps, dropping every stored landing, report and raw fall.
     */
    public static void clear() {
        LAST.clear();
        REPORTED.clear();
        RAW.clear();
    }
}
