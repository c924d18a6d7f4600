/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.fan.AirCurrent: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.fan;

public class AirCurrent {
}
