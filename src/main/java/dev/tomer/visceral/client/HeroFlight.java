/*
 * Runs the local player's powered flight from the per-tick input hook, keeping all flight state in
 * static fields that tick(), the Wind sound and the server callbacks also read. Each onInput call
 * finds a fresh jump press, roots the player while a surge builds, gives held jumps to launch
 * charging, and handles double-tap take-off, a jump to end flight and landing on the ground. While
 * flying, it either carries a launch along its line or eases velocity toward a wanted one, then
 * writes that velocity to the player and clears the normal movement input. Server state arrives
 * through onState and bounce, and clear returns everything to the grounded start.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroEnding;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.net.HeroAskPacket;
import dev.tomer.visceral.net.HeroFlyPacket;
import dev.tomer.visceral.net.HeroStatePacket;
import dev.tomer.visceral.platform.client.Moves;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client side of powered flight. Two quick jumps (or a charged launch) take
 * off, a jump in flight ends it, and touching the ground lands.
 */
final class HeroFlight {

    private HeroFlight() {
    }

    /**
     * Set true only by takeOff and set false by stop and clear; Wind stops its sound once this
     * goes false.
     */
    private static boolean flying;
    /**
     * Flight velocity in blocks per tick (bounce divides per-second values by 20); tick() and Wind
     * read its length for the dash share.
     */
    private static final Vector3d velocity = new Vector3d();
    /**
     * Reused output buffer that HeroMath.want fills each tick, so no new vector is made per tick.
     */
    private static final Vector3d want = new Vector3d();

    /**
     * Jump state from the previous call, used to turn a held jump into a single press.
     */
    private static boolean jumpWas;
    private static int ticks;
    /**
     * Tick of the last unpaired press; -100 keeps the first press from ever pairing with it.
     */
    private static int lastTap = -100;
    /**
     * Flight ticks since take-off, used to ignore ground contact just after leaving it.
     */
    private static int airborne;

    private static double dash;
    private static boolean windOn;

    /** Largest rise, and largest per-tick correction, while rooted by a surge. */
    private static final double ROOT_MOST = 0.5;

    /** How much of the look direction steers a carried launch each tick. */
    private static final double CARRY_STEER = 0.05;
    /** Base height held while surging. NaN when not rooted. */
    private static double rootY = Double.NaN;

    /** The last snatch request sent, so only changes are sent. */
    private static boolean snatchAsked;
    /** Ticks a launch is still carried along its line. Zero once finished. */
    private static int carry;
    /** The per-tick speed the carried line is held at. */
    private static double carrySpeed;

    static boolean flying() {
        return flying;
    }

    /** Smoothed 0..1 share of dash speed while flying. */
    static double dash() {
        return dash;
    }

