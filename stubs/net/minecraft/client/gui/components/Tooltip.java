/*
 * Stand-in for the host's net.minecraft.client.gui.components.Tooltip: only the members the mod calls.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    public static List<FormattedCharSequence> splitTooltip(Minecraft minecraft, Component message) { return minecraft.font.split(message, 170); }
}
