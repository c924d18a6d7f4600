/*
 * Reads the private cause-of-death text held by the vanilla death screen, the component it shows
 * as the reason.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DeathScreen.class)
public interface DeathScreenAccessor {
    @Accessor("causeOfDeath")
    Component visceral$causeOfDeath();
}