    /**
     * Own-player tick input: take-off, landing, rooting during a surge and
     * the flight velocity itself.
     */
    static void onInput(LocalPlayer p, Input in) {
        // Counts every input call, even unpowered ones, so tap spacing is measured in input ticks.
        ticks++;
        // True only on the tick jump goes from up to down, so holding jump gives one press.
        boolean press = Moves.jumping(in) && !jumpWas;
        jumpWas = Moves.jumping(in);

        if (!HeroSerum.powered(p)) {
            // Losing power uses stop, not end, so no fly packet is sent from here.
            if (flying) stop(p);
            return;
        }

        // A surge holds the hero in place.
        if (HeroSerum.surging(p)) {
            rooted(p, in);
            return;
        }
        // Clearing the base means the next surge takes its height from wherever the player is
        // then.
        rootY = Double.NaN;

        // A held jump near the ground may be charging a launch.
        if (!flying && HeroLaunchFx.onInput(p, in)) return;
        // While landing, a jump stands up; otherwise walking is held.
        if (!flying && HeroPose.landing(p)) {
            if (press) {
                HeroPose.stand(p.getId());
                ClientNet.send(new HeroAskPacket((byte) 4));
            } else {
                // While landing, no jump means walking input is zeroed so the pose is not walked
                // out of.
                in.forwardImpulse = 0;
                in.leftImpulse = 0;
                Moves.noWalk(in);
            }
        }

        if (!flying) {
            // Two presses within seven ticks, or a finished launch, take off.
            if (press) {
                // Example: presses at ticks 50 and 56 are 6 apart and take off; presses at 50 and
                // 58 do not, but 58 becomes lastTap, so a press at 63 would.
                if ((ticks - lastTap <= 7 || HeroLaunchFx.launched()) && HeroSerum.mayFly(p)) {
                    takeOff(p);
                    Moves.noJump(in);
                }
                // After a take-off the tap is forgotten; otherwise this press waits to be the
                // first of a pair.
                lastTap = flying ? -100 : ticks;
            }
            // Still grounded stops here; on a take-off tick the flight code below already runs.
            if (!flying) return;
        } else if (press) {
            end(p, (byte) 2);
            Moves.noJump(in);
            return;
        }

        if (!HeroSerum.mayFly(p)) {
            stop(p);
            return;
        }

        airborne++;
        // Example: airborne is 1 on the first flight tick, so ground contact can only land from
        // the seventh; the velocity check keeps a rising hero from landing.
        if (p.onGround() && airborne > 6 && velocity.y <= 0.02) {
            end(p, (byte) 1);
            velocity.zero();
            p.setDeltaMovement(Vec3.ZERO);
            return;
        }

        // Walls slow the flight rather than bounce it.
        if (p.horizontalCollision) {
            // Each tick against a wall halves horizontal speed, so it falls off quickly instead of
            // reflecting.
            velocity.x *= 0.5;
            velocity.z *= 0.5;
        }
        // A ceiling cancels only upward motion; falling speed is kept.
        if (p.verticalCollision && velocity.y > 0) velocity.y = 0;

        Vec3 look = p.getViewVector(1.0F);
        Minecraft mc = Minecraft.getInstance();
        double bob = VisceralConfig.CLIENT.reducedMotion.get() ? 0 : HeroMath.bob(ticks);
        // Sputter scales both cruise and dash speeds from the serum time left and the game time.
        double sputter = HeroMath.sputter(HeroSerum.ticksLeft(p), p.level().getGameTime());
        double cruise = HeroSerum.cruise(p) * sputter;
        if (carry > 0 && velocity.lengthSquared() > 1.0e-6) {
            // The length check keeps normalize away from a zero vector; each carried tick keeps
            // the same magnitude carrySpeed while the direction bends 0.05 of the look toward the
            // view.
            carry--;
            // A launch keeps its speed along its line, nudged toward the look.
            velocity.normalize().add(
                    look.x * CARRY_STEER, look.y * CARRY_STEER, look.z * CARRY_STEER).normalize().mul(carrySpeed);
        } else {
            // A near-zero velocity also ends a carry early.
            carry = 0;
            HeroMath.want(new Vector3d(look.x, look.y, look.z),
                    Math.signum(in.forwardImpulse), Math.signum(in.leftImpulse),
                    mc.options.keySprint.isDown(), Moves.shift(in), cruise,
                    // Winded flight cannot dash.
                    HeroSerum.winded(p) ? cruise : HeroSerum.dash(p) * sputter,
                    p.isInWater() || p.isInLava(), bob, want);
            // Velocity eases toward want instead of jumping to it.
            HeroMath.approach(velocity, want);
        }

        // Slow down for blocks ahead.
        velocity.mul(HeroCorridor.ahead(p, velocity));

        // The velocity written is the one already scaled by HeroCorridor for blocks ahead.
        p.setDeltaMovement(velocity.x, velocity.y, velocity.z);
        // No fall distance builds up while flying.
        p.resetFallDistance();
        p.setSprinting(false);

        // Input is emptied after the velocity is set so vanilla walking, jumping and sneaking add
        // nothing on top.
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        Moves.noJump(in);
        Moves.noShift(in);
        Moves.noWalk(in);
    }

    /** Holds the hero in place, rising slightly, while a surge builds. */
    private static void rooted(LocalPlayer p, Input in) {
        // Rise follows the surge build one tick ahead, scaled by ROOT_MOST.
        double rise = ROOT_MOST * HeroMath.surgeBuild(HeroSurgeFx.ticksIn(p) + 1.0);
        // The base is set on the first rooted tick, or when the player is more than 0.75 off
        // target, and is placed so the target equals the current height.
        if (Double.isNaN(rootY) || Math.abs(p.getY() - (rootY + rise)) > 0.75) {
            rootY = p.getY() - rise;
        }
        // Follow the target height at a limited speed instead of snapping.
        double follow = Math.max(-ROOT_MOST, Math.min(ROOT_MOST, rootY + rise - p.getY()));
        p.setDeltaMovement(0, follow, 0);
        p.resetFallDistance();
        p.setSprinting(false);
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
        Moves.noJump(in);
        Moves.noShift(in);
        Moves.noWalk(in);
    }

    private static void takeOff(LocalPlayer p) {
        Vec3 was = p.getDeltaMovement();
        // Keep momentum, but give a standing or slow jump some lift.
        velocity.set(was.x, p.onGround() ? 0.62 : Math.max(was.y, 0.15), was.z);
        flying = true;
        airborne = 0;

        // Elytra and creative flight would fight this movement.
        p.stopFallFlying();
        if (p.getAbilities().flying) {
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        }
        HeroSerum.setClientFlying(p.getId(), true);
        ClientNet.send(new HeroFlyPacket((byte) 0));

        // A new Wind starts on every take-off; the old one has already stopped itself once flying
        // went false.
        Minecraft.getInstance().getSoundManager().play(new Wind(p));
    }

