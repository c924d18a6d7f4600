/*
 * Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: a command line that does not parse, or a command that fails.
 */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message, String input, int cursor) {
        super(input == null ? message : message + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]");
    }
}
