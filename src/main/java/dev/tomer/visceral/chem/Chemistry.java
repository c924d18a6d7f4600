/*
 * Applies syringe liquids to living bodies and to corpses, on the server only, and keeps track of
 * their lasting effects. dose checks refusal, records the liquid, the game time and the injector,
 * then branches per liquid. A branch may add potion effects, call other systems, set a timer in
 * the PAINLESS, IMMORTAL or STIFF maps, or queue delayed steps through later and repeat.
 * onServerTick runs queued tasks once their target's world clock reaches their tick, and hurt
 * sends all chemical damage through one source that credits the recorded injector. Event handlers
 * move records across a non-death clone, drop them on respawn and server stop, and cancel deaths
 * while a body is immortal.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Humans;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Regs;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDeathEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppingEvent;
import dev.tomer.visceral.remains.Remains;

import java.util.ArrayList;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * What each {@link Liquid} does to a living body or a corpse.
 *
 * <p>Most effects are plain potion effects applied at once from {@link #dose}; delayed ones are queued
 * in {@link #TASKS} and run on {@link TickEvent.ServerTickEvent}.
 */
public final class Chemistry {
    /**
     * Holds only static members and is never instantiated.
     */
    private Chemistry() {}

    /**
     * chemical() looks this key up in the level's damage type registry and falls back to magic
     * damage when it is absent.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType>
            CHEMICAL = net.minecraft.resources.ResourceKey.create(
            Registries.DAMAGE_TYPE, dev.tomer.visceral.Visceral.id("chemical"));

    /**
     * Pending doses waiting on a future tick. The target is held <b>weakly</b> so a queued task never
     * keeps a mob in memory; tasks whose target is gone are dropped on the next tick.
     */
    private record Task(java.lang.ref.WeakReference<LivingEntity> target, long at, java.util.function.Consumer<LivingEntity> run) {}
    /**
     * Every read or change synchronizes on this list itself. onServerTick takes due entries out
     * under the lock and runs them after releasing it.
     */
    private static final java.util.List<Task> TASKS = new java.util.ArrayList<>();
    /** Until which game time a body is painless / immortal / stiff. Keys are held weakly. */
    private static final java.util.Map<Entity, Long> PAINLESS = java.util.Collections.synchronizedMap(
            dev.tomer.visceral.EntityKeys.weakMap());
    /**
     * Holds the game time until which onDeath cancels a death. IMMORTALITY sets it to 1200 ticks
     * after the dose.
     */
    private static final java.util.Map<Entity, Long> IMMORTAL = java.util.Collections.synchronizedMap(
            dev.tomer.visceral.EntityKeys.weakMap());
    /**
     * stiffAiTick reads this map. RIGOR and FLASH_FREEZE set it, and patchUp removes it.
     */
    private static final java.util.Map<Entity, Long> STIFF = java.util.Collections.synchronizedMap(
            dev.tomer.visceral.EntityKeys.weakMap());

    /** What a body was last dosed with, and when — {@code { liquid.ordinal(), gameTime }}.
     * See {@link #diedFullOf(Entity)}. */
    private static final java.util.Map<Entity, long[]> LAST = java.util.Collections.synchronizedMap(
            dev.tomer.visceral.EntityKeys.weakMap());
    /** How many ticks after a dose a death still counts as full of it. */
    private static final long CARRIES_INTO_CORPSE = 800L;

