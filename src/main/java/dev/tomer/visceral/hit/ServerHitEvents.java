/*
 * Handles server-side blows on living entities. A high-priority attack handler cancels direct
 * swings by downed or flinching attackers. A lowest-priority hurt handler records the amount
 * before armour, and the lowest-priority damage handler turns each blow into a HitInfo, decides
 * lethal outcomes (halving, cut-through, neck cuts, beheading, brain hits), then drives blood,
 * knockouts, impact packets and the floor/knockdown logic. Three per-entity maps carry state
 * between calls: part hints, pre-armour amounts and the last projectile. Each entry is stamped
 * with the game tick, so an entry from an earlier tick is ignored. The hurt event must precede the
 * damage event on the same tick for the pre-armour figure to be found.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.blood.BloodEvents;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.IronBody;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.chem.SandHammer;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyPlans;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.EvenBlows;
import dev.tomer.visceral.combat.NeckCuts;
import dev.tomer.visceral.combat.Pinata;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.Sustain;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.combat.armour.ArmourDebug;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.CeExecutions;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroBeam;
import dev.tomer.visceral.net.BluntPacket;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingAttackEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.sleep.KnockOuts;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tie.Ties;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side hit handling: resolves each landed blow into a {@link HitInfo} and routes it
 * through dismemberment, blood, knockouts, the {@link ImpactPacket} and {@link Knockdowns}.
 */
public final class ServerHitEvents {
    /**
     * Holds only static handlers and shared maps, so it is never instantiated.
     */
    private ServerHitEvents() {
    }

    /**
     * Body part hints stored for the current game tick, consumed by {@link #resolveWithHint}.
     */
    private static final Map<LivingEntity, Hint> PENDING_HINTS = EntityKeys.weakMap();

    /**
     * The game time stamp lets takeHint reject a hint left over from an earlier tick.
     */
    private record Hint(PartHint part, long gameTime) {
    }

    /** Melee blunt damage from which a blow counts as heavy. */
    static final float HEAVY_BLUNT = 6.0F;
    /** Knockdown bonus added by a heavy blunt blow. */
    static final double BLUNT_KNOCKDOWN_BONUS = 1.0;

    /**
     * Records the body part the given mob was struck on; the hint is only valid for the
     * current game tick.
     */
    public static void hint(LivingEntity target, PartHint hint) {
        // Every access to PENDING_HINTS locks the map itself. A second hint for the same target
        // overwrites the first, so the last call on a tick wins.
        synchronized (PENDING_HINTS) {
            PENDING_HINTS.put(target, new Hint(hint, target.level().getGameTime()));
        }
    }

    /** Resolves a hit and applies any part hint stored for this mob on this tick. */
    public static HitInfo resolveWithHint(LivingEntity target, DamageSource source, float amount) {
        // The hint is applied on top of the hit that HitResolver already resolved, so with no hint
        // the resolved hit is returned unchanged.
        HitInfo hit = HitResolver.resolve(target, source, amount);
        PartHint hint = takeHint(target);
        if (hint == PartHint.NONE) {
            return hit;
        }
        hit = hit.withHint(hint);
        // A head hint on a ray that does not actually land on the head becomes a body hint.
        if (hint == PartHint.HEAD && hit.kind().isRay()
                && BodyRegion.classify(target, hit) != BodyRegion.HEAD) {
            hit = hit.withHint(PartHint.BODY);
        }
        return hit;
    }

    /**
     * A hint for the current tick is returned and left in the map, so every resolve on that tick
     * sees it. A hint from an earlier tick is removed here and reported as NONE.
     */
    private static PartHint takeHint(LivingEntity target) {
        synchronized (PENDING_HINTS) {
            Hint hint = PENDING_HINTS.get(target);
            if (hint == null) {
                return PartHint.NONE;
            }
            // For example, a hint stored at game time 100 and read at 101 is dropped and yields
            // NONE.
            if (hint.gameTime() != target.level().getGameTime()) {
                PENDING_HINTS.remove(target);
                return PartHint.NONE;
            }
            return hint.part();
        }
    }

