/*
 * Builds the mob and weapon lists from the game registries once per opening and edits a copy of
 * the locally stored adjustments. After every change, edit() pushes that copy to the runtime
 * table, so the preview and the hit test reflect it before anything is written. Layout is rebuilt
 * often: init() places the top bar, the footer and then the panel for the selected entry, and any
 * change to which widgets exist or where they sit (selection, mode, scroll, review toggle, test
 * view) calls rebuildWidgets(), which reruns init(). Mode, filter, search, selection and test view
 * live in static fields, so they survive both rebuilds and reopening. render() draws the list, the
 * header, then either the posed preview (whose model PoseHooks hands back for outlining and
 * clicking parts) or the test body, then the widgets. Leaving ends in close() or abandon(),
 * guarded by finished and confirming, which either save the copy or revert the runtime table
 * exactly once.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.Adjustments;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.adapt.CreatureClassifier;
import dev.tomer.visceral.adapt.PartRole;
import dev.tomer.visceral.adapt.WeaponClassifier;
import dev.tomer.visceral.adapt.WeaponKind;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.Screens;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for reviewing and overriding what auto-detection decided about mobs and weapons.
 *
 * <p>Left: every living mob type and every listed weapon, each with a status - reviewed, fallback or auto. Right: what
 * detection decided, the overrides, and either the part preview or the hit test. Bottom: presets to export and import,
 * Cancel and Save.</p>
 */
public final class AdaptScreen extends Screen {
    /**
     * Colour of success messages and of the Reviewed status tag; ERROR colours the failed-import
     * message.
     */
    private static final int SUCCESS = 0x80FF80;
    private static final int ERROR = 0xFF8080;

    /**
     * Which registry list the left column shows; find(String) searches only the current mode's
     * list, so an id selected in one mode is never found in the other.
     */
    private enum Mode { MOBS, WEAPONS }

    /**
     * Narrows the list in refilter: MODDED keeps ids outside the minecraft namespace, UNREVIEWED
     * drops reviewed entries, and UNSUPPORTED keeps only entries whose status is FALLBACK, so a
     * reviewed fallback entry drops out of it.
     */
    private enum Filter {
        ALL, MODDED, UNREVIEWED, UNSUPPORTED;

        Component label() {
            return Component.translatable("visceral.adapt.filter." + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Detected, on or off: AUTO leaves the setting to detection (stored as null). */
    private enum Tri {
        AUTO, ON, OFF;

        /**
         * Maps back to the stored form: AUTO gives null, ON true, OFF false. of() is the inverse,
         * so Tri.of(x).value() returns x unchanged for null, true and false.
         */
        @Nullable
        Boolean value() {
            return this == AUTO ? null : this == ON;
        }

        static Tri of(@Nullable Boolean b) {
            return b == null ? AUTO : b ? ON : OFF;
        }
    }

    /**
     * Tag drawn at the right of each list row and computed in status(): REVIEWED wins over
     * everything, FALLBACK marks an entry detection is unsure of, and AUTO is the rest; colour is
     * the tag's text colour.
     */
    private enum Status {
        REVIEWED(SUCCESS), FALLBACK(0xFFC040), AUTO(0x909090);

        final int colour;

        Status(int colour) {
            this.colour = colour;
        }

        Component label() {
            return Component.translatable("visceral.adapt.status." + name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Static, so the mode, filter, search text, selected id and test view survive closing and
     * reopening the screen, and rebuildWidgets(), which reruns init(), reads them back.
     */
    private static Mode mode = Mode.MOBS;
    private static Filter filter = Filter.ALL;
    private static String search = "";
    @Nullable
    private static String selected;
    private static boolean testView;

    /**
     * Screen shown again by close(); may be null.
     */
    @Nullable
    private final Screen parent;
    /**
     * Session copy that the controls edit; edit() applies it to the runtime table after each
     * change, and close() either saves it or reverts the table.
     */
    private final Adjustments working;
    /**
     * dirty means edits since the last save; saved means save() ran at least once this session.
     * Together they decide in close() and abandon() whether the runtime table must be reverted.
     */
    private boolean dirty;
    private boolean saved;
    /** Finished (saved or cancelled): running the screen's own teardown again would take back the live edits after Save. */
    private boolean finished;
    /** The discard question is up: leaving has started elsewhere, so teardown must not run a second time. */
    private boolean confirming;
    @Nullable
    private Component status;
    private int statusColor = SUCCESS;

    /**
     * One list row: mob rows carry a type and no item, weapon rows an item and no type, and the
     * rest of the screen tells them apart by which of the two is non-null. modded is true when the
     * id's namespace is not minecraft.
     */
    private record Entry(String id, Component name, boolean modded,
                         @Nullable EntityType<?> type, @Nullable Item item) {
    }

    private final List<Entry> mobs = new ArrayList<>();
    private final List<Entry> weapons = new ArrayList<>();
    /**
     * The filtered view of mobs or weapons that the list draws and that clicks index into; only
     * refilter() replaces it, and it is never edited in place.
     */
    private List<Entry> shown = new ArrayList<>();

    /**
     * Pixel scroll offsets of the list and of the right panel; they are clamped to the content
     * height in refilter, mouseScrolled and scrollPanel.
     */
    private int listScroll;
    private int panelScroll;
    /** The panel can grow taller than the window on small ones; the wheel scrolls it rather than cutting it off. */
    private int panelMax;
    /**
     * Rectangles of the list, the panel and the preview view, computed in init() and initPanel()
     * and reused by render and the mouse handlers for hit tests.
     */
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    /**
     * Two or three header lines of 11 px above the panel controls; the third is the
     * fallback-reason line, which drawHeader draws only for mobs that have one.
     */
    private int headerLines;
    /** Where the blood box's label is drawn. */
    private int bloodLabelX;
    /**
     * Stays -1 unless a mob panel placed the blood box, so render draws no label for weapons or an
     * empty panel.
     */
    private int bloodLabelY = -1;
    /** Header lines above the part material and part role sections, with the Y positions recorded while building the
     *  panel. */
    private final List<Integer> partHeaderY = new ArrayList<>();
    private final List<Component> partHeaders = new ArrayList<>();
    private int partHeaderX;

    /**
     * Cap on the role buttons partRoles builds for one model, which keeps the panel height and
     * widget count bounded on models with many parts.
     */
    private static final int MOST_LISTED_PARTS = 80;

    /**
     * Entity built for the parts preview and reused across frames; previewType records which type
     * it was built for, so a new one is made only when the selection changes type.
     */
    @Nullable
    private LivingEntity previewMob;
    @Nullable
    private EntityType<?> previewType;

    /**
     * Hit-test body: testHit starts a test, tick advances it, render draws it, and close or
     * abandon discards it.
     */
    private final PreviewBody test = new PreviewBody();
    /** The generic target a WEAPON is tested against: a weapon has no type of its own. */
    private EntityType<?> testTarget = EntityType.ZOMBIE;
    /**
     * Preset names read from the store in the constructor and refreshed after an export; preset is
     * the one the footer picker shows and Import reads, and it is null when there are none.
     */
    private final List<String> presetNames = new ArrayList<>();
    @Nullable
    private String preset;
    /**
     * Height in pixels of one list row; it is also the unit for list scroll, row hit tests and the
     * panel's wheel step.
     */
    private static final int ROW = 20;
    /**
     * Part under the cursor in the preview, recomputed on every frame by outlineParts;
     * mouseClicked acts on the value from the last drawn frame.
     */
    @Nullable private Object hovered;

    public AdaptScreen(@Nullable Screen parent) {
        super(Component.translatable("visceral.adapt.title"));
        this.parent = parent;
        // A copy: Cancel throws the session away, Save writes it.
        working = AdjustmentStore.local().copy();

        // A type is listed when it has default attributes or was seen living; the player type is
        // always left out.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            boolean living;
            try {
                living = DefaultAttributes.hasSupplier(type) || AutoDetect.seenLiving(type);
            } catch (RuntimeException e) {
                continue; // a type some mod broke: leave it out rather than the whole list
            }
            if (!living || type == EntityType.PLAYER) continue;
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            mobs.add(new Entry(id.toString(), type.getDescription(),
                    !id.getNamespace().equals("minecraft"), type, null));
        }
        // Items are listed only when the classifier accepts the guess together with the item's
        // facts.
        for (Item item : BuiltInRegistries.ITEM) {
            WeaponClassifier.Guess g = AutoDetect.weapon(item);
            if (!WeaponClassifier.listed(g, AutoDetect.facts(item))) continue;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            weapons.add(new Entry(id.toString(), new ItemStack(item).getHoverName(),
                    !id.getNamespace().equals("minecraft"), null, item));
        }
        // Sorting by the full id string groups entries by namespace: all minecraft: ids sit
        // together, then each other namespace.
        mobs.sort((a, b) -> a.id.compareTo(b.id));
        weapons.sort((a, b) -> a.id.compareTo(b.id));

        presetNames.addAll(AdjustmentStore.presets());
        // The picker starts on the first preset, or none when the store has none.
        preset = presetNames.isEmpty() ? null : presetNames.get(0);
    }

    /** Opens with the given mob selected and scrolled into view, if it is listed. */
    public AdaptScreen(@Nullable Screen parent, String mobId) {
        // The base constructor fills the lists; the rest runs only if the id is among the mobs,
        // otherwise the static view state is left as it was.
        this(parent);
        if (find(mobs, mobId) == null) return;
        // Resetting mode, filter and search guarantees the target row is in the shown list, and
        // the panel starts at its top.
        mode = Mode.MOBS;
        filter = Filter.ALL;
        search = "";
        selected = mobId;
        testView = false;
        panelScroll = 0;
        // The row index comes from the sorted mob list, which matches what refilter will show
        // under ALL with no search. The scroll puts the row two rows below the top: row 5 gives
        // 5*20-40 = 60, while rows 0 to 2 give 0.
        int row = 0;
        for (Entry e : mobs) {
            if (e.id.equals(mobId)) break;
            row++;
        }
        listScroll = Math.max(0, row * ROW - 40);
    }

    /** The id of the living, non-player mob under the crosshair (the whole mob for a multipart one), or null. */
    @Nullable
    public static String aimedMob() {
        Minecraft mc = Minecraft.getInstance();
        Entity e = mc.crosshairPickEntity;
        // A multipart piece resolves to its whole entity through the platform service; a null
        // parent leaves e as it was.
        Entity whole = e == null ? null : Platform.services().partParent(e);
        if (whole != null) e = whole;
        if (!(e instanceof LivingEntity) || e instanceof Player) return null;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        // Null when the type has no registry key.
        return id == null ? null : id.toString();
    }

    @Nullable
    private static Entry find(List<Entry> in, String id) {
        for (Entry e : in) if (e.id.equals(id)) return e;
        return null;
    }

    @Override
    protected void init() {
        // Top bar at y = 22, under the title: the two mode buttons, the search box and the filter
        // cycle.
        int pad = 8;
        int y = 22;

        // Two modes as top-level buttons; the active mode's button is disabled.
        addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.mobs"),
                        b -> switchMode(Mode.MOBS))
                .bounds(pad, y, 56, 20).build()).active = mode != Mode.MOBS;
        addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.weapons"),
                        b -> switchMode(Mode.WEAPONS))
                .bounds(pad + 60, y, 64, 20).build()).active = mode != Mode.WEAPONS;

        // The filter takes a sixth of the width, clamped to 80..110, and the search box takes what
        // is left. At width 600 the filter is 100 px and the search box 600-136-100-8-4 = 352 px.
        int filterW = Math.min(110, Math.max(80, width / 6));
        int searchX = pad + 128;
        int searchW = Math.max(60, width - searchX - filterW - pad - 4);
        EditBox box = new EditBox(font, searchX, y, searchW, 20,
                Component.translatable("visceral.settings.search"));
        box.setHint(Component.translatable("visceral.settings.search.hint").withStyle(ChatFormatting.DARK_GRAY));
        box.setValue(search);
        // Every keystroke stores the text in the static search (so a rebuild keeps it), returns
        // the list to its top and reruns the filter.
        box.setResponder(s -> {
            search = s;
            listScroll = 0;
            refilter();
        });
        addRenderableWidget(box);
        addRenderableWidget(CycleButton.builder(Filter::label).withValues((Filter[]) Filter.values())
                .withInitialValue(filter)
                .withTooltip(f -> Tooltip.create(Component.translatable("visceral.adapt.filter.tip")))
                .displayOnlyValue()
                .create(width - pad - filterW, y, filterW, 20,
                        Component.translatable("visceral.adapt.filter"),
                        (b, v) -> {
                            filter = v;
                            listScroll = 0;
                            refilter();
                        }));

        listX = pad;
        listY = y + 26;
        // The list takes 40% of the width within 150..240 px (240 at width 600, 150 at width 300),
        // and the panel fills the rest. Both leave 40 px at the bottom for the status line and the
        // footer.
        listW = Math.max(150, Math.min(240, (int) (width * 0.40)));
        listH = height - listY - 40;
        panelX = listX + listW + 8;
        panelY = listY;
        panelW = width - panelX - pad;
        panelH = listH;

        // Order matters: the filter runs before the panel reads any status, and the footer is
        // added before the panel. first records the child count at that point, so scrollPanel
        // moves and hides only the panel's widgets, never the top bar or footer.
        refilter();
        initFooter();
        int first = children().size();
        initPanel();
        scrollPanel(first);
    }

