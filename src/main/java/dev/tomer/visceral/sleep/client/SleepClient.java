/*
 * Client-side behaviour of drowsiness, driven by the local player's Drowsy level and
 * Drowsy.asleep. init() connects the listeners: renderers for both projectile types, a GUI overlay
 * that calls render every frame, and input hooks that take away movement, interaction and
 * sprinting as drowsiness grows. render layers its effects by level. Below 5 it draws vignette
 * passes, a pulsing haze and blinking eyelid bars. At 5 or more it draws a screen darkened
 * according to EyeLids.opened(). No state is kept between frames, because the animation is derived
 * from the player's tick count and partialTick.
 */
package dev.tomer.visceral.sleep.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.DownBar;
import dev.tomer.visceral.client.EyeLids;
import dev.tomer.visceral.client.Safe;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.client.Blits;
import dev.tomer.visceral.platform.client.Draw;
import dev.tomer.visceral.platform.client.Moves;
import dev.tomer.visceral.platform.client.event.EntityRenderersEvent;
import dev.tomer.visceral.platform.client.event.InputEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RegisterGuiOverlaysEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sleep.SleepDart;
import dev.tomer.visceral.sleep.SleepRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Client half of the sleep module: dart models, the darkening, the eyelids, and the immobility. */
public final class SleepClient {
    /**
     * Vanilla's vignette texture, reused and tinted by vignette().
     */
    private static final ResourceLocation VIGNETTE = Ids.vanilla("textures/misc/vignette.png");

    private SleepClient() {}

