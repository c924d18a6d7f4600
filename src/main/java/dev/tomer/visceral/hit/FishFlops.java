/*
 * Limits how often a fish that is held down on land may flop. Each server tick onLivingTick hands
 * every fish to tick. For a fish that is not held, tick only discards its stale record. For a held
 * fish, tick counts consecutive dry ground ticks and, on a landing, asks mayFlop whether the
 * landing may stand. A landing that is refused has its verticalCollision flag cleared. The record
 * per fish is a two-slot array: ground ticks, then the tick of the last allowed flop. It lives in
 * a weak, synchronized map.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingEvent;

import java.util.Collections;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractFish;

/** A fish held down on land (downed, crippled, flinching, tethered or
 *  grabbed) may only land a flop after lying on the ground a few ticks, and
 *  then not again until a cooldown passes; other landings have their
 *  vertical collision cleared. Free fish are left alone. */
public final class FishFlops {

    /** Ticks on the ground before a flop may count. */
    public static final int STEADY_TICKS = 3;
    /** Ticks between two allowed flops. */
    public static final int COOLDOWN_TICKS = 25;

    /** Per fish: ticks lying on the ground, and the tick of the last flop
     *  let through. */
    private static final Map<Entity, long[]> STATE =
            Collections.synchronizedMap(EntityKeys.weakMap());

    private FishFlops() {}

    /** Whether a flop that has held still {@code groundTicks} may count.
     *  Pure so the rule has no game objects to mock. */
    public static boolean mayFlop(int groundTicks, long lastFlop, long now) {
        // Both conditions must hold. For example, 3 ground ticks with the last flop at tick 100
        // allows a flop at tick 125 but not at tick 124.
        return groundTicks >= STEADY_TICKS && now - lastFlop >= COOLDOWN_TICKS;
    }

    /** Whether something holds the fish: downed, crippled, flinching,
     *  tethered or grabbed. */
    static boolean held(LivingEntity fish) {
        // Any one of the five states is enough to count as held.
        return Knockdowns.isDowned(fish) || Crippled.isCrippled(fish)
                || StrongHits.isFlinching(fish) || Knockdowns.isTethered(fish)
                || MobGrabs.held(fish);
    }

    /** Runs on the server for every fish each tick. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof AbstractFish fish)) return;
        if (fish.level().isClientSide()) return;
        LogOnce.guard("a fish's flop", () -> tick(fish));
    }

    static void tick(AbstractFish fish) {
        // A landing: out of water, on the ground, with a vertical collision.
        boolean landed = !fish.isInWater() && fish.onGround() && fish.verticalCollision;
        if (!held(fish)) {
            // A free fish's record is dropped once its last flop is old.
            long[] s = STATE.get(fish);
            // More than 100 ticks since the last allowed flop removes the record. A fresh record
            // whose last flop is still the initial sentinel is far past that, so it is removed at
            // once.
            if (s != null && fish.level().getGameTime() - s[1] > 100L) STATE.remove(fish);
            return;
        }
        long now = fish.level().getGameTime();
        // [ticks on the ground, tick of last flop] — the clock counts only
        // while the fish lies dry.
        long[] s = STATE.computeIfAbsent(fish, f -> new long[] {0L, Long.MIN_VALUE / 2});
        // Any tick in water or off the ground resets the count to zero.
        s[0] = fish.onGround() && !fish.isInWater() ? s[0] + 1 : 0;
        if (!landed) return;
        // The long count is clamped before narrowing, so a long stay on the ground cannot wrap to
        // a negative int.
        if (mayFlop((int) Math.min(Integer.MAX_VALUE, s[0]), s[1], now)) s[1] = now;
        else fish.verticalCollision = false;
    }
}
