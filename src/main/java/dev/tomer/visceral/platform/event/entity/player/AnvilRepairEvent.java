/*
 * Reports the two input stacks, the output taken out and a break chance. The three stacks are
 * final references, while breakChance starts at the caller's value and is the one field a listener
 * can replace; it is not clamped, so a value below 0 or above 1 is stored exactly as given.
 */
package dev.tomer.visceral.platform.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A player takes the result out of an anvil; listeners may change the chance that the anvil breaks. */
public class AnvilRepairEvent extends PlayerEvent
{
    private final ItemStack left;
    private final ItemStack right;
    private final ItemStack output;
    private float breakChance;

    public AnvilRepairEvent(Player player, ItemStack left, ItemStack right, ItemStack output, float breakChance)
    {
        super(player);
        this.left = left;
        this.right = right;
        this.output = output;
        this.breakChance = breakChance;
    }

    public ItemStack getLeft()
    {
        return left;
    }

    public ItemStack getRight()
    {
        return right;
    }

    public ItemStack getOutput()
    {
        return output;
    }

    public float getBreakChance()
    {
        return breakChance;
    }

    public void setBreakChance(float breakChance)
    {
        this.breakChance = breakChance;
    }
}
