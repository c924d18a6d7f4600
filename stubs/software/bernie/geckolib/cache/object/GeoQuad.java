/*
 * Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoQuad: only the members the mod
 * calls. One face of a cube: its corners and the way it faces.
 */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
