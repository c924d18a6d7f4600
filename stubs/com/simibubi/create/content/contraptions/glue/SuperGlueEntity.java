/*
 * Stand-in for the host's com.simibubi.create.content.contraptions.glue.SuperGlueEntity: only the members the mod calls.
 */
package com.simibubi.create.content.contraptions.glue;

public class SuperGlueEntity {
}
