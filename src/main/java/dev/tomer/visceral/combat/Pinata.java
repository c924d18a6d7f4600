/*
 * During the seasonal switch, turns lethal gibbing blows on bleeding mobs into a candy burst.
 * `onFinalDamage` must run first: it stores the mob with the game time of the killing blow.
 * `onDrops` then takes that entry out on the death drops event, and if it is recent enough it
 * plays firework sounds, sends a pop packet to tracking clients, counts the pop and adds two to
 * four candy items to the drops.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.HalloweenPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Halloween: a mob killed by a blow that would gib it bursts with a bang, and
 * what comes out is candy. Gibbed mobs are remembered in a weak map until their
 * drops are handed out.
 */
public final class Pinata {
    /**
     * Maps each gibbed mob to the game time of its killing blow.
     */
    private static final Map<LivingEntity, Long> GIBBED = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * A running count of bursts, read through `pops()`; it is never reset in this class.
     */
    private static int pops;

    private Pinata() {}

    /** Whether the seasonal candy deaths are active. */
    public static boolean on() {
        return Halloween.on(VisceralConfig.setting(VisceralConfig.COMMON.pinata));
    }

    /**
     * Marks a bleeding mob as gibbed when this final blow kills it and would
     * gib it.
     */
    public static void onFinalDamage(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, float amount) {
        // A blow smaller than the remaining health is not the final one.
        if (!(target instanceof Mob) || amount < target.getHealth() || !on() || !Materials.bleeds(target)) return;
        // The head counts if either the resolved region or the hit's own hint names it.
        boolean head = region == BodyRegion.HEAD || hit.hint() == PartHint.HEAD;
        if (GibRule.gibs(true, hit.kind(), hit.weapon(), hit.projectileSpeed(), head, hit.damage(), target.getMaxHealth())) {
            GIBBED.put(target, target.level().getGameTime());
        }
    }

    /** The burst: a bang, a packet to the trackers, and candy added to the
     *  drops of a mob gibbed within the last two ticks. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity body = event.getEntity();
        // The entry is removed before the age check, so a stale entry is cleared even when no
        // candy drops.
        Long at = GIBBED.remove(body);
        // A blow marked at tick 100 still bursts with drops at tick 102, but not at 103.
        if (at == null || body.level().getGameTime() - at > 2) return;

        RandomSource random = body.getRandom();
        Vec3 centre = body.position().add(0, body.getBbHeight() * 0.5, 0);
        // A null player makes the sound play for every nearby listener.
        body.level().playSound(null, centre.x, centre.y, centre.z, SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 0.9f, 1.4f + random.nextFloat() * 0.2f);
        body.level().playSound(null, centre.x, centre.y, centre.z, SoundEvents.FIREWORK_ROCKET_TWINKLE,
                SoundSource.NEUTRAL, 0.5f, 1.3f);
        VisceralNetwork.sendToTrackers(body, HalloweenPacket.pop(body.getId(), centre));
        pops++;

        // nextInt(3) gives 0 to 2, so two to four sweets drop.
        int count = 2 + random.nextInt(3);
        for (int i = 0; i < count; i++) {
            ItemEntity sweet = new ItemEntity(body.level(),
                    body.getX(), body.getY() + body.getBbHeight() * 0.5, body.getZ(),
                    new ItemStack(pick(random)));
            // Scatters the sweets sideways with a Gaussian spread of 0.12 and lifts them by 0.2 to
            // 0.4.
            sweet.setDeltaMovement(
                    random.nextGaussian() * 0.12,
                    0.2 + random.nextDouble() * 0.2,
                    random.nextGaussian() * 0.12);
            sweet.setDefaultPickUpDelay();
            event.getDrops().add(sweet);
        }
    }

    /** Server-side count of candy deaths. */
    public static int pops() {
        return pops;
    }

    private static Item pick(RandomSource random) {
        // Rolls 0 to 4 give candy corn (50%), 5 to 7 a wrapped sweet (30%), and 8 or 9 a lollipop
        // (20%).
        int roll = random.nextInt(10);
        return (roll < 5 ? VisceralItems.CANDY_CORN : roll < 8 ? VisceralItems.WRAPPED_SWEET : VisceralItems.LOLLIPOP).get();
    }
}
