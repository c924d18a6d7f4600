/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.fan.AirCurrent: only the members
 * the mod calls. The air a fan blows: its way, reach and the box it fills, which Create works out
 * each tick; in the stand-in no block along it gives a processing type.
 */
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class AirCurrent {
    public final IAirCurrentSource source;
    public AABB bounds = new AABB(0, 0, 0, 0, 0, 0);
    public Direction direction;
    public boolean pushing;
    public float maxDistance;

    public AirCurrent(IAirCurrentSource source) { this.source = source; }

    /** The processing type the air applies at this distance from the fan, or null for none. */
    public FanProcessingType getTypeAt(float offset) { return null; }
}
