/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.saw.SawBlock: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.saw;

public class SawBlock {
}
