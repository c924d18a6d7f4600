/*
 * Runs the hero's hand actions on the server. onAsk maps a move byte to an action, and each action
 * first passes mayAct and a grip check, then pays serum, then swings, plays sounds and sends
 * effects. dive is the smash path: it checks that the held body touches ground, tries comet, and
 * falls back to driveIn. Both smashes stamp the shared State.cometAt, so smashedJustNow blocks a
 * second smash of either kind for SMASH_AGAIN ticks. wake flings mobs the hero has passed along a
 * recorded path, and snatch grabs a mob that is down or has just been knocked down.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.SlimeBurst;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.sound.VisceralSounds;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The hero's hand actions: the spike and the throw, the clap, the body slam and the comet,
 * the wake, and the snatch.
 */
public final class HeroMoves
{
    /** How far below the held body to look for ground, on top of its length. */
    private static final double GROUND_LOOK = 3.0;
    /** How long a spiked body stays down, in ticks. */
    private static final int SPIKE_DOWN = 80;
    /** Ticks after a smash before another may land — no double-hits on one smash. */
    private static final int SMASH_AGAIN = 20;
    /** A wake mark every Nth point of the path. */
    private static final int WAKE_MARK_EVERY = 6;
    /**
     * Force handed to HeroBlast.impact at the grabbed mob's centre when a snatch succeeds.
     */
    private static final double SNATCH_FORCE = 0.2;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private HeroMoves() {}

    /** Play one of the hero's actions on themselves. */
    public static void onAsk(ServerPlayer hero, byte move)
    {
        // Ids 2 and 3 switch snatching on and off, 5 and 6 hold then release a launch, and 7 and 8
        // switch the beam. push is not reachable from this table.
        switch (move)
        {
            case 0 -> spike(hero);
            case 1 -> thunderclap(hero);
            case 2 -> HeroSerum.setSnatching(hero, true);
            case 3 -> HeroSerum.setSnatching(hero, false);
            case 4 -> HeroSerum.stand(hero);
            case 5 -> HeroLaunch.hold(hero);
            case 6 -> HeroLaunch.go(hero);
            case 7 -> HeroBeam.on(hero);
            case 8 -> HeroBeam.off(hero);
            default -> {} // an unknown id
        }
    }

    /** The gate every hand action passes — the serum is up, the hands are free, and the hero is awake. */
    public static boolean mayAct(ServerPlayer hero)
    {
        // Every action here checks this gate before it pays anything, so a hero who fails it loses
        // no serum.
        return HeroSerum.active(hero) && HeroSerum.handsFree(hero) && !hero.isSleeping();
    }

    /** A dry splutter when a move can't be paid for or isn't ready. */
    private static void dud(ServerPlayer hero)
    {
        // playNotifySound plays to this hero only, so a failed move is not announced to others.
        hero.playNotifySound(VisceralSounds.get("hero.sputter"), SoundSource.PLAYERS, 0.5F, 1.3F);
    }

    /** Plunge the held body into the floor. */
    public static boolean spike(ServerPlayer hero)
    {
        // The grip and gate checks run before pay, so serum is only spent when there is a body to
        // spike.
        if (!mayAct(hero) || !HeroGrip.holdsBody(hero)) return false;
        if (!HeroSerum.pay(hero, 25.0)) { dud(hero); return false; }

        // always down: a spike driven at the sky makes no sense.
        double speed = VisceralConfig.setting(VisceralConfig.COMMON.heroLaunchSpeed);
        // The fist is read before the hurl, so the sounds and effects come from where the body was
        // released.
        Vec3 fist = HeroGrip.fistOf(hero);
        ServerLevel level = hero.serverLevel();
        hero.swing(InteractionHand.MAIN_HAND, true);
        // The velocity is straight down at the configured launch speed, and the body stays down
        // for SPIKE_DOWN (80) ticks. What hurl returns is passed to HeroBowling.spiked.
        HeroBowling.spiked(hero, HeroGrip.hurl(hero, new Vec3(0, -speed, 0), SPIKE_DOWN));
        HeroSerum.sound(level, fist, "hero.spike", 1.5F, 1.0F);
        HeroSerum.sound(level, fist, "hero.whoosh", 1.2F, 1.1F);
        // Effect id 18, pointing down at strength 1.0.
        HeroSerum.fx(hero, (byte) 18, new Vec3(0, -1, 0), 1.0);
        return true;
    }

