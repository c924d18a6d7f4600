/*
 * Stand-in for the host's net.minecraft.client.resources.language.I18n: only the members the mod calls.
 */
package net.minecraft.client.resources.language;

public class I18n {
}
