/*
 * Answers early-loading questions from Forge's LoadingModList: whether a mod id belongs to a
 * discovered mod file, and whether any mod file contains a given class file. Both checks return
 * false while the list is still null.
 */
package dev.tomer.visceral.forge;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/**
 * Checks for mods and classes in Forge's {@link LoadingModList}.
 */
public final class ForgeEarlyMods {

    private ForgeEarlyMods() {
    }

    public static boolean isPresent(String modId) {
        LoadingModList mods = LoadingModList.get();
        return mods != null && mods.getModFileById(modId) != null;
    }

    public static boolean hasClass(String internalName) {
        LoadingModList mods = LoadingModList.get();
        if (mods == null) {
            return false;
        }
        // For example, "a.b.C" becomes "a/b/C.class" and is then split into the segments
        // findResource expects.
        String resource = internalName.replace('.', '/') + ".class";
        // Any runtime exception while probing a file ends the whole search with false, even if a
        // later file holds the class.
        try {
            for (ModFileInfo file : mods.getModFiles()) {
                Path p = file.getFile().findResource(resource.split("/"));
                if (p != null && Files.exists(p)) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }
}
