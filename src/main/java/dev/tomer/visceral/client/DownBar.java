/*
 * Shows a countdown bar below the screen centre while the server reports the player down, and
 * sends struggle presses. onPacket stores the server's ticks left, bar length, state code and
 * struggle permission along with the time they were heard. render extrapolates the countdown from
 * that time at 20 ticks a second, fades the bar in and out, and draws a draining ghost behind the
 * fill. tick watches the struggle key for fresh presses, limited to one every third tick. Each bar
 * counts toward the down hint once, either on its first struggle or when it ends.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.StrugglePacket;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * The on-screen bar while you are down, and the client side of struggling out of it.
 * <p>
 * {@link #heardAt} lets the countdown keep running locally between the server's packets.
 */
public final class DownBar {
    /**
     * Bar width in GUI pixels.
     */
    private static final int WIDTH = 81;
    /**
     * Seconds to fade fully in, and below, fully out.
     */
    private static final double FADE_IN = 0.25;
    private static final double FADE_OUT = 0.4;
    /**
     * How fast the trailing ghost of the bar drains, as a fraction of the bar per second.
     */
    private static final double TRAIL_SPEED = 0.35;

    /**
     * Remaining ticks of the current bar when last heard.
     */
    private static int left;
    /**
     * Total ticks of the current bar; 0 or less means not down.
     */
    private static int length;
    /**
     * Server state code; label and colour map 1, 2 and 3 to out, asleep and limp, and anything
     * else to knocked.
     */
    private static byte kind;
    private static boolean mayStruggle;
    /**
     * {@link RenderState#now} when the values were last updated; -1 before the first packet.
     */
    private static double heardAt = -1.0;
    /**
     * Visibility 0..1, driven toward 1 while the bar is on and toward 0 otherwise.
     */
    private static double fade;
    /**
     * The remaining fraction currently drawn.
     */
    private static double shownFraction;
    /**
     * The trailing ghost of the fill: it drains at {@link #TRAIL_SPEED} and never sits below the
     * fill.
     */
    private static double trail;
    /**
     * {@link RenderState#now} of the last render, -1 before the first.
     */
    private static double lastFrame = -1.0;

    /**
     * Whether the struggle key was held last tick, so only a fresh press struggles.
     */
    private static boolean pressed;
    /**
     * Ticks since our last struggle press; presses are sent at most every third tick.
     */
    private static int sincePress;
    /**
     * Whether this bar has already counted toward the hint (see {@link #countHint}).
     */
    private static boolean hintCounted;

    private DownBar() {
    }

