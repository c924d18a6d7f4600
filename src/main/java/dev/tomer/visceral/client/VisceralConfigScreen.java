/*
 * Builds and runs the mod's settings screen. Each init throws away the previous layout and
 * rebuilds it: the search box, the sidebar tabs, an optional preview panel, the scrollable rows of
 * the open page or of a search, and the footer. Each row becomes a Slot that remembers its widgets
 * and their unscrolled y. Every frame, positionContent moves those widgets by the eased scroll
 * value, and renderList draws the labels, notes and scrollbar inside a scissor. The open page, the
 * query and the scroll target are static, so they survive closing and reopening the screen. Edits
 * go through SettingsPages, which is flushed before leaving for another screen, on Done, on
 * removal and before spawning a test body; most actions then call rebuildWidgets, which reruns
 * init.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.GameplayPresets;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.client.Screens;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

/**
 * The settings screen. One page at a time down the left, searchable across
 * every page. Done saves and closes, Reset page restores the shown settings
 * to their defaults.
 */
public final class VisceralConfigScreen extends Screen {
    /** Mobs offered for test bodies. */
    private static final List<EntityType<?>> TEST_MOBS = List.of(
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER,
            EntityType.SPIDER, EntityType.ENDERMAN, EntityType.VILLAGER,
            EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.WOLF,
            EntityType.IRON_GOLEM, EntityType.HORSE);

    /** What the "Spawn a test body" button on the Try it area puts in front of you. */
    private static EntityType<?> testMob = EntityType.ZOMBIE;
    /**
     * Push strength handed to spawnInFront with testMob. The Try it slider writes it directly over
     * its range of 0 to 20, and being static it keeps its value between opens.
     */
    private static double testPush = 4.0;

    /** Time scales offered, highest first. */
    private static final List<Double> SLOWMO = List.of(1.0, 0.5, 0.25, 0.1);

    /** The open page, its search, its scroll position, persisted across opens. */
    private static SettingsPages.Page page = SettingsPages.Page.OVERVIEW;
    /**
     * Blank means the open page is listed. Otherwise rows come from SettingsPages.search, the
     * preview panel is left out and no tab shows as chosen.
     */
    private static String query = "";
    /**
     * Where the list is gliding to, in content pixels. The live scroll eases toward it each frame,
     * and initList clamps it to 0..maxScroll after every rebuild.
     */
    private static double scrollTarget;

    /** Layout, in gui pixels. */
    private static final int MARGIN = 8;
    /**
     * Top edge of the sidebar, list and preview panel; the title, status and search box sit above
     * it. init also ends the list TOP pixels above the window bottom, leaving the footer row below
     * it.
     */
    private static final int TOP = 30;
    private static final int PANEL_MIN = 110;
    /** The narrowest the list may get beside the preview panel. */
    private static final int LIST_MIN = 230;
    /**
     * Width of the bar drawn 2 pixels right of the row widgets; listW leaves room for both.
     */
    private static final int SCROLLBAR = 6;

    /**
     * Status and notice colours are plain RGB, drawn without alpha by drawString.
     */
    private static final int SUCCESS = 0x80FF80;
    private static final int ERROR = 0xFF8080;

    /**
     * The screen onClose hands control back to.
     */
    private final @Nullable Screen parent;

    /** The last action's outcome, shown beside the title until it changes. */
    private @Nullable Component status;
    /**
     * Colour of the status text, SUCCESS or ERROR as the last call to status chose.
     */
    private int statusColor = SUCCESS;

    /** The body shown in the preview panel. */
    private final PreviewBody preview = new PreviewBody();

    /** Whether the preview panel is shown beside the list. */
    private boolean previewLayout;
    /**
     * Preview panel bounds, assigned in init only when previewLayout becomes true; otherwise they
     * keep the values of the last layout that had a panel and are not read.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Created on the first init and kept across rebuilds, so its text, cursor and responder carry
     * over; later inits only move and resize it and add it again.
     */
    private @Nullable EditBox search;
    /**
     * Set by the search responder so the following init gives focus back to the box, and typing
     * can continue after the rebuild each keystroke causes.
     */
    private boolean refocusSearch;

    /** The presets in their footer buttons, so they can repaint as the settings move. */
    private final List<Button> presetButtons = new ArrayList<>();
    /**
     * Gameplay preset buttons by preset, filled by gameplayButtons when the open rows include them
     * and cleared each init; updateGameplay relabels them every tick.
     */
    private final Map<GameplayPresets.Preset, Button> gameplay = new EnumMap<>(GameplayPresets.Preset.class);
    /** Whether the "Presets:" label fits on this window. */
    private boolean presetsLabel;
    /** Whether the rows were built while we were an operator. */
    private boolean madeForOperator;
    /** Sidebar and content geometry, measured in init. */
    private int sideW;
    /**
     * listX is where the rows begin, just right of the sidebar; listW is the row width without the
     * scrollbar; listBottom is the shared bottom edge of the sidebar, list and panel.
     */
    private int listX;
    private int listW;
    private int listBottom;

    /** The content's full height and the live interpolated scroll. */
    private int contentH;
    /**
     * The eased offset actually drawn, rounded to whole pixels when widgets move. lastFrame is the
     * nanoTime of the previous render (0 before the first), and draggingBar holds from a click on
     * the bar until any mouse release.
     */
    private double scroll;
    private long lastFrame;
    private boolean draggingBar;

    /** The rows of the open page, in page order, rebuilt in init. */
    private final List<Slot> slots = new ArrayList<>();
    /** Every scrollable widget: moved and visibility-gated. */
    private final List<AbstractWidget> content = new ArrayList<>();

    /**
     * Starts the eased scroll at the saved target, so a reopened screen shows the list where it
     * was left instead of gliding down from the top.
     */
    public VisceralConfigScreen(@Nullable Screen parent) {
        super(Component.translatable("visceral.configuration.title"));
        this.parent = parent;
        this.scroll = scrollTarget;
    }

