package dev.tomer.visceral;

import host.Start;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The mod started once on the client side, in the JVM of the *OnClientTest classes: what the start printed. */
public final class ClientStarted {
    private static String printed;

    private ClientStarted() {}

    public static synchronized String printed() {
        if (printed == null) {
            String was = System.getProperty("user.dir");
            try {
                System.setProperty("user.dir", Files.createTempDirectory("visceral").toString());
                printed = Start.run(Dist.CLIENT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("user.dir", was);
            }
        }
        return printed;
    }

    public static MinecraftServer server() {
        printed();
        return ServerLifecycleHooks.getCurrentServer();
    }
}
