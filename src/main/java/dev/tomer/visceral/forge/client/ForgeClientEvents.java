/*
 * Adapts Forge client events into the platform's own client event types, so listeners written
 * against dev.tomer.visceral.platform run on Forge. Each binding gives ForgeEventBridge four
 * things: the platform class, the Forge class, a converter that builds the platform event from the
 * Forge event, and an optional write-back that copies listener changes onto the Forge event. The
 * static initializer binds a first group as soon as the class loads, and bindAll binds the rest,
 * including the render-stage table in STAGES. GUI overlays are adapted onto Forge's layered draw
 * tree. Vanilla layers get a visibility condition, and platform overlays are wrapped as layers
 * that ask the same cancellation query every frame. Two extra layers post the whole-GUI pre and
 * post events.
 */
package dev.tomer.visceral.forge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.client.ViewMath;
import dev.tomer.visceral.forge.ForgeEventBridge;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.client.event.ClientPlayerNetworkEvent;
import dev.tomer.visceral.platform.client.event.ComputeFovModifierEvent;
import dev.tomer.visceral.platform.client.event.CustomizeGuiOverlayEvent;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.platform.client.event.ModelEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RegisterClientCommandsEvent;
import dev.tomer.visceral.platform.client.event.RegisterClientReloadListenersEvent;
import dev.tomer.visceral.platform.client.event.RegisterColorHandlersEvent;
import dev.tomer.visceral.platform.client.event.RegisterGuiOverlaysEvent;
import dev.tomer.visceral.platform.client.event.RegisterItemDecorationsEvent;
import dev.tomer.visceral.platform.client.event.RegisterKeyMappingsEvent;
import dev.tomer.visceral.platform.client.event.RenderArmEvent;
import dev.tomer.visceral.platform.client.event.RenderBlockScreenEffectEvent;
import dev.tomer.visceral.platform.client.event.RenderGuiEvent;
import dev.tomer.visceral.platform.client.event.RenderGuiOverlayEvent;
import dev.tomer.visceral.platform.client.event.RenderHandEvent;
import dev.tomer.visceral.platform.client.event.RenderHighlightEvent;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;
import dev.tomer.visceral.platform.client.event.RenderNameTagEvent;
import dev.tomer.visceral.platform.client.event.RenderPlayerEvent;
import dev.tomer.visceral.platform.client.event.ScreenEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.client.event.sound.PlaySoundEvent;
import dev.tomer.visceral.platform.client.gui.IGuiOverlay;
import dev.tomer.visceral.platform.event.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;

import org.joml.Matrix4f;

/**
 * Holds only static state and is never instantiated, so everything below is shared by every
 * binding and every Forge event on the client.
 */
public final class ForgeClientEvents {
    /**
     * Maps Forge render stages to platform stages. It is filled by bindAll through stage and read
     * by the RenderLevelStageEvent converter on every stage event, so a Forge stage missing from
     * this map is dropped.
     */
    private static final Map<RenderLevelStageEvent.Stage, dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage> STAGES = new HashMap<>();
    /**
     * Set the first time bindAll runs, so a later call returns at once instead of binding every
     * event a second time.
     */
    private static boolean bound;
    /**
     * Name of the most recent registerBelowAll layer, or null before the first. It is never reset,
     * so it stays set across later overlay registration events and later bottom layers keep
     * stacking beneath it.
     */
    @Nullable
    private static ResourceLocation lowest;
    /**
     * Guards gameLayersAsk and guiEdges so the visibility conditions on vanilla layers and the GUI
     * edge layers are attached only once, even if the overlay registration event is handled again.
     */
    private static boolean gameLayersAsking;

