/*
 * Replaces the player-health HUD layer whenever HeartScale says a giant's health or absorption
 * needs it. onPre cancels the layer, and draw then repeats the game's setup, blink timing and
 * placement. It calls the game's own heart renderer, found once by reflection in ready, but passes
 * HeartScale's scaled bar instead of the real numbers. Static fields carry the blink state and the
 * cached renderer from frame to frame. Any failure sets broken, after which onPre returns at once
 * and the game draws its own layer untouched.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.ObfuscationReflectionHelper;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.event.RenderGuiOverlayEvent;
import dev.tomer.visceral.platform.client.gui.VanillaGuiOverlay;

import java.lang.reflect.Method;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * A giant's hearts, for a giant's size. We cancel the game's heart panel and draw our own in its
 * place.
 */
public final class GiantHearts {

    /**
     * Cached by ready; its parameter types there must match, in order, the arguments draw passes
     * to invoke.
     */
    private static Method renderHearts;
    /**
     * The gui's own random source, reseeded in draw; while it stays null, ready tries to read it
     * again on every call.
     */
    private static RandomSource random;

    /** Set once drawing fails, so one line of the log is enough — not one per frame. */
    private static boolean broken;

    private GiantHearts() {
    }

    /**
     * Blink state kept across frames: lastHealth is last frame's rounded-up health, displayHealth
     * catches up to health once a second passes without a change, lastHealthTime is in
     * milliseconds and blinkUntil is in gui ticks.
     */
    private static int lastHealth;
    private static int displayHealth;
    private static long lastHealthTime;
    private static long blinkUntil;

    /**
     * Runs before each HUD layer but touches only the player-health layer, and only when every
     * check below passes; any early return leaves the game to draw its own hearts.
     */
    public static void onPre(RenderGuiOverlayEvent.Pre event) {
        if (broken || !VanillaGuiOverlay.PLAYER_HEALTH.id().equals(event.getOverlay().id())) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Gui gui = mc.gui;
        if (gui == null || mc.options.hideGui || !Platform.client().hudSurvival() || !(mc.getCameraEntity() instanceof Player player)) {
            return;
        }

        AttributeInstance maxAttr = player.getAttribute(Attributes.MAX_HEALTH);
        // Falls back to the entity's own max health when the attribute is absent.
        float max = maxAttr == null ? player.getMaxHealth() : (float) maxAttr.getValue();
        float absorption = player.getAbsorptionAmount();
        // ready is asked only after HeartScale agrees, so ordinary players never trigger the
        // reflective lookup; the layer is canceled only once both are true.
        if (!HeartScale.takesOver(max, absorption) || !ready(gui)) {
            return;
        }

        // Only the hearts leave this layer.
        event.setCanceled(true);
        try {
            // If draw throws midway, this frame shows no hearts because the layer is already
            // canceled; from the next frame on, broken makes the game draw its own.
            draw(gui, event.getGuiGraphics(), player, max, absorption,
                 event.getWindow().getGuiScaledWidth(), event.getWindow().getGuiScaledHeight());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Our panel stops for good, and one line says why: a renderer failing every frame
            // would flood the log.
            broken = true;
            Visceral.LOGGER.warn("Visceral: could not draw a giant's hearts; leaving the game's own", e);
        }
    }

    /**
     * Finds the game's heart renderer and its random source, once; false when the renderer is
     * not there.
     */
    private static boolean ready(Gui gui) {
        if (renderHearts == null) {
            try {
                // Looked up once and cached; a failure sets broken, so the lookup is never
                // retried.
                renderHearts = ObfuscationReflectionHelper.findMethod(Gui.class, "m_168688_",
                    GuiGraphics.class, Player.class, int.class, int.class, int.class, int.class,
                    float.class, int.class, int.class, int.class, boolean.class);
            } catch (RuntimeException e) {
                broken = true;
                Visceral.LOGGER.warn("Visceral: the game's heart renderer is not there; "
                    + "giants keep the game's own hearts", e);
                return false;
            }
        }
        if (random == null) {
            try {
                random = (RandomSource) ObfuscationReflectionHelper.getPrivateValue(Gui.class, gui, "f_92985_");
            } catch (RuntimeException ignored) {
                // Without it the hearts are drawn without reseeding.
            }
        }
        return true;
    }

