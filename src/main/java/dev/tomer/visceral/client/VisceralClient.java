/*
 * Wires up the client side of the mod. init registers renderers, model layers, item tints, key
 * mappings, GUI overlays, input, camera and render hooks, and tick listeners on VisceralEvents.
 * clientSetup runs the installs that belong to the setup phase. Nearly every listener wraps its
 * body in Safe.run or PoseStacks.run under a label, so each subsystem is isolated from the rest.
 * The client tick locks input at START and advances every subsystem at END. The render tick opens
 * each frame's shared RenderState. Attack and use clicks pass through onAttackClick and
 * onInteraction into punchCorpse, which offers the click to one action after another until one
 * claims and cancels it.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.block.VisceralBlocks;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.MouthHold;
import dev.tomer.visceral.client.blood.BloodClient;
import dev.tomer.visceral.client.blood.BodyFrame;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.BoneTone;
import dev.tomer.visceral.client.gore.CandyBurst;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.ScreenBlood;
import dev.tomer.visceral.client.gore.WaterBlood;
import dev.tomer.visceral.client.gore.WaterTint;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.MountSeat;
import dev.tomer.visceral.combat.armour.ArmourCells;
import dev.tomer.visceral.compat.ClientCompat;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.Hud;
import dev.tomer.visceral.platform.client.Moves;
import dev.tomer.visceral.platform.client.event.ClientPlayerNetworkEvent;
import dev.tomer.visceral.platform.client.event.ComputeFovModifierEvent;
import dev.tomer.visceral.platform.client.event.CustomizeGuiOverlayEvent;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RegisterClientCommandsEvent;
import dev.tomer.visceral.platform.client.event.RegisterClientReloadListenersEvent;
import dev.tomer.visceral.platform.client.event.RegisterColorHandlersEvent;
import dev.tomer.visceral.platform.client.event.RegisterGuiOverlaysEvent;
import dev.tomer.visceral.platform.client.event.RegisterItemDecorationsEvent;
import dev.tomer.visceral.platform.client.event.RegisterKeyMappingsEvent;
import dev.tomer.visceral.platform.client.event.RenderArmEvent;
import dev.tomer.visceral.platform.client.event.RenderGuiOverlayEvent;
import dev.tomer.visceral.platform.client.event.RenderHandEvent;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;
import dev.tomer.visceral.platform.client.event.RenderNameTagEvent;
import dev.tomer.visceral.platform.client.event.RenderPlayerEvent;
import dev.tomer.visceral.platform.client.event.ScreenEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.client.event.sound.PlaySoundEvent;
import dev.tomer.visceral.platform.client.gui.VanillaGuiOverlay;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TagsUpdatedEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent;
import dev.tomer.visceral.platform.registry.RegistryObject;
import dev.tomer.visceral.sleep.client.SleepClient;
import dev.tomer.visceral.sync.Rules;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * Everything here is static: the listeners, hook assignments, the CRAWLERS set and the debug line
 * builders. The private constructor keeps the class from being instantiated.
 */
public final class VisceralClient {

