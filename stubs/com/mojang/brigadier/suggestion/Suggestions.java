/*
 * Stand-in for the host's com.mojang.brigadier.suggestion.Suggestions: the completions offered for a word.
 */
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
