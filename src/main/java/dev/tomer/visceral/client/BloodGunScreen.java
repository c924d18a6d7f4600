/*
 * Builds the blood-gun tuning screen, whose buttons, text box and sliders write straight into the
 * static settings on BloodGun as they change, so there is nothing to save or apply on close. init
 * lays the widgets out in one centred 200-wide column, 24 pixels per row. Each cycling button
 * rebuilds its own label from those settings after changing them. render then draws the
 * background, the title and the text-box label, and finally the widgets on top.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.platform.client.Screens;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The gun-tuning screen. */
final class BloodGunScreen extends Screen {

    /**
     * Kept as a field so render can line the "Custom colour" label up with the box's y position.
     */
    private EditBox hex;

    BloodGunScreen() {
        super(Component.literal("Blood gun"));
    }

    @Override
    protected void init() {
        // Column width. The label drawn in render at width/2 - 100 therefore starts at the same x
        // as the column.
        final int w = 200;
        final int x = this.width / 2 - w / 2;
        int y = this.height / 2 - 92;
        final int row = 24;

        addRenderableWidget(Button.builder(kindLabel(), b -> {
            // Steps to the next wound kind and wraps back to the first after the last one. For
            // example, with three kinds, ordinal 2 goes to (2 + 1) % 3 = 0.
            BloodGun.kind = BloodGun.Kind.values()[(BloodGun.kind.ordinal() + 1) % BloodGun.Kind.values().length];
            b.setMessage(kindLabel());
        }).bounds(x, y, w, 20).build());
        y += row;

        addRenderableWidget(Button.builder(colourLabel(), b -> {
            // Wraps the same way through PRESET_NAMES. colourLabel reads the name at this index.
            BloodGun.preset = (BloodGun.preset + 1) % BloodGun.PRESET_NAMES.length;
            b.setMessage(colourLabel());
        }).bounds(x, y, w, 20).build());
        y += row;

        // Starts 90 pixels into the column to leave room for the "Custom colour" label that render
        // draws.
        hex = new EditBox(this.font, x + 90, y, w - 90, 20, Component.literal("Custom colour"));
        // Seven characters is exactly the length of the #RRGGBB hint.
        hex.setMaxLength(7);
        hex.setValue(BloodGun.customColor);
        hex.setHint(Component.literal("#RRGGBB"));
        // Runs on every edit. It stores the trimmed text as typed, and nothing here checks that it
        // is a valid colour.
        hex.setResponder(v -> BloodGun.customColor = v.trim());
        addRenderableWidget(hex);
        y += row;

        // Force runs from 1 to 30. The label names a weapon band, so a value of 10 reads "10
        // (pistol)" and 18 or more reads "(explosive)".
        addRenderableWidget(slider(x, y, w, "Force", BloodGun.force, 1, 30, v -> BloodGun.force = v,
                v -> String.format("%.0f", v) + (v < 4 ? " (punch)" : v < 7 ? " (sword)"
                        : v < 11 ? " (pistol)" : v < 18 ? " (rifle)" : " (explosive)")));
        y += row;
        addRenderableWidget(slider(x, y, w, "Spread", BloodGun.spread, 0.2, 3, v -> BloodGun.spread = v,
                v -> String.format("%.1fx", v)));
        y += row;
        addRenderableWidget(slider(x, y, w, "Amount", BloodGun.amount, 0.25, 4, v -> BloodGun.amount = v,
                v -> String.format("%.1fx", v)));
        y += row;

        addRenderableWidget(Button.builder(hoseLabel(), b -> {
            BloodGun.hose = !BloodGun.hose;
            b.setMessage(hoseLabel());
        }).bounds(x, y, w, 20).build());
        // The extra 4 pixels set the Done button apart from the settings above it.
        y += row + 4;

        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(x, y, w, 20).build());
    }

    private static Component kindLabel() {
        return Component.literal("Wound: " + BloodGun.kind.label);
    }

    private static Component colourLabel() {
        return Component.literal("Colour: " + BloodGun.PRESET_NAMES[Math.floorMod(BloodGun.preset, BloodGun.PRESET_NAMES.length)]);
    }

    private static Component hoseLabel() {
        return Component.literal("Hold to stream: " + (BloodGun.hose ? "ON" : "OFF"));
    }

    /**
     * Wraps a slider around a min-to-max range. The slider stores a 0 to 1 fraction, so Force 10
     * on 1 to 30 starts at (10 - 1) / 29 ≈ 0.31.
     */
    private static AbstractSliderButton slider(int x, int y, int w, String name, double value,
                                               double min, double max,
                                               DoubleConsumer set,
                                               DoubleFunction<String> text) {
        return new AbstractSliderButton(x, y, w, 20, Component.empty(),
                (value - min) / (max - min)) {
            {
                // The constructor is given an empty message, so this sets the real label once the
                // value has been stored.
                updateMessage();
            }

            private double current() {
                // Maps the fraction back to the range. At 0.31 on 1 to 30 this gives about 10.
                return min + this.value * (max - min);
            }

            @Override
            protected void updateMessage() {
                setMessage(Component.literal(name + ": " + text.apply(current())));
            }

            @Override
            protected void applyValue() {
                // Pushes every drag straight into the setting through the consumer the caller
                // passed in.
                set.accept(current());
            }
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Screens.background(this, g, mouseX, mouseY, partialTick);
        // Drawn 18 pixels above the first row, which starts at height/2 - 92.
        g.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 110, 0xFFFFFF);
        // The +6 roughly centres the text on the 20-pixel-high box.
        g.drawString(this.font, "Custom colour", this.width / 2 - 100, hex.getY() + 6, 0xA0A0A0);
        Screens.widgets(this, g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
