/*
 * Keeps one Trail per beaming hero and turns successive beam hits into scorch strokes. Each tick,
 * tick sweeps interpolated rays between last tick's look and this one, and burn turns every hit
 * into a ScorchMath spot and a stroke from the previous spot, which is merged or queued in
 * pending. Every SEND_EVERY ticks, send refills a token budget, packs up to 24 strokes relative to
 * a floored origin, and sends them to the hero's trackers. stop flushes what is left and drops the
 * trail.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.HeroScorchPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Scorch marks where the hero's beam lands: strokes between successive hits, queued and sent
 * to the hero's trackers in packs rationed by a refilling budget.
 */
public final class HeroScorch
{
    /** Ticks between packs. */
    static final int SEND_EVERY = 4;
    /** Ticks before the same spot may be marked again. */
    static final int REHEAT = 15;

    /** One beam's marks: where it last landed, and the strokes the next pack carries. */
    private static final class Trail
    {
        /**
         * Reset to null whenever a hit gives no spot, so the next stroke doesn't bridge across a
         * miss or fluid.
         */
        @Nullable
        ScorchMath.Spot last; // where the last mark landed (null until one lands)
        /** The look direction of the last tick, to sweep rays from. */
        @Nullable
        Vec3 lastLook;
        /**
         * Kept to about 24 strokes: burn refuses a stroke that can no longer be merged once the
         * queue reaches that size.
         */
        final List<ScorchMath.Stroke> pending = new ArrayList<>();
        @Nullable
        ScorchMath.Stroke tail; // the newest queued stroke
        /**
         * Compared with REHEAT to skip re-marking the same spot.
         */
        long tailAt; // its tick
        long sentAt; // the last pack's tick
        /**
         * One token is spent per stroke sent, and send refills the budget from elapsed ticks.
         */
        double tokens = 160.0; // stroke budget, refilled over time
        long tokensAt;
        int sent; // strokes sent over the beam's life — for tests
        /**
         * On the first tick, tokensAt and sentAt are set to now, so refill and pack timing count
         * from the beam's start.
         */
        boolean started;
    }

    /**
     * One trail per hero, created on its first beam tick and removed by stop.
     */
    private static final Map<ServerPlayer, Trail> TRAILS = EntityKeys.weakMap();

    private HeroScorch() {}

    /** How long the marks last, from the configured seconds. */
    static double life()
    {
        // The same value sets the token refill and travels in each packet.
        return ScorchMath.life(VisceralConfig.setting(VisceralConfig.COMMON.heroScorchSeconds));
    }

    /**
     * Mark where the beam landed this tick, plus the rays swept between last tick's look and this one,
     * so a moving beam leaves an unbroken trail.
     */
    static void tick(ServerPlayer hero, Vec3 eye, Vec3 look, BlockHitResult hit, long now)
    {
        Trail t = TRAILS.computeIfAbsent(hero, k -> new Trail());
        if (!t.started)
        {
            t.started = true;
            t.tokensAt = now;
            t.sentAt = now;
        }
        ServerLevel level = hero.serverLevel();
        // fill the gap since the last look with intermediate rays, as many as the distance needs.
        if (t.last != null && t.lastLook != null && hit.getType() == HitResult.Type.BLOCK)
        {
            // The ray count comes from the distance between the last spot and this hit. Fractions
            // run from 1/rays up to below 1, so with 4 rays they are 0.25, 0.5 and 0.75; both ends
            // are excluded because this hit is burned afterwards.
            int rays = ScorchMath.rays(new Vec3(t.last.x(), t.last.y(), t.last.z()).distanceTo(hit.getLocation()));
            // Swept rays always reach 64 blocks, whatever the range of the real hit.
            double range = 64.0;
            for (int i = 1; i < rays; i++)
            {
                Vec3 way = t.lastLook.lerp(look, (double) i / rays);
                // Opposite looks can blend to nearly zero, which can't be normalized, so that ray
                // is skipped.
                if (way.lengthSqr() < 1.0e-8)
                {
                    continue;
                }
                Vec3 far = eye.add(way.normalize().scale(range));
                burn(hero, t, level, level.clip(new ClipContext(
                        eye, far, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, hero)), now);
            }
        }
        // The real hit is burned last, so it becomes last and tail for the next tick.
        burn(hero, t, level, hit, now);
        t.lastLook = look;
        // Example: with sentAt 100, a pack goes out at tick 104.
        if (now - t.sentAt >= SEND_EVERY) send(hero, t, now);
    }

