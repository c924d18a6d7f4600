/*
 * Shows the bleed-out choices over a world that keeps running. Each frame, render reads the
 * options' fade from ClientDying, fades and enables the respawn and leave buttons to match, and
 * draws a panel with a title, an optional clock, a cause line and a revive hint. The static
 * suppliers bleedOutSeconds and cause are set from outside and read on every frame. A button press
 * records chosen and its time, and mayChoose then keeps both buttons inactive for RETRY_SECONDS.
 * Keys and clicks call ClientDying.hurry and are swallowed until the options are more than 0.6
 * shown, except the chat and command keys, which always open chat.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.Dying;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;

/**
 * The bleed-out screen: two buttons on a translucent panel, nothing pausing, nothing dimmed, so the
 * world keeps running behind it.
 */
final class DyingScreen extends Screen {

    /** Seconds left to bleed out; a negative value hides the clock. */
    static IntSupplier bleedOutSeconds = () -> -1;

    /** Why this happened, drawn as one small line under the title; null draws nothing. */
    static Supplier<Component> cause = () -> null;

    private Button respawn;
    private Button leave;

    /**
     * Set by either button and never cleared on this screen instance, so after the first press the
     * retry wait measured from chosenAt is the only gate left.
     */
    private boolean chosen;
    /** The instant of the last button press, so a second lands only after the first had its turn. */
    private double chosenAt = -1;

    DyingScreen() {
        super(Component.empty());
    }

    /**
     * Runs again whenever the screen is resized and rebuilds both buttons; chosen and chosenAt
     * survive a resize because they belong to the screen, not to the buttons.
     */
    protected void init() {
        Minecraft minecraft = Minecraft.getInstance();
        // In hardcore the first button reads spectate instead of respawn, but it still calls
        // ClientDying.chooseRespawn.
        boolean forGood = minecraft.level != null && minecraft.level.getLevelData().isHardcore();
        respawn = addRenderableWidget(Button
                .builder(Component.translatable(forGood ? "deathScreen.spectate" : "deathScreen.respawn"), button -> {
                    // Recorded before the call, so the next fade pass already holds both buttons
                    // inactive for the retry wait.
                    chosen = true;
                    chosenAt = RenderState.now();
                    ClientDying.chooseRespawn();
                })
                .bounds(width / 2 - 100, height / 4 + 72, 200, 20).build());
        leave = addRenderableWidget(Button
                .builder(Component.translatable(minecraft.isLocalServer() ? "menu.returnToMenu" : "menu.disconnect"), button -> {
                    chosen = true;
                    chosenAt = RenderState.now();
                    ClientDying.leave();
                })
                .bounds(width / 2 - 100, height / 4 + 96, 200, 20).build());
        // Starts hidden and inactive, so nothing can be clicked before the first render sets the
        // real alpha.
        fade(0f);
    }

    /** Show the buttons only as much as the panel behind them; they answer only once mostly shown and
     *  not within the retry wait after a press. */
    private void fade(float alpha) {
        // A button that has not been built yet is skipped instead of failing.
        for (Button button : new Button[]{respawn, leave}) {
            if (button == null) continue;
            button.setAlpha(alpha);
            // Drawn above 0.02 but clickable only above 0.6: at alpha 0.5 a button shows half
            // faded yet ignores presses.
            button.visible = alpha > 0.02f;
            button.active = alpha > 0.6f && mayChoose(chosen, chosenAt, RenderState.now());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = ClientDying.optionsAlpha();
        fade(alpha);
        if (alpha > 0.02f) {
            // A translucent grey panel in the middle, words in light grey on it; the world stays
            // visible behind it.
            int argb = Math.max(4, (int) (alpha * 255)) << 24;
            Minecraft minecraft = Minecraft.getInstance();
            Component why = cause.get();
            // A cause line pushes the title and the panel's top up to make room for it.
            int up = why != null ? 12 : 0;
            // With a cause, the title moves from height/4 + 30 up to +18 and the cause takes the
            // title's old row; at height 240 the title is at 78 and the cause at 90.
            int top = height / 4 + 20 - up;
            panel(graphics, width / 2 - 124, top, width / 2 + 124, height / 4 + 134, alpha);

            Component title = Component.translatable("visceral.dying.title");
            graphics.drawCenteredString(font, title, width / 2, height / 4 + 30 - up,
                    0xC8C8C8 | argb);

            int seconds = bleedOutSeconds.getAsInt();
            if (seconds >= 0) {
                // 95 seconds reads 1:35; the clock is right-aligned 8 pixels inside the panel's
                // right edge at width/2 + 124 and turns red at 10 seconds or less.
                String clock = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
                graphics.drawString(font, clock, width / 2 + 116 - font.width(clock), height / 4 + 30 - up,
                        (seconds <= 10 ? 0xFF6060 : 0xC8C8C8) | argb);
            }
            if (why != null) {
                // A wrap width of 236 keeps the text 6 pixels inside each side of the 248-wide
                // panel.
                List<FormattedCharSequence> said = font.split(why, 236);
                if (!said.isEmpty()) {
                    // Only the first line of the cause is shown.
                    graphics.drawCenteredString(font, said.get(0), width / 2, height / 4 + 30,
                            0xE0E0E0 | argb);
                }
            }

            Component hint = reviveHint(minecraft);
            if (hint != null) {
                List<FormattedCharSequence> lines = font.split(hint, 236);
                // At most two hint lines are drawn, at +44 and +54, so they stay above the respawn
                // button at +72.
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    graphics.drawCenteredString(font, lines.get(i), width / 2, height / 4 + 44 + i * 10,
                            0x9A9A9A | argb);
                }
            }
            graphics.drawCenteredString(font,
                    Component.translatable("visceral.dying.chat", minecraft.options.keyChat.getTranslatedKeyMessage()),
                    width / 2, height / 4 + 122, 0x707070 | argb);
        }
        // The widgets are drawn after the panel, so the buttons sit on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * <p>There is no background: the panel is drawn over a world that keeps running.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * <p>How long both buttons stay dead after a press, so a second click cannot land on the
     * choice the first one already made.
     */
    static final double RETRY_SECONDS = 3.0;

    /** Whether a button answers a press right now. */
    static boolean mayChoose(boolean chosen, double chosenAt, double now) {
        // Pressed at 10.0, a new press answers only once now passes 13.0; at exactly 13.0 it is
        // still refused because the test is strict.
        return !chosen || now - chosenAt > RETRY_SECONDS;
    }

    /** A grey panel that fades out towards its edges, so it reads as a screen rather than a box. */
    private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1, float alpha) {
        // Six one-pixel rings step the darkness up from the edge inward: at full alpha ring 0 gets
        // 112·1/7 = 16 and ring 5 gets 96, then the inner fill gets 112. Each ring draws its top
        // and bottom rows across and its side columns between them, so no pixel is filled twice.
        int rings = 6;
        for (int i = 0; i < rings; i++) {
            int a = (int) (alpha * 112 * (i + 1) / (rings + 1));
            g.fill(x0 + i, y0 + i, x1 - i, y0 + i + 1, a << 24);
            g.fill(x0 + i, y1 - i - 1, x1 - i, y1 - i, a << 24);
            g.fill(x0 + i, y0 + i + 1, x0 + i + 1, y1 - i - 1, a << 24);
            g.fill(x1 - i - 1, y0 + i + 1, x1 - i, y1 - i - 1, a << 24);
        }
        g.fill(x0 + rings, y0 + rings, x1 - rings, y1 - rings, (int) (alpha * 112) << 24);
    }

