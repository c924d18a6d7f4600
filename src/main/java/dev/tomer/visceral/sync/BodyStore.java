/*
 * Persists the level's body records as saved data: load reads the Bodies list and restores each
 * record through SharedBodies with a freshly drawn entity id, then lets SharedBodies tidy what was
 * loaded, and save writes back the records that kept selects. Both paths set inFile, which feeds
 * isDirty. The store therefore keeps saving while the file still holds bodies even after every
 * live one is gone, so an emptied list overwrites the old one.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.LogOnce;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Writes the server's body records into the world's saved data and restores them on load. The
 * bodies themselves, their expiry and the save cap belong to {@link SharedBodies}.
 */
final class BodyStore extends SavedData {

    static final String NAME = "visceral_bodies";

    private final ServerLevel level;
    /** Whether the last load or save found any bodies in the file. */
    private boolean inFile;

    BodyStore(ServerLevel level) {
        this.level = level;
    }

    /** Restores the saved bodies for a world. */
    static BodyStore load(ServerLevel level, CompoundTag tag) {
        return load(level, tag, null);
    }

    /** As {@link #load(ServerLevel, CompoundTag)}, optionally keeping notes on what was found. */
    static BodyStore load(ServerLevel level, CompoundTag tag, @Nullable SharedBodies.LoadReport report) {
        var store = new BodyStore(level);
        var bodies = tag.getList("Bodies", Tag.TAG_COMPOUND);
        // Set before any record is parsed, so a file whose records all fail still counts as
        // holding bodies and is rewritten on the next save.
        store.inFile = !bodies.isEmpty();
        // Each restored body gets a fresh entity id.
        for (int i = 0; i < bodies.size(); i++) {
            try {
                // The Marker is built here only to draw the next entity id; this code never adds
                // it to the level.
                var record = BodyRecord.load(bodies.getCompound(i), new Marker(EntityType.MARKER, level).getId());
                SharedBodies.restore(level, record);
                // Records that throw are absent from the report, since these puts come after
                // restore succeeds; times holds diedAt then touchedAt.
                if (report != null) {
                    report.fates.put(record.key, "kept");
                    report.times.put(record.key, new long[] { record.diedAt, record.touchedAt });
                }
            } catch (RuntimeException e) {
                // One bad record does not take the others with it.
                LogOnce.warn("a saved body", e);
            }
        }
        // Stamped with the level's game time once every record has been read.
        if (report != null) report.openedAt = level.getGameTime();
        // Runs even when the list is empty or every record failed, and receives the same report,
        // which may be null.
        SharedBodies.tidyLoaded(level, report);
        return store;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var list = new ListTag();
        // Bodies with ropes or a carcass are always written; the rest fill up to the cap.
        for (var entry : kept(SharedBodies.bodies(level).values(),
                level.getGameTime(), SharedBodies.life(), SharedBodies.savedCap())) {
            list.add(entry.save());
        }
        tag.put("Bodies", list);
        // Tracks what was just written: an empty list clears inFile, so isDirty can turn false
        // once no live body has a record either.
        inFile = !list.isEmpty();
        return tag;
    }

    /**
     * The records worth writing out: every unexpired one with ropes or a carcass, then the other
     * unexpired ones, shortest run time first, until {@code cap} is reached.
     */
    static List<BodyRecord> kept(Iterable<SharedBodies.Body> bodies, long now, long life, int cap) {
        var keep = new ArrayList<BodyRecord>();
        var others = new ArrayList<BodyRecord>();
        for (var body : bodies) {
            var r = body.record;
            if (r == null || SharedBodies.expired(r, now, life)) continue;
            // Only bodies with neither ropes nor a carcass are subject to the cap.
            if (r.ropes > 0 || r.carcass != null) keep.add(r);
            else others.add(r);
        }
        // Ascending run time at save time, so when the cap cuts the list the longest-running
        // bodies are dropped. Example: cap 3, one roped body, and others with run times 40, 10 and
        // 25 give the roped one, then 10, then 25.
        others.sort((a, b) -> Long.compare(a.timeRun(now), b.timeRun(now)));
        // Roped or carcass records already count against cap; if they reach or exceed it, no other
        // record is added, and the cap never removes them.
        for (int i = 0; i < others.size() && keep.size() < cap; i++) {
            keep.add(others.get(i));
        }
        return keep;
    }

    @Override
    public boolean isDirty() {
        // Saved while the file holds bodies or any are live, so removals reach the file too.
        return inFile || SharedBodies.bodies(level).values().stream().anyMatch(b -> b.record != null);
    }
}
