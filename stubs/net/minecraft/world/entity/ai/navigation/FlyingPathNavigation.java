/*
 * Stand-in for the host's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) { super(mob, level); }
}
