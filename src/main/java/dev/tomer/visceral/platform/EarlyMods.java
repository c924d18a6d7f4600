/*
 * Answers mod and class presence by reflectively calling static methods on a loader class. Each
 * Method is looked up once and cached in a volatile field.
 */
package dev.tomer.visceral.platform;

import java.lang.reflect.Method;

/**
 * Mod presence for code that runs before the modding API exists.
 * <p>
 * The loader-specific {@code EarlyMods} class is found by name and its {@code isPresent} and
 * {@code hasClass} methods are called reflectively, so this class links no loader classes.
 */
public final class EarlyMods {

  private EarlyMods() {}

  private static volatile Method present;
  private static volatile Method hasClass;

  public static boolean isPresent(String modid) {
    try {
      Method m = present;
      // Two threads racing here may both look the method up; each stores an equal Method, and
      // later calls reuse the cached one.
      if (m == null) present = m = loaderClass().getMethod("isPresent", String.class);
      return (boolean) m.invoke(null, modid);
    } catch (ReflectiveOperationException e) {
      // Every reflective failure, including a missing loader class or the call itself throwing,
      // surfaces as an IllegalStateException.
      throw new IllegalStateException("Visceral: cannot ask the loader for its mods", e);
    }
  }

  public static boolean hasClass(String name) {
    try {
      Method m = hasClass;
      if (m == null) hasClass = m = loaderClass().getMethod("hasClass", String.class);
      return (boolean) m.invoke(null, name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Visceral: cannot ask the loader for its mods", e);
    }
  }

  private static Class<?> loaderClass() throws ClassNotFoundException {
    // the loader's package name, and from it the capitalised class prefix
    String platform = "forge";
    // With platform "forge" the prefix is "Forge", so the class loaded is
    // dev.tomer.visceral.forge.ForgeEarlyMods, initialised on lookup.
    String impl = platform.equals("neoforge") ? "NeoForge"
        : Character.toUpperCase(platform.charAt(0)) + platform.substring(1);
    return Class.forName("dev.tomer.visceral." + platform + "." + impl + "EarlyMods", true,
        EarlyMods.class.getClassLoader());
  }
}