    /**
     * Who can help and with what: the cures, and the nearest living, standing players by name.
     * Only shown when another player is online.
     */
    @Nullable
    static Component reviveHint(Minecraft minecraft) {
        // Without a connection, a level or a local player there is nothing to hint.
        if (minecraft.getConnection() == null || minecraft.level == null || minecraft.player == null) return null;
        // The online list counts this player too, so one entry means nobody else can help.
        if (minecraft.getConnection().getOnlinePlayers().size() <= 1) return null;
        Component cures = Component.translatable("visceral.dying.cures",
                Component.translatable("item.visceral.syringe_life"),
                Component.translatable("item.visceral.syringe_adrenaline"),
                Component.translatable("visceral.dying.healing_potion"));
        List<Player> near = new ArrayList<>();
        for (Player player : minecraft.level.players()) {
            // Only other living players who are not spectating and not themselves dying are
            // offered as helpers.
            if (player == minecraft.player || !player.isAlive() || player.isSpectator()) continue;
            if (Dying.isDying(player)) continue;
            near.add(player);
        }
        // Squared distance gives the same order as distance without a square root, so the first
        // entry is the nearest.
        near.sort(Comparator.comparingDouble(player -> player.distanceToSqr(minecraft.player)));
        // With no helpers nearby the hint says anyone can help; from three on, only the nearest is
        // named along with how many others there are, so four helpers give the nearest's name and
        // 3.
        return switch (near.size()) {
            case 0 -> Component.translatable("visceral.dying.helper.anyone", cures);
            case 1 -> Component.translatable("visceral.dying.helper.one", near.get(0).getDisplayName(), cures);
            case 2 -> Component.translatable("visceral.dying.helper.two",
                    near.get(0).getDisplayName(), near.get(1).getDisplayName(), cures);
            default -> Component.translatable("visceral.dying.helper.more",
                    near.get(0).getDisplayName(), near.size() - 1, cures);
        };
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // Escape must not dismiss the screen
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the game keeps running
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        Minecraft minecraft = Minecraft.getInstance();
        // The chat and command keys still open a real chat screen.
        if (minecraft.options.keyChat.matches(key, scanCode) || minecraft.options.keyCommand.matches(key, scanCode)) {
            minecraft.setScreen(new ChatScreen(
                    minecraft.options.keyCommand.matches(key, scanCode) ? "/" : ""));
            return true;
        }
        // Any other key hurries the options in; until they are shown, the key is swallowed.
        boolean shown = ClientDying.optionsAlpha() > 0.6f;
        ClientDying.hurry();
        // Once the options are shown, the key goes on to the screen's standard handling.
        return !shown || super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // A click hurries the options in; until they are shown, it is swallowed.
        boolean shown = ClientDying.optionsAlpha() > 0.6f;
        ClientDying.hurry();
        // As with keys: the click that brings the options in is swallowed, and later clicks reach
        // the buttons.
        return !shown || super.mouseClicked(x, y, button);
    }
}
