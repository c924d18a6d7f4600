/*
 * Stand-in for the host's mod description: a mod's id and version as its file declares them.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import net.minecraftforge.forgespi.language.IModInfo;

public record ModInfo(String modId, String version) implements IModInfo {
    @Override
    public String getModId() { return modId; }
    @Override
    public String getVersion() { return version; }
}
