/*
 * Stand-in for the host's mod file: a folder or an opened jar root that holds a mod's classes and
 * resources.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.minecraftforge.forgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final Path root;

    public ModFile(Path root) { this.root = root; }

    @Override
    public Path findResource(String... segments) { return root.resolve(String.join(root.getFileSystem().getSeparator(), segments)); }
}
