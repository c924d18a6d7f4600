/*
 * Stand-in for the host's net.minecraftforge.client.gui.overlay.ForgeLayeredDraw: the game's GUI as
 * a tree of named layers. A stack is a named draw inside another; a layer can be put before or after
 * a named one in a stack, and drawn only while its conditions hold. The vanilla layers stand in
 * place by name and draw nothing here.
 */
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class ForgeLayeredDraw extends LayeredDraw {
    public static final ResourceLocation PRE_SLEEP_STACK = ResourceLocation.fromNamespaceAndPath("forge", "pre_sleep");
    public static final ResourceLocation POST_SLEEP_STACK = ResourceLocation.fromNamespaceAndPath("forge", "post_sleep");
    /** The vanilla layers drawn before the sleep overlay, in order. */
    public static final List<ResourceLocation> PRE_LIST = vanilla("camera_overlays", "crosshair", "hotbar", "player_health",
            "armor_level", "food_level", "air_level", "experience_bar", "effects");
    /** The vanilla layers drawn after it. */
    public static final List<ResourceLocation> POST_LIST = vanilla("debug_overlay", "chat_panel", "tab_list");

    private record Entry(ResourceLocation name, Layer layer, ForgeLayeredDraw stack, List<BooleanSupplier> conditions) {}

    private final ResourceLocation name;
    private final List<Entry> entries = new ArrayList<>();

    public ForgeLayeredDraw(ResourceLocation name) { this.name = name; }

    private static List<ResourceLocation> vanilla(String... ids) {
        return Arrays.stream(ids).map(ResourceLocation::withDefaultNamespace).toList();
    }

    /** The game's GUI: the vanilla layers before the sleep overlay, then those after it, each a stack of its own. */
    public static ForgeLayeredDraw root() {
        ForgeLayeredDraw root = new ForgeLayeredDraw(ResourceLocation.fromNamespaceAndPath("forge", "root"));
        for (ResourceLocation stackName : List.of(PRE_SLEEP_STACK, POST_SLEEP_STACK)) {
            ForgeLayeredDraw stack = new ForgeLayeredDraw(stackName);
            for (ResourceLocation id : stackName == PRE_SLEEP_STACK ? PRE_LIST : POST_LIST) stack.add(id, (graphics, delta) -> {});
            root.entries.add(new Entry(stackName, stack::render, stack, new ArrayList<>()));
        }
        return root;
    }

    public ResourceLocation getName() { return name; }

    /** The names of its layers, each stack's followed by those inside it, in draw order. */
    public List<ResourceLocation> names() {
        List<ResourceLocation> out = new ArrayList<>();
        for (Entry e : entries) {
            out.add(e.name());
            if (e.stack() != null) out.addAll(e.stack().names());
        }
        return out;
    }

    public ForgeLayeredDraw add(ResourceLocation layerName, Layer layer) {
        entries.add(new Entry(layerName, layer, null, new ArrayList<>()));
        return this;
    }

    public ForgeLayeredDraw addBelow(ResourceLocation stack, ResourceLocation layerName, ResourceLocation below, Layer layer) {
        find(stack).insert(layerName, layer, below, 0);
        return this;
    }

    public ForgeLayeredDraw addAbove(ResourceLocation stack, ResourceLocation layerName, ResourceLocation above, Layer layer) {
        find(stack).insert(layerName, layer, above, 1);
        return this;
    }

    public ForgeLayeredDraw addConditionTo(ResourceLocation stack, ResourceLocation layerName, BooleanSupplier condition) {
        find(stack).entry(layerName).conditions().add(condition);
        return this;
    }

    @Override
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (Entry e : entries) {
            if (e.conditions().stream().allMatch(BooleanSupplier::getAsBoolean)) e.layer().render(graphics, delta);
        }
    }

    private void insert(ResourceLocation layerName, Layer layer, ResourceLocation next, int offset) {
        entries.add(entries.indexOf(entry(next)) + offset, new Entry(layerName, layer, null, new ArrayList<>()));
    }

    private Entry entry(ResourceLocation layerName) {
        for (Entry e : entries) if (e.name().equals(layerName)) return e;
        throw new IllegalArgumentException("No layer " + layerName + " in " + name);
    }

    private ForgeLayeredDraw find(ResourceLocation stack) {
        ForgeLayeredDraw found = search(stack);
        if (found == null) throw new IllegalArgumentException("No stack " + stack + " in " + name);
        return found;
    }

    private ForgeLayeredDraw search(ResourceLocation stack) {
        if (name.equals(stack)) return this;
        for (Entry e : entries) {
            ForgeLayeredDraw found = e.stack() == null ? null : e.stack().search(stack);
            if (found != null) return found;
        }
        return null;
    }
}
