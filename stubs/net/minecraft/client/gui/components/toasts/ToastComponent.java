/*
 * Stand-in for the host's net.minecraft.client.gui.components.toasts.ToastComponent: only the members the mod calls.
 */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.Deque;

public class ToastComponent {
    private final Deque<Object> queued = new ArrayDeque<>();

    public void clear() { queued.clear(); }
}
