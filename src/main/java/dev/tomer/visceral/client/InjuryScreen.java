/*
 * Shows the player's injuries as a panel: a figure of six coloured rectangles, one per body part,
 * and beside it a list of the projectiles stuck in the selected part, each with a Pull button,
 * plus a Bandage button. The latest list from the server lives in a static field set by receive,
 * so every instance and every frame read the same data. init computes the layout and builds the
 * rows from that list; a server answer, a click on a part or a scroll calls rebuildWidgets, which
 * runs init again. Actions leave through send as an InjuryPacket with a code (0 asks for the list,
 * 1 pulls a projectile id, 2 bandages a region ordinal); init asks once and tick asks again every
 * 20 ticks.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.InjuryParts;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.InjuryListPacket;
import dev.tomer.visceral.net.InjuryPacket;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.client.Blits;
import dev.tomer.visceral.platform.client.Screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The injury panel: a figure drawn from rectangles, one part per region, and a list of the
 * projectiles stuck in the selected part, with buttons to pull them out and to bandage the part.
 */
public final class InjuryScreen extends Screen {
    /**
     * Background drawn behind the whole panel rectangle computed in init.
     */
    private static final ResourceLocation PANEL =
            Ids.parse("textures/gui/demo_background.png");

    /** The figure is a 16-by-32 crop ({@link InjuryLayout}) drawn at {@code unit} pixels to a unit. */
    static final int FIG_W = 16;
    /**
     * At a unit of 3 the figure covers 48 by 96 pixels, and the right-hand column starts 12 pixels
     * past that width.
     */
    static final int FIG_H = 32;

    /**
     * Order in which parts are drawn and hit-tested; partAt returns the first part in this order
     * that contains the point.
     */
    private static final BodyRegion[] ORDER = {
            BodyRegion.HEAD, BodyRegion.TORSO,
            BodyRegion.RIGHT_ARM, BodyRegion.LEFT_ARM,
            BodyRegion.RIGHT_LEG, BodyRegion.LEFT_LEG,
    };

    /** Height of one Pull row. */
    private static final int ROW_H = 22;

    /**
     * Plain RGB label colour, drawn without a shadow.
     */
    private static final int LABEL = 0x404040;

    /** Bandage band colours. */
    private static final int BAND = 0xFFE9E4D4;
    /**
     * Drawn as the bottom pixel row of each band, under BAND.
     */
    private static final int BAND_SHADE = 0xFFB4AE9C;

    /** The last list the server sent, kept across openings until cleared. */
    @Nullable
    private static InjuryListPacket last;

    /**
     * Starts on the torso and is replaced by InjuryLayout.firstToShow on every init until chosen
     * becomes true.
     */
    private BodyRegion selected = BodyRegion.TORSO;
    /** Has the player picked a region? Until then the screen picks one. */
    private boolean chosen;
    /**
     * Index of the first stuck entry shown; init clamps it to [0, size - rows], so with 7 entries
     * and 5 rows it is at most 2, and with fewer entries than rows it is 0.
     */
    private int scroll;
    /**
     * Ticks since opening; each multiple of 20 sends a refresh request.
     */
    private int ticks;
    /**
     * init runs again on every rebuild and resize, so this keeps the first list request to one.
     */
    private boolean asked;
    /** A short message shown at the foot of the panel, such as the server's answer to an action. */
    @Nullable private Component message;
    /**
     * Set to 60 by showMessage and counted down in tick; the message is drawn only while this is
     * above zero, about three seconds at 20 ticks a second.
     */
    private int messageTicks;

    /**
     * Layout set by init: the panel box, pixels per figure unit, figure origin, the x and width of
     * the right column, the y of the first row, the number of visible rows and the y of the bottom
     * buttons; render, rect and partAt rely on them, so they hold only after init.
     */
    private int left, top, pw, ph, unit, figX, figY, rx, rw, rowsY, rows, bottomY;

    /**
     * Parallel to rowAt, one entry per visible Pull row: the item to draw left of the button,
     * since the button itself draws no icon.
     */
    private final List<ItemStack> rowIcons = new ArrayList<>();
    /**
     * The {x, y} at which render draws the matching rowIcons entry.
     */
    private final List<int[]> rowAt = new ArrayList<>();

