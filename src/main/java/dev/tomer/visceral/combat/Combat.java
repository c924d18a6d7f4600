/*
 * The body-damage state of every living entity, and the handlers that change it. Lost limbs, cut
 * levels and broken legs live in the entity's persistent data, so they are saved with it; bleeds,
 * limps, limb hurt and the last blow's multiplier live in STATES for the server's run. onHurt
 * locates each blow on a region (LOCATED), scales its damage by where it landed and notes a head
 * broken by it; ServerHitEvents then hands the judged blow to onDamage and onArmorHit, which open
 * bleeds, hurt, break and sever limbs. The server tick bleeds, lets limps run out, mends limb hurt
 * with health and sets the gait's speed. Every change to limbs goes to trackers as a LimbPacket,
 * whose client side stores its copy here through setClientLost, setClientLame and setClientCuts.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.HardForm;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.DamageKind;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.LsoCompat;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.BrainCase;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.GunShots;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.PartHits;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.net.LimbPacket;
import dev.tomer.visceral.net.SeverPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.size.GiantBlasts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

/**
 * Where a body was hit and what it kept: lost and cut limbs, broken legs, bleeding wounds and
 * limps, on the server and as the client's copy.
 */
public final class Combat {

    /** Damage a bleeding wound deals. */
    public static final ResourceKey<DamageType> BLEEDING = type("bleeding");
    /** Damage of a hero's beam. */
    public static final ResourceKey<DamageType> HERO_BEAM = type("hero_beam");
    /** Damage of a hero's blows and blasts. */
    public static final ResourceKey<DamageType> HERO_FORCE = type("hero_force");
    /** Damage of a body landing on another. */
    public static final ResourceKey<DamageType> LANDED_ON = type("landed_on");
    /** Damage of a flying body running into another. */
    public static final ResourceKey<DamageType> BODY_IMPACT = type("body_impact");
    /** Entity types that never bleed. */
    public static final TagKey<EntityType<?>> NO_BLEED =
        TagKey.create(Registries.ENTITY_TYPE, Ids.of("visceral", "no_bleed"));

    // persistent-data keys, also listed by Revival as the wounds a raised body keeps
    static final String LOST = "visceral_lost_limbs";
    static final String CUTS = "visceral_limb_cuts";
    static final String RUINED = "visceral_legs_ruined";
    static final String PICKUP = "visceral_pickup_was";

    /** The four limb bits of a lost mask; bits 4-6 above them count a many-legged body's lost legs. */
    static final int LIMBS = 0xF;
    /** Reported cuts are believed out to this range, or the longer one from a sender who struck. */
    static final double SEVER_RANGE = 8.0, SEVER_STRUCK_RANGE = 12.0;
    /** A reported cut counts as struck by the sender when their blow is this recent, in ticks. */
    static final int STRUCK_TICKS = 60;
    /** What pulling an arrow out costs, and the wound it leaves. */
    static final float PULL_HURT = 1.0f, PULL_WOUND = 2.0f;
    /** The force a blow needs to reach the brain, by what dealt it (bullet, arrow or spear, axe, sword). */
    static final float BRAIN_BULLET = 4f, BRAIN_PIERCE = 6f, BRAIN_CHOP = 7f, BRAIN_BLADE = 10f;
    /** A melee blow reaches the brain only with this share of the target's health behind it. */
    static final float BRAIN_MELEE_SHARE = 0.6f;

    private static final UUID GAIT_SPEED = UUID.fromString("0b8f4e1a-52c7-4d3e-9a61-7c2d90e4b315");

    /** A bleeding wound: health a second, and the game time it clots at, -1 for never. */
    record Bleed(BodyRegion region, float rate, long clotAt) {}

    /** The blow located on an entity, and the tick it was located at. */
    record Located(long tick, HitInfo hit, @Nullable BodyRegion region) {}

    /** What a body felt of a blow through its armour; bruise when the armour kept the flesh whole. */
    record Felt(long tick, float amount, boolean bruise) {}

    /** Server-side wound state of one entity. */
    static final class State {
        final List<Bleed> bleeds = new ArrayList<>();
        /** Game time each leg limps until, by limb index. */
        final long[] limpUntil = new long[4];
        /** Hurt of each limb as a share of its break bar, by limb index. */
        final float[] hurt = new float[4];
        double multiplier = 1;
        boolean stumbled, footingLost, headBroken;
        float lastHealth = -1, regained;
    }

    private static final Map<LivingEntity, State> STATES = Collections.synchronizedMap(EntityKeys.weakMap());
    private static final Map<LivingEntity, Located> LOCATED = Collections.synchronizedMap(EntityKeys.weakMap());
    /** A region hurtAt forces on the blow it deals. */
    private static final Map<LivingEntity, BodyRegion> FORCED = Collections.synchronizedMap(EntityKeys.weakMap());
    private static final Map<LivingEntity, Felt> ARMOUR_FORCE = Collections.synchronizedMap(EntityKeys.weakMap());
    /** Players this class put in the crawling pose. */
    private static final Map<Player, Boolean> CRAWL_POSED = Collections.synchronizedMap(EntityKeys.weakMap());
    /** The client's copy, from packets: lost mask, lame mask, packed cuts. */
    private static final Map<Entity, int[]> CLIENT = EntityMaps.weakIdentity();

