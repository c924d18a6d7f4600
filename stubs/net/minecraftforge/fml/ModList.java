/*
 * Stand-in for the host's net.minecraftforge.fml.ModList: the loaded mods, one container for each mod
 * of the launch's LoadingModList; null while there is none.
 */
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static ModList current;
    private final LoadingModList loading;
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(LoadingModList loading) {
        this.loading = loading;
        for (ModFileInfo file : loading.getModFiles()) {
            for (IModInfo mod : file.getMods()) containers.put(mod.getModId(), new ModContainer(mod));
        }
    }

    public static synchronized ModList get() {
        LoadingModList loading = LoadingModList.get();
        if (loading == null) return null;
        // This stub builds a fresh list whenever LoadingModList.get() returns a new instance, and
        // makes one plain container per declared mod; in Forge the loader builds ModList once.
        if (current == null || current.loading != loading) current = new ModList(loading);
        return current;
    }

    public boolean isLoaded(String modId) { return containers.containsKey(modId); }
    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(containers.get(modId)); }
    public IModFileInfo getModFileById(String modId) { return loading.getModFileById(modId); }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        for (ModContainer c : containers.values()) mods.add(c.getModInfo());
        return mods;
    }
}