    public InjuryScreen() {
        super(Component.translatable("visceral.injury.title"));
    }

    /** Opens the screen if the player is alive. */
    public static void open() {
        var mc = Minecraft.getInstance();
        // tick closes the screen again if the player later goes missing or dies.
        if (mc.player != null && mc.player.isAlive()) mc.setScreen(new InjuryScreen());
    }

    /**
     * The packet is kept even when the screen is closed, so the next opening starts from the last
     * list; an open screen also shows the outcome and rebuilds.
     */
    static void receive(InjuryListPacket packet) {
        last = packet;
        if (Minecraft.getInstance().screen instanceof InjuryScreen s) {
            s.received(packet);
        }
    }

    static void clear() {
        // With no list, render shows the waiting text and the bandage count reads 0.
        last = null;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind the panel.
        return false;
    }

    @Override
    protected void init() {
        // Width is width - 40 clamped to [220, 300] and then capped at width - 8: a 480-wide
        // window gives 300, a 200-wide one gives 220 then 192.
        int w = Math.max(220, Math.min(300, width - 40));
        // Height is at most 200 and leaves at least 4 pixels above and below.
        int h = Math.min(height - 8, 200);
        pw = Math.min(width - 8, w);
        ph = h;
        left = (width - pw) / 2;
        top = (height - ph) / 2;

        // Room for the figure: panel height less 30 at top and bottom, so a 200-high panel leaves
        // 140.
        int inner = ph - 30 - 30;
        // Width allowed for the figure, about two fifths of the panel less 16; a 300-wide panel
        // allows 104.
        int cols = pw * 2 / 5 - 16;
        unit = InjuryLayout.unit(inner, cols);

        figX = left + 12;
        // Centres the figure vertically in the room below the 20-pixel title strip; with inner 140
        // and a unit of 4 the 128-pixel figure is pushed down 6 pixels.
        figY = top + 20 + Math.max(0, (inner - FIG_H * unit) / 2);
        // The right column starts 12 pixels after the figure and ends 8 pixels short of the
        // panel's right edge.
        rx = figX + FIG_W * unit + 12;
        rw = left + pw - 8 - rx;

        // The 20-high bottom buttons sit 6 pixels above the panel's bottom edge.
        bottomY = top + ph - 26;
        // Rows start below the three text lines drawn at top + 20, + 31 and + 44.
        rowsY = top + 20 + 36;
        // Rows that fit between rowsY and 4 pixels above the buttons, at least one; with top 0 and
        // ph 200 that is (174 - 4 - 56) / 22 = 5.
        rows = Math.max(1, (bottomY - 4 - rowsY) / ROW_H);

        // Until the player picks a region, show the one most worth seeing.
        if (!chosen) {
            // Chooses from the regions of all stuck entries, the bleeding state and each part's
            // state.
            selected = InjuryLayout.firstToShow(stuckRegions(), BodyPanel.bleeding(), this::state);
        }

        // rebuildWidgets clears the buttons before init, but these lists are this class's own and
        // must be emptied here or icons would pile up.
        rowIcons.clear();
        rowAt.clear();
        var stuck = stuckIn(selected);
        scroll = Math.max(0, Math.min(scroll, stuck.size() - rows));

        for (int i = 0; i < rows && scroll + i < stuck.size(); i++) {
            var e = stuck.get(scroll + i);
            // Entries with no look are shown as an arrow, the same fallback drawStuckMark uses.
            var looks = e.looks().isEmpty() ? new ItemStack(Items.ARROW) : e.looks();
            int y = rowsY + i * ROW_H;
            var label = Component.translatable("visceral.injury.pull", looks.getHoverName());
            // The label shares the row with an icon; clip it or it paints onto the button.
            var clipped = fit(label, rw - 18 - 8);
            // The id is captured now, so the button pulls that projectile even if the list changes
            // before the click.
            int id = e.projectileId();
            addRenderableWidget(Button.builder(clipped, b -> send((byte) 1, id))
                    .tooltip(Tooltip.create(Component.translatable("visceral.injury.pull.tip", looks.getHoverName())))
                    .bounds(rx + 18, y, rw - 18, 20).build());
            rowIcons.add(looks);
            // The 16-pixel item sits 2 pixels down to centre it in the 20-pixel button row.
            rowAt.add(new int[] {rx, y + 2});
        }

        // Bandage count from the last list, 0 until one arrives.
        int bandages = last == null ? 0 : last.bandages();
        // A creative player can bandage with no bandages; this also picks the tooltip text.
        boolean creative = minecraft != null && minecraft.player != null
                && minecraft.player.getAbilities().instabuild;
        var done = Component.translatable("gui.done");
        // Done is at least 50 wide, or its text plus 16 if wider; the bandage button takes the
        // rest of the column.
        int doneW = Math.max(50, font.width(done) + 16);

        // Code 2 with the ordinal of whatever part is selected when clicked.
        var bandage = Button.builder(
                        Component.translatable("visceral.injury.bandage", bandages),
                        b -> send((byte) 2, selected.ordinal()))
                .tooltip(Tooltip.create(Component.translatable(bandages > 0 || creative
                        ? "visceral.injury.bandage.tip" : "visceral.injury.bandage.none")))
                .bounds(rx, bottomY, Math.max(40, rw - doneW - 4), 20).build();
        // Needs both a bandage source and a selected part whose state InjuryParts allows
        // bandaging.
        bandage.active = (bandages > 0 || creative) && InjuryParts.bandageable(state(selected));
        addRenderableWidget(bandage);

        addRenderableWidget(Button.builder(done, b -> onClose())
                .bounds(left + pw - 8 - doneW, bottomY, doneW, 20).build());

        // Later inits skip this; tick keeps the list fresh after that.
        if (!asked) {
            asked = true;
            // Ask the server for the current list.
            send((byte) 0, 0);
        }
    }

