/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.crusher;

public class CrushingWheelBlock {
}
