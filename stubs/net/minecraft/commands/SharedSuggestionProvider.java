/*
 * Stand-in for the host's net.minecraft.commands.SharedSuggestionProvider: completions shared by the server and the client.
 */
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** The candidates that start with what has been typed, ignoring case. */
    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String candidate : candidates)
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        return builder.buildFuture();
    }
}
