package dev.tomer.visceral;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Matrix4f;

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

    /** A new client level, joined by the local player standing at (0, 64, -2); the level it replaces is unloaded as the host unloads one. */
    public static ClientLevel joined() {
        printed();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mc.level));
        ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        mc.level = level;
        mc.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(new Connection()));
        mc.player.setPos(0, 64, -2);
        level.addFreshEntity(mc.player);
        return level;
    }

    /** One frame as the host runs it: a client tick, then the render tick around the level render's stages. */
    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, DeltaTracker.ONE));
        Camera camera = mc.gameRenderer.getMainCamera();
        camera.setup(mc.level, mc.player, false, false, 1F);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, mc.levelRenderer, new Matrix4f(), new Matrix4f(),
                    0, 1F, camera, new Frustum()));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, DeltaTracker.ONE));
    }
}
