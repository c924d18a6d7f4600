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
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            String was = System.getProperty("user.dir");
            try {
                System.setProperty("user.dir", Files.createTempDirectory("visceral").toString());
                Start.run(Dist.DEDICATED_SERVER);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                System.setProperty("user.dir", was);
            }
        }
        return ServerLifecycleHooks.getCurrentServer();
    }

    public static ServerLevel level() {
        return server().overworld();
    }
}
