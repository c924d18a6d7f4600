/*
 * Stand-in for the host's net.minecraft.world.entity.monster.Giant: only the members the mod calls.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Giant extends Monster {
    public Giant(EntityType<? extends Giant> type, Level level) { super(type, level); }
}
