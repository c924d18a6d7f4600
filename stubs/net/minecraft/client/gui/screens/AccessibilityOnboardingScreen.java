/*
 * Stand-in for the host's net.minecraft.client.gui.screens.AccessibilityOnboardingScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
    public AccessibilityOnboardingScreen() { super(Component.translatable("accessibility.onboarding.screen.title")); }
}
