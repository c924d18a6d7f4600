/*
 * Stand-in for the host's net.minecraftforge.fml.loading.moddiscovery.ModFileInfo: a found mod file
 * and the mods it declares.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModFileInfo implements IModFileInfo {
    private final ModFile file;
    private final List<IModInfo> mods;

    public ModFileInfo(ModFile file, IModInfo... mods) {
        this.file = file;
        this.mods = List.of(mods);
    }

    @Override
    public ModFile getFile() { return file; }
    public List<IModInfo> getMods() { return mods; }
}