    /**
     * Runs on first show, on resize and on every rebuildWidgets. It empties the previous layout's
     * lists first, so slots, content and both preset button collections never hold widgets from an
     * older layout.
     */
    @Override
    protected void init() {
        slots.clear();
        content.clear();
        presetButtons.clear();
        gameplay.clear();
        // The list stops TOP pixels above the bottom; on a window 240 high it ends at 210, above
        // the footer buttons at 215.
        listBottom = height - TOP;

        // Search across the top right.
        int searchW = Math.max(80, Math.min(160, width / 3));
        if (search == null) {
            search = new EditBox(font, 0, 0, searchW, 18, Component.translatable("visceral.settings.search"));
            search.setHint(Component.translatable("visceral.settings.search.hint").withStyle(ChatFormatting.DARK_GRAY));
            search.setMaxLength(40);
            search.setValue(query);
            search.setResponder(s -> {
                // Text equal to query brings no rebuild, so setting the box to a value already in
                // query, as a page tab does after clearing it, changes nothing.
                if (s.equals(query)) return;
                query = s;
                // A new search starts at the top with both the target and the live value reset, so
                // results don't glide in from the old offset.
                scrollTarget = 0;
                scroll = 0;
                refocusSearch = true;
                rebuildWidgets();
            });
        }
        // Realigned on every init because the window width, and so searchW, may have changed since
        // the box was made.
        search.setX(width - MARGIN - searchW);
        search.setY(6);
        search.setWidth(searchW);
        addRenderableWidget(search);

        // The injury screen, left of the search, while a living player is there.
        if (minecraft != null && minecraft.player != null && minecraft.player.isAlive()) {
            Component injuries = Component.translatable("visceral.injury.open");
            int injW = font.width(injuries) + 12;
            // Right-aligned 4 pixels left of the search box, its width fitting the label plus 12.
            int injX = width - MARGIN - searchW - 4 - injW;
            addRenderableWidget(Button.builder(injuries, b -> InjuryScreen.open())
                    .tooltip(Tooltip.create(Component.translatable("visceral.injury.open.tip",
                            VisceralClient.INJURY_KEY.getTranslatedKeyMessage())))
                    .bounds(injX, 5, injW, 20).build());
        }

        if (refocusSearch) {
            refocusSearch = false;
            setFocused(search);
        }

        // Sidebar: the page tabs, sized to their titles.
        sideW = 0;
        // The tab column is as wide as the widest title plus 16, then held between 64 and 110.
        for (SettingsPages.Page p : SettingsPages.Page.values()) {
            sideW = Math.max(sideW, font.width(p.title()) + 16);
        }
        sideW = Math.max(64, Math.min(110, sideW));
        // Tabs share the list height evenly but stay 11 to 14 pixels tall. For example, a
        // 180-pixel list with 10 pages gives 18, which is cut to 14.
        int entryH = Math.max(11, Math.min(14, (listBottom - TOP) / SettingsPages.Page.values().length));
        for (SettingsPages.Page p : SettingsPages.Page.values()) {
            // Each tab's y comes from its ordinal, so tab order follows the declaration order of
            // Page.
            addRenderableWidget(new PageTab(MARGIN, TOP + p.ordinal() * entryH, sideW, entryH, p));
        }

        // The list takes what is left, and the preview panel the right edge.
        listX = MARGIN + sideW + 8;
        int right = width - MARGIN;
        previewLayout = false;
        // The panel shows only without a search, on pages that have a preview,
        // and when the window is large enough for it.
        if (query.isBlank() && page.preview() && right - listX >= 348 && listBottom - TOP >= 100) {
            previewLayout = true;
            // Example: 500 pixels from listX to the right edge gives min(180, 500 - 238) = 180,
            // while 360 gives 122.
            panelW = Math.min(180, right - listX - LIST_MIN - 8);
            panelX = right - panelW;
            panelY = TOP;
            panelH = listBottom - TOP;
            // From here on the list's right edge stops 8 pixels before the panel.
            right = panelX - 8;
            initPreviewPanel();
        } else {
            // The preview body is dropped whenever the panel is not part of this layout.
            preview.discard();
        }
        // Subtracts the scrollbar and its 2-pixel gap, so barX lands just right of the rows.
        listW = right - listX - SCROLLBAR - 2;

        // Runs after previewLayout is settled, because pageRows leaves out the list's mob picker
        // when the panel carries one.
        initList();
        initFooter();
    }

    /** Rebuilds the open page's widgets at their scroll-independent base position. */
    private void initList() {
        // The query is trimmed and lower-cased in the root locale before SettingsPages.search
        // receives it.
        List<SettingsPages.Row> rows = query.isBlank()
                ? pageRows()
                : SettingsPages.search(query.strip().toLowerCase(Locale.ROOT));
        // Remembered so tick can notice a change in operator rights and rebuild the locks.
        madeForOperator = ServerValues.operator();
        // Controls take 42% of the list width, held between 70 and 150; a 300-wide list gives 126.
        int controlW = Math.max(70, Math.min(150, (int) (listW * 0.42)));
        // Running offset of each row from TOP in unscrolled content pixels; it ends as the full
        // content height.
        int y = 0;
        for (SettingsPages.Row row : rows) {
            Slot slot = new Slot(row, y);
            int top = TOP + y;
            if (row instanceof SettingsPages.Setting<?> s) {
                // Right-aligned with 22 pixels left over at the edge for the 20-wide reset button
                // and a 2-pixel gap.
                AbstractWidget control = s.control(listX + listW - 22 - controlW, top, controlW);
                // Cycle buttons bring their own tooltips.
                if (!(control instanceof CycleButton)) control.setTooltip(s.tooltip());
                // A value the server holds cannot be edited here.
                slot.locked = ServerValues.locked(s.value);
                // Locked controls are shown but inactive, and the row's label is drawn in the
                // locked style by renderList.
                control.active = !slot.locked;
                slot.control = control;
                place(slot, control);
                // Restores this setting's default, notes it in the status line, and rebuilds so
                // the control shows the restored value.
                Button reset = Button.builder(Component.literal("\u21BA"), b -> {
                    s.reset();
                    status(Component.translatable("visceral.settings.reset_done", s.label()), SUCCESS);
                    rebuildWidgets();
                }).tooltip(Tooltip.create(Component.translatable("visceral.settings.reset.tip", describeDefault(s))))
                        .bounds(listX + listW - 20, top, 20, 20).build();
                slot.reset = reset;
                place(slot, reset);
            } else if (row instanceof SettingsPages.Custom c) {
                // Full-width custom rows get the whole list width; the others get the same
                // right-aligned slot as a setting's control.
                List<AbstractWidget> made = c.full()
                        ? c.factory.make(listX, top, listW)
                        : c.factory.make(listX + listW - 22 - controlW, top, controlW);
                for (AbstractWidget w : made) place(slot, w);
            }
            slots.add(slot);
            // Each row advances by its own height, so rows of differing heights stack without
            // gaps.
            y += row.height();
        }
        contentH = y;
        if (rows.isEmpty() && !query.isBlank()) contentH = 0;
        // A rebuild can shorten the content, so both scroll values are clamped into the new range
        // before any widget is placed.
        scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        positionContent();
    }