    private void switchMode(Mode m) {
        // The old id is cleared because it is not in the other list; rebuildWidgets reruns init,
        // so the mode buttons swap which one is disabled.
        if (mode == m) return;
        mode = m;
        selected = null;
        listScroll = 0;
        panelScroll = 0;
        rebuildWidgets();
    }

    private void initFooter() {
        // Footer row 24 px above the bottom: Export at the left, then the preset picker and Import
        // when presets exist, then Cancel and Save against the right edge.
        int y = height - 24;
        int x = 8;

        addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.export"),
                        b -> exportPreset())
                .tooltip(Tooltip.create(Component.translatable("visceral.adapt.export.tip")))
                .bounds(x, y, 90, 20).build());
        x += 94;

        int buttonW = 64;
        int saveX = width - 8 - buttonW;
        int cancelX = saveX - 4 - buttonW;
        if (!presetNames.isEmpty()) {
            // The picker gets what remains between Export and Cancel after room for the 56 px
            // Import button and two 4 px gaps, clamped to 60..150.
            int pickW = Math.max(60, Math.min(150, cancelX - 4 - 56 - 4 - x));
            addRenderableWidget(CycleButton.builder(Component::literal)
                    .withValues(presetNames)
                    .withInitialValue(preset != null ? preset : presetNames.get(0))
                    .create(x, y, pickW, 20, Component.translatable("visceral.adapt.preset"),
                            (b, v) -> preset = v));
            x += pickW + 4;
            addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.import"),
                            b -> importPreset())
                    .tooltip(Tooltip.create(Component.translatable("visceral.adapt.import.tip")))
                    .bounds(x, y, 56, 20).build());
        }

        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> cancel())
                .tooltip(Tooltip.create(Component.translatable("visceral.adapt.cancel.tip")))
                .bounds(cancelX, y, buttonW, 20).build());
        // Save goes through close(true); Cancel goes through cancel(), which asks first when there
        // are unsaved edits.
        addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.save"), b -> close(true))
                .tooltip(Tooltip.create(Component.translatable("visceral.adapt.save.tip")))
                .bounds(saveX, y, buttonW, 20).build());
    }

    private void initPanel() {
        // The per-build layout records are reset first, so an empty selection leaves no stale
        // header or blood label for render to draw.
        headerLines = 0;
        bloodLabelY = -1;
        partHeaderY.clear();
        partHeaders.clear();
        Entry e = find(selected);
        if (e == null) return;
        // Three header lines when the mob has a fallback reason, otherwise two; weapons always get
        // two.
        headerLines = e.type != null && MobSupport.current().fallbackReason(e.type) != null ? 3 : 2;

        // The header lines scroll with the page.
        int top = panelY + headerLines * 11 + 4 - panelScroll;
        // Wide panels put the parts view left and the controls right; on small windows the parts stay on top and the
        // controls below (scrolling, when they must).
        boolean wide = panelW >= 270;
        // With two header lines, top is panelY + 26 - panelScroll (11 px per line plus a 4 px
        // gap). In the wide layout viewH adds panelScroll back, so the view keeps its height while
        // the panel scrolls; for example, panelW 300 gives viewW = min(180, 132) = 132.
        int ctrlX, ctrlW;
        if (wide) {
            viewW = Math.min(180, (int) (panelW * 0.44));
            viewX = panelX;
            viewY = top;
            viewH = Math.max(80, panelY + panelH - top - 24 + panelScroll);
            ctrlX = panelX + viewW + 6;
            ctrlW = panelW - viewW - 6;
        } else {
            viewX = panelX;
            viewW = panelW;
            viewY = top;
            viewH = 100;
            ctrlX = panelX;
            ctrlW = panelW;
        }

        // vy is the button row just under the view. The parts/test toggle exists only for mobs,
        // because weapon entries always show the test view.
        int vy = viewY + viewH + 2;
        if (e.type != null) {
            addRenderableWidget(Button.builder(Component.translatable(testView
                            ? "visceral.adapt.show_parts" : "visceral.adapt.test_hits"),
                    b -> {
                        testView = !testView;
                        rebuildWidgets();
                    }).bounds(viewX, vy, Math.min(viewW, 90), 20).build());
        }
        if (testView || e.item != null) {
            // The test buttons sit right of the 90 px toggle for mobs, or at the view's left edge
            // for weapons. Each takes a third of what is left, but at least 36 px: a 132 px view
            // leaves (132-92-4)/3 = 12, so 36 is used.
            int bx = e.type != null ? viewX + Math.min(viewW, 90) + 2 : viewX;
            int bw = Math.max(36, (viewX + viewW - bx - 4) / 3);
            if (bx + bw * 3 + 4 > viewX + viewW && !wide) bw = 36;
            addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.test.cut"),
                    b -> testHit(PreviewBody.Test.CUT)).bounds(bx, vy, bw, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.test.stab"),
                    b -> testHit(PreviewBody.Test.STAB)).bounds(bx + bw + 2, vy, bw, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.test.shot"),
                    b -> testHit(PreviewBody.Test.SHOT)).bounds(bx + 2 * (bw + 2), vy, bw, 20).build());
        }
        // Wide panels start the controls level with the view; narrow ones stack them under the
        // button row.
        int cy = wide ? top : vy + 24;

        if (e.type != null) initMob(e, ctrlX, ctrlW, cy);
        else initWeapon(e, ctrlX, ctrlW, cy);
    }

    private void initMob(Entry e, int x, int w, int y) {
        EntityType<?> type = e.type;
        // Creates the record on first view, so just opening a mob's panel adds an empty Mob to the
        // working set without marking the session dirty.
        Adjustments.Mob m = working.mobs.computeIfAbsent(e.id, k -> new Adjustments.Mob());

        // The detected material, shown as the label of the picker's empty choice.
        String detected = Materials.detectedMaterial(type, true);
        // The picker offers only the materials that exist; the empty entry means "as detected".
        List<String> materials = new ArrayList<>();
        materials.add("");
        materials.addAll(Materials.materialIds(true));
        Component materialTip = Component.translatable("visceral.adapt.material.tip");
        if (AdjustmentStore.serverDecides()) {
            // The GUI says so before you press Save and find out.
            materialTip = materialTip.copy().append(" ")
                    .append(Component.translatable("visceral.adapt.server_decides"));
        }
        final Component tip = materialTip;
        // The empty choice stores null, which leaves the material to detection.
        addRenderableWidget(CycleButton.builder((String s) -> s.isEmpty()
                        ? Component.translatable("visceral.adapt.detected_as", detected)
                        : Component.literal(s))
                .withValues(materials)
                .withInitialValue(m.material == null ? "" : m.material)
                .withTooltip(s -> Tooltip.create(tip))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.material"),
                        (b, v) -> edit(() -> m.material = v.isEmpty() ? null : v)));
        y += 22;

        Component bloodLabel = Component.translatable("visceral.adapt.blood");
        int labelW = font.width(bloodLabel) + 8;
        // render draws the label at bloodLabelX/Y, so the box starts after the label's width plus
        // 8 and leaves 24 px at the right, with a 50 px minimum width.
        EditBox blood = new EditBox(font, x + labelW, y, Math.max(50, w - labelW - 24), 20, bloodLabel);
        // Seven characters fit the #RRGGBB form the stored value is shown in; 0xFF0000, for
        // example, is shown as #FF0000.
        blood.setMaxLength(7);
        blood.setHint(Component.translatable("visceral.adapt.detected").withStyle(ChatFormatting.DARK_GRAY));
        blood.setValue(m.blood == null ? "" : String.format(java.util.Locale.ROOT, "#%06X", m.blood));
        blood.setTooltip(Tooltip.create(Component.translatable("visceral.adapt.blood.tip")));
        // A blank box stores null (detected); any other text goes through parseColor on each
        // keystroke.
        blood.setResponder(s -> edit(() -> m.blood = s.isBlank() ? null : Adjustments.parseColor(s)));
        addRenderableWidget(blood);
        bloodLabelX = x;
        bloodLabelY = y;
        y += 22;

        addRenderableWidget(CycleButton.builder((Tri t) -> t == Tri.AUTO
                        ? Component.translatable("visceral.adapt.detected")
                        : t == Tri.ON ? CommonComponents.GUI_YES : CommonComponents.GUI_NO)
                .withValues(Tri.values())
                .withInitialValue(Tri.of(m.limbLoss))
                .withTooltip(t -> Tooltip.create(Component.translatable("visceral.adapt.limb_loss.tip")))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.limb_loss"),
                        (b, v) -> edit(() -> m.limbLoss = v.value())));
        y += 22;

        addRenderableWidget(CycleButton.builder((Tri t) -> t == Tri.AUTO
                        ? Component.translatable("visceral.adapt.detected")
                        : t == Tri.ON ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF)
                .withValues(Tri.values())
                .withInitialValue(Tri.of(m.ragdoll))
                .withTooltip(t -> Tooltip.create(Component.translatable("visceral.adapt.ragdoll.tip")))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.ragdoll"),
                        (b, v) -> edit(() -> m.ragdoll = v.value())));
        y += 22;

        // Stiffness starts at 1.0 when there is no override. A value within 0.02 of 1.0 is stored
        // as null, so 1.01 counts as no override while 1.05 is kept.
        addRenderableWidget(new Slider(x, y, w, 20, "visceral.adapt.stiffness", 0.25, 3.0,
                m.stiffness == null ? 1.0 : m.stiffness,
                v -> edit(() -> m.stiffness = Math.abs(v - 1.0) < 0.02 ? null : v)));
        y += 22;

        // A weight multiplier: the neutral value is the detected weight, and the label shows the resulting mass in
        // kilograms next to the multiplier.
        double detectedWeight = e.type == null ? 0.702 : dev.tomer.visceral.hit.MobGrabs.detectedWeight(e.type);
        // The same snap to null around 1.0 as stiffness applies here. The label formats the
        // resulting mass, so at x2.00 it shows the kilograms of twice the detected weight.
        Slider weight = new Slider(x, y, w, 20, "visceral.adapt.weight", 0.25, 4.0,
                m.weight == null ? 1.0 : m.weight,
                v -> edit(() -> m.weight = Math.abs(v - 1.0) < 0.02 ? null : v),
                v -> String.format(java.util.Locale.ROOT, "%.0f kg (x%.2f)",
                        dev.tomer.visceral.hit.BodyWeight.kilograms(detectedWeight * v), v));
        weight.setTooltip(Tooltip.create(Component.translatable("visceral.adapt.weight.tip",
                String.format(java.util.Locale.ROOT, "%.0f",
                        dev.tomer.visceral.hit.BodyWeight.kilograms(detectedWeight)))));
        addRenderableWidget(weight);
        y += 22;

        // Off stores null rather than false, so only an explicit true is ever kept.
        addRenderableWidget(CycleButton.onOffBuilder(Boolean.TRUE.equals(m.ownDeath))
                .withTooltip(b -> Tooltip.create(Component.translatable("visceral.adapt.own_death.tip")))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.own_death"),
                        (b, v) -> edit(() -> m.ownDeath = v ? Boolean.TRUE : null)));
        y += 22;

        // The Reviewed/Reset row comes next, then the per-region materials, then the part roles 4
        // px lower; each section advances y by 22 px per row.
        saveRow(e, x, w, y);
        y += 26;
        y = partMaterials(m, x, w, y, tip);
        partRoles(e, m, x, w, y + 4);
    }

    /** Material per body region of this creature, under a header line of its own. */
    private int partMaterials(Adjustments.Mob m, int x, int w, int y, Component materialTip) {
        // Records the header position for render, which draws the header only while its row lies
        // inside the panel.
        partHeaderX = x;
        partHeaderY.add(y);
        partHeaders.add(Component.translatable("visceral.adapt.part_materials"));
        y += 12;
        List<String> materials = new ArrayList<>();
        materials.add("");
        materials.addAll(Materials.materialIds(true));
        for (String region : Adjustments.REGIONS) {
            String now = m.partMaterials.get(region);
            // A stored material missing from the known ids is appended, so the button's initial
            // value is one of its offered values. The list is shared, so later regions offer that
            // material too.
            if (now != null && !materials.contains(now)) materials.add(now);
            addRenderableWidget(CycleButton.builder((String s) -> s.isEmpty()
                            ? Component.translatable("visceral.adapt.part_material.same")
                            : Component.literal(s))
                    .withValues(materials)
                    .withInitialValue(now == null ? "" : now)
                    .withTooltip(s -> Tooltip.create(Component.translatable(
                            "visceral.adapt.part_material.tip").copy()
                            .append(" ").append(materialTip)))
                    .create(x, y, w, 20, Component.translatable("visceral.adapt.region." + region),
                            (b, v) -> edit(() -> {
                                // The empty choice removes the region's entry, which leaves that
                                // region to follow the creature's material.
                                if (v.isEmpty()) m.partMaterials.remove(region);
                                else m.partMaterials.put(region, v);
                            })));
            y += 22;
        }
        return y;
    }

    /** Roles per part of the mob renderer's model, under a header line of its own. */
    private void partRoles(Entry e, Adjustments.Mob m, int x, int w, int y) {
        // Model read from the renderer. When it is null, only the no-parts header is added.
        PoseModel info = modelOf(e.type);
        // Always announce the section: when there are no parts to paint, silence would look like a missing page.
        partHeaderY.add(y);
        partHeaders.add(Component.translatable(info == null
                ? "visceral.adapt.parts.none" : "visceral.adapt.parts"));
        if (info == null) return;
        y += 12;
        // Detection's roles for this model; a part it gives no role is shown as ATTACHED.
        ModelRoles.Classified detected = ModelRoles.of(info);

        List<String> roles = new ArrayList<>();
        roles.add("");
        for (PartRole r : PartRole.values()) roles.add(r.id());

        // List at most MOST_LISTED_PARTS parts.
        int listed = 0;
        for (Object p : info.all) {
            // listed is counted before the check, so parts 0 to 79 get a button and the 81st and
            // later are skipped.
            if (listed++ >= MOST_LISTED_PARTS) break;
            // The path is the key the override is stored under in m.parts.
            String path = ModelRoles.pathOf(info, p);
            PartRole found = detected.role(p) != null ? detected.role(p) : PartRole.ATTACHED;
            PartRole set = m.parts.get(path);
            // The label is the part path cut to half the width (at least 30 px), with the full
            // path in the tooltip; the empty choice shows what detection found.
            addRenderableWidget(CycleButton.builder((String s) -> s.isEmpty()
                            ? Component.translatable("visceral.adapt.detected_as",
                            Component.translatable("visceral.adapt.role." + found.id()))
                            : Component.translatable("visceral.adapt.role." + s))
                    .withValues(roles)
                    .withInitialValue(set == null ? "" : set.id())
                    .withTooltip(s -> Tooltip.create(Component.translatable(
                            "visceral.adapt.part_role.tip", path)))
                    .create(x, y, w, 20, Component.literal(ellipsize(path, Math.max(30, w / 2))),
                            (b, v) -> edit(() -> {
                                // A null from byId removes the override; any role found is stored
                                // under the path.
                                PartRole r = PartRole.byId(v);
                                if (r == null) m.parts.remove(path);
                                else m.parts.put(path, r);
                            })));
            y += 22;
        }
    }

    private void initWeapon(Entry e, int x, int w, int y) {
        Item item = e.item;
        // As with mobs, viewing a weapon creates its record in the working set.
        Adjustments.Weapon a = working.weapons.computeIfAbsent(e.id, k -> new Adjustments.Weapon());
        WeaponClassifier.Guess g = AutoDetect.weapon(item);

        List<String> kinds = new ArrayList<>();
        kinds.add("");
        for (WeaponKind k : WeaponKind.values()) kinds.add(k.id());
        // The empty choice shows the detected kind's label and stands for no override.
        addRenderableWidget(CycleButton.builder((String s) -> s.isEmpty()
                        ? Component.translatable("visceral.adapt.detected_as", g.kind().label())
                        : Component.literal(WeaponKind.byId(s).label()))
                .withValues(kinds)
                .withInitialValue(a.kind == null ? "" : a.kind.id())
                .withTooltip(s -> Tooltip.create(Component.translatable("visceral.adapt.kind.tip")))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.kind"),
                        (b, v) -> edit(() -> a.kind = WeaponKind.byId(v))));
        y += 22;

        List<String> cuts = new ArrayList<>();
        cuts.add("");
        for (WeaponKind.Cut c : WeaponKind.Cut.values()) cuts.add(c.id());
        addRenderableWidget(CycleButton.builder((String s) -> s.isEmpty()
                        ? Component.translatable("visceral.adapt.by_kind")
                        : Component.literal(s))
                .withValues(cuts)
                .withInitialValue(a.cut == null ? "" : a.cut.id())
                .withTooltip(s -> Tooltip.create(Component.translatable("visceral.adapt.cut.tip")))
                .create(x, y, w, 20, Component.translatable("visceral.adapt.cut"),
                        (b, v) -> edit(() -> a.cut = WeaponKind.Cut.byId(v))));
        y += 22;

        // The edge slider starts at the detected edge quality and stores every move as it is, with
        // no snap back to null.
        addRenderableWidget(new Slider(x, y, w, 20, "visceral.adapt.edge", 0.0, 1.0,
                a.edge == null ? detectedEdge(item) : a.edge, v -> edit(() -> a.edge = v)));
        y += 22;

        // Power uses the same snap to null within 0.02 of 1.0 as stiffness.
        addRenderableWidget(new Slider(x, y, w, 20, "visceral.adapt.power", 0.25, 3.0,
                a.power == null ? 1.0 : a.power,
                v -> edit(() -> a.power = Math.abs(v - 1.0) < 0.02 ? null : v)));
        y += 22;

        // Reach in blocks; without an override it starts at the kind's blade length, or 1 when the kind has none.
        WeaponKind kind = a.kind != null ? a.kind : g.kind();
        // Reach starts at the override if any, else the blade length of the overriding or detected
        // kind, else 1.0; a kind whose blade length is 0 starts at 1.
        double reach = a.reach != null ? a.reach
                : kind.bladeLength() > 0 ? kind.bladeLength() : 1.0;
        addRenderableWidget(new Slider(x, y, w, 20, "visceral.adapt.reach", 0.3, 3.0, reach,
                v -> edit(() -> a.reach = v)));
        y += 22;

        // The mob the weapon is tested against.
        addRenderableWidget(CycleButton.builder((EntityType<?> t) -> t.getDescription())
                .withValues(List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.PIG,
                        EntityType.VILLAGER, EntityType.SPIDER))
                .withInitialValue(testTarget)
                .create(x, y, w, 20, Component.translatable("visceral.adapt.test_on"),
                        (b, v) -> testTarget = v));
        // Picking a test target does not mark the session dirty, because the target is not part of
        // the adjustments.
        y += 22;

        // Weapons have no part sections, so the review row is the last control.
        saveRow(e, x, w, y);
    }

    /** The Reviewed toggle and the Reset button for one entry. */
    private void saveRow(Entry e, int x, int w, int y) {
        // Two buttons split the width with a 4 px gap; the right one takes any odd pixel.
        int half = (w - 4) / 2;
        // done is read once when the row is built. The click sets the opposite value and rebuilds,
        // so the button label and the list tags refresh from the new state.
        boolean done = reviewed(e);
        addRenderableWidget(Button.builder(Component.translatable(done
                        ? "visceral.adapt.reviewed" : "visceral.adapt.mark_reviewed"),
                        b -> {
                            edit(() -> setReviewed(e, !done));
                            refilter();
                            rebuildWidgets();
                        })
                .tooltip(Tooltip.create(Component.translatable("visceral.adapt.mark_reviewed.tip")))
                .bounds(x, y, half, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("visceral.adapt.reset"),
                        b -> {
                            // Reset drops the entry's whole record, overrides and reviewed mark
                            // alike, then applies the table as edit() does.
                            if (e.type != null) working.mobs.remove(e.id);
                            else working.weapons.remove(e.id);
                            dirty = true;
                            AdjustmentStore.applyUnsaved(working);
                            rebuildWidgets();
                        })
                .tooltip(Tooltip.create(Component.translatable("visceral.adapt.reset.tip")))
                .bounds(x + half + 4, y, w - half - 4, 20).build());
    }

    /** Hides the panel widgets from {@code first} on that lie outside the panel, and records how far it can scroll. */
    private void scrollPanel(int first) {
        // bottom adds panelScroll back to get the content's unscrolled bottom: content ending at y
        // 500 with the panel bottom at 400 gives panelMax 100. A widget even partly outside the
        // panel is hidden whole.
        int bottom = 0;
        for (int i = first; i < children().size(); i++) {
            if (!(children().get(i) instanceof AbstractWidget w)) continue;
            bottom = Math.max(bottom, w.getY() + w.getHeight() + panelScroll);
            w.visible = w.getY() >= panelY && w.getY() + w.getHeight() <= panelY + panelH;
        }
        panelMax = Math.max(0, bottom - (panelY + panelH));
    }

    private List<Entry> source() {
        return mode == Mode.MOBS ? mobs : weapons;
    }

    private void refilter() {
        // The search matches the id or the shown name, trimmed and case-insensitive, so "zom"
        // keeps minecraft:zombie.
        String s = search.trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : source()) {
            if (filter == Filter.MODDED && !e.modded) continue;
            if (filter == Filter.UNREVIEWED && reviewed(e)) continue;
            if (filter == Filter.UNSUPPORTED && status(e) != Status.FALLBACK) continue;
            if (!s.isEmpty() && !e.id.contains(s)
                    && !e.name.getString().toLowerCase(Locale.ROOT).contains(s)) continue;
            out.add(e);
        }
        shown = out;
        // Clamps the scroll to the new content: 30 rows of 20 px in a 300 px list allow at most
        // 300, and a list shorter than the view resets it to 0.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, shown.size() * ROW - listH)));
    }

    private boolean reviewed(Entry e) {
        if (e.type != null) {
            // Reads the working copy, so marks made in this session count before they are saved.
            Adjustments.Mob m = working.mob(e.id);
            return m != null && m.reviewed;
        }
        Adjustments.Weapon w = working.weapon(e.id);
        return w != null && w.reviewed;
    }

    private Status status(Entry e) {
        if (reviewed(e)) return Status.REVIEWED;
        // A mob falls back when MobSupport gives a reason for it; a weapon falls back when the
        // classifier calls its guess doubtful.
        if (e.type != null
                ? MobSupport.current().fallbackReason(e.type) != null
                : WeaponClassifier.doubtful(AutoDetect.weapon(e.item))) return Status.FALLBACK;
        return Status.AUTO;
    }

    @Nullable
    private Entry find(@Nullable String id) {
        if (id == null) return null;
        for (Entry e : source()) if (e.id.equals(id)) return e;
        return null;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The row comes from the click height plus the scroll: a click 45 px below the list top
        // with listScroll 20 gives (45+20)/20 = row 3. Selecting resets the panel scroll and
        // rebuilds the panel.
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            int row = (int) ((my - listY + listScroll) / ROW);
            if (row >= 0 && row < shown.size()) {
                selected = shown.get(row).id;
                panelScroll = 0;
                rebuildWidgets();
                return true;
            }
        }
        // Click a part in the preview to cycle its role; right click goes the other way.
        if (!testView && hovered != null && previewMob != null
                && mx >= viewX && mx < viewX + viewW && my >= viewY && my < viewY + viewH) {
            // Acts on hovered from the last rendered frame; button 1 (right click) steps back
            // through the roles.
            cycleRole(hovered, button == 1);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double delta) {
        if (mx >= listX && mx < listX + listW) {
            // One wheel notch moves the list three rows (60 px), clamped to the content height.
            listScroll = Math.max(0, Math.min(Math.max(0, shown.size() * ROW - listH),
                    listScroll - (int) (delta * ROW * 3)));
            return true;
        }
        // With the cursor at or right of the panel's left edge and room to scroll, each notch
        // moves the panel one row. Widgets hold their own positions, so the panel is rebuilt at
        // the new offset.
        if (mx >= panelX && panelMax > 0) {
            // The panel is taller than the window: scroll it.
            panelScroll = Math.max(0, Math.min(panelMax, panelScroll - (int) (delta * ROW)));
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, delta);
    }

    /** Every change applies to the TABLE immediately, so the preview and the tests show what you are tuning.
     *  Never saved until Save: Cancel takes everything back. */
    private void edit(Runnable change) {
        // The change runs first, so the table that is applied already holds it.
        change.run();
        dirty = true;
        // Only the runtime table; the file is written on Save.
        AdjustmentStore.applyUnsaved(working);
    }

    private void setReviewed(Entry e, boolean reviewed) {
        if (e.type != null) {
            // Creates the record when absent, so an entry can be marked reviewed without any other
            // override.
            working.mobs.computeIfAbsent(e.id, k -> new Adjustments.Mob()).reviewed = reviewed;
        } else {
            working.weapons.computeIfAbsent(e.id, k -> new Adjustments.Weapon()).reviewed = reviewed;
        }
    }

    /** Steps the role of a clicked preview part forward, or back, and stores it for the selected mob. */
    private void cycleRole(Object part, boolean back) {
        // The model info comes from the last posed render of the preview; nothing happens for
        // weapons or before a preview has been drawn.
        PoseModel info = PoseHooks.guiInfo;
        Entry e = find(selected);
        if (info == null || e == null || e.type == null) return;
        PartRole[] roles = PartRole.values();
        PartRole now = rolePreview(info, part);
        // Steps through PartRole order with wrap-around: with five roles, going back from ordinal
        // 0 gives (0+4)%5 = 4, and going forward from 4 gives 0.
        PartRole next = roles[(now.ordinal() + (back ? roles.length - 1 : 1)) % roles.length];
        Adjustments.Mob m = working.mobs.computeIfAbsent(e.id, k -> new Adjustments.Mob());
        edit(() -> m.parts.put(ModelRoles.pathOf(info, part), next));
        // The status line names the part path and its new role.
        setStatus(Component.literal(ModelRoles.pathOf(info, part) + ": " + next.label()), SUCCESS);
        rebuildWidgets();
    }

    /** The role a part currently PLAYS: your decision first, the detection second. */
    private PartRole rolePreview(PoseModel info, Object part) {
        Entry e = find(selected);
        Adjustments.Mob m = e == null ? null : working.mob(e.id);
        PartRole set = m == null ? null : m.parts.get(ModelRoles.pathOf(info, part));
        // Order of precedence: the stored override, then detection's role, then ATTACHED.
        return set != null ? set : ModelRoles.of(info).role(part) != null
                ? ModelRoles.of(info).role(part) : PartRole.ATTACHED;
    }

    private void testHit(PreviewBody.Test t) {
        Entry e = find(selected);
        if (e == null) return;
        testView = true;
        // Mobs are tested on their own type with the blade type; weapons are tested on the chosen
        // testTarget with their detected type.
        EntityType<?> target = e.type != null ? e.type : testTarget;
        WeaponType weapon = e.item != null ? AutoDetect.weaponKind(e.item, true).type() : WeaponType.BLADE;
        if (e.item != null) {
            // The TEST uses what the controls have now, not what was saved.
            Adjustments.Weapon a = working.weapon(e.id);
            // A cut override takes precedence over a kind override.
            if (a != null && a.cut != null) weapon = a.cut.melee().type();
            else if (a != null && a.kind != null) weapon = a.kind.type();
        }
        // While testView is on, render draws the result and tick keeps it running.
        test.testHit(target, t, weapon);
        rebuildWidgets();
    }

    /** The edge quality detection gives the item from its tier and damage. */
    private static double detectedEdge(Item item) {
        // Used only as the edge slider's start value when no override is stored.
        int tier = dev.tomer.visceral.hit.EdgeQuality.tierOf(item);
        return dev.tomer.visceral.hit.EdgeQuality.clean(
                (float) AutoDetect.facts(item).damage(), tier, 0, null);
    }

    private void save() {
        // Writes the working copy and marks it clean; saved tells close and abandon that the
        // runtime table now matches the store.
        AdjustmentStore.save(working);
        dirty = false;
        saved = true;
        // In an open singleplayer world, pass the saved set on through the integrated server.
        Minecraft mc = Minecraft.getInstance();
        // Without an open singleplayer world there is nothing to pass the set on to.
        if (mc.getSingleplayerServer() != null) {
            AdjustmentStore.broadcast(mc.getSingleplayerServer());
        }
        // The message differs when the store reports that the server decides and no integrated
        // server is running.
        setStatus(Component.translatable(AdjustmentStore.serverDecides() && mc.getSingleplayerServer() == null
                ? "visceral.adapt.saved.server" : "visceral.adapt.saved"), SUCCESS);
    }

    private void setStatus(Component text, int colour) {
        status = text;
        statusColor = colour;
    }

    private void exportPreset() {
        // The name carries a timestamp to the second, so exports made in different seconds get
        // different names.
        String name = "visceral-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Path file = AdjustmentStore.exportPreset(name, working);
        // The list is re-read so the picker includes the new export, which becomes the selected
        // preset.
        presetNames.clear();
        presetNames.addAll(AdjustmentStore.presets());
        preset = name;
        // The path in the message is shown relative to the game directory.
        setStatus(Component.translatable("visceral.adapt.exported",
                Minecraft.getInstance().gameDirectory.toPath().relativize(file.toAbsolutePath()).toString()),
                SUCCESS);
        rebuildWidgets();
    }

    private void importPreset() {
        if (preset == null) return;
        // A null result means the read failed, and the session is left as it was.
        Adjustments p = AdjustmentStore.readPreset(preset);
        if (p == null) {
            setStatus(Component.translatable("visceral.adapt.import_failed", preset), ERROR);
            return;
        }
        // The preset is merged into the working copy and saved at once, so Import writes to disk
        // without a separate Save and clears dirty.
        working.merge(p);
        save();
        refilter();
        rebuildWidgets();
        setStatus(Component.translatable("visceral.adapt.imported", preset, p.mobs.size(), p.weapons.size()), SUCCESS);
    }

    @Override
    public void onClose() {
        // Escape and other close requests go through the same path as the Cancel button.
        cancel();
    }

    private void cancel() {
        // With nothing unsaved, Cancel closes at once; close(false) still reverts if nothing was
        // ever saved.
        if (!dirty) {
            close(false);
            return;
        }
        // Unsaved edits: ask before throwing them away.
        confirming = true;
        // Opening the dialog calls this screen's removed(), and the confirming flag keeps that
        // call from tearing down. "Keep editing" reopens this same instance, whose init rebuilds
        // the widgets from the kept state.
        minecraft.setScreen(new ConfirmScreen(discard -> {
            confirming = false;
            if (discard) close(false);
            else minecraft.setScreen(this);
        }, Component.translatable("visceral.adapt.discard.title"),
                Component.translatable("visceral.adapt.discard.message"),
                Component.translatable("visceral.adapt.discard"),
                Component.translatable("visceral.adapt.keep_editing")) {
            /**
             * The question went away without an answer: the editor is abandoned, as Cancel would. The flag tells the
             * editor's own removed() that the teardown already happened.
             */
            @Override
            public void removed() {
                // Still true only when neither answer was given, since the answer callback clears
                // it first.
                if (AdaptScreen.this.confirming) {
                    AdaptScreen.this.confirming = false;
                    AdaptScreen.this.abandon();
                }
                super.removed();
            }
        });
    }

    /** Taken away without Save or Cancel and not waiting on the discard question: counts as Cancel. */
    @Override
    public void removed() {
        // Covers any other exit, such as a screen opened over this one: the preview hooks are
        // cleared and unsaved edits reverted.
        if (!finished && !confirming) abandon();
        super.removed();
    }

    /** Takes the preview and the unsaved edits back, as Cancel does. Runs at most once, so it cannot take back the live
     *  edits Save just wrote. */
    private void abandon() {
        // The guard makes a second call a no-op.
        if (finished) return;
        finished = true;
        // Reverts unless the runtime table already matches what was saved: after a Save with no
        // later edits, dirty is false and saved true, so nothing is reverted.
        if (dirty || !saved) AdjustmentStore.revert();
        PoseHooks.guiTarget = null;
        PoseHooks.guiInfo = null;
        test.discard();
    }

    /** @param keep true: save pending edits (Save). false: throw away the unsaved table and go back to the stored one
     *  (Cancel, and the dialog's "discard"). */
    private void close(boolean keep) {
        // finished is set before setScreen, because the removed() that setScreen calls would
        // otherwise run abandon() and revert what Save just applied.
        finished = true;
        // Save with nothing changed writes nothing; if nothing was ever saved either, it reverts,
        // which loses nothing since there were no edits.
        if (keep && dirty) save();
        else if (dirty || !saved) AdjustmentStore.revert();
        // Clears the static preview hooks that drawParts set, then drops the test body before
        // returning to the parent.
        PoseHooks.guiTarget = null;
        PoseHooks.guiInfo = null;
        test.discard();
        minecraft.setScreen(parent);
    }

    @Override
    public void tick() {
        Entry e = find(selected);
        // Advances the test only while one is running and shown: a mob in test view, or any weapon
        // entry, which is always tested on testTarget.
        if (test.testing() && (testView || (e != null && e.item != null))) {
            test.tick(e != null && e.type != null ? e.type : testTarget);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws in layers: background, title, list, then the panel content, labels and headers,
        // and widgets last, on top of everything.
        Screens.background(this, g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);

        drawList(g, mouseX, mouseY);

        Entry e = find(selected);
        if (e == null) {
            note(g, Component.translatable(mode == Mode.MOBS
                    ? "visceral.adapt.pick_mob" : "visceral.adapt.pick_weapon"),
                    panelX, panelY, panelW, panelH);
        } else {
            drawHeader(g, e);
            // Weapon entries always show the test view; mobs show it only when toggled.
            if (testView || e.item != null) {
                g.fill(viewX, viewY, viewX + viewW, viewY + viewH, 0x40000000);
                if (test.hasBody()) {
                    test.render(g, viewX, viewY, viewW, viewH, partialTick);
                } else {
                    note(g, Component.translatable("visceral.adapt.test_note",
                                    (e.type != null ? e.type : testTarget).getDescription()),
                            viewX, viewY, viewW, viewH);
                }
            } else {
                drawParts(g, e, mouseX, mouseY);
            }
        }

        if (status != null) {
            // The status line sits under the panel on the same row as the list's count.
            g.drawString(font, ellipsize(status.getString(), panelW), panelX,
                    listY + listH + 2, statusColor, false);
        }

        // The blood box has no built-in label: draw one beside it.
        if (bloodLabelY >= panelY && bloodLabelY + 20 <= panelY + panelH
                && e != null && e.type != null) {
            // Drawn only while the whole 20 px row is inside the panel, the same rule scrollPanel
            // uses to hide the box; the 6 px offset lines the text up with the box's text.
            g.drawString(font, Component.translatable("visceral.adapt.blood"),
                    bloodLabelX, bloodLabelY + 6, 0xE0E0E0, false);
        }
        // Section headers for part materials and part roles. Headers whose row scrolled off the panel stay hidden, like
        // their buttons.
        for (int i = 0; i < partHeaderY.size() && e != null && e.type != null; i++) {
            // hy was recorded at build time with the scroll already applied, so it is compared to
            // the panel edges as it is.
            int hy = partHeaderY.get(i);
            if (hy >= panelY && hy + 10 <= panelY + panelH) {
                g.drawString(font, ellipsize(partHeaders.get(i).getString(),
                                panelX + panelW - partHeaderX),
                        partHeaderX, hy + 1, 0xFFFFA0, false);
            }
        }

        Screens.widgets(this, g, mouseX, mouseY, partialTick);
    }

    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(listX - 1, listY - 1, listX + listW + 1, listY + listH + 1, 0x60000000);
        g.enableScissor(listX, listY, listX + listW, listY + listH);
        // Starts at the first row the scroll reaches and stops once a row's top passes the list
        // bottom: listScroll 65 starts at row 3, drawn 5 px above the list top and clipped.
        int first = listScroll / ROW;
        for (int i = first; i < shown.size() && i * ROW - listScroll < listH; i++) {
            Entry e = shown.get(i);
            int y = listY + i * ROW - listScroll;
            boolean sel = e.id.equals(selected);
            boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= y && mouseY < y + ROW;
            if (sel || hover) {
                g.fill(listX, y, listX + listW, y + ROW,
                        sel ? 0x80406090 : 0x40FFFFFF);
            }

            Status st = status(e);
            int tagW = statusW();
            // Name and id share the width left beside the tag; the tag is drawn against the right
            // edge, 6 px down so it sits between the two text lines.
            g.drawString(font, ellipsize(e.name.getString(), listW - 10 - tagW), listX + 3, y + 1, 0xFFFFFF, false);
            g.drawString(font, ellipsize(e.id, listW - 10 - tagW), listX + 3, y + 11,
                    e.modded ? 0x8F9FD0 : 0x808080, false);
            g.drawString(font, ellipsize(st.label().getString(), tagW), listX + listW - tagW - 3, y + 6, st.colour, false);
        }
        g.disableScissor();
        // An empty list gets a note, with its own wording under the UNSUPPORTED filter.
        if (shown.isEmpty()) {
            note(g, Component.translatable(filter == Filter.UNSUPPORTED
                            ? "visceral.adapt.none_unsupported" : "visceral.adapt.nothing"),
                    listX, listY, listW, 40);
        }
        g.drawString(font, Component.translatable("visceral.adapt.shown", shown.size()),
                listX, listY + listH + 2, 0x808080, false);
    }

    private void drawHeader(GuiGraphics g, Entry e) {
        // The header moves up with the panel scroll; each line is drawn only while it is no more
        // than 2 px above the panel top.
        int y = panelY - panelScroll;
        if (y >= panelY - 2) {
            g.drawString(font, ellipsize(e.name.getString() + "  " + e.id, panelW),
                    panelX, y, 0xFFFFFF, false);
        }

        String detected;
        if (e.type != null) {
            CreatureClassifier.Guess c = AutoDetect.creature(e.type);
            // The body plan the model was classified as, and whether it flies, ahead of the detected material.
            PoseModel info = modelOf(e.type);
            String body = "";
            if (info != null) {
                ModelRoles.Classified cl = ModelRoles.of(info);
                // The plan name is lower-cased with underscores turned into spaces, followed by ",
                // winged" for flying models, and comes before the detected material.
                body = cl.result().plan().name().toLowerCase(Locale.ROOT).replace('_', ' ')
                        + (cl.result().flying() ? ", winged" : "") + "; ";
            }
            detected = Component.translatable("visceral.adapt.detected_line",
                    body + Materials.detectedMaterial(e.type, true)
                            + (e.modded ? " (" + c.reason() + ")" : "")).getString();
        } else {
            WeaponClassifier.Guess w = AutoDetect.weapon(e.item);
            // Doubtful weapon guesses use a different message key, with the same kind and reason
            // arguments.
            detected = Component.translatable(WeaponClassifier.doubtful(w)
                            ? "visceral.adapt.detected_check" : "visceral.adapt.detected_weapon",
                    w.kind().label(), w.reason()).getString();
        }
        if (y + 11 >= panelY - 2) {
            g.drawString(font, ellipsize(detected, panelW), panelX, y + 11, 0xA0A0A0, false);
        }

        // The third line appears only for mobs with a fallback reason, matching headerLines in
        // initPanel.
        Component reason = e.type != null ? MobSupport.current().fallbackReason(e.type) : null;
        if (reason != null && y + 22 >= panelY - 2) {
            g.drawString(font, ellipsize(Component.translatable("visceral.adapt.reason", reason).getString(), panelW),
                    panelX, y + 22, Status.FALLBACK.colour, false);
        }
    }

    /** The model of the type's living renderer, read through the Citadel adapter where it applies; null when there is
     *  none or it cannot be read. */
    @Nullable
    private static PoseModel modelOf(EntityType<?> type) {
        // The dispatcher's renderers map is read reflectively by field name. An access failure or
        // any runtime exception gives null, as does a renderer that is not a LivingEntityRenderer
        // or has no model.
        Minecraft mc = Minecraft.getInstance();
        try {
            Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer> renderers;
            try {
                @SuppressWarnings("unchecked")
                Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer> read =
                        (Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer>)
                                dev.tomer.visceral.platform.ObfuscationReflectionHelper.findField(
                                                EntityRenderDispatcher.class, "renderers")
                                        .get(mc.getEntityRenderDispatcher());
                renderers = read;
            } catch (IllegalAccessException e) {
                return null;
            }
            if (!(renderers.get(type) instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?> r)
                    || r.getModel() == null) return null;
            // Citadel models go through the Citadel adapter; all others through ModelInfo.
            return dev.tomer.visceral.compat.citadel.CitadelInfo.isCitadel(r.getModel())
                    ? dev.tomer.visceral.compat.citadel.CitadelInfo.of(r.getModel())
                    : dev.tomer.visceral.client.skeleton.ModelInfo.of(r.getModel());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The selected mob in the preview, its parts outlined in the colours of their roles. */
    private void drawParts(GuiGraphics g, Entry e, int mouseX, int mouseY) {
        g.fill(viewX, viewY, viewX + viewW, viewY + viewH, 0x40000000);
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level no entity can be created, so a note is shown instead.
        if (mc.level == null) {
            note(g, Component.translatable("visceral.adapt.no_world"), viewX, viewY, viewW, viewH);
            return;
        }
        // The mob is rebuilt only when the selected type changes, and the old model info is
        // cleared so outlines are never drawn from the previous model.
        if (previewType != e.type || previewMob == null) {
            previewType = e.type;
            Entity made = null;
            try {
                made = Entities.create(e.type, mc.level);
            } catch (RuntimeException ignored) {
                // Not creatable here: the preview shows a note instead.
            }
            // Anything that is not a LivingEntity, or a failed creation, leaves previewMob null,
            // and the cannot-show note is drawn.
            previewMob = made instanceof LivingEntity l ? l : null;
            PoseHooks.guiInfo = null;
        }
        if (previewMob == null) {
            note(g, Component.translatable("visceral.adapt.cannot_show"), viewX, viewY, viewW, viewH);
            return;
        }
        LivingEntity mob = previewMob;
        // Fit both the width and the height of the mob into the view.
        float size = Math.max(mob.getBbHeight(), mob.getBbWidth());
        // Scale in pixels per block is the smaller of the width fit (80% of the view over 1.6
        // times the box width) and the height fit (80% over the larger box side), at least 4. A
        // 0.6 x 1.95 mob in a 132 x 150 view gives min(110, 61.5) = 61.
        int scale = (int) Math.max(4, Math.min(viewW * 0.8 / Math.max(0.3, mob.getBbWidth() * 1.6),
                viewH * 0.8 / Math.max(0.3, size)));
        int cx = viewX + viewW / 2;
        // The mob's feet stand 10 px above the view's bottom.
        int cy = viewY + viewH - 10;

        // Body, head and their previous-tick copies all get the same yaw, so any blend between
        // them gives the same angle; pitch 0 levels the head.
        mob.yBodyRot = 210;
        mob.yBodyRotO = 210;
        mob.setYRot(210);
        mob.yHeadRot = 210;
        mob.yHeadRotO = 210;
        mob.setXRot(0);
        // Marks this mob for the pose hooks before rendering; guiInfo is read back right after the
        // render.
        PoseHooks.guiTarget = mob;
        g.enableScissor(viewX, viewY, viewX + viewW, viewY + viewH);
        try {
            // Upright, tilted a little to look down on the mob.
            var pose = new org.joml.Quaternionf().rotateZ((float) Math.PI).rotateX((float) Math.toRadians(-12));
            InventoryScreen.renderEntityInInventory(g, cx, cy, scale,
                    new org.joml.Vector3f(), pose, null, mob);
            // Flushed so the mob is drawn before the outline lines go into the buffer.
            g.flush();
            // Outline the parts of the model as it was just posed for this render.
            PoseModel info = PoseHooks.guiInfo;
            if (info != null) outlineParts(g, info, mouseX, mouseY);
        } catch (RuntimeException ex) {
            // A failure is passed to Safe.run under a label rather than thrown out of render;
            // finally always turns the scissor off.
            Safe.run("mobs and weapons preview", () -> {
                throw ex;
            });
        } finally {
            g.disableScissor();
        }
        // The legend is drawn after the scissor ends, on top of the view.
        drawLegend(g, e);
    }

    /**
     * Every shown part with bounds as a box in the colour of its role; the part under the cursor is drawn brighter and
     * gets a white outline.
     */
    private void outlineParts(GuiGraphics g, PoseModel info, int mouseX, int mouseY) {
        // Keyed by part object identity, matching how parts are looked up in info.all.
        java.util.Map<Object, org.joml.Matrix4f> world = new java.util.IdentityHashMap<>();
        info.computeWorld(null, PoseHooks.GUI_FRAME, world);

        // The cursor is cast as a ray straight into the preview.
        hovered = null;
        if (mouseX >= viewX && mouseX < viewX + viewW && mouseY >= viewY && mouseY < viewY + viewH) {
            // The ray starts far in front of the screen at the cursor and points straight back
            // along -z, so the first part it meets is the nearest.
            hovered = dev.tomer.visceral.client.PartPick.pickFirst(info, world,
                    new org.joml.Vector3f(mouseX, mouseY, 10000f),
                    new org.joml.Vector3f(0f, 0f, -1f));
        }
        // Depth is cleared so the boxes draw over the mob instead of being hidden inside it.
        dev.tomer.visceral.platform.client.Gfx.clearDepth();

        var lines = Minecraft.getInstance().renderBuffers().bufferSource()
                .getBuffer(RenderType.lines());
        for (Object p : info.all) {
            float[] b = info.bounds(p);
            org.joml.Matrix4f m = world.get(p);
            // Parts with no bounds, no world matrix, or that are not shown are skipped.
            if (b == null || m == null || !info.isShown(p)) continue;

            PartRole r = rolePreview(info, p);
            // The role colour 0xRRGGBB is split into 0..1 channels, so 0x80FF80 gives 0.5, 1, 0.5;
            // the hovered part is drawn opaque and the others at 75%.
            int c = r.color();
            float a = p == hovered ? 1f : 0.75f;
            com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
            ps.mulPose(m);
            dev.tomer.visceral.platform.client.Gfx.lineBox(ps, lines,
                    b[0], b[1], b[2], b[3], b[4], b[5],
                    ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f, a);
            if (p == hovered) {
                // A white box 0.01 larger on every side outlines the hovered part.
                float gw = 0.01f;
                dev.tomer.visceral.platform.client.Gfx.lineBox(ps, lines,
                        b[0] - gw, b[1] - gw, b[2] - gw, b[3] + gw, b[4] + gw, b[5] + gw,
                        1f, 1f, 1f, 1f);
            }
        }
        // Flushes the line buffer while the preview's scissor is still on.
        g.flush();
    }

    /** Hover a part: its path and its role, named. Away from it: every role with its colour. */
    private void drawLegend(GuiGraphics g, Entry e) {
        PoseModel info = PoseHooks.guiInfo;
        int y = viewY + 2;
        // Over a part, the legend names it and adds the role hint on a second line instead of
        // listing the roles.
        if (hovered != null && info != null) {
            String text = ModelRoles.pathOf(info, hovered) + ": "
                    + rolePreview(info, hovered).label();
            g.drawString(font, ellipsize(text, viewW - 4), viewX + 2, y, 0xFFFFFF, true);
            g.drawString(font, ellipsize(Component.translatable("visceral.adapt.role_hint").getString(),
                    viewW - 4), viewX + 2, y + 10, 0xA0A0A0, true);
            return;
        }
        int x = viewX + 2;
        for (PartRole r : PartRole.values()) {
            String label = r.label();
            int w = font.width(label) + 8;
            if (x + w > viewX + viewW) {
                x = viewX + 2;
                y += 9;
            }
            g.fill(x, y + 1, x + 5, y + 6, r.color());
            g.drawString(font, label, x + 6, y, 0xC0C0C0, false);
            x += w + 2;
        }
    }

    private void note(GuiGraphics g, Component text, int x, int y, int w, int h) {
        // Wraps to the box width less 12 (at least 40 px) and centres the lines vertically at 10
        // px each: two lines in a 40 px box start at y + 10.
        List<net.minecraft.util.FormattedCharSequence> lines = font.split(text, Math.max(40, w - 12));
        int top = y + (h - lines.size() * 10) / 2;
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i),
                    x + (w - font.width(lines.get(i))) / 2, top + i * 10, 0xA0A0A0, false);
        }
    }

    private String ellipsize(String text, int width) {
        // A zero or negative width gives an empty string.
        if (width <= 0) return "";
        if (font.width(text) <= width) return text;
        // Cuts the text so that it plus the ellipsis fits the width.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("\u2026")))
                + "\u2026";
    }

    private int statusW() {
        int w = 0;
        // Width of the widest status label, capped at a third of the list width.
        for (Status st : Status.values()) w = Math.max(w, font.width(st.label()));
        return Math.min(listW / 3, w);
    }

    /** A slider between min and max that reports its value rounded to two decimals. */
    private static final class Slider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final java.util.function.DoubleConsumer onChange;
        private final java.util.function.DoubleFunction<String> format;

        Slider(int x, int y, int w, int h, String label, double min, double max, double value,
               java.util.function.DoubleConsumer onChange) {
            // Without a format, the label shows the value with two decimals.
            this(x, y, w, h, label, min, max, value, onChange, v -> String.format(java.util.Locale.ROOT, "%.2f", v));
        }

        Slider(int x, int y, int w, int h, String label, double min, double max, double value,
               java.util.function.DoubleConsumer onChange,
               java.util.function.DoubleFunction<String> format) {
            super(x, y, w, h, Component.empty(), (Math.max(min, Math.min(max, value)) - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.onChange = onChange;
            this.format = format;
            // Sets the label once at creation; the base class updates it as the slider moves.
            updateMessage();
        }

        private double actual() {
            // Converts the 0..1 position back to the range: 0.5 in 0.25..3.0 gives 1.625.
            return min + (max - min) * value;
        }

        @Override
        protected void updateMessage() {
            // The label joins the translated setting name and the formatted value.
            setMessage(Component.translatable("visceral.adapt.slider",
                    Component.translatable(label), format.apply(actual())));
        }

        @Override
        protected void applyValue() {
            // Reports the value rounded to two decimals (1.2345 becomes 1.23), which callers
            // compare with 1.0 using a 0.02 tolerance.
            onChange.accept(Math.round(actual() * 100.0) / 100.0);
        }
    }
}
