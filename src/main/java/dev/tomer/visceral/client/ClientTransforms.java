/*
 * Tracks transformations reported by the server for each mob and turns them into a colour tint and
 * per-tick effects. onPacket stores either a reanimated flag or a timed Change backdated by the
 * elapsed ticks. tint multiplies the reanimated tint by the tint of the change in progress. tick
 * emits particles and convulsions more often as a change advances, and drops mobs that are removed
 * or dead.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.ReanimatedRules;
import dev.tomer.visceral.chem.Transformations;
import dev.tomer.visceral.platform.Particles;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client view of transformations relayed by the server: the tint of a changing or reanimated
 * mob, and the particles and convulsions while a change is in progress.
 */
final class ClientTransforms {
    /** A transformation relayed from the server, timed in seconds on the render clock. */
    private record Change(Transformations.Kind kind, double start, double seconds) {
        /**
         * Clamped to 0..1, and a zero or negative duration counts as finished. Example: start 10,
         * 4 seconds, now 12 gives 0.5.
         */
        double progress(double now) {
            return seconds <= 0 ? 1 : Math.max(0, Math.min(1, (now - start) / seconds));
        }
    }

    /**
     * At most one change per mob; a new packet replaces the old one.
     */
    private static final Map<LivingEntity, Change> CHANGES = EntityKeys.weakMap();

    /** Mobs known on this client to be reanimated. */
    private static final Map<LivingEntity, Boolean> REANIMATED = EntityKeys.weakMap();

    private ClientTransforms() {}

    static void clear() {
        CHANGES.clear();
        REANIMATED.clear();
    }

    static boolean reanimated(@Nullable Entity entity) {
        return entity instanceof LivingEntity living
                && !REANIMATED.isEmpty() && REANIMATED.containsKey(living);
    }

    /** The server's report: a kind ordinal, and the elapsed and total duration in ticks. An
     *  unknown kind ends the mob's change. */
    static void onPacket(Entity e, int kind, int elapsed, int duration) {
        if (!(e instanceof LivingEntity living)) {
            return;
        }
        // Reanimation is a flag, not a timed change; any change already stored stays.
        if (kind == Transformations.Kind.REANIMATED.ordinal()) {
            REANIMATED.put(living, Boolean.TRUE);
            return;
        }
        // An unknown kind removes the change but leaves the reanimated flag.
        if (kind < 0 || kind >= Transformations.Kind.values().length) {
            CHANGES.remove(living);
            return;
        }
        // The start is backdated by the elapsed time, so a change already under way resumes there.
        double now = RenderState.now();
        // Example: 40 elapsed of 100 ticks starts the change 2 seconds back over 5 seconds, so
        // progress is already 0.4.
        CHANGES.put(living, new Change(Transformations.Kind.values()[kind],
                now - elapsed / 20.0, duration / 20.0));
    }

    /** Per-channel colour multiplier: the reanimated tint times the tint of a change in progress. */
    static float tint(LivingEntity entity, int channel) {
        float rotten = reanimated(entity) ? ReanimatedRules.tint(channel) : 1f;
        return rotten * changeTint(entity, channel);
    }

    /** The tint of a change: zombification fades toward green, a zombie stays green, a cure fades
     *  a player back from green and brightens the other channels of a mob less. */
    private static float changeTint(LivingEntity entity, int channel) {
        Change change = CHANGES.get(entity);
        if (change == null) {
            return 1f;
        }
        // Progress here is taken at the frame time.
        double progress = change.progress(RenderState.frameTime);
        double grt;
        switch (change.kind) {
            // A cured mob that is not a player keeps channel 0 at 1, while channels 1 and 2 fall
            // to 0.7 at full progress.
            case CURE -> {
                if (entity instanceof Player) {
                    grt = 1 - progress;
                } else {
                    return (float) (channel == 0 ? 1 : 1 - 0.3 * progress);
                }
            }
            case ZOMBIFY -> grt = progress;
            case ZOMBIE -> grt = 1;
            // Other kinds give grt 0, a tint of 1.
            default -> grt = 0;
        }
        // At grt 1 the channels become 0.55, 0.94 and 0.5.
        return (float) (channel == 0 ? 1 - 0.45 * grt
                : channel == 1 ? 1 - 0.06 * grt : 1 - 0.5 * grt);
    }

    static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        double now = RenderState.now();

        // Changes in progress give off particles and convulse the mob, more often as they advance.
        Iterator<Map.Entry<LivingEntity, Change>> it = CHANGES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<LivingEntity, Change> e = it.next();
            LivingEntity mob = e.getKey();
            Change c = e.getValue();
            if (mob.isRemoved() || !mob.isAlive()) {
                it.remove();
                continue;
            }
            // A zombie keeps its tint but gives no effects.
            if (c.kind == Transformations.Kind.ZOMBIE) {
                continue;
            }
            double p = c.progress(now);
            // The particle chance per tick rises from 15% at the start to 65% at the end.
            if (level.random.nextDouble() < 0.15 + 0.5 * p) {
                boolean cure = c.kind == Transformations.Kind.CURE;
                Particles.addEffect(level,
                        mob.getRandomX(0.6), mob.getRandomY(), mob.getRandomZ(0.6),
                        cure ? 0.95 : 0.25, cure ? 0.55 : 0.55, cure ? 0.6 : 0.2);
            }
            // The convulsion chance goes from 2% to 10%, with strength from 1.5 to 4.5.
            if (level.random.nextDouble() < 0.02 + 0.08 * p) {
                ActiveRagdolls.convulse(mob, 1.5 + 3.0 * p);
            }
        }
    }
}