    /**
     * Captures the wildcard Setting<?> as T, so its default can be passed back to describe for the
     * reset tooltip.
     */
    private static <T> Component describeDefault(SettingsPages.Setting<T> s) {
        return s.describe(s.value.getDefault());
    }

    /**
     * Records the widget and its unscrolled y in the slot for positionContent. It registers the
     * widget with addWidget only, so it gets input but is drawn by renderList inside the scissor
     * rather than by the screen's widget pass.
     */
    private void place(Slot slot, AbstractWidget w) {
        slot.widgets.add(w);
        slot.baseY.add(w.getY());
        content.add(w);
        addWidget(w);
    }

    /** The open page's rows, with the extra rows of the pages that have them. */
    private List<SettingsPages.Row> pageRows() {
        // The inserts below go to a copy, leaving whatever SettingsPages.rows returns unchanged.
        List<SettingsPages.Row> rows = new ArrayList<>(SettingsPages.rows(page));
        // Overview and Combat open with the gameplay preset header and its buttons, inserted at 0
        // and 1 so they lead the page.
        if (page == SettingsPages.Page.OVERVIEW || page == SettingsPages.Page.COMBAT) {
            rows.add(0, SettingsPages.header("gameplay_preset"));
            rows.add(1, new SettingsPages.Custom(Component.empty(), null, this::gameplayButtons));
        }
        // The Try it block appears only with a level loaded, since its buttons spawn and clear
        // bodies in the world.
        if (page == SettingsPages.Page.OVERVIEW && inWorld()) {
            rows.add(SettingsPages.header("try_it"));
            // The side panel carries the mob picker when it is shown.
            if (!previewLayout) {
                rows.add(new SettingsPages.Custom(Component.translatable("visceral.menu.preview.mob"),
                        Component.translatable("visceral.menu.preview.mob.tip"), (x, y, w) -> List.of(testMobButton(x, y, w))));
            }
            // A slider from 0 to 20, labelled through SettingMath.trim, that writes each move
            // straight into testPush.
            rows.add(new SettingsPages.Custom(
                    Component.translatable("visceral.settings.try.push"),
                    Component.translatable("visceral.settings.try.push.tip"),
                    (x, y, w) -> List.of(new SettingsPages.ValueSlider(x, y, w, 0, 20, 1, 1, testPush,
                            v -> Component.literal(SettingMath.trim(v)), v -> testPush = v))));
            // The slow-motion cycler writes timeScale on the manager directly. A scale that is not
            // in SLOWMO is shown as Off (1.0) until the button is pressed.
            RagdollManager manager = RagdollManager.get();
            rows.add(new SettingsPages.Custom(
                    Component.translatable("visceral.settings.try.slowmo"),
                    Component.translatable("visceral.settings.try.slowmo.tip"),
                    (x, y, w) -> List.of(CycleButton.<Double>builder(v -> v.doubleValue() == 1.0
                                    ? CommonComponents.OPTION_OFF
                                    : Component.literal(SettingMath.trim(v.doubleValue()) + "x"))
                            .withValues(SLOWMO)
                            .withInitialValue(SLOWMO.contains(manager.timeScale) ? manager.timeScale : 1.0)
                            .displayOnlyValue()
                            .create(x, y, w, 20, Component.translatable("visceral.settings.try.slowmo"),
                                    (b, v) -> manager.timeScale = v))));
            rows.add(new SettingsPages.Custom(Component.empty(), null, (x, y, w) -> {
                // Two buttons split the row; the second takes the remainder, so an odd width like
                // 151 gives 73 and 74.
                int half = (w - 4) / 2;
                return List.of(
                        Button.builder(Component.translatable("visceral.settings.try.spawn"), b -> spawnTest())
                                .tooltip(Tooltip.create(Component.translatable("visceral.settings.try.spawn.tip")))
                                .bounds(x, y, half, 20).build(),
                        Button.builder(Component.translatable("visceral.settings.try.clear"), b -> {
                            RagdollCommands.clearCorpsesAndBlood();
                            status(Component.translatable("visceral.settings.try.cleared"), SUCCESS);
                        }).bounds(x + half + 4, y, w - half - 4, 20).build()
                );
            }));
        }
        if (page == SettingsPages.Page.MOBS) {
            // Looked up once per build. When nothing is aimed at, the single Open button takes the
            // whole row.
            String aimed = AdaptScreen.aimedMob();
            rows.add(0, new SettingsPages.Custom(Component.empty(), null, (x, y, w) -> {
                int half = aimed == null ? w : (w - 4) / 2;
                Button open = Button.builder(Component.translatable("visceral.settings.mobs.open"), b -> {
                    // Pending edits are flushed before switching to the adapt screen, which is
                    // given this screen.
                    SettingsPages.flush();
                    minecraft.setScreen(new AdaptScreen(this));
                }).tooltip(Tooltip.create(Component.translatable("visceral.settings.mobs.open.tip"))).bounds(x, y, half, 20).build();
                if (aimed == null) return List.of(open);
                Button here = Button.builder(Component.translatable("visceral.settings.mobs.aimed"), b -> {
                    SettingsPages.flush();
                    minecraft.setScreen(new AdaptScreen(this, aimed));
                }).tooltip(Tooltip.create(Component.translatable("visceral.settings.mobs.aimed.tip", aimed)))
                        .bounds(x + half + 4, y, w - half - 4, 20).build();
                return List.of(open, here);
            }));
        }
        return rows;
    }

