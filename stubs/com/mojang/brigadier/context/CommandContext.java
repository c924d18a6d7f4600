/*
 * Stand-in for the host's com.mojang.brigadier.context.CommandContext: the source and parsed arguments of a command being run.
 */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final List<ParsedCommandNode<S>> nodes;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, List<ParsedCommandNode<S>> nodes, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.nodes = nodes;
        this.command = command;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A primitive class such as double.class fails this test here, where the library maps it
        // to its wrapper and accepts the value.
        if (!type.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        return type.cast(value);
    }
}
