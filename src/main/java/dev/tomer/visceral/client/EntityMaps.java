/*
 * Builds per-entity client maps with Guava's MapMaker, whose weakKeys makes keys compare by
 * identity and drops entries once their key is collected.
 */
package dev.tomer.visceral.client;

import com.google.common.collect.MapMaker;

import java.util.Map;

/**
 * Weak-keyed identity maps for per-entity client state. Weak keys so a map
 * never pins an unloaded entity; identity keys so two entities that compare
 * equal stay two entries.
 */
public final class EntityMaps {
  private EntityMaps() {}

  /** A fresh weak-keyed identity map. Concurrent get/put are safe. */
  public static <K, V> Map<K, V> weakIdentity() {
    return new MapMaker().weakKeys().makeMap();
  }
}
