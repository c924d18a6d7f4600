/*
 * Drives blood pools through Forge events on a live server level. Damage of the BLEEDING type lays
 * a pool at the victim's position, which BloodPools.at reads back by position. A zombie standing
 * in the pool for ten ticks gets blood on its skin cells and lowers the pool. A splash potion of
 * plain water then clears it, while a water bottle carrying an effect does not. Each zombie is
 * placed at its own x coordinate so their pools don't overlap.
 */
package dev.tomer.visceral.blood;

import static dev.tomer.visceral.ServerTicks.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.platform.Regs;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class BloodPoolTest {
    private final ServerLevel level = Started.level();

    /**
     * Each zombie is marked on the ground at height 0, the same setup used for the pooling and
     * pickup checks in this package.
     */
    private Zombie zombie(double x) {
        Zombie z = EntityType.ZOMBIE.create(level);
        z.setPos(x, 0, 0);
        z.setOnGround(true);
        level.addFreshEntity(z);
        return z;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void splash(ItemStack bottle, Vec3 at) {
        // No vanilla potion type in the stand-in's list: the thrown bottle rides a marker's type.
        ThrownPotion potion = new ThrownPotion((EntityType) EntityType.MARKER, level);
        potion.setItem(bottle);
        potion.setPos(at);
        // Only the impact event is posted, with a block hit facing up at the given point, so the
        // washing runs without the bottle having to fly or tick.
        MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(potion, new BlockHitResult(at, Direction.UP, net.minecraft.core.BlockPos.containing(at), false)));
    }

    @Test
    void bleedingOnTheGroundPoolsAWalkerPicksItUpAndPlainWaterWashesIt() {
        Zombie bleeder = zombie(-2400.5);
        // Only this damage type lays pools; the generic hit further down lays nothing.
        DamageSource bleeding = new DamageSource(Regs.holder(level.registryAccess(), Registries.DAMAGE_TYPE, Combat.BLEEDING));
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(bleeder, bleeding, 4.0f));
        Vec3 at = bleeder.position();
        // Bleeding lays 0.08 a point, at most 0.3 a time, and a pool holds at most 1.
        assertEquals(0.3f, BloodPools.at(level, at), 1e-3);
        // Each 4-point hit would lay 0.32 but is capped at 0.3, so three more hits make 0.3 + 0.9
        // = 1.2, which the pool cap holds at 1.
        for (int i = 0; i < 3; i++) MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(bleeder, bleeding, 4.0f));
        assertEquals(1f, BloodPools.at(level, at), 1e-3);
        // Any other damage leaves no pool.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(zombie(-2410.5), level.damageSources().generic(), 4.0f));
        assertEquals(0f, BloodPools.at(level, new Vec3(-2410.5, 0, 0)));

        // The bleeder is removed so the new zombie at the same spot is the only body that can take
        // blood from the pool.
        bleeder.discard();
        Zombie walker = zombie(-2400.5);
        float before = BloodPools.at(level, at);
        tick(10, walker);
        float feet = 0f;
        // The four passes call CoatMath.cell at row 0 with every combination of the two flags:
        // (true, true), (true, false), (false, true), (false, false).
        for (int side = 0; side < 4; side++) feet += SkinBlood.shown(walker, CoatMath.cell(0, side < 2, side % 2 == 0));
        assertTrue(feet > 0f);
        assertTrue(BloodPools.at(level, at) < before);

        ItemStack potion = new ItemStack(Items.SPLASH_POTION);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(Potions.WATER), List.of(new MobEffectInstance(MobEffects.BLINDNESS, 100))));
        splash(potion, at);
        // A bottle that carries any effect washes nothing.
        assertTrue(BloodPools.at(level, at) > 0f);
        // An empty effect list makes it plain water, which takes the pool at this spot down to 0.
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.of(Potions.WATER), List.of()));
        splash(potion, at);
        assertEquals(0f, BloodPools.at(level, at));
    }
}
