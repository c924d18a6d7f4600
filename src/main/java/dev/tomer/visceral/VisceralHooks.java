/*
 * Keeps one process-wide Client hook object, which the code reaches through client() and replaces
 * with installClient. Until a replacement is installed, client() returns the NONE stub, whose
 * hooks all do nothing and whose hideDeathPoof returns false. Almost every hook on Client has an
 * empty default body, so an implementation must supply only onDeath, hideDeathPoof, onClientDamage
 * and the five packet hooks that have no default. The two default methods with bodies forward to
 * other hooks: onDyingTick calls onDeath, and the two-argument onPoseRelay calls the one-argument
 * form. drawnAsBody is a separate shared static slot that any side can read or clear.
 */
package dev.tomer.visceral;

import dev.tomer.visceral.net.BandagePacket;
import dev.tomer.visceral.net.BodyGearPacket;
import dev.tomer.visceral.net.BodyOwnerPacket;
import dev.tomer.visceral.net.CarnivorePacket;
import dev.tomer.visceral.net.ChemFxPacket;
import dev.tomer.visceral.net.ChemStatePacket;
import dev.tomer.visceral.net.CoGripPacket;
import dev.tomer.visceral.net.CorpseChemPacket;
import dev.tomer.visceral.net.CorpseTiePacket;
import dev.tomer.visceral.net.CripplePacket;
import dev.tomer.visceral.net.DeathGearPacket;
import dev.tomer.visceral.net.DownClockPacket;
import dev.tomer.visceral.net.DownedPacket;
import dev.tomer.visceral.net.FlinchPacket;
import dev.tomer.visceral.net.FlingPacket;
import dev.tomer.visceral.net.HalloweenPacket;
import dev.tomer.visceral.net.HardCrackPacket;
import dev.tomer.visceral.net.HeroBreakPacket;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.HeroGripPacket;
import dev.tomer.visceral.net.HeroPowerPacket;
import dev.tomer.visceral.net.HeroRefusedPacket;
import dev.tomer.visceral.net.HeroSlamPacket;
import dev.tomer.visceral.net.HeroStatePacket;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.net.LimbPacket;
import dev.tomer.visceral.net.LivingChemPacket;
import dev.tomer.visceral.net.MaterialFormPacket;
import dev.tomer.visceral.net.MendBodyPacket;
import dev.tomer.visceral.net.MimicPacket;
import dev.tomer.visceral.net.PoseRelayPacket;
import dev.tomer.visceral.net.ReviveSplashPacket;
import dev.tomer.visceral.net.RevivedPacket;
import dev.tomer.visceral.net.SandControlPacket;
import dev.tomer.visceral.net.SandEatPacket;
import dev.tomer.visceral.net.SandKitPacket;
import dev.tomer.visceral.net.SandPacket;
import dev.tomer.visceral.net.SandPowerPacket;
import dev.tomer.visceral.net.ShockwaveFxPacket;
import dev.tomer.visceral.net.TieSyncPacket;
import dev.tomer.visceral.net.TransformPacket;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Platform-neutral hooks for client-only side effects.
 *
 * <p>The loader's client module registers a {@link Client} instance via {@link #installClient}.
 * Until then {@link #client()} returns a no-op stub.
 */
public final class VisceralHooks {
    /**
     * The private constructor blocks instantiation, because every member is static and the class
     * works only as a holder for shared state.
     */
    private VisceralHooks() {}

    /**
     * The object currently being drawn as a body, or {@code null} when none is. Untyped
     * {@link Object} so this class names no client class.
     */
    @Nullable public static Object drawnAsBody;

    /**
     * Client-only side effects behind plain method names. A dedicated server keeps {@link #NONE}.
     */
    public interface Client {
        /**
         * Has no default, so every implementation, NONE included, must define it; onDyingTick is
         * one caller that reaches it.
         */
        void onDeath(LivingEntity victim);

        /** Calls {@link #onDeath} while the entity's {@code deathTime} is still 0. */
        default void onDyingTick(LivingEntity entity) {
            // The gate lets callers invoke this hook on every dying tick while onDeath runs only
            // while the counter is still 0. For example, calls at deathTime 0, 1 and 2 produce a
            // single onDeath, from the first call.
            if (entity.deathTime == 0) onDeath(entity);
        }

        /**
         * Has no default, so each implementation must decide; the NONE stub answers false.
         */
        boolean hideDeathPoof(LivingEntity victim);

        void onClientDamage(LivingEntity victim, DamageSource source);

        void onImpactPacket(ImpactPacket packet);

        void onDownedPacket(DownedPacket packet);

        void onLimbPacket(LimbPacket packet);

        void onFlingPacket(FlingPacket packet);

        void onCripplePacket(CripplePacket packet);

        /**
         * From here on, every hook defaults to an empty body, so an installed client overrides
         * only what it handles and the rest are silently ignored.
         */
        default void onTieSync(TieSyncPacket packet) {}

        default void onCorpseTie(CorpseTiePacket packet) {}

        default void onBandagePacket(BandagePacket packet) {}

        default void onReviveSplash(ReviveSplashPacket packet) {}

        default void onArrowPulled(int projectileId) {}

        default void onFlinchPacket(FlinchPacket packet) {}

        default void onDownClock(DownClockPacket packet) {}

        default void onRevived(RevivedPacket packet) {}

        default void onLivingChem(LivingChemPacket packet) {}

        default void onCorpseChem(CorpseChemPacket packet) {}

        default void onMimic(MimicPacket packet) {}

        default void onCarnivore(CarnivorePacket packet) {}

        default void onMaterialForm(MaterialFormPacket packet) {}

        default void onHardCrack(HardCrackPacket packet) {}

        default void onSand(SandPacket packet) {}

        default void onSandControl(SandControlPacket packet) {}

        default void onSandKit(SandKitPacket packet) {}

        default void onSandPower(SandPowerPacket packet) {}

        default void onSandEat(SandEatPacket packet) {}

        default void onChemState(ChemStatePacket packet) {}

        default void onChemFx(ChemFxPacket packet) {}

        default void onHeroState(HeroStatePacket packet) {}

        default void onHeroPower(HeroPowerPacket packet) {}

        default void onHeroGrip(HeroGripPacket packet) {}

        default void onHeroFx(HeroFxPacket packet) {}

        default void onHeroBreak(HeroBreakPacket packet) {}

        default void onHeroSlam(HeroSlamPacket packet) {}

        default void onHeroRefused(HeroRefusedPacket packet) {}

        default void onShockwave(Player caster, Vec3 from, int level) {}

        default void onShockwaveFx(ShockwaveFxPacket packet) {}

        default void onBloodGun(Player animator) {}

        default void onBloodGunHeld(Player holder) {}

        default void openBloodGun() {}

        default void onTransform(TransformPacket packet) {}

        default void onDeathGear(DeathGearPacket packet) {}

        default void onBodyGear(BodyGearPacket packet) {}

        default void onBodyOwner(BodyOwnerPacket packet) {}

        /**
         * Both overloads end here by default, so an implementation that overrides only this form
         * also receives the calls that carry an arrival time, which it then never sees.
         */
        default void onPoseRelay(PoseRelayPacket packet) {}

        /** The pose relay with its arrival time; defaults to the plain relay. */
        default void onPoseRelay(PoseRelayPacket packet, double arriveTime) { onPoseRelay(packet); }

        default void onBodyRecord(dev.tomer.visceral.net.BodyRecordPacket p) {}

        default void onCarve(dev.tomer.visceral.net.CarvePacket p) {}

        default void onShotPath(dev.tomer.visceral.net.ShotPathPacket p) {}

        default void onBodyTouched(dev.tomer.visceral.net.BodyTouchedPacket p) {}

        default void onThrowSpeed(dev.tomer.visceral.net.ThrowSpeedPacket p) {}

        default void onCrush(dev.tomer.visceral.net.CrushPacket p) {}

        default void onFallGore(dev.tomer.visceral.net.FallGorePacket p) {}

        default void onHeroScorch(dev.tomer.visceral.net.HeroScorchPacket p) {}

        default void onCarcass(dev.tomer.visceral.net.CarcassPacket p) {}

        default void onGrabPose(dev.tomer.visceral.net.GrabPosePacket p) {}

        default void onGrabReply(dev.tomer.visceral.net.GrabReplyPacket p) {}

        default void onGrabTug(float dx, float dz) {}

        default void onBluntBlow(dev.tomer.visceral.net.BluntPacket p) {}

        default void onBodyStatus(dev.tomer.visceral.net.BodyStatusPacket p) {}

        default void onInjuryList(dev.tomer.visceral.net.InjuryListPacket p) {}

        default void onSlimeBrood(dev.tomer.visceral.net.SlimeBroodPacket p) {}

        default void onPumpkinBurst(dev.tomer.visceral.net.PumpkinBurstPacket p) {}

        default void onWounded(dev.tomer.visceral.net.WoundedPacket p) {}

        default void onArmourHit(dev.tomer.visceral.net.ArmourHitPacket p) {}

        default void onRemainsBreak(dev.tomer.visceral.net.RemainsBreakPacket p) {}

        default void onDying(int playerId, boolean dying, boolean revived) {}

        default void onBleedOut(int secondsElapsed) {}

        default void onDyingCause(Component cause) {}

        default void onServerSettings(Map<String, Object> settings) {}

        default void onHalloween(HalloweenPacket p) {}

        default void onMendBody(MendBodyPacket p) {}

        default void onGrabArm(int playerId, boolean body, float hx, float hy, float hz, byte carryId) {}

        default void onCoGrip(CoGripPacket p) {}

    }

    /**
     * Defines only the eight abstract hooks, all empty, and inherits every other hook's empty
     * default, so any hook called before installation has no effect.
     */
    private static final Client NONE = new Client() {
        public void onDeath(LivingEntity victim) {}

        // Answers false, so before a client is installed no caller is ever told to hide the poof.
        public boolean hideDeathPoof(LivingEntity victim) { return false; }

        public void onClientDamage(LivingEntity victim, DamageSource source) {}

        public void onImpactPacket(ImpactPacket packet) {}

        public void onDownedPacket(DownedPacket packet) {}

        public void onLimbPacket(LimbPacket packet) {}

        public void onFlingPacket(FlingPacket packet) {}

        public void onCripplePacket(CripplePacket packet) {}
    };

    /**
     * Starts as NONE, so client() returns a usable object even when nothing was installed, as on a
     * dedicated server.
     */
    private static Client client = NONE;

    /** The installed client hooks, or a no-op stub before any install. */
    public static Client client() {
        // Returns the current field value with no fallback; after installClient(null) this returns
        // null.
        return client;
    }

    /** Installs the client hooks. */
    public static void installClient(Client impl) {
        // The last call wins and fully replaces the previous hooks; the argument is stored as
        // given, with no null check.
        client = impl;
    }
}
