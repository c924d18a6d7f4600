/*
 * Keeps how hurt each of a player's body parts is, in health points, and reports it to that player
 * for the body panel. Combat.onDamage adds each blow to the part it landed on; a part's level is
 * its hurt against half the player's max health, on a 0..15 scale. The parts mend as the player
 * heals (only by treatment when wounds need it), bandages ease them, and a changed level, lost
 * limb, bleed or healing flag is sent once a second.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.net.BodyStatusPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * A player's hurt body parts, as the body panel shows them.
 */
public final class BodyStatus {

    /** The highest level a part shows. */
    static final int TOP = 15;

    /** One player's parts and what was last sent. */
    private static final class Status {
        final float[] hurt = new float[BodyRegion.values().length];
        float lastHealth = -1, lastNatural = -1;
        boolean healing;
        BodyStatusPacket sent;
    }

    private static final Map<Player, Status> STATUS = Collections.synchronizedMap(EntityKeys.weakMap());

    private BodyStatus() {
    }

    /** Half the max health, floored at 1: the hurt a part is ruined at. */
    private static float full(Player p) {
        return Math.max(1f, p.getMaxHealth() * 0.5f);
    }

    /** A blow of {@code amount} health landed on the part. */
    static void hurt(Player p, BodyRegion region, float amount) {
        if (amount > 0) STATUS.computeIfAbsent(p, k -> new Status()).hurt[region.ordinal()] += amount;
    }

    /** How hurt the part is, 0 (whole) to 15 (ruined). */
    public static int level(Player p, BodyRegion region) {
        Status s = STATUS.get(p);
        return s == null ? 0 : Math.round(TOP * Math.min(1f, s.hurt[region.ordinal()] / full(p)));
    }

    /** Eases the part's hurt by {@code amount} health; true when it was hurt. */
    public static boolean ease(Player p, BodyRegion region, float amount) {
        Status s = STATUS.get(p);
        if (s == null || s.hurt[region.ordinal()] <= 0) return false;
        s.hurt[region.ordinal()] = Math.max(0, s.hurt[region.ordinal()] - amount);
        return true;
    }

    static void reset(Player p) {
        Status s = STATUS.get(p);
        if (s != null) Arrays.fill(s.hurt, 0);
    }

    /** Every tick: mend with the player's healing; once a second, send what changed. */
    static void tick(ServerPlayer p) {
        Status s = STATUS.computeIfAbsent(p, k -> new Status());
        float natural = PlayerHealing.natural(p);
        float naturalSince = s.lastNatural >= 0 ? natural - s.lastNatural : 0;
        s.lastNatural = natural;
        float mending = s.lastHealth >= 0
            ? PlayerHealing.mending(p.getHealth() - s.lastHealth, naturalSince, PlayerHealing.needsTreatment()) : 0;
        if (mending > 0) {
            // Each part mends by the share of a wave of healing the gain closes.
            float share = Healing.closes(s.lastHealth, s.lastHealth + mending, p.getMaxHealth());
            for (int i = 0; i < s.hurt.length; i++) s.hurt[i] = Math.max(0, s.hurt[i] - share * full(p));
            s.healing = true;
        }
        s.lastHealth = p.getHealth();
        if (p.tickCount % 20 != 0) return;
        byte[] levels = new byte[s.hurt.length];
        for (BodyRegion r : BodyRegion.values()) levels[r.ordinal()] = (byte) level(p, r);
        BodyStatusPacket now = new BodyStatusPacket(levels, Combat.lostLimbs(p), Combat.bleedingMask(p), s.healing);
        s.healing = false;
        if (s.sent != null && Arrays.equals(s.sent.levels(), levels) && s.sent.lost() == now.lost()
            && s.sent.bleeding() == now.bleeding() && s.sent.healing() == now.healing()) return;
        s.sent = now;
        VisceralNetwork.sendTo(p, now);
    }
}