    /**
     * Cancels a direct attack swung by a downed or flinching attacker. Projectiles are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Skips the client, non-living or absent attackers, and self-hits. It also skips any
        // source whose direct entity is not the attacker, which lets arrows and other projectiles
        // fired by a downed shooter through.
        DamageSource source = event.getSource();
        if (event.getEntity().level().isClientSide()
                || !(source.getEntity() instanceof LivingEntity attacker)
                || attacker == event.getEntity()
                || source.getDirectEntity() != attacker
                || !(Knockdowns.isDowned(attacker) || StrongHits.isFlinching(attacker))) {
            return;
        }
        // Only a swing made in person by an attacker who is downed or flinching reaches this
        // point.
        event.setCanceled(true);
    }

    /**
     * A creative player acting as a giant takes no damage, so the blow is fed to the knockdown
     * logic from the attack event instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCreativeGiantAttacked(LivingAttackEvent event) {
        // Only server players that Knockdowns reports as creative giants are handled. The work
        // runs inside LogOnce.guard under a descriptive label.
        if (event.getEntity() instanceof ServerPlayer p && Knockdowns.creativeGiant(p)) {
            dev.tomer.visceral.LogOnce.guard("a blow on a giant in creative",
                    () -> creativeGiantStruck(p, event.getSource(), event.getAmount()));
        }
    }

    /**
     * Turns a blow the giant's invulnerability swallowed into a knockdown hit.
     */
    static void creativeGiantStruck(ServerPlayer p, DamageSource source, float amount) {
        // Runs only while the invulnerable ability flag is set. Sources tagged to bypass
        // invulnerability, and sources isInvulnerableTo already rejects, are skipped.
        if (!p.getAbilities().invulnerable || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || p.isInvulnerableTo(source)) {
            return;
        }
        // Mirrors the filters in damage: zero or negative amounts, dead or already downed players,
        // bleeding, blacklisted bodies, quiet sources and stoning are all ignored.
        if (amount <= 0.0F || !p.isAlive() || Knockdowns.isDowned(p) || source.is(Combat.BLEEDING)
                || MobBlacklist.listed(p) || SandPower.quiet(source)
                || Stoning.turnsToStone(source)) {
            return;
        }
        HitInfo hit = resolveWithHint(p, source, amount);
        // For example, a melee blunt hit of 7.0 gets the 1.0 bonus, while one of 5.0 gets none.
        // The health amount passed on is zero because the giant loses no health.
        double bonus = hit.kind() == HitKind.MELEE && hit.weapon() == WeaponType.BLUNT
                && hit.damage() >= HEAVY_BLUNT ? BLUNT_KNOCKDOWN_BONUS : 0.0;
        Knockdowns.onServerHit(p, hit, 0.0F, bonus);
    }

    /**
     * The hurt amount before armour, keyed by source and tick so a stale figure never applies
     * to an unrelated blow.
     */
    private record BeforeArmour(DamageSource source, float amount, long tick) {
    }

    /**
     * Written by onLivingHurt and read by bluntPushKept, both under a lock on the map itself.
     */
    private static final Map<LivingEntity, BeforeArmour> BEFORE_ARMOUR = EntityKeys.weakMap();

