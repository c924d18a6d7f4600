/*
 * Draws full-screen overlays for the hero's state on the GUI layer. render picks what applies: a
 * tinted edge vignette and glowing crack veins while surging, veins alone while the serum has
 * under 100 ticks left, a pulsing dark vignette while crashing, and a flat fill for the impact
 * flash. edge and veins emit quads through the shared vertex, cos and sin helpers. withGuiHidden
 * calls render directly when the normal GUI is hidden, so the effects stay visible then.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.tomer.visceral.hero.HeroEnding;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.platform.client.Blits;
import dev.tomer.visceral.platform.client.Immediate;
import dev.tomer.visceral.platform.client.Vx;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Matrix4f;

public final class HeroEdge {

    private static final int SEGMENTS = 48;
    private static final int VEINS = 30;
    private static final int STEPS = 12;
    private static final long SEED = 24301L;

    private HeroEdge() {
    }

    // Draws the edge effects on their own while the GUI is hidden and no screen is open.
    public static void withGuiHidden() {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.options.hideGui || mc.screen != null || mc.player == null) {
            return;
        }
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        Safe.run("hero edge", () -> render(g, mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight()));
        g.flush();
    }

    static void render(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        if (me == null) {
            return;
        }
        Matrix4f m = g.pose().last().pose();
        double flash = HeroImpact.flash();
        boolean surge = HeroSerum.surging(me);
        // The sputter veins are shown only when the surge is not active, because the surge branch
        // takes precedence below.
        boolean sputter = HeroSerum.active(me) && HeroSerum.ticksLeft(me) < 100;
        int crash = HeroEnding.crashLeft(me);
        if (!surge && !sputter && crash <= 0 && flash <= 0.0) {
            return;
        }
        // Blending and the position-colour shader are set up before any quads, and cull and blend
        // are restored afterward so later GUI drawing is not affected.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        Blits.positionColorShader();
        if (surge) {
            surge(m, width, height, me);
        } else if (sputter) {
            sputter(m, width, height, me);
        }
        if (crash > 0) {
            crash(m, width, height, crash);
        }
        if (flash > 0.0) {
            // The flash value becomes the alpha byte over a warm pale colour; flash 0.5 gives
            // alpha 117.
            g.fill(0, 0, width, height, ((int) (flash * 235.0) << 24) | 0xFFF2C8);
        }
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void surge(Matrix4f m, int width, int height, LocalPlayer me) {
        // The partial tick makes the build and beat curves move smoothly between game ticks.
        double in = HeroSurgeFx.ticksIn(me) + RenderState.partialTick;
        double build = HeroMath.surgeBuild(in);
        double beat = HeroMath.surgeBeat(in);
        // As build rises, the inner edge of the vignette moves inward from 1.05 toward 0.5, and
        // the alpha thickens with the beat.
        edge(m, width, height, 1.05 - 0.55 * build,
                (float) (0.55 + 0.35 * build + 0.10 * beat), 0.05F, 0.03F, 0.0F);
        veins(m, width, height, build, (float) (0.55 + 0.45 * beat));
    }

    private static void sputter(Matrix4f m, int width, int height, LocalPlayer me) {
        int left = HeroSerum.ticksLeft(me);
        boolean dip = HeroMath.sputterDip(left, me.level().getGameTime());
        // reach grows from 0 at 100 ticks left to 1 at 0 ticks left. At 40 ticks left, reach is
        // 0.6 and the vein length factor is 0.43. Dip ticks raise the alpha from 0.25 to 0.75.
        double reach = 1.0 - left / 100.0;
        veins(m, width, height, 0.25 + 0.3 * reach, dip ? 0.75F : 0.25F);
    }

    private static void crash(Matrix4f m, int width, int height, int left) {
        // Above 600 ticks left there is a fixed heavy black vignette. Below that, it pulses every
        // 36 ticks.
        if (left > 600) {
            edge(m, width, height, 0.35, 0.95F, 0.0F, 0.0F, 0.0F);
            return;
        }
        // since counts ticks since the last multiple of 36. At left = 72, since is 0 and beat is
        // 1. At left = 70, since is 2 and beat is exp(-0.4) ≈ 0.67.
        int since = (36 - left % 36) % 36;
        double beat = Math.exp(-since / 5.0);
        edge(m, width, height, 0.80 - 0.08 * beat, (float) (0.40 + 0.20 * beat), 0.03F, 0.0F, 0.0F);
    }

    // A quad per segment from the screen edge toward the centre, fading out inward.
    private static void edge(Matrix4f m, int width, int height, double inner, float alpha,
                             float r, float g, float b) {
        BufferBuilder buffer = Immediate.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float cx = width * 0.5F;
        float cy = height * 0.5F;
        // The outer edge is 1.5 times the half-diagonal, past the screen corners, so no gap shows.
        // On a 320×240 screen it is 300.
        float far = (float) Math.sqrt(cx * cx + cy * cy) * 1.5F;
        for (int i = 0; i < SEGMENTS; i++) {
            float a0 = (float) (i * Math.PI * 2.0 / SEGMENTS);
            float a1 = (float) ((i + 1) * Math.PI * 2.0 / SEGMENTS);
            // The inner ring is an ellipse matching the screen's aspect. With inner 1.0 on
            // 320×240, its semi-axes are 184×138.
            float inX = cx * (float) inner * 1.15F;
            float inY = cy * (float) inner * 1.15F;
            vertex(buffer, m, cx + cos(a0) * inX, cy + sin(a0) * inY, r, g, b, 0.0F);
            vertex(buffer, m, cx + cos(a0) * far, cy + sin(a0) * far, r, g, b, alpha);
            vertex(buffer, m, cx + cos(a1) * far, cy + sin(a1) * far, r, g, b, alpha);
            vertex(buffer, m, cx + cos(a1) * inX, cy + sin(a1) * inY, r, g, b, 0.0F);
        }
        Immediate.draw(buffer);
    }

    // Crack veins growing in from the edges on fixed seed-derived paths: the same cracks
    // every frame, never a restless flicker.
    private static void veins(Matrix4f m, int width, int height, double reach, float alpha) {
        BufferBuilder buffer = Immediate.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Reseeding on every call repeats the same draws each frame. Changing the number or order
        // of random calls here or in vein changes every crack's shape.
        Random random = new Random(SEED);
        float cx = width * 0.5F;
        float cy = height * 0.5F;
        float length = Math.min(cx, cy) * 1.1F;
        for (int i = 0; i < VEINS; i++) {
            double a = i * Math.PI * 2.0 / VEINS + random.nextDouble() * 0.2;
            // Each vein starts on an ellipse 1.1 times the half-size, just outside the screen
            // edge, and heads inward along a + π.
            float x = cx + cos(a) * cx * 1.1F;
            float y = cy + sin(a) * cy * 1.1F;
            vein(buffer, m, random, x, y, a + Math.PI, length * (0.55 + 0.45 * random.nextDouble()) * reach,
                    2.6F, alpha, true);
        }
        Immediate.draw(buffer);
    }

    private static void vein(BufferBuilder buffer, Matrix4f m, Random random, float x, float y,
                             double heading, double length, float width, float alpha, boolean branches) {
        float step = (float) (length / STEPS);
        // Each step turns by up to ±0.45 radians. Width tapers to zero and alpha to 20% by the
        // end, with each quad's sides perpendicular to the new heading.
        for (int i = 0; i < STEPS; i++) {
            double f = i / (double) STEPS;
            double next = heading + (random.nextDouble() - 0.5) * 0.9;
            float nx = x + cos(next) * step;
            float ny = y + sin(next) * step;
            float w0 = width * (float) (1.0 - f);
            float w1 = width * (float) (1.0 - (i + 1.0) / STEPS);
            float a0 = alpha * (float) (1.0 - f * 0.8);
            float a1 = alpha * (float) (1.0 - (i + 1.0) / STEPS * 0.8);
            float sideX = -sin(next);
            float sideY = cos(next);
            vertex(buffer, m, x + sideX * w0, y + sideY * w0, 1.0F, 0.8F, 0.3F, a0);
            vertex(buffer, m, x - sideX * w0, y - sideY * w0, 1.0F, 0.8F, 0.3F, a0);
            vertex(buffer, m, nx - sideX * w1, ny - sideY * w1, 1.0F, 0.8F, 0.3F, a1);
            vertex(buffer, m, nx + sideX * w1, ny + sideY * w1, 1.0F, 0.8F, 0.3F, a1);
            // Only the top-level vein branches, at steps 2, 6 and 10. Each branch is 30% as long
            // and starts at the current width and alpha. Its random draws are part of the fixed
            // sequence.
            if (branches && i % 4 == 2) {
                vein(buffer, m, random, nx, ny, next + (random.nextBoolean() ? 0.8 : -0.8),
                        length * 0.3, w1, a1, false);
            }
            x = nx;
            y = ny;
            heading = next;
        }
    }

    private static void vertex(BufferBuilder buffer, Matrix4f m, float x, float y,
                               float r, float g, float b, float a) {
        // The GUI pose matrix places each vertex at z = 0.
        Vx.of(buffer).vertex(m, x, y, 0.0F).color(r, g, b, a).endVertex();
    }

    private static float cos(double a) {
        return (float) Math.cos(a);
    }

    private static float sin(double a) {
        return (float) Math.sin(a);
    }
}
