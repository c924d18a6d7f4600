/*
 * Keeps a short-lived list of blood splats over the first-person view. near() is called when
 * bleeding gore lands close in front of the camera, and it appends a few randomised splats, each
 * stamped with RenderState.now(). render() runs every frame against the same clock: it drops
 * splats older than LIFE, draws the rest sliding down and fading, and empties the list whenever
 * blood is hidden. The list is static, so near(), render() and clear() all share it.
 */
package dev.tomer.visceral.client.gore;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.RenderState;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Blits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Blood on the screen: gore that bleeds close in front of the camera paints a few
 * blood sprites over the view, which slide down and fade out after a few seconds.
 *
 * Only shown with screen splatter on, full gore, streamer-safe off, outside pinata
 * mode and while blood is shown.
 */
public final class ScreenBlood {
    /**
     * The texture is treated as a 128x32 sheet of four 32x32 sprites, matching the sprite index
     * drawn from nextInt(4) and the sizes passed to Blits.region.
     */
    private static final ResourceLocation TEXTURE = Visceral.id("textures/gore/screen_blood.png");
    /** How long a splat stays, in seconds. */
    private static final double LIFE = 3;
    /** Only gore this close to the camera splatters the screen. */
    private static final double REACH = 2.8;
    /**
     * Upper bound on live splats; near() drops the oldest (index 0) first once a burst goes over
     * it.
     */
    private static final int MAX = 14;
    private static final RandomSource RANDOM = RandomSource.create();

    /** One glob: where on screen (uv 0..1), how big (fraction of screen height),
     *  which sprite and orientation, what colour and opacity, and when it landed. */
    private record Splat(float x, float y, float size, int sprite, boolean flipX, boolean flipY,
            int color, float alpha, double born) {
    }

    private static final List<Splat> SPLATS = new ArrayList<>();

    private ScreenBlood() {}

    /**
     * All five conditions must hold; render() checks Blood.shown() again on its own so that splats
     * already on screen vanish when blood is hidden.
     */
    static boolean enabled() {
        final VisceralConfig.Client c = VisceralConfig.CLIENT;
        return c.screenSplatter.get()
                && VisceralConfig.look(c.goreLevel) == VisceralConfig.GoreLevel.FULL
                && !VisceralConfig.look(c.streamerSafe)
                && !GoreMaterials.pinata()
                && Blood.shown();
    }

    /**
     * Maybe splatter the screen for bleeding gore at this point. Closer and
     * stronger gore throws more and more opaque splats.
     */
    static void near(final Vec3 point, final GoreMaterial mat, final double strength) {
        if (!enabled() || !mat.bleeds()) return;

        final Minecraft mc = Minecraft.getInstance();
        final Camera camera = mc.gameRenderer.getMainCamera();
        // A detached (third-person) camera gets no splats, since the face in question is the
        // camera's.
        if (!camera.isInitialized() || camera.isDetached()) return;

        final Vec3 cam = camera.getPosition();
        final Vec3 to = point.subtract(cam);
        final double dist = to.length();
        // Only gore right in our face.
        if (dist > REACH || dist < 0.001) return;

        // Skip it unless we're roughly looking toward it.
        final Vector3f look = camera.getLookVector();
        // Dividing the dot product by dist gives the cosine of the angle to the look vector when
        // that vector is unit length; 0.35 lets through about 70 degrees either side, and the
        // earlier dist floor keeps this division away from zero.
        final double facing = (to.x * look.x() + to.y * look.y() + to.z * look.z()) / dist;
        if (facing < 0.35) return;

        // Strength and proximity together decide how many splats.
        final double closeness = 1 - dist / REACH;
        // Example: dist 0.7 gives closeness 0.75, and strength 4 gives 1 + 4*0.75*0.5 = 2.5,
        // truncated to 2 splats; never more than 4.
        final int count = (int) Math.min(4, 1 + strength * closeness * 0.5);
        // ...and not every hit throws any at all.
        if (RANDOM.nextDouble() > 0.35 + closeness * 0.6) return;

        // The chance of any splat runs from 0.35 at the edge of REACH up to 0.95 at the camera;
        // closeness 0.75 passes 80% of the time.
        final double now = RenderState.now();
        for (int i = 0; i < count; i++) {
            // Size spans roughly 0.12 to 0.42 of screen height; centres stay inside x 0.12..0.88
            // and y 0.08..0.78, and alpha runs 0.55..0.95 with closeness.
            final float size = (float) (0.12 + closeness * 0.22 + RANDOM.nextDouble() * 0.08);
            SPLATS.add(new Splat(
                    0.12f + RANDOM.nextFloat() * 0.76f,
                    0.08f + RANDOM.nextFloat() * 0.7f,
                    size, RANDOM.nextInt(4), RANDOM.nextBoolean(), RANDOM.nextBoolean(),
                    mat.color(), (float) (0.55 + closeness * 0.4), now));
        }
        while (SPLATS.size() > MAX) SPLATS.remove(0);
    }

    /** Draws the live splats over the screen and drops expired ones. */
    public static void render(final GuiGraphics graphics, final int width, final int height) {
        if (SPLATS.isEmpty()) return;
        // Blood hidden: drop everything.
        if (!Blood.shown()) {
            SPLATS.clear();
            return;
        }

        final double now = RenderState.now();
        // Expired splats go before drawing, so age never exceeds LIFE and fade below never turns
        // negative.
        SPLATS.removeIf(s -> now - s.born > LIFE);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (final Splat s : SPLATS) {
            final double age = now - s.born;
            // Full opacity until the last 1.2 seconds, then fade out.
            final float fade = (float) Math.min(1, (LIFE - age) / 1.2);

            // Width and height both come from screen height, so splats stay square on any aspect
            // ratio; x and y are then shifted by half that size to centre it.
            final int px = (int) (s.size * height);
            // Slides down the screen, faster with age.
            final int x = (int) (s.x * width - px / 2f);
            // The drop grows with age squared: at 3 seconds it reaches 9*0.02 = 18% of screen
            // height. Opacity stays full until 1.2 s remain; at age 2.4 it is 0.6/1.2 = 0.5.
            final int y = (int) (s.y * height - px / 2f + age * age * height * 0.02);

            // BloodStyle.colour maps the stored material colour, and its RGB bytes become the
            // shader tint together with the faded alpha.
            final int col = BloodStyle.colour(s.color);
            RenderSystem.setShaderColor(
                    ((col >> 16) & 0xff) / 255f, ((col >> 8) & 0xff) / 255f, (col & 0xff) / 255f,
                    s.alpha * fade);
            // Mirroring starts sampling at the far edge of the sprite with a negative extent;
            // sprite 2 flipped in x reads u from 96 back to 64.
            final float u = s.sprite * 32 + (s.flipX ? 32 : 0);
            final int uw = s.flipX ? -32 : 32;
            final float v = s.flipY ? 32 : 0;
            final int vh = s.flipY ? -32 : 32;
            Blits.region(graphics, TEXTURE, x, y, px, px, u, v, uw, vh, 128, 32);
        }
        // The shader colour and blend state are reset so that later GUI drawing is not tinted or
        // blended.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    public static void clear() {
        SPLATS.clear();
    }
}
