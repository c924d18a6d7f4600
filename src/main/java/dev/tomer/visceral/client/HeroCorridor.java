/*
 * ahead() is called with the player's per-tick velocity and spends a pierce budget on layers from
 * HeroBreak.corridor. Each layer's blocks become their fluid's block state under a prediction
 * sequence, and the kept share of speed shrinks layer by layer. tick() acknowledges those
 * sequences after WAIT_TICKS and expires refusals. onRefused() restores refused states, bars them
 * for REFUSED_TICKS and takes the server's pierce, or via spent() owes a speed loss that the next
 * ahead() returns. All state is static and shared; clear() resets it.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hero.HeroBreak;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hero.HeroTitan;
import dev.tomer.visceral.mixin.client.ClientLevelAccessor;
import dev.tomer.visceral.net.HeroRefusedPacket;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.prediction.BlockStatePredictionHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client-side prediction of the dash-break: the layers ahead of a fast
 * player are turned to their fluid at once, acknowledged after a delay, and
 * put back where the server refused them.
 */
final class HeroCorridor {
    private HeroCorridor() {}

    /** Reach beyond one tick of travel that is cleared ahead. */
    private static final double MARGIN = 0.35;
    
    /** Ticks before a predicted change is acknowledged. */
    private static final int WAIT_TICKS = 20;
    
    /** Ticks a refused position stays refused. */
    private static final int REFUSED_TICKS = 60;
    
    /** Ticks a pierce or owed figure stays current. */
    private static final int FRESH_TICKS = 10;

    /**
     * pierce is the budget left, pierceAt the tick it was last set or spent; starting at -1000
     * makes the first figure stale.
     */
    private static double pierce;
    private static int pierceAt = -1000;
    private static int ticks;
    /**
     * Last speed ahead() saw, so spent() can rebuild a stale budget.
     */
    private static double speedNow;
    /**
     * A speed share handed out once by the next ahead(); 1 means nothing owed.
     */
    private static double owed = 1;
    private static int owedAt = -1000;

    /** The tick and prediction sequence each batch of changes went out under. */
    private static final Deque<int[]> WAITING = new ArrayDeque<>();

    /** The tick each position was last refused at. */
    private static final Map<BlockPos, Integer> REFUSED = new HashMap<>();

    /**
     * Clears the layers the player is about to dash through and returns the
     * share of speed kept, including what is owed from the server's last
     * answer.
     */
    static double ahead(LocalPlayer p, Vector3d velocity) {
        // Velocity is per tick, so times 20 gives blocks per second; e.g. 0.8 per tick is 16.
        double speed = velocity.length() * 20;
        speedNow = speed;
        double keep = owed;
        // Taken and reset before any checks, so an owed loss is applied exactly once, break or
        // not.
        owed = 1;
        // Below break speed, with breaking disabled, or when the player may not build, only the
        // owed share returns.
        if (!HeroBreak.enabled() || speed < HeroMath.breakSpeed(HeroSerum.cruise(p)) || !p.mayBuild())
            return keep;
        var level = p.clientLevel;
        // A stale pierce budget is computed afresh from the current speed.
        if (ticks - pierceAt > FRESH_TICKS)
            pierce = HeroMath.pierceEnergy(speed, HeroSerum.dash(p)) * HeroTitan.pierce(HeroSerum.size(p));
        Vec3 way = new Vec3(velocity.x, velocity.y, velocity.z).normalize();
        pierce = HeroMath.digLimit(pierce, way.y);
        // Reach is one tick of travel plus MARGIN; e.g. 16 b/s gives 0.8 + 0.35 = 1.15.
        var ahead = HeroBreak.corridor(level, HeroBreak.sweep(p.getBoundingBox()), way,
                speed / 20.0 + MARGIN);
        // Each layer costs pierce and keeps a share of the speed.
        for (HeroBreak.Layer layer : ahead.layers()) {
            double price = HeroMath.pierceCost(layer.toughness());
            // Stop at a layer too costly or one the server refused.
            if (price > pierce + 1e-6 || refused(layer.blocks()))
                break;
            // Shares multiply, so several layers in one call compound the slowdown.
            keep *= HeroMath.pierceKeep(pierce, price);
            pierce -= price;
            pierceAt = ticks;
            take(level, layer.blocks());
        }
        return keep;
    }

