/*
 * Stand-in for the host's net.minecraft.core.UUIDUtil: only the members the mod calls.
 */
package net.minecraft.core;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UUIDUtil {
    /** The id the host gives a player who plays offline: a name-based id of "OfflinePlayer:" and the name. */
    public static UUID createOfflinePlayerUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
}
