/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.fan.processing.FanProcessingType: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.fan.processing;

public class FanProcessingType {
}