    /** One mark: skip a recently marked spot, otherwise queue the stroke from the last one. */
    private static void burn(ServerPlayer hero, Trail t, ServerLevel level, BlockHitResult hit, long now)
    {
        ScorchMath.Spot spot = spotOf(level, hit);
        if (spot == null)
        {
            t.last = null;
            return;
        }
        // When last is null, ScorchMath.link starts a fresh stroke from nothing.
        ScorchMath.Stroke s = ScorchMath.link(t.last, spot);
        // the same spot again within REHEAT ticks adds nothing.
        if (ScorchMath.sameSpot(t.tail, s) && now - t.tailAt < REHEAT)
        {
            return;
        }
        // nothing pending: continue from where the last stroke ended.
        if (t.pending.isEmpty()) s = ScorchMath.carryOn(t.tail, s);
        // The probe runs on a copy so a refused stroke leaves pending untouched. A result of 2
        // means no room, and last is not advanced.
        if (t.pending.size() >= 24
                && ScorchMath.add(new ArrayList<>(t.pending), s) == 2)
        {
            return; // the pack is full and has no room for this stroke
        }
        t.last = spot;
        // A return of 0 means the stroke was not merged into a queued one. Either way, tail
        // becomes the newest pending entry.
        if (ScorchMath.add(t.pending, s) == 0) t.pending.add(s); // not folded into a queued stroke: append it
        t.tail = t.pending.get(t.pending.size() - 1);
        t.tailAt = now;
    }

    /** The spot a block hit marks, or null for misses and fluids. */
    @Nullable
    static ScorchMath.Spot spotOf(ServerLevel level, BlockHitResult hit)
    {
        if (hit.getType() != HitResult.Type.BLOCK
                || !level.getFluidState(hit.getBlockPos()).isEmpty())
        {
            return null; // no marks on misses or in fluids
        }
        Vec3 at = hit.getLocation();
        Direction d = hit.getDirection();
        // plane is the hit's coordinate on the face's axis; a hit on a top face at y 65.0 gives
        // 65.0.
        double plane = switch (d.getAxis())
        {
            case X -> at.x;
            case Y -> at.y;
            case Z -> at.z;
        };
        return new ScorchMath.Spot(at.x, at.y, at.z, d.get3DDataValue(), plane);
    }

    /** Ship the pending strokes: shared origin, rationed by the budget, oldest first. */
    private static void send(ServerPlayer hero, Trail t, long now)
    {
        t.sentAt = now;
        double life = life();
        // The budget refills from the ticks since the last refill and the mark life.
        t.tokens = ScorchMath.refill(t.tokens, now - t.tokensAt, life);
        t.tokensAt = now;
        // n is the smallest of the pending count, 24 and the whole tokens; 30 pending with 10.7
        // tokens gives 10.
        int n = Math.min(t.pending.size(), Math.min(24, (int) Math.floor(t.tokens)));
        if (n <= 0)
        {
            // With no budget, all pending strokes are dropped rather than carried to the next
            // pack.
            t.pending.clear(); // out of budget: drop what is pending
            return;
        }
        ScorchMath.Stroke first = t.pending.get(0);
        // The origin is the floored start of the first stroke, and every point is sent as a float
        // offset from it.
        double ox = Math.floor(first.ax());
        double oy = Math.floor(first.ay());
        double oz = Math.floor(first.az());
        // Six floats per stroke: start xyz, then end xyz.
        float[] points = new float[n * 6];
        byte[] faces = new byte[n];
        for (int i = 0; i < n; i++)
        {
            ScorchMath.Stroke s = t.pending.get(i);
            points[i * 6] = (float) (s.ax() - ox);
            points[i * 6 + 1] = (float) (s.ay() - oy);
            points[i * 6 + 2] = (float) (s.az() - oz);
            points[i * 6 + 3] = (float) (s.bx() - ox);
            points[i * 6 + 4] = (float) (s.by() - oy);
            points[i * 6 + 5] = (float) (s.bz() - oz);
            faces[i] = (byte) s.face();
        }
        // This clears everything, including strokes beyond n that were not sent.
        t.pending.clear();
        t.tokens -= n;
        t.sent += n;
        // marks as wide as the beam.
        float half = (float) ScorchMath.half(HeroTitan.beamWidth(HeroSerum.size(hero)));
        VisceralNetwork.sendToTrackers(hero, new HeroScorchPacket(hero.getId(), ox, oy, oz, half, (float) life, points, faces));
    }

    /** The beam stopped: send what is still pending and forget the trail. */
    static void stop(ServerPlayer hero)
    {
        // The trail is removed even when nothing is pending. A final flush still passes through
        // the token budget, which may drop strokes.
        Trail t = TRAILS.remove(hero);
        if (t != null && !t.pending.isEmpty())
        {
            send(hero, t, hero.level().getGameTime());
        }
    }

    /** The strokes a beam has sent so far; for tests (0 if none). */
    public static int testSent(ServerPlayer hero)
    {
        Trail t = TRAILS.get(hero);
        // After stop removes the trail, this returns 0.
        return t == null ? 0 : t.sent;
    }
}
