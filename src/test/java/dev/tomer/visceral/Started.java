package dev.tomer.visceral;

import host.Start;

import java.nio.file.Files;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The mod started once in this JVM by the stand-in host, as StartTest starts it: its server and level. */
public final class Started {
    private Started() {}

    public static synchronized MinecraftServer server() {
        if (ServerLifecycleHooks.getCurrentServer() == null) start(Dist.DEDICATED_SERVER);
        return ServerLifecycleHooks.getCurrentServer();
    }

    /** Starts the mod on one side in a game folder of its own; what the start printed. */
    static String start(Dist dist) {
        String was = System.getProperty("user.dir");
        try {
            System.setProperty("user.dir", Files.createTempDirectory("visceral").toString());
            return Start.run(dist);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("user.dir", was);
        }
    }

    public static ServerLevel level() {
        return server().overworld();
    }
}
