/*
 * Stand-in for the host's software.bernie.geckolib.cache.object.GeoCube: only the members the mod calls.
 */
package software.bernie.geckolib.cache.object;

public class GeoCube {
}
