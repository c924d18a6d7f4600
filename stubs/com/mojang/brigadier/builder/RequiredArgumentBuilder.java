/*
 * Stand-in for the host's com.mojang.brigadier.builder.RequiredArgumentBuilder: builds an argument node.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }

    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider) {
        this.suggestionsProvider = provider;
        return this;
    }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }

    /**
     * The node gets no redirect, modifier or fork, unlike in Brigadier; a missing suggests call
     * leaves the provider null.
     */
    @Override public ArgumentCommandNode<S, T> build() {
        ArgumentCommandNode<S, T> node = new ArgumentCommandNode<>(name, type, command, requirement, suggestionsProvider);
        arguments.forEach(node::addChild);
        return node;
    }
}
