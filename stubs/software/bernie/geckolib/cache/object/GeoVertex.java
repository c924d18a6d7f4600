/*
 * Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoVertex: only the members the mod
 * calls. A corner of a face: where it is, and where it reads the texture.
 */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
