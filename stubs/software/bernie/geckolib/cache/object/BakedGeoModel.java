/*
 * Stand-in for GeckoLib's software.bernie.geckolib.cache.object.BakedGeoModel: only the members the
 * mod calls. A baked model is its tree of bones, from the top-level ones down.
 */
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