    /**
     * The gameplay preset buttons, disabled while the server holds the
     * stored preset.
     */
    private List<AbstractWidget> gameplayButtons(int x, int y, int w) {
        // now is the preset the stored values currently match; its button is drawn gold.
        GameplayPresets.Preset now = GameplayPresets.current(SettingsPages.presetStore());
        boolean locked = ServerValues.locked(VisceralConfig.COMMON.gameplayPreset);
        List<AbstractWidget> out = new ArrayList<>();
        GameplayPresets.Preset[] order = {GameplayPresets.Preset.REALISM, GameplayPresets.Preset.FANTASY, GameplayPresets.Preset.CUSTOM};
        // Three buttons with 4-pixel gaps, and the last takes what rounding left: w = 201 gives
        // 64, 64 and 65.
        int each = (w - 4 * (order.length - 1)) / order.length;
        for (int i = 0; i < order.length; i++) {
            GameplayPresets.Preset p = order[i];
            String key = "visceral.settings.gameplay_preset." + p.name().toLowerCase(Locale.ROOT);
            Component name = Component.translatable(key);
            Component tip = Component.translatable(key + ".tip");
            // When the server holds the preset, each tip gains a gray line naming who sets it.
            if (locked) tip = tip.copy().append("\n").append(Component.translatable(lockedKey() + ".tip").withStyle(ChatFormatting.GRAY));
            Button b = Button.builder(gameplayName(p, now), btn -> applyGameplay(p))
                    .tooltip(Tooltip.create(tip)).bounds(x + i * (each + 4),
                            y, i == order.length - 1 ? w - i * (each + 4) : each, 20).build();
            b.active = !locked;
            out.add(b);
            // Kept by preset so updateGameplay can relabel the buttons without rebuilding.
            gameplay.put(p, b);
        }
        return out;
    }

    /** The button name, plainly, and gold when it is the current one. */
    private static Component gameplayName(GameplayPresets.Preset p, GameplayPresets.Preset now) {
        Component name = Component.translatable("visceral.settings.gameplay_preset." + p.name().toLowerCase(Locale.ROOT));
        return p == now ? name.copy().withStyle(ChatFormatting.GOLD) : name;
    }

    /** Relights the presets as the settings move, whatever moved them. */
    private void updateGameplay() {
        // Empty when the open rows have no gameplay buttons, so there is nothing to relabel.
        if (gameplay.isEmpty()) return;
        GameplayPresets.Preset now = GameplayPresets.current(SettingsPages.presetStore());
        gameplay.forEach((p, b) -> b.setMessage(gameplayName(p, now)));
    }

    private void applyGameplay(GameplayPresets.Preset p) {
        // Applies the preset to the store, then flushes, reports, and rebuilds so every row shows
        // the preset's values.
        GameplayPresets.apply(SettingsPages.presetStore(), p);
        SettingsPages.flush();
        status(Component.translatable("visceral.settings.gameplay_preset.applied",
                Component.translatable("visceral.settings.gameplay_preset." + p.name().toLowerCase(Locale.ROOT))), SUCCESS);
        rebuildWidgets();
    }

    /** The test mob cycler, used both in the list and in the preview panel. */
    private CycleButton<EntityType<?>> testMobButton(int x, int y, int w) {
        // Every press stores the chosen mob in the static testMob, which both the spawn button and
        // the panel's Hit again read.
        return CycleButton.<EntityType<?>>builder(EntityType::getDescription)
                .withValues(TEST_MOBS)
                // Fall back to a zombie when the chosen mob is not offered.
                .withInitialValue(TEST_MOBS.contains(testMob) ? testMob : EntityType.ZOMBIE)
                // The same tooltip for every mob.
                .withTooltip(value -> Tooltip.create(Component.translatable("visceral.menu.preview.mob.tip")))
                .displayOnlyValue()
                .create(x, y, w, 20, Component.translatable("visceral.menu.preview.mob"),
                        (b, mob) -> testMob = mob);
    }

    /** Builds the panel's cycler and Hit again button, both following the mob. */
    private void initPreviewPanel() {
        // Without a level the panel has no controls, and renderPreviewPanel lets the preview fill
        // it.
        if (!inWorld()) return;
        // The cycler sits at the panel's top and Hit again along its bottom, leaving the band
        // between for the preview.
        CycleButton<EntityType<?>> mob = testMobButton(panelX, panelY, panelW);
        addRenderableWidget(mob);
        addRenderableWidget(Button.builder(Component.translatable("visceral.menu.preview.hit_again"),
                        b -> preview.hitNow(testMob))
                .tooltip(Tooltip.create(Component.translatable("visceral.menu.preview.hit_again.tip"))).bounds(panelX, panelY + panelH - 20, panelW, 20).build());
    }

    private void initFooter() {
        int y = height - 25;
        Component done = CommonComponents.GUI_DONE;
        Component reset = Component.translatable("visceral.settings.reset_page");
        // Footer buttons are at least 60 wide, or their text plus 16.
        int doneW = Math.max(60, font.width(done) + 16);
        int resetW = Math.max(60, font.width(reset) + 16);

        // Done is right-aligned, and Reset page sits 4 pixels to its left.
        addRenderableWidget(Button.builder(done, b -> onClose())
                .bounds(width - MARGIN - doneW, y, doneW, 20).build());
        // Resets what is on the open page, or what matches the search.
        addRenderableWidget(Button.builder(reset, b -> resetPage())
                .tooltip(Tooltip.create(Component.translatable(query.isBlank()
                        ? "visceral.settings.reset_page.tip" : "visceral.settings.reset_shown.tip")))
                .bounds(width - MARGIN - doneW - 4 - resetW, y, resetW, 20).build());

        // The presets label is drawn at render time, and only when it fits.
        int labelW = font.width(Component.translatable("visceral.settings.presets")) + 6;
        // Width left for the preset buttons after both margins, Done, Reset, 12 pixels of spacing
        // and the label.
        int room = width - 2 * MARGIN - doneW - resetW - 12 - labelW;
        // The label shows only if 128 pixels remain for the buttons; otherwise its width is handed
        // back to them.
        presetsLabel = room >= 128;
        if (!presetsLabel) {
            room += labelW;
            labelW = 0;
        }
        // Three buttons share the room less two 4-pixel gaps, each 40 to 80 wide; a room of 200
        // gives (200 - 8) / 3 = 64.
        int presetW = Math.max(40, Math.min(80, (room - 2 * 4) / 3));
        int x = MARGIN + labelW;
        // Buttons are added in enum order, so each button's index in presetButtons equals its
        // preset's ordinal, which updatePresets relies on.
        for (Preset p : Preset.values()) {
            Button b = Button.builder(presetName(p), btn -> applyPreset(p))
                    .tooltip(Tooltip.create(Component.translatable("visceral.menu.preset." + key(p) + ".line")
                            .append("\n").append(Component.translatable("visceral.menu.preset.tip"))))
                    .bounds(x, y, presetW, 20).build();
            presetButtons.add(b);
            addRenderableWidget(b);
            x += presetW + 4;
        }
        // Labels are set now, so the matching preset is gold before the first tick.
        updatePresets();
    }

