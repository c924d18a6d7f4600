/*
 * Stand-in for the host's net.minecraft.world.damagesource.CombatTracker: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    private final LivingEntity mob;
    private final List<DamageSource> entries = new ArrayList<>();

    public CombatTracker(LivingEntity mob) { this.mob = mob; }
    /**
     * Ignores the amount and never clears; the game's clears once combat ends.
     */
    public void recordDamage(DamageSource source, float amount) { entries.add(source); }
    public Component getDeathMessage() {
        return entries.isEmpty() ? Component.translatable("death.attack.generic", mob.getDisplayName()) : entries.get(entries.size() - 1).getLocalizedDeathMessage(mob);
    }
}
