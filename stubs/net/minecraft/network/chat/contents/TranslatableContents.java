/*
 * Stand-in for the host's net.minecraft.network.chat.contents.TranslatableContents: a text given by a translation key and its arguments, shown in English.
 */
package net.minecraft.network.chat.contents;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() { return key; }
    public Object[] getArgs() { return args; }
    @Override public String text() { return I18n.get(key, args); }
}
