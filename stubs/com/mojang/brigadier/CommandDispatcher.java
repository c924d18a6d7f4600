/*
 * Stand-in for the host's com.mojang.brigadier.CommandDispatcher: a small working command
 * dispatcher. A line is matched word by word against the tree (a literal child that matches the
 * next word wins over the argument children), and the command of the node where the line ends
 * runs; a line that matches nothing is a syntax error.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds the tree; a literal already registered under the same name takes the new children. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), source, new LinkedHashMap<>(), new ArrayList<>());
        return context.getCommand().run(context);
    }

    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source,
                                    Map<String, Object> arguments, List<ParsedCommandNode<S>> nodes) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> args = new LinkedHashMap<>(arguments);
            List<ParsedCommandNode<S>> path = new ArrayList<>(nodes);
            try {
                child.parse(reader, args);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                path.add(new ParsedCommandNode<>(child, new StringRange(start, reader.getCursor())));
                if (!reader.canRead()) {
                    if (child.getCommand() == null)
                        throw new CommandSyntaxException("Unknown or incomplete command", reader.getString(), reader.getCursor());
                    return new CommandContext<>(source, reader.getString(), args, path, child.getCommand());
                }
                reader.skip();
                return parse(child, reader, source, args, path);
            } catch (CommandSyntaxException e) {
                error = e;
                reader.setCursor(start);
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", reader.getString(), start);
    }
}
