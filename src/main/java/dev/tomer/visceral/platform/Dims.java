/*
 * Reads the width, height and fixed flag off an entity's dimensions record for common code.
 */
package dev.tomer.visceral.platform;

import net.minecraft.world.entity.EntityDimensions;

/** Reads of entity dimensions. */
public final class Dims {
  private Dims() {}

  public static float width(EntityDimensions size) { return size.width(); }

  public static float height(EntityDimensions size) { return size.height(); }

  public static boolean fixed(EntityDimensions size) { return size.fixed(); }
}
