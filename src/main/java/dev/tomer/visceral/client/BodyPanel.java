/*
 * Draws a small HUD figure of the player's body, with each region tinted by how worsened it is.
 * update stores the latest per-region levels and the lost, bleeding and healing flags in static
 * state. render runs every frame: it eases the displayed levels toward those values, fades the
 * whole panel in after any trouble and out after a quiet spell, and hides it under an open chat
 * window. It then draws, in order, the shadows, the fills, the optional stipple, the bleed drops
 * and the heal plus. All layout and colour maths is delegated to BodyPanelMath, in unscaled panel
 * pixels multiplied by an integer scale.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Hud;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;

/** HUD panel showing a body figure: head, torso, both arms and both legs tinted by worsening, plus
 *  bleeding, lost-limb and field-healing indicators. */
final class BodyPanel {

    // Region worsening 0 (whole) .. 15 (ruined) driving the green->yellow->red fill.
    private static final byte[] LEVELS = new byte[BodyRegion.values().length];
    // Eased level the fills are drawn from, so changes ease in instead of snapping.
    private static final float[] SHOWN = new float[BodyRegion.values().length];
    /**
     * lost is tested through BodyRegion.bit() and bleeding through 1 << ordinal; both hold one bit
     * per region.
     */
    private static int lost, bleeding;
    private static boolean healing;
    /**
     * True when the last update reported any worsened region, lost limb, bleed or heal; render
     * treats it as trouble.
     */
    private static boolean any;
    // Timestamp of the last trouble — drives the fade-out.
    private static long troubleMs;
    // Panel opacity 0..1, eased toward 1 during troubles and 0 after the quiet period.
    private static float fade = 1f;
    /**
     * Zero means the previous frame did not draw, so the next frame uses a dt of zero.
     */
    private static long lastNanos;

    // RGB tints; alpha is applied at draw time.
    private static final int LOST = 0x161616;
    private static final int BLEED_BLINK = 0x5A0808; // bleeding flicker tint
    private static final int HEAL = 0x44DD55; // field-heal tint (green plus)
    private static final int DROP = 0xD81818; // bleed drop icon
    /**
     * Icon bitmaps drawn row by row; each '#' becomes one scaled pixel, and each '.' is left
     * empty.
     */
    private static final String[] DROP_ICON = {".#.", "###", "###", ".#."};
    private static final String[] PLUS_ICON = {"..#..", "..#..", "#####", "..#..", "..#.."};

    private BodyPanel() {
    }

    /** Stores the per-region worsening plus the lost-limb, bleeding and field-healing bitmasks;
     *  missing regions read as 0. */
    static void update(byte[] levels, int lostMask, int bleedMask, boolean heal) {
        any = false;
        for (int i = 0; i < LEVELS.length; i++) {
            // Arrays shorter than the region count leave the remaining regions at 0, and extra
            // entries are ignored.
            LEVELS[i] = i < levels.length ? levels[i] : 0;
            any |= LEVELS[i] > 0;
        }
        lost = lostMask;
        bleeding = bleedMask;
        healing = heal;
        // A lost limb, a bleed or a heal also counts as trouble.
        any |= lost != 0 || bleeding != 0 || heal;
    }

    /** Worsening (0 whole .. 15 ruined) of one region, from the last update. */
    static int level(BodyRegion region) {
        return LEVELS[region.ordinal()];
    }

    /** Lost-limb mask from the last update. */
    static int lost() {
        return lost;
    }

    /** Bleeding mask from the last update. */
    static int bleeding() {
        return bleeding;
    }

    /** Resets all panel state. */
    static void clear() {
        // Going through update zeroes the levels and masks and clears any, the same way an empty
        // report would.
        update(new byte[0], 0, 0, false);
        Arrays.fill(SHOWN, 0f);
        troubleMs = 0;
        fade = 1f;
        lastNanos = 0;
    }

    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        VisceralConfig.Client cfg = VisceralConfig.CLIENT;
        if (mc.player == null || mc.options.hideGui || mc.player.isCreative()
                || mc.player.isSpectator() || !cfg.bodyPanel.get()) {
            // Hidden frames reset the clock, so time spent hidden is never applied as one big dt
            // when the panel returns.
            lastNanos = 0;
            return;
        }

        long nanos = System.nanoTime();
        // The first frame after the panel was hidden advances nothing; later frames cap dt at 0.1s.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (nanos - lastNanos) * 1e-9f);
        lastNanos = nanos;

        long ms = System.currentTimeMillis();
        // Vanilla damage also counts as trouble: a recent hit, or health below maximum, keeps the
        // panel up.
        boolean hurt = any || mc.player.hurtTime > 0 || mc.player.getHealth() < mc.player.getMaxHealth();
        // Trouble resets the fade clock; otherwise it starts when the panel is first shown.
        if (hurt || troubleMs == 0) {
            troubleMs = ms;
        }
        // Fade and level eases advance before the visibility check, so the levels keep settling
        // while the panel is faded out.
        fade = BodyPanelMath.fade(fade, ms - troubleMs, dt);
        for (int i = 0; i < SHOWN.length; i++) {
            SHOWN[i] = BodyPanelMath.ease(SHOWN[i], LEVELS[i] / 15f, dt, BodyPanelMath.EASE_SECONDS);
        }
        if (fade <= 0.01f) {
            return;
        }

