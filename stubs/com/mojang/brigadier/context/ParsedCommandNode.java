/*
 * Stand-in for the host's com.mojang.brigadier.context.ParsedCommandNode: only the members the mod calls.
 */
package com.mojang.brigadier.context;

public class ParsedCommandNode {
}