    public static void init() {
        VisceralEvents.addListener(EntityRenderersEvent.RegisterRenderers.class, event -> {
            // One renderer class serves both types and chooses texture and scale for each entity.
            event.registerEntityRenderer(SleepRegistry.DART_ENTITY.get(), DartRenderer::new);
            event.registerEntityRenderer(SleepRegistry.ARROW_ENTITY.get(), DartRenderer::new);
        });
        VisceralEvents.addListener(RegisterGuiOverlaysEvent.class, event ->
                // Drawn below all other overlays.
                event.registerBelowAll("drowsy",
                        (gui, graphics, partialTick, width, height) ->
                                Safe.run("drowsy overlay",
                                        () -> render(graphics, partialTick, width, height))));

        // While asleep, movement input is cleared.
        VisceralEvents.addListener(MovementInputUpdateEvent.class, SleepClient::onMovementInput);
        // At level 5 the interaction keys are cancelled before anything else handles them.
        VisceralEvents.addListener(EventPriority.HIGHEST, false,
                InputEvent.InteractionKeyMappingTriggered.class, SleepClient::onInteraction);
        // From level 3 on, sprinting is stopped at the end of each client tick.
        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, SleepClient::onClientTick);
    }

    /** Drowsiness level of the local player, 0 when there is none. */
    private static int level() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, as before a world is joined, the level counts as 0.
        return player == null ? 0 : Drowsy.level(player);
    }

    private static void onMovementInput(MovementInputUpdateEvent event) {
        // For movement, sleep is decided by Drowsy.asleep, not by the level thresholds used for
        // keys and sprint.
        if (!Drowsy.asleep(event.getEntity())) {
            return;
        }
        // Zeroing both impulses stops motion in every direction, since negative values mean
        // backward and right.
        event.getInput().forwardImpulse = 0f;
        event.getInput().leftImpulse = 0f;
        Moves.noJump(event.getInput());
        Moves.noShift(event.getInput());
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (level() >= 5) {
            event.setCanceled(true);
            // Turning the swing off also suppresses the hand animation for the cancelled use or
            // attack.
            event.setSwingHand(false);
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Runs only in the END phase, so the check happens once per tick. At level 3 or above,
        // sprinting is switched off whenever it is on.
        if (event.phase == TickEvent.Phase.END && player != null && Drowsy.level(player) >= 3
                && player.isSprinting()) {
            player.setSprinting(false);
        }
    }

    /** Vignette and drooping eyelids while drowsy, a dark screen while asleep. */
    static void render(GuiGraphics g, float partialTick, int w, int h) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden or without a player.
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        int level = Drowsy.level(mc.player);
        if (level <= 0) {
            return;
        }

        if (level >= 5) {
            // Asleep: the screen darkens as the eyes close.
            double o = EyeLids.opened();
            // With the eyelid overlay enabled it draws the darkness itself.
            if (!VisceralConfig.CLIENT.eyeLids.get()) {
                // The alpha goes in the top byte over black: at o = 0 it is 242, and at o = 1 it
                // is 242 × 0.15, truncated to 36.
                g.fill(0, 0, w, h, (int) (242.0 * (1.0 - 0.85 * o)) << 24);
            }
            // The asleep label appears only once the eyes are nearly shut and no DownBar is on
            // screen.
            if (!DownBar.shown() && o < 0.05) {
                g.drawCenteredString(mc.font, Component.translatable("visceral.drowsy.asleep"),
                        w / 2, h / 2 - 4, 0x8C86B8);
            }
            return;
        }

        // The first vignette strength is 0.5 at level 1, 0.75 at level 2, and 1 at levels 3 and 4.
        vignette(g, w, h, level == 1 ? 0.5f : level == 2 ? 0.75f : 1f);

        if (level >= 3) {
            // A second vignette pass, then a pulsing dark haze.
            vignette(g, w, h, level == 3 ? 0.5f : 0.9f);

            // Time in seconds at 20 ticks per second, with partialTick smoothing between ticks.
            float t = (mc.player.tickCount + partialTick) / 20f;

            // The sine swings the factor between 0.6 and 1. At level 3 the haze alpha therefore
            // ranges from 0.108 × 255 = 27 to 0.18 × 255 = 45.
            float blur = (level == 3 ? 0.18f : 0.32f) * (0.6f + 0.4f * Mth.sin(t * 1.3f));
            g.fill(0, 0, w, h, ((int) (blur * 255f) << 24) | 0x05_03_0a);

            // Eyelids droop partly shut and periodically blink almost closed.
            float period = level == 3 ? 4.5f : 2.8f;
            // Phase is the fraction of the current period, from 0 to 1. Blink rises and falls as a
            // half sine over the first 18 percent of the period (about 0.8 s at level 3) and is 0
            // otherwise.
            float phase = t % period / period;
            float blink = phase < 0.18f ? Mth.sin(phase / 0.18f * Mth.PI) : 0f;
            float droop = level == 3 ? 0.10f : 0.22f;
            float shut = droop + (0.95f - droop) * blink;
            // Each bar covers shut × half the height. With h = 480 at level 3, the resting lids
            // are 24 px each, and a full blink grows them to 228 px, leaving a 24 px slit.
            int lid = (int) (h * 0.5f * shut);
            g.fill(0, 0, w, lid, 0xFF000000);
            g.fill(0, h - lid, w, h, 0xFF000000);
        }
    }

    /** Multiplies the vanilla vignette texture over the screen at the given strength. */
    private static void vignette(GuiGraphics g, int w, int h, float strength) {
        // Depth test and depth writes are off so the full-screen quad is never rejected and leaves
        // no depth behind. Both are restored after the blit.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // The colour blend keeps dest × (1 − source colour), so brighter texels darken more.
        // Strength scales the texture colour before that, so a higher strength gives a darker
        // edge.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        Blits.blit(g, VIGNETTE, 0, 0, 0f, 0f, w, h, w, h,
                Draw.argb(strength, strength, strength, 1f));
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    /** Renders both the dart and the arrow, with a texture chosen by {@link SleepDart#isDart()}. */
    static final class DartRenderer extends ArrowRenderer<SleepDart> {
        private static final ResourceLocation DART = Visceral.id("textures/entity/sleeping_dart.png");
        private static final ResourceLocation ARROW = Visceral.id("textures/entity/sleeping_arrow.png");

        DartRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation getTextureLocation(SleepDart dart) {
            return dart.isDart() ? DART : ARROW;
        }

        @Override
        public void render(SleepDart dart, float yaw, float partialTick,
                           PoseStack pose, MultiBufferSource buffers, int light) {
            // The try/finally pops the pose even if the vanilla render throws, so the dart scale
            // never leaks into later entities.
            pose.pushPose();
            try {
                // Darts are drawn smaller than arrows.
                if (dart.isDart()) {
                    // A uniform 0.6 scale draws the dart at 60 percent of the arrow model's size.
                    pose.scale(0.6f, 0.6f, 0.6f);
                }
                super.render(dart, yaw, partialTick, pose, buffers, light);
            } finally {
                pose.popPose();
            }
        }
    }
}
