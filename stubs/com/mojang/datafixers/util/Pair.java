/*
 * Stand-in for the host's com.mojang.datafixers.util.Pair: only the members the mod calls.
 */
package com.mojang.datafixers.util;

public class Pair {
}