        VisceralConfig.PanelCorner c = BodyPanelMath.corner(cfg.bodyPanelCorner.get(), Hud.debugShown());
        // For example, at GUI scale 1 with a configured scale of 1, s is 2 and the panel is 42 by
        // 40 screen pixels.
        int s = BodyPanelMath.pixelScale((int) Math.round(mc.getWindow().getGuiScale())) * cfg.bodyPanelScale.get();
        int w = BodyPanelMath.WIDTH * s;
        int h = BodyPanelMath.HEIGHT * s;
        // place returns the top-left corner already clamped onto the screen; w and h are the
        // scaled size.
        int[] at = BodyPanelMath.place(c, width, height, w, h, cfg.bodyPanelX.get(), cfg.bodyPanelY.get());
        int x = at[0];
        int y = at[1];

        // Hide while the chat window is open and overlaps the panel.
        if (mc.screen instanceof ChatScreen) {
            ChatComponent chat = mc.gui.getChat();
            int[] area = BodyPanelMath.chatArea(width, height,
                    (int) Math.ceil(chat.getWidth() * chat.getScale()),
                    (int) Math.ceil(chat.getHeight() * chat.getScale()));
            if (BodyPanelMath.overlaps(new int[]{x, y, w, h}, area)) {
                return;
            }
        }

        // Alpha goes in the top byte. At full fade the fill is round(234.6) = 235 and the shadow
        // round(114.75) = 115; both shrink together as fade drops.
        int alpha = Math.round(fade * 0.92f * 255f) << 24;
        int shadow = Math.round(fade * 0.45f * 255f) << 24;
        boolean blink = (ms / 250) % 2 == 0;      // bleeding flicker (~2 Hz)
        boolean healBlink = (ms / 400) % 2 == 0;  // field-heal flicker (slower)
        // Drop shadows of every region first, offset one pixel down-right.
        for (BodyRegion region : BodyRegion.values()) {
            int[] r = BodyPanelMath.rect(region);
            // All shadows are drawn before any fill, so a region's shadow never covers a
            // neighbouring fill.
            g.fill(x + r[0] * s + 1, y + r[1] * s + 1, x + (r[0] + r[2]) * s + 1, y + (r[1] + r[3]) * s + 1, shadow);
        }
        // Region fills, the colour-blind stipple on badly hurt regions, and the bands that show a
        // bleed drop (lost limbs don't bleed).
        boolean[] drops = new boolean[BodyPanelMath.DROP_Y.length];
        for (BodyRegion region : BodyRegion.values()) {
            int[] r = BodyPanelMath.rect(region);
            g.fill(x + r[0] * s, y + r[1] * s, x + (r[0] + r[2]) * s, y + (r[1] + r[3]) * s,
                    alpha | colour(region, blink, healBlink));
            // The stipple is skipped on lost limbs, which keep their flat dark tint.
            if (cfg.colourBlindPanel.get() && !isLost(region) && SHOWN[region.ordinal()] >= BodyPanelMath.DOTS_AT) {
                for (int py = 0; py < r[3]; py++) {
                    // Starting at py & 1 shifts odd rows by one pixel and gives a checkerboard of
                    // dark dots.
                    for (int px = py & 1; px < r[2]; px += 2) {
                        g.fill(x + (r[0] + px) * s, y + (r[1] + py) * s, x + (r[0] + px + 1) * s, y + (r[1] + py + 1) * s, alpha | 0x202020);
                    }
                }
            }
            // Each region marks its band. Several bleeding regions in one band still yield a
            // single drop.
            if ((bleeding & 1 << region.ordinal()) != 0 && !isLost(region)) {
                drops[BodyPanelMath.band(region)] = true;
            }
        }
        for (int band = 0; band < drops.length; band++) {
            if (drops[band]) {
                icon(g, DROP_ICON, x + BodyPanelMath.DROP_X * s, y + BodyPanelMath.DROP_Y[band] * s, s, alpha | DROP, shadow);
            }
        }
        // The heal plus sits at the panel's top-left, which is left of FIGURE_X, and blinks with
        // the slower heal flicker.
        if (healing && healBlink) {
            icon(g, PLUS_ICON, x, y, s, alpha | HEAL, shadow);
        }
    }

    private static boolean isLost(BodyRegion region) {
        // Only limbs can read as lost; a set head or torso bit is ignored.
        return region.isLimb() && (lost & region.bit()) != 0;
    }

    private static int colour(BodyRegion region, boolean blink, boolean healBlink) {
        // Precedence: lost tint, then the bleed flicker, then the heal flicker, then the plain
        // gradient. Only one overlay shows at a time.
        if (isLost(region)) {
            return LOST;
        }
        int i = region.ordinal();
        int c = BodyPanelMath.gradient(SHOWN[i], VisceralConfig.CLIENT.colourBlindPanel.get());
        if ((bleeding & 1 << i) != 0 && blink) {
            return BodyPanelMath.mix(c, BLEED_BLINK, 0.75f);
        }
        // The heal tint only touches regions that are actually worsened, and it is keyed on the
        // raw level, not the eased one.
        if (healing && LEVELS[i] > 0 && healBlink) {
            return BodyPanelMath.mix(c, HEAL, 0.30f);
        }
        return c;
    }

    // Stamps an icon bitmap: black shadow pass drawn one pixel down-right, then the colour.
    private static void icon(GuiGraphics g, String[] rows, int x, int y, int s, int argb, int shadow) {
        // Pass 0 is the shadow, offset one screen pixel; pass 1 is the colour drawn over it at the
        // icon's position.
        for (int pass = 0; pass < 2; pass++) {
            int off = pass == 0 ? 1 : 0;
            int colour = pass == 0 ? shadow : argb;
            for (int j = 0; j < rows.length; j++) {
                String row = rows[j];
                for (int i = 0; i < row.length(); i++) {
                    if (row.charAt(i) == '#') {
                        g.fill(x + i * s + off, y + j * s + off,
                                x + (i + 1) * s + off, y + (j + 1) * s + off, colour);
                    }
                }
            }
        }
    }
}
