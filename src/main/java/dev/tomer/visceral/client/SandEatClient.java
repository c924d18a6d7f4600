/*
 * Turns contact between eating sand grains and nearby bodies or loose gibs into eaten cells.
 * beforeStep runs before each frame's grains move: it bounds the eating grains, wraps the posed
 * bodies and lying pieces near them as obstacle groups that obstacles hands out, and attaches a
 * touch callback to each. Body touches build up in meters keyed by a packed dead, id, region and
 * cell long, and once they have run long enough the key goes into DUE. tick then groups DUE per
 * body part, sends one packet each and reports the grains eaten. afterStep moves the lying pieces
 * and eats their cells locally. All state is static and is reset by clear.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.SandBox;
import dev.tomer.visceral.client.gore.SandChunk;
import dev.tomer.visceral.client.gore.SandDraw;
import dev.tomer.visceral.client.gore.SandLayout;
import dev.tomer.visceral.client.gore.SandSim;
import dev.tomer.visceral.client.gore.SandTerrain;
import dev.tomer.visceral.client.gore.SandTouch;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.net.SandEatPacket;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The client's half of eating. Each frame's grains become touch meters on the bodies and pieces they
 * lean on; cells touched long enough are sent to the server in one packet per body part.
 */
final class SandEatClient {

	/** Seconds of contact before a cell is eaten. */
	static final double TOUCH_SECONDS = 0.05;
	/** How long a touch survives being lifted off before the meter forgets it. */
	static final double FORGET_SECONDS = 0.4;
	/** Minimum gap between retellings of one cell's touch. */
	static final double RESEND_SECONDS = 1.5;
	static final double WATCH_RANGE = 5.0;
	static final int INSIDE = 0xB8503F;
	/** [body][cell] -> accumulated touch seconds, and the time each was last touched. */
	private static final Long2DoubleOpenHashMap TOUCHING = new Long2DoubleOpenHashMap();
	private static final Long2DoubleOpenHashMap LAST = new Long2DoubleOpenHashMap();
	/**
	 * Time each key was last sent, which throttles resends of the same cell.
	 */
	private static final Long2DoubleOpenHashMap SENT = new Long2DoubleOpenHashMap();
	/** key = dead(1) id(30) region(4) canon(16). */
	private static long key(boolean dead, int id, int region, int canon) {
		return ((dead ? 1L : 0L) << 62) | ((long) (id & 0x3FFFFFFF) << 24)
				| ((long) (region & 0xF) << 16) | (canon & 0xFFFFL);
	}

	/** A loose gib turned into a sand chunk that grains can eat cell by cell. */
	static final class Lying {
		final SandChunk chunk;
		/** Per-cell touch seconds, when each was last touched, and by whom. */
		final float[] touched;
		final double[] lastTouch;
		final int[] by;
		boolean mine;

		/**
		 * All three arrays are indexed like chunk.solid, one slot per cell.
		 */
		Lying(SandChunk chunk) {
			this.chunk = chunk;
			this.touched = new float[chunk.solid.length];
			this.lastTouch = new double[chunk.solid.length];
			this.by = new int[chunk.solid.length];
		}
	}

	/**
	 * Rebuilt from scratch by every beforeStep and returned as is by obstacles.
	 */
	private static final List<SandSim.Group> GROUPS = new ArrayList<>();
	/**
	 * Keys whose meters passed TOUCH_SECONDS, drained every tick.
	 */
	private static final LongOpenHashSet DUE = new LongOpenHashSet();

	/**
	 * Newest pieces are appended, so index 0 is always the oldest.
	 */
	private static final List<Lying> LYING = new ArrayList<>();
	private static int ateOwed; // grains eaten by this player, not yet reported to the server
	/**
	 * Negative until the first afterStep that has pieces, and again after clear.
	 */
	private static double lastPiecesStep = -1.0;
	private SandEatClient() { }

	static void clear() {
		GROUPS.clear();
		TOUCHING.clear();
		LAST.clear();
		SENT.clear();
		DUE.clear();
		LYING.clear();
		ateOwed = 0;
		lastPiecesStep = -1.0;
	}

	/** Applies the server's report of eaten cells. */
	static void onPacket(SandEatPacket p) {
		// Only packets of kind 6 are acted on; all other kinds are ignored here.
		if (p.kind() == 6) {
			SandBitesClient.eaten(p.id(), p.other(), p.region(), p.cells());
		}
	}

