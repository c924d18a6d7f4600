/*
 * Stand-in for the host's com.simibubi.create.content.kinetics.base.IRotate: only the members the mod calls.
 */
package com.simibubi.create.content.kinetics.base;

public class IRotate {
}
