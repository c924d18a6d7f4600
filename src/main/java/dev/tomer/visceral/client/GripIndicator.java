/*
 * Decides whether to show a crosshair grip icon and draws it. tick() refreshes the cached canGrab
 * flag on every second tick, shown() combines that flag with config, HUD visibility, first-person
 * view and any active hold, and render() reads load() to choose a drawing. A negative load draws
 * the open hand, a serum fist draws the grip icon alone, and otherwise the grip icon gets a
 * six-pip strain gauge plus a throw-charge bar. canGrab and ticks are static state shared between
 * tick() and render(), so the icon lags by at most one tick.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.GrabStrength;
import dev.tomer.visceral.platform.client.Blits;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

/** Crosshair grip icon with a 6-pip strain gauge, shown while something can be grabbed or is being held. */
final class GripIndicator {

    private static final ResourceLocation ICONS = Visceral.id("textures/gui/grip.png");
    private static final int PIPS = 6;

    private GripIndicator() {}

    //  Whether the crosshair currently offers a grab; refreshed by tick().
    private static boolean canGrab;
    private static int ticks;

    static void tick() {
        //  Only scan every other tick.
        if (++ticks % 2 != 0) return;

        var mc = Minecraft.getInstance();
        var player = mc.player;
        // player != null comes first so that the later player.isAlive() call short-circuits away
        // when there is no player.
        canGrab = (player != null && mc.screen == null && VisceralConfig.CLIENT.gripIndicator.get()
            && VisceralConfig.CLIENT.corpseDragging.get() && !CorpseDrag.isHolding() && !LivingGrab.active() && !ForeignGrab.active() && player.isAlive() && !ClientDying.inDying()
            //  A powered fist grabs what it reaches; otherwise the hand must be free (or the drag key bound) and aim at a body.
            && (fist(player) ? HeroReach.aims(player, true) || ForeignGrab.aims(mc, player)
                : (CorpseDrag.handFree(player.getMainHandItem(), player.isShiftKeyDown()) || BodyKeys.bound(BodyKeys.DRAG))
                    && (ClientRevive.aimed(mc, player) != null || ForeignGrab.aims(mc, player))));
    }

    /** Whether the player grabs with the serum fist. */
    private static boolean fist(LocalPlayer player) {
        return HeroSerum.powered(player);
    }

    static boolean shown() {
        var mc = Minecraft.getInstance();
        return VisceralConfig.CLIENT.gripIndicator.get() && !mc.options.hideGui && mc.options.getCameraType().isFirstPerson() && (canGrab || CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active());
    }

    /** Strain of the current grab, 0..1; -1 when nothing is held. */
    static double load() {
        // A bound own hold reports zero strain rather than -1, so render still draws the gauge
        // with its minimum single pip.
        if (HeroHold.ownBound()) return 0;
        double felt = CorpseDrag.heldFelt();
        if (felt >= 0) return GrabMath.strain(felt);
        double foreign = ForeignGrab.felt();
        if (foreign >= 0) return GrabMath.strain(foreign);
        //  Living grabs: strain from the weight ratio, full when the target can't be ragdolled.
        double ratio = LivingGrab.ratio();
        // If the target can be ragdolled, strain is capped at 0.9 and never turns red: ratio 2
        // gives 1/2 = 0.5, and ratio 0.5 is raised to 1 and gives min(0.9, 1) = 0.9. Only a target
        // that can't be ragdolled reaches 1.
        if (ratio >= 0) return GrabStrength.canRagdoll(ratio) ? Math.min(0.9, 1 / Math.max(1.0, ratio)) : 1;
        return -1;
    }

    static int litPips(double load) {
        // At least one pip is always lit: load 0 gives ceil(0) = 0, raised to 1. Load 0.5 gives
        // ceil(3.0) = 3, and any load above 1 is clamped to 6.
        return Math.max(1, Math.min(PIPS, (int) Math.ceil(load * PIPS)));
    }

    static void render(GuiGraphics g, int width, int height) {
        if (!shown()) return;
        double load = load();
        int cx = width / 2, y = height / 2 + 6, icon = 9;
        RenderSystem.enableBlend();
        //  Nothing held: just the open-hand icon.
        if (load < 0) {
            // Differs from the grip draws only in the offset argument, 0 instead of icon.
            Blits.blit(g, ICONS, cx - icon / 2, y, 0, 0, icon, icon, icon * 2, icon);
            return;
        }
        //  Serum fist: the grip icon without a gauge.
        var player = Minecraft.getInstance().player;
        if (player != null && fist(player)) {
            Blits.blit(g, ICONS, cx - icon / 2, y, icon, 0, icon, icon, icon * 2, icon);
            return;
        }
        int lit = litPips(load);
        //  Red at full strain, orange when high, light grey otherwise.
        int lit_colour = load >= 1 ? 0xFFE03A2A : load >= 0.66 ? 0xFFF0C040 : 0xFFE8E8E8;
        //  Icon, a 2px gap and the 17px gauge, centred as one group.
        int group = icon + 2 + 6 * 3 - 1, gx = cx - group / 2, gauge = gx + icon + 2;
        Blits.blit(g, ICONS, gx, y, icon, 0, icon, icon, icon * 2, icon);
        for (int i = 0; i < PIPS; i++) {
            int px = gauge + i * 3;
            // Each dark backing is 4px wide around a 2px pip at a 3px pitch, so neighbouring
            // backings overlap by 1px.
            g.fill(px - 1, y + 1, px + 3, y + icon - 1, 0x70000000);
            g.fill(px, y + 2, px + 2, y + icon - 2, i < lit ? lit_colour : 0x50FFFFFF);
        }
        //  Throw charge bar under the gauge.
        double charge = ThrowCharge.charge(RenderState.now());
        if (charge > 0) {
            int barY = y + icon;
            // The bar spans the 17px gauge width scaled by charge. For example, charge 0.5 gives
            // round(8.5) = 9px.
            g.fill(gauge, barY, gauge + (int) Math.round((group - icon - 2) * charge), barY + 1, 0xFFE8B840);
        }
    }
}