    static {
        // Contract used by every binding: the lambda reads the Forge event f and builds the
        // platform event, and the last argument copies values from the platform event v back onto
        // f. Passing null, as here, means no fields are copied back. Clone hands over both the old
        // and the new player.
        ForgeEventBridge.bind(ClientPlayerNetworkEvent.Clone.class,
                net.minecraftforge.client.event.ClientPlayerNetworkEvent.Clone.class,
                f -> new ClientPlayerNetworkEvent.Clone(
                        f.getMultiPlayerGameMode(),
                        f.getOldPlayer(),
                        f.getNewPlayer(),
                        f.getConnection()
                ), null);
        // The living and player render events, Pre and Post, all carry the same six values in the
        // same order: entity, renderer, partial tick, pose stack, buffer source and packed light.
        ForgeEventBridge.bind(RenderLivingEvent.Post.class,
                net.minecraftforge.client.event.RenderLivingEvent.Post.class,
                f -> new RenderLivingEvent.Post(
                        f.getEntity(),
                        f.getRenderer(),
                        f.getPartialTick(),
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight()
                ), null);
        ForgeEventBridge.bind(RenderPlayerEvent.Pre.class,
                net.minecraftforge.client.event.RenderPlayerEvent.Pre.class,
                f -> new RenderPlayerEvent.Pre(
                        f.getEntity(),
                        f.getRenderer(),
                        f.getPartialTick(),
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight()
                ), null);
        ForgeEventBridge.bind(RenderPlayerEvent.Post.class,
                net.minecraftforge.client.event.RenderPlayerEvent.Post.class,
                f -> new RenderPlayerEvent.Post(
                        f.getEntity(),
                        f.getRenderer(),
                        f.getPartialTick(),
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight()
                ), null);
        // Block highlight passes the hit target, camera, partial tick, pose stack and buffer
        // source for the outline, with no write-back.
        ForgeEventBridge.bind(RenderHighlightEvent.Block.class,
                net.minecraftforge.client.event.RenderHighlightEvent.Block.class,
                f -> new RenderHighlightEvent.Block(
                        f.getTarget(),
                        f.getCamera(),
                        f.getPartialTick(),
                        f.getPoseStack(),
                        f.getMultiBufferSource()
                ), null);
        // The Forge overlay type is mapped to the platform enum by constant name. valueOf throws
        // IllegalArgumentException if Forge reports a type whose name has no matching platform
        // constant.
        ForgeEventBridge.bind(RenderBlockScreenEffectEvent.class,
                net.minecraftforge.client.event.RenderBlockScreenEffectEvent.class,
                f -> new RenderBlockScreenEffectEvent(
                        f.getPlayer(),
                        f.getPoseStack(),
                        RenderBlockScreenEffectEvent.OverlayType.valueOf(f.getOverlayType().name()),
                        f.getBlockState(),
                        f.getBlockPos()
                ), null);
        // Seeds the platform event with Forge's current fog colour, then copies all three channels
        // back. A listener that changes only red therefore leaves green and blue as Forge had
        // them.
        ForgeEventBridge.bind(ViewportEvent.ComputeFogColor.class,
                net.minecraftforge.client.event.ViewportEvent.ComputeFogColor.class,
                f -> new ViewportEvent.ComputeFogColor(
                        f.getRenderer(),
                        f.getCamera(),
                        f.getPartialTick(),
                        f.getRed(),
                        f.getGreen(),
                        f.getBlue()
                ),
                (v, f) -> {
                    f.setRed(v.getRed());
                    f.setGreen(v.getGreen());
                    f.setBlue(v.getBlue());
                });
        // Forge's partial tick is narrowed to float for the platform constructor. Only the near
        // plane, far plane and fog shape are copied back; mode, type and camera are read-only on
        // this path.
        ForgeEventBridge.bind(ViewportEvent.RenderFog.class,
                net.minecraftforge.client.event.ViewportEvent.RenderFog.class,
                f -> new ViewportEvent.RenderFog(
                        f.getMode(),
                        f.getType(),
                        f.getCamera(),
                        (float) f.getPartialTick(),
                        f.getNearPlaneDistance(),
                        f.getFarPlaneDistance(),
                        f.getFogShape()
                ),
                (v, f) -> {
                    f.setNearPlaneDistance(v.getNearPlaneDistance());
                    f.setFarPlaneDistance(v.getFarPlaneDistance());
                    f.setFogShape(v.getFogShape());
                });
        // Passes along whether the configured FOV setting was used, and copies only the final FOV
        // value back to Forge.
        ForgeEventBridge.bind(ViewportEvent.ComputeFov.class,
                net.minecraftforge.client.event.ViewportEvent.ComputeFov.class,
                f -> new ViewportEvent.ComputeFov(
                        f.getRenderer(),
                        f.getCamera(),
                        f.getPartialTick(),
                        f.getFOV(),
                        f.usedConfiguredFov()
                ),
                (v, f) -> f.setFOV(v.getFOV()));
        // Wraps the Forge layer-adding event in an anonymous platform event. Its methods call into
        // Forge on every call rather than taking a snapshot when the event is built.
        ForgeEventBridge.bindMod(EntityRenderersEvent.AddLayers.class,
                net.minecraftforge.client.event.EntityRenderersEvent.AddLayers.class,
                f -> new EntityRenderersEvent.AddLayers() {
                    @Override
                    public Set<String> getSkins() {
                        // A LinkedHashSet keeps Forge's skin-model order and drops repeated ids,
                        // so callers can feed each name back to getSkin.
                        Set<String> names = new LinkedHashSet<>();
                        for (PlayerSkin.Model m : f.getSkins()) {
                            names.add(m.id());
                        }
                        return names;
                    }

                    @Override
                    public EntityRenderer<? extends Player> getSkin(String skinName) {
                        // Turns the name back into a skin model with PlayerSkin.Model.byName, the
                        // reverse of the id mapping in getSkins.
                        return f.getPlayerSkin(PlayerSkin.Model.byName(skinName));
                    }

                    @Override
                    public <T extends LivingEntity, R extends LivingEntityRenderer<T, ? extends EntityModel<T>>> R getRenderer(EntityType<? extends T> entityType) {
                        // Any renderer that is not a LivingEntityRenderer, including a null
                        // lookup, comes back as null. The cast to R is unchecked, so a caller
                        // expecting the wrong renderer subtype fails only where it uses the
                        // result.
                        Object r = f.getEntityRenderer(entityType);
                        return r instanceof LivingEntityRenderer
                                ? (R) r
                                : null;
                    }

                    @Override
                    public EntityModelSet getEntityModels() {
                        return f.getEntityModels();
                    }
                }, null);
        // Hands listeners Forge's baked model map and model bakery for the baking-result stage;
        // nothing is copied back afterwards.
        ForgeEventBridge.bindMod(ModelEvent.ModifyBakingResult.class,
                net.minecraftforge.client.event.ModelEvent.ModifyBakingResult.class,
                f -> new ModelEvent.ModifyBakingResult(
                        f.getModels(),
                        f.getModelBakery()
                ),
                null);
        // Each call to the platform event's registration callback registers directly with the
        // Forge event f. A lambda adapts the platform decorator, forwarding graphics, font, stack
        // and the x and y position unchanged.
        ForgeEventBridge.bindMod(RegisterItemDecorationsEvent.class,
                net.minecraftforge.client.event.RegisterItemDecorationsEvent.class,
                f -> new RegisterItemDecorationsEvent((item, decorator) ->
                        f.register(
                                item,
                                (graphics, font, stack, x, y) ->
                                        decorator.render(graphics, font, stack, x, y)
                        )
                ),
                null);
    }

