package dev.tomer.visceral;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The mod started once on the client side, in the JVM of the *OnClientTest classes: what the start printed. */
public final class ClientStarted {
    private static String printed;

    private ClientStarted() {}

    public static synchronized String printed() {
        if (printed == null) printed = Started.start(Dist.CLIENT);
        return printed;
    }

    public static MinecraftServer server() {
        printed();
        return ServerLifecycleHooks.getCurrentServer();
    }
}