    /**
     * Launches the hero along a direction, taking off first if needed.
     *
     * @param way    the launch direction
     * @param charge how far the launch was charged
     * @return whether the launch happened
     */
    static boolean launch(LocalPlayer p, Vec3 way, double charge) {
        // A zero direction is rejected before normalize.
        if (!HeroSerum.mayFly(p) || way.lengthSqr() < 1.0e-6) return false;

        if (!flying) takeOff(p);

        double speed = HeroMath.launchFlySpeed(charge, HeroSerum.dash(p))
                * HeroMath.sputter(HeroSerum.ticksLeft(p), p.level().getGameTime());
        Vec3 dir = way.normalize();
        // Speed is per second; example: 40 becomes 2 blocks per tick along the normalized
        // direction.
        velocity.set(dir.x, dir.y, dir.z).mul(speed / 20.0);
        carry = HeroMath.launchCarry(charge, speed);
        // Carried ticks keep this magnitude, so a launch holds its speed for carry ticks.
        carrySpeed = speed / 20.0;

        p.setDeltaMovement(velocity.x, velocity.y, velocity.z);
        return true;
    }

    /** Our flight hit something: lose a quarter of the speed, carried line included. */
    static void bumped() {
        if (!flying) return;
        velocity.mul(0.75);
        // Both are scaled so a carried launch also continues at three quarters speed.
        carrySpeed *= 0.75;
    }

    private static void end(LocalPlayer p, byte why) {
        stop(p);
        // Unlike stop, end tells the server why the flight ended.
        ClientNet.send(new HeroFlyPacket(why));
    }

    private static void stop(LocalPlayer p) {
        flying = false;
        carry = 0;
        HeroSerum.setClientFlying(p.getId(), false);
    }

    /** Takes the velocity the server resolved for our flight, given in blocks per second. */
    static void bounce(Vec3 speed) {
        if (!flying) return;
        // Ignored when grounded; example: 10 blocks per second becomes 0.5 per tick.
        velocity.set(speed.x / 20.0, speed.y / 20.0, speed.z / 20.0);
    }

    /** Asks the server to start or stop snatching while the grab key is held in flight. */
    private static void askSnatch(Minecraft mc, LocalPlayer p) {
        // Recomputed every client tick; snatchAsked holds the last value sent, so a packet goes
        // out only when the wish changes (code 2 to start, 3 to stop).
        boolean want = flying && p != null && BodyKeys.grab().isDown()
                && !CorpseDrag.isHolding() && !ForeignGrab.active()
                && !CorpseDrag.waitingForUseUp()
                && VisceralConfig.CLIENT.corpseDragging.get();
        if (want == snatchAsked) return;
        snatchAsked = want;
        ClientNet.send(new HeroAskPacket(want ? (byte) 2 : (byte) 3));
    }

    static void onState(HeroStatePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        boolean me = mc.player != null && packet.playerId() == mc.player.getId();

        // Stop our own flight once the server says it is over.
        if (me && flying && (!packet.flying() || packet.ticksLeft() <= 0)) {
            stop(mc.player);
        }

        // Our flying state comes from the local flag, other players' from the packet.
        HeroSerum.setClient(packet.playerId(), mc.level.getGameTime(), packet.ticksLeft(), me ? flying
                : packet.flying(), packet.surgeLeft());
        if (me) HeroEnding.setClient(mc.level.getGameTime(), packet.crashLeft());
    }

    /** Per client tick: eases the dash share and ticks the hero effects. */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        double top = HeroSerum.dash(p);
        // Example: 1 block per tick is 20 per second; with a dash top of 40 this gives 0.5; the
        // max keeps a top below 1 from inflating the share.
        double going = flying && p != null
                ? velocity.length() * 20.0 / Math.max(1, top) : 0;
        double to = HeroPose.smooth(going, 0.55, 0.95);
        // Moves 15% of the way to the smoothed target each tick.
        dash += (to - dash) * 0.15;

        askSnatch(mc, p);

        if (mc.level != null) {
            HeroFx.tick(mc.level);
            HeroSurgeFx.tick(mc.level);
            HeroLaunchFx.tick(mc.level);
            HeroBeamFx.tick(mc.level);
            ScorchMarks.tick(mc.level, RenderState.now());
            HeroCorridor.tick(mc.level);
        }

    }

    static void clear() {
        flying = false;
        carry = 0;
        velocity.zero();
        jumpWas = false;
        lastTap = -100;
        dash = 0;
        rootY = Double.NaN;
        snatchAsked = false;
    }

    /** The wind sound that follows the player while flying. */
    private static final class Wind extends AbstractTickableSoundInstance {

        private final LocalPlayer player;

        Wind(LocalPlayer player) {
            // Starts nearly silent at the player's position; tick raises volume with speed.
            super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            this.looping = true;
            this.delay = 0;
            this.volume = 0.01F;
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }

        @Override
        public void tick() {
            // Shares the static flying flag, so ending flight by any path silences the wind.
            if (!flying || player.isRemoved()) {
                this.stop();
                return;
            }

            x = player.getX();
            y = player.getY();
            z = player.getZ();
            // Louder and higher the closer the speed is to a full dash.
            float going = (float) Math.min(1.0, velocity.length() * 20.0
                    / Math.max(1, HeroSerum.dash(player)));
            volume = Math.max(0.01F, going * going * 0.9F);
            pitch = 0.75F + going * 0.45F;
        }
    }
}