    /** Clips a label to the given width, ending it with "..." when it does not fit. */
    private Component fit(Component text, int w) {
        // Text that fits comes back unchanged, style included.
        if (font.width(text) <= w) return text;
        // Cuts the plain string, so styling is lost, leaving room for "..."; a width below the
        // dots' width keeps only "...".
        return Component.literal(font.plainSubstrByWidth(text.getString(), Math.max(0, w - font.width("..."))) + "...");
    }

    private void send(byte what, int arg) {
        // Every action, refreshes included, passes this check, so with no mod on the server each
        // one just shows the message.
        if (!ClientNet.serverHasMod()) {
            // Without the mod on the server nothing would answer.
            showMessage(Component.translatable("visceral.injury.no_server"));
            return;
        }
        ClientNet.send(new InjuryPacket(what, arg));
    }

    /**
     * Outcome codes 1 to 5 map to messages; any other code, as for a plain refresh, changes the
     * list silently.
     */
    private void received(InjuryListPacket packet) {
        var said = switch (packet.outcome()) {
            case 1 -> Component.translatable("visceral.injury.pulled");
            case 2 -> Component.translatable("visceral.injury.refused");
            case 3 -> Component.translatable("visceral.injury.bandaged_now");
            case 4 -> Component.translatable("visceral.injury.nothing");
            case 5 -> Component.translatable("visceral.injury.bandage.none");
            default -> null;
        };
        if (said != null) showMessage(said);
        // Resets the selectable rows to match whatever is stuck now - the list may have shrunk.
        rebuildWidgets();
    }

    private void showMessage(Component c) {
        message = c;
        // 60 ticks is about three seconds.
        messageTicks = 60;
    }

    @Override
    public void tick() {
        var mc = Minecraft.getInstance();
        // Closing here also stops the refresh requests.
        if (mc.player == null || !mc.player.isAlive()) {
            onClose();
            return;
        }
        if (messageTicks > 0) messageTicks--;
        // Refresh the list once a second.
        if (++ticks % 20 == 0) send((byte) 0, 0);
    }

    /**
     * Empty until the first list arrives or after clear.
     */
    private static List<InjuryListPacket.Entry> all() {
        return last == null ? List.of() : last.stuck();
    }

