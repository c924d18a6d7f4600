/*
 * Draws the carnivore's food reserve as a row of ten icons. render reads the client-side reserve
 * and sated flag from CarnivoreHunger and rounds the reserve down to whole points. It then paints
 * each slot right to left as an empty background with a full or half icon on top. While the player
 * is sated, glintAt turns the level's game time into the one slot that gets the glossy variant.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.CarnivoreHunger;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.platform.Platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The carnivore's reserve, drawn as ten icons in the hunger bar's slot - one icon per two points,
 * a half icon for an odd point. While the player is sated a glint sweeps across the row.
 */
public final class CarnivoreHungerHud {
    private static final ResourceLocation ICONS = Visceral.id("textures/gui/carnivore_hunger.png");
    /**
     * The atlas is 64 by 16 pixels; every icon is a 9 by 9 cell in its top row, chosen by the U
     * offsets below.
     */
    private static final int TEX_W = 64;
    private static final int TEX_H = 16;
    private static final int EMPTY_U = 0;        // empty slot
    private static final int FULL_U = 9;         // full icon
    private static final int HALF_U = 18;        // half icon (an odd point)
    private static final int FULL_GLOSS_U = 27;  // full icon under the glint
    private static final int HALF_GLOSS_U = 36;  // half icon under the glint

    /** One glint pass in ticks, including the rest after it. */
    static final int GLINT_PERIOD = 60;
    /** Ticks a slot stays lit as the glint sweeps across. */
    static final int GLINT_STEP = 3;

    private CarnivoreHungerHud() {}

    /** Draws the ten icons while the camera player is in the carnivore form. */
    static void render(Object gui, GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        // Only for the local player on foot (or on a non-living vehicle) with the survival HUD shown.
        if (mc.options.hideGui || !Platform.client().hudSurvival() || !(mc.getCameraEntity() instanceof Player p)
                || p != mc.player || p.getVehicle() instanceof LivingEntity || !MaterialForms.carnivore(p)) return;

        // The reserve is a float in points; two points fill one icon, so ten icons show up to
        // twenty points.
        float reserve = CarnivoreHunger.clientReserve();
        boolean sated = CarnivoreHunger.clientSated() > 0;
        // Small epsilon so a reserve a hair under a whole point still counts it.
        int points = (int) Math.floor(reserve + 0.0001);

        // The same right-aligned slot the hunger row uses, claimed so the rows above still stack on it.
        int left = width / 2 + 91;
        // The returned value is the y every icon in the row is drawn at.
        int top = Platform.client().hudTakeRight(height, 10);
        // Without a level the clock stays at 0, and glintAt(0) is 0, so a sated glint rests on the
        // rightmost slot.
        long t = mc.level == null ? 0L : mc.level.getGameTime();
        // -1 matches no slot index, so a player who is not sated never gets a glossy icon.
        int glint = sated ? glintAt(t) : -1;
        // Blending is on only for these blits so the icons' transparent pixels show the scene
        // behind them; it is turned off again after the loop.
        RenderSystem.enableBlend();
        for (int i = 0; i < 10; i++) {
            // Slot 0 is the rightmost, at left - 9; each next slot steps 8 pixels left, so the
            // 9-pixel icons overlap by one pixel.
            int x = left - i * 8 - 9;
            // Empty slot first, then the full or half icon over it.
            g.blit(ICONS, x, top, (float) EMPTY_U, 0.0F, 9, 9, TEX_W, TEX_H);
            // Slot i covers points 2i+1 and 2i+2. With 5 points, slots 0 and 1 (idx 1 and 3) are
            // full, slot 2 (idx 5) is half, and slots 3 to 9 stay empty.
            int idx = i * 2 + 1;
            boolean shine = i == glint;
            if (idx < points) {
                g.blit(ICONS, x, top, (float) (shine ? FULL_GLOSS_U : FULL_U), 0.0F, 9, 9, TEX_W, TEX_H);
            } else if (idx == points) {
                g.blit(ICONS, x, top, (float) (shine ? HALF_GLOSS_U : HALF_U), 0.0F, 9, 9, TEX_W, TEX_H);
            }
        }
        RenderSystem.disableBlend();
    }

    /** The slot the glint is lighting at {@code t}, or -1 while it rests. */
    static int glintAt(long t) {
        // floorMod keeps a negative time in 0..59. At t = 65, 65 mod 60 = 5, and 5 / 3 = slot 1.
        // Times 30..59 give 10..19, which is the rest.
        int at = (int) Math.floorMod(t, (long) GLINT_PERIOD) / GLINT_STEP;
        return at < 10 ? at : -1; // a rest between glints
    }
}
