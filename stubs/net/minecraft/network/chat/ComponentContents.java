/*
 * Stand-in for the host's net.minecraft.network.chat.ComponentContents: what a text says before its siblings, plain or by a translation key.
 */
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The text as shown (a translation key in English, from the classpath's lang files). */
    String text();

    record Literal(String text) implements ComponentContents {}
}