    /** Launch the held body the way the hero looks. */
    public static boolean push(ServerPlayer hero)
    {
        if (!mayAct(hero) || !HeroGrip.holdsBody(hero)) return false;
        Vec3 look = hero.getViewVector(1.0F);
        // in the air, or aiming the right way, the throw becomes a spike.
        if (HeroMath.spikes(HeroSerum.flying(hero) || !hero.onGround(), look.y))
        {
            // The spike's own gate and its 25-serum cost apply, and its result becomes push's
            // result.
            return spike(hero);
        }
        // the charge sets the throw's speed and how long the body stays down.
        double charge = HeroSerum.payThrow(hero, 1.0 / 3.0);
        // The speed is capped at 60 whatever the charge, config or size factor; a computed 75
        // becomes 60.
        double speed = Math.min(60, HeroMath.launchSpeed(charge,
                VisceralConfig.setting(VisceralConfig.COMMON.heroLaunchSpeed)
                        * HeroTitan.throwFactor(HeroSerum.size(hero))));
        // launchDir works on JOML vectors, so the look is converted there and back to a Minecraft
        // Vec3.
        Vector3d way = HeroMath.launchDir(new Vector3d(look.x, look.y, look.z));
        Vec3 dir = new Vec3(way.x, way.y, way.z);
        Vec3 fist = HeroGrip.fistOf(hero);
        ServerLevel level = hero.serverLevel();
        hero.swing(InteractionHand.MAIN_HAND, true);
        HeroGrip.hurl(hero, dir.scale(speed), HeroMath.downTicks(charge));
        HeroSerum.sound(level, fist, "hero.whoosh", 1.0F, 1.2F);
        HeroSerum.sound(level, fist, "hero.ram", 0.6F, 1.3F);
        // watchers are told where the throw starts, which way it goes, and how charged it is.
        HeroSerum.toWatchers(hero, new HeroFxPacket((byte) 29,
                hero.getId(), fist.x, fist.y, fist.z, (float) dir.x, (float) dir.y, (float) dir.z, (float) charge));
        return true;
    }

    /** Clap, with empty hands and the beam off, once the last clap has cooled down. */
    public static boolean thunderclap(ServerPlayer hero)
    {
        HeroSerum.State s = HeroSerum.state(hero);
        // The null check must come before s.beaming is read. gripping blocks any grip, not only a
        // held body.
        if (s == null || !mayAct(hero) || HeroGrip.gripping(hero) || s.beaming) return false; // a hand full can't clap
        long now = hero.level().getGameTime();
        // The cooldown is checked before payment, so clapping early costs nothing. With clapAt
        // 100, a clap at tick 150 is 50 < 60 and splutters, while one at 160 passes. clapAt moves
        // only on success.
        if (now - s.clapAt < 60 || !HeroSerum.pay(hero, 35.0)) { dud(hero); return false; }
        s.clapAt = now;
        HeroBlast.clap(hero);
        return true;
    }

    /**
     * Smash the held body into the ground once it meets it: a comet after a dive, otherwise a body slam.
     */
    static void dive(ServerPlayer hero, double speed, double drop, boolean dived)
    {
        // The ground-contact test uses drop: the faster the fall, the deeper below the feet it
        // looks.
        if (!HeroGrip.holdsBody(hero) || !bodyMeetsGround(hero, drop)) return;
        // comet returns false when there was no dive, during the smash cooldown, or when it can't
        // be paid. Then driveIn, which costs no serum, gets its chance.
        if (comet(hero, speed, dived)) return; // dived and paid for: a meteor, not an ordinary smash
        driveIn(hero, speed, drop);
    }

    /** Drive the held body into the ground below. */
    public static boolean driveIn(ServerPlayer hero, double speed, double drop)
    {
        HeroSerum.State s = HeroSerum.state(hero);
        // The cooldown check also covers a comet just landed, since both moves stamp cometAt.
        if (s == null || !HeroMath.drivesBody(drop, HeroSerum.cruise(hero))
                || !mayAct(hero) || !HeroGrip.holdsBody(hero) || smashedJustNow(hero, s)) return false;
        s.cometAt = hero.level().getGameTime(); // mark the smash so it can't repeat at once
        double force = HeroMath.bodySlamForce(speed, HeroSerum.cruise(hero), HeroSerum.dash(hero));
        Vec3 at = whereItHits(hero);
        LivingEntity held = HeroGrip.heldBy(hero);
        // heldBy can be null, as the check below shows, so the id is read on its own for
        // HeroGore.burst.
        int id = HeroGrip.heldId(hero);
        // This only acts when the held body is a Slime and the speed reaches
        // SlimeBurst.burstSpeed.
        burstSlime(hero, held, speed);
        // the held body IS the sledge.
        HeroSlam.held(hero, (byte) 2, at, new Vec3(0, 1, 0), new Vec3(0, -1, 0), force);
        // The same force is passed for both of HeroBlast.slam's force arguments.
        HeroBlast.slam(hero, hero.serverLevel(), at, force, force, held);
        // the held body takes damage scaled by its share of the mass.
        if (held != null)
        {
            // The damage is scaled by massShare of the held body's reaction mass. comet's crush
            // uses no such scaling.
            HeroSlam.deal(hero, held, HeroMath.bodySlamDamage(force)
                    * (float) HeroSlamMath.massShare(MobGrabs.reactionMass(held)), at, new Vec3(0, 1, 0));
        }
        HeroGore.burst(hero, hero.serverLevel(), id, at, force);
        return true;
    }

