/*
 * Lets callers ask a mob for its drop chance in an equipment slot, and reach its goal and target
 * selectors, which Mob keeps protected.
 */
package dev.tomer.visceral.mixin;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Mob.class)
public interface MobAccessor {

    @Invoker("getEquipmentDropChance")
    float visceral$dropChance(EquipmentSlot slot);

    @Accessor("goalSelector")
    GoalSelector visceral$goalSelector();

    @Accessor("targetSelector")
    GoalSelector visceral$targetSelector();
}
