/*
 * Draws the hero serum HUD centred below the crosshair while the serum is active. render checks
 * that the HUD should show, then stacks rows upward: the time bar, the power bar five pixels above
 * it, and the throw and launch charge rows above that. Every bar is a translucent dark backing
 * filled with a coloured bar whose width is its share of the full width.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/**
 * The HUD bars for the hero serum: time left, power, and the throw and
 * launch charges.
 */
final class HeroHud {

    /**
     * Bar widths in pixels.
     */
    private static final int TIME_WIDTH = 41;
    private static final int POWER_WIDTH = 61;
    private static final int CHARGE_WIDTH = 61;

    /**
     * RGB only; an opaque alpha byte is ORed in when drawn.
     */
    private static final int BLUE = 0x2fb4ff;
    private static final int RED = 0xe03a2a;

    /** A charge the power only partly pays. */
    private static final int GOLD = 0xe8b840;
    /** A charge the power pays in full. */
    private static final int FULL = 0xfff4c0;

    private static final int POWER = 0x7fe0ff;
    /** The power bar while winded. */
    private static final int SPENT = 0x8a5a30;

    /** The part of a charge the power will not pay. */
    private static final int UNPAID = 0x5a3020;

    private HeroHud() {
    }

    /** Left over, as a fraction clamped to 0..1. */
    static double fraction(int left, int total) {
        // A non-positive total gives 0; example: 150 of 300 gives 0.5, 400 of 300 is capped at 1.
        if (total <= 0) return 0;
        return Math.max(0, Math.min(1, left / (double) total));
    }

    /** On for six ticks out of every ten. */
    static boolean flickerOn(long ticks) {
        // Example: ticks 0 to 5 draw and 6 to 9 do not.
        return ticks % 10 < 6;
    }

    static String clock(int ticks) {
        // Rounds up so one tick left shows 0:01; example: 1300 ticks is 65 seconds, "1:05".
        int seconds = (int) Math.ceil(ticks / 20.0);
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.options.hideGui || !HeroSerum.active(p)
                || p.isSpectator() || !p.isAlive() || DownBar.shown()) return;

        HeroBeamFx.tint(g, width, height);

        // Charge and lift share one row, so when both show, the launch bar draws over the throw
        // bar.
        int y = height / 2 + 34;
        time(g, mc, p, width, y);
        int ability = y - 5;
        power(g, p, width, ability);
        int build = ability - 6;
        charge(g, p, width, build);
        lift(g, p, width, build);
    }

    private static void time(GuiGraphics g, Minecraft mc, LocalPlayer p, int width, int y) {
        int left = HeroSerum.ticksLeft(p);
        int total = HeroSerum.seconds() * 20;
        // The last ten seconds turn red, flicker and show a clock.
        boolean warning = left <= 200;
        int x = (width - TIME_WIDTH) / 2;
        // In warning the bar is hidden four ticks in ten, but the clock is always drawn.
        if (!warning || flickerOn(p.level().getGameTime())) {
            g.fill(x - 1, y - 1, x + TIME_WIDTH + 1, y + 2, 0x70_000000);
            // Rounding up keeps any time left at least one pixel wide.
            g.fill(x, y, x + (int) Math.ceil(TIME_WIDTH * fraction(left, total)), y + 1,
                    (warning ? RED : BLUE) | 0xff_000000);
        }
        if (warning) {
            g.drawCenteredString(mc.font, clock(left), width / 2, y + 4, RED | 0xff_000000);
        }
    }

    private static void power(GuiGraphics g, LocalPlayer p, int width, int y) {
        int x = (width - POWER_WIDTH) / 2;
        // Power is read on a 0 to 100 scale.
        double share = HeroSerum.power(p) / 100.0;

        g.fill(x - 1, y - 1, x + POWER_WIDTH + 1, y + 3, 0x70_000000);
        g.fill(x, y, x + (int) Math.ceil(POWER_WIDTH * share), y + 2,
                (HeroSerum.winded(p) ? SPENT : POWER) | 0xff_000000);
    }

    /** What a held launch has built, over the part the power will pay for. */
    private static void lift(GuiGraphics g, LocalPlayer p, int width, int y) {
        double charge = HeroLaunchFx.charge(p);
        if (charge <= 0) return;
        double paid = Math.max(0, HeroMath.payableLaunch(charge, HeroSerum.power(p)));

        int x = (width - POWER_WIDTH) / 2;
        g.fill(x - 1, y - 1, x + POWER_WIDTH + 1, y + 3, 0x70_000000);
        // The whole charge is drawn in the unpaid colour, then the paid part over it; example:
        // charge 0.8 with 0.5 paid gives 49 pixels, 31 of them gold.
        g.fill(x, y, x + (int) Math.round(POWER_WIDTH * charge), y + 2, 0xff_5a3020);
        // A paid share of 1 or more is drawn in the full colour.
        g.fill(x, y, x + (int) Math.round(POWER_WIDTH * paid), y + 2, (paid >= 1 ? FULL : GOLD) | 0xff_000000);
    }

    /** A throw charge on a body we hold, over the part the power will pay for. */
    private static void charge(GuiGraphics g, LocalPlayer p, int width, int y) {
        // Only a throw charging on a body our own hold is bound to shows here.
        double charge = ThrowCharge.charging()
                && HeroHold.ownBound()
                ? ThrowCharge.charge(RenderState.now()) : 0;
        if (charge <= 0) return;
        double paid = HeroMath.payableCharge(charge, HeroSerum.power(p));

        int x = (width - CHARGE_WIDTH) / 2;
        g.fill(x - 1, y - 1, x + CHARGE_WIDTH + 1, y + 3, 0x70_000000);
        g.fill(x, y, x + (int) Math.round(CHARGE_WIDTH * charge), y + 2, 0xff_5a3020);
        g.fill(x, y, x + (int) Math.round(CHARGE_WIDTH * paid), y + 2, (paid >= 1 ? FULL : GOLD) | 0xff_000000);
    }
}