    private static boolean refused(List<BlockPos> blocks) {
        for (BlockPos pos : blocks)
            if (REFUSED.containsKey(pos))
                return true;
        return false;
    }

    private static void take(ClientLevel level, List<BlockPos> blocks) {
        // Predicted changes, acknowledged later by their sequence.
        try (BlockStatePredictionHandler predicting = ((ClientLevelAccessor) level).visceral$prediction().startPredicting()) {
            for (BlockPos pos : blocks) {
                BlockState state = level.getBlockState(pos);
                level.setBlock(pos, state.getFluidState().createLegacyBlock(), 11);
            }
            // One entry per layer, in tick order, which tick() relies on.
            WAITING.addLast(new int[]{ticks, predicting.currentSequence()});
        }
    }

    /**
     * The server refused blocks that were taken: each position is held as
     * refused, its state restored, and the server's pierce taken.
     */
    static void onRefused(HeroRefusedPacket p, ClientLevel level) {
        if (p.blocks().isEmpty()) {
            // No blocks: only the pierce the server had left.
            spent(p.pierce());
            return;
        }
        // The server's figure replaces the local budget and counts as fresh.
        pierce = p.pierce();
        pierceAt = ticks;
        for (int i = 0; i < p.blocks().size(); i++) {
            BlockPos pos = p.blocks().get(i);
            // Refusal time is refreshed even for a position already held.
            REFUSED.put(pos, ticks);
            // Only states that differ from the server's are rewritten.
            if (!level.getBlockState(pos).equals(p.states().get(i)))
                level.setBlock(pos, p.states().get(i), 19);
        }
    }

    /**
     * Takes the pierce the server had left, owing the speed for what the
     * client spent beyond it.
     */
    private static void spent(double left) {
        // A stale budget is rebuilt from the last speed first, so owedKeep compares against a
        // current figure.
        if (ticks - pierceAt > FRESH_TICKS) {
            LocalPlayer me = Minecraft.getInstance().player;
            pierce = HeroMath.pierceEnergy(speedNow, HeroSerum.dash(me)) * HeroTitan.pierce(HeroSerum.size(me));
        }
        // Owed shares multiply, so several answers before the next ahead() compound.
        owed *= HeroMath.owedKeep(pierce, left);
        owedAt = ticks;
        // The budget is only lowered to the server's figure, never raised.
        pierce = Math.min(pierce, left);
        pierceAt = ticks;
    }

    /** Acknowledges old predictions and expires old refusals. */
    static void tick(ClientLevel level) {
        ticks++;
        // An owed speed loss not collected in time is dropped.
        if (owed < 1 && ticks - owedAt > FRESH_TICKS)
            owed = 1;
        // Entries are in tick order, so the loop stops at the first one too young.
        while (!WAITING.isEmpty() && ticks - WAITING.peekFirst()[0] >= WAIT_TICKS)
            level.handleBlockChangedAck(WAITING.pollFirst()[1]);
        if (!REFUSED.isEmpty()) {
            Iterator<Integer> it = REFUSED.values().iterator();
            while (it.hasNext()) {
                if (ticks - it.next() > REFUSED_TICKS)
                    it.remove();
            }
        }
    }

    /**
     * Pending predictions are dropped without being acknowledged.
     */
    static void clear() {
        WAITING.clear();
        REFUSED.clear();
        pierce = 0;
        pierceAt = -1000;
        owed = 1;
        speedNow = 0;
    }
}