    private static Component presetName(Preset p) {
        return Component.translatable("visceral.menu.preset." + key(p));
    }

    /** The shown preset is the one matching the live settings, or none. */
    private void updatePresets() {
        // At most one preset can match, since their blood amounts differ by more than the 0.01
        // tolerance; when none matches, all are plain.
        for (Preset p : Preset.values()) {
            Button b = presetButtons.get(p.ordinal());
            b.setMessage(matches(p) ? presetName(p).copy().withStyle(ChatFormatting.GOLD) : presetName(p));
        }
    }

    /** Called when the server reports new values. */
    void serverChanged() {
        // A rebuild reruns init, which reads each row's lock state afresh.
        rebuildWidgets();
    }

    /** The notice shown when the server governs or hosts the values, null otherwise. */
    private @Nullable Component notice() {
        // governed takes priority over hosting, and the operator sees a different notice than a
        // locked player.
        if (ServerValues.governed()) {
            return Component.translatable(ServerValues.operator()
                    ? "visceral.settings.notice.operator" : "visceral.settings.notice.locked");
        }
        return ServerValues.hosting() ? Component.translatable("visceral.settings.notice.host") : null;
    }

    private boolean inWorld() {
        return minecraft != null && minecraft.level != null;
    }

    private int viewH() {
        return listBottom - TOP;
    }

    /**
     * Content taller than the view scrolls by the difference; shorter content gives 0, which hides
     * the bar and leaves the wheel to the default handling.
     */
    private double maxScroll() {
        return Math.max(0, contentH - viewH());
    }

    /** Whether the pointer is over the content area, controls and all. */
    private boolean inList(double mx, double my) {
        // The area spans the rows and the scrollbar column, from TOP down to listBottom.
        return mx >= listX && mx < listX + listW + SCROLLBAR + 2 && my >= TOP && my < listBottom;
    }

