/*
 * Stand-in for the host's net.minecraft.world.item.ItemCooldowns: a player's items that cannot be used again yet,
 * counted in the ticks its owner gives it; only the members the mod calls.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endsAt = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { Integer end = endsAt.get(item); return end != null && end > tickCount; }
    public void addCooldown(Item item, int ticks) { endsAt.put(item, tickCount + ticks); }
    public void tick() { tickCount++; endsAt.values().removeIf(end -> end <= tickCount); }
}