    /** The entries whose region belongs to the part {@code region}. */
    private static List<InjuryListPacket.Entry> stuckIn(BodyRegion region) {
        // InjuryLayout.partOf maps each entry's region number onto one of the six parts; entries
        // keep the server's order.
        List<InjuryListPacket.Entry> out = new ArrayList<>();
        for (var e : all()) {
            if (InjuryLayout.partOf(e.region()) == region) out.add(e);
        }
        return out;
    }

    /**
     * One region number per entry, duplicates kept, so InjuryParts.countByPart can count entries
     * per part.
     */
    private static int[] stuckRegions() {
        var all = all();
        var r = new int[all.size()];
        for (int i = 0; i < r.length; i++) r[i] = all.get(i).region();
        return r;
    }

    /**
     * Combines BodyPanel's level, lost and bleeding data with the broken value from the last list,
     * 0 before any list.
     */
    private InjuryParts.State state(BodyRegion r) {
        return InjuryParts.state(r, BodyPanel.level(r), BodyPanel.lost(), BodyPanel.bleeding(),
                last == null ? 0 : last.broken());
    }

    private boolean bandaged(BodyRegion r) {
        // Always false before the first list arrives.
        return last != null && InjuryParts.bandaged(r, last.bandaged(), BodyPanel.lost());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Background, then panel, then title, so each lands on the one before.
        Screens.background(this, g, mx, my, pt);
        Blits.nineSliced(g, PANEL, left, top, pw, ph, 4, 248, 166);
        g.drawString(font, title, left + 8, top + 7, LABEL, false);

        // Read every frame, so a change to the colour-blind option shows without reopening.
        boolean blind = VisceralConfig.CLIENT.colourBlindPanel.get();
        // Indexed by BodyRegion ordinal, as the loops below use it.
        var count = InjuryParts.countByPart(stuckRegions());

        // A sunken plate behind the figure.
        int plate = 3;
        // The plate is 3 pixels larger than the figure on each side; dark top and left edges with
        // white bottom and right ones make it look sunken.
        int px = figX - plate, py = figY - plate;
        int pwFig = FIG_W * unit + 2 * plate, phFig = FIG_H * unit + 2 * plate;
        g.fill(px, py, px + pwFig, py + phFig, 0xFF8B8B8B);
        g.fill(px, py, px + pwFig - 1, py + 1, 0xFF373737);
        g.fill(px, py, px + 1, py + phFig - 1, 0xFF373737);
        g.fill(px + 1, py + phFig - 1, px + pwFig, py + phFig, 0xFFFFFFFF);
        g.fill(px + pwFig - 1, py + 1, px + pwFig, py + phFig, 0xFFFFFFFF);

        // Parts first, then the marks of what is stuck in them on top.
        var hovered = partAt(mx, my);
        // Marks are drawn in a second pass so no later part covers them.
        for (var r : ORDER) drawPart(g, r, blind, r == hovered);
        for (var r : ORDER) {
            // A lost part gets no mark even if entries remain for it.
            if (count[r.ordinal()] > 0 && state(r) != InjuryParts.State.LOST) {
                drawStuckMark(g, r, count[r.ordinal()]);
            }
        }

        // A white outline round the selected part.
        var sel = rect(selected);
        // Drawn one pixel outside the part's rectangle on every side.
        outline(g, sel[0] - 1, sel[1] - 1, sel[2] + 2, sel[3] + 2, 0xFFFFFFFF);

        // Name and state of the selected part in words, not only in colour.
        var st = state(selected);
        g.drawString(font, fit(partName(selected), rw), rx, top + 20, LABEL, false);
        // The state is given as words and as a colour, with the bandage note appended.
        var how = Component.translatable(st.key())
                .withStyle(s -> s.withColor(textColour(st)));
        if (bandaged(selected)) {
            how.append(Component.literal(", ")).append(Component.translatable("visceral.injury.bandaged"));
        }
        g.drawString(font, fit(how, rw), rx, top + 31, LABEL, false);

        var stuck = stuckIn(selected);
        // Before any list it says the screen is waiting, not that nothing is stuck.
        var note = stuck.isEmpty()
                ? Component.translatable(last == null ? "visceral.injury.waiting" : "visceral.injury.nothing_stuck")
                : Component.translatable("visceral.injury.stuck", stuck.size());
        g.drawString(font, fit(note, rw), rx, top + 44, LABEL, false);

        // Row icons come before super.render, which draws the buttons.
        for (int i = 0; i < rowIcons.size(); i++) {
            var at = rowAt.get(i);
            g.renderItem(rowIcons.get(i), at[0], at[1]);
        }

        // A range such as "3-7 / 9" (scroll 2, 5 rows, 9 entries) appears only when not all rows
        // fit, right-aligned 8 pixels from the edge.
        if (stuck.size() > rows) {
            g.drawString(font, (scroll + 1) + "-" + Math.min(stuck.size(), scroll + rows) + " / " + stuck.size(),
                    left + pw - 8 - font.width((scroll + 1) + "-" + Math.min(stuck.size(), scroll + rows) + " / " + stuck.size()),
                    top + 44, 0x707070, false);
        }

        // Drawn just above the bottom buttons until messageTicks runs out.
        if (message != null && messageTicks > 0) {
            g.drawString(font, fit(message, pw - 16), left + 8, bottomY - 11, LABEL, false);
        }

        // Buttons go on top of the panel, and the tooltip after them so it covers everything.
        super.render(g, mx, my, pt);

        if (hovered != null) {
            var lines = new ArrayList<Component>();
            lines.add(partName(hovered));
            var hs = state(hovered);
            // The tooltip colours the state with the part's own fill colour rather than
            // textColour.
            lines.add(Component.translatable(hs.key())
                    .withStyle(s -> s.withColor(InjuryParts.colour(hs, BodyPanel.level(hovered), blind))));
            if (bandaged(hovered)) lines.add(Component.translatable("visceral.injury.bandaged"));
            if (count[hovered.ordinal()] > 0) {
                lines.add(Component.translatable("visceral.injury.stuck", count[hovered.ordinal()]));
            }
            g.renderComponentTooltip(font, lines, mx, my);
        }
    }

