/*
 * Turns sustained high speed into a knockdown for living bodies on the server. Each tick,
 * onLivingTick gets a per-tick motion: a player's position change, taken only while the player is
 * hurt or recently thrown, or a mob's delta movement. It screens out states such as water, flight,
 * riding or already downed. It then asks FlingSpeed whether that motion beats the threshold and
 * grows a per-body streak. Once the streak reaches FlingSpeed.TICKS, it clears the streak and
 * calls Knockdowns.fling with a duration that scales with the speed. thrown() is how other code
 * marks a player as launched. All maps are weak and synchronized.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Knocks down bodies flung faster than their own legs could carry them:
 *  hurt or thrown players, judged by their position change, and mobs, by
 *  their motion, once they stay too fast for FlingSpeed.TICKS ticks in a
 *  row. The knockdown lasts longer the further the speed is over the limit. */
public final class FlingRagdolls {

    /** Seen bodies' speed streaks. Weak-keyed: a despawn takes it too. */
    private static final Map<LivingEntity, Integer> STREAK =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Each player's position last tick. */
    private static final Map<Player, Vec3> LAST =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /** Last tick each player was thrown. */
    private static final Map<Player, Long> THREW =
            Collections.synchronizedMap(EntityKeys.weakMap());

    private FlingRagdolls() {}

    /** Marks the player as thrown now, so the next second of flight may
     *  knock them down. */
    static void thrown(Player player) {
        // Stamped with game time, which onLivingTick compares against a 20-tick window.
        THREW.put(player, player.level().getGameTime());
    }

    private static void forget(LivingEntity e) {
        if (!STREAK.isEmpty()) {
            // Any screened-out tick ends the streak, so the too-fast ticks must come in a row.
            STREAK.remove(e);
        }
    }

    /** Checks each living body on the server every tick. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        VisceralConfig.Common cfg = VisceralConfig.COMMON;
        double setting = cfg.flingSpeed.get();
        // A zero or negative fling speed turns the feature off, just as the knockdowns switch
        // does.
        if (!cfg.knockdowns.get() || setting <= 0.0) return;

        // Players are judged by their position change since last tick;
        // mobs by their own motion.
        Vec3 motion;
        if (e instanceof Player p) {
            Vec3 at = p.position();
            // The position is stored every tick before any check, so the next tick's difference is
            // always one tick of motion.
            Vec3 before = LAST.put(p, at);
            Long thrownAt = THREW.get(p);
            // Only a player just hurt, or thrown within the last second, counts.
            boolean thrown = p.hurtTime > 0
                    || thrownAt != null && p.level().getGameTime() - thrownAt <= 20L;
            if (before == null || !thrown || p.onGround() || p.isFallFlying()
                    || p.getAbilities().flying || p.isAutoSpinAttack()
                    || HeroSerum.flying(p)
                    || p.isPassenger() || p.isCreative() || p.isSpectator()
                    || p.isInWater()) {
                forget(p);
                return;
            }
            motion = at.subtract(before);
            // The test is on squared length: more than 5 blocks in one tick, or 100 blocks a
            // second.
            if (motion.lengthSqr() > 5.0 * 5.0) {
                // A step this long in one tick is a teleport, not a throw.
                forget(p);
                return;
            }
        } else if (e instanceof Mob mob) {
            // Swimming, lava, gliding, climbing and water animals are not thrown.
            if (mob.isInWater() || mob.isInLava() || mob.isFallFlying()
                    || mob.onClimbable() || (Object) mob instanceof WaterAnimal) {
                forget(e);
                return;
            }
            motion = mob.getDeltaMovement();
        } else {
            forget(e);
            return;
        }
        // Applied to players and mobs alike, after their own screens.
        if (Knockdowns.isDowned(e) || e.isPassenger() || e.isVehicle()) {
            forget(e);
            return;
        }

        double own = e.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED)
                ? e.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.0;
        double threshold = FlingSpeed.threshold(setting, own);
        boolean fast = FlingSpeed.tooFast(motion.x, motion.y, motion.z, threshold);
        int streak = FlingSpeed.streak(STREAK.getOrDefault(e, 0), fast);
        // A slow tick, or a mob that cannot be knocked down, clears the streak.
        if (streak == 0 || (!(e instanceof Player) && !Knockdowns.canKnockDown((Mob) e))) {
            forget(e);
            return;
        }
        STREAK.put(e, streak);
        if (streak < FlingSpeed.TICKS) return;
        // Cleared before the knockdown, so the next launch has to build a new streak from zero.
        STREAK.remove(e);

        // Knockdown length grows with the speed over the threshold, at least ten ticks.
        double speed = motion.length() * 20.0;
        // The threshold is floored at 1 here, so the division inside seconds stays sane.
        double seconds = FlingSpeed.seconds(speed, Math.max(1.0, threshold),
                cfg.knockdownMinSeconds.get(), cfg.knockdownMaxSeconds.get());
        // Seconds are rounded to ticks. For example, 0.3 s gives 6 ticks, which is raised to the
        // 10-tick minimum.
        Knockdowns.fling(e, Math.max(10, (int) Math.round(seconds * 20.0)), motion);
    }
}