    /** Moves every content widget to its interpolated position and clips by visibility. */
    private void positionContent() {
        // Rounded once per call, so every widget shares the same whole-pixel offset.
        int off = (int) Math.round(scroll);
        for (Slot slot : slots) {
            for (int i = 0; i < slot.widgets.size(); i++) {
                AbstractWidget w = slot.widgets.get(i);
                w.setY(slot.baseY.get(i) - off);
                // A widget stays visible if any part overlaps TOP..listBottom; rows cut off at the
                // edge are trimmed by renderList's scissor.
                w.visible = w.getY() + w.getHeight() > TOP && w.getY() < listBottom;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        if (inList(mouseX, mouseY) && maxScroll() > 0) {
            // Only the target moves here, and render eases scroll toward it. One notch of delta -1
            // moves 30 pixels down the content.
            scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget - delta * 30));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    private int barX() {
        return listX + listW + 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Grabbing the bar jumps and drags the view.
        if (maxScroll() > 0 && mouseX >= barX() && mouseX < barX() + SCROLLBAR && mouseY >= TOP && mouseY < listBottom) {
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        // Inside the list the normal dispatch reaches the row widgets, which are already at their
        // scrolled positions.
        if (inList(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
        // Outside the list the content is hidden for the click, so a row
        // scrolled under another part of the screen does not take it.
        List<AbstractWidget> hidden = new ArrayList<>();
        // Only widgets visible now are hidden and then restored, so rows already outside the view
        // stay hidden.
        for (AbstractWidget w : content) {
            if (w.visible) {
                w.visible = false;
                hidden.add(w);
            }
        }
        // The finally block restores visibility even if a click handler throws.
        try {
            return super.mouseClicked(mouseX, mouseY, button);
        } finally {
            for (AbstractWidget w : hidden) w.visible = true;
        }
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // While the drag lasts, every movement goes to the bar instead of to the widgets.
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a bar drag.
        draggingBar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void dragBar(double mouseY) {
        double thumb = thumbH();
        // The thumb's centre follows the pointer. With viewH 180 and a thumb of 60, a pointer 60
        // pixels below TOP gives (60 - 30) / 120 = 0.25 of maxScroll.
        double fraction = (mouseY - TOP - thumb / 2) / Math.max(1, viewH() - thumb);
        scrollTarget = Math.max(0, Math.min(maxScroll(), fraction * maxScroll()));
        // The thumb follows the pointer directly; only wheel steps glide.
        scroll = scrollTarget;
        positionContent();
    }

    private int thumbH() {
        // The thumb length is the square of the view height over the content height, at least 16.
        // The long product avoids int overflow, and Math.max(1, contentH) avoids dividing by zero:
        // a view of 180 over content of 540 gives 60.
        return Math.max(16, (int) ((long) viewH() * viewH() / Math.max(1, contentH)));
    }

    /** Keeps the focused widget on screen: Tab travel scrolls its row into view. */
    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        // Only focus on a row widget scrolls the list. The target moves by the least amount that
        // brings the widget's unscrolled span inside the view, is then clamped, and render eases
        // to it.
        super.setFocused(listener);
        if (listener instanceof AbstractWidget w && content.contains(w)) {
            for (Slot slot : slots) {
                int i = slot.widgets.indexOf(w);
                if (i < 0) continue;
                // Converted to content pixels from the top of the list, the same scale as
                // scrollTarget.
                int y = slot.baseY.get(i) - TOP;
                if (y < scrollTarget) scrollTarget = y;
                else if (y + w.getHeight() > scrollTarget + viewH()) {
                    scrollTarget = y + w.getHeight() - viewH();
                }
                scrollTarget = Math.max(0, Math.min(maxScroll(), scrollTarget));
            }
        }
    }

    /**
     * The status stays until the next action replaces it; nothing clears it on a timer.
     */
    private void status(Component text, int colour) {
        status = text;
        statusColor = colour;
    }

    /** Resets what is on the open page, or what matches the search. */
    private void resetPage() {
        // Works over the built slots, so it resets whatever is listed: the open page or the search
        // results.
        int count = 0;
        for (Slot slot : slots) {
            // Locked values are skipped and not counted.
            if (slot.row instanceof SettingsPages.Setting<?> s && !slot.locked && !s.isDefault()) {
                s.reset();
                count++;
            }
        }
        // Flushed once after all resets, and also when nothing changed.
        SettingsPages.flush();
        status(count == 0
                ? Component.translatable("visceral.settings.reset_page.none")
                : Component.translatable("visceral.settings.reset_page.done", count), SUCCESS);
        rebuildWidgets();
    }

    // ---- Presets -------------------------------------------------------------

    private static boolean matches(Preset p) {
        // Compares only gore level, dismemberment, gibs, blood, destruction and streamer safe; the
        // other values applyPreset writes do not affect the highlight.
        VisceralConfig.Client c = VisceralConfig.CLIENT;
        boolean light = p == Preset.LIGHT;
        // Blood and destruction are doubles, matched within 0.01 rather than exactly.
        return c.goreLevel.get() == (light ? VisceralConfig.GoreLevel.LOW : VisceralConfig.GoreLevel.FULL)
                && c.dismemberment.get() == (p == Preset.BRUTAL)
                && c.gibs.get() == !light
                && Math.abs(c.bloodAmount.get() - blood(p)) < 0.01
                && Math.abs(c.destruction.get() - destruction(p)) < 0.01
                && !c.streamerSafe.get(); // streamer safe is off in every preset
    }

    /** The preset's blood amount. */
    private static double blood(Preset p) {
        // The same values applyPreset writes and matches compares against.
        return switch (p) {
            case LIGHT -> 0.5;
            case CINEMATIC -> 0.6;
            case BRUTAL -> 2.0;
        };
    }

    private static double destruction(Preset p) {
        return switch (p) {
            case LIGHT -> 0.5;
            case CINEMATIC -> 1.0;
            case BRUTAL -> 2.0;
        };
    }

    private static String key(Preset p) {
        return p.name().toLowerCase(Locale.ROOT);
    }

    /** Writes the preset's values and saves them. */
    private void applyPreset(Preset preset) {
        // Writes every value through SettingsPages.put, then flushes once before reporting and
        // rebuilding.
        VisceralConfig.Client c = VisceralConfig.CLIENT;
        boolean light = preset == Preset.LIGHT;
        SettingsPages.put(c.goreLevel, light ? VisceralConfig.GoreLevel.LOW : VisceralConfig.GoreLevel.FULL);
        SettingsPages.put(c.dismemberment, preset == Preset.BRUTAL);
        SettingsPages.put(c.gibs, !light);
        SettingsPages.put(c.lastingWounds, !light);
        SettingsPages.put(c.screenSplatter, !light);
        // Light leaves death throes and the decal limit as they were.
        if (!light) {
            SettingsPages.put(c.deathThroes, true);
            // Brutal allows 2048 decals and Cinematic 512.
            SettingsPages.put(c.maxDecals, preset == Preset.BRUTAL ? 2048 : 512);
        }
        SettingsPages.put(c.bloodAmount, blood(preset));
        SettingsPages.put(c.destruction, destruction(preset));
        // Streamer safe is off in every preset.
        SettingsPages.put(c.streamerSafe, false);
        SettingsPages.flush();
        // When the server holds the values, the status line says so.
        status(Component.translatable(ServerValues.locked(c.destruction)
                ? "visceral.settings.preset_applied.own" : "visceral.settings.preset_applied",
                presetName(preset)), SUCCESS);
        rebuildWidgets();
    }

    private void spawnTest() {
        // Persist pending slider edits before the body reads them.
        SettingsPages.flush();
        // A non-null result is shown in red and keeps the screen open; null closes it through
        // onClose, which flushes again.
        String error = RagdollCommands.spawnInFront(testMob, testPush);
        if (error != null) {
            status(Component.literal(error), ERROR);
            return;
        }
        onClose();
    }

    // ---- Render ---------------------------------------------------------------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Screens.background(this, g, mouseX, mouseY, partialTick);

        // Scroll glides toward its target; the widgets follow the eased value.
        long now = System.nanoTime();
        // Seconds since the last frame, 0 on the first and capped at 0.1, so a stall cannot jump
        // the scroll.
        double dt = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) * 1e-9);
        lastFrame = now;
        // Exponential ease at rate 16 per second. At 60 fps, dt of about 0.0167 closes 1 -
        // e^-0.267, or about 23% of the gap per frame, and other frame rates cover the same
        // distance per second.
        scroll += (scrollTarget - scroll) * (1 - Math.exp(-dt * 16.0));
        // Snaps once within half a pixel, so the ease ends instead of creeping forever.
        if (Math.abs(scrollTarget - scroll) < 0.5) scroll = scrollTarget;
        positionContent();
        // Reset buttons light up only for unlocked settings that differ from their defaults,
        // checked every frame.
        for (Slot slot : slots) {
            if (slot.reset != null && slot.row instanceof SettingsPages.Setting<?> s) {
                slot.reset.active = !slot.locked && !s.isDefault();
            }
        }

        // Title and the last action's status.
        Component notice = notice();
        // The title moves up from 11 to 5 to make room for the notice line at 17.
        int titleY = notice == null ? 11 : 5;
        g.drawString(font, title, MARGIN, titleY, 0xFFFFFF);
        if (status != null && search != null) {
            int x = MARGIN + font.width(title) + 10;
            // The status is cut to fit between the title and the search box.
            g.drawString(font, ellipsize(status.getString(), search.getX() - MARGIN - x), x, titleY, statusColor);
        }
        if (notice != null && search != null) {
            // Orange when the values are governed for a player who is not an operator, blue
            // otherwise.
            g.drawString(font, ellipsize(notice.getString(), search.getX() - MARGIN - 8), MARGIN, 17,
                    ServerValues.governed() && !ServerValues.operator() ? 0xFFB060 : 0x8FA8FF);
        }

        // Dark panels behind the sidebar and the rows.
        g.fill(MARGIN - 2, TOP - 2, MARGIN + sideW + 2, listBottom + 2, 0x50000000);
        g.fill(listX - 2, TOP - 2, barX() + SCROLLBAR + 2, listBottom + 2, 0x50000000);

        // Rows are drawn before the panel, the presets label and the screen widgets, so the tabs,
        // footer and tooltips go over them.
        renderList(g, mouseX, mouseY, partialTick);

        if (previewLayout) renderPreviewPanel(g, partialTick);

        if (presetsLabel) {
            g.drawString(font, Component.translatable("visceral.settings.presets"),
                    MARGIN, height - 19, 0xA0A0A0);
        }
        Screens.widgets(this, g, mouseX, mouseY, partialTick);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A dragged thumb does not also light rows under the pointer.
        boolean over = inList(mouseX, mouseY) && !draggingBar;
        // A pointer moved far off keeps the row widgets from showing hover when the pointer is
        // outside the list or dragging the bar.
        int mx = over ? mouseX : -10_000;
        int my = over ? mouseY : -10_000;
        int off = (int) Math.round(scroll);
        // Clips drawing to the rows, from listX - 2 to the bar and from TOP to listBottom.
        g.enableScissor(listX - 2, TOP, barX(), listBottom);
        List<FormattedCharSequence> tip = null;
        for (Slot slot : slots) {
            int y = TOP + slot.y - off;
            int h = slot.row.height();
            // Rows wholly outside the view are skipped, and their widgets are not rendered either.
            if (y + h <= TOP || y >= listBottom) continue; // off-screen

            if (slot.row instanceof SettingsPages.Header) {
                g.drawString(font, slot.row.label(), listX + 2, y + 5, 0xFFD27F);
                g.fill(listX + 2, y + 14, listX + listW, y + 15, 0x40FFD27F);
                continue;
            }
            if (slot.row instanceof SettingsPages.Note) {
                // Notes wrap to the list width, at least 40, with at most three lines drawn beside
                // a thin gold rule.
                List<FormattedCharSequence> lines = font.split(slot.row.label(), Math.max(40, listW - 8));
                g.fill(listX + 2, y + 2, listX + 3, y + h - 4, 0x60FFD27F);
                for (int i = 0; i < Math.min(3, lines.size()); i++) {
                    g.drawString(font, lines.get(i), listX + 8, y + 4 + i * 10, 0xE0E0E0);
                }
                continue;
            }

            // Labels get the row's left until the controls begin; full-width
            // custom rows have no label.
            int labelRight = slot.widgets.isEmpty() ? listX + listW : slot.widgets.get(0).getX() - 4;
            if (slot.row instanceof SettingsPages.Custom c && c.full()) labelRight = listX;
            // A locked row draws its label in gray on top, with the holder's name in orange
            // beneath it.
            if (labelRight > listX && slot.locked) {
                // A locked row says who holds its value under the label.
                g.drawString(font, ellipsize(slot.row.label().getString(), labelRight - listX - 4), listX + 2, y + 1, 0x909090);
                g.drawString(font, ellipsize(Component.translatable(lockedKey()).getString(), labelRight - listX - 4),
                        listX + 2, y + 11, 0xFFB060, false);
                if (mx >= listX && mx < labelRight && my >= y && my < y + h) tip = rowTip(slot);
            } else if (labelRight > listX) {
                int tagW = 0;
                // For server settings the tag takes the label's right end, and tagW shrinks the
                // label's space to match.
                if (slot.row instanceof SettingsPages.Setting<?> s && s.server) {
                    // A tag beside the label marks server settings.
                    Component tag = Component.translatable("visceral.settings.server");
                    tagW = font.width(tag) + 6;
                    int tx = labelRight - tagW + 2;
                    g.fill(tx - 2, y + 4, labelRight - 2, y + 16, 0x60203040);
                    g.drawString(font, tag, tx, y + 6, 0x8FA8FF, false);
                }
                g.drawString(font, ellipsize(slot.row.label().getString(), labelRight - listX - 4 - tagW), listX + 2, y + 6, 0xFFFFFF);
                // The row tooltip comes from hovering the label, not the control, which carries
                // its own.
                if (mx >= listX && mx < labelRight && my >= y && my < y + h) tip = rowTip(slot);
            }
            // Widgets are drawn here with the adjusted pointer, inside the scissor.
            for (AbstractWidget w : slot.widgets) w.render(g, mx, my, partialTick);
        }

        // With no rows, a page notice or a no-results line naming the trimmed query is centred in
        // the list.
        if (slots.isEmpty()) {
            Component none = query.isBlank()
                    ? Component.translatable("visceral.settings.empty_page")
                    : Component.translatable("visceral.settings.no_results", query.strip());
            List<FormattedCharSequence> lines = font.split(none, Math.max(40, listW - 12));
            for (int i = 0; i < lines.size(); i++) {
                g.drawCenteredString(font, lines.get(i), listX + listW / 2, TOP + 20 + i * 10, 0xA0A0A0);
            }
        }
        g.disableScissor();

        // The bar appears only when there is somewhere to scroll.
        if (maxScroll() > 0) {
            int bx = barX();
            g.fill(bx, TOP, bx + SCROLLBAR, listBottom, 0xFF000000);
            int thumb = thumbH();
            // The thumb travels from TOP at scroll 0 to listBottom minus its length at maxScroll,
            // following the eased value.
            int ty = TOP + (int) Math.round((viewH() - thumb) * (scroll / maxScroll()));
            g.fill(bx, ty, bx + SCROLLBAR, ty + thumb, 0xFF808080);
            // A lighter inset one pixel short on the right and bottom gives the thumb its bevel.
            g.fill(bx, ty, bx + SCROLLBAR - 1, ty + thumb - 1, 0xFFC0C0C0);
        }

        // Set after the scissor is released, so the tooltip is not clipped to the list.
        if (tip != null) setTooltipForNextRenderPass(tip);
    }

    /** The translation key naming who holds a locked value. */
    private static String lockedKey() {
        // governed picks the admin wording, and any other lock the server wording.
        return ServerValues.governed() ? "visceral.settings.set_by_admin" : "visceral.settings.set_by_server";
    }

    private @Nullable List<FormattedCharSequence> rowTip(Slot slot) {
        // Joins the row's tip with a gray server note on a new line; an empty result gives null,
        // so no blank tooltip is set.
        Component tip = slot.row.tip();
        Component text = tip == null ? Component.empty() : tip.copy();
        if (slot.row instanceof SettingsPages.Setting<?> s && s.server) {
            Component note = Component.translatable(slot.locked
                    ? lockedKey() + ".tip" : "visceral.settings.server.tip").withStyle(ChatFormatting.GRAY);
            text = tip == null ? note : text.copy().append("\n").append(note);
        }
        return text.getString().isEmpty() || minecraft == null ? null : Tooltip.splitTooltip(minecraft, text);
    }

    /** Cuts the text to the width, ending it with an ellipsis. */
    private String ellipsize(String text, int width) {
        // A non-positive width gives an empty string. Otherwise the text is cut to leave room for
        // the ellipsis, which is appended only when the text did not already fit.
        if (width <= 0) return "";
        if (font.width(text) <= width) return text;
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("\u2026"))) + "\u2026";
    }

