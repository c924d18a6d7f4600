/*
 * Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment: the launch's physical side
 * and whether it runs a production install, set by whoever launches.
 */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;
}