    /** Opens the VISCERAL config screen from the world. */
    public static final KeyMapping MENU_KEY = new KeyMapping("key.visceral.menu",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.visceral");

    /** A read out of your own injuries. */
    public static final KeyMapping INJURY_KEY = new KeyMapping("key.visceral.injuries",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.visceral");

    private VisceralClient() {}

    /** Client only listeners. */
    public static void init() {
        // ClientHooks is installed here and also ticked each END phase through
        // ClientHooks::tickDying, so the same class serves as both hook and ticking subsystem.
        VisceralHooks.installClient(new ClientHooks());
        // MountSeat.drawn is a static hook field that shared code reads. The client fills it with
        // LegLossGait::drawnTip.
        MountSeat.drawn = LegLossGait::drawnTip;
        ClientLoot.init();
        ClientRemains.init();
        ClientTethers.init();
        SleepClient.init();

        // Maps each custom entity type to its renderer factory. The thrown vial reuses the vanilla
        // ThrownItemRenderer, which draws the entity as its item. The carved pumpkin is a block
        // entity, so it goes through registerBlockEntityRenderer instead.
        VisceralEvents.addListener(EntityRenderersEvent.RegisterRenderers.class, e -> {
            e.registerEntityRenderer(VisceralEntities.TEST_DUMMY.get(), TestDummyRenderer::new);
            e.registerEntityRenderer(VisceralEntities.REANIMATED_PLAYER.get(), ReanimatedPlayerRenderer::new);
            e.registerEntityRenderer(VisceralEntities.LOOT_BAG.get(), ClientLoot.Renderer::new);
            e.registerEntityRenderer(VisceralEntities.REMAINS.get(), ClientRemains.Renderer::new);
            e.registerEntityRenderer(VisceralEntities.BODY_TETHER.get(), ClientTethers.Renderer::new);
            e.registerEntityRenderer(VisceralEntities.CRAWLING_HAND.get(), CrawlingHandRenderer::new);
            e.registerEntityRenderer(VisceralEntities.THROWN_VIAL.get(), ThrownItemRenderer::new);
            e.registerEntityRenderer(VisceralEntities.SAND_SPEAR.get(), SandKitClient.SpearRenderer::new);
            e.registerBlockEntityRenderer(VisceralBlocks.CARVED_PUMPKIN_ENTITY.get(), CarvedPumpkinRenderer::new);
        });

        // both crawling hand layouts, the plain one and the villager one
        VisceralEvents.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, e -> {
            // Each layer location gets its own definition from CrawlingHandModel.create. The
            // villager layer passes different arguments, so the two layouts never share a baked
            // model.
            e.registerLayerDefinition(CrawlingHandModel.LAYER, () -> CrawlingHandModel.create(40, 16));
            e.registerLayerDefinition(CrawlingHandModel.VILLAGER_LAYER, () -> CrawlingHandModel.create(44, 22));
        });

        // Vial tint, layer 0 of the vial items follows the vial's liquid colour
        VisceralEvents.addListener(RegisterColorHandlersEvent.Item.class, e -> {
            // One colour handler is registered per liquid vial item, so every vial in
            // VisceralItems.VIALS gets its own fixed colour.
            for (Map.Entry<Liquid, RegistryObject<Item>> vial : VisceralItems.VIALS.entrySet()) {
                // The liquid's RGB colour is forced fully opaque by OR-ing in an alpha byte of FF.
                // For example, a colour of 0x3366CC becomes 0xFF3366CC. It is computed once per
                // item outside the lambda, so the handler does no lookup per call.
                int color = 0xFF000000 | vial.getKey().color;
                // Every layer other than 0 returns opaque white, which leaves that layer's texture
                // untinted.
                e.register((stack, layer) -> layer == 0 ? color : 0xFFFFFFFF, vial.getValue().get());
            }
        });

        // Adds the ragdoll profile loader and a cache-clearing listener; see
        // registerReloadListeners.
        VisceralEvents.addListener(RegisterClientReloadListenersEvent.class, VisceralClient::registerReloadListeners);

        // Each layer class attaches itself to the entity renderers when AddLayers fires. Five
        // separate listeners on one event keep each attachment independent.
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, BandageLayer::onAddLayers);
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, RopeLayer::onAddLayers);
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, MaterialSkinLayer::onAddLayers);
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, RotPatchLayer::onAddLayers);
        VisceralEvents.addListener(EntityRenderersEvent.AddLayers.class, CarnivoreRender::onAddLayers);

        // ExperimentalBadge adds its item decorations through its own register method.
        VisceralEvents.addListener(RegisterItemDecorationsEvent.class, ExperimentalBadge::register);

        // A key only receives presses once it is registered here. The BodyKeys and MimicClient
        // keys are declared in their own classes but registered in this one place.
        VisceralEvents.addListener(RegisterKeyMappingsEvent.class, event -> {
            event.register(MENU_KEY);
            event.register(INJURY_KEY);
            event.register(BodyKeys.DRAG);
            event.register(BodyKeys.GRAB);
            event.register(BodyKeys.SEARCH);
            event.register(BodyKeys.STRUGGLE);
            event.register(BodyKeys.LIMP);
            event.register(BodyKeys.HERO_POWER);
            event.register(BodyKeys.HERO_BEAM);
            event.register(MimicClient.KEY);
        });

        // The kill moment overlay, registered above all the others
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAboveAll("kill_moment", (gui, g, pt, w, h) -> Safe.run("kill moment", () -> dev.tomer.visceral.client.KillMoment.render(g, w, h))));

        // Overlay callbacks receive the gui, the graphics, the partial tick and the screen width
        // and height. Only the graphics and size are passed on, except for the carnivore hunger
        // HUD, which also takes the gui.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAboveAll("body_panel", (gui, g, pt, w, h) -> Safe.run("body panel", () -> dev.tomer.visceral.client.BodyPanel.render(g, w, h))));

        // The crosshair hint, grip indicator, down bar, tie HUD and hero HUD are all anchored to
        // the vanilla crosshair layer, so they draw just above it.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "crosshair_hint",
                        (gui, g, pt, w, h) -> Safe.run("crosshair hint", () -> ClientHints.render(g, w, h))));

        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "grip_indicator",
                        (gui, g, pt, w, h) -> Safe.run("grip indicator", () -> GripIndicator.render(g, w, h))));

        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "down_bar",
                        (gui, g, pt, w, h) -> Safe.run("down bar", () -> DownBar.render(g, w, h))));

        // The carnivore growth meter is anchored to the vanilla hotbar layer rather than the
        // crosshair.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "carnivore_growth",
                        (gui, g, pt, w, h) -> Safe.run("carnivore growth", () -> CarnivoreView.meter(g, w, h))));

        // The carnivore hunger HUD is anchored to the vanilla food bar. It is the one overlay that
        // also receives the gui object.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "carnivore_hunger",
                        (gui, g, pt, w, h) -> Safe.run("carnivore hunger", () -> CarnivoreHungerHud.render(gui, g, w, h))));

        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "tie_hud",
                        (gui, g, pt, w, h) -> Safe.run("tie hud", () -> ClientTies.renderHud(g, w, h))));

        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "hero_hud",
                        (gui, g, pt, w, h) -> Safe.run("hero hud", () -> HeroHud.render(g, w, h))));

        // Below-all overlays draw under every other layer. These are the hero speed lines and
        // edge, screen blood, eyelids and the head impact dim.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerBelowAll("hero_lines", (gui, g, pt, w, h) -> Safe.run("hero speed lines", () -> HeroFx.speedLines(g, w, h))));

        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerBelowAll("hero_edge", (gui, g, pt, w, h) -> Safe.run("hero edge", () -> HeroEdge.render(g, w, h))));

        // Blood on the screen, see ScreenBlood
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerBelowAll("screen_blood", (gui, g, pt, w, h) -> Safe.run("screen blood", () -> ScreenBlood.render(g, w, h))));

        // The name eyelids is the id the death HUD listener later matches as visceral:eyelids. If
        // it were renamed here, the death HUD would start cancelling it. The same holds for
        // head_impact.
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerBelowAll("eyelids", (gui, g, pt, w, h) -> Safe.run("eyelids", () -> EyeLids.render(g, w, h))));

        // the dim after a head impact, see HeadImpact
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class,
                e -> e.registerBelowAll("head_impact", (gui, g, pt, w, h) -> Safe.run("head impact dim", () -> HeadImpact.render(g, w, h))));

        // The config screen factory receives the parent screen to return to. The menu key instead
        // opens the screen with a null parent.
        Platform.client().registerConfigScreen((mc, parent) -> new VisceralConfigScreen(parent));

        // The sand power, sand kit and size systems each register their own client listeners. Sand
        // power also takes part in clientSetup later.
        SandPowerClient.init();

        SandKitClient.init();

        SizeClient.init();

        // inert unless its flag is set
        if (SandShotRun.on()) {
            SandShotRun.init();
        }

        // Gated exactly like the sand shot run: init is only called when on() reports its flag
        // set.
        if (SizeShotRun.on()) {
            SizeShotRun.init();
        }

        // Blood effects register their own listeners through BloodClient.init.
        BloodClient.init();

        // The steps below scale or zero the input impulses in a fixed order. A later freeze
        // therefore overwrites any scaling done before it, and hero flight sees the final values.
        VisceralEvents.addListener(MovementInputUpdateEvent.class, event -> {
            // the drag tax, a heavier body slows the player down
            float factor = CorpseDrag.walkFactor();
            // A factor of 1 or more leaves the input alone, so dragging can only slow the player.
            // For example, a factor of 0.6 turns a full forward impulse of 1.0 into 0.6.
            if (factor < 1f) {
                event.getInput().forwardImpulse *= factor;
                event.getInput().leftImpulse *= factor;
            }
            // a crawling player cannot jump, a dispersed form does not crawl at all
            boolean legsDown = LegCrawl.crawling(event.getEntity());
            // A dispersed material form skips the whole crawl block below, so it is never barred
            // from jumping or sprinting by it.
            boolean loose = MaterialForms.dispersed(event.getEntity());
            // Crawling from either a combat state or lost legs blocks the jump. Only lost legs
            // also force sprinting off.
            if (!loose && (Combat.isCrawling(event.getEntity()) || legsDown)) {
                Moves.noJump(event.getInput());
                if (legsDown) {
                    event.getEntity().setSprinting(false);
                }
                // A knocked-down crawler that the game is not yet drawing in the crawl pose gets a
                // further 0.3 multiplier, stacked on the drag factor. For example, 1.0 times 0.6
                // times 0.3 gives 0.18.
                if (Knockdowns.crawlingPlayer(event.getEntity())
                        && !event.getEntity().isVisuallyCrawling()) {
                    event.getInput().forwardImpulse *= 0.3f;
                    event.getInput().leftImpulse *= 0.3f;
                }
            }
            // frozen completely while down, rising or rigid
            Corpse own = RagdollManager.get().corpseOf(event.getEntity());
            // The own-corpse test counts only a knockdown corpse that is still valid and not
            // crippled. lockDownedAttacks uses the same test, so movement and attack clicks lock
            // under the same conditions.
            if (Knockdowns.isDowned(event.getEntity())
                    || (own != null && own.knockdown && !own.invalid && !own.crippled)
                    || ActiveRagdolls.risingNow(event.getEntity())
                    || ClientChem.rigid(event.getEntity())) {
                // Zeroing comes after all the scaling above and overwrites it. Shift is suppressed
                // too, so no sneak input gets through while frozen.
                event.getInput().forwardImpulse = 0f;
                event.getInput().leftImpulse = 0f;
                Moves.noJump(event.getInput());
                Moves.noShift(event.getInput());
            }
            // HeroFlight only sees the input of the local player, and only after every reduction
            // above has been applied.
            Player entity = event.getEntity();
            if (entity instanceof LocalPlayer me) {
                HeroFlight.onInput(me, event.getInput());
            }
        });

        // the dash widens the field of view, gated by reduced motion
        VisceralEvents.addListener(ComputeFovModifierEvent.class, event -> {
            // The dash must exceed 0.01 to count and is skipped under reduced motion. For example,
            // a dash of 0.4 multiplies the modifier by 1 + 0.25 × 0.4 = 1.1.
            if (HeroFlight.dash() > 0.01 && !VisceralConfig.CLIENT.reducedMotion.get()) {
                event.setNewFovModifier(event.getNewFovModifier() * (1f + 0.25f * (float) HeroFlight.dash()));
            }
            // not gated by reduced motion
            event.setNewFovModifier(event.getNewFovModifier() * HeroImpact.fovFactor());
        });

        // World-space effects each run under PoseStacks.run with their own label. None of these
        // listeners filters by stage, so every stage event reaches the render method, which
        // receives the whole event.
        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("shockwave fx", e.getPoseStack(), () -> ShockwaveFx.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("hit shapes view", e.getPoseStack(), () -> HitShapesView.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("hero debris", e.getPoseStack(), () -> HeroDebris.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("sand voxels", e.getPoseStack(), () -> SandVoxels.render(e)));

        // The mimic hooks run at HIGH priority, ahead of the normal-priority listeners on the same
        // events. Their false flag leaves out events that are already canceled.
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderPlayerEvent.Pre.class,
                e -> Safe.run("carnivore mimic", () -> MimicClient.onRenderPlayer(e)));
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderArmEvent.class,
                e -> Safe.run("carnivore mimic arm", () -> MimicClient.onRenderArm(e)));

        // a hidden form is not drawn at all
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderLivingEvent.Pre.class, e -> {
            // Cancelling the living render at HIGH stops the lower-priority RenderLivingEvent.Pre
            // listeners for that entity as well, since they do not take canceled events.
            if (ClientForms.hidden(e.getEntity())) {
                e.setCanceled(true);
            }
        });
        // a slime drawn as its living gel keeps only its name tag, and one drawn as itself has its
        // squash blanked around the draw
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderLivingEvent.Pre.class, e -> {
            if (LivingGels.drawsInstead(e.getEntity())) {
                e.setCanceled(true);
                LivingGels.nameTag(e.getRenderer(), e.getEntity(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
            }
        });
        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderLivingEvent.Pre.class, e -> LivingGels.beginSquish(e.getEntity()));
        VisceralEvents.addListener(RenderLivingEvent.Post.class, e -> LivingGels.endSquish(e.getEntity()));

        // and neither is the hand in front of you
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderHandEvent.class, e -> {
            // The check needs mc.player because hand rendering has no entity of its own. With no
            // player, the hand is drawn as usual.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && ClientForms.hidden(mc.player)) {
                e.setCanceled(true);
            }
        });

        // This second movement-input listener runs under its own Safe.run label, so a failure in
        // ClientForms.freezeInput leaves the first listener's work in place.
        VisceralEvents.addListener(MovementInputUpdateEvent.class,
                e -> Safe.run("sand lost input", () -> ClientForms.freezeInput(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("organs out", e.getPoseStack(), () -> OrganDangles.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("hero beam", e.getPoseStack(), () -> HeroBeamFx.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("carnivore aim", e.getPoseStack(), () -> CarnivoreAim.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("beam scorch", e.getPoseStack(), () -> ScorchMarks.render(e)));

        // the frustum and the frame's view after the sky, the corpses and the off-screen wounds
        // after the entities
        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> {
            // The frustum is saved once per frame at AFTER_SKY into RenderState.frustum for code
            // that culls against it later in the frame.
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
                RenderState.frustum = e.getFrustum();
                PoseHooks.beginLevelRender(e.getPoseStack(), e.getCamera(), e.getPartialTick());
            } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                PoseHooks.renderInEntityPass(e.getPoseStack(), e.getPartialTick(),
                        Minecraft.getInstance().renderBuffers().bufferSource());
                // The off-screen pose work is timed into the OFFSCREEN section of Perf, which
                // perfLine later reports in the debug text.
                long t = Perf.start();
                Safe.run("off-screen wounds", VoxelDamage::poseOffscreen);
                Perf.stop(Perf.Section.OFFSCREEN, t);
            }
        });

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("water tint", e.getPoseStack(), () -> WaterTint.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("water blood", e.getPoseStack(), () -> WaterBlood.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("candy burst", e.getPoseStack(), () -> CandyBurst.render(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("hit feel camera", () -> HitFeel.onCameraAngles(e)));

        // MouthHold.client is a hook read by shared code. It answers true when either the
        // carnivore's own holds or the held-mob smoothing claims the pair (a, b). The second check
        // is skipped once the first returns true.
        MouthHold.client = (a, b) -> CarnivoreClient.ownHolds(a, b)
                || HeldMobSmooth.ownPull(a, b);

        // The pre and post halves run at LOWEST, after other listeners. The post half also
        // receives canceled events, so it still runs when another listener canceled the post
        // render.
        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderLivingEvent.Pre.class,
                e -> Safe.run("held mob smooth", () -> HeldMobSmooth.onRenderPre(e)));
        VisceralEvents.addListener(EventPriority.LOWEST, true, RenderLivingEvent.Post.class,
                e -> Safe.run("held mob smooth", () -> HeldMobSmooth.onRenderPost(e)));

        // The camera offsets for the bite, hero impact, laser, ragdoll tilt, head impact and crawl
        // are separate listeners. A failure in one leaves the others' changes in place.
        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("carnivore bite kick", () -> BiteKick.onCameraAngles(e)));
        VisceralEvents.addListener(ViewportEvent.ComputeFov.class, e -> Safe.run("carnivore bite zoom", () -> BiteKick.onFov(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("hero impact camera", () -> HeroImpact.onCameraAngles(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("laser shake", () -> HeroBeamFx.onCameraAngles(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("ragdoll view tilt", () -> DeathCamera.onCameraAngles(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("head impact", () -> HeadImpact.onCameraAngles(e)));

        VisceralEvents.addListener(ViewportEvent.ComputeCameraAngles.class, e -> Safe.run("crawl camera", () -> PlayerCrawl.onCameraAngles(e)));

        // The crawl hands listener runs at HIGH and skips canceled events. The grab arm runs at
        // LOW and still receives canceled events, so it runs even when the hand render was
        // canceled earlier.
        VisceralEvents.addListener(EventPriority.HIGH, false, RenderHandEvent.class,
                e -> Safe.run("crawl hands", () -> PlayerCrawl.onRenderHand(e)));
        VisceralEvents.addListener(EventPriority.LOW, true, RenderHandEvent.class,
                e -> Safe.run("grab arm", () -> FirstPersonGrab.onRenderHand(e)));

        VisceralEvents.addListener(PlaySoundEvent.class,
                e -> Safe.run("gore volume", () -> GoreVolume.onPlaySound(e)));
        VisceralEvents.addListener(ScreenEvent.Opening.class,
                e -> Safe.run("death eyes", () -> DeathEyes.onScreenOpening(e)));
        VisceralEvents.addListener(RenderGuiOverlayEvent.Pre.class,
                e -> Safe.run("death hud", () -> {
                    // The overlay id is compared as its full namespace:path string.
                    String id = e.getOverlay().id().toString();
                    // keep the eyelids, the head impact dim and the hotbar
                    boolean keep = id.equals("visceral:eyelids") || id.equals("visceral:head_impact") || id.equals("minecraft:hotbar");
                    // While DeathEyes hides the HUD, every overlay except these three is canceled.
                    // When hidesHud is false, nothing is touched.
                    if (DeathEyes.hidesHud() && !keep) {
                        e.setCanceled(true);
                    }
                }));

        // GiantHearts runs at LOWEST, after the death HUD filter and any other overlay listener
        // has had its say.
        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderGuiOverlayEvent.Pre.class,
                e -> Safe.run("giant hearts", () -> GiantHearts.onPre(e)));

        // Key presses and mouse clicks on an open screen are both passed to DeathEyes under the
        // same label.
        VisceralEvents.addListener(ScreenEvent.KeyPressed.Pre.class,
                e -> Safe.run("death eyes hurry", () -> DeathEyes.onScreenKey(e)));
        VisceralEvents.addListener(ScreenEvent.MouseButtonPressed.Pre.class,
                e -> Safe.run("death eyes hurry", () -> DeathEyes.onScreenClick(e)));
        // The kept death screen draws nothing while held back, then under a black cover that
        // fades off it.
        VisceralEvents.addListener(ScreenEvent.Render.Pre.class, e -> Safe.run("death eyes", () -> {
            if (DeathEyes.holdsBack(e.getScreen())) e.setCanceled(true);
        }));
        VisceralEvents.addListener(ScreenEvent.Render.Post.class, e -> Safe.run("death eyes", () -> {
            float cover = DeathEyes.coverAlpha();
            if (cover > 0) e.getGuiGraphics().fill(0, 0, e.getScreen().width, e.getScreen().height, (int) (cover * 255) << 24);
        }));

        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderLivingEvent.Pre.class,
                e -> Safe.run("hit feel hold", () -> HitFeel.onRenderLiving(e)));

        // Records each living entity with the pose matrix at the top of the stack as its render
        // begins. Running at LOWEST means every other Pre listener has already acted.
        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderLivingEvent.Pre.class,
                e -> BodyFrame.began(e.getEntity(), e.getPoseStack().last().pose()));

        // no name tags while capturing
        VisceralEvents.addListener(RenderNameTagEvent.class, e -> {
            // Returning DENY suppresses the name tag for every entity while RenderState is in
            // CAPTURE mode.
            if (RenderState.mode == RenderState.Mode.CAPTURE) {
                e.setResult(Event.Result.DENY);
            }
        });

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("ricochet streaks", e.getPoseStack(), () -> ArmourSparks.render(e)));

        VisceralEvents.addListener(RenderLevelStageEvent.class, e -> PoseStacks.run("flung helmets", e.getPoseStack(), () -> ClientFlings.render(e)));

        // At HIGHEST, with canceled events included, every arm render reports the current
        // RenderState.frame to OtherHands, whatever later listeners do.
        VisceralEvents.addListener(EventPriority.HIGHEST, true, RenderArmEvent.class,
                e -> OtherHands.armDrawn(RenderState.frame));

        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, VisceralClient::onClientTick);
        // The giant-stand view is updated at the start of every rendered frame with that frame's
        // partial tick. Its turn is finished in the client tick.
        VisceralEvents.addListener(TickEvent.RenderTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.START) {
                Safe.run("standing on giants, the view", () -> dev.tomer.visceral.client.GiantStandClient.frame(event.renderTickTime));
            }
        });
        // ClientTies registers its own listeners here, between the two render tick listeners.
        ClientTies.register();
        VisceralEvents.addListener(TickEvent.RenderTickEvent.class, VisceralClient::onRenderTick);

        // The command and debug text listeners consult their config options at the moment each
        // event fires.
        VisceralEvents.addListener(RegisterClientCommandsEvent.class, VisceralClient::onRegisterCommands);
        VisceralEvents.addListener(CustomizeGuiOverlayEvent.DebugText.class, VisceralClient::onDebugText);

        // ClientResets sets up its own listeners. On login, the own blood colour is taken from
        // OwnBlood.joined.
        ClientResets.init();
        VisceralEvents.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> Safe.run("own blood colour", OwnBlood::joined));

        // A tag change invalidates the ragdoll profiles; see onTagsUpdated.
        VisceralEvents.addListener(TagsUpdatedEvent.class, VisceralClient::onTagsUpdated);

        // tuning the blood colour recolours the bodies already lying around
        AdjustmentStore.onChange(() -> Minecraft.getInstance()
                .execute(() -> Safe.run("bodies' blood colour", () -> RagdollManager.get().recolourBodies())));
        // Two listeners share the interaction event. onInteraction handles non-attack clicks, and
        // the attack listener at GrabInput.ATTACK_PRIORITY handles attack clicks. Each returns at
        // once on the other kind.
        VisceralEvents.addListener(InputEvent.InteractionKeyMappingTriggered.class, VisceralClient::onInteraction);
        VisceralEvents.addListener(GrabInput.ATTACK_PRIORITY, false, InputEvent.InteractionKeyMappingTriggered.class,
                e -> Safe.run("corpse punch", () -> onAttackClick(e)));
        VisceralEvents.addListener(ScreenEvent.Init.Post.class,
                e -> Safe.run("loot screen", () -> ClientLoot.onScreen(e)));
        // CorpsePunch sees raw mouse presses at HIGHEST, before the interaction mapping listeners
        // above.
        VisceralEvents.addListener(EventPriority.HIGHEST, false, InputEvent.MouseButton.Pre.class,
                e -> Safe.run("body punch", () -> CorpsePunch.onMouse(e)));
        // Pumpkin carving receives every interaction click with no Safe wrapper or attack filter
        // here.
        VisceralEvents.addListener(InputEvent.InteractionKeyMappingTriggered.class, PumpkinCarvingInput::onClick);
        // This runs at LOWEST and only on the logical client, so it can see whether earlier
        // listeners canceled the attack. The slime sac step needs an uncanceled attack made by the
        // local player.
        VisceralEvents.addListener(EventPriority.LOWEST, false, AttackEntityEvent.class, e -> {
            if (e.getEntity().level().isClientSide()) {
                Safe.run("own hit", () -> OwnHits.onAttack(e));
                if (!e.isCanceled() && e.getEntity() == Minecraft.getInstance().player) {
                    Safe.run("slime sac blow", () -> SlimeSacs.attacked(e.getEntity(), e.getTarget()));
                }
            }
        });
    }

    /**
     * Only ClientCompat::init is queued through enqueueWork. The other installs run directly on
     * the calling thread.
     */
    public static void clientSetup(Consumer<Runnable> enqueueWork) {
        enqueueWork.accept(ClientCompat::init);
        // SandPowerClient receives the same queue, so it can defer its own work.
        SandPowerClient.clientSetup(enqueueWork);
        // EmfCompat receives CorpseRenderer::holdsStill as its pause test.
        EmfCompat.registerPause(dev.tomer.visceral.client.CorpseRenderer::holdsStill);
        ClientHitShapes.install();
        GiantStandClient.install();
        PunchyHands.install();
        HeldBodies.install();
        // the reason shown for a mob without full support, see ModelSupport
        MobSupport.use(type -> {
            ModelSupport.Reason reason = ModelSupport.reason(type);
            if (reason == null) {
                return ModelSupport.ragdollOnly(type) ? Component.translatable("visceral.adapt.fallback.cuts_unsupported") : null;
            }
            return Component.translatable("visceral.adapt.fallback." + reason.name().toLowerCase(Locale.ROOT));
        });
        Visceral.LOGGER.info("Visceral client setup done");
    }

    private static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The profiles load as a reload listener of their own. The lambda below only empties
        // caches.
        event.registerReloadListener(RagdollProfiles.INSTANCE);
        // caches built from the last resource packs, cleared on reload
        event.registerReloadListener((ResourceManagerReloadListener) rm -> {
            // Every cache built from the previous packs is cleared, so the next use rebuilds from
            // the new ones. Statue textures are the only clear wrapped in Safe.run. The rest run
            // bare, in this order.
            PoseModel.clearCaches();
            ModelSupport.modelsReloaded();
            MobTextures.clear();
            Safe.run("statue textures", StatueTextures::clear);
            ClientHitShapes.clear();
            ShieldDraw.clear();
            ArmourVoxels.clearTextures();
            WornPumpkins.clear();
            BoneTone.clear();
        });
    }

    /**
     * START handles input before the game acts on the tick's key presses. END advances every
     * subsystem, then polls the mod's keys and shows first-join messages.
     */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            // The giant-stand turn is finished before the input locks, at the top of START.
            Safe.run("standing on giants, the view", dev.tomer.visceral.client.GiantStandClient::finishTurn);
            // knocked down eats the input first, then the systems that act on it
            Safe.run("knocked down input", VisceralClient::lockDownedAttacks);
            Safe.run("tied hands input", dev.tomer.visceral.client.ClientTies::lockHands);
            Safe.run("body throw", dev.tomer.visceral.client.CorpseDrag::tickInput);
            Safe.run("body keys", dev.tomer.visceral.client.BodyKeys::tick);
        }
        // Each END step has its own label, so a failure names the subsystem it came from.
        if (event.phase == TickEvent.Phase.END) {
            // One safe each, an exception in one must not cost you the rest.
            Safe.run("client tick", () -> RagdollManager.get().tick());
            Safe.run("syringes tab", () -> dev.tomer.visceral.client.SyringeTab.tick(Minecraft.getInstance()));
            Safe.run("came back alive", dev.tomer.visceral.client.ClientHooks::tickDying);
            Safe.run("remains", dev.tomer.visceral.client.ClientRemains::tick);
            Safe.run("tethers", dev.tomer.visceral.client.ClientTethers::tick);
            Safe.run("ties", dev.tomer.visceral.client.ClientTies::tick);
            Safe.run("dying", dev.tomer.visceral.client.ClientDying::tick);
            Safe.run("head impact", dev.tomer.visceral.client.HeadImpact::tick);
            Safe.run("hit shapes", dev.tomer.visceral.client.ClientHitShapes::tick);
            Safe.run("hit shapes view", dev.tomer.visceral.client.HitShapesView::tick);
            Safe.run("revive", ClientRevive::tick);
            Safe.run("body punch", CorpsePunch::tick);
            Safe.run("chemistry", ClientChem::tick);
            Safe.run("material serums", ClientForms::tick);
            Safe.run("carnivore", CarnivoreClient::tick);
            Safe.run("carnivore mimic", MimicClient::tick);
            Safe.run("hard cracks", dev.tomer.visceral.client.HardCracks::tick);
            Safe.run("transforms", ClientTransforms::tick);
            // crawlingPlayers forces and releases swimming poses for every player in the level,
            // not just the local one.
            Safe.run("crawling players", dev.tomer.visceral.client.VisceralClient::crawlingPlayers);
            Safe.run("perma-mend brains", dev.tomer.visceral.client.MendBodies::tick);
            Safe.run("knocked down", dev.tomer.visceral.client.DeathCamera::followOwnBody);
            Safe.run("death eyes", dev.tomer.visceral.client.DeathEyes::tick);
            Safe.run("crosshair hints", dev.tomer.visceral.client.ClientHints::tick);
            Safe.run("grip indicator", dev.tomer.visceral.client.GripIndicator::tick);
            Safe.run("down bar", DownBar::tick);
            Safe.run("eyelids", dev.tomer.visceral.client.EyeLids::tick);
            Safe.run("grab arms", dev.tomer.visceral.client.GrabArms::tick);
            Safe.run("other mods' grabs", dev.tomer.visceral.client.ForeignGrab::tick);
            Safe.run("hero flight", dev.tomer.visceral.client.HeroFlight::tick);
            Safe.run("standing on giants", dev.tomer.visceral.client.GiantStandClient::tick);
            // open our menu
            Minecraft mc = Minecraft.getInstance();
            // Every queued click is drained even when a screen is open, so presses made under a
            // screen do not open the menu later.
            while (MENU_KEY.consumeClick()) {
                if (mc.screen == null) {
                    mc.setScreen(new VisceralConfigScreen(null));
                }
            }
            while (INJURY_KEY.consumeClick()) {
                if (mc.screen == null) {
                    InjuryScreen.open();
                }
            }
            // The welcome shows once. The flag is set and saved before the messages go out, and
            // the text names whatever key is bound to the menu.
            if (mc.player != null && !VisceralConfig.CLIENT.welcomeShown.get()) {
                VisceralConfig.CLIENT.welcomeShown.set(true);
                VisceralConfig.CLIENT_SPEC.save();
                mc.player.displayClientMessage(Component.translatable("visceral.welcome", MENU_KEY.getTranslatedKeyMessage()).withStyle(ChatFormatting.GOLD), false);
                // Three tips, visceral.tips.1 through visceral.tips.3, each prefixed with a
                // bullet.
                for (int i = 1; i <= 3; i++) {
                    mc.player.displayClientMessage(Component.literal(" \u2022 ").append(Component.translatable("visceral.tips." + i)).withStyle(ChatFormatting.GRAY), false);
                }
                mc.player.displayClientMessage(Component.translatable("visceral.welcome.more").withStyle(ChatFormatting.DARK_GRAY), false);
            } else if (mc.player != null && mc.player.tickCount > 200) {
                pinataTip(mc);
            }
        }
    }

    /**
     * Once a year, in season, points at the piñata option unless the pinata mode is already on.
     */
    private static void pinataTip(Minecraft mc) {
        // The local calendar year is the key. The stored year must equal it exactly to suppress
        // the tip, so it can show again the next year.
        int year = LocalDate.now().getYear();
        // Returns out of season, when this year's tip was already shown, or when the server's
        // piñata mode already counts as on.
        if (!Halloween.inSeason()
                || VisceralConfig.CLIENT.pinataTipYear.get() == year
                || Halloween.on(Rules.pinataMode())) {
            return;
        }
        // The year is stored and saved before the message goes out, so the next tick returns
        // early.
        VisceralConfig.CLIENT.pinataTipYear.set(year);
        VisceralConfig.CLIENT_SPEC.save();
        mc.player.displayClientMessage(
                Component.translatable("visceral.pinata.tip", VisceralClient.MENU_KEY.getTranslatedKeyMessage())
                        .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Swallows the attack and use clicks while the body is down, other input is left alone.
     */
    private static void lockDownedAttacks() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !player.isAlive()) {
            return;
        }
        Corpse own = RagdollManager.get().corpseOf(player);
        // Returns unless the player is downed, or their own corpse is a valid, uncrippled
        // knockdown. This is the same test the movement freeze uses.
        if (!Knockdowns.isDowned(player) && (own == null || !own.knockdown || own.invalid || own.crippled)) {
            return;
        }
        // consumeClick takes one pending click per call, so looping until it returns false
        // discards every click queued for attack and use.
        while (mc.options.keyAttack.consumeClick()) {
        }
        while (mc.options.keyUse.consumeClick()) {
        }
        // Clearing the held state as well means code that reads isDown after this sees both keys
        // up.
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
        // an item in use is released
        if (player.isUsingItem() && mc.gameMode != null) {
            mc.gameMode.releaseUsingItem(player);
        }
    }

    /**
     * RenderState.startFrame runs first. The frame time is then read once and handed to both sound
     * steps, so they share one timestamp.
     */
    private static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            RenderState.startFrame(event.renderTickTime);
            // Perf.endFrame is told whether the debug screen and the debug overlay option are both
            // on, the same pair that gates onDebugText.
            Perf.endFrame(Hud.debugShown() && VisceralConfig.CLIENT.debugOverlay.get());
            Safe.run("hit feel", HitFeel::beginFrame);
            PoseHooks.beginFrame();
            double now = RenderState.now();
            Safe.run("later sounds", () -> Sounds.frame(now));
            Safe.run("sound dip", () -> SoundDip.frame(now));
        }
    }

    private static void onRegisterCommands(RegisterClientCommandsEvent event) {
        // Debug ragdoll commands are only registered when debugCommands is on at the moment this
        // event fires.
        if (VisceralConfig.CLIENT.debugCommands.get()) {
            RagdollCommands.register(event.getDispatcher(), event.getBuildContext());
        }
    }

    private static void onDebugText(CustomizeGuiOverlayEvent.DebugText event) {
        // Both the vanilla debug screen and the mod's debugOverlay option must be on, or no lines
        // are added.
        if (!Hud.debugShown() || !VisceralConfig.CLIENT.debugOverlay.get()) {
            return;
        }
        // A blank line separates these lines from the existing right-hand debug text.
        event.getRight().add("");
        event.getRight().add(statsLine());
        event.getRight().add(budgetLine());
        event.getRight().add(detailLine());
        event.getRight().add(perfLine());
        // armour on whatever the crosshair lands on, null when there is nothing to say
        String armour = armourLine();
        if (armour != null) {
            event.getRight().add(armour);
        }
    }

    /** The armour readout for whatever the crosshair is on, null when nothing worn is armour. */
    @Nullable
    static String armourLine() {
        Minecraft mc = Minecraft.getInstance();
        // Only a living entity under the crosshair is read. Blocks, empty space or non-living
        // entities give null.
        if (!(mc.crosshairPickEntity instanceof LivingEntity e)) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        // Slots are read in the fixed order head, chest, legs, feet. Hand slots are never read.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = e.getItemBySlot(slot);
            if (!(stack.getItem() instanceof ArmorItem)) {
                continue;
            }
            // The cell state comes from the stack's VisceralArmor compound, or from null when the
            // stack has none. load receives that null as is.
            CompoundTag tag = ItemData.read(stack);
            ArmourCells.State s = ArmourCells.State.load(slot,
                    tag != null && tag.contains("VisceralArmor") ? tag.getCompound("VisceralArmor") : null);
            // Only damageable stacks are reconciled with durability. Others show the stored cells
            // unchanged.
            if (stack.isDamageableItem()) {
                // bring the cells in line with the stack's durability
                ArmourCells.reconcile(s, stack.getDamageValue(), stack.getMaxDamage());
            }
            // Slots after the first are separated by a middle dot.
            if (!b.isEmpty()) {
                b.append(" \u00b7 ");
            }
            b.append(Component.translatable("visceral.debug.slot." + slot.getName()).getString()).append(' ');
            // The integrity bytes are joined with commas. For example, integrity {4, 2, 0} appends
            // 4,2,0, with the trailing comma cut by setLength.
            for (byte v : s.integrity) {
                b.append(v).append(',');
            }
            // This removes the last appended character. With an empty integrity array, that
            // character is the space after the slot label.
            b.setLength(b.length() - 1);
            if (!s.holes.isEmpty()) {
                b.append(' ').append(Component.translatable("visceral.debug.holes", s.holes.size()).getString());
            }
        }
        // Returns null when no slot held an ArmorItem. onDebugText then skips the line.
        return b.isEmpty() ? null : Component.translatable("visceral.debug.armour", b.toString()).getString();
    }

    /** The stats line, manager counters. */
    static String statsLine() {
        RagdollManager m = RagdollManager.get();
        // Reports the corpse count with the manager's counters from its last solve, the solve time
        // formatted to two decimals in the root locale.
        return Component.translatable("visceral.debug.stats", m.corpses().size(), m.lastActive,
                m.lastBodies, String.format(Locale.ROOT, "%.2f", m.lastSolveMs), m.lastDormant).getString();
    }

    /** The budget line, the fuller of the active ragdoll budget and the 700 gib budget. */
    static String budgetLine() {
        RagdollManager m = RagdollManager.get();
        // Clamped to at least 1, so a zero or negative setting cannot divide by zero.
        int maxActive = Math.max(1, VisceralConfig.CLIENT.maxActiveRagdolls.get());
        int gibs = m.gibCount();
        // For example, 6 active of 8 gives 0.75 and 350 gibs gives 0.5. The larger, 0.75, rounds
        // to 75 percent. Either term can push the figure past 100.
        int percent = (int) Math.round(100.0 * Math.max(m.lastActive / (double) maxActive, gibs / 700.0));
        return Component.translatable("visceral.debug.budget", percent, m.lastActive, maxActive,
                gibs, 700).getString();
    }

    /** The last frame's detail level counts, the decals, and the stuck projectiles. */
    static String detailLine() {
        // LOD_COUNTS holds CorpseRenderer's per-level counts, and only the first three entries are
        // shown.
        int[] lod = CorpseRenderer.LOD_COUNTS;
        return Component.translatable("visceral.debug.detail", lod[0], lod[1], lod[2],
                DecalManager.count(), StuckProjectiles.count()).getString();
    }

    /** The cost breakdown, what is making this client hot, not just that it is. */
    static String perfLine() {
        // The breakdown text is shown as is. An empty string shows the idle text instead, beside
        // the total formatted to two decimals.
        String parts = Perf.breakdown(4);
        return Component.translatable("visceral.debug.perf",
                String.format(Locale.ROOT, "%.2f", Perf.totalMs()),
                parts.isEmpty() ? Component.translatable("visceral.debug.idle") : (Component) Component.literal(parts)).getString();
    }

    /** Tags changed, the ragdoll profiles are rebuilt. */
    private static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only the profiles are invalidated here. The resource caches are cleared by the reload
        // listener instead.
        RagdollProfiles.invalidate();
    }

    /**
     * The crawling players this client has put into the swimming pose, so the pose can be undone once they stop.
     */
    private static final Set<Player> CRAWLERS =
            Collections.newSetFromMap(EntityKeys.weakMap());

    /**
     * Empties the set only. It does not touch any player's forced pose.
     */
    static void clearCrawlers() {
        CRAWLERS.clear();
    }

    /**
     * With no level loaded there are no players to walk, so the method returns.
     */
    private static void crawlingPlayers() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        for (Player p : mc.level.players()) {
            boolean crawl = Knockdowns.crawlingPlayer(p);
            if (crawl) {
                // The pose is only set when it differs, so a player already forced into swimming
                // is left alone.
                if (p.getForcedPose() != Pose.SWIMMING) {
                    p.setForcedPose(Pose.SWIMMING);
                }
                // refresh on the first tick and whenever the box is still standing height
                if (CRAWLERS.add(p) || p.getBbHeight() > 1f) {
                    p.refreshDimensions();
                }
            } else if (CRAWLERS.remove(p)) {
                // only clear the swimming pose, never another forced pose
                if (p.getForcedPose() == Pose.SWIMMING) {
                    p.setForcedPose(null);
                }
                // Dimensions are refreshed even when another forced pose was kept, so the box
                // follows whatever pose now applies.
                p.refreshDimensions();
            }
        }
    }

    /**
     * ClientTethers gets first refusal on an attack click. punchCorpse only runs when onAttack
     * returns false.
     */
    private static void onAttackClick(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        // a surging hero and tied hands swallow the attack
        if (HeroSerum.surging(Minecraft.getInstance().player)
                || ClientTies.selfHandsTied()) {
            cancelAction(event);
            return;
        }
        if (!ClientTethers.onAttack(event)) {
            punchCorpse(event);
        }
    }

    /**
     * The handlers are tried in order and the chain stops at the first one that returns true. Only
     * when all six decline does punchCorpse run.
     */
    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isAttack()) {
            return;
        }
        Safe.run("corpse punch", () -> {
            if (HeroSerum.surging(Minecraft.getInstance().player)) {
                cancelAction(event);
                return;
            }
            // the use press that put the body away, still held, is not a fresh press
            if (event.isUseItem() && CorpseDrag.waitingForUseUp()) {
                cancelAction(event);
                return;
            }
            if (!ClientDying.onUse(event) && !ClientTies.onUse(event) && !ClientTethers.onUse(event)
                    && !ClientRevive.onUse(event)
                    && !ClientChem.onUse(event)
                    && !ClientLoot.onUse(event)) {
                punchCorpse(event);
            }
        });
    }

    /** Swallows an interaction, without a swing. */
    private static void cancelAction(InputEvent.InteractionKeyMappingTriggered event) {
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    /**
     * Each action is tried in a fixed priority, and the method returns after the first that claims
     * the click, cancelling it without a swing. For attacks the order is: a foreign grab, a throw
     * to the mouth, tossing a living grab, throwing a held body, and finally a plain corpse punch.
     */
    private static void punchCorpse(InputEvent.InteractionKeyMappingTriggered event) {
        // on another mod's grab, the click belongs to it
        if (event.isAttack() && ForeignGrab.active()) {
            ForeignGrab.click();
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        if (event.isAttack() && CarnivoreKeys.throwToMouth()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // holding something alive and no body, so it is tossed
        if (event.isAttack() && !CorpseDrag.isHolding() && LivingGrab.active()) {
            LivingGrab.toss();
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // With a body held, a bound hero starts a throw charge timed from RenderState.now().
        // Otherwise the body is tossed at once.
        if (event.isAttack() && CorpseDrag.isHolding()) {
            if (HeroHold.ownBound()) {
                ThrowCharge.begin(RenderState.now());
            } else {
                CorpseDrag.toss();
            }
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // A use click is taken when anything is already held. For the main hand only, an unbound
        // drag or grab key lets the use key try an arrow pull, a body grab or a living grab,
        // stopping at the first success. For example, with DRAG bound and GRAB unbound it tries
        // ArrowPull, skips tryGrab, then tries LivingGrab.tryStart.
        if (event.isUseItem()
                && (CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active()
                || (event.getHand() == InteractionHand.MAIN_HAND
                // the use key stands in for the drag or grab key that has no binding of its own
                && ((!BodyKeys.bound(BodyKeys.DRAG) || !BodyKeys.bound(BodyKeys.GRAB))
                        && ArrowPull.tryPull(Minecraft.getInstance().options.keyUse)
                || (!BodyKeys.bound(BodyKeys.DRAG) && CorpseDrag.tryGrab(false))
                || (!BodyKeys.bound(BodyKeys.GRAB) && LivingGrab.tryStart(false)))))) {
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // An attack that nothing above claimed is passed on to CorpsePunch.onAttackEvent, which is
        // not cancelled here.
        if (event.isAttack()) {
            CorpsePunch.onAttackEvent(event);
        }
    }

    /** Explosion hook, handed to the ragdoll manager when ragdolls are on. */
    public static void onExplosion(Vec3 center, float power) {
        // The option is read on every call. With ragdolls off, this client ignores the explosion
        // entirely.
        if (VisceralConfig.CLIENT.ragdollsEnabled.get()) {
            Safe.run("explosion", () -> RagdollManager.get().onExplosion(center, power));
        }
    }
}
