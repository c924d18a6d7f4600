/*
 * Stand-in for the host's net.minecraftforge.fml.loading.FMLPaths: the game folder is the working
 * directory, and configs sit in its config folder.
 */
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return Path.of(System.getProperty("user.dir")).resolve(relative); }
}
