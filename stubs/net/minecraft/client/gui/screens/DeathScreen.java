/*
 * Stand-in for the host's net.minecraft.client.gui.screens.DeathScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public boolean isPauseScreen() { return false; }
}
