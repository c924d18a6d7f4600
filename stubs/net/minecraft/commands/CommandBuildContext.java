/*
 * Stand-in for the host's net.minecraft.commands.CommandBuildContext: the registries that command arguments look values up in.
 */
package net.minecraft.commands;

import net.minecraft.core.RegistryAccess;

public class CommandBuildContext {
    private final RegistryAccess registries;

    public CommandBuildContext(RegistryAccess registries) { this.registries = registries; }

    public RegistryAccess registries() { return registries; }
}