    /**
     * Lowest priority, so the stored amount reflects higher-priority hurt handlers. Each hurt
     * event replaces the previous entry for that target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        synchronized (BEFORE_ARMOUR) {
            BEFORE_ARMOUR.put(target, new BeforeArmour(
                    event.getSource(), event.getAmount(), target.level().getGameTime()));
        }
    }

    /**
     * For a player's non-cutting melee blow that armour reduced, the force the blow had before
     * armour, scaled down; zero otherwise.
     */
    static float bluntPushKept(LivingEntity target, DamageSource source, HitInfo hit, float dealt) {
        // Only a player's melee blow with a non-cutting weapon qualifies, and only when
        // Armor.result gives null for this target and source.
        if (hit.kind() != HitKind.MELEE || !(source.getEntity() instanceof Player)
                || hit.weapon() == WeaponType.BLADE || hit.weapon() == WeaponType.CHOP
                || hit.weapon() == WeaponType.PIERCE || Armor.result(target, source) != null) {
            return 0.0f;
        }
        BeforeArmour before;
        synchronized (BEFORE_ARMOUR) {
            before = BEFORE_ARMOUR.get(target);
        }
        // The source is compared by identity, so the figure must come from this exact DamageSource
        // on this tick. It is used only when armour lowered the amount, that is, when the recorded
        // amount exceeds dealt.
        if (before == null || before.source() != source
                || before.tick() != target.level().getGameTime()
                || before.amount() <= dealt) {
            return 0.0f;
        }
        // For example, 10 before armour with a last multiplier of 2.0 gives 10 / 2 * 0.85 = 4.25.
        // The 0.05 floor turns a zero multiplier into 10 / 0.05 * 0.85 = 170 instead of a division
        // by zero.
        return (float) (before.amount() / Math.max(0.05, Combat.lastMultiplier(target)) * 0.85);
    }

