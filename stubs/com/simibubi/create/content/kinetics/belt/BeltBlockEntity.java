/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.belt.BeltBlockEntity: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.belt;

public class BeltBlockEntity {
}