    private void drawPart(GuiGraphics g, BodyRegion r, boolean blind, boolean hovered) {
        int[] p = rect(r);
        int x = p[0], y = p[1], w = p[2], h = p[3];
        var st = state(r);
        // The colour is plain RGB; full alpha is ORed in at each fill.
        int c = InjuryParts.colour(st, BodyPanel.level(r), blind);
        // A hovered part is lightened by 20 percent.
        if (hovered) c = lighten(c, 0.20f);

        // A dark border, the part's colour inside it, then a bevel.
        g.fill(x, y, x + w, y + h, 0xFF1E1E1E);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF000000 | c);
        if (st != InjuryParts.State.LOST) {
            // Bevel: top and left edges 35 percent lighter, bottom and right 30 percent darker.
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFF000000 | lighten(c, 0.35f));
            g.fill(x + 1, y + 2, x + 2, y + h - 1, 0xFF000000 | lighten(c, 0.35f));
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, 0xFF000000 | darken(c, 0.30f));
            g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, 0xFF000000 | darken(c, 0.30f));
        } else {
            // A lost part gets a diagonal line, so the state does not rest on colour alone.
            for (int i = 1; i < Math.min(w, h) - 1; i++) {
                // Each step moves one pixel right and i * (h - 2) / (w - 2) down; with w 10 and h
                // 18, i = 4 gives 8. The max(1, …) guards the division for very narrow parts.
                g.fill(x + i, y + i * (h - 2) / Math.max(1, w - 2),
                        x + i + 1, y + i * (h - 2) / Math.max(1, w - 2) + 1, 0xFF555555);
            }
        }

        // Bandages: one band on the head or torso, two on a limb.
        if (bandaged(r)) {
            // Band height is one unit but never under 2 pixels.
            int bh = Math.max(2, unit);
            int[] bands;
            if (!r.isLimb()) {
                // The head's band sits a quarter down and the torso's halfway, each centred on
                // that line.
                bands = new int[] {y + (r == BodyRegion.HEAD ? h / 4 : h / 2) - bh / 2};
            } else {
                // Limb bands are centred at a third and two thirds: with h 48 and bh 4 they start
                // at y + 14 and y + 30.
                bands = new int[] {
                        y + (h / 3) - bh / 2,
                        y + (2 * h / 3) - bh / 2,
                };
            }
            for (int by : bands) {
                g.fill(x + 1, by, x + w - 1, by + bh, BAND);
                g.fill(x + 1, by + bh - 1, x + w - 1, by + bh, BAND_SHADE);
            }
        }
    }

    /** A half-size icon of what is stuck in the part, with the number of stuck projectiles. */
    private void drawStuckMark(GuiGraphics g, BodyRegion r, int count) {
        int[] p = rect(r);
        // Uses the first entry in this part that has a look, else an arrow.
        var icon = new ItemStack(Items.ARROW);
        for (var e : all()) {
            if (InjuryLayout.partOf(e.region()) == r && !e.looks().isEmpty()) {
                icon = e.looks();
                break;
            }
        }
        int cx = p[0] + p[2] / 2;
        int cy = p[1] + p[3] / 2;
        g.pose().pushPose();
        // A 16-pixel item at half scale is 8 pixels, so x cx - 4 centres it and y cy - 8 puts it
        // just above the centre; z 50 lifts it over the part.
        g.pose().translate(cx - 4, cy - 8, 50);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.renderItem(icon, 0, 0);
        g.pose().popPose();
        // White with a shadow, drawn above the item.
        String n = Integer.toString(count);
        g.pose().pushPose();
        // z 250 keeps the count above the item; it is centred below the part's middle.
        g.pose().translate(0, 0, 250);
        g.drawString(font, n, cx - font.width(n) / 2, cy + 1, 0xFFFFFF, true);
        g.pose().popPose();
    }

    /** A one-pixel outline of a rectangle. */
    private static void outline(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // w and h are the full size, so all four edges lie inside the rectangle.
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    private int[] rect(BodyRegion r) {
        // InjuryLayout.units gives {x, y, w, h} in figure units; with unit 3, for example, {4, 0,
        // 8, 8} becomes figX + 12, figY, 24 by 24.
        int[] u = InjuryLayout.units(r);
        return new int[] {figX + u[0] * unit, figY + u[1] * unit, u[2] * unit, u[3] * unit};
    }

    @Nullable
    private BodyRegion partAt(double mx, double my) {
        // Half-open test: a point on the right or bottom edge falls outside the part.
        for (var r : ORDER) {
            int[] p = rect(r);
            if (mx >= p[0] && mx < p[0] + p[2] && my >= p[1] && my < p[1] + p[3]) return r;
        }
        return null;
    }

    private static Component partName(BodyRegion r) {
        // RIGHT_ARM gives visceral.injury.part.right_arm; Locale.ROOT keeps the lowercasing the
        // same under every locale.
        return Component.translatable("visceral.injury." + "part." + r.name().toLowerCase(Locale.ROOT));
    }

    private static int textColour(InjuryParts.State s) {
        // Fixed text colours per state, independent of the colour-blind option.
        return switch (s) {
            case HEALTHY -> 0x2E6B22;
            case WOUNDED -> 0x7A6000;
            case BLEEDING -> 0x8B0000;
            case BROKEN -> 0x9A4A00;
            case LOST -> 0x303030;
        };
    }

    private static int lighten(int c, float t) {
        return mix(c, 0xFFFFFF, t);
    }

    private static int darken(int c, float t) {
        return mix(c, 0x000000, t);
    }

    private static int mix(int a, int b, float t) {
        // Each channel is mixed linearly and rounded, and alpha is dropped: 0x804020 with white at
        // 0.5 gives 0xC0A090.
        int r = Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int gr = Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        var r = partAt(mx, my);
        // Left button only; clicking the selected part keeps the scroll but still marks it chosen
        // and rebuilds.
        if (r != null && button == 0) {
            if (r != selected) {
                selected = r;
                scroll = 0;
            }
            chosen = true;
            rebuildWidgets();
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double delta) {
        int n = stuckIn(selected).size();
        if (n > rows && delta != 0) {
            // One row per notch whatever the wheel's delta; scrolling up (positive delta) moves
            // toward the top.
            scroll = Math.max(0, Math.min(n - rows, scroll - (int) Math.signum(delta)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, deltaX, delta);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The key that opens the screen also closes it.
        if (VisceralClient.INJURY_KEY.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