    /**
     * Priority LOWEST so the final damage amount is known when the hit is judged.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Lowest priority, so the amount seen here already includes changes made by other damage
        // handlers.
        dev.tomer.visceral.LogOnce.guard("a blow landing", () -> damage(event));
    }

    /**
     * Steps run in a fixed order: filters, health adjustments, hit resolution and hint fixes,
     * lethal outcomes, side effects, blood, knockdown bonuses, then packets and floor handling.
     * Later steps read the hit and amount that earlier steps rewrote.
     */
    private static void damage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) {
            return;
        }
        // A body turning or turned to stone is only marked; no dismemberment runs for it.
        if (Stoning.turnsToStone(event.getSource()) || Stoning.stoned(target)) {
            Stoning.mark(target);
            // A stoned player is sent the final blow only when this amount would take all
            // remaining health.
            if (target instanceof ServerPlayer p && event.getAmount() >= target.getHealth()) {
                Dying.finalBlow(p);
            }
            return;
        }
        // Bleeding, blacklisted mobs and quiet damage are not treated as blows.
        if (event.getSource().is(Combat.BLEEDING) || MobBlacklist.listed(target)
                || SandPower.quiet(event.getSource())) {
            return;
        }
        float dealt = event.getAmount();
        boolean spared = CeExecutions.spared(target, event.getSource());
        // For example, health 5 and amount 8 become 4.99. The max(0) guards health already below
        // 0.01. dealt keeps the original 8.
        if (spared && event.getAmount() >= target.getHealth()) {
            // Keep a spared target just above zero health.
            event.setAmount(Math.max(0.0F, target.getHealth() - 0.01F));
        }
        // When sustain exceeds 1, the amount is recomputed from dealt, never above the spared
        // clamp set above.
        float sustain = Sustain.of(target, event.getSource());
        if (sustain > 1.0f) {
            event.setAmount(Math.min(event.getAmount(), Sustain.cost(dealt, sustain)));
        }

        double flesh = Armor.fleshScale(target, event.getSource());
        double push = Armor.forceScale(target, event.getSource());
        // Force undoes the last multiplier and the flesh scale, then applies push and EvenBlows.
        // For example, dealt 6, multiplier 2, flesh 0.5, push 1 and EvenBlows 1 give 6 / 2 / 0.5 =
        // 6. Both divisors are floored at 0.05.
        float force = (float) (dealt / Math.max(0.05, Combat.lastMultiplier(target))
                / Math.max(0.05, flesh) * push
                * EvenBlows.forceScale(target, event.getSource()));
        // The hit is resolved with the raw dealt amount, but its damage is then replaced by the
        // computed force.
        HitInfo hit = resolveWithHint(target, event.getSource(), dealt).withDamage(force);
        float kept = bluntPushKept(target, event.getSource(), hit, dealt);
        // The pre-armour figure can only raise the hit's damage, never lower it.
        if (kept > hit.damage()) {
            hit = hit.withDamage(kept);
        }
        // BluntBlows sees the hit before the headless and region hint corrections below.
        BluntBlows.Blow blunt = BluntBlows.note(target, event.getSource(), hit);
        // May be null. Each check below that uses it tests for null first, or compares it against
        // HEAD.
        BodyRegion region = Combat.regionOf(target);
        // A headless body cannot be hit on the head.
        if (hit.hint() == PartHint.HEAD && RestlessUndead.isHeadless(target)) {
            hit = hit.withHint(PartHint.TORSO);
        }
        // A ray is judged by the region it actually struck.
        if (region != null && region != BodyRegion.HEAD && hit.hint() == PartHint.HEAD
                && hit.kind().isRay()) {
            hit = hit.withHint(region.hint());
        } else if (region != null && hit.hint() == PartHint.NONE && hit.kind().isRay()) {
            hit = hit.withHint(region.hint());
        }
        // Used only later, to add the Epic Fight knockdown bonus.
        EpicFightHit ef = EpicFightHit.of(event.getSource(), target);
        // Full gore exposure is needed for halving and for blood. Cut-through and neck cuts do not
        // check it.
        boolean bare = Armor.gore(target) == ArmourCells.Gore.FULL;
        boolean iron = IronBody.is(target);
        boolean halved = !spared && bare && !iron && Halving.splits(hit, target);
        // A blow that cuts through the body counts as halving it.
        Vec3 parted = !halved && !iron && !spared ? CutThrough.blow(target, hit, region, event.getAmount()) : null;
        // A cut-through rewrites the hit and counts as halving, which then rules out neck cuts and
        // beheading.
        if (parted != null) {
            hit = CutThrough.parted(hit, parted);
            halved = true;
        }
        // Restless undead are excluded from neck cuts.
        boolean restless = RestlessUndead.on() && RestlessUndead.restless(target);
        Vec3 neck = !halved && !restless && !iron && !spared && !RestlessUndead.isHeadless(target)
                ? HeadCuts.blow(target, hit, region, event.getAmount()) : null;
        if (neck != null) {
            hit = HeadCuts.off(hit, target, neck);
        }
        // noHead covers a head spared by RestlessUndead for this blow or a body already headless.
        // It blocks beheading and brain hits.
        boolean noHead = !halved && (RestlessUndead.spareHead(target, hit, region, event)
                || RestlessUndead.isHeadless(target));
        // Beheading comes from a neck cut, a non-head region that NeckCuts judges beheading, or a
        // HeroBeam beheading.
        boolean beheaded = !halved && !noHead && !iron && !spared && (neck != null
                || (region != BodyRegion.HEAD && NeckCuts.beheads(target, hit))
                || HeroBeam.beheads(target));
        // A held body skips brain hits, revival and Pinata, and caps the amounts used for floor
        // handling.
        boolean held = PermaWreck.holdsOn(target, event.getSource());
        boolean brain = !noHead && !held && !spared && Combat.brainHit(target, hit, region);
        // Halving, beheading, a broken head or a brain hit make the blow lethal.
        if (!spared && (target instanceof Mob && (halved || beheaded || !noHead && Combat.headBroken(target))
                || brain) && event.getAmount() < target.getHealth()) {
            // By precedence, halving, beheading or a broken head are lethal only for a Mob, while
            // a brain hit is lethal for any body. The amount is raised only when below health, for
            // example health 20 becomes 21.
            event.setAmount(target.getHealth() + 1.0F);
        }
        if (held) {
            // Receives the halving and beheading decisions so the held body can record them.
            PermaWreck.noteBlow(target, hit, region, halved, beheaded);
        }
        // Uses the possibly raised amount, so a lethal brain hit or halving on a player always
        // reaches this call.
        if (target instanceof ServerPlayer p && ((brain || halved) && event.getAmount() >= target.getHealth())) {
            Dying.finalBlow(p);
        }
        FlashFreeze.onDamage(target, hit, event);
        // Revival runs only for mobs that this blow kills, and is told whether the body was
        // halved, headless, beheaded or had its head broken.
        if (target instanceof Mob && event.getAmount() >= target.getHealth() && !held) {
            Revival.onFinalBlow(target, hit, region, halved || noHead || beheaded || Combat.headBroken(target));
        }
        if (!held) {
            Pinata.onFinalDamage(target, hit, region, event.getAmount());
        }
        // A failure in Ties is logged and swallowed, so the rest of the blow still runs.
        try { Ties.onHit(target, hit, region, event.getSource()); }
        catch (RuntimeException e) { dev.tomer.visceral.LogOnce.warn("a blow on a tied body", e); }
        // Combat receives both the raw dealt amount and the final amount after all the adjustments
        // above.
        Combat.onDamage(target, hit, region, dealt, event.getAmount(), event.getSource());
        Combat.onArmorHit(target, hit, region);
        var direct = event.getSource().getDirectEntity();
        // Only indirect hits are checked. Because of short-circuiting, a melee blow never records
        // an entry in LAST_SHOT.
        boolean repeat = direct != null && direct != event.getSource().getEntity()
                && repeatShot(target, direct);
        // One seed ties the blood to the impact packet of the same hit.
        int seed = ImpactPacket.newSeed();
        // A repeat projectile hit still reaches BloodEvents on a bare, non-dry part, but with
        // spraying turned off.
        boolean dryPart = Materials.dryPartStruck(target);
        boolean sprays = !repeat && bare && !dryPart;
        if (bare && !dryPart) {
            BloodEvents.onHit(target, hit, event.getSource(), dealt, seed, sprays);
        }
        // Knockdown bonus: leg hits, stumbles, Epic Fight knockdowns and heavy blunt blows.
        double legBonus = region != null && (region.isLeg()
                || region.isArm() && BodyPlans.standsOn(target, region))
                ? ((Double) VisceralConfig.COMMON.legKnockdownBonus.get()).doubleValue() : 0.0;
        // Both calls run on every blow that gets this far, whether or not the results end up used.
        boolean legLost = Combat.takeFootingLost(target);
        if (Combat.takeStumbled(target)) {
            // Each forced-knockdown cause adds 100 on top of any leg bonus.
            legBonus += 100.0;
        }
        if (ef != null && ef.knockdown()) {
            legBonus += 100.0;
        }
        // For example, a melee blunt hit of 7 with no blunt record adds 1.0. With a record, the
        // 1.0 is scaled by BluntMath.stun of the profile head.
        if (hit.kind() == HitKind.MELEE && hit.weapon() == WeaponType.BLUNT
                && (hit.damage() >= HEAVY_BLUNT || blunt != null
                    && BluntMath.heavy(blunt.profile()))) {
            legBonus += BLUNT_KNOCKDOWN_BONUS
                    * (blunt != null ? BluntMath.stun(blunt.profile().head()) : 1.0);
        }
        // Falls use the raw amount.
        float floorAmount = hit.kind() == HitKind.FALL ? dealt : event.getAmount();
        // A held body uses the health the blow leaves standing.
        float lived = held ? Math.max(0.0F, Math.min(event.getAmount(), target.getHealth() - 0.01F)) : event.getAmount();
        // For example, a held body with health 3 struck for 10 counts 2.99, so the blow never
        // reads as fatal.
        if (held) {
            floorAmount = Math.max(0.0F, Math.min(floorAmount, target.getHealth() - 0.01F));
        }
        // The heft is passed only to floor.
        double heft = Heft.of(event.getSource(), hit);
        if (GunShots.isBullet(hit, event.getSource())) {
            // The projectile is passed only when it differs from the owner; a direct hit passes
            // null.
            ShotPush.note(target, hit, direct != event.getSource().getEntity() ? direct : null);
        }
        // Repeat hits and executed targets get no knock-out handling. A failure in KnockOuts is
        // logged and swallowed.
        if (!repeat && !CeExecutions.executed(target)) {
            try { KnockOuts.onHit(target, event.getSource(), hit, region, event.getAmount(), blunt); }
            catch (RuntimeException e) { dev.tomer.visceral.LogOnce.warn("a knock-out blow", e); }
        }
        // An executed target only gets the impact packets, no floor handling.
        if (CeExecutions.executed(target)) {
            // The executed path sends packets to the target itself, never to a struck living part,
            // and then stops before floor, strong hit, blunt after-hit and carry handling.
            if ((Boolean) VisceralConfig.COMMON.sendImpacts.get() && !repeat) {
                // The gore level travels as its enum ordinal in one byte.
                byte gore = (byte) Armor.gore(target).ordinal();
                if (blunt != null) {
                    VisceralNetwork.sendToTrackers(target, new BluntPacket(
                            target.getId(), blunt.profile().head(), blunt.profile().weight()));
                }
                ImpactPacket impact = new ImpactPacket(target.getId(), hit,
                        direct != null && direct != event.getSource().getEntity() ? direct.getId() : -1,
                        gore, seed);
                VisceralNetwork.sendToTrackers(target, impact);
                SharedBodies.noteImpact(target, hit, impact.seed(), gore);
            }
            // Ends the executed path here whether or not impacts are enabled.
            return;
        }
        // A repeat hit of the same projectile only floors a body that lost its footing.
        if (repeat) {
            // The repeat path uses the capped lived amount and treats the footing as lost.
            if (legLost) {
                floor(target, hit, lived, true, region, legBonus, heft);
            }
            return;
        }
        // With impacts disabled, the same floor, strong hit, blunt and carry steps run without any
        // packets.
        if (!(Boolean) VisceralConfig.COMMON.sendImpacts.get()) {
            floor(target, hit, floorAmount, legLost, region, legBonus, heft);
            StrongHits.onServerHit(target, hit, region, lived);
            BluntBlows.afterHit(target, hit, lived);
            carry(target, event.getSource(), hit, blunt, lived);
            return;
        }
        // -1 marks a blow without a separate projectile.
        int directId = direct != null && direct != event.getSource().getEntity() ? direct.getId() : -1;
        ArmourDebug.shown(event.getSource().getEntity(), target, Armor.gore(target));
        byte gore = (byte) Armor.gore(target).ordinal();
        // Packets go to the living part that was struck, if any.
        LivingEntity shownOn = PartHits.livingPartStruck(target);
        // When a living part was struck, its id and trackers are used for the packets;
        // SharedBodies below still records the target.
        if (blunt != null) {
            VisceralNetwork.sendToTrackers(shownOn != null ? shownOn : target,
                    new BluntPacket(shownOn != null ? shownOn.getId() : target.getId(),
                            blunt.profile().head(), blunt.profile().weight()));
        }
        ImpactPacket impact = new ImpactPacket(shownOn != null ? shownOn.getId() : target.getId(),
                hit, directId, gore, seed);
        VisceralNetwork.sendToTrackers(shownOn != null ? shownOn : target, impact);
        SharedBodies.noteImpact(target, hit, impact.seed(), gore);
        // Packets go out before floor handling, so trackers see the impact before any knockdown
        // follows.
        floor(target, hit, floorAmount, legLost, region, legBonus, heft);
        StrongHits.onServerHit(target, hit, region, lived);
        BluntBlows.afterHit(target, hit, lived);
        carry(target, event.getSource(), hit, blunt, lived);
    }

    /**
     * Starts a blunt carry for Epic Fight or Sand Hammer blows, and lets the Sand Hammer react
     * to its own blows.
     */
    private static void carry(LivingEntity target, DamageSource source, HitInfo hit,
            @Nullable BluntBlows.Blow blunt, float amountLeft) {
        // A carry starts only for a blunt blow from a living attacker using an Epic Fight hit or
        // holding the Sand Hammer in the main hand.
        if (blunt != null && source.getEntity() instanceof LivingEntity attacker
                && (EpicFightHit.is(source) || SandHammer.isHammer(attacker.getMainHandItem()))) {
            BluntCarry.start(target, attacker, hit, blunt, amountLeft);
        }
        // A Sand Hammer blow can both start a carry above and notify the hammer here.
        if (blunt != null && source.getEntity() instanceof LivingEntity hammerUser
                && SandHammer.isHammer(hammerUser.getMainHandItem())) {
            SandHammer.landed(hammerUser, target, hit, blunt, amountLeft);
        }
    }

    /**
     * Treats a lost leg as a chopping leg blow: sends the impact and applies the floor logic.
     */
    public static void legGone(LivingEntity target) {
        // The synthetic blow lands at a quarter of the body's height.
        Vec3 at = target.position().add(0.0, target.getBbHeight() * 0.25, 0.0);
        // The direction (0, -0.3, 1) normalises to about (0, -0.287, 0.958). The hit is a 4.0 chop
        // with no source entity.
        HitInfo hit = new HitInfo(at, new Vec3(0.0, -0.3, 1.0).normalize(), null,
                HitKind.MELEE, PartHint.LEG, 4.0f, 0.0f, 0.0f, WeaponType.CHOP);
        boolean legLost = Combat.takeFootingLost(target);
        Combat.takeStumbled(target);
        if ((Boolean) VisceralConfig.COMMON.sendImpacts.get()) {
            VisceralNetwork.sendToTrackers(target, new ImpactPacket(target.getId(), hit, -1));
        }
        // Always reported on the left leg with no health amount. The bonus is 0 for bodies with a
        // gait and 100 otherwise.
        floor(target, hit, 0.0f, legLost, BodyRegion.LEFT_LEG,
                BodyPlans.forEntity(target).hasGait() ? 0.0 : 100.0, 0.0);
    }

    /**
     * Chooses between Crippled handling and a knockdown. legLost adds 100 to the bonus unless the
     * body has a gait.
     */
    private static void floor(LivingEntity target, HitInfo hit, float amount, boolean legLost,
            @Nullable BodyRegion region, double legBonus, double heft) {
        // A body with a gait never counts as losing its footing.
        if (legLost && BodyPlans.forEntity(target).hasGait()) {
            legLost = false;
        }
        // A crippled body, or one Crippled handles, is not knocked down here; the ray that just
        // downed the body skips Crippled.
        boolean burstPart = !legLost && hit.kind().isRay() && Knockdowns.freshlyDowned(target);
        // A crippled body always returns here. Otherwise Crippled gets the hit unless a ray has
        // just freshly downed the body, and returns here if it handled it. Explosions still notify
        // Knockdowns for mobs.
        if (Crippled.isCrippled(target) || (!burstPart && Crippled.onServerHit(target, hit, amount, legLost, region))) {
            if (hit.kind() == HitKind.EXPLOSION && target instanceof Mob mob) {
                Knockdowns.onExplosionHit(mob);
            }
            return;
        }
        // For example, a leg bonus of 0.5 with lost footing becomes 100.5.
        Knockdowns.onServerHit(target, hit, amount, legLost ? legBonus + 100.0 : legBonus, heft);
    }

    /**
     * The last projectile that hit each entity, to detect the same projectile hitting twice in
     * one tick.
     */
    private record Shot(Entity projectile, long gameTime) {
    }

    /**
     * Holds one shot per target, replaced on every projectile hit.
     */
    private static final Map<LivingEntity, Shot> LAST_SHOT = EntityKeys.weakMap();

    /** True when the same projectile already hit this target on this tick. */
    static boolean repeatShot(LivingEntity target, Entity projectile) {
        // For example, the same arrow recorded at tick 50 and checked again at tick 50 is a
        // repeat. At tick 51, or with a different projectile, it is not, and the new shot replaces
        // the old.
        long now = target.level().getGameTime();
        synchronized (LAST_SHOT) {
            Shot last = LAST_SHOT.put(target, new Shot(projectile, now));
            return last != null && last.projectile() == projectile && last.gameTime() == now;
        }
    }
}
