/*
 * Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoCube: only the members the mod
 * calls. A cube is its faces, turned by its rotation (radians, applied Z, Y, X) about its pivot, both
 * in model units.
 */
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation) {
}
