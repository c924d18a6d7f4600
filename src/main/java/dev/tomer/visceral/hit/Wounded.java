/*
 * Tracks wound stances on the server and mirrors them to clients. onHit adds damage to a per-mob
 * region tally and calls update, which derives stance bits from health, tally shares and
 * Combat.heavyLegs and passes them to set. set is the one place that changes the speed modifier
 * and sends packets, and it does nothing when the bits are unchanged. serverTick re-runs update on
 * a timer or when health recovers, and the lifecycle handlers carry state across a non-death clone
 * and send it to newly tracking players.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.client.EntityMaps;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.net.WoundedPacket;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Wound stances from where a mob has been hit. Damage is tallied per body region; once health drops
 * below {@link #HURT_BELOW}, every region holding at least {@link #SHARE} of the tally sets a stance
 * bit. Heavy leg armour adds its own bits. The bits slow movement through a transient speed modifier
 * and are mirrored to tracking clients; health itself is never touched.
 */
public final class Wounded {
    private Wounded() {
    }

    /** Stance bits a wounded entity carries. */
    public static final int HUNCH = 1, DAZED = 2, LIMP_LEFT = 4, LIMP_RIGHT = 8,
            ARM_LEFT = 16, ARM_RIGHT = 32;

    /** Health fraction below which region stances apply. */
    private static final float HURT_BELOW = 0.45f;

    /** Health fraction above which the tally is forgotten. */
    private static final float HEALED_ABOVE = 0.65f;

    /** Share of the tallied damage a region needs to set its stance. */
    private static final float SHARE = 0.22f;

    /**
     * A fixed id lets each set remove the previous wound modifier before adding a new one, so a
     * mob carries at most one.
     */
    private static final UUID SPEED_ID = UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a06");

    /**
     * Holds per-mob damage indexed by BodyRegion ordinal. Entries only grow until the whole entry
     * is removed.
     */
    private static final Map<Entity, float[]> TALLY =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Server-side applied stance bits. */
    private static final Map<Entity, Integer> SERVER =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Client-side mirror of the server stances. */
    private static final Map<Entity, Integer> CLIENT = EntityMaps.weakIdentity();

    /** Server, after a hit: add the damage to the region's tally and update the stance. */
    public static void onHit(LivingEntity mob, BodyRegion region, float amount) {
        // The first hit creates a zeroed array with one slot for every region.
        float[] t = TALLY.computeIfAbsent(mob, m -> new float[BodyRegion.values().length]);
        t[region.ordinal()] += amount;
        update(mob);
    }

    /**
     * Whether the legs count as gone: a leg is already lost, or the legs hold at least
     * {@link #HURT_BELOW} of the tallied damage.
     */
    public static boolean legsGone(LivingEntity mob, int lostLimbs) {
        // A lost leg decides the answer at once, without looking at any tally.
        if ((lostLimbs & (BodyRegion.LEFT_LEG.bit() | BodyRegion.RIGHT_LEG.bit())) != 0) {
            return true;
        }
        float[] t = TALLY.get(mob);
        if (t == null) {
            return false; // nothing tallied for this mob
        }
        float total = 0f;
        for (float amount : t) {
            total += amount;
        }
        float legs = t[BodyRegion.LEFT_LEG.ordinal()] + t[BodyRegion.RIGHT_LEG.ordinal()];
        // An all-zero tally never counts. Example: legs holding 6 of 10 damage is 0.6, which
        // counts as gone.
        return total > 0f && legs / total >= HURT_BELOW;
    }

    private static void update(LivingEntity mob) {
        int bits = 0;
        float[] t = TALLY.get(mob);
        // Max health is floored at 1 to keep the ratio finite. Example: 8 of 20 is 0.4, which is
        // below HURT_BELOW, so regional stances apply.
        float hp = mob.getHealth() / Math.max(1f, mob.getMaxHealth());
        if (mob.isAlive() && !Crippled.isCrippled(mob)) {
            // Heavy-leg bits apply at any health, but not to dead or crippled mobs.
            bits |= Combat.heavyLegs(mob);
        }
        if (t != null && mob.isAlive() && hp < HURT_BELOW) {
            if (Crippled.isCrippled(mob)) {
                set(mob, bits); // crippled mobs carry no wound stance
                return;
            }
            // The floor keeps a tiny total from dividing by zero. Example: torso 10, left leg 5
            // and head 2 give 17; torso at 0.59 sets HUNCH, left leg at 0.29 sets LIMP_LEFT, and
            // head at 0.12 sets nothing.
            float total = Math.max(1e-3f, total(t));
            if (t[BodyRegion.TORSO.ordinal()] / total >= SHARE) {
                bits |= HUNCH;
            }
            if (t[BodyRegion.HEAD.ordinal()] / total >= SHARE) {
                bits |= DAZED;
            }
            if (t[BodyRegion.LEFT_LEG.ordinal()] / total >= SHARE) {
                bits |= LIMP_LEFT;
            }
            if (t[BodyRegion.RIGHT_LEG.ordinal()] / total >= SHARE) {
                bits |= LIMP_RIGHT;
            }
            if (t[BodyRegion.LEFT_ARM.ordinal()] / total >= SHARE) {
                bits |= ARM_LEFT;
            }
            if (t[BodyRegion.RIGHT_ARM.ordinal()] / total >= SHARE) {
                bits |= ARM_RIGHT;
            }
            // A heavy-leg bit that is already set also keeps HUNCH from being added here.
            if (bits == 0) {
                bits = HUNCH; // hurt but evenly spread: at least hunch
            }
        }
        set(mob, bits);
    }

