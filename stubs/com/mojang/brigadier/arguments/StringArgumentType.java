/*
 * Stand-in for the host's com.mojang.brigadier.arguments.StringArgumentType: only the members the mod calls.
 */
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
