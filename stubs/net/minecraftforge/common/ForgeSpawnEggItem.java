/*
 * Stand-in for the host's net.minecraftforge.common.ForgeSpawnEggItem: a spawn egg whose entity type
 * is looked up when it is first needed, so the egg can be made before the type is registered.
 */
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

public class ForgeSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final int backgroundColor;
    private final int highlightColor;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(props);
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    public EntityType<? extends Mob> getType() { return type.get(); }
    /** The egg's base colour for tint 0, its spots' for tint 1. */
    public int getColor(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }
}
