/*
 * Stand-in for the host's net.minecraft.client.gui.screens.ConfirmLinkScreen: only the members the mod calls.
 */
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    /**
     * Only the yes and no buttons exist here; the host also adds a button that copies the link.
     */
    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url),
                CommonComponents.GUI_YES, CommonComponents.GUI_NO);
        this.url = url;
    }
}
