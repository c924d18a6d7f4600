/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.drill.DrillBlock: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.drill;

public class DrillBlock {
}
