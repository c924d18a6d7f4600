/*
 * Builds resource ids, so the common code names them one way whatever the game version's
 * constructors are.
 */
package dev.tomer.visceral.platform;

import net.minecraft.resources.ResourceLocation;

/** Resource ids from a namespace and path, from {@code namespace:path} text, or in minecraft's namespace. */
public final class Ids {
  private Ids() {}

  public static ResourceLocation of(String namespace, String path) {
    return ResourceLocation.fromNamespaceAndPath(namespace, path);
  }

  /** Text without a namespace is read in minecraft's. */
  public static ResourceLocation parse(String id) {
    return ResourceLocation.parse(id);
  }

  public static ResourceLocation vanilla(String path) {
    return ResourceLocation.withDefaultNamespace(path);
  }
}
