/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.press;

public class MechanicalPressBlockEntity {
}