    private ForgeClientEvents() {
    }

    /**
     * Binds the remaining client events. The method is synchronized and checks the bound flag, so
     * concurrent or repeated calls bind everything at most once. The stage table is filled first,
     * before the RenderLevelStageEvent converter that reads it is bound.
     */
    public static synchronized void bindAll() {
        if (bound) {
            return;
        }
        bound = true;

        // Only these eleven Forge stages are forwarded, each to the platform stage of the same
        // name; every other Forge stage is missing from STAGES.
        stage(RenderLevelStageEvent.Stage.AFTER_SKY,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_SKY);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS);
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES);
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS);
        stage(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES);
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL,
                dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL);

        // Forge's tick phase is converted through ForgeEventBridge.phase; the converter carries no
        // other data.
        ForgeEventBridge.bind(TickEvent.ClientTickEvent.class,
                net.minecraftforge.event.TickEvent.ClientTickEvent.class,
                f -> new TickEvent.ClientTickEvent(ForgeEventBridge.phase(f.phase)),
                null);
        // The render tick's partial tick comes from Forge's timer via
        // getGameTimeDeltaPartialTick(false), the same call the GUI layers further down use.
        ForgeEventBridge.bind(TickEvent.RenderTickEvent.class,
                net.minecraftforge.event.TickEvent.RenderTickEvent.class,
                f -> new TickEvent.RenderTickEvent(
                        ForgeEventBridge.phase(f.phase),
                        f.getTimer().getGameTimeDeltaPartialTick(false)
                ),
                null);

        ForgeEventBridge.bind(dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.class,
                RenderLevelStageEvent.class,
                f -> {
                    // Looks up the platform stage for this Forge stage in STAGES, which bindAll
                    // filled before this binding was made.
                    dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage stage = STAGES.get(f.getStage());
                    // Stages without a counterpart are not forwarded
                    if (stage == null) {
                        return null;
                    }
                    // Platform listeners get a new PoseStack, not Forge's own. Its top pose is
                    // multiplied by ViewMath.stagePose, which is given RenderSystem's current
                    // model-view matrix, Forge's pose stack and a new Matrix4f.
                    PoseStack pose = new PoseStack();
                    pose.mulPose(ViewMath.stagePose(
                            RenderSystem.getModelViewMatrix(), f.getPoseStack(), new Matrix4f()));
                    // The level renderer, projection matrix, render tick, partial tick, camera and
                    // frustum pass straight through from Forge.
                    return new dev.tomer.visceral.platform.client.event.RenderLevelStageEvent(
                            stage,
                            f.getLevelRenderer(),
                            pose,
                            f.getProjectionMatrix(),
                            f.getRenderTick(),
                            f.getPartialTick(),
                            f.getCamera(),
                            f.getFrustum()
                    );
                },
                null);

        // Copies yaw, pitch and roll all back, so a listener that changes one angle keeps the
        // other two at Forge's values.
        ForgeEventBridge.bind(ViewportEvent.ComputeCameraAngles.class,
                net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles.class,
                f -> new ViewportEvent.ComputeCameraAngles(
                        f.getRenderer(),
                        f.getCamera(),
                        f.getPartialTick(),
                        f.getYaw(),
                        f.getPitch(),
                        f.getRoll()
                ),
                (v, f) -> {
                    f.setYaw(v.getYaw());
                    f.setPitch(v.getPitch());
                    f.setRoll(v.getRoll());
                });
        // Carries the hand, pose and lighting values, pitch, swing and equip progress, and the
        // held stack; no values are copied back.
        ForgeEventBridge.bind(RenderHandEvent.class,
                net.minecraftforge.client.event.RenderHandEvent.class,
                f -> new RenderHandEvent(
                        f.getHand(),
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight(),
                        f.getPartialTick(),
                        f.getInterpolatedPitch(),
                        f.getSwingProgress(),
                        f.getEquipProgress(),
                        f.getItemStack()
                ), null);

        // Arm rendering passes the pose stack, buffer source, packed light, player and arm side,
        // with no write-back.
        ForgeEventBridge.bind(RenderArmEvent.class,
                net.minecraftforge.client.event.RenderArmEvent.class,
                f -> new RenderArmEvent(
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight(),
                        f.getPlayer(),
                        f.getArm()
                ), null);

        // Bound here rather than in the static block beside its Post counterpart, so Pre listeners
        // receive events only after bindAll has run.
        ForgeEventBridge.bind(RenderLivingEvent.Pre.class,
                net.minecraftforge.client.event.RenderLivingEvent.Pre.class,
                f -> new RenderLivingEvent.Pre(
                        f.getEntity(),
                        f.getRenderer(),
                        f.getPartialTick(),
                        f.getPoseStack(),
                        f.getMultiBufferSource(),
                        f.getPackedLight()
                ), null);


        // Seeds the platform event with Forge's current name-tag content and writes the listener's
        // content back.
        ForgeEventBridge.bind(RenderNameTagEvent.class,
                net.minecraftforge.client.event.RenderNameTagEvent.class,
                f -> new RenderNameTagEvent(
                        f.getEntity(),
                        f.getContent()
                ),
                (v, f) -> f.setContent(v.getContent()));

        // Forge fires the debug text event once per side, while the platform event carries both a
        // left and a right list.
        ForgeEventBridge.bind(CustomizeGuiOverlayEvent.DebugText.class,
                net.minecraftforge.client.event.CustomizeGuiOverlayEvent.DebugText.class,
                f -> {
                    boolean left = f.getSide() == net.minecraftforge.client.event.CustomizeGuiOverlayEvent.DebugText.Side.Left;
                    // The side being rendered gets Forge's own text list, and the other side gets
                    // a new empty list. With no write-back, lines added to that empty list are
                    // never read. For example, on a Right event a listener adding to the left list
                    // changes nothing.
                    return new CustomizeGuiOverlayEvent.DebugText(
                            left ? f.getText() : new ArrayList<>(),
                            left ? new ArrayList<>() : f.getText()
                    );
                },
                null);

        // fov builds the platform event from both the original and the current new modifier; only
        // the new modifier is written back.
        ForgeEventBridge.bind(ComputeFovModifierEvent.class,
                net.minecraftforge.client.event.ComputeFovModifierEvent.class,
                f -> fov(f),
                (v, f) -> f.setNewFovModifier(v.getNewFovModifier()));

        // Passes the player entity and Forge's movement input object, with no write-back.
        ForgeEventBridge.bind(MovementInputUpdateEvent.class,
                net.minecraftforge.client.event.MovementInputUpdateEvent.class,
                f -> new MovementInputUpdateEvent(f.getEntity(), f.getInput()),
                null);

        // Logging out and logging in both carry the game mode, player and connection, in that
        // order.
        ForgeEventBridge.bind(ClientPlayerNetworkEvent.LoggingOut.class,
                net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut.class,
                f -> new ClientPlayerNetworkEvent.LoggingOut(
                        f.getMultiPlayerGameMode(),
                        f.getPlayer(),
                        f.getConnection()
                ), null);

        ForgeEventBridge.bind(ClientPlayerNetworkEvent.LoggingIn.class,
                net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingIn.class,
                f -> new ClientPlayerNetworkEvent.LoggingIn(
                        f.getMultiPlayerGameMode(),
                        f.getPlayer(),
                        f.getConnection()
                ), null);

        // Gives listeners Forge's command dispatcher and build context to register client commands
        // into.
        ForgeEventBridge.bind(RegisterClientCommandsEvent.class,
                net.minecraftforge.client.event.RegisterClientCommandsEvent.class,
                f -> new RegisterClientCommandsEvent(f.getDispatcher(), f.getBuildContext()),
                null);

        // The raw mouse button, action and modifier bits are passed exactly as Forge reports them.
        ForgeEventBridge.bind(InputEvent.MouseButton.Pre.class,
                net.minecraftforge.client.event.InputEvent.MouseButton.Pre.class,
                f -> new InputEvent.MouseButton.Pre(f.getButton(), f.getAction(), f.getModifiers()),
                null);

        // interaction turns Forge's boolean flags into a button code, and whether the hand swings
        // is written back.
        ForgeEventBridge.bind(InputEvent.InteractionKeyMappingTriggered.class,
                net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered.class,
                ForgeClientEvents::interaction,
                (v, f) -> f.setSwingHand(v.shouldSwingHand()));

        // getListenersList gives platform listeners the screen's listener list. The add and remove
        // method references let them change Forge's widgets for that screen.
        ForgeEventBridge.bind(ScreenEvent.Init.Post.class,
                net.minecraftforge.client.event.ScreenEvent.Init.Post.class,
                f -> new ScreenEvent.Init.Post(
                        f.getScreen(),
                        f.getListenersList(),
                        f::addListener,
                        f::removeListener
                ), null);

        // opening seeds the platform event with Forge's current new screen. That screen is written
        // back only when a listener swapped it for a different object.
        ForgeEventBridge.bind(ScreenEvent.Opening.class,
                net.minecraftforge.client.event.ScreenEvent.Opening.class,
                ForgeClientEvents::opening,
                (v, f) -> {
                    // This compares by reference: an untouched screen is left alone, and any
                    // replacement, including null, is set on Forge.
                    if (v.getNewScreen() != f.getNewScreen()) {
                        f.setNewScreen(v.getNewScreen());
                    }
                });

        // Key presses on a screen carry the key code, scan code and modifier bits unchanged.
        ForgeEventBridge.bind(ScreenEvent.KeyPressed.Pre.class,
                net.minecraftforge.client.event.ScreenEvent.KeyPressed.Pre.class,
                f -> new ScreenEvent.KeyPressed.Pre(
                        f.getScreen(),
                        f.getKeyCode(),
                        f.getScanCode(),
                        f.getModifiers()
                ), null);

        // A screen's render carries the screen and its graphics, before and after it draws.
        ForgeEventBridge.bind(ScreenEvent.Render.Pre.class,
                net.minecraftforge.client.event.ScreenEvent.Render.Pre.class,
                f -> new ScreenEvent.Render.Pre(f.getScreen(), f.getGuiGraphics()), null);
        ForgeEventBridge.bind(ScreenEvent.Render.Post.class,
                net.minecraftforge.client.event.ScreenEvent.Render.Post.class,
                f -> new ScreenEvent.Render.Post(f.getScreen(), f.getGuiGraphics()), null);

        // Mouse presses on a screen carry the cursor x and y and the button.
        ForgeEventBridge.bind(ScreenEvent.MouseButtonPressed.Pre.class,
                net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Pre.class,
                f -> new ScreenEvent.MouseButtonPressed.Pre(
                        f.getScreen(),
                        f.getMouseX(),
                        f.getMouseY(),
                        f.getButton()
                ), null);

        // sound seeds the platform event with both the original and the current sound. The Forge
        // sound is replaced only when a listener set a different object.
        ForgeEventBridge.bind(PlaySoundEvent.class,
                net.minecraftforge.client.event.sound.PlaySoundEvent.class,
                ForgeClientEvents::sound,
                (v, f) -> {
                    if (v.getSound() != f.getSound()) {
                        f.setSound(v.getSound());
                    }
                });


        // The registration events from here on go through bindMod instead of bind. Each hands the
        // platform event a method reference that registers straight into the Forge event.
        ForgeEventBridge.bindMod(RegisterKeyMappingsEvent.class,
                net.minecraftforge.client.event.RegisterKeyMappingsEvent.class,
                f -> new RegisterKeyMappingsEvent(f::register),
                null);

        ForgeEventBridge.bindMod(RegisterClientReloadListenersEvent.class,
                net.minecraftforge.client.event.RegisterClientReloadListenersEvent.class,
                f -> new RegisterClientReloadListenersEvent(f::registerReloadListener),
                null);

        ForgeEventBridge.bindMod(RegisterColorHandlersEvent.Item.class,
                net.minecraftforge.client.event.RegisterColorHandlersEvent.Item.class,
                f -> new RegisterColorHandlersEvent.Item(f::register),
                null);

        // Layer definitions are forwarded with their supplier; the supplier is not called here.
        ForgeEventBridge.bindMod(EntityRenderersEvent.RegisterLayerDefinitions.class,
                net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions.class,
                f -> new EntityRenderersEvent.RegisterLayerDefinitions() {
                    @Override
                    public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
                        f.registerLayerDefinition(layer, supplier);
                    }
                },
                null);

        // Entity and block-entity renderer providers are forwarded to Forge one call at a time,
        // with their types unchanged.
        ForgeEventBridge.bindMod(EntityRenderersEvent.RegisterRenderers.class,
                net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers.class,
                f -> new EntityRenderersEvent.RegisterRenderers() {
                    @Override
                    public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
                        f.registerEntityRenderer(type, provider);
                    }

                    @Override
                    public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
                        f.registerBlockEntityRenderer(type, provider);
                    }
                },
                null);

        // When Forge hands over its root layered draw, the vanilla layers first get their
        // visibility conditions and the GUI edge layers are added. Only then is the platform event
        // returned for overlay registration.
        ForgeEventBridge.bindMod(RegisterGuiOverlaysEvent.class,
                AddGuiOverlayLayersEvent.class,
                f -> {
                    ForgeLayeredDraw root = f.getLayeredDraw();
                    // This runs for each listener; like the game layers' conditions, the edges go in once.
                    if (!gameLayersAsking) guiEdges(root);
                    gameLayersAsk(root);
                    return new RegisterGuiOverlaysEvent() {
                        @Override
                        public void registerBelowAll(String id, IGuiOverlay overlay) {
                            // Platform ids are placed in the visceral namespace through Ids.of.
                            ResourceLocation name = Ids.of("visceral", id);
                            // Each new bottom layer goes below the previously registered one
                            ResourceLocation under = lowest != null ? lowest : ForgeLayeredDraw.PRE_SLEEP_STACK;
                            // Worked order: registering a then b puts a directly below
                            // PRE_SLEEP_STACK, then b below a. From the bottom up this gives b, a,
                            // then the pre-sleep stack. lowest is updated only after addBelow, so
                            // the next call anchors on this layer.
                            root.addBelow(root.getName(), name, under, layer(name, overlay));
                            lowest = name;
                        }

                        @Override
                        public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
                            ResourceLocation name = Ids.of("visceral", id);
                            // The layer is inserted inside the pre-sleep stack above other, so
                            // other is looked up there rather than in the root.
                            root.addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK, name, other, layer(name, overlay));
                        }

                        @Override
                        public void registerAboveAll(String id, IGuiOverlay overlay) {
                            ResourceLocation name = Ids.of("visceral", id);
                            // Appends to the root draw with root.add rather than inserting
                            // relative to a named layer.
                            root.add(name, layer(name, overlay));
                        }
                    };
                },
                null);
    }

    /**
     * Asks platform listeners whether a layer is hidden by posting an overlay pre event that
     * carries only the layer name. Its other fields are null and 0, so listeners must decide from
     * the name alone; cancelling the event means hidden. This runs on every render of every
     * wrapped layer, so those listeners run each frame.
     */
    private static boolean hidden(ResourceLocation id) {
        RenderGuiOverlayEvent.Pre event =
                new RenderGuiOverlayEvent.Pre(
                        null,
                        0F,
                        new RenderGuiOverlayEvent.NamedGuiOverlay(id));
        ForgeEventBridge.local().post(event);
        return event.isCanceled();
    }

    // Lets listeners hide vanilla layers by cancelling the overlay pre event
    private static synchronized void gameLayersAsk(ForgeLayeredDraw root) {
        // The flag is set before the loops and never cleared, so the conditions are attached once
        // even if Forge hands over the layers again.
        if (gameLayersAsking) {
            return;
        }
        gameLayersAsking = true;
        // Pre-sleep ids get their condition inside the pre-sleep stack and post-sleep ids inside
        // the post-sleep stack. Each condition is a lambda, so hidden is asked again each time it
        // is checked rather than once here.
        for (ResourceLocation id : ForgeLayeredDraw.PRE_LIST) {
            root.addConditionTo(ForgeLayeredDraw.PRE_SLEEP_STACK, id, () -> !hidden(id));
        }
        for (ResourceLocation id : ForgeLayeredDraw.POST_LIST) {
            root.addConditionTo(ForgeLayeredDraw.POST_SLEEP_STACK, id, () -> !hidden(id));
        }
    }

    /**
     * Adds two layers: one posts RenderGuiEvent.Pre below the pre-sleep stack, and one posts
     * RenderGuiEvent.Post appended to the root. Both carry the window, the graphics and the
     * partial tick.
     */
    private static void guiEdges(ForgeLayeredDraw root) {
        ResourceLocation pre = Ids.of("visceral", "gui_pre");
        ResourceLocation post = Ids.of("visceral", "gui_post");
        root.addBelow(
                root.getName(),
                pre,
                ForgeLayeredDraw.PRE_SLEEP_STACK,
                (graphics, delta) -> ForgeEventBridge.local().post(new RenderGuiEvent.Pre(
                        Minecraft.getInstance().getWindow(),
                        graphics,
                        delta.getGameTimeDeltaPartialTick(false)
                ))
        );
        root.add(post, (graphics, delta) -> ForgeEventBridge.local().post(new RenderGuiEvent.Post(
                Minecraft.getInstance().getWindow(),
                graphics,
                delta.getGameTimeDeltaPartialTick(false)
        )));
    }

    /**
     * Wraps a platform overlay as a Forge layer. It skips drawing when hidden reports the id
     * cancelled, and otherwise passes the game GUI, graphics, partial tick and the GUI's scaled
     * width and height.
     */
    private static LayeredDraw.Layer layer(ResourceLocation id, IGuiOverlay overlay) {
        return (graphics, delta) -> {
            if (!hidden(id)) {
                overlay.render(
                        Minecraft.getInstance().gui,
                        graphics,
                        delta.getGameTimeDeltaPartialTick(false),
                        graphics.guiWidth(),
                        graphics.guiHeight()
                );
            }
        };
    }

    /**
     * Records one stage pair; putting the same Forge stage twice keeps only the later platform
     * stage.
     */
    private static void stage(RenderLevelStageEvent.Stage forge,
            dev.tomer.visceral.platform.client.event.RenderLevelStageEvent.Stage visceral) {
        STAGES.put(forge, visceral);
    }

    /**
     * Seeds the new modifier from Forge's current value rather than the original, so the
     * write-back leaves it unchanged when no listener touches it.
     */
    private static ComputeFovModifierEvent fov(net.minecraftforge.client.event.ComputeFovModifierEvent f) {
        ComputeFovModifierEvent v = new ComputeFovModifierEvent(f.getPlayer(), f.getFovModifier());
        v.setNewFovModifier(f.getNewFovModifier());
        return v;
    }

    /**
     * Neither flag set falls through to 2, so any interaction that is neither attack nor use-item
     * is reported as pick block. For example, isAttack false and isUseItem true gives 1.
     */
    private static InputEvent.InteractionKeyMappingTriggered interaction(
            net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered f) {
        // 0 = attack, 1 = use item, 2 = pick block
        int button = f.isAttack() ? 0 : f.isUseItem() ? 1 : 2;
        InputEvent.InteractionKeyMappingTriggered v = new InputEvent.InteractionKeyMappingTriggered(
                button, f.getKeyMapping(), f.getHand());
        // Seeds swing-hand from Forge, so the write-back keeps Forge's value when no listener
        // changes it.
        v.setSwingHand(f.shouldSwingHand());
        return v;
    }

    /**
     * The current screen and the screen being opened are fixed. The replaceable new screen starts
     * at Forge's current value, so the write-back's reference check sees no change when listeners
     * leave it alone.
     */
    private static ScreenEvent.Opening opening(net.minecraftforge.client.event.ScreenEvent.Opening f) {
        ScreenEvent.Opening v = new ScreenEvent.Opening(f.getCurrentScreen(), f.getScreen());
        v.setNewScreen(f.getNewScreen());
        return v;
    }

    /**
     * The original sound is fixed, and setSound starts the replaceable sound at Forge's current
     * one. The write-back therefore leaves Forge's sound alone unless a listener picks a different
     * object.
     */
    private static PlaySoundEvent sound(net.minecraftforge.client.event.sound.PlaySoundEvent f) {
        PlaySoundEvent v = new PlaySoundEvent(f.getOriginalSound());
        v.setSound(f.getSound());
        return v;
    }
}
