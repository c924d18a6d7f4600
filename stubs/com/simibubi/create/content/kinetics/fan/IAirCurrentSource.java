/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.fan.IAirCurrentSource: only the
 * members the mod calls. What blows an air current: its world, place, speed and whether it is gone.
 */
package com.simibubi.create.content.kinetics.fan;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IAirCurrentSource {
    Level getAirCurrentWorld();

    BlockPos getAirCurrentPos();

    float getSpeed();

    boolean isSourceRemoved();
}