    private static float total(float[] t) {
        float sum = 0f;
        for (float v : t) {
            sum += v;
        }
        return sum;
    }

    private static void set(LivingEntity mob, int bits) {
        // Unchanged bits return early, so repeated updates neither rebuild the modifier nor send
        // packets.
        int old = SERVER.getOrDefault(mob, 0);
        if (old == bits) {
            return;
        }
        if (bits == 0) {
            SERVER.remove(mob);
        } else {
            SERVER.put(mob, bits);
        }
        // Movement-speed penalty scales with the stances, capped at 60%.
        double slow = 0.0;
        if ((bits & HUNCH) != 0) {
            slow += 0.20;
        }
        if ((bits & DAZED) != 0) {
            slow += 0.15;
        }
        // One limp or both add the same 0.30.
        if ((bits & (LIMP_LEFT | LIMP_RIGHT)) != 0) {
            slow += 0.30;
        }
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // The old modifier is removed first, so a changed penalty replaces it instead of
            // stacking, and bits of 0 leave only the removal.
            AttributeMods.remove(speed, SPEED_ID);
            if (slow > 0) {
                // MULTIPLY_TOTAL with a negative amount scales speed down. HUNCH plus a limp gives
                // -0.5, halving speed, while all three stances would give -0.65, capped to -0.6.
                speed.addTransientModifier(AttributeMods.make(
                        SPEED_ID, "Visceral wounded", -Math.min(0.6, slow), AttributeMods.MULTIPLY_TOTAL));
            }
        }
        // Tell tracking clients about the change.
        VisceralNetwork.sendToTrackers(mob, new WoundedPacket(mob.getId(), bits));
    }

    /**
     * Server, every tick: re-checks unwounded mobs once a second, clears the dead, and updates at once
     * when a mob has healed above {@link #HEALED_ABOVE} or is crippled, otherwise once a second.
     */
    public static void serverTick(LivingEntity mob) {
        // No stored bits means the mob is not wounded, so only a once-a-second check runs, and
        // only when it has a tally or heavy legs.
        Integer bits = SERVER.get(mob);
        if (bits == null) {
            if (mob.tickCount % 20 == 0 && (TALLY.containsKey(mob) || Combat.heavyLegs(mob) != 0)) {
                update(mob);
            }
            return;
        }
        // A dead mob drops both its tally and its stance at once.
        if (!mob.isAlive()) {
            SERVER.remove(mob);
            TALLY.remove(mob);
            return;
        }
        float hp = mob.getHealth() / Math.max(1f, mob.getMaxHealth());
        // Healing above HEALED_ABOVE or becoming crippled is acted on at once. Between 0.45 and
        // 0.65, update clears the region bits but the tally survives, so falling back below 0.45
        // brings them back.
        if (hp > HEALED_ABOVE || Crippled.isCrippled(mob)) {
            if (hp > HEALED_ABOVE) {
                TALLY.remove(mob); // healed: forget the tally
            }
            update(mob);
        } else if (mob.tickCount % 20 == 0) {
            update(mob);
        }
    }

    /** Clear a mob's tally and stance. */
    public static void reset(LivingEntity mob) {
        // set(0) removes the modifier and tells trackers, unless no stance was set.
        TALLY.remove(mob);
        set(mob, 0);
    }

    // ---- client face ----

    public static int stanceOf(net.minecraft.world.entity.Entity e) {
        // Each side reads its own map: the client reads the mirror filled from packets, and the
        // server reads its applied bits.
        if (e.level().isClientSide()) {
            return clientStance(e);
        }
        return SERVER.getOrDefault(e, 0);
    }

    /** True while any entity on this side carries a stance. */
    public static boolean anyStance() {
        return !SERVER.isEmpty() || !CLIENT.isEmpty();
    }

    public static int clientStance(net.minecraft.world.entity.Entity e) {
        return CLIENT.getOrDefault(e, 0);
    }

    /**
     * Zero removes the entry, so anyStance() turns false once every stance has cleared.
     */
    public static void setClient(net.minecraft.world.entity.Entity e, int bits) {
        if (bits == 0) {
            CLIENT.remove(e);
        } else {
            CLIENT.put(e, bits);
        }
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    // ---- lifecycle ----

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) {
            // The respawned body starts unwounded.
            return;
        }
        // Carry the tally and stance over to the new player entity.
        EntityKeys.move(TALLY, event.getOriginal(), event.getEntity());
        // The original's bits are removed and applied again through set on the new entity, which
        // adds the speed modifier there and informs its trackers.
        Integer owed = SERVER.remove(event.getOriginal());
        if (owed != null) {
            set(event.getEntity(), owed);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking a wounded mob gets its current bits at once, since set
        // sends only on change.
        Integer bits = SERVER.get(event.getTarget());
        if (bits != null && event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof LivingEntity) {
            VisceralNetwork.sendTo(player, new WoundedPacket(event.getTarget().getId(), bits));
        }
    }
}
