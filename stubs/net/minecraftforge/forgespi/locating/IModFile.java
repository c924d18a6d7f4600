/*
 * Stand-in for the host's net.minecraftforge.forgespi.locating.IModFile: only the members the mod calls.
 */
package net.minecraftforge.forgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the mod file, given by its segments. */
    Path findResource(String... segments);
}
