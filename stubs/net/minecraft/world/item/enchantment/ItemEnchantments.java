/*
 * Stand-in for the host's net.minecraft.world.item.enchantment.ItemEnchantments: an item's enchantments with their
 * levels, only the members the mod calls.
 */
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    public ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }
    /**
     * Hands out the map's own entry set, which the game wraps as unmodifiable.
     */
    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() { return levels.object2IntEntrySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }
    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
}
