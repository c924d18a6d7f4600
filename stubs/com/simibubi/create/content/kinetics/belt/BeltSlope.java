/*
 * Stand-in for the Create mod's com.simibubi.create.content.kinetics.belt.BeltSlope: only the members
 * the mod calls. How a belt segment lies.
 */
package com.simibubi.create.content.kinetics.belt;

public enum BeltSlope {
    HORIZONTAL
}