    private Combat() {
    }

    private static ResourceKey<DamageType> type(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Visceral.id(name));
    }

    private static State state(LivingEntity e) {
        return STATES.computeIfAbsent(e, k -> new State());
    }

    private static long now(Entity e) {
        return e.level().getGameTime();
    }

    // ---- reading the body --------------------------------------------------------------------

    /** The lost-limb mask: {@link BodyRegion#bit()} per lost limb, and a many-legged body's lost-leg count in bits 4-6. */
    public static int lostLimbs(Entity e) {
        if (e.level().isClientSide()) {
            int[] c = CLIENT.get(e);
            return c == null ? 0 : c[0];
        }
        return e.getPersistentData().getInt(LOST);
    }

    /** The four limbs' cut levels, packed as {@link LimbCut#pack} does. */
    public static int cutsPacked(Entity e) {
        if (e.level().isClientSide()) {
            int[] c = CLIENT.get(e);
            return c == null ? LimbCut.PACKED_WHOLE : c[2];
        }
        CompoundTag tag = e.getPersistentData();
        return tag.contains(CUTS) ? tag.getInt(CUTS) : LimbCut.PACKED_WHOLE;
    }

    /** How much of the limb is left, on the 0..16 scale; head and torso are always whole. */
    public static int cutLevel(Entity e, BodyRegion region) {
        return region.isLimb() ? LimbCut.level(cutsPacked(e), region.limbIndex()) : LimbCut.WHOLE;
    }

    /** The limbs the body stands on that are broken but still on it. */
    public static int ruinedLegs(Entity e) {
        return e.level().isClientSide() ? 0 : e.getPersistentData().getInt(RUINED);
    }

    /** Broken limbs that still hang on, which can carry no weight. */
    public static int lameLegs(Entity e) {
        if (e.level().isClientSide()) {
            int[] c = CLIENT.get(e);
            return c == null ? 0 : c[1];
        }
        return ruinedLegs(e) & ~lostLimbs(e) & LIMBS;
    }

    /** The lost mask with the limbs cut too short to stand on counted as lost. */
    public static int gaitMask(Entity e) {
        int lost = lostLimbs(e) & LIMBS;
        int cuts = cutsPacked(e);
        return lost == 0 && cuts == LimbCut.PACKED_WHOLE ? 0 : Gait.footing(BodyPlans.forEntity(e), lost, cuts);
    }

    /** Whether the body is down on the ground for want of legs. */
    public static boolean isCrawling(Entity e) {
        return BodyPlans.gait(e).crawls();
    }

    /** How the cut legs make a two-legged body stand. */
    public static Stumps.Stance stance(Entity e) {
        if (BodyPlans.forEntity(e) != BodyPlan.BIPED) return Stumps.Stance.NONE;
        return Stumps.of(cutLevel(e, BodyRegion.LEFT_LEG), cutLevel(e, BodyRegion.RIGHT_LEG),
            e.getBbHeight() * Stumps.LEG_SHARE);
    }

    /** {lost mask, packed cuts}, as a body record keeps them. */
    public static int[] limbState(Entity e) {
        return new int[] {lostLimbs(e), cutsPacked(e)};
    }

    /** Whether the hand is gone: its arm lost or cut above the hand. */
    public static boolean handLost(LivingEntity e, InteractionHand hand) {
        boolean right = (e.getMainArm() == HumanoidArm.RIGHT) == (hand == InteractionHand.MAIN_HAND);
        BodyRegion arm = right ? BodyRegion.RIGHT_ARM : BodyRegion.LEFT_ARM;
        return (lostLimbs(e) & arm.bit()) != 0 || LimbCut.handGone(cutLevel(e, arm));
    }

    /** Whether the body's wounds are tracked at all: not left alone, not bodiless, players only with player injuries. */
    public static boolean affected(Entity e) {
        return e instanceof LivingEntity && !MobBlacklist.listed(e) && !BodyPlans.noBody(e)
            && (!(e instanceof Player) || VisceralConfig.setting(VisceralConfig.COMMON.playerInjuries));
    }

    /** The leg's break bar: the material's share of what a body this size holds. */
    public static float legBar(LivingEntity e, CreatureMaterial mat) {
        return mat.limbBar(LegStrength.sizeHealth(e.getBbWidth(), e.getBbHeight()));
    }

    // ---- the blow being judged ---------------------------------------------------------------

    @Nullable
    private static Located located(LivingEntity e) {
        Located l = LOCATED.get(e);
        return l != null && l.tick() == now(e) ? l : null;
    }

    /** The region this tick's blow landed on, or null. */
    @Nullable
    public static BodyRegion regionOf(LivingEntity e) {
        Located l = located(e);
        return l == null ? null : l.region();
    }

    /** This tick's blow, or null. */
    @Nullable
    public static HitInfo hitOf(LivingEntity e) {
        Located l = located(e);
        return l == null ? null : l.hit();
    }

    /** The damage multiplier the last blow was scaled by for where it landed. */
    public static double lastMultiplier(LivingEntity e) {
        State s = STATES.get(e);
        return s == null ? 1 : s.multiplier;
    }

    /** Armour reports what the body felt of a blow this tick. */
    public static void armourFelt(LivingEntity e, double amount, boolean bruise) {
        ARMOUR_FORCE.put(e, new Felt(now(e), (float) amount, bruise));
    }

    /** Whether armour turned this tick's blow into a bruise. */
    public static boolean deflected(LivingEntity e) {
        Felt f = ARMOUR_FORCE.get(e);
        return f != null && f.tick() == now(e) && f.bruise();
    }

    /** Whether a head blow only went through the face and never into the skull. */
    public static boolean faceOnly(LivingEntity e, HitInfo hit) {
        BodyRegion r = regionOf(e);
        return (r != null ? r : BodyRegion.classify(e, hit)) == BodyRegion.HEAD && !BrainCase.reached(e, hit);
    }

    /** Whether the blow got into the brain with the force it takes; such a blow kills. */
    public static boolean brainHit(LivingEntity e, HitInfo hit, @Nullable BodyRegion region) {
        if (region != BodyRegion.HEAD || !VisceralConfig.setting(VisceralConfig.COMMON.brainShots)) return false;
        if (e instanceof Player && !(VisceralConfig.setting(VisceralConfig.COMMON.brainShotsOnPlayers)
            && VisceralConfig.setting(VisceralConfig.COMMON.playerInjuries))) return false;
        float need;
        if (GunShots.isBullet(hit.kind(), hit.projectileSpeed(), null)) need = BRAIN_BULLET;
        else if (hit.kind() == HitKind.PROJECTILE || hit.weapon() == WeaponType.PIERCE) need = BRAIN_PIERCE;
        else if (hit.weapon() == WeaponType.CHOP) need = BRAIN_CHOP;
        else if (hit.weapon() == WeaponType.BLADE) need = BRAIN_BLADE;
        else return false;
        need *= (float) (double) VisceralConfig.setting(VisceralConfig.COMMON.brainShotForce) * Sustain.head(e);
        if (hit.damage() < need) return false;
        if (hit.kind() == HitKind.MELEE && hit.damage() < e.getMaxHealth() * BRAIN_MELEE_SHARE * Sustain.head(e)) return false;
        return BrainCase.reached(e, hit);
    }

    /** Whether this tick's blow broke a hard head open. */
    public static boolean headBroken(LivingEntity e) {
        State s = STATES.get(e);
        Located l = located(e);
        return s != null && l != null && s.headBroken;
    }

    /** Takes the mark that a limb the body stands on was just lost. */
    public static boolean takeFootingLost(LivingEntity e) {
        State s = STATES.get(e);
        if (s == null || !s.footingLost) return false;
        s.footingLost = false;
        return true;
    }

    /** Takes the mark that a leg just broke under the body. */
    public static boolean takeStumbled(LivingEntity e) {
        State s = STATES.get(e);
        if (s == null || !s.stumbled) return false;
        s.stumbled = false;
        return true;
    }

    // ---- bleeding ----------------------------------------------------------------------------

    /** One bit per bleeding region, at 1 << ordinal. */
    public static int bleedingMask(LivingEntity e) {
        State s = STATES.get(e);
        int mask = 0;
        if (s != null) synchronized (s) {
            for (Bleed b : s.bleeds) mask |= 1 << b.region().ordinal();
        }
        return mask;
    }

    public static boolean isBleeding(LivingEntity e) {
        return bleedingMask(e) != 0;
    }

    /** The region bleeding hardest, or null. */
    @Nullable
    public static BodyRegion worstBleed(LivingEntity e) {
        State s = STATES.get(e);
        Bleed worst = null;
        if (s != null) synchronized (s) {
            for (Bleed b : s.bleeds) if (worst == null || b.rate() > worst.rate()) worst = b;
        }
        return worst == null ? null : worst.region();
    }

    /** Closes every wound bleeding at the region; true when one was. */
    public static boolean stopBleedingAt(LivingEntity e, BodyRegion region) {
        State s = STATES.get(e);
        if (s == null) return false;
        synchronized (s) {
            return s.bleeds.removeIf(b -> b.region() == region);
        }
    }

    public static void stopBleeding(LivingEntity e) {
        State s = STATES.get(e);
        if (s != null) synchronized (s) {
            s.bleeds.clear();
        }
    }

    /** Opens a wound of this size at the region, as the bleed rules say; false when the body cannot bleed there. */
    static boolean wound(LivingEntity e, BodyRegion region, float amount, double multiplier) {
        if (amount <= 0 || !affected(e) || !VisceralConfig.setting(VisceralConfig.COMMON.bleeding)
            || !Materials.bleeds(e, region)) return false;
        BleedRules.Plan plan = BleedRules.of(region, amount, multiplier, e.getMaxHealth(),
            VisceralConfig.setting(VisceralConfig.COMMON.bleedRate), VisceralConfig.setting(VisceralConfig.COMMON.deepWound),
            VisceralConfig.setting(VisceralConfig.COMMON.clotSeconds), RestlessUndead.isHeadless(e));
        if (plan.rate() <= 0) return false;
        State s = state(e);
        synchronized (s) {
            s.bleeds.add(new Bleed(region, plan.rate(), plan.clots() ? now(e) + plan.clotTicks() : -1));
            s.regained = 0;
        }
        return true;
    }

    /** A wound from striking the ground; true when it bleeds. */
    public static boolean contactWound(LivingEntity e, BodyRegion region, float bleed) {
        return wound(e, region, bleed, 1.0);
    }

    /** An arrow pulled out of a body hurts and leaves a wound where it was. */
    public static void arrowPulled(LivingEntity host, Player by, @Nullable BodyRegion region) {
        if (!host.isAlive()) return;
        host.hurt(by == host ? host.damageSources().generic() : host.damageSources().playerAttack(by), PULL_HURT);
        wound(host, region == null ? BodyRegion.TORSO : region, PULL_WOUND, 1.0);
    }

    // ---- limbs -------------------------------------------------------------------------------

    /**
     * Cuts the limb down to {@code level}; at {@link LimbCut#LOST_AT} or below it is lost. False
     * when the limb is already lost or already this short.
     */
    public static boolean cutLimb(LivingEntity e, BodyRegion region, int level) {
        if (!region.isLimb() || (lostLimbs(e) & region.bit()) != 0) return false;
        level = Math.max(0, Math.min(LimbCut.WHOLE, level));
        if (level >= cutLevel(e, region)) return false;
        if (level <= LimbCut.LOST_AT) return lose(e, region);
        boolean footing = (gaitMask(e) & region.bit()) != 0;
        setCut(e, region, level);
        if (!footing && (gaitMask(e) & region.bit()) != 0) state(e).footingLost = true;
        if (region.isArm() && LimbCut.handGone(level)) dropHand(e, region);
        sync(e, 0);
        return true;
    }

    /** Takes the limb off whole; false when it is already gone. */
    public static boolean removeLimb(LivingEntity e, BodyRegion region) {
        return region.isLimb() && (lostLimbs(e) & region.bit()) == 0 && lose(e, region);
    }

    private static boolean lose(LivingEntity e, BodyRegion region) {
        CompoundTag tag = e.getPersistentData();
        int lost = lostLimbs(e);
        if (BodyPlans.forEntity(e) == BodyPlan.MANY_LEGGED && region.isLeg()) {
            // A many-legged body loses one of its legs at a time, counted rather than named.
            int legs = lost >> 4 & 7;
            if (legs == 7) return false;
            tag.putInt(LOST, lost & ~(7 << 4) | (legs + 1) << 4);
            state(e).footingLost = true;
            sync(e, 0);
            return true;
        }
        tag.putInt(LOST, lost | region.bit());
        setCut(e, region, 0);
        tag.putInt(RUINED, tag.getInt(RUINED) & ~region.bit());
        State s = state(e);
        s.hurt[region.limbIndex()] = 0;
        if (BodyPlans.standsOn(e, region)) s.footingLost = true;
        if (e instanceof Player p) Prosthetics.tellCripple(p, region);
        int flags = 0;
        if (region.isArm()) {
            dropHand(e, region);
            if (e instanceof Mob mob) {
                int arms = BodyRegion.LEFT_ARM.bit() | BodyRegion.RIGHT_ARM.bit();
                // Without hands a mob picks nothing up; what it could do before is kept for a regrow.
                if ((lostLimbs(e) & arms) == arms && !tag.contains(PICKUP)) {
                    tag.putBoolean(PICKUP, mob.canPickUpLoot());
                    mob.setCanPickUpLoot(false);
                }
                if (RestlessUndead.armLost(mob, region))
                    flags = region == BodyRegion.LEFT_ARM ? LimbPacket.CRAWLED_LEFT : LimbPacket.CRAWLED_RIGHT;
            }
        }
        sync(e, flags);
        return true;
    }

    private static void setCut(LivingEntity e, BodyRegion region, int level) {
        int cuts = cutsPacked(e);
        int shift = region.limbIndex() * 5;
        cuts = cuts & ~(31 << shift) | level << shift;
        if (cuts == LimbCut.PACKED_WHOLE) e.getPersistentData().remove(CUTS);
        else e.getPersistentData().putInt(CUTS, cuts);
    }

    /** What the lost or cut hand held falls from it. */
    private static void dropHand(LivingEntity e, BodyRegion arm) {
        boolean main = (arm == BodyRegion.RIGHT_ARM) == (e.getMainArm() == HumanoidArm.RIGHT);
        EquipmentSlot slot = main ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        ItemStack held = e.getItemBySlot(slot);
        if (held.isEmpty()) return;
        e.setItemSlot(slot, ItemStack.EMPTY);
        Entities.drop(e, held);
    }

    /** How much of the limb is left above {@code point}: the share of its box from the body out to there. */
    public static double remainingAt(LivingEntity e, BodyRegion region, Vec3 point) {
        List<HitShapes.WorldBox> boxes = HitShapes.boxes(e);
        if (boxes == null && (e instanceof Player || BodyRegion.isHumanoid(e))) boxes = HitShapes.manShape(e);
        if (boxes == null) return 1;
        Vector3d body = new Vector3d(e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ());
        HitShapes.WorldBox limb = null;
        for (HitShapes.WorldBox b : boxes) {
            if (b.region() == BodyRegion.TORSO) body.set(b.center());
            if (b.region() == region && (limb == null || b.half().lengthSquared() > limb.half().lengthSquared())) limb = b;
        }
        if (limb == null) return 1;
        Vector3d[] ends = LimbCut.ends(limb.center(), limb.half(), limb.rot(), body);
        return LimbCut.along(ends[0], ends[1], new Vector3d(point.x, point.y, point.z));
    }

    /** A blast wrecked this share of the region: a limb is cut down to what is left of it. */
    public static void blastWrecks(LivingEntity e, BodyRegion region, double wreck) {
        if (!region.isLimb() || wreck <= 0 || !limbLossOn(e)) return;
        CreatureMaterial mat = Materials.of(e, region);
        if (!mat.severable) return;
        cutLimb(e, region, LimbCut.quantise(1 - Math.min(1, wreck * mat.severEase)));
    }

    /** Breaks the body's frame: every limb not in {@code keep} takes {@code force} against its bar. */
    public static void breakBody(LivingEntity e, float force, int keep) {
        for (BodyRegion r : BodyRegion.values()) {
            if (r.isLimb() && (keep & r.bit()) == 0 && (lostLimbs(e) & r.bit()) == 0) strain(e, r, force);
        }
    }

    /** A mob's limb hurt as a share of its break bar. */
    public static float limbHurt(LivingEntity e, BodyRegion region) {
        State s = STATES.get(e);
        return s == null || !region.isLimb() ? 0f : Math.min(1f, s.hurt[region.limbIndex()]);
    }

    /** Eases a limb's hurt by {@code share}; a broken leg eased below its bar holds again. True when it was hurt. */
    public static boolean easeLimb(LivingEntity e, BodyRegion region, float share) {
        State s = STATES.get(e);
        if (s == null || !region.isLimb() || s.hurt[region.limbIndex()] <= 0) return false;
        float left = s.hurt[region.limbIndex()] = Math.max(0, s.hurt[region.limbIndex()] - share);
        if (left < 1 && (ruinedLegs(e) & region.bit()) != 0) {
            CompoundTag tag = e.getPersistentData();
            tag.putInt(RUINED, tag.getInt(RUINED) & ~region.bit());
            sync(e, 0);
        }
        return true;
    }

    /** Puts a blow on the limb's bar; a limb the body stands on breaks when the bar is full. */
    private static void strain(LivingEntity e, BodyRegion region, float force) {
        if (e instanceof Player || force <= 0) return;
        State s = state(e);
        int i = region.limbIndex();
        s.hurt[i] += force / Math.max(1f, Materials.of(e, region).limbBar(e.getMaxHealth()));
        if (s.hurt[i] >= 1 && BodyPlans.standsOn(e, region) && (ruinedLegs(e) & region.bit()) == 0) {
            CompoundTag tag = e.getPersistentData();
            tag.putInt(RUINED, tag.getInt(RUINED) | region.bit());
            s.stumbled = true;
            sync(e, 0);
            if (e instanceof Mob mob) Crippled.downOnRuinedLegs(mob);
        }
    }

    /** Whether limbs may come off this body at all. */
    private static boolean limbLossOn(LivingEntity e) {
        return affected(e) && VisceralConfig.setting(VisceralConfig.COMMON.limbLoss) && AdjustmentStore.limbLoss(e);
    }

    /** A client saw a limb cut; the cut stands when the sender could see and reach the body and struck or moves it. */
    public static void severFromClient(ServerPlayer sender, @Nullable Entity target, BodyRegion region, int level) {
        if (!(target instanceof LivingEntity e) || !e.isAlive() || !region.isLimb() || !limbLossOn(e)
            || level >= cutLevel(e, region)) return;
        boolean struck = e.getLastHurtByMob() == sender && e.tickCount - e.getLastHurtByMobTimestamp() <= STRUCK_TICKS;
        boolean near = LimbCut.nearEnough(sender.distanceToSqr(e), struck, SEVER_RANGE, SEVER_STRUCK_RANGE);
        if (LimbCut.believed(near, SeverPacket.sees(sender, e), struck, SeverPacket.movesBody(sender, e))) {
            cutLimb(e, region, level);
        }
    }

    // ---- healing -----------------------------------------------------------------------------

    /** Grows every limb back whole. */
    public static void regrow(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        boolean had = tag.contains(LOST) || tag.contains(CUTS) || tag.contains(RUINED);
        tag.remove(LOST);
        tag.remove(CUTS);
        tag.remove(RUINED);
        if (tag.contains(PICKUP)) {
            if (e instanceof Mob mob) mob.setCanPickUpLoot(tag.getBoolean(PICKUP));
            tag.remove(PICKUP);
        }
        State s = STATES.get(e);
        if (s != null) Arrays.fill(s.hurt, 0f);
        // A sand body's holes and a hard body's cracks grow back with the limbs.
        SandPower.mended(e);
        HardForm.mended(e);
        if (had) sync(e, LimbPacket.RESET | (e.isAlive() ? LimbPacket.MENDED : 0));
    }

    /** Closes the wounds and mends broken legs; lost limbs stay lost. */
    public static void patchUp(LivingEntity e) {
        State s = STATES.remove(e);
        CompoundTag tag = e.getPersistentData();
        if (tag.contains(RUINED)) {
            tag.remove(RUINED);
            sync(e, 0);
        }
        if (e instanceof Player p) BodyStatus.reset(p);
    }

    /** Everything back as it was: limbs, wounds and the blow being judged. */
    public static void reset(LivingEntity e) {
        regrow(e);
        patchUp(e);
        LOCATED.remove(e);
        ARMOUR_FORCE.remove(e);
    }

    // ---- handlers ----------------------------------------------------------------------------

    /** Deals damage on a chosen region, as a blow located there. */
    public static void hurtAt(LivingEntity e, BodyRegion region, DamageSource source, float amount) {
        FORCED.put(e, region);
        try {
            e.hurt(source, amount);
        } finally {
            FORCED.remove(e);
        }
    }

    /** Locates the blow, scales it for where it landed, and notes a head broken by it. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        DamageSource source = event.getSource();
        if (e.level().isClientSide() || source.is(BLEEDING) || MobBlacklist.listed(e)) return;
        HitInfo hit = ServerHitEvents.resolveWithHint(e, source, event.getAmount());
        BodyRegion region = FORCED.get(e);
        if (region == null) region = Armor.locatedRegion(e, source);
        if (region == null) {
            PartHits.Struck part = PartHits.struckAt(e);
            region = part != null ? PartHits.regionOf(e, part.part()) : BodyRegion.classify(e, hit);
        }
        LOCATED.put(e, new Located(now(e), hit, region));
        State s = state(e);
        s.multiplier = multiplier(e, hit, source, region);
        s.headBroken = false;
        if (region == null) return;
        float amount = (float) (event.getAmount() * s.multiplier);
        // An attacker's lost arms take its melee blow down: half with one gone, nothing with both.
        if (hit.kind() == HitKind.MELEE && source.getDirectEntity() instanceof LivingEntity by && by == source.getEntity()
            && BodyPlans.forEntity(by) == BodyPlan.BIPED) {
            int arms = Integer.bitCount(lostLimbs(by) & (BodyRegion.LEFT_ARM.bit() | BodyRegion.RIGHT_ARM.bit()));
            amount *= arms == 0 ? 1f : arms == 1 ? 0.5f : 0f;
        }
        CreatureMaterial mat = Materials.of(e, region);
        if (region == BodyRegion.HEAD && mat.headBreakShare > 0 && !faceOnly(e, hit)
            && hit.damage() * mat.effect(DamageKind.of(hit)) >= mat.headBreakShare * e.getMaxHealth() * Sustain.head(e)) {
            s.headBroken = true;
        }
        // A weapon blow to a limb leaves half a heart when limb hits may not kill.
        if (region.isLimb() && weaponBlow(hit) && amount >= e.getHealth()
            && !VisceralConfig.setting(VisceralConfig.COMMON.limbHitsCanKill)) {
            amount = Math.max(0, e.getHealth() - 1);
        }
        event.setAmount(amount);
    }

    private static boolean weaponBlow(HitInfo hit) {
        return hit.kind() == HitKind.MELEE || hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.HITSCAN;
    }

    /** The body-part multiplier for a weapon blow on this region, times the material's scale there. */
    static double multiplier(LivingEntity e, HitInfo hit, DamageSource source, @Nullable BodyRegion region) {
        if (region == null || !weaponBlow(hit) || !VisceralConfig.setting(VisceralConfig.COMMON.bodyPartDamage)
            || e instanceof Player && !VisceralConfig.setting(VisceralConfig.COMMON.bodyPartDamageOnPlayers)) return 1;
        VisceralConfig.Common c = VisceralConfig.COMMON;
        boolean bullet = GunShots.isBullet(hit, source);
        double torso = VisceralConfig.setting(bullet ? c.gunTorsoMultiplier : c.torsoMultiplier);
        CreatureMaterial mat = Materials.of(e, region);
        return switch (region) {
            case HEAD -> {
                double head = VisceralConfig.setting(hit.kind() == HitKind.MELEE ? c.meleeHeadMultiplier : c.headMultiplier)
                    * (bullet ? VisceralConfig.setting(c.gunHeadMultiplier) : 1.0);
                if (faceOnly(e, hit)) head = Math.max(torso, head * VisceralConfig.setting(c.faceHitShare));
                yield head * mat.headScale;
            }
            case TORSO -> torso * mat.torsoScale;
            default -> VisceralConfig.setting(c.limbMultiplier) * mat.limbScale;
        };
    }

    /**
     * The judged blow's wounds: a bleed where it cut, its weight on the limb it struck, a limb off
     * when the blow was enough to sever it, a limp from a struck leg.
     */
    public static void onDamage(LivingEntity e, HitInfo hit, @Nullable BodyRegion region, float dealt, float amount,
                                DamageSource source) {
        if (region == null) return;
        if (e instanceof Player p) {
            BodyStatus.hurt(p, region, amount);
            if (!LsoCompat.ownsLegWounds(p))
                LegCrawl.onBlow(p, hit, region, hit.damage(), GiantBlasts.striking(p), source.getSourcePosition());
        }
        if (!affected(e)) return;
        Wounded.onHit(e, region, amount);
        if (deflected(e)) return;
        DamageKind kind = DamageKind.of(hit);
        if (kind == DamageKind.CUT || kind == DamageKind.CHOP || kind == DamageKind.PIERCE) {
            wound(e, region, amount, lastMultiplier(e));
        } else if (kind == DamageKind.BLUNT && BluntBlows.punctures(e)) {
            // A spiked head punctures where a plain one only bruises.
            wound(e, region, (float) (amount * BluntBlows.punctureBleed(e)), lastMultiplier(e));
        }
        if (!region.isLimb() || (lostLimbs(e) & region.bit()) != 0) return;
        CreatureMaterial mat = Materials.of(e, region);
        float force = hit.damage() * mat.effect(kind);
        boolean severs = kind == DamageKind.CUT || kind == DamageKind.CHOP
            || kind == DamageKind.PIERCE && hit.kind() != HitKind.MELEE
            || kind == DamageKind.BLAST && mat.blastBreaksLimbs || kind == DamageKind.BLUNT && mat.bluntSevers;
        double ease = VisceralConfig.setting(VisceralConfig.COMMON.limbLossEase) / 0.02;
        if (severs && mat.severable && limbLossOn(e)
            && force * mat.severEase * ease >= mat.limbBar(e.getMaxHealth())) {
            // An edge leaves what is above its cut; anything else takes the limb whole.
            int level = hit.cut() != null ? LimbCut.quantise(remainingAt(e, region, hit.point())) : 0;
            if (cutLimb(e, region, level)) return;
        }
        strain(e, region, force);
        // A struck leg limps, unless it is a fitted prosthesis.
        if (region.isLeg() && !(e instanceof Player) && !Prosthetics.fitted(e, region)) {
            state(e).limpUntil[region.limbIndex()] = now(e) + 20L * VisceralConfig.setting(VisceralConfig.COMMON.limpSeconds);
        }
    }

    /** A blow armour kept out still jars the limb under it, by what the body felt. */
    public static void onArmorHit(LivingEntity e, HitInfo hit, @Nullable BodyRegion region) {
        Felt f = ARMOUR_FORCE.get(e);
        if (region == null || !region.isLimb() || f == null || f.tick() != now(e) || !f.bruise() || !affected(e)) return;
        strain(e, region, f.amount());
    }

    /** The limp bits of legs struck within the limp time, as Wounded stances. */
    public static int heavyLegs(LivingEntity e) {
        State s = STATES.get(e);
        if (s == null) return 0;
        long now = now(e);
        return (s.limpUntil[BodyRegion.LEFT_LEG.limbIndex()] > now ? Wounded.LIMP_LEFT : 0)
            | (s.limpUntil[BodyRegion.RIGHT_LEG.limbIndex()] > now ? Wounded.LIMP_RIGHT : 0);
    }

    /** A mob's wounds, every tick: bleeding, mending and its gait's pace. */
    public static void serverTick(Mob mob) {
        tick(mob);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        tick(p);
        LegCrawl.serverTick(p);
        BodyStatus.tick(p);
        // Without legs a player lies down to crawl; the pose is let go only if it was taken here.
        if (isCrawling(p)) {
            if (p.getForcedPose() != Pose.SWIMMING) {
                p.setForcedPose(Pose.SWIMMING);
                CRAWL_POSED.put(p, Boolean.TRUE);
            }
        } else if (CRAWL_POSED.remove(p) != null && p.getForcedPose() == Pose.SWIMMING && !LegCrawl.crawling(p)) {
            p.setForcedPose(null);
        }
        // A lost hand holds nothing.
        for (InteractionHand hand : InteractionHand.values()) {
            if (handLost(p, hand) && !p.getItemInHand(hand).isEmpty()) {
                ItemStack held = p.getItemInHand(hand);
                p.setItemInHand(hand, ItemStack.EMPTY);
                p.drop(held, false);
            }
        }
    }

    private static void tick(LivingEntity e) {
        State s = STATES.get(e);
        if (s == null) {
            if (e instanceof Mob mob && e.isAlive()) pace(mob);
            return;
        }
        if (!e.isAlive()) {
            STATES.remove(e);
            return;
        }
        float health = e.getHealth();
        if (s.lastHealth >= 0 && health > s.lastHealth) {
            float gain = health - s.lastHealth;
            s.regained += gain;
            // Limbs mend as the body heals, each by the share of a wave the gain closes.
            float mend = Healing.closes(s.lastHealth, health, e.getMaxHealth());
            for (BodyRegion r : BodyRegion.values()) if (r.isLimb() && s.hurt[r.limbIndex()] > 0) easeLimb(e, r, mend);
            if (Healing.stopsBleeding(s.regained, e.getMaxHealth())) stopBleeding(e);
        }
        s.lastHealth = health;
        if (e.tickCount % 20 == 0) bleed(e, s);
        if (e instanceof Mob mob) pace(mob);
    }

    /** One second of bleeding: clotted wounds close, the rest cost their rates together, up to the cap. */
    private static void bleed(LivingEntity e, State s) {
        long now = now(e);
        float rate = 0;
        synchronized (s) {
            s.bleeds.removeIf(b -> b.clotAt() >= 0 && b.clotAt() <= now);
            for (Bleed b : s.bleeds) rate += b.rate();
        }
        if (rate <= 0) return;
        rate = Math.min(rate, (float) (double) VisceralConfig.setting(VisceralConfig.COMMON.bleedMaxPerSecond));
        e.hurt(new DamageSource(Regs.holder(e.level().registryAccess(), Registries.DAMAGE_TYPE, BLEEDING)),
            rate / Sustain.of(e));
    }

    /** The walking pace a body keeps in its gait; a crawl's pace is Crippled's. */
    private static void pace(Mob mob) {
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        Gait gait = BodyPlans.gait(mob);
        double keep = gait == Gait.CRAWL ? 1 : Gait.speedKeep(gait, Integer.bitCount(gaitMask(mob) & LIMBS),
            VisceralConfig.setting(VisceralConfig.COMMON.limpSlowdown), VisceralConfig.setting(VisceralConfig.COMMON.crawlSlowdown));
        var old = AttributeMods.get(speed, GAIT_SPEED);
        if (old != null && Math.abs(AttributeMods.amount(old) - (keep - 1)) < 1e-9) return;
        AttributeMods.remove(speed, GAIT_SPEED);
        if (keep < 1) speed.addTransientModifier(AttributeMods.make(GAIT_SPEED, "Visceral gait", keep - 1, AttributeMods.MULTIPLY_TOTAL));
    }

    /** A player who starts tracking a body with lost, cut or broken limbs is told of them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof LivingEntity e && event.getEntity() instanceof ServerPlayer p
            && (lostLimbs(e) != 0 || lameLegs(e) != 0 || cutsPacked(e) != LimbCut.PACKED_WHOLE)) {
            VisceralNetwork.sendTo(p, packet(e, 0));
        }
    }

    /** A player joining is told of their own limbs. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && (lostLimbs(p) != 0 || cutsPacked(p) != LimbCut.PACKED_WHOLE)) {
            VisceralNetwork.sendTo(p, packet(p, 0));
        }
    }

    /** A player back from the End keeps their body; one who died starts whole. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) return;
        CompoundTag from = event.getOriginal().getPersistentData(), to = event.getEntity().getPersistentData();
        for (String k : new String[] {LOST, CUTS, RUINED}) if (from.contains(k)) to.putInt(k, from.getInt(k));
    }

    private static LimbPacket packet(LivingEntity e, int flags) {
        return new LimbPacket(e.getId(), lostLimbs(e) | lameLegs(e) << LimbPacket.LAME_SHIFT | flags, cutsPacked(e));
    }

    /** Tells the trackers the body's limbs now. */
    private static void sync(LivingEntity e, int flags) {
        VisceralNetwork.sendToTrackers(e, packet(e, flags));
    }

    // ---- client ------------------------------------------------------------------------------

    private static int[] client(Entity e) {
        return CLIENT.computeIfAbsent(e, k -> new int[] {0, 0, LimbCut.PACKED_WHOLE});
    }

    public static void setClientLost(Entity e, int mask) {
        client(e)[0] = mask;
    }

    public static void setClientLame(Entity e, int mask) {
        client(e)[1] = mask;
    }

    public static void setClientCuts(Entity e, int packed) {
        client(e)[2] = packed;
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