    /**
     * The remaining fraction of a bar of {@code length} ticks that had {@code left} ticks to go
     * {@code elapsed} ticks ago, clamped to 0..1.
     */
    static double fraction(int left, int length, double elapsed) {
        // Example: 40 ticks left when heard, a 100-tick bar and 10 ticks elapsed give 0.3; a
        // length of 0 or less gives 0.
        return length <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, (left - elapsed) / length));
    }

    /**
     * The ghost after a frame: it drains at its own rate, but never below the fill.
     */
    static double trail(double trail, double fraction, double dt) {
        // Example: trail 0.8, fill 0.5 and a 0.1 s frame give 0.765; if the fill rises above the
        // trail, the trail jumps up to it.
        return Math.max(fraction, trail - TRAIL_SPEED * dt);
    }

    /**
     * S2C: the bar starts, updates, or ends ({@code ticksLength <= 0}). The end counts toward the
     * hint.
     */
    static void onPacket(int ticksLeft, int ticksLength, byte state, boolean struggle) {
        // Must be read before length is overwritten: a start is a positive length after none.
        boolean starts = length <= 0 && ticksLength > 0;
        left = ticksLeft;
        length = ticksLength;
        kind = state;
        mayStruggle = struggle;
        heardAt = RenderState.now();
        // Keep our own corpse's knockdown in step with the server's countdown.
        LocalPlayer player = Minecraft.getInstance().player;
        var own = player == null ? null : RagdollManager.get().corpseOf(player);
        if (own != null && own.knockdown && !own.crippled && ticksLeft > 0) {
            // The corpse's knockdown ends half a second after the server's countdown, e.g. 40
            // ticks left gives 2.5 seconds from now.
            own.knockdownEnd = heardAt + ticksLeft / 20.0 + 0.5;
        }
        if (starts) {
            hintCounted = false;
            // The ghost restarts at 0 and is raised to the fill on the next render.
            trail = 0.0;
        } else if (ticksLength <= 0) {
            // An end packet counts only if no struggle has already counted this bar.
            countHint();
        }
    }

    public static boolean down() {
        return length > 0;
    }

    static boolean limp() {
        return down() && kind == 3;
    }

    static boolean knockedOut() {
        return down() && kind == 1;
    }

    /**
     * Whether the bar is down and enabled in the config.
     */
    public static boolean shown() {
        return down() && VisceralConfig.CLIENT.downBar.get();
    }

    /**
     * Drop the bar state.
     */
    static void clear() {
        // kind and mayStruggle stay, but with length at 0, down() and every check built on it read
        // false.
        left = 0;
        length = 0;
        heardAt = -1.0;
        fade = 0.0;
        trail = 0.0;
        lastFrame = -1.0;
        pressed = false;
    }

    static void tick() {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        KeyMapping key = BodyKeys.struggle();
        // An open screen blocks the key, and held feeds the edge check below.
        boolean held = player != null && mc.screen == null && key.isDown();
        // Counts every tick, pressed or not, so the limit measures time since the last sent press.
        sincePress++;
        // Struggle on a fresh press, at most every third tick, while alive and not dying.
        boolean awake = player != null && player.isAlive() && !ClientDying.inDying() && sincePress >= 3;
        if (held && !pressed && awake) {
            // Being tied lets the player struggle even when not down.
            if (down() && mayStruggle || ClientTies.selfTied()) {
                sincePress = 0;
                ClientNet.send(new StrugglePacket());
                EyeLids.gasp();
                var own = RagdollManager.get().corpseOf(player);
                if (own != null && !own.invalid) own.struggleJolt();
                countHint();
            }
        }
        // Updated even when nothing was sent, so a press made too early or while dead must be
        // released and pressed again.
        pressed = held;
    }

    /**
     * Counts one use toward the down hint, once per bar. Idempotent, so no caller has to ask
     * whether this was the first.
     */
    private static void countHint() {
        if (!hintCounted) {
            hintCounted = true;
            ClientHints.usedDown();
        }
    }

    /**
     * The hint line for the current state, or null when nothing is owed.
     */
    @Nullable
    static Component hint() {
        // The limp hint shows regardless of the downHints setting.
        if (limp()) {
            return Component.translatable("visceral.hint.limp_up", BodyKeys.LIMP.getTranslatedKeyMessage());
        }
        // A downHints value of 0 or less turns the other hints off.
        if (!down() || ((int) VisceralConfig.CLIENT.downHints.get()) <= 0) return null;
        var mc = Minecraft.getInstance();
        Component struggle = Component.translatable("visceral.hint.down_struggle",
                BodyKeys.struggle().getTranslatedKeyMessage());
        if (kind == 2) {
            Component eyes = Component.translatable("visceral.hint.down_eyes",
                    mc.options.keyUse.getTranslatedKeyMessage());
            // The asleep case joins the eyes hint and the struggle hint with a middle dot when
            // struggling is allowed.
            return mayStruggle ? eyes.copy().append(" \u00b7 ").append(struggle) : eyes;
        }
        return mayStruggle ? struggle : null;
    }

    static void render(GuiGraphics g, int width, int height) {
        var mc = Minecraft.getInstance();
        double now = RenderState.now();
        // The first frame gets no step, and a stall is clamped to 0.1 seconds so fade and trail do
        // not jump.
        double dt = lastFrame < 0.0 ? 0.0 : Math.min(0.1, now - lastFrame);
        lastFrame = now;
        // Hidden while dying.
        boolean on = shown() && mc.player != null && mc.player.isAlive() && !ClientDying.inDying();
        // At 60 frames a second dt is about 0.0167, so fade rises about 0.067 a frame and fills in
        // 0.25 seconds.
        fade = Math.max(0.0, Math.min(1.0, fade + (on ? dt / FADE_IN : -dt / FADE_OUT)));
        // While off, the fill and ghost freeze, so the fade-out shows their last values.
        if (on) {
            // The countdown keeps counting locally between packets.
            shownFraction = fraction(left, length, (now - heardAt) * 20.0);
            trail = trail(trail, shownFraction, dt);
        }
        // A nearly invisible bar is skipped, as is everything while the GUI is hidden.
        if (fade <= 0.02 || mc.options.hideGui) return;

        // Fade scales the alpha byte, e.g. fade 0.5 puts 127 in the top byte of the ARGB colour.
        int a = (int) (fade * 255.0) << 24;
        int x = (width - WIDTH) / 2;
        // Below the screen centre.
        int y = height / 2 + 34;
        g.drawCenteredString(mc.font, label(), width / 2, y - 11, 0xD8D8D8 | a);

        // A limp shows only its label.
        if (kind == 3) return;

        // A translucent backing one pixel wider on every side than the 2-pixel bar, at most 112
        // alpha.
        g.fill(x - 1, y - 1, x + WIDTH + 1, y + 3, (int) (fade * 112.0) << 24);
        // The ghost first and the fill over it.
        g.fill(x, y, x + (int) Math.round(WIDTH * trail), y + 2, 0xE8B840 | a);
        g.fill(x, y, x + (int) Math.round(WIDTH * shownFraction), y + 2, colour() | a);
    }

    private static Component label() {
        return Component.translatable(kind == 2 ? "visceral.down.asleep"
                : kind == 1 ? "visceral.down.out"
                : kind == 3 ? "visceral.down.limp" : "visceral.down.knocked");
    }

    private static int colour() {
        // kind 3 never reaches this, since render returns before the fill for it.
        return kind == 2 ? 0x8C86B8 : kind == 1 ? 0xC89A5A : 0xE8E8E8;
    }
}