    private void renderPreviewPanel(GuiGraphics graphics, float partialTick) {
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0x50000000);
        graphics.renderOutline(panelX, panelY, panelW, panelH, 0xFF3A3A3A);

        // The inner area is inset by one pixel so the outline stays visible around the preview.
        if (inWorld()) {
            // Room for the mob cycler above and its Hit again button below.
            preview.render(graphics, panelX + 1, panelY + 22, panelW - 2, panelH - 44, partialTick);
        } else {
            // No controls without a world: the preview takes the whole panel.
            preview.render(graphics, panelX + 1, panelY + 1, panelW - 2, panelH - 2, partialTick);
        }
    }

    @Override
    public void tick() {
        // Every tick, SettingsPages ticks, both preset groups are relabelled from the live values,
        // and the preview advances only while its panel shows in a world.
        super.tick();
        SettingsPages.tick();
        updatePresets();
        updateGameplay();
        // Rebuild when operator rights change, so the locks follow.
        if (madeForOperator != ServerValues.operator()) rebuildWidgets();
        if (previewLayout && inWorld()) preview.tick(testMob);
    }

    @Override
    public void removed() {
        // The preview is discarded before saving, whichever way the screen is left.
        preview.discard();
        // Save without letting a failure escape.
        Safe.run("saving the settings", SettingsPages::flush);
        super.removed();
    }

    @Override
    public void onClose() {
        // Flushes before switching screens; removed flushes once more on the way out.
        SettingsPages.flush();
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /** A sidebar tab that opens one settings page. */
    private final class PageTab extends AbstractButton {
        /**
         * The page this tab opens.
         */
        private final SettingsPages.Page target;

        PageTab(int x, int y, int w, int h, SettingsPages.Page target) {
            super(x, y, w, h, target.title());
            this.target = target;
        }

        private boolean chosen() {
            // No tab counts as chosen while a search is shown.
            return target == page && query.isBlank();
        }

        @Override
        public void onPress() {
            // Credits opens its own screen, given this one, without changing the stored page.
            if (target == SettingsPages.Page.CREDITS) {
                SettingsPages.flush();
                minecraft.setScreen(new CreditsScreen(VisceralConfigScreen.this));
                return;
            }
            page = target;
            // query is cleared before the box, so the responder sees equal text and does not start
            // a second rebuild.
            query = "";
            if (search != null) search.setValue("");
            scrollTarget = 0;
            scroll = 0;
            SettingsPages.flush();
            rebuildWidgets();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = getX();
            int y = getY();
            // The chosen tab is filled and outlined, a hovered one lightly filled.
            if (chosen()) {
                g.fill(x, y, x + width, y + height, 0xFF000000);
                g.renderOutline(x, y, width, height, 0xFFFFFFFF);
            } else if (isHoveredOrFocused()) {
                g.fill(x, y, x + width, y + height, 0x40FFFFFF);
            }
            // The chosen tab gets a triangle marker and the others two spaces, then the text is
            // cut to fit.
            String marker = chosen() ? "\u25B8 " : "  ";
            String text = ellipsize(marker + getMessage().getString(), width - 6);
            g.drawString(font, text, x + 3, y + (height - 8) / 2,
                    chosen() ? 0xFFFFFF : isHoveredOrFocused() ? 0xFFFFA0 : 0xB0B0B0);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrated like any button, from the page title given to the constructor.
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Footer presets, separate from GameplayPresets; their ordinals index presetButtons.
     */
    private enum Preset {LIGHT, CINEMATIC, BRUTAL}

    /** One row of the open page and its built widgets. */
    private static final class Slot {
        /**
         * y is the row's unscrolled offset from TOP. widgets and baseY are parallel lists, with
         * baseY holding each widget's y as placed.
         */
        final SettingsPages.Row row;
        final int y;
        final List<AbstractWidget> widgets = new ArrayList<>();
        final List<Integer> baseY = new ArrayList<>();
        /**
         * Both stay null for rows that are not settings; render checks reset before lighting it.
         */
        @Nullable AbstractWidget control;
        @Nullable Button reset;
        /** Whether the server holds this row's value. */
        boolean locked;

        /**
         * The slot starts empty; place adds its widgets in the order the row built them.
         */
        Slot(SettingsPages.Row row, int y) {
            this.row = row;
            this.y = y;
        }
    }
}
