/*
 * Stand-in for the host's com.mojang.brigadier.arguments.StringArgumentType: a single-word string argument.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType word() { return new StringArgumentType(); }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        String word = reader.readUnquotedString();
        // The library returns an empty word without complaint; this stub throws instead.
        if (word.isEmpty()) throw new CommandSyntaxException("Expected string", reader.getString(), reader.getCursor());
        return word;
    }
}
