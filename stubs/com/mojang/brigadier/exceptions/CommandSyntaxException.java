/*
 * Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: only the members the mod calls.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