	/** What this frame's grains move around: posed bodies the sand doesn't track, and lying pieces. */
	static List<SandSim.Group> obstacles(int id) { return GROUPS; }

	/** Builds the obstacles -- run before this frame's grains step, from this frame's animated poses. */
	static void beforeStep(ClientLevel level, double now) {
		GROUPS.clear();
		List<SandSim> sims = SandVoxels.sims();
		if (sims.isEmpty()) return;
		// Only bodies near this frame's eating grains matter.
		double[] box = sandBox(sims);
		// With no eating grains there is nothing to touch, so no bodies or lying pieces are added
		// this frame and no loose gibs are converted.
		if (box == null) return;
		List<SandBitesClient.Posed> posed = new ArrayList<>();
		SandBitesClient.posedNow(posed);
		Player me = Minecraft.getInstance().player;
		// With no local player self is MIN_VALUE, which the touch callback compares sim owners
		// against.
		int self = me == null ? Integer.MIN_VALUE : me.getId();
		for (SandBitesClient.Posed p : posed) {
			// Bodies the sand already tracks are skipped.
			if (SandVoxels.tracks(p.entity)) continue;
			// Bodies are padded by one block before the overlap test against the grains' bounds.
			AABB bb = p.entity.getBoundingBox().inflate(1.0);
			if (bb.maxX < box[0] || bb.minX > box[3] || bb.maxY < box[1] || bb.minY > box[4]
					|| bb.maxZ < box[2] || bb.minZ > box[5]) continue;
			SandSim.Group g = new SandSim.Group();
			int id = p.entity.getId();
			boolean dead = p.dead;
			for (VoxelDamage.SandPart sp : p.parts) {
				if (sp.region() == null) continue; // nothing this limb can take
				VoxelCarver.Grid grid = SandLayout.main(sp.carver());
				BodyRegion r = sp.region();
				boolean yUp = p.yUp;
				// Only this player's own eating grains count their touches.
				SandBox.Touch touch = (b, cell, sim, grain, seconds) -> {
					if (sim.owner != self || !SandVoxels.eats(self)) return;
					// Cells are laid out as i*ny*nz + j*nz + k. With ny 4 and nz 5, cell 27 gives
					// i = 1, j = 5 % 4 = 1 and k = 2, and 1*20 + 1*5 + 2 is 27 again.
					int i = cell / (grid.ny * grid.nz), j = cell / grid.nz % grid.ny, k = cell % grid.nz;
					touched(key(dead, id, r.ordinal(), SandLayout.canon(r, grid, i, j, k, yUp)),
							seconds, now);
				};
				g.parts.add(SandTouch.ofPart(grid, sp.world(),
						p.cam.x, p.cam.y, p.cam.z,
						cell -> grid.isSolid(cell / (grid.ny * grid.nz), cell / grid.nz % grid.ny,
								cell % grid.nz),
						touch, null));
			}
			if (g.parts.isEmpty()) continue;
			g.fit();
			GROUPS.add(g);
		}
		lying(level, box, now, self);
	}

	private static double[] sandBox(List<SandSim> sims) {
		// The bounds start inverted so the first grain sets both corners; only sims whose owner
		// eats contribute, and null means none of them had grains.
		double[] b = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
					-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		boolean any = false;
		for (SandSim s : sims) {
			if (!SandVoxels.eats(s.owner)) continue;
			for (int i = 0; i < s.n; i++) {
				b[0] = Math.min(b[0], s.x[i]); b[1] = Math.min(b[1], s.y[i]); b[2] = Math.min(b[2], s.z[i]);
				b[3] = Math.max(b[3], s.x[i]); b[4] = Math.max(b[4], s.y[i]); b[5] = Math.max(b[5], s.z[i]);
				any = true;
			}
		}
		return any ? b : null;
	}

	/** Adds touch time to a cell's meter and marks it due once it has been touched long enough. */
	private static void touched(long key, double seconds, double now) {
		double last = LAST.getOrDefault(key, -1.0);
		// A meter carries over only if its last touch is under FORGET_SECONDS old. Touches of 0.02
		// s at times 1.0, 1.1 and 1.2 sum to 0.06, passing 0.05 on the third; a gap over 0.4
		// restarts the sum at zero.
		double t = last >= 0.0 && now - last <= FORGET_SECONDS ? TOUCHING.get(key) : 0.0;
		t += seconds;
		TOUCHING.put(key, t);
		LAST.put(key, now);
		// SENT defaults to -10, so a cell never sent before passes the resend gap at once.
		if (t >= TOUCH_SECONDS && now - SENT.getOrDefault(key, -10.0) > RESEND_SECONDS) {
			DUE.add(key);
		}
	}