    /** Did the hero smash within the last {@link #SMASH_AGAIN} ticks? */
    private static boolean smashedJustNow(ServerPlayer hero, HeroSerum.State s)
    {
        // Example: with cometAt 500, tick 519 gives 19 < 20 and counts as a recent smash; tick 520
        // does not.
        return hero.level().getGameTime() - s.cometAt < SMASH_AGAIN;
    }

    /** Bring the held body down like a meteor after a dive. */
    public static boolean comet(ServerPlayer hero, double speed, boolean dived)
    {
        HeroSerum.State s = HeroSerum.state(hero);
        if (s == null || !dived || !mayAct(hero) || !HeroGrip.holdsBody(hero)) return false;
        // The cooldown is tested before pay, so an attempted repeat smash spends no serum.
        if (smashedJustNow(hero, s) || !HeroSerum.pay(hero, 25.0)) return false; // no smashing twice at once

        s.cometAt = hero.level().getGameTime(); // mark the smash so it can't repeat at once
        double force = HeroMath.cometForce(speed, HeroSerum.dash(hero));
        Vec3 at = whereItHits(hero);
        LivingEntity held = HeroGrip.heldBy(hero);
        int id = HeroGrip.heldId(hero);
        burstSlime(hero, held, speed);
        HeroSlam.held(hero, (byte) 2, at, new Vec3(0, 1, 0), new Vec3(0, -1, 0), force);
        HeroBlast.comet(hero, hero.serverLevel(), at, force, held);
        // the held body is crushed by the impact.
        HeroGore.crush(hero, held, HeroMath.cometDamage(force), true);
        HeroGore.burst(hero, hero.serverLevel(), id, at, force);
        return true;
    }

    /** Whether the hero smashed just now; for tests. */
    public static boolean testSmashed(ServerPlayer hero)
    {
        HeroSerum.State s = HeroSerum.state(hero);
        return s != null && smashedJustNow(hero, s);
    }

    /** Where a body driven at the ground arrives — where its fist meets the floor. */
    private static Vec3 whereItHits(ServerPlayer hero)
    {
        Vec3 fist = HeroGrip.fistOf(hero);
        // Takes the higher of the ground and the body's bottom. With the fist at y 70 and a body 2
        // long above ground at 66, the impact is at 68. With no ground in reach, the hero's own y
        // is used.
        return new Vec3(fist.x, Math.max(groundUnderFist(hero).y, fist.y - HeroGrip.heldLength(hero)), fist.z);
    }

