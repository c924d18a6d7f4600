/*
 * Stand-in for the host's software.bernie.geckolib.cache.object.BakedGeoModel: only the members the mod calls.
 */
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
