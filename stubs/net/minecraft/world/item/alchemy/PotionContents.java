/*
 * Stand-in for the host's net.minecraft.world.item.alchemy.PotionContents: the potion in a bottle and any extra effects, only the members the mod calls.
 */
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());

    public boolean is(Holder<Potion> other) { return potion.isPresent() && potion.get().value() == other.value(); }
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>(potion.map(p -> p.value().effects()).orElse(List.of()));
        all.addAll(customEffects);
        return all;
    }
    public boolean hasEffects() { return getAllEffects().iterator().hasNext(); }
}
