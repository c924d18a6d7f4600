/*
 * Stand-in for the host's com.mojang.datafixers.util.Pair: two values as plain data.
 */
package com.mojang.datafixers.util;

public record Pair<F, S>(F getFirst, S getSecond) {
    public static <F, S> Pair<F, S> of(F first, S second) { return new Pair<>(first, second); }
}
