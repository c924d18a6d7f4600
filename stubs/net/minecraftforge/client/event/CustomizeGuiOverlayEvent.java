/*
 * Stand-in for the host's net.minecraftforge.client.event.CustomizeGuiOverlayEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class CustomizeGuiOverlayEvent extends Event {
    /** Posted for each side of the debug screen; listeners add lines to its text. */
    public static class DebugText extends CustomizeGuiOverlayEvent {
        public enum Side { Left, Right }

        private final Side side;
        private final List<String> text;

        public DebugText(Side side, List<String> text) {
            this.side = side;
            this.text = text;
        }

        public Side getSide() { return side; }
        public List<String> getText() { return text; }
    }
}
