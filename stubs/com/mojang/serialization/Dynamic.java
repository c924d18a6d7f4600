/*
 * Stand-in for the host's com.mojang.serialization.Dynamic: only the members the mod calls.
 */
package com.mojang.serialization;

public class Dynamic {
}
