/*
 * Stand-in for the host's com.mojang.math.Axis: only the members the mod calls.
 */
package com.mojang.math;

public class Axis {
}
