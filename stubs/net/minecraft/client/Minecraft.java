/*
 * Stand-in for the host's net.minecraft.client.Minecraft: only the members the mod calls.
 */
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public MultiPlayerGameMode gameMode;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public Entity cameraEntity;
    public boolean paused;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory = new File(".");
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final TextureManager textureManager = new TextureManager();
    public final ParticleEngine particleEngine = new ParticleEngine(textureManager);
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final SkinManager skinManager = new SkinManager();
    private final ToastComponent toasts = new ToastComponent();
    private final Tutorial tutorial = new Tutorial();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final WorldOpenFlows worldOpenFlows = new WorldOpenFlows();
    private final ResourceManager resourceManager = new MultiPackResourceManager("assets");

    /**
     * Made on first call here; the host sets it once as the client starts.
     */
    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Null stays null here; the host swaps in the title screen without a level, or the death
     * screen for a dead player.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Runs the task on the game thread; the stand-in has one thread, so it runs now. */
    public void execute(Runnable task) { task.run(); }

    /** The sign-in service; the stand-in signs in nowhere, so no profile has textures. */
    public MinecraftSessionService getMinecraftSessionService() { return profile -> new MinecraftProfileTextures(null); }

    public boolean isPaused() { return paused; }
    /**
     * Falls back to the player here; the host returns the field as it stands.
     */
    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public ClientPacketListener getConnection() { return connection; }
    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    public Window getWindow() { return window; }
    /**
     * Auto scale (0) is fixed at 2; the host picks the largest scale that fits the window and caps
     * a set one likewise.
     */
    public void resizeDisplay() { window.setGuiScale(options.guiScale().get() == 0 ? 2 : options.guiScale().get()); if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight()); }
    /**
     * Every delta is 1 here, whatever the frame rate; the host measures them.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public ModelManager getModelManager() { return modelManager; }
    public SkinManager getSkinManager() { return skinManager; }
    public ToastComponent getToasts() { return toasts; }
    public Tutorial getTutorial() { return tutorial; }
    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public WorldOpenFlows createWorldOpenFlows() { return worldOpenFlows; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public void disconnect() { disconnect(null); }
    public void disconnect(Screen next) { level = null; player = null; connection = null; singleplayerServer = null; setScreen(next); }
    /**
     * The host's stop only ends the game loop; here it disconnects at once.
     */
    public void stop() { disconnect(); }
}
