/*
 * Runs the server side of a charged self-launch, whose only state is windUp and launchedAt on the
 * hero's HeroSerum.State. windUp holds the game tick the wind-up began, or a negative value when
 * none is running. hold starts a wind-up and tick keeps it going for at most 200 ticks, rumbling
 * and nudging nearby mobs. go spends power, flings the hero along the look and sets off a blast;
 * drop cancels. go returns false unless hold started a wind-up first.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.mixin.ServerGamePacketListenerAccessor;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.sound.VisceralSounds;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class HeroLaunch {

    private HeroLaunch() {
    }

    /**
     * Half-width of the nudge box and the distance at which the nudge fades to nothing.
     */
    private static final double SLIDE_REACH = 7;
    private static final double SLIDE_PUSH = 0.05;
    // ticks between slide nudges during the wind-up
    private static final int SLIDE_EVERY = 3;
    // ticks between rumble sounds during the wind-up
    private static final int RUMBLE_EVERY = 6;

    /**
     * A wind-up may start only on the ground, not flying or riding, not crawling, at least 30
     * ticks after the last launch and with power of 15 or more.
     */
    private static boolean may(ServerPlayer hero, HeroSerum.State s, long now) {
        return HeroMoves.mayAct(hero) && hero.onGround() && !s.flying && !hero.isPassenger()
                && now - s.launchedAt >= 30L
                && !Combat.isCrawling(hero)
                && s.power >= 15;
    }

    // starts the wind-up, or tells the hero it was refused
    static void hold(ServerPlayer hero) {
        HeroSerum.State s = HeroSerum.state(hero);
        // A second hold while already winding up does nothing.
        if (s == null || s.windUp >= 0) {
            return;
        }
        long now = hero.level().getGameTime();
        if (!may(hero, s, now)) {
            // The refusal effect, code 24, goes only to the hero and carries no motion.
            VisceralNetwork.sendTo(hero, new HeroFxPacket((byte) 24, hero.getId(),
                    hero.getX(), hero.getY(), hero.getZ(), 0, 0, 0, 0));
            return;
        }
        s.windUp = now;
        HeroSerum.fx(hero, (byte) 23, Vec3.ZERO, 0);
        HeroSerum.sound(hero, "hero.charge", 0.9F, 0.7F);
    }

    // cancels a running wind-up
    static void drop(ServerPlayer hero, HeroSerum.State s) {
        if (s.windUp >= 0) {
            s.windUp = -1;
            HeroSerum.fx(hero, (byte) 24, Vec3.ZERO, 0);
        }
    }

    // while winding up: rumble and slide nearby mobs, cancel when interrupted or held too long
    static void tick(ServerPlayer hero, HeroSerum.State s, long now) {
        if (s.windUp < 0) {
            return;
        }
        long held = now - s.windUp;
        // The wind-up is cancelled after 200 ticks or as soon as the hero can't act, takes flight
        // or mounts something.
        if (held > 200L || !HeroMoves.mayAct(hero) || s.flying
                || hero.isPassenger()) {
            drop(hero, s);
            return;
        }
        double charge = HeroMath.launchCharge(held);
        // held starts at 0, so the first rumble and slide happen on the tick the wind-up began.
        if (held % RUMBLE_EVERY == 0) {
            HeroSerum.sound(hero, "hero.rumble", 0.5F + (float) charge, 0.6F + 0.5F * (float) charge);
        }
        if (held % SLIDE_EVERY == 0) {
            slide(hero, charge);
        }
    }

    // nudges nearby mobs horizontally away, harder with more charge and less distance
    private static void slide(ServerPlayer hero, double charge) {
        AABB area = hero.getBoundingBox().inflate(SLIDE_REACH, 2.0, SLIDE_REACH);
        for (LivingEntity e : hero.serverLevel().getEntitiesOfClass(LivingEntity.class, area,
                x -> x instanceof Mob && HeroBlast.inReach(hero, x))) {
            Vec3 out = e.position().subtract(hero.position());
            double flat = out.horizontalDistance();
            // The lower bound keeps the division by flat away from zero.
            if (flat > 0.001 && flat < SLIDE_REACH) {
                e.setDeltaMovement(e.getDeltaMovement().add(
                        new Vec3(out.x, 0, out.z).scale(SLIDE_PUSH * charge * (1 - flat / SLIDE_REACH) / flat)));
                e.hurtMarked = true;
            }
        }
    }

    // spends the charge and launches the hero along the look
    static boolean go(ServerPlayer hero) {
        HeroSerum.State s = HeroSerum.state(hero);
        if (s == null || s.windUp < 0) {
            return false;
        }
        long now = hero.level().getGameTime();
        double held = HeroMath.launchCharge(now - s.windUp);
        // negative when the hero cannot pay for the launch
        double charge = HeroMath.payableLaunch(held, s.power);
        if (!HeroMoves.mayAct(hero) || s.flying || charge < 0) {
            drop(hero, s);
            // The sputter is played only to the hero.
            hero.playNotifySound(VisceralSounds.get("hero.sputter"), SoundSource.PLAYERS, 0.5F, 1.3F);
            return false;
        }
        // The wind-up is cleared before paying, so tick no longer runs it.
        s.windUp = -1;
        HeroSerum.pay(hero, HeroMath.launchCost(charge));
        s.launchedAt = now;
        s.launched = true;
        Vec3 look = hero.getViewVector(1);
        Vector3d way = HeroMath.launchWay(new Vector3d(look.x, look.y, look.z));
        // Speed is launchKick of the height that launchHeight gives for this charge, applied along
        // launchWay of the look.
        Vec3 motion = new Vec3(way.x, way.y, way.z).scale(HeroMath.launchKick(HeroMath.launchHeight(charge)));
        hero.setDeltaMovement(motion);
        // hurtMarked sends the new velocity to the client, and leaving the ground lets the motion
        // take effect at once.
        hero.hurtMarked = true;
        hero.setOnGround(false);
        hero.resetFallDistance();
        if (hero.connection instanceof ServerGamePacketListenerAccessor net) {
            // reset the server's airborne counter for the launch
            net.visceral$setAboveGroundTicks(0);
        }
        blast(hero, charge);
        // The effect receives the motion in per-second units.
        HeroSerum.fx(hero, (byte) 25, motion.scale(20), charge);
        return true;
    }

    // pushes nearby bodies outward and up, plays the boom and breaks a crater
    private static void blast(ServerPlayer hero, double charge) {
        ServerLevel level = hero.serverLevel();
        Vec3 from = hero.position();
        // Both the push reach and the crater radius grow by the size factor from HeroTitan.
        double big = HeroTitan.reach(HeroSerum.size(hero));
        double reach = HeroMath.launchReach(charge) * big;
        double top = HeroMath.launchPush(charge);
        // The box is reach × 2 wide and reach tall, centred on the hero's feet.
        AABB area = AABB.ofSize(from, reach * 2, reach, reach * 2);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, area,
                x -> HeroBlast.inReach(hero, x))) {
            Vec3 out = e.position().subtract(from);
            double speed = HeroMath.pushSpeed(out.length(), reach, top);
            // The negated test also skips a NaN speed.
            if (!(speed > 0) || !HeroBlast.mayTouch(hero, e)) {
                continue;
            }
            // straight overhead has no horizontal direction, so pick one
            Vec3 flat = out.horizontalDistanceSqr() < 0.0001 ? new Vec3(1, 0, 0)
                    : new Vec3(out.x, 0, out.z).normalize();
            // The flat direction is tilted upward: (1,0,0) becomes (1,0.6,0) / 1.166, about
            // (0.857, 0.514, 0).
            HeroBlast.sendFlying(hero, e, flat.add(0, 0.6, 0).normalize(), speed, 1);
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 1.5F + 1.5F * (float) charge, 0.7F);
        HeroSerum.sound(level, from, "hero.crack", 2F + (float) charge, 1F - 0.2F * (float) charge);
        HeroSerum.sound(level, from, "hero.launch", 2F + (float) charge, 0.9F);
        HeroSerum.sound(level, from, "hero.crunch", 1.5F + (float) charge, 0.7F);
        // The crater radius scales with charge and size, and its last argument grows from 0.4 at
        // no charge to 0.8 at charge 1.
        HeroBreak.crater(hero, from, HeroMath.launchCrater(charge) * big, 0.4 + 0.4 * charge);
    }
}
