/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Spider: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }

    @Override public MobType getMobType() { return MobType.ARTHROPOD; }
}