	/** Turns loose gibs near the sand into lying pieces and makes every lying piece an obstacle. */
	private static void lying(ClientLevel level, double[] box, double now, int self) {
		List<RagdollManager.Loose> all = RagdollManager.get().loose;
		for (RagdollManager.Loose l : all) {
			// Groups that are slumping or splatting are left alone.
			if (l.slump != null || l.splats != null) continue;
			Iterator<Gibs.Gib> it = l.gibs.iterator();
			while (it.hasNext()) {
				Gibs.Gib gib = it.next();
				Vector3d p = gib.body.pos;
				// The test pads the gib's bounding radius by 0.1 against the grains' bounds.
				double r = gib.body.boundingRadius + 0.1;
				if (p.x + r < box[0] || p.x - r > box[3] || p.y + r < box[1] || p.y - r > box[4]
						|| p.z + r < box[2] || p.z - r > box[5]) continue;
				SandChunk c = SandTouch.voxelize(gib, SandEatClient::texel, INSIDE);
				// A gib that cannot be voxelized stays a loose gib.
				if (c == null) continue;
				LYING.add(new Lying(c));
				// Once converted, the gib leaves the loose list and exists only as a lying piece.
				it.remove();
			}
		}
		for (Lying ly : LYING) {
			SandChunk c = ly.chunk;
			SandSim.Group g = new SandSim.Group();
			SandBox.Touch touch = (b, cell, sim, grain, seconds) -> {
				// Unlike bodies, lying pieces count any eating owner's grains; by keeps the last
				// toucher so afterStep can tell whose bite it was.
				if (!SandVoxels.eats(sim.owner)) return;
				// A touch lifted off too long starts the meter over.
				if (now - ly.lastTouch[cell] > FORGET_SECONDS) ly.touched[cell] = 0;
				ly.touched[cell] += (float) seconds;
				ly.lastTouch[cell] = now;
				ly.by[cell] = sim.owner;
			};
			g.parts.add(c.box(touch, ly));
			g.fit();
			GROUPS.add(g);
		}
	}

	/** Steps the lying pieces and eats their cells that were touched long enough. */
	static void afterStep(ClientLevel level, double now) {
		if (LYING.isEmpty()) return;
		// dt is zero on the first step and clamped to between 0 and 0.1 seconds, so a 0.25 s stall
		// advances the pieces only 0.1.
		double dt = lastPiecesStep < 0 ? 0 : Math.max(0, Math.min(0.1, now - lastPiecesStep));
		lastPiecesStep = now;
		Player me = Minecraft.getInstance().player;
		int self = me == null ? Integer.MIN_VALUE : me.getId();
		SandBlocks blocks = SandBlocks.of(level);
		// Ground is searched from the given height down at most four blocks.
		SandChunk.Ground ground = (x, z, from) -> SandTerrain.ground(blocks, x, z, from, from - 4.0);
		Vector3d w = new Vector3d();
		Iterator<Lying> it = LYING.iterator();
		boolean sound = false;
		while (it.hasNext()) {
			Lying ly = it.next();
			SandChunk c = ly.chunk;
			c.step(dt, ground);
			for (int cell = 0; cell < c.solid.length; cell++) {
				if (!c.solid[cell] || ly.touched[cell] < TOUCH_SECONDS) continue;
				c.cube(cell, w);
				// The eaten grain is half the smallest cell side in size, starts where cube placed
				// the cell, and moves upward at 0.2.
				float half = (float) (Math.min(c.cx, Math.min(c.cy, c.cz)) * 0.5);
				SandVoxels.eatenGrain(ly.by[cell], w.x, w.y, w.z, 0.0, 0.2, 0.0, half,
						VoxelCarver.sandGrain(cell, cell >> 2, cell >> 4, 0));
				c.take(cell);
				ly.touched[cell] = 0;
				// Only this player's bites are reported to the server.
				if (ly.by[cell] == self) ateOwed++;
				sound = true;
			}
			// A piece with no cells left is dropped from the list.
			if (c.left() == 0) it.remove();
		}
		// The crunch plays at the local player and only on frames divisible by 8.
		if (sound && me != null && RenderState.frame % 8 == 0) {
			level.playLocalSound(me.getX(), me.getY(), me.getZ(), SoundEvents.SAND_STEP,
					SoundSource.PLAYERS, 0.25f, 0.9f, false);
		}
		if (LYING.size() > 64) LYING.remove(0); // the oldest piece goes once there are too many
	}