    /** Who injected each dosed body, so a chemical death credits that player. Keys are held weakly. */
    private static final java.util.Map<Entity, java.util.UUID> DOSED_BY = java.util.Collections.synchronizedMap(
            dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * Each gate needs both an unexpired timer and the syringe switch on. The switch does not clear
     * these maps, so an unexpired timer applies again if the switch is turned back on in time.
     */
    public static boolean painless(final Entity e) { return until(PAINLESS, e) && SyringeSwitch.on(); }
    public static boolean immortal(final Entity e) { return until(IMMORTAL, e) && SyringeSwitch.on(); }
    public static boolean stiff(final Entity e) { return until(STIFF, e) && SyringeSwitch.on(); }

    /** Like {@link #stiff}, but without the syringe switch gate. */
    static boolean stiffAtAll(final Entity e) { return until(STIFF, e); }

    /**
     * The liquid this body was last dosed with, or {@code null} if it was dosed longer than
     * {@link #CARRIES_INTO_CORPSE} ticks ago, never, or this is the client.
     */
    @Nullable public static Liquid diedFullOf(final Entity e) {
        // The entry pairs the liquid's ordinal with the game time of the dose, both written by
        // dose.
        final long[] last = LAST.get(e);
        // The window is inclusive. If a body is dosed at tick 1000, a death at tick 1800
        // (difference 800) still counts, and a death at tick 1801 does not.
        if (last == null || e.level().isClientSide()
                || e.level().getGameTime() - last[1] > CARRIES_INTO_CORPSE) return null;
        // The ordinal was stored as a long and is narrowed back to int for the lookup.
        return Liquid.byOrdinal((int) last[0]);
    }
    /**
     * Expiry is exclusive. A RIGOR dose at tick 100 stores 400, so this is true through tick 399
     * and false from tick 400. On the client it is always false.
     */
    private static boolean until(final java.util.Map<Entity, Long> map, final Entity e) {
        if (e.level().isClientSide()) return false;
        final Long t = map.get(e);
        return t != null && e.level().getGameTime() < t;
    }

    /**
     * Why this liquid will NOT be given to this target, as a translation key, or {@code null} if it will.
     *
     * <p>{@code by} is whoever dosed it, or {@code null}.
     */
    @Nullable
    public static String refusal(final LivingEntity target, final Liquid liquid, @Nullable final net.minecraft.server.level.ServerPlayer by) {
        // The checks run in order and the first match wins. A retired liquid reports retired even
        // when the switch is off.
        if (liquid.retired() || liquid.removed()) return "visceral.chem.refused.retired";
        if (!SyringeSwitch.on()) return "visceral.chem.refused.off";
        // The hero serum is checked against the injector, who may be null, before anything about
        // the target.
        if (liquid == Liquid.HERO && !dev.tomer.visceral.hero.HeroSerum.mayUse(by))
            return "visceral.chem.refused.hero";
        // A dying player takes nothing but LIFE or ADRENALINE.
        if (target instanceof net.minecraft.server.level.ServerPlayer dying
                && dev.tomer.visceral.hit.Dying.isDying(dying)
                && liquid != Liquid.LIFE && liquid != Liquid.ADRENALINE)
            return "visceral.chem.refused.dying";
        // For HERO on another player, PvP only matters when HeroSerum.overdoses is true for that
        // player. The general PvP check further down covers only liquids whose helps() is false.
        if (liquid == Liquid.HERO && target instanceof net.minecraft.world.entity.player.Player p
                && by != null && by != p && dev.tomer.visceral.hero.HeroSerum.overdoses(p)
                && !by.canHarmPlayer(p))
            return "visceral.chem.refused.pvp";
        // Bosses are never resized.
        if ((liquid == Liquid.GROWTH || liquid == Liquid.SHRINK) && boss(target))
            return "visceral.chem.refused.size_boss";
        // PERMANENCE is refused when Permanence.anything reports nothing to keep for this target.
        if (liquid == Liquid.PERMANENCE && !dev.tomer.visceral.size.Permanence.anything(target))
            return "visceral.chem.refused.permanence";
        // The form check runs only on the server side. On the client it is skipped and the
        // remaining checks decide.
        if (liquid == Liquid.FLASH_FREEZE && !target.level().isClientSide()
                && !SerumRules.freezes(SerumRules.Body.of(MaterialForms.effectForm(target))))
            return "visceral.chem.refused.freeze_form";
        // An iron carnivore takes neither the hero serum nor another material form.
        if ((liquid == Liquid.HERO || MaterialForm.of(liquid) != null) && IronCarnivore.is(target))
            return "visceral.chem.refused.combined";

        // The carnivore form is for players only.
        if (liquid == Liquid.CARNIVORE && !(target instanceof net.minecraft.world.entity.player.Player))
            return "visceral.chem.refused.carnivore_mob";
        // As with FLASH_FREEZE, the form check is skipped on the client.
        if (liquid == Liquid.CARNIVORE && !target.level().isClientSide()
                && !SerumRules.takesCarnivore(SerumRules.Body.of(MaterialForms.effectForm(target))))
            return "visceral.chem.refused.carnivore_form";
        // Harmful liquids spare creative and spectator players.
        if (target instanceof net.minecraft.world.entity.player.Player p
                && !liquid.helps()
                && (p.isCreative() || p.isSpectator()))
            return "visceral.chem.refused.creative";
        // Harmful liquids respect PvP rules between players.
        if (target instanceof net.minecraft.world.entity.player.Player p
                && !liquid.helps()
                && by != null && by != p && !by.canHarmPlayer(p))
            return "visceral.chem.refused.pvp";
        // Null means accepted, which is what dose tests for.
        return null;
    }

    /** Whether the target's type is in the BOSSES entity type tag. */
    public static boolean boss(final LivingEntity target) {
        return target.getType().is(dev.tomer.visceral.platform.Tags.EntityTypes.BOSSES);
    }

    /**
     * Doses the target at full strength (see {@link #dose}) and tells the injecting player what happened.
     */
    public static boolean inject(final LivingEntity target, final Liquid liquid, @Nullable final net.minecraft.server.level.ServerPlayer by) {
        // A refused or client-side dose returns false and shows the injector no message.
        if (!dose(target, liquid, by, 1.0)) return false;
        // The liquid's name comes from the translation key "item.visceral.syringe_" plus the
        // liquid id.
        final net.minecraft.network.chat.Component name = net.minecraft.network.chat.Component.translatable("item.visceral.syringe_" + liquid.id);
        // Self-injection takes priority over the boss message. In dose, DEATH is capped for bosses
        // and FLASH_FREEZE does nothing to them, which is why these liquids get the boss wording.
        if (by != null && by == target) {
            by.displayClientMessage(net.minecraft.network.chat.Component.translatable("visceral.chem.injected_self", name), true);
        } else if (by != null && boss(target)
                && (liquid == Liquid.DEATH || liquid == Liquid.FLASH_FREEZE || liquid == Liquid.FIREWORK)) {
            // Bosses resist these, so say so instead of the plain message.
            by.displayClientMessage(net.minecraft.network.chat.Component.translatable("visceral.chem.boss", target.getDisplayName()), true);
        } else if (by != null) {
            by.displayClientMessage(net.minecraft.network.chat.Component.translatable("visceral.chem.injected", target.getDisplayName(), name), true);
        }
        return true;
    }

    /**
     * Puts a liquid's effect into a living body, server side only, unless {@link #refusal} refuses it.
     *
     * @param by who holds the syringe; may be {@code null}
     * @param strength how strong the dose is, for the liquids that scale
     */
    public static boolean dose(final LivingEntity target, final Liquid liquid, @Nullable final net.minecraft.server.level.ServerPlayer by, final double strength) {
        // The level type is checked first, so the later cast to ServerLevel always holds.
        if (!(target.level() instanceof net.minecraft.server.level.ServerLevel)) return false;
        // refusal is evaluated here too, so callers that use dose directly follow the same rules
        // as inject.
        if (refusal(target, liquid, by) != null) return false;
        // A dying player is only dosed if the dose revives him.
        if (target instanceof net.minecraft.server.level.ServerPlayer dying
                && dev.tomer.visceral.hit.Dying.isDying(dying)
                && !dev.tomer.visceral.hit.Dying.revive(dying, by == dying ? null : by)) return false;
        // This single timestamp feeds every timer map and the LAST record below.
        final long now = ((net.minecraft.server.level.ServerLevel) target.level()).getGameTime();

        // Written for every accepted liquid before the switch, including those that fall into the
        // empty default. diedFullOf reads it.
        LAST.put(target, new long[] { liquid.ordinal(), now });

        // A self-dose leaves any earlier injector in place, so later chemical damage still credits
        // that player.
        if (by != null && by != target) DOSED_BY.put(target, by.getUUID());

        // mob is null for non-mobs. floorable is the same mob only when Knockdowns allows it to be
        // downed. player is set only for server players.
        final Mob mob = target instanceof Mob m ? m : null;
        final Mob floorable = mob != null && Knockdowns.canKnockDown(mob) ? mob : null;
        final net.minecraft.server.level.ServerPlayer player = target instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;

        switch (liquid) {
            // Full health is restored, and cancelTasks drops pending acid hits, delayed kills and
            // crashes from earlier doses, along with any fireworks.
            case LIFE -> {
                target.setHealth(target.getMaxHealth());
                Combat.stopBleeding(target);
                cancelTasks(target);
                target.removeEffect(MobEffects.POISON);
                target.removeEffect(MobEffects.WITHER);
            }
            // Pending tasks are cancelled as with LIFE. A crippled mob is released from that state
            // and then put into the groggy state.
            case MENDING -> {
                Combat.regrow(target);
                cancelTasks(target);
                dev.tomer.visceral.hit.Wounded.reset(target);
                if (mob != null && dev.tomer.visceral.hit.Crippled.isCrippled(mob)) {
                    dev.tomer.visceral.hit.Crippled.release(mob);
                    dev.tomer.visceral.hit.Knockdowns.startGroggy(mob);
                }
                // Regeneration lasts 600 ticks at amplifier 1.
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 600, 1));
            }
            case COAGULANT -> Combat.stopBleeding(target);
            // The boosts last 600 ticks, and the crash is queued to land when they end.
            case ADRENALINE -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 0));
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 0));
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 600, 0));
                dev.tomer.visceral.sleep.Drowsy.wake(target);
                // get back up
                if (mob != null) dev.tomer.visceral.hit.Knockdowns.release(mob);
                else if (player != null) dev.tomer.visceral.hit.Knockdowns.releasePlayer(player);
                // The crash is an ordinary queued task, so LIFE, MENDING, patchUp or forget before
                // tick 600 removes it.
                later(target, 600, t -> {
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 300, 0));
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 300, 0));
                });
            }
            // The painless timer and the visual effect share the same 2400-tick length.
            case PAINKILLER -> {
                PAINLESS.put(target, now + 2400);
                ChemEffects.show(target, ChemEffects.PAINKILLER, 2400);
            }
            // An existing knockdown is released before the mob is downed again for 300 ticks.
            case KNOCKOUT -> {
                if (floorable != null) {
                    dev.tomer.visceral.hit.Knockdowns.release(floorable);
                    dev.tomer.visceral.hit.Knockdowns.down(floorable, 300, null, 0);
                } else if (player != null && dev.tomer.visceral.hit.Knockdowns.downPlayerFor(player, 300)) {
                    dev.tomer.visceral.hit.DownClock.knockedOut(player);
                } else {
                    // Cannot be knocked down: a heavy daze instead.
                    target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 240, 0));
                    // Slowness at amplifier 6 for 240 ticks, with confusion lasting 40 ticks
                    // longer.
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 240, 6));
                    target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 280, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 240, 2));
                }
            }
            case STRENGTH -> {
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 1));
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 0));
            }
            // repeat queues 16 separate tasks at 10, 20 and so on up to 160 ticks, 1.5 each, which
            // is 24 damage over 160 ticks.
            case ACID -> repeat(target, 10, 16, t -> hurt(t, 1.5F));
            // There are 200 hits of 2.0 every 10 ticks, up to 2000 ticks later. Tasks stop being
            // run once the target dies or is removed.
            case FLESH_EATER -> repeat(target, 10, 200, t -> hurt(t, 2.0F));
            // 2.5s on the ground, then the kill
            case BONE_EATER -> {
                // A mob is downed for 100 ticks. A player who cannot be downed, or a non-mob
                // non-player, is slowed at amplifier 5 instead.
                if (floorable != null) {
                    dev.tomer.visceral.hit.Knockdowns.release(floorable);
                    dev.tomer.visceral.hit.Knockdowns.down(floorable, 100, null, 0);
                } else if (player == null || !dev.tomer.visceral.hit.Knockdowns.downPlayerFor(player, 100)) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 80, 5));
                }
                // The kill is queued 50 ticks after the dose. In hurt this amount is at least a
                // non-boss's health, so it takes the lethal branch. A boss is capped to a tenth of
                // its max health.
                later(target, 50, t -> hurt(t, 8.5070587E37F));
            }
            case NECROSIS -> {
                target.addEffect(new MobEffectInstance(MobEffects.WITHER, 300, 1));
                target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 1));
            }
            // A null conversion means the type has no zombie form.
            case REANIMATION -> {
                final EntityType<?> to = Conversions.zombify(target.getType());
                // A body mid-cure only has its cure stopped. Otherwise a mob that can zombify starts
                // to, a player is infected, and anything else gets the plain effects below.
                if (mob != null && Transformations.stop(mob, Transformations.Kind.CURE)) break;
                // A type that zombifies into itself is not converted and falls through to the
                // player or effect branches.
                if (mob != null && to != null && to != target.getType())
                    Transformations.startMob(
                            mob, Transformations.Kind.ZOMBIFY, to);
                else if (target instanceof net.minecraft.server.level.ServerPlayer sp)
                    Transformations.infectPlayer(sp);
                else
                {
                    target.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 2));
                    target.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 400, 0));
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 0));
                }
            }
            // STIFF drives mobs through stiffAiTick. Players get heavy slowness and mining fatigue
            // for the same 300 ticks instead.
            case RIGOR -> {
                STIFF.put(target, now + 300);
                ChemEffects.show(target, ChemEffects.JOINT_LOCK, 300);
                if (target instanceof net.minecraft.world.entity.player.Player) {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 300, 9));
                    target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 300, 4));
                }
            }
            // a kill, capped to a tenth of max health for a boss
            case DEATH -> target.hurt(chemical(target), boss(target) ? target.getMaxHealth() * 0.1F : 8.5070587E37F);
            // A mob with an ossified type is converted after 40 ticks. Anything else is slowed and
            // then killed at the same moment.
            case OSTEO -> {
                final EntityType<?> to = Conversions.ossify(target.getType());
                if (mob != null && to != null) later(target, 40,
                        t -> {
                            // The cast holds because this task was queued only for a Mob, and the
                            // weak reference keeps that same entity.
                            convert((Mob) t, to);
                        });
                else {
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 4));
                    later(target, 40, t -> hurt(t, 8.5070587E37F));
                }
            }
            // Regeneration at amplifier 2 runs for the same 1200 ticks as the immortality timer.
            case IMMORTALITY -> {
                IMMORTAL.put(target, now + 1200);
                ChemEffects.show(target, ChemEffects.IMMORTALITY, 1200);
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 1200, 2));
            }
            // put replaces any PAINLESS timer. A painkiller at tick 0 lasts to 2400, but berserk
            // at tick 100 sets it to 700.
            case BERSERK -> {
                PAINLESS.put(target, now + 600);
                ChemEffects.show(target, ChemEffects.BERSERK, 600);
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 2));
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 600, 1));
                target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 0));
                dev.tomer.visceral.sleep.Drowsy.wake(target);
                // get back up
                if (mob != null) dev.tomer.visceral.hit.Knockdowns.release(mob);
                else if (player != null) dev.tomer.visceral.hit.Knockdowns.releasePlayer(player);
                // When the rage ends, the crash deals 6 chemical damage through hurt and adds
                // weakness at amplifier 1 for 400 ticks.
                later(target, 600, t -> {
                    hurt(t, 6.0F);
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 1));
                });
            }
            // heroIn is called before the serum is injected, and its result alone decides whether
            // Permanence.keepHero runs for a player.
            case HERO -> {
                final boolean kept = dev.tomer.visceral.chem.SerumClash.heroIn(target, by);
                dev.tomer.visceral.hero.HeroSerum.inject(target);
                if (kept && target instanceof net.minecraft.server.level.ServerPlayer hero)
                    dev.tomer.visceral.size.Permanence.keepHero(hero);
            }
            // Players are only stiffened for 100 ticks. Bosses get nothing here.
            case FLASH_FREEZE -> {
                if (target instanceof net.minecraft.world.entity.player.Player) {
                    // a player is only stiffened, for 5 seconds
                    STIFF.put(target, now + 100);
                    ChemEffects.show(target, ChemEffects.FLASH_FREEZE, 100);
                    target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 9));
                    target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 4));
                    FlashFreeze.tellPlayer(target);
                } else if (mob != null && !boss(mob)) {
                    // The STIFF timer uses the duration returned by FlashFreeze.start, which
                    // scales with strength.
                    final int ticks = FlashFreeze.start(mob, strength);
                    // a downed mob is not stiffened on top
                    if (!dev.tomer.visceral.hit.Knockdowns.isDowned(mob)) STIFF.put(target, now + ticks);
                }
            }
            case RUBBER_BONES -> RubberBones.start(target, strength);
            case SLEEP -> {
                // afterSerum is queued 80 ticks later, and only when Drowsy.serum accepted the
                // dose.
                if (dev.tomer.visceral.sleep.Drowsy.serum(target))
                    later(target, 80, t -> dev.tomer.visceral.sleep.Drowsy.afterSerum(t, strength));
            }
            case REGEN -> PermaMend.start(target);
            // MaterialForm.of maps each of these liquids to its form.
            case IRON, DIAMOND, STONE, SAND, CARNIVORE -> MaterialForms.start(target, MaterialForm.of(liquid), strength);

            // +1 grows and -1 shrinks, and strength is passed through unchanged.
            case GROWTH -> dev.tomer.visceral.size.BodySize.dose(target, +1, strength);
            case SHRINK -> dev.tomer.visceral.size.BodySize.dose(target, -1, strength);
            case PERMANENCE -> dev.tomer.visceral.size.Permanence.apply(target);
            case FIREWORK -> Fireworks.start(target, by);
            // The curer UUID is stored in the mob's persistent data before any branch runs, and
            // only when there is an injector and a cure type.
            case CURE -> {
                final EntityType<?> to = Conversions.cure(target.getType());
                if (mob != null && by != null && to != null)
                    mob.getPersistentData().putUUID("visceral_curer", by.getUUID());

                // A body mid-zombification only has that stopped and is healed. Otherwise a mob that
                // can be cured starts to, a converting player is cured, and anything else is healed.
                if (mob != null && Transformations.stop(mob, Transformations.Kind.ZOMBIFY)) {
                    // Stopping a zombification also restores full health.
                    target.setHealth(target.getMaxHealth());
                } else if (mob != null && to != null) Transformations.startMob(
                        mob, Transformations.Kind.CURE, to);
                else if (target instanceof net.minecraft.server.level.ServerPlayer sp
                        && Transformations.curePlayer(sp))
                    target.setHealth(Math.max(target.getHealth(), target.getMaxHealth() * 0.5F));
                else {
                    target.setHealth(target.getMaxHealth());
                    Combat.stopBleeding(target);
                }
            }
            // Liquids without a case here still keep their LAST record and still send the packet.
            default -> {
            }
        }
        // Everyone tracking the body sees the dose.
        dev.tomer.visceral.net.VisceralNetwork.sendToTrackers(target,
                new dev.tomer.visceral.net.LivingChemPacket(target.getId(), liquid.ordinal()));
        return true;
    }

    /** Converts a living mob into another type, carrying its serums over, with a puff of particles. */
    private static void convert(final Mob mob, final EntityType<?> to) {
        // The mob may have died in the 40 ticks since queueing, in which case nothing is
        // converted.
        if (!mob.isAlive()) return;
        @SuppressWarnings("unchecked") final EntityType<? extends Mob> type =
                (EntityType<? extends Mob>) to;
        // When the conversion returns null, neither carrying nor particles happen.
        final Mob made = Entities.convert(mob, type, true);
        if (made != null) SerumUpkeep.carry(mob, made);
        if (made != null && made.level() instanceof net.minecraft.server.level.ServerLevel built)
            built.sendParticles(dev.tomer.visceral.platform.Particles.effect(0.6f, 0.45f, 0.75f),
                    made.getX(), made.getY() + made.getBbHeight() * 0.5, made.getZ(), 30, 0.3, 0.5, 0.3, 1.0);
    }

    /** Injects a corpse with nobody credited. */
    public static boolean injectCorpse(final net.minecraft.server.level.ServerLevel level, final int deadId,
                                       final Vec3 at, final Liquid liquid) {
        return injectCorpse(level, deadId, at, liquid, null);
    }

    /**
     * Injects the corpse {@code deadId} lying at {@code at}.
     *
     * @param by who holds the syringe, or {@code null}
     * @return whether the dose took
     */
    public static boolean injectCorpse(final net.minecraft.server.level.ServerLevel level, final int deadId,
                                       final Vec3 at, final Liquid liquid, @Nullable final UUID by) {
        // Only liquids flagged worksOnCorpses pass, and only while the switch is on.
        if (!liquid.worksOnCorpses || !SyringeSwitch.on()) return false;
        // Player bodies are tested first and take their own path before the general dead-body
        // check.
        if (dev.tomer.visceral.hit.Revival.isPlayerBody(level, deadId, at))
            return injectPlayerBody(level, deadId, at, liquid, by);
        if (!dev.tomer.visceral.hit.Revival.isDead(level, deadId, at)) return false;

        // ACID dissolves the body itself.
        if (liquid == Liquid.ACID) Remains.forgetBody(level, deadId, at);

        // LIFE, REANIMATION and CURE return the revival's own result and skip both the packet and
        // onBody.
        switch (liquid) {
            case LIFE -> {
                return dev.tomer.visceral.hit.Revival.revive(level, deadId, at, 0.8F, null);
            }
            // Either the same body rises, or it comes back as its zombie form, by config.
            case REANIMATION -> {
                // Boolean.TRUE.equals makes a null config value count as false, which chooses
                // revival into the zombie type.
                return Boolean.TRUE.equals(VisceralConfig.COMMON.reanimateSameBody.get())
                    ? dev.tomer.visceral.hit.Revival.reanimate(level, deadId, at, by) != null
                    : dev.tomer.visceral.hit.Revival.revive(level, deadId, at, 1.0F, Conversions::zombify);
            }
            case CURE -> {
                // After a cure, the revived body gets the curer's UUID when known, then is passed
                // to Humans.onCured.
                return dev.tomer.visceral.hit.Revival.revive(level, deadId, at, 0.8F, Conversions::cure,
                        zombie -> {
                            if (by != null)
                                zombie.getPersistentData().putUUID(
                                        "visceral_curer", by);
                            Humans.onCured.accept(zombie);
                        });
            }
            default -> {
            }
        }

        // Every other corpse liquid is shown to players within 64 blocks and acted on by onBody,
        // and always reports success.
        dev.tomer.visceral.net.VisceralNetwork.sendNear(level, at, 64.0,
                new dev.tomer.visceral.net.CorpseChemPacket(deadId, liquid.ordinal()));
        onBody(level, deadId, at, liquid, by);
        return true;
    }

    /** The server side of the liquids that act on a corpse's body. */
    private static void onBody(final net.minecraft.server.level.ServerLevel level, final int deadId,
                               final Vec3 at, final Liquid liquid, @Nullable final UUID by) {
        // Only these three liquids do server-side work on a body. The rest act only through the
        // packet sent before.
        switch (liquid) {
            case FLASH_FREEZE -> FlashFreeze.startCorpse(level, deadId, at);
            case RUBBER_BONES -> RubberBones.startCorpse(level, deadId, at);
            case FIREWORK -> Fireworks.startCorpse(level, deadId, at, by);
            default -> {
            }
        }
    }

    /** A dead player's body: LIFE and CURE only mend it, REANIMATION raises it, the rest act as on any corpse.
     *
     * @return whether the dose took */
    private static boolean injectPlayerBody(final net.minecraft.server.level.ServerLevel level, final int deadId,
                                            final Vec3 at, final Liquid liquid, @Nullable final UUID by) {
        // LIFE and CURE send a MENDING packet for the body rather than their own liquid.
        return switch (liquid) {
            case LIFE, CURE -> {
                dev.tomer.visceral.net.VisceralNetwork.sendNear(level, at, 64.0,
                    new dev.tomer.visceral.net.CorpseChemPacket(deadId, Liquid.MENDING.ordinal()));
                yield true;
            }
            // The result is whatever raisePlayerBody reports.
            case REANIMATION -> dev.tomer.visceral.hit.Revival.raisePlayerBody(level, deadId, at, by);
            default -> {
                // ACID forgets the player's body from Remains before the packet, as on other
                // corpses.
                if (liquid == Liquid.ACID) Remains.forgetBody(level, deadId, at);
                dev.tomer.visceral.net.VisceralNetwork.sendNear(level, at, 64.0,
                    new dev.tomer.visceral.net.CorpseChemPacket(deadId, liquid.ordinal()));
                onBody(level, deadId, at, liquid, by);
                yield true;
            }
        };
    }

    /**
     * The due tick comes from the target's own level, the same clock onServerTick compares
     * against.
     */
    private static void later(final LivingEntity e, final int afterTicks, final java.util.function.Consumer<LivingEntity> step) {
        // Counted on the target's own world clock.
        synchronized (TASKS) {
            // Entries are never merged, so each call adds one more task.
            TASKS.add(new Task(new java.lang.ref.WeakReference<>(e), e.level().getGameTime() + afterTicks, step));
        }
    }

    /**
     * Task i lands at every times i ticks, for i from 1 to times. A times of zero or less queues
     * nothing.
     */
    private static void repeat(final LivingEntity e, final int every, final int times, final java.util.function.Consumer<LivingEntity> step) {
        for (int i = 1; i <= times; ++i) later(e, every * i, step);
    }

    /**
     * Undoes what is left of the doses on a body: pending tasks are dropped, harmful effects removed and
     * the body is no longer stiff.
     */
    public static void patchUp(final LivingEntity target) {
        // cancelTasks also cancels the body's fireworks.
        cancelTasks(target);
        // The effects are copied first so that removing them does not change the collection being
        // iterated.
        for (final MobEffectInstance e : new ArrayList<>(target.getActiveEffects()))
            if (e.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) target.removeEffect(e.getEffect());
        // Only STIFF is cleared here. PAINLESS, IMMORTAL, LAST and DOSED_BY stay.
        STIFF.remove(target);
    }

    /** A respawned player starts with no doses. */
    @SubscribeEvent
    public static void onRespawn(final PlayerEvent.PlayerRespawnEvent event) {
        // A player coming back from the End keeps his doses.
        if (event.isEndConquered()) return;
        // forget runs inside LogOnce.guard.
        dev.tomer.visceral.LogOnce.guard("forgetting a respawned player's doses", () -> forget(event.getEntity()));
    }

    /** A player copied without dying keeps his doses on the new entity. */
    @SubscribeEvent
    public static void onClone(final PlayerEvent.Clone event) {
        // Death clones are skipped here and handled by onRespawn.
        if (event.isWasDeath()) return;
        final LivingEntity from = event.getOriginal();
        final LivingEntity to = event.getEntity();
        // Each record map is moved from the old entity to the new one.
        EntityKeys.move(PAINLESS, from, to);
        EntityKeys.move(IMMORTAL, from, to);
        EntityKeys.move(STIFF, from, to);
        EntityKeys.move(LAST, from, to);
        EntityKeys.move(DOSED_BY, from, to);
        // Queued tasks are retargeted by identity, and their due tick and step are kept.
        synchronized (TASKS) {
            for (int i = 0; i < TASKS.size(); i++) {
                final Task t = TASKS.get(i);
                if (t.target().get() == from)
                    TASKS.set(i, new Task(new java.lang.ref.WeakReference<>(to), t.at(), t.run()));
            }
        }
    }

    /** Drops everything recorded about a body: its pending tasks, timers, last dose, dealer, fireworks and
     * rubber bones. Tasks of lapsed targets are dropped too. */
    public static void forget(final LivingEntity e) {
        // The same sweep also removes tasks whose weak target has been collected.
        synchronized (TASKS) {
            TASKS.removeIf(t -> {
                final LivingEntity p = t.target().get();
                // a player also matches by id, not only by identity
                return p == null || p == e
                    || (p.getId() == e.getId() && p instanceof net.minecraft.world.entity.player.Player);
            });
        }
        PAINLESS.remove(e);
        IMMORTAL.remove(e);
        STIFF.remove(e);
        LAST.remove(e);
        DOSED_BY.remove(e);
        Fireworks.cancel(e);
        RubberBones.forget(e);
    }

    /** Whether anything is still recorded about this body. */
    public static boolean remembers(final LivingEntity e) {
        // DOSED_BY is not consulted here.
        return hasTasks(e) || PAINLESS.containsKey(e) || IMMORTAL.containsKey(e) || STIFF.containsKey(e) || LAST.containsKey(e);
    }

    /** Whether a task is pending for an entity with this body's id. */
    public static boolean hasTasks(final LivingEntity e) {
        // Matching is by entity id rather than identity, unlike cancelTasks.
        synchronized (TASKS) {
            return TASKS.stream().anyMatch(t -> { final LivingEntity p = t.target().get(); return p != null && p.getId() == e.getId(); });
        }
    }

    /**
     * Matching is by identity only, then any fireworks on the target are cancelled.
     */
    private static void cancelTasks(final LivingEntity target) {
        synchronized (TASKS) {
            TASKS.removeIf(t -> t.target().get() == target);
        }
        Fireworks.cancel(target);
    }

    /**
     * The chemical damage source, falling back to magic damage; credits the player who dosed the body.
     */
    private static DamageSource chemical(final LivingEntity t) {
        // A recorded injector is credited only when getPlayerByUUID finds him in the target's
        // level.
        final java.util.UUID by = DOSED_BY.get(t);
        final net.minecraft.world.entity.player.Player dealer = by == null ? null : t.level().getPlayerByUUID(by);
        // This is set each time a source is built, so a kill, even one made through DEATH, credits
        // the injector.
        if (dealer != null) t.setLastHurtByPlayer(dealer);
        return Regs.find(t.level().registryAccess(), Registries.DAMAGE_TYPE, CHEMICAL)
            .map(DamageSource::new).orElseGet(() -> t.damageSources().magic());
    }

    /** Who last injected {@code e}, or {@code null}. */
    @Nullable
    public static java.util.UUID dosedBy(final LivingEntity e) { return DOSED_BY.get(e); }

    /** A lethal chemical hit. */
    static void finish(final LivingEntity t) { hurt(t, 8.5070587E37F); }

    /**
     * This routes every queued chemical hit. The checks run in order: dead, invulnerable, boss
     * cap, then lethal or direct loss.
     */
    private static void hurt(final LivingEntity t, final float amount) {
        // A dead target takes nothing.
        if (!t.isAlive()) return;
        final net.minecraft.world.damagesource.DamageSource source = chemical(t);
        // An invulnerable target, or one immune to this source, takes nothing.
        if (t.isInvulnerable() || Entities.invulnerableTo(t, source)) return;
        // A boss takes at most a tenth of its max health per hit. With 200 max health, an 8.5 hit
        // stays 8.5 and the lethal amount becomes 20.
        if (boss(t)) {
            t.hurt(source, Math.min(amount, t.getMaxHealth() * 0.1F));
            return;
        }
        // The lethal path is chosen when the amount reaches current health. With 5 health, an 8.5
        // hit goes through hurt.
        if (amount >= t.getHealth()) {
            // a lethal dose ignores the hurt cooldown
            t.invulnerableTime = 0;
            t.hurt(source, amount);
        } else {
            // A non-lethal dose lowers health directly, without a hit; creative and spectator players are spared.
            if (t instanceof net.minecraft.world.entity.player.Player p
                    && (p.isCreative() || p.isSpectator())) return;
            // recordDamage keeps the chemical source in the combat tracker even though hurt is not
            // called. With 20 health, one acid hit leaves 18.5.
            t.getCombatTracker().recordDamage(source, amount);
            t.setHealth(t.getHealth() - amount);
        }
    }

    /**
     * Runs once per tick at the END phase, and prunes tasks whose target is gone or dead.
     */
    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // With the switch off, nothing pending lands.
        if (!SyringeSwitch.on()) {
            synchronized (TASKS) {
                // Clearing is final, so turning the switch back on does not restore these tasks.
                TASKS.clear();
            }
            return;
        }
        final java.util.List<Task> due = new java.util.ArrayList<>();
        synchronized (TASKS) {
            // Each task is checked against its target's own world clock.
            final java.util.Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                final Task t = it.next();
                final LivingEntity e = t.target().get();
                // Removed, dead or collected targets are dropped without running.
                if (e == null || e.isRemoved() || !e.isAlive()) {
                    it.remove();
                    continue;
                }
                // Due once the target's own world clock reaches the stored tick.
                if (e.level().getGameTime() >= t.at()) {
                    it.remove();
                    due.add(t);
                }
            }
        }
        // Run outside the lock.
        for (final Task t : due) {
            // Liveness is checked again because an earlier task in the same pass may have killed
            // this target.
            final LivingEntity e = t.target().get();
            if (e != null && e.isAlive()) t.run().accept(e);
        }
    }

    /**
     * HIGHEST priority runs this ahead of normal-priority listeners, so a cancelled death is not
     * seen by them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(final LivingDeathEvent event) {
        final LivingEntity e = event.getEntity();
        // until is used directly rather than immortal, so this check does not look at the syringe
        // switch.
        if (e.level().isClientSide() || !until(IMMORTAL, e)) return;
        // Immortality does not hold against damage that bypasses invulnerability.
        if (event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // The death is cancelled and the body is left with 1 health.
        event.setCanceled(true);
        e.setHealth(1.0F);
    }

    /** Rigor for mobs: stops navigation and movement input and keeps only falling motion.
     * False when the mob is not stiff. */
    public static boolean stiffAiTick(final Mob mob) {
        // stiff includes the switch gate, so mobs move freely while the switch is off.
        if (!stiff(mob)) return false;
        mob.getNavigation().stop();
        mob.setXxa(0.0F);
        mob.setYya(0.0F);
        mob.setZza(0.0F);
        mob.setSpeed(0.0F);
        // Horizontal motion is zeroed and only downward motion is kept. A y of 0.4 becomes 0,
        // while -0.3 stays -0.3.
        mob.setDeltaMovement(0.0, Math.min(0.0, mob.getDeltaMovement().y), 0.0);
        return true;
    }

    /**
     * Empties the task queue and every record map. Fireworks and rubber-bone state are not touched
     * here.
     */
    @SubscribeEvent
    public static void onStopping(final ServerStoppingEvent event) {
        synchronized (TASKS) {
            TASKS.clear();
        }
        PAINLESS.clear();
        IMMORTAL.clear();
        STIFF.clear();
        LAST.clear();
        DOSED_BY.clear();
    }
}
