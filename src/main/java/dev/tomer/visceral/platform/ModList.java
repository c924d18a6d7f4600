/*
 * The loaded mods as the loader reports them through Platform.services(), in the shape the compat
 * code asks for them.
 */
package dev.tomer.visceral.platform;

import java.nio.file.Path;
import java.util.Collection;

import javax.annotation.Nullable;

/** Which mods are loaded, and files inside their jars. */
public final class ModList {
  private static final ModList INSTANCE = new ModList();

  private ModList() {}

  public static ModList get() {
    return INSTANCE;
  }

  public boolean isLoaded(String modId) {
    return Platform.isModLoaded(modId);
  }

  public Collection<String> modIds() {
    return Platform.services().modIds();
  }

  /** A file inside the mod's jar, or null where the loader cannot reach it. */
  @Nullable
  public Path findResource(String modId, String path) {
    return Platform.services().modResource(modId, path);
  }
}