	static void drawPieces(SandDraw out, Vec3 cam) {
		for (Lying ly : LYING) SandVoxels.drawChunk(ly.chunk, out, cam);
	}

	/** The RGB colour of a texture at (u, v), or -1 if it is missing or nearly transparent there. */
	private static int texel(ResourceLocation texture, float u, float v) {
		if (texture == null) return -1;
		NativeImage image = ArmourVoxels.image(texture);
		if (image == null) return -1;
		// u and v are scaled to pixels and clamped, so u = 1.0 lands on the last column rather
		// than past it.
		int x = Math.max(0, Math.min(image.getWidth() - 1, (int) Math.floor(u * image.getWidth())));
		int y = Math.max(0, Math.min(image.getHeight() - 1, (int) Math.floor(v * image.getHeight())));
		int abgr = image.getPixelRGBA(x, y);
		// Pixels come packed as alpha, blue, green, red from high byte to low; alpha below 16
		// counts as transparent.
		if ((abgr >>> 24 & 0xFF) < 16) return -1;
		// Red and blue swap places, so a pixel 0xFF112233 becomes 0x332211.
		return (abgr & 0xFF) << 16 | abgr & 0xFF00 | abgr >> 16 & 0xFF;
	}

	static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) return;
		double now = RenderState.now();
		// Living bodies and corpses near an eating player are kept watched.
		for (Player p : level.players()) {
			if (!SandVoxels.eats(p.getId())) continue;
			for (LivingEntity e : level.getEntitiesOfClass(
					LivingEntity.class, p.getBoundingBox().inflate(5.0),
					e -> e != p && e.isAlive() && MaterialForms.of(e) != MaterialForm.SAND)) {
				SandBitesClient.watch(e, now + 1.0);
			}
			for (Corpse c : RagdollManager.get().corpses()) {
				// A corpse is considered only if its entity is within 10 blocks of the player and
				// its rig root within 5.
				if (c.invalid || c.knockdown || c.entity.distanceToSqr(p) >= 100 || c.rig == null) continue;
				if (c.rig.root.body.pos.distanceSquared(p.getX(), p.getY(), p.getZ()) < 25) {
					SandBitesClient.watch(c.entity, now + 1.0);
				}
			}
		}
		Player me = Minecraft.getInstance().player;
		if (!DUE.isEmpty() && me != null && SandVoxels.eats(me.getId())) {
			Map<Long, List<Integer>> byPart = new HashMap<>();
			for (long key : DUE) {
				// Masking off the low 16 bits leaves dead, id and region, so every cell of one
				// body part lands in one list.
				byPart.computeIfAbsent(key & ~0xFFFFL, k -> new ArrayList<>()).add((int) (key & 0xFFFF));
				// Stamping SENT now holds back resends of these cells for RESEND_SECONDS.
				SENT.put(key, now);
			}
			for (Map.Entry<Long, List<Integer>> e : byPart.entrySet()) {
				long k = e.getKey();
				boolean dead = k >>> 62 != 0;
				int id = (int) (k >>> 24 & 0x3FFFFFFF), region = (int) (k >>> 16 & 0xF);
				int[] cells = e.getValue().stream().mapToInt(Integer::intValue).toArray();
				ClientNet.send(dead
					? SandEatPacket.touchDead(id, region, cells)
					: SandEatPacket.touch(id, region, cells));
			}
		}
		// Due keys are dropped even when nothing was sent; a key comes back to DUE only when its
		// cell is touched again.
		DUE.clear();
		if (ateOwed > 0 && me != null) {
			ClientNet.send(SandEatPacket.ate(ateOwed));
			ateOwed = 0;
		}
		// Stale meters are forgotten now and then so the maps don't grow without end.
		if (RenderState.frame % 60 == 0) forgetOld(now);
	}

	/** Drops meters that weren't touched or sent for a while. */
	private static void forgetOld(double now) {
		// Meters idle for over 2 s go first, then any TOUCHING entry without a LAST. SENT is kept
		// for 3 s, longer than RESEND_SECONDS, so pruning never shortens the resend gap.
		LAST.long2DoubleEntrySet().removeIf(e -> now - e.getDoubleValue() > 2.0);
		TOUCHING.keySet().removeIf(k -> !LAST.containsKey(k));
		SENT.long2DoubleEntrySet().removeIf(e -> now - e.getDoubleValue() > 3.0);
	}
}
