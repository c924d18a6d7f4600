/*
 * Stand-in for the host's net.minecraftforge.fml.loading.LoadingModList: the mod files found at
 * launch. Making one makes it the launch's list; get() is null before that.
 */
package net.minecraftforge.fml.loading;

import java.util.List;

import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

public class LoadingModList {
    private static volatile LoadingModList current;
    private final List<ModFileInfo> files;

    public LoadingModList(List<ModFileInfo> files) {
        this.files = List.copyOf(files);
        current = this;
    }

    public static LoadingModList get() { return current; }
    public List<ModFileInfo> getModFiles() { return files; }

    public ModFileInfo getModFileById(String modId) {
        for (ModFileInfo file : files) {
            if (file.getMods().stream().anyMatch(m -> m.getModId().equals(modId))) return file;
        }
        return null;
    }
}
