/*
 * Stand-in for the host's net.minecraftforge.fml.IExtensionPoint: something a mod hands the loader,
 * found again by its class.
 */
package net.minecraftforge.fml;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

public interface IExtensionPoint<T> {
    /**
     * Whether another side's version of the mod is compatible: the version this side shows, and a
     * test of the remote version (null when the remote lacks the mod) and whether it is a server.
     */
    record DisplayTest(Supplier<String> suppliedVersion, BiPredicate<String, Boolean> remoteVersionTest)
            implements IExtensionPoint<DisplayTest> {
    }
}