    /** The first block below the fist within reach, or the hero's own position if there is none. */
    private static Vec3 groundUnderFist(ServerPlayer hero)
    {
        Vec3 fist = HeroGrip.fistOf(hero);
        // The ray reaches the held length plus GROUND_LOOK; a body 2 long gives a 5-block ray.
        double down = HeroGrip.heldLength(hero) + GROUND_LOOK;
        BlockHitResult hit = hero.level().clip(new ClipContext(fist, fist.subtract(0, down, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, hero));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : hero.position();
    }

    /** Burst a held slime that is driven down fast enough. */
    private static void burstSlime(ServerPlayer hero, @Nullable LivingEntity held, double speed)
    {
        if (held instanceof Slime slime && speed >= SlimeBurst.burstSpeed()
                && HeroBlast.mayTouch(hero, slime))
        {
            // The burst velocity points straight down at the drive speed.
            SlimeBurst.at(slime, speed, new Vec3(0, -speed, 0), HeroBlast.force(hero));
        }
    }

    /** Is there ground close enough below the held body to meet it on this drop? */
    private static boolean bodyMeetsGround(ServerPlayer hero, double drop)
    {
        Vec3 fist = HeroGrip.fistOf(hero);
        // feet is the bottom of the held body, the fist's height minus the body's length.
        double feet = fist.y - HeroGrip.heldLength(hero);
        // look below the body's feet, further the faster it drops.
        return !hero.level().noCollision(new AABB(
                fist.x - 0.3, feet - drop / 20.0 - 0.2, fist.z - 0.3,
                fist.x + 0.3, feet + 0.1, fist.z + 0.3));
    }

    /** Fling the mobs left behind along the hero's path, and mark the path. */
    static void wake(ServerPlayer hero, Collection<Vec3> path, Vec3 way)
    {
        // At least two points are needed to form one segment.
        if (path.size() < 2) return;
        List<Vec3> points = new ArrayList<>(path);
        // The box spans the first and last points, then grows to every point, since the path may
        // bend outside that span.
        AABB area = new AABB(points.get(0), points.get(points.size() - 1));
        for (Vec3 p : points)
        {
            area = area.minmax(new AABB(p, p));
        }
        double big = HeroTitan.reach(HeroSerum.size(hero));
        // The box grows by 4 horizontally and 2.5 vertically, times the size reach; a reach of 1.5
        // gives 6 and 3.75.
        area = area.inflate(4.0 * big, 2.5 * big, 4.0 * big);
        Vec3 now = hero.position();
        for (LivingEntity e : hero.serverLevel()
                .getEntitiesOfClass(LivingEntity.class, area, x -> HeroBlast.inReach(hero, x)))
        {
            // only what the hero has already passed
            if (e.position().subtract(now).dot(way) < 0.0 && HeroBlast.mayTouch(hero, e))
            {
                double speed = wakeSpeed(e, points, big);
                if (speed > 0.0)
                {
                    // The fling is mostly upward: way (1,0,0) gives (0.3,1,0) normalized, about
                    // (0.29,0.96,0).
                    HeroBlast.sendFlying(hero, e, way.scale(0.3).add(0, 1, 0).normalize(), speed, 1);
                }
            }
        }
        marks(hero, points);
    }

    /** The strongest push any segment of the path gives the mob, by its distance from that segment. */
    private static double wakeSpeed(LivingEntity e, List<Vec3> points, double big)
    {
        Vec3 at = e.getBoundingBox().getCenter();
        double best = 0.0;
        // Each segment projects the mob's centre in the XZ plane via along. Horizontal distance
        // and height difference, both divided by big, give HeroMath.wakeSpeed, and the highest
        // value wins; 0 means no fling.
        for (int i = 1; i < points.size(); i++)
        {
            Vec3 a = points.get(i - 1);
            Vec3 b = points.get(i);
            double t = HeroMath.along(at.x, at.z, a.x, a.z, b.x, b.z);
            Vec3 near = a.add(b.subtract(a).scale(t));
            best = Math.max(best,
                    HeroMath.wakeSpeed(Math.hypot(at.x - near.x, at.z - near.z) / big, (near.y - at.y) / big));
        }
        return best;
    }

    /** The wake's sound at the middle of the path, and a mark at every few points. */
    private static void marks(ServerPlayer hero, List<Vec3> points)
    {
        ServerLevel level = hero.serverLevel();
        // The sound plays at the middle point; 7 points put it at index 3.
        HeroSerum.sound(level, points.get(points.size() / 2), "hero.wake", 3.0F, 1.0F);
        // Marks go at indices 0, 6, 12 and so on. With 14 points the last mark is at 12, and the
        // final point gets none.
        for (int i = 0; i < points.size(); i += WAKE_MARK_EVERY)
        {
            Vec3 p = points.get(i);
            // Effect id 11 goes to players within 96 blocks of each mark.
            VisceralNetwork.sendNear(level, p, 96.0,
                    new HeroFxPacket((byte) 11, hero.getId(), p.x, p.y, p.z, 0.0F, 1.0F, 0.0F, 1.0F));
        }
    }

    /**
     * Grab a mob while snatching: one that isn't down must be taken down first. Bosses are never grabbed,
     * and players only when they may be grabbed standing.
     */
    static boolean snatch(ServerPlayer hero, LivingEntity e, Vec3 motion)
    {
        // Bosses by tag are refused, and so are players unless mayGrabStanding allows them.
        if (!HeroSerum.snatching(hero) || !mayAct(hero) || HeroGrip.gripping(hero)
                || !VisceralConfig.setting(VisceralConfig.COMMON.mobGrabbing)
                || e.getType().is(Tags.EntityTypes.BOSSES)
                || e instanceof Player p && !MobGrabs.mayGrabStanding(hero, p)) return false;
        // not down yet: it has to be taken down first.
        if (!Knockdowns.isDowned(e) && !MobGrabs.takeDown(hero, e, motion)) return false;
        // The claim is checked against every player in the level. If it fails, nothing more
        // happens, although takeDown may already have acted.
        if (!SharedBodies.claim(hero, e.getId(), e, hero.serverLevel().players())) return false;
        // Effect id 17 is sent to the hero only, at the mob's position.
        VisceralNetwork.sendTo(hero, new HeroFxPacket((byte) 17, e.getId(), e.getX(), e.getY(), e.getZ(), 0, 0, 0, 0));
        ServerLevel level = hero.serverLevel();
        Vec3 at = e.getBoundingBox().getCenter();
        HeroSerum.sound(level, at, "hero.snatch", 1.6F, 1.0F);
        HeroSerum.sound(level, at, "hero.whoosh", 1.0F, 0.9F);
        HeroBlast.impact(level, at, SNATCH_FORCE);
        return true;
    }
}
