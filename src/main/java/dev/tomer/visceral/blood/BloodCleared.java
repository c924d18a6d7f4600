/*
 * Keeps one saved record, in the overworld's data storage, holding the overworld game time of the
 * last full blood clear. mark stamps it, at reads it back on the server, and clearedSince compares
 * a save time against it.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.platform.Saves;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class BloodCleared extends SavedData {
    static final String NAME = "visceral_blood_cleared";

    /** The overworld game time of the last clear, -1 if none. */
    private long at = -1L;

    private BloodCleared() {}

    private static BloodCleared load(CompoundTag tag) {
        BloodCleared d = new BloodCleared();
        // An absent At key loads as -1, meaning no clear yet.
        d.at = tag.contains("At") ? tag.getLong("At") : -1L;
        return d;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("At", at);
        return tag;
    }

    private static BloodCleared of(MinecraftServer server) {
        return Saves.get(server.overworld().getDataStorage(), BloodCleared::load, BloodCleared::new,
            NAME);
    }

    /** Note that a clear just happened, on overworld game time. */
    static void mark(MinecraftServer server) {
        BloodCleared d = of(server);
        // Overworld time is used for every level, so any saved time compared against it must also
        // be an overworld time.
        d.at = server.overworld().getGameTime();
        d.setDirty();
    }

    /** The time of the last clear, or -1 on the client, when none was noted, or when reading fails. */
    static long at(Level level) {
        if (level instanceof ServerLevel server) {
            try {
                return of(server.getServer()).at;
            } catch (RuntimeException e) {
                return -1L;
            }
        }
        return -1L;
    }

    public static void resetForTests(MinecraftServer server) {
        BloodCleared d = of(server);
        d.at = -1L;
        d.setDirty();
    }

    /** True when something saved at {@code saved} was saved no later than the last clear. */
    static boolean clearedSince(long saved, long clearedAt) {
        // Saved 500 with a clear at 800 is true, saved 900 is false, and a clearedAt of -1 is
        // always false.
        return clearedAt >= 0L && saved <= clearedAt;
    }
}
