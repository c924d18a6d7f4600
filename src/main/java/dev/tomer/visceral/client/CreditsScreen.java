/*
 * Shows a credits screen that reads names from a bundled resource each time it is laid out and
 * draws them in a clipped, scrollable panel, with three link buttons and Done. scroll is a pixel
 * offset kept within 0 to maxScroll(). init, the mouse wheel, bar dragging and render all work out
 * positions from the same LINE, TOP, HALF and BAR constants and from listBottom. A link button
 * opens a confirmation screen that returns here afterwards, and Done goes back to the parent.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.client.Screens;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The supporters list, read from the {@code supporters.txt} resource, with
 * link buttons below it.
 *
 * <p>The list scrolls with the mouse wheel or by clicking and dragging the bar
 * at its right edge.
 */
public final class CreditsScreen extends Screen {

    /**
     * These are the line height, the top of the list, half the panel width and the scroll bar
     * width, all in GUI pixels.
     */
    private static final int LINE = 12, TOP = 48, HALF = 110, BAR = 6;

    static final String DISCORD = "https://chat.example/invite";
    static final String YOUTUBE = "https://video.example/channel";
    static final String PATREON = "https://support.example/page";

    @Nullable private final Screen parent;
    private final List<String> names = new ArrayList<>();
    private double scroll;
    private boolean dragging;

    public CreditsScreen(@Nullable Screen parent) {
        super(Component.translatable("visceral.credits.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the list is re-read and the kept scroll offset is
        // re-clamped to the new height.
        names.clear();
        names.addAll(read());
        scroll = Mth.clamp(scroll, 0, maxScroll());

        // Three 64-wide buttons with two 4-pixel gaps make 200 pixels, centred; at width 320 they
        // start at x 60, 128 and 196.
        int w = 64, x = width / 2 - (w * 3 + 8) / 2, y = height - 52;
        addRenderableWidget(link(x, y, w, "Discord", DISCORD));
        addRenderableWidget(link(x + w + 4, y, w, "YouTube", YOUTUBE));
        addRenderableWidget(link(x + 2 * (w + 4), y, w, "Patreon", PATREON));

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    private Button link(int x, int y, int w, String label, String url) {
        return Button.builder(Component.literal(label), b -> {
            if (minecraft == null) return;
            // The callback always comes back to this screen, whether or not the link was opened.
            minecraft.setScreen(new ConfirmLinkScreen(open -> {
                if (open) Util.getPlatform().openUri(url);
                minecraft.setScreen(this);
            }, url, true));
        }).bounds(x, y, w, 20).build();
    }

    /** Non-blank lines of the supporters file, skipping {@code #} comments. */
    private List<String> read() {
        var out = new ArrayList<String>();
        // With no client yet there is nothing to read, and the list stays empty.
        if (minecraft == null) return out;
        var file = minecraft.getResourceManager().getResource(Visceral.id("supporters.txt"));
        if (file.isEmpty()) return out;
        try (var reader = file.get().openAsReader()) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.strip();
                // Lines are stripped first, so an indented # line is still skipped as a comment.
                if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
            }
        } catch (IOException e) {
            // A read error keeps the names gathered so far.
            Visceral.LOGGER.warn("Visceral: could not read the supporters list", e);
        }
        return out;
    }

    private int listBottom() {
        return height - 60;
    }

    private double maxScroll() {
        // This is content height minus visible height. At height 240 the view is 132 pixels, so 20
        // names (240 pixels) allow 108 pixels of scroll; a list that fits gives 0.
        return Math.max(0, names.size() * LINE - (listBottom() - TOP));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // One wheel notch moves two lines, 24 pixels, and a positive delta moves toward the top.
        scroll = Mth.clamp(scroll - delta * LINE * 2, 0, maxScroll());
        return true;
    }

    private int barX() {
        return width / 2 + HALF - BAR;
    }

    /** Thumb height in proportion to the visible part of the list, at least 16. */
    private int thumbH() {
        int view = listBottom() - TOP;
        // With the numbers above, 132 × 132 / 240 gives a 72-pixel thumb. The long product guards
        // against int overflow, and max(1, …) prevents division by zero for an empty list.
        return Math.max(16, (int) ((long) view * view / Math.max(1, names.size() * LINE)));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The bar is grabbed only when there is something to scroll; otherwise clicks go on to the
        // buttons.
        if (maxScroll() > 0 && mouseX >= barX() && mouseX < barX() + BAR
                && mouseY >= TOP && mouseY < listBottom()) {
            dragging = true;
            drag(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            drag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends a drag, wherever it started.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Scroll so the thumb is centred on {@code mouseY}. */
    private void drag(double mouseY) {
        double thumb = thumbH();
        // t runs from 0 to 1 as the thumb centre crosses its track. With a 72-pixel thumb, mouseY
        // 84 gives 0 (scroll 0) and 144 gives 1 (scroll 108); positions past either end are
        // clamped.
        double t = (mouseY - TOP - thumb / 2) / Math.max(1, listBottom() - TOP - thumb);
        scroll = Mth.clamp(t * maxScroll(), 0, maxScroll());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Screens.background(this, graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        graphics.drawCenteredString(font, Component.translatable("visceral.credits.thanks"), width / 2, 26, 0xA0A0A0);

        int bottom = listBottom();
        graphics.fill(width / 2 - HALF, TOP - 2, width / 2 + HALF, bottom + 2, 0x50000000);
        // The scissor clips names to the panel, and the loop also skips lines wholly outside it.
        graphics.enableScissor(0, TOP, width, bottom);
        int y = TOP - (int) scroll;
        for (var name : names) {
            if (y + LINE > TOP && y < bottom)
                graphics.drawCenteredString(font, name, width / 2, y + 2, 0xFFD27F);
            y += LINE;
        }
        graphics.disableScissor();

        double max = maxScroll();
        if (max > 0) {
            int thumb = thumbH();
            // The thumb's top moves in proportion to scroll; e.g. scroll 54 of 108 puts it 30
            // pixels down a 60-pixel track.
            int ty = TOP + (int) Math.round((bottom - TOP - thumb) * (scroll / max));
            graphics.fill(barX(), TOP, barX() + BAR, bottom, 0xFF000000);
            graphics.fill(barX(), ty, barX() + BAR, ty + thumb, 0xFF808080);
            // The lighter face stops one pixel short at the right and bottom, so the grey beneath
            // shows as an edge.
            graphics.fill(barX(), ty, barX() + BAR - 1, ty + thumb - 1, 0xFFC0C0C0);
        }

        Screens.widgets(this, graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
