/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.fan;

public class EncasedFanBlockEntity {
}
