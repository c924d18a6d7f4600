/*
 * Stand-in for the host's net.minecraftforge.event.AddReloadListenerEvent: only the members the mod calls.
 */
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/** Posted when the server's data is (re)loaded; listeners add reload listeners of their own. */
public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }
    public List<PreparableReloadListener> getListeners() { return List.copyOf(listeners); }
}
