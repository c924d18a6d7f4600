/*
 * Stand-in for the host's net.minecraftforge.forgespi.language.IModFileInfo: only the members the mod calls.
 */
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
