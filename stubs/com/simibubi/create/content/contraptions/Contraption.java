/*
 * Stand-in for the host's com.simibubi.create.content.contraptions.Contraption: only the members the mod calls.
 */
package com.simibubi.create.content.contraptions;

public class Contraption {
}
