/*
 * Caps how many remains stay in the world, and makes retirement hold even for bodies in unloaded
 * chunks. add records each new body and retires the oldest past the per-owner and per-dimension
 * caps. retire sinks a loaded body at once; for a body that isn't loaded it writes the id into the
 * retired set instead. onLoaded checks that set and the clearedAt mark set by retireAll whenever a
 * body loads. forget drops an id from both collections, and load and save carry all three pieces
 * of state through NBT.
 */
package dev.tomer.visceral.remains;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.Saves;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World-wide bookkeeping for remains, stored with the overworld's saved data. Entries
 * leave by being retired: sunk when over a cap, or cleared all at once.
 *
 * <p>A body that isn't loaded can't be asked to sink, so its id is written down under
 * {@link #retired} and the body is discarded when it is next loaded.</p>
 *
 * <p>{@link #clearedAt} remembers the last clear: a body created before it is discarded
 * when it is next loaded.</p>
 */
final class RemainsLimits extends SavedData {

	private static final String NAME = "visceral_remains";

	/**
	 * The retired-id list only needs to cover the time before a body loads, so it is
	 * bounded; the oldest ids are dropped first.
	 */
	private static final int MAX_RETIRED = 4096;

	/**
	 * The dimension is kept as its location string so retire can parse it back into a level key
	 * later.
	 */
	private record Entry(UUID id, String dimension, @Nullable UUID owner) {}

	/**
	 * Kept in insertion order, so index 0 is always the oldest tracked body; both caps in add rely
	 * on this.
	 */
	private final List<Entry> entries = new ArrayList<>();
	/**
	 * A LinkedHashSet iterates in insertion order, so trimming through its iterator removes the
	 * oldest ids first.
	 */
	private final LinkedHashSet<UUID> retired = new LinkedHashSet<>();
	/**
	 * -1 means no clear has been recorded; save omits it in that case.
	 */
	private long clearedAt = -1L;

	static RemainsLimits get(MinecraftServer server) {
		// Always read from the overworld's storage, so every dimension shares one ledger.
		return Saves.get(server.overworld().getDataStorage(), RemainsLimits::load, RemainsLimits::new, NAME);
	}

	void add(ServerLevel level, Remains r) {
		var dim = level.dimension().location().toString();
		entries.add(new Entry(r.getUUID(), dim, r.owner()));
		setDirty();
		var server = level.getServer();
		// Each owner keeps only their newest three bodies, whatever the dimension's cap says.
		if (r.owner() != null) {
			// A snapshot list: retire removes from entries, but these indices don't shift, so with
			// five owned bodies i = 0 and 1 (the two oldest) are retired.
			var theirs = entries.stream().filter(e -> r.owner().equals(e.owner())).toList();
			for (int i = 0; i < theirs.size() - 3; i++) retire(server, theirs.get(i));
		}
		// The oldest bodies in this dimension beyond the cap are retired.
		var here = entries.stream().filter(e -> e.dimension().equals(dim)).toList();
		// The per-dimension list is built after the owner pass, so bodies already retired there
		// aren't counted again; with a cap of 4 and 6 bodies here, the first 2 are retired.
		for (int i = 0; i < here.size() - perDimension(); i++) retire(server, here.get(i));
	}

	static int perDimension() {
		int bodies;
		try {
			// Clamped to at least 1 here and at most 32 below: a configured 0 gives 1, and 100
			// gives 32.
			bodies = Math.max(1, VisceralConfig.setting(VisceralConfig.COMMON.maxBodies));
		} catch (RuntimeException e) {
			bodies = Integer.MAX_VALUE; // config not built yet
		}
		// A failed config read gives MAX_VALUE, so this still caps it at 32.
		return Math.min(32, bodies);
	}

	/** Retires every tracked body and remembers when the clear happened. */
	void retireAll(long now) {
		// Taking the max keeps the mark from moving back if an earlier time is passed in.
		clearedAt = Math.max(clearedAt, now);
		for (var e : new ArrayList<>(entries)) retired.add(e.id());
		entries.clear();
		var it = retired.iterator();
		// Example: 4100 retired ids trim the 4 oldest, leaving 4096.
		while (retired.size() > MAX_RETIRED && it.hasNext()) {
			it.next();
			it.remove();
		}
		setDirty();
	}

	/**
	 * Called when a body is loaded into a level. A retired body or one created before the
	 * last clear is discarded; any other body is tracked if it isn't already.
	 */
	void onLoaded(ServerLevel level, Remains r) {
		// Removing the id consumes it, so the retired mark is acted on only once per body.
		if (retired.remove(r.getUUID())) {
			setDirty();
			r.discard();
			return;
		}
		if (r.bornAt() < clearedAt) {
			r.discard();
			return;
		}
		// Skips bodies already tracked, so a body that loads again isn't counted twice toward the
		// caps.
		for (var e : entries) if (e.id().equals(r.getUUID())) return;
		add(level, r);
	}

	/** A body that was discarded for another reason must not hold the ledger open. */
	void forget(UUID id) {
		// The non-short-circuit | makes both removals run even when the first finds the id.
		if (entries.removeIf(e -> e.id().equals(id)) | retired.remove(id)) setDirty();
	}

	private void retire(MinecraftServer server, Entry e) {
		// Removed before the lookup, so the entry stops counting toward the caps whichever path
		// follows.
		entries.remove(e);
		setDirty();
		var dim = ResourceLocation.tryParse(e.dimension());
		// An unparsable dimension string or an unloaded level yields null, which falls through to
		// the retired path.
		var level = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
		var loaded = level == null ? null : level.getEntity(e.id());
		if (loaded instanceof Remains r) {
			r.startSink();
			return;
		}
		// Not in a loaded level — the body is discarded the moment it is loaded again.
		retired.add(e.id());
		var it = retired.iterator();
		while (retired.size() > MAX_RETIRED && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	private static RemainsLimits load(CompoundTag tag) {
		var d = new RemainsLimits();
		// NBT type 10 is compound; entries without an Id are skipped, and a missing Owner loads as
		// null.
		for (var t : tag.getList("Entries", 10)) {
			var c = (CompoundTag) t;
			if (c.hasUUID("Id")) d.entries.add(new Entry(c.getUUID("Id"), c.getString("Dim"), c.hasUUID("Owner") ? c.getUUID("Owner") : null));
		}
		for (var t : tag.getList("Retired", 11)) d.retired.add(NbtUtils.loadUUID(t)); // 11 = int arrays
		// NBT type 4 is long; an absent key restores the no-clear value -1.
		d.clearedAt = tag.contains("ClearedAt", 4) ? tag.getLong("ClearedAt") : -1L;
		return d;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		var list = new ListTag();
		for (var e : entries) {
			var c = new CompoundTag();
			c.putUUID("Id", e.id());
			c.putString("Dim", e.dimension());
			if (e.owner() != null) c.putUUID("Owner", e.owner());
			list.add(c);
		}
		tag.put("Entries", list);
		var gone = new ListTag();
		for (var id : retired) gone.add(NbtUtils.createUUID(id));
		tag.put("Retired", gone);
		if (clearedAt >= 0) tag.putLong("ClearedAt", clearedAt);
		return tag;
	}
}
