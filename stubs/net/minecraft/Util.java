/*
 * Stand-in for the host's net.minecraft.Util: only the members the mod calls. Opening a link is left to the desktop, which the stand-in does not reach.
 */
package net.minecraft;

import java.util.UUID;

public class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;
        public void openUri(String uri) {}
    }
}
