/*
 * Stand-in for the host's com.mojang.brigadier.builder.LiteralArgumentBuilder: builds a literal node.
 */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Unlike Brigadier, the built node gets no redirect, modifier or fork, because none can be set
     * here.
     */
    @Override public LiteralCommandNode<S> build() {
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, command, requirement);
        arguments.forEach(node::addChild);
        return node;
    }
}
