/*
 * Stand-in for the host's software.bernie.geckolib.cache.object.GeoQuad: only the members the mod calls.
 */
package software.bernie.geckolib.cache.object;

public class GeoQuad {
}