    /** The game's {@code renderPlayerHealth}, from its first lines to its last, around the hearts. */
    private static void draw(Gui gui, GuiGraphics graphics, Player player, float max, float absorption,
                             int width, int height) throws ReflectiveOperationException {
        Platform.client().hudOverlayState();
        RenderSystem.enableBlend();

        int ticks = gui.getGuiTicks();
        int health = Mth.ceil(player.getHealth());
        // Computed before this frame's damage check, so a new hit starts blinking on the next
        // frame. The blink flips every 3 ticks: with 20 ticks left, 20/3 = 6 is even (steady);
        // with 17 left, 5 is odd (blinking).
        boolean blink = blinkUntil > (long) ticks && (blinkUntil - ticks) / 3L % 2L == 1L;
        // Damage and healing make the hearts blink, as the game's own do.
        if (health < lastHealth && player.invulnerableTime > 0) {
            // Only a change while invulnerableTime is positive starts a blink: 20 ticks for
            // damage, 10 for healing.
            lastHealthTime = Util.getMillis();
            blinkUntil = ticks + 20;
        } else if (health > lastHealth && player.invulnerableTime > 0) {
            lastHealthTime = Util.getMillis();
            blinkUntil = ticks + 10;
        }
        if (Util.getMillis() - lastHealthTime > 1000L) {
            lastHealth = health;
            displayHealth = health;
            lastHealthTime = Util.getMillis();
        }
        lastHealth = health;

        HeartScale.Bar bar = HeartScale.bar(max, player.getHealth(), displayHealth, absorption);
        int rows = bar.rows();
        int rowHeight = bar.rowHeight();

        if (random != null) {
            // Reseeding from the tick count gives every frame of the same tick the same random
            // sequence.
            random.setSeed((long) ticks * 312871L);
        }

        int left = width / 2 - 91;
        // Reserves the rows' height on the left HUD column, adding back the difference when
        // rowHeight is not 10; for example, 2 rows of 8 reserve 16 + 2 = 18.
        int top = Platform.client().hudTakeLeft(height, rows * rowHeight + (rowHeight != 10 ? 10 - rowHeight : 0));
        // The heart that bobs under regeneration, paced by the gui's tick count.
        int regen = player.hasEffect(MobEffects.REGENERATION)
            ? ticks % Mth.ceil(bar.maxHealth() + 5.0F) : -1;

        // Passes HeartScale's bar values, not the player's real ones, so the game draws the scaled
        // number of hearts.
        renderHearts.invoke(gui, graphics, player, left, top, rowHeight, regen, bar.maxHealth(),
                            bar.health(), bar.lastHealth(), bar.absorption(), blink);

        // The scaled values, as numbers beside their rows.
        float realMax = Math.max(max, Math.max(player.getHealth(), (float) displayHealth));
        // realMax is the largest of the maximum, current and displayed health, so health above the
        // attribute's maximum is what gets labeled.
        if (HeartScale.healthScaled(realMax)) {
            label(graphics, HeartScale.label(realMax), left, top, 0xFFFF5555);
        }
        if (HeartScale.absorptionScaled(absorption) && bar.absorptionRow() >= 0) {
            // The absorption label moves up by absorptionRow row heights from the health rows'
            // top; a negative row skips the label.
            label(graphics, HeartScale.label(absorption), left, top - bar.absorptionRow() * rowHeight,
                  0xFFFFDD44);
        }

        RenderSystem.disableBlend();
    }

    /** A small shadowed label at the end of a heart row, in the game's font. */
    private static void label(GuiGraphics graphics, String text, int left, int rowTop, int color) {
        Minecraft mc = Minecraft.getInstance();
        float scale = 0.75F;
        graphics.pose().pushPose();
        // Placed just past the first 80 pixels from left and 2 pixels down; the scale comes after
        // the translate, so it shrinks only the text and not its position.
        graphics.pose().translate(left + 80 + 1, rowTop + 2, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(mc.font, text, 0, 0, color, true);
        graphics.pose().popPose();
    }
}
