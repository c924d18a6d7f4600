/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.crusher;

public class CrushingWheelControllerBlock {
}
